/*
 * Holds app-wide constants and shared state as static members: key and action strings, Handler
 * message codes, waybill state values, timing numbers, and non-final fields for location, shop and
 * upgrade values. The non-final fields are process-wide mutable state; whichever code writes one
 * changes it for every reader. Waybill states appear as ints 1 to 3, as status texts and as the
 * strings "10", "12" and "14". The ints reuse the values of HANDLER_RELOGIN_FAILURE,
 * HANDLER_GET_VERIFY_CODE_FAILURE_AGAIN and HANDLER_LOGIN_FAILURE, so one switch over both groups
 * could not tell them apart.
 */
package com.brivorix.utils;

import android.os.Build;

public class Constant {
	public static final String WX_KEY = "YOUR_WX_APP_ID";
	/**
	 * Read from Build once when the class loads; both values stay fixed for the life of the
	 * process.
	 */
	public static final String PHONE_TYPE = Build.MODEL;
	public static final String PHONE_SYSTEM_VERSION = Build.VERSION.RELEASE;
	public static final String DB_NAME = "brivorix";
	public static final String DB_PROVINCE_NAME = "province_city_area";
	public static final String SP = "jwsjdata";
	/**
	 * Key strings from here to BACK_MESSAGE; most values repeat the constant name, but PWD and
	 * COOKIE differ, so search by value when tracing stored data.
	 */
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String PWD = "PASSWORD";
	public static final String COOKIE = "COOKIE_SESSION_ID_HttpSessionWrapper";
	public static final String STATUS = "STATUS";
	public static final String BACK_FLAG = "BACKFLAG";
	public static final String BACK_BODY = "BACKBODY";
	public static final String BACK_MESSAGE = "BACKMESSAGE";
	/** 手机号 */
	public static String PHONE_ID = "PHONE_ID";

	/**
	 * Not final, so any class can switch it at runtime; it starts true.
	 */
	public static boolean controlPrint = true;

	public static final String SOFT_KEY1 = "YOUR_SOFT_KEY1";
	public static final String SOFT_KEY2 = "YOUR_SOFT_KEY2";

	/**
	 * Coordinates start at 0, which is itself a valid position, so a reader cannot tell an unset
	 * location from a real one by value.
	 */
	public static double lat = 0;
	public static double lon = 0;
	/**
	 * These shared strings start empty rather than null, so string methods can be called on them
	 * until some code assigns null; every writer replaces the value for all readers in the
	 * process.
	 */
	public static String countyName = "";
	public static String telCode = "";
	public static String shopName = "";
	public static String brandIdUrl = "";
	public static String shopGroupIconUrl = "";
	public static String shopTel = "";
	public static String shopAddress = "";
	public static String cityName = "";
	public static String searchAddress = "";
	public static String brandLogoUrl = "";
	/**
	 * needUpgrade and hasNewVersion are held as strings, not booleans, so readers compare text
	 * rather than test a flag.
	 */
	public static String needUpgrade = "";
	public static String downLoadUrl = "";
	public static String clerk_type = "";
	public static String hasNewVersion = "";
	/**
	 * Numeric field kept apart from the string clerk_type; it starts at -1 before any assignment.
	 */
	public static int CLERK_TYPE = -1;

	// 项目中的分享key和SSO_Key加在下面，方便管理
	public static final String BAI_DU_KEY = "YOUR_BAIDU_API_KEY";
	public static final String QQ_SHARE_ID = "YOUR_QQ_APP_ID";
	public static final String QQ_SHARE_KEY = "YOUR_QQ_APP_KEY";
	public static final String UM_KEY = "YOUR_UMENG_APP_KEY";

	/**
	 * This action and BD_PUSH_ACTION differ only in the Msg suffix; a receiver registered for one
	 * will not get broadcasts sent with the other.
	 */
	public static final String BD_PUSH_PARAM_ACTION = "com.brivorix.baidupush";
	/**
	 * Non-final with no initializer, so it is null until assigned, unlike the empty-string fields
	 * above.
	 */
	public static String BD_PUSH_PARAM;

	public static final String BD_PUSH_ACTION = "com.brivorix.baidupushMsg";

	/** 后台更新service发送的广播action */
	public static final String UPDATE_ACTION = "com.brivorix.service.UpdateLocation";

	/** 手机端提交的每个运单对应的key */
	public static String WAYBILL_KEY = "WAYBILL_KEY";

	/** 手机端提交的单号对应的每个单号的状态 */
	public static String STATE = "STATE";

	/** --------------------------- 发送广播的本地action开始 */
	/** 重新登陆成功的广播action */
	public static final String RELOGIN_SUCCESS_ACTION = "com.brivorix.relogin.success";

