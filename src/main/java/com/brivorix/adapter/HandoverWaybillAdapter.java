/*
 * Displays waybills waiting to be accepted or waiting for pickup in rows of the home_waybill_item
 * layout, reading beans from the inherited mData list. getView reuses rows through a ViewHolder
 * stored as the tag and branches on the bean's status text. The waiting-for-acceptance branch
 * hides the courier block and shows the grab stamp. The pickup branch shows the courier block with
 * rank icon and name, shows the pick stamp and makes the name dial the courier when tapped.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.bean.HandoverWaybillBean;
import com.brivorix.widget.TImageView;

/**
 * The superclass is used without a type argument, so items come back as Object and getView casts
 * them.
 */
public class HandoverWaybillAdapter extends BaseAdapter {
    class ViewHolder {
        private TextView waybillPrice;//订单金额
        private TextView sendTime;//发单时间
        private TextView consigneePhone;//收货电话
        private TextView consigneeAddress;//收货地址
        private LinearLayout llPsy;//配送员根布局
        private TextView dispatchName;//配送员
        private TextView dispatchMoney;//运费
        private ImageView waybillState;//状态
        private TImageView levelIcon;//配送员等级标示
        private TImageView sendIcon;//发单方

    }

    private Context context;

    public HandoverWaybillAdapter(Context context) {
        super(context);
        this.context = context;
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
            holder.llPsy = (LinearLayout) convertView.findViewById(R.id.ll_psy);
            holder.dispatchName = (TextView) convertView.findViewById(R.id.tv_dispatch_name);
            holder.dispatchMoney = (TextView) convertView.findViewById(R.id.tv_dispatch_money);
            holder.waybillState = (ImageView) convertView.findViewById(R.id.iv_waybill_state);
            holder.levelIcon = (TImageView) convertView.findViewById(R.id.iv_level_icon);
            holder.sendIcon = (TImageView) convertView.findViewById(R.id.iv_send_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The cast throws ClassCastException if mData holds anything other than a
        // HandoverWaybillBean.
        final HandoverWaybillBean beans = (HandoverWaybillBean) mData.get(position);
        // A null status skips all binding, leaving whatever the reused view last showed.
        if (beans.getStatus() != null) {
            if (beans.getStatus().equals("待接单")) {

                holder.waybillPrice.setText(Html.fromHtml("订单金额&nbsp;&nbsp;&nbsp;&nbsp;" + "<font color=#bb000000>" + beans.getWaybillPrice() + "</font>"));
                holder.sendTime.setText("发单时间    " + beans.getCreateTime());
                holder.consigneeAddress.setText("收货地址：" + beans.getConsigneeAddress());
                holder.sendIcon.setImageUrl(beans.getQuickTypeIconUrl());

                String freight = beans.getFreight();
                holder.dispatchMoney.setText("运    费：" + freight);

                // The stamp is set as the image drawable, and the pickup branch sets its stamp the
                // same way, so the two stamps replace each other on reuse.
                holder.waybillState.setImageDrawable(context.getResources().getDrawable(R.drawable.home_mark_grab));
                // Hiding the block root, the name and the rank icon here means a row recycled from
                // the pickup state shows no courier.
                holder.llPsy.setVisibility(View.GONE);
                holder.dispatchName.setVisibility(View.GONE);
                holder.levelIcon.setVisibility(View.GONE);
            } else if (beans.getStatus().equals("待揽收")) {
                // Each view hidden by the other branch is made visible again here, since the row
                // may come from the waiting-for-acceptance state.
                holder.llPsy.setVisibility(View.VISIBLE);
                String recevieAddress = beans.getConsigneeAddress();
                holder.consigneeAddress.setText("收货地址：" + recevieAddress);
                String createTime = beans.getCreateTime();
                holder.sendTime.setText("发单时间    " + createTime);
                String waybillPrice = beans.getWaybillPrice();
                holder.waybillPrice.setText(Html.fromHtml("订单金额&nbsp;&nbsp;&nbsp;&nbsp;" + "<font color=#bb000000>" + waybillPrice + "</font>"));

                holder.waybillState.setImageDrawable(context.getResources().getDrawable(R.drawable.home_mark_pick));

                holder.sendIcon.setImageUrl(beans.getQuickTypeIconUrl());
                holder.levelIcon.setVisibility(View.VISIBLE);
                holder.levelIcon.setImageUrl(beans.getCourierRankIconUrl());
                String freight = beans.getFreight();
                holder.dispatchMoney.setText("运    费：" + freight);
                holder.dispatchName.setVisibility(View.VISIBLE);
                holder.dispatchName.setText("配送员：" + beans.getCourierName() + "  " + beans.getCourierTel());
                // Because beans is final, this listener dials the courier of the waybill bound
                // now. A fresh listener replaces the previous one on every bind in this branch.
                holder.dispatchName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + beans.getCourierTel()));
                        // NEW_TASK lets the dial screen start from a Context that is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            }
        }

        convertView.setTag(holder);
        return convertView;
    }

}
