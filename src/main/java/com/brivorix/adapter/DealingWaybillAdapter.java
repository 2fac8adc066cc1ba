/*
 * Lists waybills with their outcome in rows of the waybill_state_item layout, taking beans from
 * the inherited mData list. getView reuses a recycled row through the ViewHolder kept in its tag.
 * It then sets a seal image chosen by the bean's state text and fills four labelled text fields.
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

public class DealingWaybillAdapter extends BaseAdapter<DealingWaybillBean> {
    /**
     * Holds the row's five child views so that rebinding does not repeat findViewById.
     */
    class ViewHolder {
        private TextView tv_waybill_money;//订单金额
        private TextView tv_waybill_send_time;//发单时间
        private TextView tv_waybill_finish_time;//完成时间
        private TextView tv_waybill_recive_address;//收货地址
        private ImageView iv_state_icon;//订单状态图标
    }

    private Context context;

    public DealingWaybillAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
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
        DealingWaybillBean bean = mData.get(position);
        // The state is matched as exact text against four labels; for example, "已拒收" selects
        // declined_seal_normal. getDealState() must not be null.
        if (bean.getDealState().equals("已取消")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.cancelled_seal_normal);
        } else if (bean.getDealState().equals("已拒收")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.declined_seal_normal);
        } else if (bean.getDealState().equals("已完成")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.completed_seal_normal);
        } else if (bean.getDealState().equals("已关闭")) {
            holder.iv_state_icon.setBackgroundResource(R.drawable.closed);
        } else {
            // Resource id 0 clears the background, so a reused row whose new state matches no
            // label does not keep the previous seal.
            holder.iv_state_icon.setBackgroundResource(0);
        }
        // Each label is a fixed prefix with the value appended as is; a null value would show as
        // the text "null".
        holder.tv_waybill_money.setText("订单金额：" + bean.getWaybillMoney());
        holder.tv_waybill_send_time.setText("发单时间：" + bean.getSendBillTime());
        holder.tv_waybill_finish_time.setText("完成时间：" + bean.getFinishedTime());
        holder.tv_waybill_recive_address.setText("收货地址：" + bean.getConsigneeAddress());
        convertView.setTag(holder);
        return convertView;
    }

}