	/** 每次重新登陆的handler flag */
	public static final int HANDLER_RELOGIN_FAILURE = 1;
	/**
	 * Every HANDLER_ code in this class is distinct (0 to 8, 11111, 21 to 46 and 1000 to 1024), so
	 * one Handler can switch over any mix of them; 11111 sits apart from all the others.
	 */
	public static final int HANDLER_RELOGIN_SUCCESS = 11111;
	public static final int HANDLER_LOGIN_FAILURE = 3;
	public static final int HANDLER_LOGIN_SUCCESS = 4;
	/**
	 * Login codes 3, 4, 5 and 8 interleave with verify-code codes 0 and 2 and registration codes 6
	 * and 7, so a new code must be checked against the whole list, not just its neighbours.
	 */
	public static final int HANDLER_LOGIN_SUCCESS_NO_REGISTER = 5;
	/** 忽略未通过 */
	public static final int HANDLER_LOGIN_SUCCESS_NO_TEST = 8;

	/** 验证码获取失败 */
	public static final int HANDLER_GET_VERIFY_CODE_FAILURE = 0;
	/** 验证码获取失败,再次获取验证码 */
	public static final int HANDLER_GET_VERIFY_CODE_FAILURE_AGAIN = 2;
	/** 注册信息提交成功 */
	public static final int HANDLER_POST_REGIST_INFO_SUCCESS = 6;
	/** 注册信息提交失败 */
	public static final int HANDLER_POST_REGIST_INFO_FAILURE = 7;

	/** 店铺信息获取成功 */
	public static final int HANDLER_GET_SHOP_INFO = 21;
	/** 未读消息数量获取成功 */
	public static final int HANDLER_GET_UNREAD_MESSAGE_COUNT = 22;
	/** 消息列表获取成功 */
	public static final int HANDLER_GET_MESSAGE_LIST = 23;
	/** 提交成功 */
	public static final int HANDLER_SUBMIT_SUCCESS = 24;
	/** 提交失败 */
	public static final int HANDLER_SUBMIT_FAIL = 25;
	/** 提交投诉建议成功 */
	public static final int HANDLER_SUBMIT_SUGGESTION_SUCCESS = 26;
	/** 提交投诉建议失败 */
	public static final int HANDLER_SUBMIT_SUGGESTION_FAIL = 27;
	/** 退出登陆成功 */
	public static final int HANDLER_LOG_OUT_SUCCESS = 28;
	/** 退出登陆失败 */
	public static final int HANDLER_LOG_OUT_FAIL = 29;
	/** 业务员明细获取成功 */
	public static final int HANDLER_GET_CLERK_DETAIL = 30;
	/** 业务员列表获取成功 */
	public static final int HANDLER_GET_CLERK_LIST = 31;
	/** 业务员删除成功 */
	public static final int HANDLER_DELETE_SUCCESS = 32;
	/** 业务员删除失败 */
	public static final int HANDLER_DELETE_FAIL = 33;

	/** 已完成运单列表获取成功 */
	public static final int HANDLER_GET_FINISHED_WAYBILL_LIST = 34;
	/** 已完成运单明细获取成功 */
	public static final int HANDLER_FINISHED_WAYBILL_DETAIL = 35;
	/** 运单取消操作成功 */
	public static final int HANDLER_CANCEL_WAYBILL_SUCCESS = 36;
	/** 运单取消操作失败 */
	public static final int HANDLER_CANCEL_WAYBILL_FAIL = 37;
	/** 发货处理成功 */
	public static final int HANDLER_SEND_WAYBILL_SUCCESS = 38;
	/** 发货处理失败 */
	public static final int HANDLER_SEND_WAYBILL_FAIL = 39;
	/** 已完成运单详情获取失败 */
	public static final int HANDLER_FINISHED_WAYBILL_FAIL = 40;
	/** 已完成运单列表获取失败 */
	public static final int HANDLER_GET_FINISHED_WAYBILL_LIST_FAIL = 41;
	/** 消息详情获取成功 */
	public static final int HANDLER_GET_MESSAGE_DETAIL = 42;
	/** 拒收处理成功 */
	public static final int HANDLER_REJECT_WAYBILL_SUCCESS = 43;
	/** 拒收处理失败 */
	public static final int HANDLER_REJECT_WAYBILL_FAIL = 44;
	/** 运单到达点确认处理成功 */
	public static final int HANDLER_CHECK_WAYBILL_SUCCESS = 45;
	/** 运单到达点确认处理失败 */
	public static final int HANDLER_CHECK_WAYBILL_FAIL = 46;

	/**
	 * -------------------- 运单每一个状态对应的基本常量 所有关于运单状态的变量都需要在下面添加之后声明 -----------------
	 */
	// 未接单
	public static final int WAYBILL_STATE_WEIJIEDAN = 1;
	// 待揽收
	public static final int WATBILL_STATE_DAILANSHOU = 2;
	// 待签收
	public static final int WAYBILL_STATE_DAIQIANSHOU = 3;

	/** 成功抢单 */
	public static final int HANDLER_GRAB_WAYBILL_SUCCESS = 1016;
	/** 抢单失败 */
	public static final int HANDLER_GRAB_WAYBILL_FAILURE = 1017;
	/** 抢单 */
	public static final int HANDLER_GRAB_WAYBIL = 1018;
	/** 待签收运单列表获取成功 */
	public static final int HANDLER_WAYBILL_RECEIVE_LIST_SUCCESS = 1019;
	/** 待签收运单列表获取失败 */
	public static final int HANDLER_WAYBILL_RECEIVE_LIST_FAILURE = 1021;

