/*
 * Declares no members of its own beyond a serial version id.
 */
package com.brivorix.bean;

/**
 * 店铺信息（FragmentMain只声明了这个类型的字段，没有用到任何成员）
 */
public class ShopInfoBean extends Bean {
	private static final long serialVersionUID = 1L;
}
