/*
 * Stand-in for the Getui push SDK's PushManager, written from this app's calls, because Getui is a
 * push service run by its vendor. No network: initialize() gives this install a client id (made once,
 * then kept) and, as the service does once registered, hands it to the app's push receiver: a
 * broadcast with the action the manifest registers that receiver under (ACTION), the int extra
 * "action" = 10002 and the string extra "clientid". A pass-through message reaches the same receiver
 * with "action" = 10001, "payload" (bytes), "taskid" and "messageid"; sending one is up to whoever
 * plays the push server.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	/** 应用清单给推送接收器登记的action */
	private static final String ACTION = "com.igexin.sdk.action.brivorix";

	private static final PushManager INSTANCE = new PushManager();
	private boolean initialized;

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		initialized = true;
		SharedPreferences sp = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
		String cid = sp.getString("clientid", "");
		if (cid.length() == 0) {
			cid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", cid).commit();
		}
		Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", cid);
		context.sendBroadcast(intent);
	}

	/** 回执只在初始化后被接受（不联网，不再上报） */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return initialized;
	}
}
