/*
 * Shows cancelled (status id 1) and refused (status id 2) waybills as rows of the
 * home_waybill_item layout, reading beans from the inherited mData list. getView inflates a row
 * only when no recycled view is offered, caches its nine child views in a ViewHolder stored as the
 * tag, then picks a branch by the bean's killed status id. Both branches fill price, send time,
 * the two icons, freight and the courier line. They differ in whether the consignee phone and
 * address show and in the stamp image. Tapping the courier line opens the dialer for that
 * waybill's courier.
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
import com.brivorix.bean.DealWaybillBean;
import com.brivorix.widget.TImageView;

public class DealWaybillAdapter extends BaseAdapter<DealWaybillBean> {
    private Context context;

    public DealWaybillAdapter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Caches the row's child views, looked up once per inflated row, so rebinding skips
     * findViewById.
     */
    class ViewHolder {
        private TextView waybillPrice;//订单金额
        private TextView sendTime;//发单时间
        private TextView consigneePhone;//收货电话
        private TextView consigneeAddress;//收货地址
        private TextView dispatchName;//配送员
        private TextView dispatchMoney;//运费
        private ImageView waybillState;//状态 已取消或者已拒收
        private TImageView levelIcon;//配送员等级标示
        private TImageView sendIcon;//发单方
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.home_waybill_item, null);
            holder = new ViewHolder();
            holder.waybillPrice = (TextView) convertView.findViewById(R.id.tv_home_receipt_waybillprice);
            holder.sendTime = (TextView) convertView.findViewById(R.id.tv_send_waybill_time);
            holder.consigneePhone = (TextView) convertView.findViewById(R.id.tv_consignee_phone);
            holder.consigneeAddress = (TextView) convertView.findViewById(R.id.tv_home_receipt_address);
            holder.dispatchName = (TextView) convertView.findViewById(R.id.tv_dispatch_name);
            holder.dispatchMoney = (TextView) convertView.findViewById(R.id.tv_dispatch_money);
            holder.waybillState = (ImageView) convertView.findViewById(R.id.iv_waybill_state);
            holder.levelIcon = (TImageView) convertView.findViewById(R.id.iv_level_icon);
            holder.sendIcon = (TImageView) convertView.findViewById(R.id.iv_send_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the click listeners below capture this row's bean. Each bind installs
        // a new listener, so a recycled row dials the courier of the waybill it now shows.
        final DealWaybillBean beans = mData.get(position);
        // Id 1 hides the consignee phone and address, and id 2 below shows them again. This
        // matters because rows are recycled between the two states.
        if (beans.getKilledStatusId() == 1) {//已取消
            // Html.fromHtml turns the &nbsp; entities into fixed spacing before the amount and
            // applies the font colour to the amount only.
            holder.waybillPrice.setText(Html.fromHtml("订单金额&nbsp;&nbsp;&nbsp;&nbsp;<font color=#bb000000>" + beans.getWaybillPrice() + "</font>"));
            holder.sendTime.setText("发单时间    " + beans.getCreateTime());
            holder.consigneePhone.setText("收货电话     " + beans.getConsigneeTel());
            holder.consigneePhone.setVisibility(View.GONE);
            holder.consigneeAddress.setText("收货地址    " + beans.getConsigneeAddress());
            holder.consigneeAddress.setVisibility(View.GONE);
            holder.waybillState.setBackgroundResource(R.drawable.home_mark_cancel);
            holder.sendIcon.setImageUrl(beans.getQuickTypeIconUrl());
            holder.levelIcon.setImageUrl(beans.getCourierRankIconUrl());
            holder.dispatchMoney.setText("运    费：" + beans.getFreight());
            holder.dispatchName.setVisibility(View.VISIBLE);
            holder.dispatchName.setText("配送员：" + beans.getCourierName() + "  " + beans.getCourierTel());
            holder.dispatchName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the courier's number filled in; the
                    // user still places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + beans.getCourierTel()));
                    // Android requires NEW_TASK when an activity is started from a Context that is
                    // not an Activity, so the dialer starts whatever Context the adapter was built
                    // with.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        } else if (beans.getKilledStatusId() == 2) {//已拒收
            holder.waybillPrice.setText(Html.fromHtml("订单金额&nbsp;&nbsp;&nbsp;&nbsp;<font color=#bb000000>" + beans.getWaybillPrice() + "</font>"));
            holder.sendTime.setText("发单时间    " + beans.getCreateTime());
            holder.consigneePhone.setText("收货电话    " + beans.getConsigneeTel());
            holder.consigneePhone.setVisibility(View.VISIBLE);
            holder.consigneeAddress.setText("收货地址    " + beans.getConsigneeAddress());
            holder.consigneeAddress.setVisibility(View.VISIBLE);
            // The refused stamp is written to the same background slot as the cancelled one, so a
            // recycled row does not keep the other state's image.
            holder.waybillState.setBackgroundResource(R.drawable.home_mark_refusal);
            holder.sendIcon.setImageUrl(beans.getQuickTypeIconUrl());
            holder.levelIcon.setImageUrl(beans.getCourierRankIconUrl());
            holder.dispatchMoney.setText("运    费：" + beans.getFreight());
            holder.dispatchName.setVisibility(View.VISIBLE);
            holder.dispatchName.setText("配送员：" + beans.getCourierName() + "  " + beans.getCourierTel());
            holder.dispatchName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + beans.getCourierTel()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }

        convertView.setTag(holder);
        return convertView;
    }

}
