/*
 * Handles the reply to the agree-to-protocol request for ProtocolActivity. It copies that
 * request's signing values when it is built and parses the reply against them. On success it
 * stores PROTOCOL_OK in shared preferences. In every case it posts exactly one message to the
 * activity's handler, with a code telling which outcome occurred.
 */
package com.brivorix.activity;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.brivorix.R;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;

import java.util.Map;

/**
 * 同意充值协议请求的回调：成功时记下 PROTOCOL_OK 并让 ProtocolActivity 进入充值，失败时让它提示。
 */
public class ProtocolAgreeCallback implements HttpGetData.CallBack {
	private ProtocolActivity activity;
	private String cmdCode;
	private long visitTime;
	private String resultKey;

	public ProtocolAgreeCallback(ProtocolActivity activity) {
		this.activity = activity;
		// requestProtocol 在创建回调之前刚算好本次请求的参数
		this.cmdCode = activity.cmdCode;
		this.visitTime = activity.timestamp;
		this.resultKey = activity.resultKey;
	}

	@Override
	public void handlerData(String result) {
		Map<String, String> backMsg = Utils.parseResponseResult(activity, result, cmdCode, visitTime, resultKey);
		Message msg = activity.handler.obtainMessage();
		// "1".equals tolerates a missing flag, which then falls through to the message branches.
		if ("1".equals(backMsg.get(Constant.BACK_FLAG))) {
			activity.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE).edit().putBoolean("PROTOCOL_OK", true)
					.commit();
			msg.what = 0x1025;
		} else if (!TextUtils.isEmpty(backMsg.get(Constant.BACK_MESSAGE))) {
			// 服务器说明的原因用长提示
			msg.what = 0x1023;
			msg.getData().putString("msg", backMsg.get(Constant.BACK_MESSAGE));
		} else {
			// With no server message, the request_time_out text is sent under a separate code from
			// the server-message case.
			msg.what = 0x1024;
			msg.getData().putString("msg", activity.getString(R.string.request_time_out));
		}
		activity.handler.sendMessage(msg);
	}
}
