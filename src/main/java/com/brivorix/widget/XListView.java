/*
 * Extends ListView with a pull-down header and a load-more footer, both added in the constructor.
 * Moving a finger at the top grows or shrinks the header by changing its top padding, and a
 * release past the header's measured height starts a refresh and calls onRefresh. A footer click,
 * or an idle scroll with the last row shown, calls onLoadMore when loading is enabled. mRefreshing
 * and mLoading block repeats until the caller calls stopRefresh or stopLoadMore. The list keeps
 * itself as its own scroll listener and forwards each callback to the caller's listener.
 */
package com.brivorix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivorix.R;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 构造时加入一个头部（所以点击位置要减去getHeaderViewsCount()）和一个底部。
 * 在顶部下拉超过头部高度后松开调用onRefresh；点击底部或滚到最后一行调用onLoadMore（需setPullLoadEnable(true)）。
 * 调用方处理完后调用stopRefresh / stopLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	/** 调用方设置的滚动监听 */
	private OnScrollListener mScrollListener;
	private int mScrollState = SCROLL_STATE_IDLE;
	/**
	 * -1 means no touch position is recorded yet. It is reset on up and cancel, so a move that
	 * arrives without a down first records its y and gives a delta of 0.
	 */
	private float mLastY = -1;

	private View mHeaderView;
	private TextView mHeaderHint;
	private ProgressBar mHeaderProgress;
	/** 头部内容的高度，下拉超过它松开即刷新 */
	private int mHeaderHeight;
	/** 头部当前露出的高度（靠顶部padding伸缩） */
	private int mVisibleHeight;
	private boolean mPullRefreshEnable = true;
	private boolean mRefreshing;

	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mPullLoadEnable;
	private boolean mLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderProgress.setVisibility(View.INVISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		// Measured with UNSPECIFIED specs before it has a parent, so mHeaderHeight is the header's
		// full natural height.
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		// Starts collapsed: a top padding of minus the header height hides the whole header.
		setHeaderHeight(0);
		addHeaderView(mHeaderView, null, false);

		View footerView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterProgress.setVisibility(View.INVISIBLE);
		mFooterContent.setVisibility(View.GONE);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);

		// Registers through super because this class's own setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
	}

	/**
	 * 底部只在允许加载更多时显示
	 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		// While a load runs the hint text is left alone, since the hint stays hidden behind the
		// progress bar until stopLoadMore.
		if (enable && !mLoading) {
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderProgress.setVisibility(View.INVISIBLE);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	private void setHeaderHeight(int height) {
		mVisibleHeight = Math.max(height, 0);
		// Negative padding pulls the header up out of sight. With a header height of 60, a visible
		// height of 0 gives -60 and hides it; a visible height of 90 gives 30 and shows the ready
		// hint.
		mHeaderView.setPadding(0, mVisibleHeight - mHeaderHeight, 0, 0);
		if (!mRefreshing) {
			mHeaderHint.setText(mVisibleHeight > mHeaderHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void startRefresh() {
		// mRefreshing is set before setHeaderHeight, so that call leaves the loading hint in place
		// instead of writing ready or normal.
		mRefreshing = true;
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		mHeaderProgress.setVisibility(View.VISIBLE);
		// Holds the header at exactly its own height, top padding 0, for as long as the refresh
		// runs.
		setHeaderHeight(mHeaderHeight);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Without a listener nothing starts, so mLoading is never set true with no one to call
		// stopLoadMore.
		if (mPullLoadEnable && !mLoading && mListener != null) {
			mLoading = true;
			mFooterHint.setVisibility(View.INVISIBLE);
			mFooterProgress.setVisibility(View.VISIBLE);
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在顶部下拉（或已拉出头部时上推）改变头部高度
			if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
					&& (mVisibleHeight > 0 || deltaY > 0)) {
				// Divides the finger's travel by 1.8: a 180-pixel drag grows the header by 100
				// pixels, and setHeaderHeight clamps any shrink below 0.
				setHeaderHeight(mVisibleHeight + (int) (deltaY / 1.8f));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Only a header that is showing is acted on. Below the threshold, or with pull refresh
			// disabled, it snaps back to 0.
			if (!mRefreshing && mVisibleHeight > 0) {
				if (mPullRefreshEnable && mVisibleHeight > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		// 滚动停下时最后一行（底部）可见就加载更多
		if (scrollState == SCROLL_STATE_IDLE && !mRefreshing
				&& getLastVisiblePosition() == getCount() - 1) {
			// getCount() includes the header and footer, so the last position is the footer row.
			// startLoadMore still checks mPullLoadEnable, mLoading and the listener.
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// 手指拖动到底部时提示松开加载
		if (mPullLoadEnable && !mLoading) {
			// Ready only while a finger drags and the last adapter position, the footer, is on
			// screen. For example, a first item of 10 plus 5 visible equals a total of 15.
			boolean ready = mScrollState == SCROLL_STATE_TOUCH_SCROLL
					&& firstVisibleItem + visibleItemCount == totalItemCount;
			// 只在提示变了时设置：onScroll在每次布局中调用，setText会再请求布局
			String hint = getContext().getString(ready ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
			if (!hint.contentEquals(mFooterHint.getText())) {
				mFooterHint.setText(hint);
			}
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
