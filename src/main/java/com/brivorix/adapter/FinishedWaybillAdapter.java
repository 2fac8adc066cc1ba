/*
 * Supplies list rows for finished waybills. Each row shows a state seal image and four labelled
 * text fields from the DealingWaybillBean at that position, read from the inherited mData list.
 * Row views are reused through a ViewHolder stored in the view's tag, so findViewById runs only
 * when a new row is inflated.
 */
package com.brivorix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.bean.DealingWaybillBean;

/**
 * 物流单信息
 */

public class FinishedWaybillAdapter extends BaseAdapter<DealingWaybillBean> {
    /**
     * Kept so getView can inflate the row layout.
     */
    private Context context;

    public FinishedWaybillAdapter(Context context) {
        super(context);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse, so a new one is inflated and
        // its child views are looked up once.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.waybill_state_item, null);
            holder = new ViewHolder();
            holder.tv_waybill_money = (TextView) convertView.findViewById(R.id.tv_waybill_money);
            holder.tv_waybill_send_time = (TextView) convertView.findViewById(R.id.tv_waybill_send_time);
            holder.tv_waybill_finish_time = (TextView) convertView.findViewById(R.id.tv_waybill_finish_time);
            holder.tv_waybill_recive_address = (TextView) convertView.findViewById(R.id.tv_waybill_recive_address);
            holder.iv_state_icon = (ImageView) convertView.findViewById(R.id.iv_state_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DealingWaybillBean beans = mData.get(position);

        // The seal is chosen by an exact match of getDealState() against four state texts; that
        // value must not be null, since equals is called on it.
        if (beans.getDealState().equals("已取消")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.cancelled_seal_normal);
        } else if (beans.getDealState().equals("已拒收")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.declined_seal_normal);
        } else if (beans.getDealState().equals("已完成")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.completed_seal_normal);
        } else if (beans.getDealState().equals("已关闭")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.closed);
        }
        // Each field is a label prefix joined to the getter's value, and a null value shows as
        // "null" through string concatenation.
        holder.tv_waybill_money.setText("订单金额：" + beans.getWaybillMoney());
        holder.tv_waybill_send_time.setText("发单时间：" + beans.getSendBillTime());
        holder.tv_waybill_finish_time.setText("完成时间：" + beans.getFinishedTime());
        holder.tv_waybill_recive_address.setText("收货地址：" + beans.getConsigneeAddress());

        convertView.setTag(holder);
        return convertView;
    }


    /**
     * Holds the five child views found once per inflated row.
     */
    class ViewHolder {
        private ImageView iv_state_icon;
        private TextView tv_waybill_money, tv_waybill_send_time, tv_waybill_finish_time, tv_waybill_recive_address;
    }
}