	/** 待处理运单列表获取成功 */
	public static final int HANDLER_WAYBILL_DEAL_LIST_SUCCESS = 1020;
	/** 待处理运单列表获取失败 */
	public static final int HANDLER_WAYBILL_DEAL_LIST_FAILURE = 1022;
	/** 快速发货成功 */
	public static final int HANDLER_FAST_SEND_SUCCESS = 1023;
	/** 快速发货失败 */
	public static final int HANDLER_FAST_SEND_FAIL = 1024;

	/** --------------------------- 处理handler消息返回信息的标志开始 */
	/** 开始工作成功 */
	public static final int HANDLER_START_WORK_SUCCESS = 1000;
	/** 开始工作失败 */
	public static final int HANDLER_START_WORK_FAILURE = 1001;
	/** 结束工作successs */
	public static final int HANDLER_END_WORK_SUCCESS = 1002;
	/** 结束工作faillure */
	public static final int HANDLER_END_WORK_FAILURE = 1003;
	/** 获取当天收益成功 */
	public static final int HANDLER_GET_TODAY_INCOME_SUCCESS = 1004;
	/** 获取当天收益失败 */
	public static final int HANDLER_GET_TODAY_INCOME_FAILURE = 1005;
	/** 获取当天运单数量成功 */
	public static final int HANDLER_GET_TODAY_WAYBILL_COUNT_SUCCESS = 1006;
	/** 获取当天运单数量失败 */
	public static final int HANDLER_GET_TODAY_WAYBILL_COUNT_FAILURE = 1007;
	/** 获取待揽收数量成功 */
	public static final int HANDLER_WAYBILL_HANDOVER_COUNT_SUCCESS = 1008;
	/** 获取待揽收数量失败 */
	public static final int HANDLER_WAYBILL_HANDOVER_COUNT_FAILURE = 1009;
	/** 获取待签收的数量成功 */
	public static final int HANDLER_WAYBILL_RECEIVE_COUNT_SUCCESS = 1010;
	/** 获取待签收的数量失败 */
	public static final int HANDLER_WAYBILL_RECEIVE_COUNT_FAILURE = 1011;
	/** 获取待处理的数量的成功 */
	public static final int HANDLER_WAYBILL_DEAL_COUNT_SUCCESS = 1012;
	/** 获取待处理的数量的失败 */
	public static final int HANDLER_WAYBILL_DEAL_COUNT_FAILURE = 1013;
	/** 待揽收运单列表获取成功 */
	public static final int HANDLER_WAYBILL_HANDOVER_LIST_SUCCESS = 1014;
	/** 待揽收运单列表获取失败 */
	public static final int HANDLER_WAYBILL_HANDOVER_LIST_FAILURE = 1015;
	/** --------------------------- 处理handler消息返回信息的标志结束 */

	/**
	 * ----------------------基本参数----------------------
	 */

	public static final int UPDATE_TIME = 60;
	/**
	 * Same value as BEGIN_HEART. The timing constants here state no units, and
	 * HTTP_CONNECTION_TIME_OUT at 10000 is on a different scale from 60, 600 and 900, so check how
	 * each is consumed before changing it.
	 */
	public static final int HEART_BEAT_TIME = 600;
	/** 心跳消息发送的间隔时间 */
	public static final int BEGIN_HEART = 600;

	/** 超时时长 */
	public static final int HTTP_CONNECTION_TIME_OUT = 10000;

	/** 抢单唤醒时间 */
	public static final int QIANG_WAKE_UP = 900;

	/** SD卡文件夹名 */
	public static final String SD_FOLDER = "brivorix/";

	/** 心跳广播action */
	public static final String HEART_BEAT_ACTION = "com.brivorix.service.HeartBeat";

	/** 每个临时缓存文件夹最大存放文件的个数 */
	public static final int MAX_SIZE = 15;

	/** 单子状态 1 */
	public static final String CANCELING = "quxiaozhong";
	/** 单子状态 2 */
	public static final String CANCELED = "已取消";
	/** 单子状态 3 */
	public static final String REJECTING = "jushouzhong";
	/** 单子状态 4 */
	public static final String REJECTED = "已拒收";
	/** 单子状态 5 */
	public static final String FINISHED = "已完成";
	/** 单子状态 6 */
	public static final String DEAL = "daichuli";
	/** 单子状态 7 */
	public static final String HAND_OVER = "dailanshou";
	/** 单子状态 8 */
	public static final String RECEIVE = "daiqianshou";
	/** 单子状态 9 */
	public static final String HAND_ON = "weijiedan";

	/** 已完成 */
	public static final String STATUS_FINISHED = "10";
	/** 取消单号 */
	public static final String STATUS_CANCELED = "12";
	/** 已拒收 */
	public static final String STATUS_REJECTED = "14";
	/** 确认操作失败的广播 */
	public static final String CONFIRM_REJECTED = "com.brivorix.confirm_rejected";
}
