/*
 * Keeps the loaded items and counts the non-empty pages appended, so getPageIndex gives the next
 * page number to request. clear resets both counts to zero. Subclasses only build the rows.
 */
package com.brivorix.adapter;

import android.content.Context;

import com.brivorix.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表适配器基类：refresh追加一页数据，clear清空并回到第一页，子类只写getView。
 * 元素限定为BaseBean，因为HandoverWaybillFragment在原始类型的适配器上直接调用getItem(pos).getWaybillId()
 */
public abstract class BaseAdapter<T extends BaseBean> extends android.widget.BaseAdapter {
	/**
	 * Subclasses read mData in getView; getList returns this same list, not a copy.
	 */
	protected List<T> mData = new ArrayList<T>();
	/** 已追加的非空页数 */
	private int pageCount = 0;

	/**
	 * 子类自己保存context
	 */
	public BaseAdapter(Context context) {
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 清空数据，页码回到1
	 */
	public void clear() {
		mData.clear();
		pageCount = 0;
		notifyDataSetChanged();
	}

	/**
	 * 追加一页数据。调用方之后会清空并重用传入的list，所以这里复制元素；空页不算一页
	 */
	public void refresh(List<T> list) {
		// A null or empty page leaves pageCount unchanged but still notifies. For example, two
		// pages followed by an empty one give getPageIndex 3.
		if (list != null && list.size() > 0) {
			mData.addAll(list);
			pageCount++;
		}
		notifyDataSetChanged();
	}

	public List<T> getList() {
		return mData;
	}

	/**
	 * 下一次要请求的页码（从1开始）：空时为1，追加了n页之后为n+1
	 */
	public int getPageIndex() {
		return pageCount + 1;
	}
}
