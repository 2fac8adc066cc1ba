/*
 * Renders each ReceiveWaybillBean in the inherited mData list as a waybill row with price, send
 * time, address, freight, the courier's name and phone, and rank and quick-delivery icons. getView
 * reuses recycled rows through its own inner ViewHolder and rebinds every field on each call. It
 * also attaches a click listener that opens the phone dialer with the courier's number.
 */
package com.brivorix.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.bean.ReceiveWaybillBean;
import com.brivorix.widget.TImageView;

public class ReceiveWaybillAdapter extends BaseAdapter<ReceiveWaybillBean> {
	private Context context;

	public ReceiveWaybillAdapter(Context context) {
		super(context);
		this.context=context;
	}

	/**
	 * This inner holder is separate from the package-level ViewHolder used by MyClerkListAdapter;
	 * inside this class the name resolves to this one.
	 */
	class ViewHolder{
		private TextView waybillPrice,//订单金额
		                     sendTime,   //发单时间
		                     consigneePhone,//客户电话
		                     consigneeAddress,//客户地址
		                     dispatchName,//配送员
		                     dispatchMoney;//配送费用
		private ImageView waybillState;//订单状态标记
		private TImageView levelIcon,//骑士等级
		                            sendIcon;//快配类型
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.home_waybill_item, null);
			holder=new ViewHolder();
			holder.waybillPrice = (TextView) convertView.findViewById(R.id.tv_home_receipt_waybillprice);
			holder.sendTime = (TextView) convertView.findViewById(R.id.tv_send_waybill_time);
			holder.consigneePhone = (TextView) convertView.findViewById(R.id.tv_consignee_phone);
			holder.consigneeAddress = (TextView) convertView.findViewById(R.id.tv_home_receipt_address);
			holder.dispatchName=(TextView) convertView.findViewById(R.id.tv_dispatch_name);
			holder.dispatchMoney=(TextView) convertView.findViewById(R.id.tv_dispatch_money);
			holder.waybillState=(ImageView) convertView.findViewById(R.id.iv_waybill_state);
			holder.levelIcon = (TImageView) convertView.findViewById(R.id.iv_level_icon);
			holder.sendIcon = (TImageView) convertView.findViewById(R.id.iv_send_icon);
			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listener below can capture it; because it is captured anew on each
		// bind, a recycled row dials the current item's courier.
		final ReceiveWaybillBean beans = mData.get(position);
		// The &nbsp; entities keep four spaces that HTML parsing would otherwise collapse, and the
		// price sits inside a font tag that colours it.
		holder.waybillPrice.setText(Html.fromHtml("订单金额&nbsp;&nbsp;&nbsp;&nbsp;<font color=#bb000000>"+beans.getWaybillPrice()+"</font>"));
		// Plain concatenation, so a null getter value shows as the text "null".
		holder.sendTime.setText("发单时间    " + beans.getCreateTime());
		holder.consigneePhone.setText("收货电话     " + beans.getCourierTel());
		// The phone row is given text but hidden with GONE, so it takes no space.
		holder.consigneePhone.setVisibility(View.GONE);
		holder.consigneeAddress.setText("收货地址    " + beans.getConsigneeAddress());
		holder.consigneeAddress.setVisibility(View.VISIBLE);
		holder.waybillState.setBackgroundResource(R.drawable.home_mark_receipt);
		holder.sendIcon.setImageUrl(beans.getQuickTypeIconUrl());
		holder.levelIcon.setImageUrl(beans.getCourierRankIconUrl());
		holder.dispatchMoney.setText("运    费："+beans.getFreight());
		holder.dispatchName.setVisibility(View.VISIBLE);
		
		// Name and phone are separated by two spaces; for example, name N and phone 12345 give
		// "配送员：N  12345".
		holder.dispatchName.setText("配送员："+beans.getCourierName()+"  "+beans.getCourierTel());
		holder.dispatchName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 拨打配送员电话
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+beans.getCourierTel()));  
				// The adapter may hold a non-Activity Context, and starting an activity from one
				// requires FLAG_ACTIVITY_NEW_TASK; ACTION_DIAL only prefills the dialer and places
				// no call.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		convertView.setTag(holder);
		return convertView;
	}

}
