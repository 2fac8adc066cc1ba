/*
 * Shows the shop's clerks in a swipe-to-delete list, opens a clerk's detail screen on tap, and
 * deletes clerks after a confirmation. fillData fetches the list on a network thread, parses the
 * JSON rows into maps in list and posts HANDLER_GET_CLERK_LIST, and the main-thread handler copies
 * them into names, the list the adapter shows. A delete goes from onDelete to showDeleteDialog or
 * the action sheet, then to deleteClerk, whose reply posts a success or fail message that removes
 * the row or only shows a toast. deletePosition carries the chosen row through all these steps, so
 * it must not change between onDelete and the server's reply. onRestart clears list and fetches
 * again, so coming back from the detail or add screens reloads the rows.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.adapter.MyClerkListAdapter;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.ActionSheet;
import com.brivorix.widget.DelSlideListView;
import com.brivorix.widget.ListViewonSingleTapUpListenner;
import com.brivorix.widget.OnDeleteListioner;
import com.brivorix.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店员管理界面
 */
public class ClerkControlActivity extends FragmentActivity implements
		View.OnClickListener, OnDeleteListioner, ListViewonSingleTapUpListenner,
		ActionSheet.OnActionSheetSelected, DialogInterface.OnCancelListener {
	private ImageView iv_back;
	private TextView tv_title;
	private ImageView iv_add_clerk;
	private LinearLayout ll_add_clerk;
	private DelSlideListView mDelSlideListView;
	private MyClerkListAdapter mMyAdapter;
	private Context mContext;
	/**
	 * Backing list of the adapter. It is only changed on the main thread, from handler message
	 * HANDLER_GET_CLERK_LIST
	 * or HANDLER_DELETE_SUCCESS, so the adapter never sees a half-filled list.
	 */
	private List<Map<String, ?>> names = new ArrayList<Map<String, ?>>();
	/**
	 * Filled by the network callback off the main thread, then copied into names by message
	 * HANDLER_GET_CLERK_LIST. It
	 * must be cleared before each fetch, because the fetch only appends.
	 */
	private List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
	private TextView tv_no_clerk;
	private String cmdCode;
	private Dialog mDialog;
	private XListView xListView;
	private int deletePosition = 0;
	/**
	 * The no-argument Handler binds to the thread that builds the activity, the main thread, so
	 * handleMessage may touch views while the network callbacks only send it message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Constant.HANDLER_GET_CLERK_LIST:
				tv_no_clerk.setVisibility(View.GONE);
				// names is replaced as a whole from list, and setting the adapter again makes the
				// list view redraw from it.
				names.clear();
				names.addAll(list);
				mDelSlideListView.setAdapter(mMyAdapter);
				// The hint shows when the fetch returned no rows; for example, an empty "rows"
				// array leaves list.size() at 0, and the hint becomes visible.
				if ((list.size() < 1) || (mMyAdapter.getCount() < 1)) {
					tv_no_clerk.setVisibility(View.VISIBLE);
				} else {
					tv_no_clerk.setVisibility(View.GONE);
				}

				break;
			// Server confirmed the delete. Drops the row at deletePosition from names before the
			// list view
			// removes it, so adapter and view stay the same size.
			case Constant.HANDLER_DELETE_SUCCESS:
				// mDialog is the loading dialog created in deleteClerk, so both delete cases rely
				// on deleteClerk having run first.
				mDialog.cancel();
				Utils.toastShow(mContext,
						mContext.getString(R.string.delete_success));
				names.remove(deletePosition);
				mDelSlideListView.deleteItem();
				mMyAdapter.notifyDataSetChanged();

				break;
			case Constant.HANDLER_DELETE_FAIL:
				mDialog.cancel();
				Utils.toastShow(mContext,
						mContext.getString(R.string.delete_fail));
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		XApplication.instance.addActivity(this);
		setContentView(R.layout.clerk_control_activity);
		mContext = this;
		initView();
		initListView();

	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		iv_back = (ImageView) findViewById(R.id.clerk_control_title)
				.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.clerk_control_title)
				.findViewById(R.id.tv_title);
		tv_title.setText("店员管理");
		tv_no_clerk = (TextView) findViewById(R.id.tv_no_clerk);
		mDelSlideListView = (DelSlideListView) findViewById(R.id.lv_clerk);
		// The adapter is given names, the same object the handler fills and that onDelete and the
		// item click index into.
		mMyAdapter = new MyClerkListAdapter(this, names);
		mDelSlideListView.setAdapter(mMyAdapter);
		// Both the list view and the adapter report delete gestures to onDelete; single taps go to
		// onSingleTapUp, which does nothing.
		mDelSlideListView.setDeleteListioner(this);
		mDelSlideListView.setSingleTapUpListenner(this);
		mMyAdapter.setOnDeleteListioner(this);

		ll_add_clerk = (LinearLayout) findViewById(R.id.ll_add_clerk);
		ll_add_clerk.setOnClickListener(this);

		// When offline, no request is made and only the empty hint is shown.
		if (Utils.isConnect(mContext) == true) {
			fillData();
		} else {
			tv_no_clerk.setVisibility(View.VISIBLE);
		}
	}

	private void initListView() {
		mDelSlideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						ClerkDetailActivity.class);
				// position indexes names; fillData stores "id" as an Integer, so this cast matches
				// it.
				int clerkId = ((Integer) names.get(position).get("id"))
						.intValue();
				// 传递店员 ID
				intent.putExtra("clerkId", clerkId);
				startActivity(intent);

			}
		});

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ll_add_clerk:
			intent = new Intent();
			intent.setClass(getApplicationContext(), AddNewClerkActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * 从服务器获取店员列表
	 */
	private void fillData() {
		// The same cmdCode, visitTime and resultKey are passed to parseResponseResult in the
		// callback, so the reply is parsed with the values that built this request.
		cmdCode = "123";

		// Whole seconds, for example 12345678 ms becomes 12345.
		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);

		String tmpKey = Utils.getKey(cmdCode, visitTime, mContext);

		String mainURL = Utils.getMainUrl(tmpKey, cmdCode, visitTime,
				"/phone/mddy/clerkListJsonPhone.htm", mContext);

		LogUtil.d(mainURL);
		// 提交到服务器，得到响应
		new HttpGetData(mContext, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {

				LogUtil.d("-----RESPONSE------" + result);
				Map<String, String> backMsg = Utils.parseResponseResult(
						mContext, result, cmdCode, visitTime, resultKey);
				// Only BACKFLAG "1" is handled; any other flag sends no message, so the screen
				// keeps its current rows.
				if (backMsg.get("BACKFLAG").equals("1")) {

					String backJson = backMsg.get("BACKBODY");
					int[] ItemsID = { R.id.tv_clerk_names };
					String[] ItemsTitle = { "isChoose", "name", "distance",
							"address" };

					JSONObject jsonB;
					try {
						jsonB = new JSONObject(backJson);
						String tempDispatch = jsonB
								.getString("dispatchClerkList");
						JSONObject obj = new JSONObject(tempDispatch);
						int total = Integer.parseInt(obj.getString("total"));
						JSONArray jsonArray = new JSONArray(obj
								.getString("rows"));
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) jsonArray
									.opt(i);
							Map<String, Object> item = new HashMap<String, Object>();

							String clerkName = jsonObject.getString("clerkName");
							// clerkType 1 marks the master; for example, a row with clerkType 1
							// gets isMaster true, which onDelete later refuses to delete.
							if (jsonObject.getInt("clerkType") == 1) {
								item.put("isMaster", true);
							} else {
								item.put("isMaster", false);
							}
							// Each row map holds isMaster, "name" (ItemsTitle[1]) and id, the keys
							// that onDelete and the item click read.
							item.put(ItemsTitle[1], clerkName);

							item.put("id", jsonObject.getInt("clerkId"));
							list.add(item);

						}
						// Sent only after the whole loop; a JSONException on any row skips the
						// message, so names is not touched.
						handler.sendEmptyMessage(Constant.HANDLER_GET_CLERK_LIST);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					LogUtil.d("------------success--------------");
				}
			}

		}, mainURL).start();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs when the user comes back, for example from AddNewClerkActivity or after
		// ClerkDetailActivity deletes and finishes, so the list reflects those changes.
		list.clear();
		fillData();
	}

	@Override
	public void onSingleTapUp() {

	}

	@Override
	public boolean isCandelete(int position) {
		// Every row is accepted at this stage; the master check is done in onDelete instead.
		return true;
	}

	/**
	 * position is an index in names. The master row is refused here, before any dialog or request.
	 */
	@Override
	public void onDelete(int position) {
		deletePosition = position;
		// fillData sets isMaster for every row, so this unboxing does not meet a missing value.
		boolean isMaster = (Boolean) names.get(deletePosition).get("isMaster");
		if (isMaster == true) {
			Utils.toastShow(mContext, mContext.getString(R.string.master_can_not_delete));
		} else {
			showDeleteDialog();
		}
	}

	@SuppressLint("NewApi")
	public void showDeleteDialog() {
		// The two-argument Builder with THEME_HOLO_LIGHT needs API level 11.
		final AlertDialog dlg = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).create();
		LayoutInflater inflater = LayoutInflater.from(this);
		View localView = (View) inflater.inflate(
				R.layout.alert_dialog_confirm_send_verifycode, null);
		dlg.setView(localView, 0, 0, 0, 0);
		// Not cancelable, so neither the back key nor an outside tap closes it; only the two
		// buttons do.
		dlg.setCancelable(false);
		dlg.show();
		TextView titleTv = (TextView) localView
				.findViewById(R.id.tv_dialog_title);
		titleTv.setText(getString(R.string.clerk_delete_title));
		TextView contentTv = (TextView) localView.findViewById(R.id.tv_number);
		contentTv.setText(getString(R.string.sure_to_delete));
		Button confimBtn = (Button) localView.findViewById(R.id.bt_confirm);
		confimBtn.setText(getString(R.string.confirm));

		localView.findViewById(R.id.bt_confirm).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// deletePosition is still the position from onDelete, so the id sent matches the
						// confirmed row.
						deleteClerk();
						dlg.cancel();
					}
				});
		localView.findViewById(R.id.bt_cancle).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Cancel closes the dialog without a request, leaving deletePosition set
						// but unused until the next onDelete.
						dlg.cancel();
					}
				});

	}

	@Override
	public void onBack() {

	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	/**
	 * Action sheet choice 0 deletes the clerk at deletePosition, the same as the dialog's confirm
	 * button.
	 */
	@Override
	public void onClick(int whichButton) {
		switch (whichButton) {
		case 0:
			deleteClerk();
			break;
		}

	}

	/**
	 * 删除店员
	 */
	private void deleteClerk() {

		// The id is read now, at send time, because deletePosition may be changed by a later onDelete.
		int clerkId = (Integer) names.get(deletePosition).get("id");
		// Shown before the request and kept in mDialog so the handler's success and fail cases can
		// close it.
		mDialog = Utils.createLoadingDialog(mContext,
				mContext.getString(R.string.wait), R.drawable.refresh,
				false);
		mDialog.show();

		cmdCode = "123";
		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);

		String tmpKey = Utils.getKey(cmdCode, visitTime, mContext);

		String mainURL = Utils.getMainUrl(tmpKey, cmdCode, visitTime,
				"/phone/mddy/clerkDelJsonPhone.htm", mContext);
		LogUtil.d(mainURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("clerkId", String.valueOf(clerkId)));

		new HttpPostData(mContext, new HttpPostData.CallBack() {
			public void handlerData(String result) {
				LogUtil.d("——RESPONSE——" + result);
				// A null result is reported as a failed delete, the same as any flag other than
				// "1".
				if (result == null) {
					handler.sendEmptyMessage(Constant.HANDLER_DELETE_FAIL);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(
							mContext, result, cmdCode, visitTime, resultKey);
					if (backMsg.get("BACKFLAG").equals("1")) {
						handler.sendEmptyMessage(Constant.HANDLER_DELETE_SUCCESS);
						LogUtil.d("------------success--------------");
					} else {
						handler.sendEmptyMessage(Constant.HANDLER_DELETE_FAIL);
					}
				}

			}

		}, mainURL, params).start();

	}
}
