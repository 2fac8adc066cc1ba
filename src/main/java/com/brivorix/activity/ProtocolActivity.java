/*
 * Shows a recharge agreement page in a WebView and lets the user accept it from a header button.
 * onCreate calls initViews, initWebView and bindListeners in that order, because initWebView uses
 * the context and header that initViews sets. Scrolling the page to its bottom, or a stored
 * PROTOCOL_OK flag, lets a header tap send an agreement request through HttpGetData. The handler
 * turns messages into toasts or moves on to TopUpActivity.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivorix.R;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.AndroidForJs;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;

public class ProtocolActivity extends Activity implements View.OnClickListener {

	TextView rightHeaderText;
	private ImageView backButton;
	SharedPreferences prefs;

	WebView webView;
	LinearLayout loadingLayout;
	TextView reloadText;
	static String agreementPath;

	Context context;
	String cmdCode;
	long timestamp;
	String resultKey;

	float lastX, lastY;
	/**
	 * Set once the page has been scrolled to its end and never reset, so later touches skip the
	 * height check.
	 */
	boolean agreed = false;

	/**
	 * Shared by the handler and goToTopUp, which both point it at TopUpActivity with flag value 1.
	 */
	private Intent intent = new Intent();

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each message carries its text under the "msg" key of its data bundle, and only the
			// toast cases use it.
			String s = msg.getData().getString("msg");
			switch (msg.what) {
			case 0x1023:// 处理超长Toash
				
				Toast.makeText(ProtocolActivity.this, s,
						Toast.LENGTH_LONG).show();
				break;
			case 0x1024:// 处理短Toash
		
				Toast.makeText(ProtocolActivity.this, s,
						Toast.LENGTH_SHORT).show();
				break;
			// Colours the header, opens TopUpActivity and finishes this screen, so going back does
			// not return here.
			case 0x1025:
				rightHeaderText.setTextColor(getResources().getColor(
						R.color.main_color));
				intent.setClass(getApplicationContext(), TopUpActivity.class);
				intent.setFlags(1);
				startActivity(intent);
				ProtocolActivity.this.finish();
				break;
			// This case has no body of its own and falls through to default, doing nothing.
			case 0x1026:
				
			default:
				break;
			}
		}
	};

	private void initWebView() {
		agreementPath = "/phone/mddy/shopRechargeAgreementAndroid.htm";
		webView = (WebView) findViewById(R.id.webview_protocol);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 设置WebView属性，能够执行Javascript脚本
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("GBK");
		webView.addJavascriptInterface(
				new AndroidForJs(
						context), "JavaScriptInterface");
		// Seconds since the epoch; the same timestamp goes into the key and the URL built from it.
		timestamp = System.currentTimeMillis() / (long) 1000;
		resultKey = Utils.getResultKey(cmdCode,
				timestamp, context);
		String url = Utils.getMainUrl(Utils.getKey(cmdCode, timestamp, context), cmdCode,
				timestamp, agreementPath, context);
		// The first page's host is kept so that links to the same host stay in the WebView; if it
		// is null, every non-tel link is sent to another app.
		final String pageHost = Uri.parse(url).getHost();
		LogUtil.d(url);
		webView.loadUrl(url);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

			}

			@Override
			public void onReceivedTitle(WebView view, String title) {

			}
		});
		webView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!agreed) {
						int contentHeight = webView.getContentHeight();
						float scale = webView.getScale();
						int webViewHeight = webView.getHeight();
						// The content height is multiplied by the zoom scale before it is compared
						// with the view. For example, a height of 1000 at scale 1.5 gives 1500;
						// with a view 800 high, the bottom counts as reached once scrollY is at
						// least 700.
						int realContentHeight = (int) (contentHeight * scale);
						if (realContentHeight - webViewHeight <= webView
								.getScrollY()) {
							agreed = true;
							rightHeaderText.setTextColor(getResources()
									.getColor(R.color.main_color));
						}
					}
				}
				// Returning false leaves the event to the WebView, so scrolling and taps still
				// work.
				return false;
			}
		});
		webView.setWebViewClient(new WebViewClient() {  
	        
	        @Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url) { // 点击数字号拨打电话  
	            // A tel: URL is a phone link. On the H3C model it is loaded in the page instead of
	            // dialled.
	            if (url.startsWith("tel:")) {
	                try {    
	                	String deviceName = android.os.Build.MODEL;
	                	if(null != deviceName && deviceName.equals("H3C")){
	                		webView.loadUrl(url);  
	                		return true;
	                	}
	                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
	                    startActivity(intent);
	                } catch (Exception e) {  
	                }
	                return true;  
	            }  
	            // For a non-tel link, http or https on the page's host loads here and anything
	            // else goes to the system viewer; a failure to start that viewer is ignored.
	            Uri target = Uri.parse(url);
	            String scheme = target.getScheme();
	            boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	            if (web && pageHost != null && pageHost.equalsIgnoreCase(target.getHost())) {
	                webView.loadUrl(url);  
	                return true;
	            }
	            try {
	                startActivity(new Intent(Intent.ACTION_VIEW, target));
	            } catch (Exception e) {
	            }
	            return true;  
	        }  
	   }); 
	}

	private void initViews() {
		context = this;
		// PROTOCOL_OK from these preferences sets the header's starting colour and decides what
		// the back button does.
		prefs = getSharedPreferences("jwsjdata", Context.MODE_PRIVATE);
		rightHeaderText = (TextView) findViewById(R.id.m_header_right);
		backButton = (ImageView) findViewById(R.id.m_back);
		reloadText = (TextView) findViewById(R.id.mtv_reload);
		loadingLayout = (LinearLayout) findViewById(R.id.mll_loading);
		if (prefs.getBoolean("PROTOCOL_OK", false)) {
			rightHeaderText.setTextColor(getResources().getColor(
					R.color.main_color));
		} else {
			rightHeaderText.setTextColor(getResources().getColor(
					R.color.topup_protocol_ok_press));
		}
		// Without a true "clickable" extra, the header is greyed and disabled whatever PROTOCOL_OK
		// says.
		if (!getIntent().getBooleanExtra("clickable", false)) {
			rightHeaderText.setTextColor(getResources().getColor(
					R.color.topup_protocol_ok_press));
			rightHeaderText.setClickable(false);
		}
		if (getIntent().getBooleanExtra("hide", false)) {
			rightHeaderText.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		rightHeaderText.setOnClickListener(this);
		rightHeaderText.setClickable(getIntent().getBooleanExtra("clickable", false));
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		initViews();
		initWebView();
		
		// bindListeners runs after initViews; setOnClickListener makes the header clickable, so it
		// sets it back to what the "clickable" extra said.
		bindListeners();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.m_back:
			// Once PROTOCOL_OK is stored, back just closes the screen; otherwise it goes to
			// TopUpActivity.
			if(prefs.getBoolean("PROTOCOL_OK", false)){
				ProtocolActivity.this.finish();
			}else{
				goToTopUp();
			}
			break;
		case R.id.m_header_right:
			// The header tap sends the agreement request only when the page was read to the bottom
			// or PROTOCOL_OK is already stored, and the header is clickable.
			if (agreed || prefs.getBoolean("PROTOCOL_OK", false)) {
				if (!rightHeaderText.isClickable()) {
					break;
				}
				// The header goes back to the pressed colour before the request starts.
				rightHeaderText.setTextColor(getResources().getColor(
						R.color.topup_protocol_ok_press));
				requestProtocol();
			}
			break;
		default:
			break;
		}
	}

	final void requestProtocol() {
		// The command code and timestamp are stored in fields so that resultKey is built from the
		// same values as the request URL. ProtocolAgreeCallback is given this activity.
		cmdCode = "123";
		timestamp = System.currentTimeMillis() / (long) 1000;
		resultKey = Utils.getResultKey(cmdCode,
				timestamp, this);
		String url = Utils.getMainUrl(Utils.getKey(cmdCode, timestamp, this), cmdCode,timestamp, "/phone/mddy/shopAgreeRechargeAgreementJsonPhone.htm",this);
		Utils.println("ProtocolActivity"+url);
		HttpGetData client = new HttpGetData(
				this, new ProtocolAgreeCallback(this), url);
			
		client.start();
	}

	final void goToTopUp() {

		// Same flag and target as the 0x1025 message case; this screen is finished after the new
		// one starts.
		intent.setFlags(1);
		intent.setClass(getApplicationContext(), TopUpActivity.class);
		startActivity(intent);
		ProtocolActivity.this.finish();
	}
}
