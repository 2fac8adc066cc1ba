/*
 * An EditText whose right compound drawable is a clear icon. A focus change shows the icon only
 * when the field is focused and holds text. A finger lifted over the icon empties the field and
 * hides the icon again.
 */
package com.brivorix.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brivorix.R;

/**
 * 带清除图标的输入框：图标显示在右侧，点它清空内容。获得焦点且有内容时显示，失去焦点时隐藏
 */
public class XEditText extends EditText {
	private Drawable mClearDrawable;

	public XEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearDrawable = getResources().getDrawable(R.drawable.edit_text_delete_selector);
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
	}

	public void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Keeps the left, top and bottom drawables as they are and swaps only the right one.
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 抬起的位置落在右侧图标上就清空
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			int right = getWidth() - getPaddingRight();
			// The hit area runs leftward from the right padding edge by the icon's bounds width.
			// With a width of 300, a right padding of 10 and a 40-pixel icon, a lift at any x from
			// 250 to 290 clears the field.
			if (event.getX() <= right && event.getX() >= right - mClearDrawable.getBounds().width()) {
				setText("");
				setClearIconVisible(false);
			}
		}
		return super.onTouchEvent(event);
	}
}
