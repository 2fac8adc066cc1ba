/*
 * Holds the app's request protocol and assorted helpers. A request is built from a command code
 * and a timestamp in seconds: getKey signs it, getMainUrl puts code, time, device id and signature
 * into the query, and getResultKey gives the value the reply must echo back. parseResponseResult
 * then checks that value and splits the reply into flag, body and message, logging in again when
 * the flag says the session expired. Device id, server address, phone and password are kept in the
 * Constant.SP preferences file; the remaining methods cover password hashing, object files,
 * network checks and small view helpers.
 */
package com.brivorix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.brivorix.R;
import com.brivorix.net.AllServerPort;
import com.brivorix.net.HttpGetData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 公用工具：请求签名与应答解析、密码处理、设备号与本地保存、界面小工具。
 */
public class Utils {

	/** 会话失效后自动重新登录成功时，请调用方重发刚才的请求 */
	public interface NetWorkListener {
		void needReDo();
	}

	/**
	 * Shared by all callers, so a tap on one screen within 500 ms of a tap on another also counts
	 * as a fast double click.
	 */
	private static long lastClickTime;

	/* ---------------------------- 请求协议 ---------------------------- */

	/** 服务器地址：jwsjdata 里的 SERVER_URL，默认 AllServerPort.MAIN_URL */
	public static String getServerUrl(Context ctx) {
		// A stored SERVER_URL overrides the default for every request built through getMainUrl.
		return ctx.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE).getString("SERVER_URL",
				AllServerPort.MAIN_URL);
	}

	/** 请求签名 */
	public static String getKey(String cmdCode, long visitTime, Context ctx) {
		// Code, time, device id and SOFT_KEY1 are concatenated without separators before hashing,
		// so changing any one of them, including the device id, changes the key.
		return getMD5(cmdCode + visitTime + phoneId(ctx) + Constant.SOFT_KEY1);
	}

	/** 应答里应带回的校验值 */
	public static String getResultKey(String cmdCode, long visitTime, Context ctx) {
		// Uses the same inputs as getKey but SOFT_KEY2, so the request key and the expected reply
		// key differ; the caller must keep this value until the reply arrives.
		return getMD5(cmdCode + visitTime + phoneId(ctx) + Constant.SOFT_KEY2);
	}

	/** 完整请求地址，已带公共参数，调用方再接 "&name=value" */
	public static String getMainUrl(String key, String cmdCode, long visitTime, String path, Context ctx) {
		// The query already starts with '?', so callers add parameters with '&'; nothing here
		// URL-encodes the values.
		return getServerUrl(ctx) + path + "?cmdCode=" + cmdCode + "&visitTime=" + visitTime + "&phoneId="
				+ phoneId(ctx) + "&key=" + key;
	}

	public static Map<String, String> parseResponseResult(Context ctx, String response, String cmdCode,
			long visitTime, String resultKey) {
		return parseResponseResult(ctx, response, cmdCode, visitTime, resultKey, null);
	}

	/**
	 * 解析应答，返回 BACKFLAG、BACKBODY、BACKMESSAGE（从不为 null）。无应答、无法解析或 resultKey 不符时
	 * BACKFLAG 为 "0"。BACKFLAG 为 "3"（会话失效）时在当前线程用保存的账号重新登录，成功且有 listener
	 * 时清空 BACKMESSAGE 并调用 needReDo()。
	 */
	public static Map<String, String> parseResponseResult(Context ctx, String response, String cmdCode,
			long visitTime, String resultKey, NetWorkListener listener) {
		Map<String, String> backMsg = parse(response, resultKey);
		// Re-login is tried only for flag "3" and makes a network request on the calling thread.
		// If it succeeds but there is no listener, the map still carries flag "3".
		if ("3".equals(backMsg.get(Constant.BACK_FLAG)) && reLogin(ctx) && listener != null) {
			// Clearing the message stops the caller from showing the expired-session text for a
			// request that is about to be retried.
			backMsg.put(Constant.BACK_MESSAGE, "");
			// needReDo runs before this method returns, so the retry has already started and the
			// caller should ignore this map, as FragmentMine does with its reDone flag.
			listener.needReDo();
		}
		return backMsg;
	}

	private static Map<String, String> parse(String response, String resultKey) {
		Map<String, String> backMsg = new HashMap<String, String>();
		// Defaults mean every return path yields three non-null strings, with flag "0" unless a
		// verified reply overrides it.
		backMsg.put(Constant.BACK_FLAG, "0");
		backMsg.put(Constant.BACK_BODY, "");
		backMsg.put(Constant.BACK_MESSAGE, "");
		if (response == null) {
			return backMsg;
		}
		try {
			JSONObject json = new JSONObject(response);
			// optString gives "" for a missing field, so a reply without resultKey fails the check
			// unless the expected key is also empty.
			if (!json.optString("resultKey").equals(resultKey)) {
				println("Utils----resultKey不符");
				return backMsg;
			}
			backMsg.put(Constant.BACK_FLAG, text(json, Constant.BACK_FLAG));
			backMsg.put(Constant.BACK_BODY, text(json, Constant.BACK_BODY));
			backMsg.put(Constant.BACK_MESSAGE, text(json, Constant.BACK_MESSAGE));
			// An empty or missing flag becomes "0", so callers can compare the flag without null
			// or empty checks.
			if (backMsg.get(Constant.BACK_FLAG).length() == 0) {
				backMsg.put(Constant.BACK_FLAG, "0");
			}
		} catch (Exception e) {
			// Only the JSONObject constructor can throw here, before any put, so bad JSON leaves
			// all three defaults in place.
			println("Utils----应答无法解析：" + e);
		}
		return backMsg;
	}

	private static String text(JSONObject json, String name) {
		Object value = json.opt(name);
		// Missing fields and JSON null become "", and other values their text form; a numeric flag
		// 1 becomes "1".
		return value == null || value == JSONObject.NULL ? "" : value.toString();
	}

	/** 用保存的手机号和密码重新登录（与 AppStart 的 reLogin 相同的请求），成功返回 true */
	private static boolean reLogin(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE);
		String phone = sp.getString(Constant.PHONE_NUMBER, "");
		String savedPwd = sp.getString(Constant.PWD, "");
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(savedPwd)) {
			return false;
		}
		// Signs with a fresh timestamp of its own, independent of the request that failed.
		long visitTime = System.currentTimeMillis() / 1000;
		String resultKey = getResultKey("123", visitTime, ctx);
		// The stored password value is hashed together with visitTime and then mixed with
		// SOFT_KEY2, so the value sent changes every second.
		String url = getMainUrl(getKey("123", visitTime, ctx), "123", visitTime, AllServerPort.URL_RELOGIN, ctx)
				+ "&version=" + getVersion(ctx)
				+ "&clerkTel=" + phone
				+ "&passwd=" + getMixedSendPWD(getMD5(savedPwd + visitTime));
		println("Utils----relogin----" + url.replaceAll("passwd=[^&]*", "passwd=***"));
		// Calls parse directly rather than parseResponseResult, so a flag of "3" in this reply
		// cannot start another re-login.
		return "1".equals(parse(HttpGetData.requestText(ctx, url, null), resultKey).get(Constant.BACK_FLAG));
	}

	/* ---------------------------- 密码 ---------------------------- */

	/** 小写十六进制的 MD5（UTF-8） */
	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes positive and %02x pads to two digits, so byte -1
				// gives "ff" and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 本地保存的密码形式 */
	public static String getMixedStoredPWD(String md5) {
		return getMD5(Constant.SOFT_KEY1 + md5);
	}

	/** 发送给服务器的密码形式 */
	public static String getMixedSendPWD(String md5) {
		return getMD5(md5 + Constant.SOFT_KEY2);
	}

	/** 保存手机号和密码（密码传 "" 即清除） */
	public static void saveOrClearPwd(SharedPreferences.Editor editor, String phone, String pwd) {
		// Written with commit; saving "" as the password makes reLogin return false, since it
		// needs both phone and password.
		editor.putString(Constant.PHONE_NUMBER, phone).putString(Constant.PWD, pwd).commit();
	}

	/* ---------------------------- 设备与保存 ---------------------------- */

	/** 设备号：没有时生成一个并保存 */
	public static synchronized String getPhoneID(Context ctx, SharedPreferences sp) {
		String id = sp.getString(Constant.PHONE_ID, "");
		// A UUID without dashes is 32 hex characters; the method is synchronized so two threads
		// cannot each create and save a different id.
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(Constant.PHONE_ID, id).commit();
		}
		return id;
	}

	private static String phoneId(Context ctx) {
		return getPhoneID(ctx, ctx.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE));
	}

	public static String getVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 把对象序列化到以 key 命名的私有文件 */
	public static void saveObject(Context ctx, Serializable obj, String key) {
		try {
			// The key is used directly as the file name; any failure is printed and otherwise
			// ignored.
			ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput(key, Context.MODE_PRIVATE));
			out.writeObject(obj);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 读回 saveObject 保存的对象，没有时返回 null */
	public static Object readObject(Context ctx, String key) {
		try {
			ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(key));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			// A missing file, a read error and a class mismatch all return null, so callers cannot
			// tell these cases apart.
			return null;
		}
	}

	public static boolean isConnect(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/** 有网络返回 true；没有时提示并返回 false */
	public static boolean showNoNetTips(Context ctx) {
		if (isConnect(ctx)) {
			return true;
		}
		toastShow(ctx, ctx.getString(R.string.no_net));
		return false;
	}

	/* ---------------------------- 界面 ---------------------------- */

	/** 任何线程都可调用，在主线程显示 */
	public static void toastShow(final Context ctx, final String msg) {
		// On the main thread the toast shows at once; from any other thread it is posted to the
		// main looper and appears shortly afterwards.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void println(String s) {
		if (Constant.controlPrint) {
			System.out.println(s);
		}
	}

	/** 加载中对话框（只创建，由调用方 show/cancel） */
	public static Dialog createLoadingDialog(Context ctx, String msg, int drawableRes, boolean cancelable) {
		// Inflated without a parent because the dialog becomes its container when setContentView
		// is called.
		View v = LayoutInflater.from(ctx).inflate(R.layout.loading_dialog, null);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView tip = (TextView) v.findViewById(R.id.tipTextView);
		img.setImageResource(drawableRes);
		img.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.load_animation));
		tip.setText(msg);
		Dialog dialog = new Dialog(ctx, R.style.loading_dialog);
		dialog.setCancelable(cancelable);
		dialog.setContentView(v);
		return dialog;
	}

	public static void hideInputMethod(Context ctx, View v) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** 11 位大陆手机号（忽略空格） */
	public static boolean verifyPhoneNumber(String phone) {
		// Spaces are removed first, so "1 2345678901" passes: 11 digits starting with 1.
		return phone.replace(" ", "").matches("^1[0-9]{10}$");
	}

	/** 恰好 length 位数字 */
	public static boolean verifyNumber(int length, String s) {
		// The whole string must match; a length of 0 matches only an empty string.
		return s.matches("^[0-9]{" + length + "}$");
	}

	/** 金额输入：小数点后最多两位，以小数点开头时前面补 0 */
	public static void setPricePoint(EditText et) {
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing "." turns it into "0."; the insert changes the text and calls this method
				// again, and that pass finds nothing left to fix.
				if (s.toString().startsWith(".")) {
					s.insert(0, "0");
				}
				int dot = s.toString().indexOf(".");
				// Counts digits after the dot: in "12.345" the dot is at index 2 and the length is
				// 6, so 6 - 1 - 2 = 3 > 2, and deleting from index 5 leaves "12.34".
				if (dot >= 0 && s.length() - 1 - dot > 2) {
					s.delete(dot + 3, s.length());
				}
			}
		});
	}

	/** sub 在 src 中出现的次数 */
	public static int getCount(String src, String sub) {
		int count = 0;
		int i = src.indexOf(sub);
		while (i != -1) {
			count++;
			// The search resumes after the end of each match, so matches never overlap: "aaaa"
			// contains "aa" twice.
			i = src.indexOf(sub, i + sub.length());
		}
		return count;
	}

	/** 500 毫秒内的再次点击返回 true */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// With taps at 1000 ms and 1400 ms, the second returns true and lastClickTime stays at
		// 1000, so a third tap at 1600 ms returns false.
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/** 输入框不接受表情 */
	public static void noEmoji(EditText et) {
		InputFilter[] old = et.getFilters();
		// Appends to the existing filters instead of replacing them, so limits such as maximum
		// length set in the layout still apply.
		InputFilter[] filters = Arrays.copyOf(old, old.length + 1);
		filters[old.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String s = source.subSequence(start, end).toString();
				// Returning null accepts the input unchanged; otherwise the typed text is replaced
				// by the same text without emoji.
				return containsEmoji(s) ? filterEmoji(s) : null;
			}
		};
		et.setFilters(filters);
	}

	public static boolean containsEmoji(String s) {
		// Steps by code point, so characters stored as surrogate pairs, as most emoji are, are
		// checked as one value rather than as two halves.
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			if (isEmoji(s.codePointAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static String filterEmoji(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			int cp = s.codePointAt(i);
			if (!isEmoji(cp)) {
				sb.appendCodePoint(cp);
			}
		}
		return sb.toString();
	}

	private static boolean isEmoji(int cp) {
		// The ranges are Unicode emoji and symbol blocks; the three single values are joining and
		// modifier characters used inside emoji sequences, so those are stripped as well.
		return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2300 && cp <= 0x23FF)
				|| (cp >= 0x2B00 && cp <= 0x2BFF) || cp == 0x200D || cp == 0x20E3 || cp == 0xFE0F;
	}

	/* ---------------------------- 图片与地图 ---------------------------- */

	/** 下载并解码图片（带会话 cookie），失败返回 null */
	public static Bitmap getBitmapFromNet(Context ctx, String url) {
		// Goes through HttpGetData.request so the session cookie is sent, and blocks the calling
		// thread for the download; bytes that cannot be decoded also give null.
		byte[] data = HttpGetData.request(ctx, url, null);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static byte[] getBitmapByte(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * 发起步行路线搜索，结果由调用方在 search 上注册的监听器处理（调用方都传 null 给 distanceView，
	 * 距离由监听器显示）。
	 */
	public static void calculateDistanceByWalk(RoutePlanSearch search, double fromLat, double fromLng,
			double toLat, double toLng, TextView distanceView) {
		search.walkingSearch(new WalkingRoutePlanOption()
				.from(PlanNode.withLocation(new LatLng(fromLat, fromLng)))
				.to(PlanNode.withLocation(new LatLng(toLat, toLng))));
	}
}
