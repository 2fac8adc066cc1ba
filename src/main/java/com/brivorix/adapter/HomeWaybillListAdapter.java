/*
 * Feeds the home screen's waybill list from a list supplied at construction, one home_waybill_item
 * row per entry. The count, item and id methods read that list directly, and getView reuses rows
 * through a ViewHolder kept in the view's tag. Binding first makes the courier name and phone icon
 * visible. It then branches on the waybill state text to fill address, time range, courier name
 * and state label and to choose the status icon.
 */
package com.brivorix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.bean.WaybillListBean;
import com.brivorix.utils.AsyncImageLoader;
import com.brivorix.widget.XListView;

import java.util.List;

/**
 * 首页订单列表的适配器
 */
public class HomeWaybillListAdapter extends android.widget.BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * The list is held by reference, not copied, so edits the caller makes to it are seen by
     * getCount and getView. The list view reflects them once notifyDataSetChanged runs.
     */
    private List<WaybillListBean> waybillLists;

    private AsyncImageLoader asyncImageLoader;
    private XListView xListView;

    public HomeWaybillListAdapter(Context context, List<WaybillListBean> waybillLists, XListView xListView) {
        this.context = context;
        this.waybillLists = waybillLists;
        this.xListView = xListView;
    }

    /**
     * This constructor leaves the XListView reference null.
     */
    public HomeWaybillListAdapter(Context context, List<WaybillListBean> waybillLists) {
        this.context = context;
        this.waybillLists = waybillLists;
    }

    class ViewHolder {
        private TextView wishTimeRange;//期望送达时间段
        private TextView consigneeAddress;//收货地址
        private TextView dispatchName;//配送员姓名
        private TextView waybillState;//订单状态
        private ImageView dispatchPhoneImg;//联系配送员打电话图标
        private ImageView qianshouStateImg;//判断订单是否签收
    }

    @Override
    public int getCount() {
        return waybillLists.size();
    }

    @Override
    public Object getItem(int position) {
        return waybillLists.get(position);
    }

    /**
     * The id is just the position, so it does not follow an item when the list changes order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Delegates to the platform default, so every row has the same view type and any recycled row
     * fits any position.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.home_waybill_item, null);
            holder = new ViewHolder();
            holder.consigneeAddress = (TextView) convertView.findViewById(R.id.tv_home_receipt_address);
            holder.dispatchName = (TextView) convertView.findViewById(R.id.tv_dispatch_name);
            holder.waybillState = (TextView) convertView.findViewById(R.id.tv_waybill_state);
            // The time-range text goes into the send-time view of the shared layout.
            holder.wishTimeRange = (TextView) convertView.findViewById(R.id.tv_send_waybill_time);
            holder.dispatchPhoneImg = (ImageView) convertView.findViewById(R.id.iv_dispatch_phone);
            holder.qianshouStateImg = (ImageView) convertView.findViewById(R.id.iv_waybill_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final WaybillListBean beans = waybillLists.get(position);
        // Only awaiting acceptance hides the courier views, so every bind shows them first.
        holder.dispatchName.setVisibility(View.VISIBLE);
        holder.dispatchPhoneImg.setVisibility(View.VISIBLE);
        // getWaybillState() must not be null, and it is matched as exact text. For example, "待揽收"
        // sets address, time range, courier name and label, and picks home_orders_l.
        if (beans.getWaybillState().equals("待接单")) {

            holder.consigneeAddress.setText(beans.getConsigneeAddress());
            holder.wishTimeRange.setText(beans.getWishTimeRange());

            holder.dispatchName.setText(beans.getDispatchName());
            holder.dispatchName.setVisibility(View.GONE);

            holder.waybillState.setText(beans.getWaybillState());
            holder.dispatchPhoneImg.setBackgroundResource(R.drawable.orders_phone_n);
            holder.dispatchPhoneImg.setVisibility(View.GONE);
            // The state image's background is the slot every branch writes, so each handled state
            // overwrites the previous icon.
            holder.qianshouStateImg.setBackgroundResource(R.drawable.home_orders_w);
        } else if (beans.getWaybillState().equals("待揽收")) {

            holder.consigneeAddress.setText(beans.getConsigneeAddress());
            holder.wishTimeRange.setText(beans.getWishTimeRange());

            // The courier views were shown above, also in a row recycled from an
            // awaiting-acceptance item.
            holder.dispatchName.setText(beans.getDispatchName());
            holder.waybillState.setText(beans.getWaybillState());
            holder.dispatchPhoneImg.setBackgroundResource(R.drawable.orders_phone_n);
            holder.qianshouStateImg.setBackgroundResource(R.drawable.home_orders_l);
        } else if (beans.getWaybillState().equals("待处理")) {

            holder.consigneeAddress.setText(beans.getConsigneeAddress());
            holder.wishTimeRange.setText(beans.getWishTimeRange());

            holder.dispatchName.setText(beans.getDispatchName());
            holder.waybillState.setText(beans.getWaybillState());
            holder.dispatchPhoneImg.setBackgroundResource(R.drawable.orders_phone_n);
            holder.qianshouStateImg.setBackgroundResource(R.drawable.home_orders_q);
        } else if (beans.getWaybillState().equals("待签收")) {
            holder.consigneeAddress.setText(beans.getConsigneeAddress());
            holder.wishTimeRange.setText(beans.getWishTimeRange());

            holder.dispatchName.setText(beans.getDispatchName());
            holder.waybillState.setText(beans.getWaybillState());
            holder.dispatchPhoneImg.setBackgroundResource(R.drawable.orders_phone_n);
            holder.qianshouStateImg.setBackgroundResource(R.drawable.home_orders_q);
        }

        convertView.setTag(holder);
        return convertView;
    }
}
