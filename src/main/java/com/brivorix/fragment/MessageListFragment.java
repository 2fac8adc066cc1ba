/*
 * Shows one type of message list ("system" asks the server for type 1, any other type for type 2)
 * as a paged, pull-to-refresh list with 15 rows per request. Making the fragment visible, pulling
 * to refresh and loading more all call fillData. fillData starts an HttpGetData request, and its
 * callback parses the rows into the staging list `list`. The callback then posts a message to the
 * Handler, which copies `list` into the adapter's msgList, updates the unread labels in
 * FragmentMessage and sets whether more pages can load. A "changeReadStatus" broadcast marks the
 * message last opened from this list as read and lowers its unread count.
 */
package com.brivorix.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.activity.MessageDetailActivity;
import com.brivorix.adapter.MsgListAdapter;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MessageListFragment extends Fragment implements XListView.IXListViewListener{
	/**
	 * Set again by each fillData call; the response callback passes the same cmdCode, visitTime
	 * and resultKey to parseResponseResult.
	 */
	private String cmdCode;
	private long visitTime;
	private String resultKey;
	private MsgListAdapter messageAdapter;
	private ListView messageList;
	private String mType;
	/**
	 * Row count reported by the server, divided by the page size of 15 to find the last page.
	 */
	private int total;
	private XListView lv;
	private boolean isLoading = false;
	/**
	 * Set when a refresh starts and cleared by the handler on success or failure; onRefresh starts
	 * nothing while it is true, and failure case 1 uses it to tell a refresh from a load-more.
	 */
	private boolean isRefreshing = false;
	/**
	 * msgList backs the adapter, while `list` gathers every row fetched since the last refresh;
	 * the handler copies all of `list` into msgList after each successful page.
	 */
	private List<Map<String, ?>> msgList = new ArrayList<Map<String, ?>>();;
	private List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();;
	private Context mContext;
	/**
	 * Page number of this list (the system and the order list each have their own). Refresh resets
	 * it to 1 and load-more raises it.
	 */
	int mPage = 1;
	private TextView mHint;
	private int systemUnreadCount;
	private int orderUnreadCount;
	/**
	 * Position in msgList of the message last opened, set on click and read by the receiver.
	 */
	private int index = 0;
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private BroadcastReceiver receiver;

	/**
	 * The type travels in the arguments bundle and is read back in onCreate.
	 */
	public static MessageListFragment newInstance(String type) {
		MessageListFragment newFragment = new MessageListFragment();

		Bundle bundle = new Bundle();
		bundle.putString("type", type);

		newFragment.setArguments(bundle);

		return newFragment;
	}

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mType = getArguments().getString("type");
		receiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("changeReadStatus");
		// Registered on the activity here and unregistered in onDestroy.
		getActivity().registerReceiver(receiver, intentFilter);
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("changeReadStatus".equals(intent.getAction())) {
				// A broadcast without the extra counts as a system message.
				boolean isSystem = intent.getBooleanExtra("isSystem", true);
				// Each list acts only on broadcasts whose isSystem matches its own type.
				if(mType.equals("system")) {
					if (isSystem) {
						if (msgList.size() > 0) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> map = (HashMap<String, Object>) msgList.get(index);
							map.put("ifRead", true);
						}
				        systemUnreadCount--;
				        // The label shows "(n)" only while the count is positive; at zero the
				        // plain title is shown.
				        if(systemUnreadCount > 0) {
				        	FragmentMessage.mTvSystemMsg.setText(getString(R.string.system_message) + "(" + systemUnreadCount + ")");
				        } else {
				        	FragmentMessage.mTvSystemMsg.setText(getString(R.string.system_message));
				        }
				        messageAdapter.notifyDataSetChanged();
					}
				} else {
					if(!isSystem) {
						if (msgList.size() > 0) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> map = (HashMap<String, Object>) msgList.get(index);
							map.put("ifRead", true);
						}
						orderUnreadCount--;
				        if(orderUnreadCount > 0) {
				        	FragmentMessage.mTvOrderMsg.setText(getString(R.string.order_message) + "(" + orderUnreadCount + ")");
				        } else {
				        	FragmentMessage.mTvOrderMsg.setText(getString(R.string.order_message));
				        }
				        messageAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// fragment可见时加载数据
			mPage = 1;
			if (mType.equals("system")) {
				isRefreshing = true;
				// Clearing the staging list, with mPage back at 1, starts a fresh result set.
				list.clear();
				fillData("1");
			} else {
				isRefreshing = true;
				list.clear();
				fillData("2");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_list, container, false);
		messageList = (ListView) view.findViewById(android.R.id.list);
		mHint = (TextView) view.findViewById(R.id.tv_hint);
		lv = (XListView) view.findViewById(R.id.lv);
		// Each key in `from` is bound to the view id at the same position in `to`.
		String[] from = { "ifRead", "title", "content", "date"};
        int[] to = { R.id.iv_ifread, R.id.tv_message_title, R.id.tv_message_content , R.id.tv_message_date};
        messageAdapter = new MsgListAdapter(getActivity(), msgList, R.layout.message_list_item, from, to);
        
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) msgList.get(position - 1);
				String messageTitle = (String) map.get("title");
				String messageContent = (String) map.get("content");
				String messageDate = (String) map.get("date");
				String messageTime = (String) map.get("time");
				String messageId = (String) map.get("id");
				boolean ifRead = (Boolean) map.get("ifRead");

				Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
				intent.putExtra("messageTitle", messageTitle);
				intent.putExtra("messageContent", messageContent);
				intent.putExtra("messageDate", messageDate);
				intent.putExtra("messageTime", messageTime);
				intent.putExtra("messageId", messageId);
				intent.putExtra("ifRead", ifRead);
				// Kept so that the "changeReadStatus" broadcast can find this entry when the
				// detail screen reports it read.
				index = position - 1;
				if (mType.equals("system")) {
					intent.putExtra("isSystem", true);
				} else {
					intent.putExtra("isSystem", false);
				}
				startActivity(intent);
			}
		});

		return view;
	}

	private void fillData(String type) {
		cmdCode = "123";
		// Seconds since the epoch; the same value goes into the key, the URL and the response
		// check.
		visitTime = System.currentTimeMillis() / 1000L;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
		String key = Utils.getKey(cmdCode, visitTime, mContext);
		String strurl = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/notifyListWithNotifyUnreadCountJsonPhone.htm", mContext) + "&type=" + type + "&page=" + mPage + "&rows=" + 15;
		LogUtil.d(strurl);
		new HttpGetData(mContext, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				if (result == null) {
					handler.sendEmptyMessage(1);
				} else {
					LogUtil.d("-----RESPONSE------" + result);
					Map<String, String> backMsg = Utils.parseResponseResult(mContext, result, cmdCode, visitTime, resultKey);
					// Any BACKFLAG other than "1", a null result, or malformed JSON all send
					// message 1, which stops the spinners so that a later refresh can run.
					if (backMsg.get("BACKFLAG").equals("1")) {
						String body = backMsg.get("BACKBODY");

						try {
							JSONObject jsonBody = new JSONObject(body);
							// count1 feeds the system label and count2 the order label in the
							// handler.
							systemUnreadCount = jsonBody.getInt("count1");
							orderUnreadCount = jsonBody.getInt("count2");
							JSONObject notifyList = new JSONObject(jsonBody.getString("notifyList"));
							total = Integer.parseInt(notifyList.getString("total"));
							JSONArray jsonArray = new JSONArray(notifyList.getString("rows"));
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = (JSONObject) jsonArray
										.opt(i);

								Map<String, Object> map = new HashMap<String, Object>();
								boolean ifRead;
							
								String isRead = jsonObject.getString("isRead");
								// Only "0" means unread; any other value is shown as read.
								if (isRead.equals("0")) {
									ifRead = false;
								} else {
									ifRead = true;
								}
								// createTime arrives in seconds and is multiplied by 1000 for
								// Date.
								long operTime= jsonObject.getLong("createTime") * 1000;
								Date date = new Date(operTime);
								SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
								String dateTime = fm.format(date);
								SimpleDateFormat timeFm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								String time = timeFm.format(date);
								
								map.put("ifRead", ifRead);
								map.put("title", jsonObject.getString("title"));
								map.put("content", jsonObject.getString("content"));
								map.put("date", dateTime);
								map.put("id", jsonObject.getString("id"));
								map.put("time", time);
								list.add(map);
							}
							// Moves the parsed rows to the Handler, which updates the list and the
							// labels.
							handler.sendEmptyMessage(Constant.HANDLER_GET_MESSAGE_LIST);
							LogUtil.d("------------success--------------");
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}
		}, strurl).start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				switch (msg.what) {
				case Constant.HANDLER_GET_MESSAGE_LIST:
					// Because `list` holds all pages since the last refresh, msgList ends up with
					// every row; after page 2 that can be 30 rows.
					msgList.clear();
					msgList.addAll(list);
					if(systemUnreadCount > 0) {
						FragmentMessage.mTvSystemMsg.setText(mContext.getString(R.string.system_message) + "(" + systemUnreadCount + ")");
					} else {
						FragmentMessage.mTvSystemMsg.setText(mContext.getString(R.string.system_message));
					}
					if (orderUnreadCount > 0) {
						FragmentMessage.mTvOrderMsg.setText(mContext.getString(R.string.order_message) + "(" + orderUnreadCount + ")");
					} else {
						FragmentMessage.mTvOrderMsg.setText(mContext.getString(R.string.order_message));
					}
					// A first page sets the adapter again, which shows the list from the start;
					// later pages only notify.
					if (mPage == 1) {
						lv.setAdapter(messageAdapter);
					} else {
						messageAdapter.notifyDataSetChanged();
					}
					// With total 32, ceil(32/15) = 3, so load-more stays on after pages 1 and 2
					// and is turned off on page 3. A total of 0 gives 0 ≤ 1, which turns it off at
					// once.
					if (Math.ceil(total / 15.0F) <= mPage) {
						lv.setPullLoadEnable(false);
					} else {
						lv.setPullLoadEnable(true);
					}
					isLoading = false;
					isRefreshing = false;
					lv.stopRefresh();
					lv.stopLoadMore();
					// The hint is shown only when no rows came back.
					if(msgList.size() == 0) {
						mHint.setVisibility(View.VISIBLE);
					} else {
						mHint.setVisibility(View.INVISIBLE);
					}
					break;
				// Used for a null result, a BACKFLAG other than "1" and a JSONException alike.
				case 1:
					// A failed load-more gives its page back, so that the next one asks for it again.
					if (!isRefreshing) {
						mPage--;
					}
					isRefreshing = false;
					lv.stopRefresh();
					lv.stopLoadMore();
					break;
				default:
					break;
				}
			}

	};

	@Override
	public void onRefresh() {
		// The request runs 500 ms after the pull. The isRefreshing check happens inside the
		// delayed task, so repeated pulls during a refresh start nothing.
		lv.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isRefreshing) {
					isRefreshing = true;
					mPage = 1;
					list.clear();
					if (mType.equals("system")) {
						fillData("1");
					} else {
						fillData("2");
					}
				}
			}
		}, 500);

	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		LogUtil.d(String.valueOf(Math.ceil(total / 15.0F)));
		// mPage is raised before the request; a failed request gives it back (handler case 1).
		if (!isLoading) {
			// The same last-page test as in the handler; at the last page the footer just stops
			// and no request is sent.
			if (Math.ceil(total / 15.0F) <= mPage) {
				lv.stopLoadMore();
			} else {
				mPage++;
				if (mType.equals("system")) {
					fillData("1");
				} else {
					fillData("2");
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is created in onCreate, so this check only skips unregistering when
		// onCreate never set it.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}

	}


}
