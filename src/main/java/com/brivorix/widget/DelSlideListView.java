/*
 * Adds swipe-to-reveal delete to a ListView by passing every touch through a GestureDetector
 * before normal list handling. dispatchTouchEvent decides once per gesture. A press outside the
 * open row's button closes that row and consumes the whole gesture. A left swipe detected in
 * onScroll shifts one row's content by the button width and cancels the list's own press. Any
 * other gesture reaches the ListView unchanged. mOpenRow and mHandled are the shared state, and
 * onScroll opens a row only when none is open, so at most one row is open at a time.
 */
package com.brivorix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brivorix.R;

/**
 * 可左滑删除的ListView。行布局（clerk_item）是横向的forward_layout加宽为delete_action_len的删除按钮，
 * 左滑一行（监听器isCandelete为真时）把该行整体左移露出删除按钮，点删除按钮由适配器调用onDelete；
 * 行滑开时点其他地方只把它收回并调用onBack。点一行时调用onSingleTapUp，再照常触发行点击。
 */
public class DelSlideListView extends ListView implements GestureDetector.OnGestureListener {
	private GestureDetector mDetector;
	private OnDeleteListioner mOnDeleteListioner;
	private ListViewonSingleTapUpListenner mSingleTapUpListenner;
	/** 删除按钮的宽度，即行左移的距离 */
	private int mDeleteLen;
	/** 已滑开露出删除按钮的行 */
	private View mOpenRow;
	/** 这次触摸已由本控件处理（滑开或收回一行），不再交给ListView */
	private boolean mHandled;

	public DelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, this);
		mDeleteLen = getResources().getDimensionPixelSize(R.dimen.delete_action_len);
	}

	public void setDeleteListioner(OnDeleteListioner l) {
		mOnDeleteListioner = l;
	}

	public void setSingleTapUpListenner(ListViewonSingleTapUpListenner l) {
		mSingleTapUpListenner = l;
	}

	/**
	 * 适配器删掉该行之后调用：收回滑开的行
	 */
	public void deleteItem() {
		closeRow();
	}

	private void closeRow() {
		if (mOpenRow != null) {
			// Scrolling the row view itself, not the list, moves its content sideways; scrollTo(0,
			// 0) puts it back in place.
			mOpenRow.scrollTo(0, 0);
			mOpenRow = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// mHandled is reset only on ACTION_DOWN, so the decision made at the start of a
			// gesture holds for all of its later events.
			mHandled = false;
			// 有行滑开时，按在删除按钮以外的地方只收回该行
			if (mOpenRow != null && !(ev.getY() >= mOpenRow.getTop() && ev.getY() < mOpenRow.getBottom()
					&& ev.getX() >= getWidth() - mDeleteLen)) {
				// The test uses the open row's current bounds and the rightmost mDeleteLen pixels,
				// where the revealed button sits; a press there falls through so the button
				// receives its click.
				closeRow();
				if (mOnDeleteListioner != null) {
					mOnDeleteListioner.onBack();
				}
				mHandled = true;
			}
		}
		if (mHandled) {
			return true;
		}
		mDetector.onTouchEvent(ev);
		if (mHandled) {
			// 这一下滑开了一行：取消ListView的按下状态，不触发行点击
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// The cancel copy lets the ListView clear its pressed row and pending click; the rest
			// of the gesture returns true above without reaching it.
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// 横向左滑为主时滑开按下的那一行
		if (e1 != null && mOpenRow == null
				&& e1.getX() - e2.getX() > Math.abs(e1.getY() - e2.getY())) {
			// onScroll fires many times per gesture, and the mOpenRow check opens a row only once.
			// The horizontal distance must exceed the vertical one: 40 px left with 10 px down
			// opens the row, while 10 px left with 40 px down does not.
			int position = pointToPosition((int) e1.getX(), (int) e1.getY());
			if (position != INVALID_POSITION && mOnDeleteListioner != null
					&& mOnDeleteListioner.isCandelete(position - getHeaderViewsCount())) {
				// getChildAt indexes visible children only, so the adapter position is shifted by
				// the first visible position; the listener instead gets the position minus the
				// header count.
				mOpenRow = getChildAt(position - getFirstVisiblePosition());
				mOpenRow.scrollTo(mDeleteLen, 0);
				mHandled = true;
			}
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mSingleTapUpListenner != null) {
			// The detector sees each event before the ListView does, so this runs before the list
			// performs its item click.
			mSingleTapUpListenner.onSingleTapUp();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
