/*
 * Draws message center rows by overriding SimpleAdapter's binding. It keeps its own copies of the
 * data list, layout id and from/to arrays and fills each row by position. Each entry is a map
 * whose first key holds a read flag and whose next three hold title, content and date.
 */
package com.brivorix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/*
 * 消息中心列表适配器
 */
public class MsgListAdapter extends SimpleAdapter {
	private LayoutInflater mInflater;// 动态布局映射
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private List<? extends Map<String, ?>> mData;// 用一个list包含多个map

	public MsgListAdapter(Context context,
			List<Map<String, ?>> taskList, int resource, String[] from,
			int[] to) {
		// 使用父类的构造器构造
		super(context, taskList, resource, from, to);
		System.out.println(taskList.size() + "----------" + from[0] + "@" + to[0]);
		mData = taskList;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// 重写父类的getView方法
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 动态布局映射加载xml布局文件
		if (convertView == null) {
			// Passing parent with attach set to false gives the row the parent's layout parameters
			// without adding it to the parent.
			convertView = mInflater.inflate(mResource, parent, false);
		}
		final Map<String, ?> dataSet = mData.get(position);
		if (dataSet == null) {
			return convertView;
		}
		final String[] from = mFrom;
		final int[] to = mTo;
		// 动态填充数据
		final ImageView ifReadView = (ImageView) convertView.findViewById(to[0]);
		final TextView tvMessageTitle = (TextView) convertView.findViewById(to[1]);
		final TextView tvMessageContent = (TextView) convertView.findViewById(to[2]);
		final TextView tvMessageDate = (TextView) convertView.findViewById(to[3]);
		// Unboxing requires a Boolean under from[0], so a missing key throws. The three text
		// values must be non-null for toString.
		boolean ifRead = (Boolean) dataSet.get(from[0]);
		final String messageTitle = dataSet.get(from[1]).toString();
		final String messageContent = dataSet.get(from[2]).toString();
		final String messageDate = dataSet.get(from[3]).toString();
		
		if(!ifRead)//未读
            ifReadView.setVisibility(View.VISIBLE);
        else 
        	ifReadView.setVisibility(View.INVISIBLE);
		
		tvMessageTitle.setText(messageTitle);
		tvMessageContent.setText(messageContent);
		tvMessageDate.setText(messageDate);

		return convertView;
	}

}
