/*
 * Holds the request paths the app sends to its server, as string constants with no methods.
 * MAIN_URL is the base host, and most other constants are paths starting with "/phone/mddy/" that
 * other code joins to a host. ImageLoader, for example, passes URL_WAYBILL_LOGO and
 * URL_REJECT_PHOTO to Utils.getMainUrl together with a request key and a timestamp.
 * URL_JIANHANG_PAY and URL_POLICY already start with MAIN_URL, so they are full addresses. Some
 * constants share a path: both reject-detail constants use the same path, and so do
 * URL_GET_VERIFY_CODE_FIND_PWD and URL_FIND_PASSWORD_IDENTIFY, as well as
 * URL_GET_VERIFY_CODE_FIND_PWD_CHECK and URL_VALID_PASSWORD_IDENTIFY.
 */
package com.brivorix.net;

/**
 * 所有服务器接口定义
 */
public class AllServerPort {
	/**
	 * 真实环境<br>
	 */
	public static final String MAIN_URL = "https://api.courier-shop.example:8081";
	/**
	 * 登录<br>
	 */
	public static final String URL_LOGIN = "/phone/mddy/loginJsonPhone.htm";
	// 密码加入设备信息重新登录
	public static final String URL_LOGIN_WITH_FIXED_PASSWORD = "/phone/mddy/loginWithFixedPasswordJsonPhone";
	/**
	 * 登录时带手机设备信息登录<br>
	 */
	public static final String URL_LOGIN_WITH_FIXED_PWD = "/phone/mddy/loginWithFixedPasswordJsonPhone.htm";
	/**
	 * 重新登录<br>
	 */
	public static final String URL_RELOGIN = "/phone/mddy/reLoginJsonPhone.htm";
	/**
	 * 退出登录<br>
	 */
	public static final String URL_LOG_OUT = "/phone/mddy/logoutJsonPhone.htm";
	/**
	 * 设备参数上传<br>
	 */
	public static final String URL_BD_PUSH_PARAM = "/phone/mddy/pushPhoneParamJsonPhone.htm";
	/**
	 * 可接单列表<br>
	 */
	public static final String URL_WAYBILL_GRAB_LIST = "/phone/mddy/canGrabWaybillListJsonPhone.htm";
	/**
	 * 可接单列表详情<br>
	 */
	public static final String URL_WAYBILL_GRAB_DETAIL = "/phone/mddy/canGrabWaybillDetailJsonPhone.htm";
	/**
	 * 接单<br>
	 */
	public static final String URL_WAYBILL_GRAB = "/phone/mddy/grabWaybillJsonPhone.htm";
	/**
	 * 待交运列表主界面<br>
	 */
	public static final String URL_WAYBILL_HANDOVER_COUNT = "/phone/mddy/toHandoverWaybillCountJsonPhone.htm";
	/**
	 * 待交运列表<br>
	 */
	public static final String URL_WAYBILL_HANDOVER_LIST = "/phone/mddy/toHandoverWaybillListJsonPhone.htm";
	/**
	 * 待交运详情<br>
	 */
	public static final String URL_WAYBILL_HANDOVER_DETAIL = "/phone/mddy/toHandoverWaybillDetailJsonPhone.htm";
	/**
	 * 交运<br>
	 */
	public static final String URL_WAYBILL_HANDOVER = "/phone/mddy/handoverWaybillJsonPhone.htm";
	/**
	 * 待揽收首页列表<br>
	 */
	public static final String URL_WAYBILL_RECEIVE_COUNT = "/phone/mddy/toReceiveWaybillCountJsonPhone.htm";
	/**
	 * 待揽收列表<br>
	 */
	public static final String URL_WAYBILL_RECEIVE_LIST = "/phone/mddy/toReceiveWaybillListJsonPhone.htm";
	/**
	 * 待揽收详情<br>
	 */
	public static final String URL_WAYBILL_RECEIVE_DETAIL = "/phone/mddy/toReceiveWaybillDetailJsonPhone.htm";
	/**
	 * 揽收<br>
	 */
	public static final String URL_WAYBILL_RECEIVE = "/phone/mddy/receiveJsonPhone.htm";
	/**
	 * 拒收确认<br>
	 */
	public static final String URL_WAYBILL_REFUSE_RECEIVE = "/phone/mddy/rejectJsonPhone.htm";
	/**
	 * 重新获取揽货密码<br>
	 */
	public static final String URL_WAYBILL_RECEIVE_VERIFYCODE = "/phone/mddy/reSendWaybillReceivingPasswordJsonPhone.htm";
	/**
	 * 待处理拒收或退单列表首页<br>
	 */
	public static final String URL_WAYBILL_DEAL_COUNT = "/phone/mddy/toCancelAndRejectedWaybillCountJsonPhone.htm";
	/**
	 * 待处理拒收或退单列表<br>
	 */
	public static final String URL_WAYBILL_DEAL_LIST = "/phone/mddy/toCancelAndRejectedWaybillListJsonPhone.htm";
	/**
	 * 拒收处理详情<br>
	 */
	public static final String URL_WAYBILL_DEAL_REJECT_DETAIL = "/phone/mddy/toDealWaybillDetailJsonPhone.htm";
	/**
	 * 拒收处理详情<br>
	 */
	public static final String URL_WAYBILL_DEAL_REFUSE_DETAIL = "/phone/mddy/toDealWaybillDetailJsonPhone.htm";
	/**
	 * 拒收处理详情里的下载相关图片路径<br>
	 */
	public static final String URL_WAYBILL_DEAL_REFUSE_DETAIL_PICTURE = "/phone/mddy/downloadRejectedPhotoJsonPhone.htm";
	/**
	 * 下载拒收照片<br>
	 */
	public static final String URL_REJECT_PHOTO = "/phone/mddy/downloadrejectedPhotoJsonPhone.htm";
	/**
	 * 退单处理详情<br>
	 */
	public static final String URL_WAYBILL_DEAL_CANCEL_DETAIL = "/phone/mddy/toCancelWaybillDetailJsonPhone.htm";
	/**
	 * 已完成列表<br>
	 */
	public static final String URL_FINISHED_WAYBILL_LIST = "/phone/mddy/hasEndWaybillListJsonPhone.htm";
	/**
	 * 已完成详情<br>
	 */
	public static final String URL_FINISHED_WAYBILL_DETAIL = "/phone/mddy/hasEndWaybillDetailJsonPhone.htm";
	/**
	 * 申请退单列表<br>
	 */
	public static final String URL_WAYBILL_CANCEL = "/phone/mddy/cancelWaybillDetailJsonPhone.htm";
	/**
	 * 已处理拒收或退单列表首页<br>
	 */
	public static final String URL_REJECTED_LIST = "/phone/mddy/homePageWithToCancelAndRejectedWaybillListJsonPhone.htm";
	/**
	 * 现在揽货列表首页<br>
	 */
	public static final String URL_RECEIVE_LIST = "/phone/mddy/homePageWithToReceiveWaybillListJsonPhone.htm";
	/**
	 * 待交运列表首页<br>
	 */
	public static final String URL_HANDOVER_LIST = "/phone/mddy/homePageWithToHandoverWaybillListJsonPhone.htm";
	/**
	 * 退单被拒列表<br>
	 */
	public static final String URL_WAYBILL_DEAL_REFUSE_LIST = "/phone/mddy/rejectedWaybillListJsonPhone.htm";
	/**
	 * 处理商家被拒退单<br>
	 */
	public static final String URL_WAYBILL_DEAL_CANCEL = "/phone/mddy/confirmCancelWaybillJsonPhone.htm";
	/**
	 * 商家拒单确认<br>
	 */
	public static final String URL_REJECT_WAYBILL = "/phone/mddy/confirmRejectedWaybillDetailJsonPhone.htm";
	/**
	 * 已处理退单申请列表<br>
	 */
	public static final String URL_WAYBILL_DEAL_CANCEL_LIST = "/phone/mddy/toCancelWaybillListJsonPhone.htm";
	/**
	 * 提交建议<br>
	 */
	public static final String URL_SUBMIT_SUGGESTION = "/phone/mddy/feedBackJsonPhone.htm";
	/**
	 * 运费收益<br>
	 */
	public static final String URL_TODAY_WAYBILL_INCOME = "/phone/mddy/totalAmountJsonPhone.htm";
	/**
	 * 获取物流状态信息坐标<br>
	 */
	public static final String URL_GET_COURIER_POSITION_STRING = "/phone/mddy/getCourierPositionWaybillJsonPhone.htm";
	/**
	 * 获取当日包裹情况,运费收益等<br>
	 */
	public static final String URL_TODAY_WAYBILL_COUNT = "/phone/mddy/todayPackgeCountJsonPhone.htm";
	/**
	 * 下载公司logo<br>
	 */
	public static final String URL_WAYBILL_LOGO = "/phone/mddy/downloadBrandLogo.htm";
	/**
	 * 校验运单地址<br>
	 */
	public static final String URL_CHECK_WAYBILL_ADDRESS = "/phone/mddy/checkWaybillAddressJsonPhone.htm";
	/**
	 * 登录需要密码<br>
	 */
	public static final String URL_GET_VERIFY_CODE = "/phone/mddy/needPasswordJsonPhone.htm";
	/**
	 * 忘记密码需要密码<br>
	 */
	public static final String URL_GET_VERIFY_CODE_FIND_PWD = "/phone/mddy/findPasswordIdentifyingJsonPhone.htm";
	/**
	 * 查验短信验证码的有效性接口<br>
	 */
	public static final String URL_GET_VERIFY_CODE_FIND_PWD_CHECK = "/phone/mddy/validPasswordIdentifyingJsonPhone.htm";
	/**
	 * 重置密码<br>
	 */
	public static final String URL_RESET_PASSWORD = "/phone/mddy/resetPasswordJsonPhone.htm";
	/**
	 * 设置密码<br>
	 */
	public static final String URL_SET_PWD = "/phone/mddy/setPasswordWithOutOldJsonPhone.htm";
	/**
	 * 发件<br>
	 */
	public static final String URL_SEND_WAYBILL = "/phone/mddy/sendWaybillJsonPhone.htm";
	/**
	 * 获取手机ID<br>
	 */
	public static final String URL_GET_PHONE_ID = "/phone/mddy/needPhoneIdJsonPhone.htm";
	/**
	 * 分页获取通知消息接口<br>
	 */
	public static final String URL_GET_MESSAGE_LIST = "/phone/mddy/notifyListWithNotifyUnreadCountJsonPhone.htm";
	/**
	 * 获取未读消息数<br>
	 */
	public static final String URL_GET_UNREAD_MESSAGE_COUNT = "/phone/mddy/notifyUnreadCountWithoutTypeJsonPhone.htm";
	/**
	 * 根据消息ID获取详情<br>
	 */
	public static final String URL_GET_MESSAGE_DETAIL = "/phone/mddy/notifyDetailJsonPhone.htm";
	/**
	 * 改变消息状态为已读<br>
	 */
	public static final String URL_CHANGE_MESSAGE_STATUS = "/phone/mddy/readNotifyJsonPhone.htm";
	/**
	 * 心跳<br>
	 */
	public static final String URL_HEART_BEAT = "/phone/mddy/heartbeatJsonPhone.htm";
	/**
	 * 查询快递员信息<br>
	 */
	public static final String URL_PSY_DETAIL = "/phone/mddy/getCourierDateilJsonPhone.htm";
	/**
	 * 获取头像<br>
	 */
	public static final String URL_GET_HEAD_PORTRAIT = "/phone/mddy/headPortraitJsonPhone.htm";
	/**
	 * 获取商家信息详情<br>
	 */
	public static final String URL_GET_SHOP_INFO = "/phone/mddy/shopInfoJsonPhone.htm";
	/**
	 * 获取商家是否有新版本<br>
	 */
	public static final String URL_CHECK_NEW_VERSION = "/phone/mddy/hasNewVersionJsonPhone.htm";
	/**
	 * 重置密码验证码<br>
	 */
	public static final String URL_FIND_PASSWORD_IDENTIFY = "/phone/mddy/findPasswordIdentifyingJsonPhone.htm";
	/**
	 * 验证码验证<br>
	 */
	public static final String URL_VALID_PASSWORD_IDENTIFY = "/phone/mddy/validPasswordIdentifyingJsonPhone.htm";
	/**
	 * 查询支付结果<br>
	 */
	public static final String URL_JH_PAY_RESULT = "/phone/mddy/judgeAlipayResultJsonPhone.htm";
	/**
	 * 实际充值记录<br>
	 */
	public static final String URL_REAL_ACCOUNT = "/phone/mddy/getShopRealRechageJsonPhone.htm";
	/**
	 * 建行支付<br>
	 */
	public static final String URL_JIANHANG_PAY = MAIN_URL + "/phone/mddy/shopRechageCCBH5.htm";
	/**
	 * 余额记录<br>
	 */
	public static final String URL_ACCOUNT_BALANCE_LIST = "/phone/mddy/shopAccountBlanceLogJsonPhone.htm";
	/**
	 * This value already contains MAIN_URL, so passing it to code that puts a host in front would
	 * give a doubled host. Because it is built only from constants, Java inlines the result into
	 * callers, so changing MAIN_URL means recompiling them.
	 */
	public static final String URL_POLICY = MAIN_URL + "/phone/mddy/toBusinessPolicy.htm";
	// 商家快速发件
	public static final String URL_FAST_SEND_WAYBILL = "/phone/mddy/sendWaybillTopspeedJsonPhone.htm";
	// 充值界面获取余额和扣费额
	public static final String URL_ACCOUNT_TOPUP_INFO = "/phone/mddy/shopActionJsonPhone.htm";
	// 确认充值
	public static final String URL_TOPUP_CONFIRM = "/phone/mddy/shopRechageRequestPayJsonPhone.htm";
	// 查询余额
	public static final String URL_ACCOUNT_BALANCE = "/phone/mddy/shopAccountBlanceJsonPhone.htm";
	// 查询员工列表
	public static final String URL_GET_CLERK_LIST = "/phone/mddy/clerkListJsonPhone.htm";
	// 查询员工详情
	public static final String URL_GET_CLERK_DETAIL = "/phone/mddy/clerkDetailJsonPhone.htm";
	// 添加员工
	public static final String URL_ADD_CLERK = "/phone/mddy/clerkAddJsonPhone.htm";
	// 删除员工
	public static final String URL_DELETE_CLERK = "/phone/mddy/clerkDelJsonPhone.htm";
}
