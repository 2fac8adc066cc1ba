package com.brivorix.bean;

/**
 * 已完成运单详情。用到的字段DealingWaybillBean都有，所以直接继承它
 */
public class WaybillDetailBean extends DealingWaybillBean {
}
