/*
 * One row of the account balance detail list, with four text fields and plain getters and setters;
 * money and time arrive already formatted as strings.
 */
package com.brivorix.bean;

/**
 * 账户余额明细的一行。继承BaseBean是因为列表适配器基类要求元素是BaseBean
 */
public class AccountBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private String title;// 操作类型名称
	private String money;// 金额，负数为出账
	private String orderNumber;// 订单号，没有时为""
	private String time;// 操作时间 MM-dd HH:mm

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
