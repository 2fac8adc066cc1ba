/*
 * Splash screen that animates three loading dots, silently re-logs in with the phone number and
 * password saved in the "jwsjdata" preferences, and then moves on to the next screen. A timer
 * thread posts ticks to loadingHandler, which swaps the dot images. The login outcome arrives as a
 * message on handler, which sets the shared Constant shop fields from the server reply or from the
 * cached copy. After DELAY_TIME it starts WhatsNew, HomeActivity or LoginActivity and finishes.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.bean.SavedPersonalInfo;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.SpUtil;
import com.brivorix.utils.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闪屏页
 * 
 */
public class AppStart extends Activity {
	private ImageView mWelcome;
	/**
	 * The "public" preferences, which hold the last run version and the isFirst flag that decides
	 * whether WhatsNew is shown.
	 */
	private SharedPreferences sharedPrefs;
	private Context ctx;
	/**
	 * Loaded in onCreate, and read twice: to choose between reLogin and NO_PWD, and later to
	 * choose HomeActivity or LoginActivity.
	 */
	private String phone;
	private String savedPwd;
	private TextView tipsText;
	/**
	 * Private message codes for handler, alongside the Constant relogin codes; all of them end in
	 * the same delayed navigation.
	 */
	private static final int RELOGIN_TIMEOUT = 1233;
	private static final int NO_PWD = 123;
	/**加载进度点*/
	private ImageView dotOne, dotTwo, dotThree;
	/**计时器*/
	private Timer timer;
	/**计时任务*/
	private TimerTask timerTask;
	/**
	 * Milliseconds handler waits after any message before it navigates.
	 */
	private int DELAY_TIME = 1000;
	/**
	 * Tick count: raised on the timer thread, read on the main thread as index % 3 to pick the lit
	 * dot.
	 */
	private int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//判断当前Activity是否在桟顶，防止重复启动
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
			 // The activity was brought to the front rather than newly created, so this copy
			 // closes before any state is cleared or login starts.
			 finish();
			 return;
		}
		//清空缓存的cookie
		getSharedPreferences("jwsjdata", MODE_PRIVATE).edit().remove("COOKIE_SESSION_ID_HttpSessionWrapper").commit();
		//清空缓存的推送状态
		getSharedPreferences("jwsjdata", MODE_PRIVATE).edit().remove("BD_PUSH").commit();
		// Kept for the anonymous callbacks and handlers, which use it as their Context.
		ctx = this;
		Utils.getPhoneID(this, getSharedPreferences("jwsjdata", MODE_PRIVATE));
		
		phone = getSharedPreferences("jwsjdata", MODE_PRIVATE).getString("PHONE_NUMBER", "");
		savedPwd = getSharedPreferences("jwsjdata", MODE_PRIVATE).getString("PASSWORD", "");
		
		// Must come before setContentView, or Android throws when the content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.app_start);
		XApplication.instance.addActivity(this);
		
		dotOne = (ImageView) findViewById(R.id.rb1);
		dotTwo = (ImageView) findViewById(R.id.rb2);
		dotThree = (ImageView) findViewById(R.id.rb3);
		mWelcome = (ImageView) findViewById(R.id.iv_welcome);
		tipsText=(TextView) findViewById(R.id.tv_tips);
		
		//开启定时器，设置任务，提示加载动画
		timer = new Timer(true);
		// TimerTask runs off the UI thread, so it only counts and posts 789 rather than touching
		// views.
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				index++;
				loadingHandler.sendEmptyMessage(789);
			}
		};
		// First tick after 400 ms, then every 400 ms, so each dot stays lit for 400 ms and the
		// cycle repeats every 1.2 s.
		timer.schedule(timerTask, 400, 400);
		//开始登录或跳转
		if ((!TextUtils.isEmpty(phone)) && (!TextUtils.isEmpty(savedPwd))) {
					reLogin();
		}else{
			// With no saved credentials there is nothing to send, so the code goes straight to the
			// navigation step.
			handler.sendEmptyMessage(NO_PWD);
		}
		
        Log.i("GetuiSdkDemo", "initializing sdk...");
        // Push SDK start-up is given the application context rather than this short-lived
        // activity.
        PushManager.getInstance().initialize(this.getApplicationContext());
	}
	
	/**
	 * 用户登录
	 */
	private void reLogin() {
		//显示登录提示
		loadingHandler.sendEmptyMessage(122);
		// Seconds since the epoch; the same value is salted into the password hash and used again
		// to parse the reply.
		final long visitTime = System.currentTimeMillis() / 1000;
		String resultKey = Utils.getResultKey("123", visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime,
				"/phone/mddy/reLoginJsonPhone.htm", ctx);
		// The password goes out as MD5(savedPwd + visitTime) passed through getMixedSendPWD, so
		// the value sent changes every second.
		url = url + "&version=" + Utils.getVersion(ctx)
				+"&clerkTel="+phone
				+"&passwd="+Utils.getMixedSendPWD(Utils.getMD5(savedPwd+visitTime));

		// 日志中隐藏密码
		Utils.println("AppStart----------" + url.replaceAll("passwd=[^&]*", "passwd=***"));
		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				// A null result is handled like a timeout, falling back to cached shop info.
				if (result == null) {
					handler.sendEmptyMessage(RELOGIN_TIMEOUT);
					return;
				}
				Utils.println("AppStart----------relogin——RESPONSE——" + result);

				Map<String, String> backMsg = Utils.parseResponseResult(ctx,
						result, "123", visitTime, resultKey);

				// "1" means success, "0" is handled as a timeout, and any other flag as a login
				// failure.
				if (backMsg.get("BACKFLAG").equals("1")) {
					Utils.println("AppStart----------------------success--------------");
					try {
						JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
						if(!TextUtils.isEmpty(jBody.toString())){
							Utils.saveOrClearPwd(
									getSharedPreferences("jwsjdata", MODE_PRIVATE).edit(),
									phone, savedPwd);
							
							// getInt and getString throw JSONException when a key is missing,
							// which leads to the failure branch below with Constant possibly half
							// updated.
							Constant.CLERK_TYPE = jBody.getInt("clerkType");
							Constant.brandIdUrl = jBody.getString("brandIdUrl");
							Constant.shopName = jBody.getString("shopName");
							Constant.shopTel = jBody.getString("shopTel");
							Constant.shopAddress = jBody.getString("shopAddress");
							Constant.telCode = jBody.getString("telCode");
							Constant.hasNewVersion = jBody.getString("hasNewVersion");
							Constant.needUpgrade = jBody.getString("needUpgrade");
							Constant.shopGroupIconUrl=jBody.getString("shopGroupIconUrl");
							Constant.downLoadUrl = jBody.getString("downloadUrl");
							// Built from the server URL and brandIdUrl rather than read from the
							// reply.
							Constant.brandLogoUrl = Utils.getServerUrl(ctx) + "/phone/mddy/downloadBrandLogo.htm?brandId="
									+ Constant.brandIdUrl;
							
							// Sent before the cache write below; this is safe because navigation
							// is delayed by DELAY_TIME anyway.
							handler.sendEmptyMessage(Constant.HANDLER_RELOGIN_SUCCESS);
							SavedPersonalInfo ser = new SavedPersonalInfo(
									Constant.CLERK_TYPE,
									Constant.brandIdUrl,
									Constant.shopName,
									Constant.shopTel,
									Constant.shopAddress,
									Constant.telCode,
									Constant.hasNewVersion,
									Constant.needUpgrade,
									Constant.downLoadUrl,
									Constant.brandLogoUrl,
									Constant.shopGroupIconUrl);
								// Stored under the phone number, which is the key
								// getMdInfoFromCache reads back on a later failed or timed-out
								// login.
								Utils.saveObject(ctx, ser,	phone);
						}else{
							//从本地取店群信息
							handler.sendEmptyMessage(Constant.HANDLER_RELOGIN_FAILURE);
						}
					} catch (JSONException e) {
						//从本地取店群信息
						handler.sendEmptyMessage(Constant.HANDLER_RELOGIN_FAILURE);
						e.printStackTrace();
					}
				} else if (backMsg.get("BACKFLAG").equals("0")) {
					handler.sendEmptyMessage(RELOGIN_TIMEOUT);
				} else {
					// Whatever text the server returns in BACKMESSAGE travels in obj.
					Message message = handler.obtainMessage();
					message.what = Constant.HANDLER_RELOGIN_FAILURE;
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						message.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(message);
				}
			}
		}, url).start();
	}

	/**
	 * Whichever case a message hits, it always schedules navigation afterwards, so every path
	 * through reLogin, or NO_PWD, ends the splash.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case Constant.HANDLER_RELOGIN_FAILURE:
					Utils.toastShow(ctx,"您还未登录");
					//拿到店群信息
					getMdInfoFromCache();
					break;
				case RELOGIN_TIMEOUT:
					Utils.toastShow(ctx, ctx.getString(R.string.request_time_out));
					//拿到店群信息
					getMdInfoFromCache();
					break;
				case NO_PWD:
					
					break;
				default:
					break;
			}
			// Runs once per message received; each path above sends exactly one.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					//判断程序版本
					sharedPrefs = SpUtil.getInstance().getSharePerference("public", ctx);
					// "0.0.0" is the default on a fresh install, so a first run also counts as a
					// version change.
					String oldVersion = SpUtil.getInstance().getStringSharedPerference(sharedPrefs, "version", "0.0.0");
					String nowVersion = Utils.getVersion(ctx);
					// A new or upgraded version sets isFirst again, so WhatsNew is shown once per
					// version.
					if(!oldVersion.equals(nowVersion)){
						SpUtil.getInstance().setBooleanSharedPerference(sharedPrefs,"isFirst", true);
						SpUtil.getInstance().setStringSharedPerference(sharedPrefs, "version", nowVersion);
					}
					//判断是否第一次，展示欢迎页或者直接登录
					boolean isFirst =SpUtil.getInstance().getBooleanSharedPerference(sharedPrefs, "isFirst", true);
					if(isFirst){
						// Only the in-memory copy is cleared, and the activity finishes straight
						// after.
						savedPwd = "";
						SpUtil.getInstance().setBooleanSharedPerference(sharedPrefs, "isFirst", false);
						Intent intent = new Intent(ctx,WhatsNew.class);
						startActivity(intent);
						finish();
					}else{
						Intent intent;
						// Chosen from stored credentials, not from the login result, so a
						// timed-out relogin with saved credentials still opens HomeActivity using
						// the cached shop info.
						if((!TextUtils.isEmpty(phone)) && (!TextUtils.isEmpty(savedPwd))){
							intent = new Intent(ctx,HomeActivity.class).putExtra("SHOW_UPDATE", true);
						}else{
							intent = new Intent(ctx,LoginActivity.class);
						}
						startActivity(intent);
						finish();
					}
				}
			}, DELAY_TIME);

		}
		
	};
	
	/**
	 * 从缓存中取出保存的店群信息
	 */
	private void getMdInfoFromCache(){
		// Reads the object that the success branch of reLogin saved under the same phone key.
		SavedPersonalInfo info = (SavedPersonalInfo) Utils.readObject(getApplicationContext(),
				phone);
		// When nothing is cached, Constant keeps whatever values it already held.
		if (info == null) {// 还没有缓存或读不出来
			return;
		}
		Constant.CLERK_TYPE = info.clerkType;
		Constant.brandIdUrl = info.brandIdUrl;
		Constant.shopName = info.shopName;
		Constant.shopTel = info.shopTel;
		Constant.shopAddress = info.shopAddress;
		Constant.telCode = info.telCode;
		Constant.hasNewVersion = info.hasNewVersion;
		Constant.needUpgrade = info.needUpgrade;
		Constant.downLoadUrl = info.downloadUrl;
		Constant.brandLogoUrl = info.brandId;
		Constant.shopGroupIconUrl = info.shopGroupIconUrl;
	}
	
	
	/**
	 * Consuming every key, Back included, keeps the user on the splash until the handler
	 * navigates.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	
	private Handler loadingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 789:
				// For example, index 1 lights dotOne, 2 lights dotTwo and 3 lights dotThree, with
				// the other two dots set to the unlit image.
				switch (index % 3) {
				case 0:
					dotThree.setImageResource(R.drawable.point_loading_p);
					dotOne.setImageResource(R.drawable.point_loading_n);
					dotTwo.setImageResource(R.drawable.point_loading_n);
					break;
				case 1:
					dotOne.setImageResource(R.drawable.point_loading_p);
					dotThree.setImageResource(R.drawable.point_loading_n);
					dotTwo.setImageResource(R.drawable.point_loading_n);
					break;

				case 2:
					dotTwo.setImageResource(R.drawable.point_loading_p);
					dotOne.setImageResource(R.drawable.point_loading_n);
					dotThree.setImageResource(R.drawable.point_loading_n);
					break;

				default:
					break;
				}
				break;
			// Posted by reLogin so the tips text changes to the logging-in string while the
			// request runs.
			case 122:
				tipsText.setText(ctx.getString(R.string.logining));
				break;
			default:
				break;
			}
		}
		
	};

	/**
	 * Cancelling the timer stops further ticks reaching loadingHandler once the activity has
	 * finished.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	};
	
}
