/*
 * Shows the terms and privacy page in a WebView under a header with a back button. The URL is the
 * fixed policy URL with its built-in server prefix replaced by the server currently chosen in
 * settings.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.AllServerPort;
import com.brivorix.utils.Utils;

/**
 * 服务条款和隐私政策（关于页打开），网页取自当前设置的服务器
 */
public class PrivisionAndPrivateActivity extends Activity {
	private ImageView mBack;
	private TextView mTitle;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		mBack = (ImageView) findViewById(R.id.webview_header).findViewById(R.id.iv_back);
		mTitle = (TextView) findViewById(R.id.webview_header).findViewById(R.id.tv_title);
		mTitle.setText(getString(R.string.provision_and_private));
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mWebView = (WebView) findViewById(R.id.webview);
		// 页面内的链接留在本页打开
		mWebView.setWebViewClient(new WebViewClient());
		// String.replace swaps every occurrence of the MAIN_URL prefix and keeps the path, so
		// prefix A becomes B. If URL_POLICY does not contain MAIN_URL, the URL loads unchanged.
		String url = AllServerPort.URL_POLICY.replace(AllServerPort.MAIN_URL, Utils.getServerUrl(this));
		Utils.println("PrivisionAndPrivateActivity----" + url);
		mWebView.loadUrl(url);
	}
}
