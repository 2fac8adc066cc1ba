package com.brivorix.adapter;

import android.widget.TextView;

/**
 * 店员列表项视图
 */
class ViewHolder {
	/** 
	 * 名字
	 */
	TextView tv_name;
	/**
	 * 是否为主管
	 */
	TextView tv_master;
	/**
	 * 删除按钮
	 */
	TextView delete_action;
}
