/*
 * Runs the shop top-up screen. On create it loads the current promotion from the server; it asks
 * the server for the credited amount whenever the amount changes; it submits the order when the
 * button is tapped. Every network reply becomes a message for the handler, which closes any
 * loading dialog and then updates the views. The typed or preset amount is held in topUpAmount,
 * the credited amount in realMoney and the promotion flag in isHasReword, and these feed the order
 * request. A successful order opens TopUpConfirmActivity, either directly or through a dialog, and
 * checkHasClicked keeps the button from sending a second order until a failure or onResume clears
 * it.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TAlertDialog;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值界面
 *
 */
public class TopUpActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Prefix for each line this screen writes through Utils.println, including every request URL
     * and raw response.
     */
    private static final String TAG = "TopUpActivity";
    private Context ctx;
    /**
     * A static reference to the live activity. It is replaced on each onCreate and is never
     * cleared.
     */
    public static TopUpActivity topUpActivity;
    /**
     * Set by typing, by the presets or by the Done and outside-touch paths; it is normalised
     * through BigDecimal only when the order is sent.
     */
    private String topUpAmount = "";	//输入的充值金额
    /**
     * First holds the raw reply value, then hasRealMoney replaces it with the label's digits; a
     * successful confirm reply overwrites it again, and that last value is the one passed to
     * TopUpConfirmActivity.
     */
    private String realMoney = "";	//根据充值金额后台请求的到账金额

    private ImageView ivBack;	//返回
    private TextView tvTitle;	//标题
    private EditText etTopupAmount;	//充值金额输入框
    private TextView tvAmount500;	//500
    private TextView tvAmount1000;	//1000
    private TextView tvAmount2000;	//2000
    private TextView tvTopupActiveTitle;	//当前活动的标题
    private TextView tvTopupActiveContent;	//当前活动的内容
    private TextView tvTopupActiveTime;	//当前活动的时间
    private TextView tvTopupActiveRemark;	//当前活动的备注
    private TextView tvTopupAmount;	//根据充值金额后台请求的到账的金额显示
    private Button topupBtn;	//充值按钮
    
    /**
     * These five fields are filled from a successful confirm reply and passed on unchanged as
     * extras to TopUpConfirmActivity.
     */
    private String orderNumber = "";
    private long limitTime = 0;
    private long disableTime = 0;
    private String rewordDetail = "";
    /**
     * When true, the reply leads to the continue-or-abandon dialog instead of opening the confirm
     * screen at once.
     */
    private boolean isActionPassed = false;
    
    /**
     * Set to "1" when the promotion reply had any non-empty detail, time or memo, and "0"
     * otherwise; it stays null until handlerInfoSuccess has run, and it is appended to the order
     * request as it is.
     */
    private String isHasReword;
    
    /**
     * Filled only by a successful getTopupInfo reply, before code 1 is posted; handlerInfoSuccess
     * reads all three.
     */
    private String actionDetail;
    private String actionTime;
    private String actionMemo;
    private String amount500;
    private String amount1000;
    private String amount2000;
    
    //http请求部分
    private Dialog mDialog;

    /**
     * Request context shared by all three requests: each call overwrites these fields, and the
     * reply callbacks pass the current field values to Utils.parseResponseResult.
     */
    private String cmdCode;
    private long visitTime;
    private String resultKey;
    
    private boolean checkHasClicked = false;
    
    /**
     * Message codes posted by the network callbacks; handleMessage maps each one to a single
     * handler method, and code 2 also carries a refused order.
     */
    private final static int HANDLER_TOPUP_INFO_SUCCESS = 1;
	private final static int HANDLER_TOPUP_INFO_FAILURE = 2;
	private final static int HANDLER_GET_REALMONEY_SUCCESS = 3;
	private final static int HANDLER_GET_REALMONEY_FAILURE = 4;
	private final static int HANDLER_TOPUP_CONFIRM_SUCCESS = 5;
	private final static int HANDLER_TOPUP_CONFIRM_FAILURE = 6;
	
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * its messages run on the main looper and can touch views even though the replies arrive
	 * through HttpGetData callbacks.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			// Only the order request creates a loading dialog, but the dialog is cancelled on
			// every message, so any reply that arrives while it shows closes it.
			if(mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}

			switch (msg.what) {
			case HANDLER_TOPUP_INFO_SUCCESS:
				handlerInfoSuccess();
				break;
			case HANDLER_TOPUP_INFO_FAILURE://查询充值活动信息失败
				Utils.toastShow(ctx, handlerMsg);
				checkHasClicked = false;// 下单被拒也走这里，之后可再点充值
				break;
			case HANDLER_GET_REALMONEY_SUCCESS://查询实际到账金额成功
				handlerGetRealMoneySuccess();
				break;
			case HANDLER_GET_REALMONEY_FAILURE://查询实际到账金额失败
				handlerGetRealMoneyFailure();
				break;
			case HANDLER_TOPUP_CONFIRM_SUCCESS:
				handlerTopupSuccess();
				break;
			case HANDLER_TOPUP_CONFIRM_FAILURE:
				handlerTopupFailure();
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from TopUpConfirmActivity lands here, so the order guard is released and the
		// form starts again.
		checkHasClicked = false;
		// Clearing the field fires the text watcher with an empty string, which restores the "--"
		// placeholder label, so hasRealMoney finds no digits until a new reply arrives.
		etTopupAmount.setText("");
		
		GradientDrawable drawable_down = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_orange);
		tvAmount2000.setBackgroundDrawable(drawable_down);
		tvAmount2000.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount2000.setEnabled(true);
		
		tvAmount1000.setBackgroundDrawable(drawable_down);
		tvAmount1000.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount1000.setEnabled(true);
		
		tvAmount500.setBackgroundDrawable(drawable_down);
		tvAmount500.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount500.setEnabled(true);
		
		// The button stays disabled until a credited-amount reply puts digits into the label; see
		// topUpButton.
		topupBtn.setEnabled(false);
		GradientDrawable drawable_button_grey = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_button_grey);
		topupBtn.setBackgroundDrawable(drawable_button_grey);
		topupBtn.setTextColor(this.getResources().getColor(R.color.hint));
	}

	/**
	 * Reached when the order reply is null or its body fails to parse; it only re-arms the button
	 * and shows the user nothing.
	 */
	private void handlerTopupFailure() {
		checkHasClicked = false;
	}
	
	/**
	 * Runs after topupConfirm has stored the reply fields; showDialog's continue button builds the
	 * same seven extras.
	 */
	private void handlerTopupSuccess() {
		if(!isActionPassed){
			Intent intent = new Intent();
			intent.putExtra("orderNumber", orderNumber);
			intent.putExtra("limitTime", limitTime);
			intent.putExtra("disableTime", disableTime);
			intent.putExtra("realMoney", realMoney);
			intent.putExtra("rewordDetail", rewordDetail);
			intent.putExtra("isActionPassed", isActionPassed);
			intent.putExtra("topUpAmount", topUpAmount);
			intent.setClass(ctx, TopUpConfirmActivity.class);
			startActivity(intent);
		}else {
			showDialog();
		}
	}

	/**
	 * The label is written before topUpButton because hasRealMoney reads the amount back out of
	 * this text: for realMoney 520 the label reads 到账金额：520元 and the button is enabled.
	 */
	private void handlerGetRealMoneySuccess() {
		tvTopupAmount.setText("到账金额："+ realMoney + "元");
		topUpButton();
	}
	
	/**
	 * Empty: a null credited-amount reply leaves the label and the button as they were, and the
	 * handler has already cancelled any dialog.
	 */
	private void handlerGetRealMoneyFailure() {
		
	}
	
	/**
	 * Each promotion text is shown only when it is non-empty, and the title is hidden only when
	 * all three are empty; for example, a detail with an empty time and memo shows the detail and
	 * the title, hides the other two and sets isHasReword to "1".
	 */
	private void handlerInfoSuccess() {
		if(!actionDetail.equals("")) {
			tvTopupActiveContent.setText(actionDetail);
		}else {
			tvTopupActiveContent.setVisibility(View.GONE);
		}
		if(!actionTime.equals("")) {
			tvTopupActiveTime.setText("活动时间："+actionTime);
		}else {
			tvTopupActiveTime.setVisibility(View.GONE);
		}
		if(!actionMemo.equals("")) {
			tvTopupActiveRemark.setText(actionMemo);
		}else {
			tvTopupActiveRemark.setVisibility(View.GONE);
		}
		if(actionDetail.equals("") && actionTime.equals("") && actionMemo.equals("")) {
			tvTopupActiveTitle.setVisibility(View.GONE);
			isHasReword = "0";
		}else {
			tvTopupActiveTitle.setVisibility(View.VISIBLE);
			isHasReword = "1";
		}
	}
	
	/**
	 * Views must be bound before setListener attaches to them, and the text watcher must be in
	 * place before onResume first clears the field.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup_activity);
		ctx = this;
		topUpActivity = this;
		findViewById();
		setListener();
		getTopupInfo();
	}
	
	/**
	 * A BACKFLAG of "1" stores the order fields and posts code 5; a null reply or a body that
	 * fails to parse posts code 6; a refusal posts code 2 with the server's message, so it is
	 * toasted.
	 */
	private void topupConfirm(final String money, final String isHasReword) {
		mDialog = Utils.createLoadingDialog(ctx, "请稍候...",
				R.drawable.refresh, false);
		mDialog.show();
		// All three requests use this same command code; they differ only in the path passed to
		// getMainUrl.
		cmdCode = "123";
		// Seconds since the epoch; the same value goes to getResultKey, getKey and getMainUrl, and
		// later to parseResponseResult.
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		String key = Utils.getKey(cmdCode, visitTime, ctx);

		String url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/shopRechageRequestPayJsonPhone.htm", ctx);

		// Appended after the query built by getMainUrl; a 500 order with a promotion shown adds
		// &money=500&isHasReword=1.
		url = url + "&money="+money
				+"&isHasReword="+isHasReword;
		
		Utils.println(TAG + url);
		HttpGetData httpGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {
					@Override
					public void handlerData(String result) {
						Utils.println(TAG + "——RESPONSE——" + result);
						if (result == null) {
							handler.sendEmptyMessage(HANDLER_TOPUP_CONFIRM_FAILURE);
						} else {
							Map<String, String> backMsg = Utils.parseResponseResult(ctx,result, cmdCode,visitTime, resultKey, new Utils.NetWorkListener() {
								
								@Override
								public void needReDo() {
									// When the parser asks for a retry, the whole request runs
									// again with the same arguments: a new loading dialog and keys
									// rebuilt from a fresh visitTime.
									topupConfirm(money,isHasReword);
								}
							});
							
							// Only the string "1" counts as success; any other flag is handled as
							// a refusal.
							if (backMsg.get("BACKFLAG").equals("1")) {
								try {
									JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
									// Code 5 is posted only after all six fields have been read,
									// so a missing key jumps to the catch and handlerTopupSuccess
									// never runs on a partial reply.
									orderNumber = jBody.getString("orderNumber");
									limitTime = jBody.getLong("limitTime");
									disableTime = jBody.getLong("disableTime");
									rewordDetail = jBody.getString("rewordDetail");
									isActionPassed = jBody.getBoolean("isActionPassed");
									realMoney = jBody.getString("realMoney");
									handler.sendEmptyMessage(HANDLER_TOPUP_CONFIRM_SUCCESS);
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(HANDLER_TOPUP_CONFIRM_FAILURE);
								}
							} else {
								Message message = handler.obtainMessage();
								// A refused confirm is routed to the info-failure branch, which
								// toasts the server message and lets the button be tapped again.
								message.what = HANDLER_TOPUP_INFO_FAILURE;
								if(!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
									message.obj = backMsg.get("BACKMESSAGE");
								}
								handler.sendMessage(message);
							}
						}
					}
				}, url);
		httpGetData.start();
	}
	
	/**
	 * Asks the server what a given amount credits, without a loading dialog: success posts code 3
	 * and a null reply posts code 4, while a refusal or a body that fails to parse is only logged.
	 */
	private void getRealMoney(final String money) {
		cmdCode = "123";
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		String key = Utils.getKey(cmdCode, visitTime, ctx);

		String url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/getShopRealRechageJsonPhone.htm", ctx);
		
		url = url + "&money="+money;
		
		Utils.println(TAG + url);
		HttpGetData httpGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {
					@Override
					public void handlerData(String result) {
						Utils.println(TAG + "——RESPONSE——" + result);
						if (result == null) {
							handler.sendEmptyMessage(HANDLER_GET_REALMONEY_FAILURE);
						} else {
							Map<String, String> backMsg = Utils.parseResponseResult(ctx,result, cmdCode,visitTime, resultKey, new Utils.NetWorkListener() {
								
								@Override
								public void needReDo() {
									// A retry repeats the lookup for the same amount with fresh
									// keys.
									getRealMoney(money);
								}
							});
							
							if (backMsg.get("BACKFLAG").equals("1")) {
								try {
									JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
									// Stored before the message is posted so that
									// handlerGetRealMoneySuccess can put it straight into the
									// label.
									realMoney = jBody.getString("realMoney");
									handler.sendEmptyMessage(HANDLER_GET_REALMONEY_SUCCESS);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								if(!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
									Utils.println(backMsg.get("BACKMESSAGE"));
								}
							}
						}
					}
				}, url);
		httpGetData.start();
	}
	
	/**
	 * Loads the promotion texts once, from onCreate. A null reply posts code 2 with no message
	 * text; a refusal or a body that fails to parse is only logged and leaves the promotion views
	 * as laid out.
	 */
	private void getTopupInfo() {
		cmdCode = "123";
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		String key = Utils.getKey(cmdCode, visitTime, ctx);

		String url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/shopActionJsonPhone.htm", ctx);

		Utils.println(TAG + url);
		HttpGetData httpGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {
					@Override
					public void handlerData(String result) {
						Utils.println(TAG + "——RESPONSE——" + result);
						if (result == null) {
							handler.sendEmptyMessage(HANDLER_TOPUP_INFO_FAILURE);
						} else {
							Map<String, String> backMsg = Utils.parseResponseResult(ctx,result, cmdCode,visitTime, resultKey, new Utils.NetWorkListener() {
								
								@Override
								public void needReDo() {
									getTopupInfo();
								}
							});
							
							if (backMsg.get("BACKFLAG").equals("1")) {
								try {
									JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
									actionDetail = jBody.getString("actionDetail");
									actionTime = jBody.getString("actionTime");
									actionMemo = jBody.getString("actionMemo");
									handler.sendEmptyMessage(HANDLER_TOPUP_INFO_SUCCESS);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								if(!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
									Utils.println(backMsg.get("BACKMESSAGE"));
								}
							}
						}
					}
				}, url);
		httpGetData.start();
	}
	
	/**
	 * 初始化
	 */
	public void findViewById() {
		// The back arrow and the title sit inside the included title bar, so they are looked up
		// within that view.
		ivBack = (ImageView) findViewById(R.id.topup_title).findViewById(
				R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.topup_title).findViewById(
				R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.topup_title));
		
		etTopupAmount = (EditText) findViewById(R.id.topup_et_amount);
		tvAmount500 = (TextView) findViewById(R.id.topup_tv_amount500);
		tvAmount1000 = (TextView) findViewById(R.id.topup_tv_amount1000);
		tvAmount2000 = (TextView) findViewById(R.id.topup_tv_amount2000);
		tvTopupActiveTitle = (TextView) findViewById(R.id.topup_tv_active_title);
		tvTopupActiveContent = (TextView) findViewById(R.id.topup_tv_active_content);
		tvTopupActiveTime = (TextView) findViewById(R.id.topup_tv_active_time);
		tvTopupActiveRemark = (TextView) findViewById(R.id.topup_tv_active_remark);
		tvTopupAmount = (TextView) findViewById(R.id.topup_tv_amount);
		topupBtn = (Button) findViewById(R.id.topup_btn);
		
		// Attaching the watcher here, before setListener and onResume, means every later setText
		// on the field passes through it.
		inputAmount();
	}

	/**
	 * 设置监听事件
	 */
	public void setListener() {
		// One listener serves all five views, and onClick tells them apart by id.
		ivBack.setOnClickListener(this);
		tvAmount500.setOnClickListener(this);
		tvAmount1000.setOnClickListener(this);
		tvAmount2000.setOnClickListener(this);
		topupBtn.setOnClickListener(this);
		
		etTopupAmount.setOnEditorActionListener(this);
	}

	/**
	 * 预存金额
	 * 
	 */
	public boolean hasRealMoney() {
		// Reads the amount back from the label rather than from the reply and drops every
		// character other than 0-9: 到账金额：520元 gives 520 and true, while the placeholder 到账金额：--元
		// gives an empty string and false. The result also replaces realMoney.
		realMoney = tvTopupAmount.getText().toString().trim();
		//去掉非数字字符
		String regEx="[^0-9]"; 
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(realMoney);
		realMoney = m.replaceAll("").trim();
		if (!realMoney.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Enables the button with the pressed style and white text when the label holds digits,
	 * otherwise disables it with the grey style; it reflects the label as it is at the moment of
	 * the call.
	 */
	public void topUpButton() {
		if (hasRealMoney() == true) {
			topupBtn.setEnabled(true);
			GradientDrawable drawable_down = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_button_down);
			topupBtn.setBackgroundDrawable(drawable_down);
			topupBtn.setTextColor(this.getResources().getColor(R.color.white));
		} else {
			topupBtn.setEnabled(false);
			GradientDrawable drawable_button_grey = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_button_grey);
			topupBtn.setBackgroundDrawable(drawable_button_grey);
			topupBtn.setTextColor(this.getResources().getColor(R.color.hint));
		}
	}
	
	/**
	 * 输入金额监听器
	 */
	public void inputAmount() {
		// Fires on every edit, including setText from the presets and from onResume. A non-empty
		// value resets all three presets to unselected, records the raw text and requests its
		// credited value; an empty value only restores the placeholder label.
		etTopupAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String str = s.toString();
				if (str.length() > 0) {
					GradientDrawable drawable_down = (GradientDrawable) getResources().getDrawable(R.drawable.shape_orange);
					tvAmount500.setBackgroundDrawable(drawable_down);
					tvAmount500.setTextColor(getResources().getColor(R.color.main_color));
					tvAmount500.setEnabled(true);
					tvAmount1000.setBackgroundDrawable(drawable_down);
					tvAmount1000.setTextColor(getResources().getColor(R.color.main_color));
					tvAmount1000.setEnabled(true);
					tvAmount2000.setBackgroundDrawable(drawable_down);
					tvAmount2000.setTextColor(getResources().getColor(R.color.main_color));
					tvAmount2000.setEnabled(true);
					
					topUpAmount = s.toString();
					getRealMoney(topUpAmount);
					
					// The reply cannot have been handled yet, because handler messages run only
					// after this callback returns, so this call reflects the previous label; the
					// success handler checks again.
					topUpButton();
				} else {
					// The placeholder has no digits, so the next topUpButton call disables the
					// button.
					tvTopupAmount.setText("到账金额：--元");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Done is acted on, yet true is returned for every action, so the editor's default
		// handling never runs for this field.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) v
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);      
	        // 得到InputMethodManager的实例  
	        if (imm.isActive()) {  
	            // 如果开启  
	            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);  
	            // 关闭软键盘
	            if(etTopupAmount.getText().toString().trim().length()>0) {
					// Same refresh as the outside-touch path in dispatchTouchEvent: record the
					// trimmed amount, request its credited value and re-evaluate the button.
					topUpAmount = etTopupAmount.getText().toString().trim();
					getRealMoney(topUpAmount);
					topUpButton();
				}else {
					topUpButton();
				}
	        }  
		}
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a finger-down is examined: when the focused view is an EditText and the touch falls
		// outside it, the keyboard is hidden and the amount is refreshed.
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
			{
			//获得当前得到焦点的View，一般情况下就是EditText
			View v = getCurrentFocus();
			if(isShouldHideInput(v, ev))
				{
				
				InputMethodManager imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null)
					{
					// v is non-null here, because isShouldHideInput returns true only for a
					// focused EditText.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					if(etTopupAmount.getText().toString().trim().length()>0) {
						topUpAmount = etTopupAmount.getText().toString().trim();
						getRealMoney(topUpAmount);
						topUpButton();
					}else {
						topUpButton();
					}
					}
				}
			// Down events still go through normal dispatch, so the touched view receives its
			// click.
			return super.dispatchTouchEvent(ev);
			}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if(getWindow().superDispatchTouchEvent(ev))
			{
			return true;
			}
		// Other actions go to the window first and fall back to onTouchEvent, the same steps
		// Activity's own dispatch takes for non-down events.
		return onTouchEvent(ev);
		}

	/**
	 * Compares the touch point with the view's window rectangle using strict bounds. A field at
	 * (40, 200) sized 600×100 keeps touches with 40 < x < 640 and 200 < y < 300, so (700, 250)
	 * returns true, and a touch exactly on an edge also counts as outside. A null or non-EditText
	 * focus returns false.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if(v != null && (v instanceof EditText))
			{
			int[] leftTop = {
			        0,
			        0
			};
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if(event.getX() > left && event.getX() < right
			        && event.getY() > top && event.getY() < bottom)
				{
				// 保留点击EditText的事件
				return false;
				}
			else
				{
				return true;
				}
			}
		return false;
		}
	
	/**
	 * 充值500元
	 */
	public void amount500Down(){
		// setText runs the text watcher first, which resets every preset and requests the credited
		// value, so the chosen preset must be highlighted and disabled after it; disabling it
		// ignores repeat taps on the selected amount.
		etTopupAmount.setText("500");
		etTopupAmount.setSelection(etTopupAmount.getText().length());
		GradientDrawable drawable_down = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_button_down);
		GradientDrawable drawable_not = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_orange);
		
		tvAmount500.setBackgroundDrawable(drawable_down);
		tvAmount500.setTextColor(this.getResources().getColor(R.color.white));
		tvAmount500.setEnabled(false);
		
		tvAmount1000.setBackgroundDrawable(drawable_not);
		tvAmount1000.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount1000.setEnabled(true);
		
		tvAmount2000.setBackgroundDrawable(drawable_not);
		tvAmount2000.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount2000.setEnabled(true);
		
		topUpAmount = "500";
		
		getRealMoney(topUpAmount);
	}

	/**
	 * 充值1000元
	 */
	public void amount1000Down() {
		// Same sequence as amount500Down, with 1000 as the selected preset.
		etTopupAmount.setText("1000");
		etTopupAmount.setSelection(etTopupAmount.getText().length());
		GradientDrawable drawable_down = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_button_down);
		GradientDrawable drawable_not = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_orange);
		
		tvAmount1000.setBackgroundDrawable(drawable_down);
		tvAmount1000.setTextColor(this.getResources().getColor(R.color.white));
		tvAmount1000.setEnabled(false);
		
		tvAmount500.setBackgroundDrawable(drawable_not);
		tvAmount500.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount500.setEnabled(true);
		
		tvAmount2000.setBackgroundDrawable(drawable_not);
		tvAmount2000.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount2000.setEnabled(true);
		
		topUpAmount = "1000";
		getRealMoney(topUpAmount);
	}

	/**
	 * 充值2000元
	 */
	public void amount2000Down() {
		// Same sequence as amount500Down, with 2000 as the selected preset.
		etTopupAmount.setText("2000");
		etTopupAmount.setSelection(etTopupAmount.getText().length());
		GradientDrawable drawable_down = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_button_down);
		GradientDrawable drawable_not = (GradientDrawable) this.getResources().getDrawable(R.drawable.shape_orange);
		
		tvAmount2000.setBackgroundDrawable(drawable_down);
		tvAmount2000.setTextColor(this.getResources().getColor(R.color.white));
		tvAmount2000.setEnabled(false);
		
		tvAmount1000.setBackgroundDrawable(drawable_not);
		tvAmount1000.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount1000.setEnabled(true);
		
		tvAmount500.setBackgroundDrawable(drawable_not);
		tvAmount500.setTextColor(this.getResources().getColor(R.color.main_color));
		tvAmount500.setEnabled(true);
		
		topUpAmount = "2000";
		getRealMoney("2000");
	}

	/**
	 * Kept in a field so the button listeners built inside showDialog can cancel it.
	 */
	private TAlertDialog dialog;

	/**
	 * Shown when the order reply marks the promotion as passed. 放弃 only closes the dialog and
	 * leaves checkHasClicked set; 继续支付 opens TopUpConfirmActivity with the stored order fields.
	 */
	private void showDialog() {
		dialog = new TAlertDialog(ctx, R.layout.alert_dialog_confirm_send_verifycode, false, false);
		dialog.setListener(new TAlertDialog.HandleViewEvent() {
			@Override
			public void handleView(View view) {
				((TextView) view.findViewById(R.id.tv_dialog_title)).setText(R.string.active_is_over);
				(view.findViewById(R.id.line1)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.tv_number)).setText(ctx.getString(R.string.active_is_over_content));
				((TextView) view.findViewById(R.id.tv_number)).setGravity(Gravity.CENTER_VERTICAL);
				((Button) view.findViewById(R.id.bt_cancle)).setText("放弃");
				((Button) view.findViewById(R.id.bt_confirm)).setText("继续支付");
				view.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				view.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("orderNumber", orderNumber);
						intent.putExtra("limitTime", limitTime);
						intent.putExtra("disableTime", disableTime);
						intent.putExtra("realMoney", realMoney);
						intent.putExtra("rewordDetail", rewordDetail);
						intent.putExtra("isActionPassed", isActionPassed);
						intent.putExtra("topUpAmount", topUpAmount);
						intent.setClass(TopUpActivity.this, TopUpConfirmActivity.class);
						startActivity(intent);
						dialog.cancel();
					}
				});
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Preset views fill the field and request the credited value; the top-up button sends the
		// order at most once per guard cycle.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.topup_tv_amount500:
			amount500Down();
			break;
		case R.id.topup_tv_amount1000:
			amount1000Down();
			break;
		case R.id.topup_tv_amount2000:
			amount2000Down();
			break;
		case R.id.topup_btn://充值金额；活动；
			// The guard is set just after the request starts, so taps made before the reply is
			// handled are ignored.
			if(checkHasClicked == false){
				// Re-serialising turns input such as "0500" into "500" before it is sent; a sum
				// of any length or with decimals goes on as it is, for the server to judge.
				topUpAmount = new BigDecimal(topUpAmount).toPlainString();
				// isHasReword comes from the earlier promotion reply, not from this click.
				topupConfirm(topUpAmount,isHasReword);
				checkHasClicked = true;
			}
			break;
		default:
			break;
		}
	}
}
