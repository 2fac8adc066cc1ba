/*
 * Runs a payment page for one order inside a WebView while counting down the seconds passed in the
 * launching intent. A timer thread decrements index and posts COUNT_DOWN to the main-thread
 * handler, which shows the time as mm:ss and, at zero, shows a timeout dialog that closes this
 * screen and the two earlier top-up screens. Page script calls the bridge object's Success or
 * Failure to close screens. The back key with WebView history, or the back icon, queries the
 * server for the order status; the handler then acts on statusId, which the query writes.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpGetData.CallBack;
import com.brivorix.utils.Utils;
import com.brivorix.utils.Utils.NetWorkListener;
import com.brivorix.widget.TAlertDialog;
import com.brivorix.widget.TAlertDialog.HandleViewEvent;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class JianHangPayActivity extends FragmentActivity implements
		OnClickListener {
	/**
	 * Prefixed to the logged request URL and response.
	 */
	private final String TAG = "JianHangPay";
	private ImageView ivBack;
	private TextView tvTitle;
	private Context ctx;
	private TextView tvLimitTime;
	private TAlertDialog dialog;
	private TAlertDialog timeDialog;
	private Timer timer;
	private TimerTask timerTask;
	private String cmdCode;
	private long visitTime;
	private String resultKey;
	private String orderNumber;
	/**
	 * Handler codes; a status query sends the success code whatever the status, and the handler
	 * branches on statusId.
	 */
	private final int HANDLER_PAY_RESULT_SUCCESS = 11;
	private final int HANDLER_PAY_RESULT_FAILURE = 12;
	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity; that
	 * lets the timer thread update views through messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNT_DOWN:
				// At zero the dialog is shown and the timer cancelled, because ticks keep arriving
				// at zero and would otherwise open a new dialog every second.
				if (index == 0) {
					index = 0;
					// 超时提示
					showTimeOutDialog();
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					if (timerTask != null) {
						timerTask.cancel();
						timerTask = null;
					}

				}
				// Worked example: index 125 gives "02:05" and 600 gives "10:00". Minutes are not
				// capped, so 6000 gives "100:00".
				String minute = index / 60 + "";
				String second = index % 60 + "";
				if (index / 60 < 10) {
					minute = "0" + index / 60;
				}
				if (index % 60 < 10) {
					second = "0" + index % 60;
				}
				tvLimitTime.setText(Html.fromHtml("<font color=#fc6605>"
						+ minute + ":" + second + "</font>"));
				break;
			case HANDLER_PAY_RESULT_SUCCESS:
				// Status "1" closes this screen and both earlier screens through their static
				// instances. Status "2" asks whether to give up. Any other value does nothing.
				if (statusId.equals("1")) {// 充值成功
					Utils.toastShow(ctx, "充值成功");
					finish();
					TopUpConfirmActivity.topUpConfirmActivity.finish();
					TopUpActivity.topUpActivity.finish();
				} else if (statusId.equals("2")) {
					showDialog();
				}
				break;
			default:
				break;
			}
		}

	};
	private WebView webview;
	/**
	 * Seconds left. With no "index" extra it stays 0, so the first tick shows the timeout dialog
	 * at once.
	 */
	private long index = 0;
	private int resultCode = 0;
	private boolean isSuccess = false;
	private boolean isFailure = false;
	/**
	 * Starts empty so the equals calls in the handler never run on null.
	 */
	private String statusId = "";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		ctx = this;
		setContentView(R.layout.jianhang_pay_activity);
		Intent intent = getIntent();
		orderNumber = intent.getStringExtra("orderNumber");
		index = intent.getLongExtra("index", 0);
		// initView must run before countDown: the first tick fires with no delay, and the handler
		// writes tvLimitTime.
		initView();
		initWebView();
		countDown();
	}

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
	}

	/**
	 * Every view is looked up inside the jh_title title bar. tv_waybill_state is made visible and
	 * reused as the countdown label.
	 */
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.jh_title)
				.findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.jh_title).findViewById(
				R.id.tv_title);
		tvLimitTime = (TextView) findViewById(R.id.jh_title).findViewById(
				R.id.tv_waybill_state);
		tvLimitTime.setVisibility(View.VISIBLE);
		tvTitle.setText("建行支付");
		ivBack.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		webview = (WebView) findViewById(R.id.jh_webview_pay);
		WebSettings setting = webview.getSettings();

		setting.setJavaScriptEnabled(true);// 与js交互
		setting.setJavaScriptCanOpenWindowsAutomatically(true);// 允许js自动打开窗口
		setting.setAllowFileAccess(true);// 允许文件访问
		setting.setSupportZoom(true);// 是否可以缩放
		setting.setBuiltInZoomControls(true);// 是否显示缩放按钮，默认false
		setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 缓存模式
		setting.setDomStorageEnabled(true);// DOM Storage
		setting.setDatabaseEnabled(true);

		// Used for pages that declare no charset.
		setting.setDefaultTextEncodingName("GBK");// 设置字符编码
		// Registered before loadUrl, because an added interface is only seen by pages loaded after
		// it.
		webview.addJavascriptInterface(new JhJavaScriptInterface(this),
				"JhJavaScriptInterface");
		webview.loadUrl(Utils.getServerUrl(this) + "/phone/mddy/shopRechageCCBH5.htm?orderNumber="
				+ orderNumber);
		System.out
				.println("url-----" + Utils.getServerUrl(this) + "/phone/mddy/shopRechageCCBH5.htm?orderNumber="
						+ orderNumber);
		// Links and redirects after the first page go through HelloWebViewClient.
		webview.setWebViewClient(new HelloWebViewClient());
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 别的网站的网页交给系统打开，只有本服务器的页面在这里（带 JhJavaScriptInterface）打开
			if (url.startsWith("http") && !url.startsWith(Utils.getServerUrl(ctx) + "/")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			// Other URLs load in this WebView. A mailto, geo or tel URL is also loaded here, then
			// handed to the system, and goBack steps back from it.
			view.loadUrl(url);
			if (url.startsWith("mailto:") || url.startsWith("geo:")
					|| url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				webview.goBack();
			}
			// Returning true means every URL is handled by this method and not by the WebView's
			// default loading.
			return true;
		}

	}

	final class JhJavaScriptInterface {

		private Context mContext;

		JhJavaScriptInterface(Context context) {
			this.mContext = context;
		}

		/**** 回调结果 ****/
		@JavascriptInterface
		public void Success() {
			// Success closes all three screens. Failure closes this screen and the confirm screen
			// but leaves TopUpActivity open.
			isSuccess = true;
			finish();
			TopUpConfirmActivity.topUpConfirmActivity.finish();
			TopUpActivity.topUpActivity.finish();
		}

		@JavascriptInterface
		public void Failure() {
			isFailure = true;
			finish();
			TopUpConfirmActivity.topUpConfirmActivity.finish();
		}

		@JavascriptInterface
		public void JSToNative() {

			// WebView may only be touched on the main thread, so the script call is posted to the
			// handler.
			handler.post(new Runnable() {

				@Override
				public void run() {
					webview.loadUrl("javascript:JSToNative()");
				}
			});

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With page history, back queries the payment status instead of navigating the page.
		// Without history the screen finishes. Other keys return false so default handling goes
		// on.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			getPayResult();
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !webview.canGoBack()) {
			finish();
		}
		return false;
	}

	/**
	 * Kept apart from the 11 and 12 result codes handled by the same handler.
	 */
	private static final int COUNT_DOWN = 3;

	// 倒计时
	public void countDown() {
		// Daemon timer thread, so it does not keep the process alive.
		timer = new Timer(true);

		timerTask = new TimerTask() {

			@Override
			public void run() {
				// The guard keeps index from going below zero, and a tick is still sent at zero so
				// the handler can detect the timeout.
				if (index > 0) {
					index--;
				}
				handler.sendEmptyMessage(COUNT_DOWN);
			}
		};
		// First run at once, then every 1000 ms at a fixed rate.
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	/**
	 * The title, divider and cancel button are hidden, so only the confirm button remains, and it
	 * closes all three screens.
	 */
	private void showTimeOutDialog() {
		timeDialog = new TAlertDialog(this,
				R.layout.alert_dialog_confirm_send_verifycode, false, false);
		timeDialog.setListener(new HandleViewEvent() {

			@Override
			public void handleView(View dialogEntryView) {
				((TextView) dialogEntryView.findViewById(R.id.tv_dialog_title))
						.setVisibility(View.GONE);
				dialogEntryView.findViewById(R.id.line1).setVisibility(
						View.GONE);
				((TextView) dialogEntryView.findViewById(R.id.tv_number))
						.setText(ctx.getString(R.string.pay_timeout_content));
				((TextView) dialogEntryView.findViewById(R.id.tv_number))
						.setGravity(Gravity.CENTER);
				((Button) dialogEntryView.findViewById(R.id.bt_cancle))
						.setVisibility(View.GONE);
				((Button) dialogEntryView.findViewById(R.id.bt_confirm))
						.setText("知道了");
				dialogEntryView.findViewById(R.id.bt_confirm)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								timeDialog.cancel();
								finish();
								TopUpConfirmActivity.topUpConfirmActivity
										.finish();
								TopUpActivity.topUpActivity.finish();
							}
						});
			}
		});
		timeDialog.show();
	}

	/**
	 * Give up cancels the dialog and finishes only this screen. Continue just cancels the dialog
	 * and keeps the page and countdown.
	 */
	private void showDialog() {
		dialog = new TAlertDialog(ctx,
				R.layout.alert_dialog_confirm_send_verifycode, false, false);
		dialog.setListener(new HandleViewEvent() {

			@Override
			public void handleView(View dialogEntryView) {
				((TextView) dialogEntryView.findViewById(R.id.tv_dialog_title))
						.setText(R.string.giveup_pay);
				dialogEntryView.findViewById(R.id.line1).setVisibility(
						View.VISIBLE);
				((TextView) dialogEntryView.findViewById(R.id.tv_number))
						.setText(ctx.getString(R.string.giveup_pay_content));
				((TextView) dialogEntryView.findViewById(R.id.tv_number))
						.setGravity(Gravity.CENTER_VERTICAL);
				((Button) dialogEntryView.findViewById(R.id.bt_cancle))
						.setText("放弃");
				((Button) dialogEntryView.findViewById(R.id.bt_confirm))
						.setText("继续支付");
				dialogEntryView.findViewById(R.id.bt_cancle)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
								finish();
							}
						});
				dialogEntryView.findViewById(R.id.bt_confirm)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});
			}
		});
		dialog.show();
	}

	private void getPayResult() {
		// The key and resultKey both come from cmdCode and the current second. They are kept in
		// fields because the response parser checks against the same values.
		cmdCode = "123";
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		String key = Utils.getKey(cmdCode, visitTime, ctx);
		String url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/judgeAlipayResultJsonPhone.htm", ctx)
				+ "&orderNumber=" + orderNumber;
		Utils.println(TAG + url);
		new HttpGetData(ctx, new CallBack() {

			@Override
			public void handlerData(String data) {
				Utils.println(TAG + "——RESPONSE——" + data);

				// With no response the success code is still sent, so the handler acts on whatever
				// statusId already holds. While statusId is empty nothing happens.
				if (data == null) {
					handler.sendEmptyMessage(HANDLER_PAY_RESULT_SUCCESS);
					return;
				}
				// needReDo repeats the whole query, with a new time and new keys.
				Map<String, String> m = Utils.parseResponseResult(ctx, data,
						cmdCode, visitTime, resultKey,
						new NetWorkListener() {

							@Override
							public void needReDo() {
								getPayResult();
							}
						});

				// Only a BACKFLAG of "1" yields a statusId. A body that fails to parse leaves
				// statusId unchanged and sends no message, and any other flag only logs
				// BACKMESSAGE.
				if (m.get("BACKFLAG").equals("1")) {
					JSONObject jBody = null;
					try {
						jBody = new JSONObject(m.get("BACKBODY"));
						statusId = jBody.getString("statusId");
						handler.sendEmptyMessage(HANDLER_PAY_RESULT_SUCCESS);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (!TextUtils.isEmpty(m.get("BACKMESSAGE"))) {
						Utils.println(m.get("BACKMESSAGE"));
					}
				}

			}
		}, url).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back icon queries the status just as the back key does when there is page history.
		case R.id.iv_back:
			getPayResult();
			break;
		default:
			break;
		}
	}
}
