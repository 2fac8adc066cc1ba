/*
 * Holds a shop profile, version-update flags and the clerk role in public fields filled by the
 * single constructor, with no setters.
 */
package com.brivorix.bean;

/**
 * 保存个人信息用
 * 
 */

public class SavedPersonalInfo extends Bean {
	private static final long serialVersionUID = 1L;
	public String brandIdUrl;
	public String shopName;
	public String shopTel;
	public String shopAddress;
	/**
	 * telCode, hasNewVersion and needUpgrade are Strings, not booleans, so readers compare text.
	 */
	public String telCode; // 支付密码有无标识
	public String hasNewVersion;// 是否有新版本
	public String needUpgrade; // 是否升级
	public String downloadUrl; // 下载链接
	public String brandId; // 品牌图标地址
	public String shopGroupIconUrl; // 组织图标
	public int clerkType; // 0店员 1主管 2店长 3商家组织管理员//组织类型

	/**
	 * Takes clerkType first, then ten Strings in an order that differs from the field
	 * declarations. Strings compile in any order, so match each argument to its parameter by name.
	 */
	public SavedPersonalInfo(int clerkType, String brandIdUrl, String shopName,
			String shopTel, String shopAddress, String telCode,
			String hasNewVersion, String needUpgrade, String downloadUrl,
			String brandId, String shopGroupIconUrl) {
		super();
		this.clerkType = clerkType;
		this.brandIdUrl = brandIdUrl;
		this.shopName = shopName;
		this.shopTel = shopTel;
		this.shopAddress = shopAddress;
		this.telCode = telCode;
		this.hasNewVersion = hasNewVersion;
		this.needUpgrade = needUpgrade;
		this.downloadUrl = downloadUrl;
		this.brandId = brandId;
		this.shopGroupIconUrl = shopGroupIconUrl;
	}

}
