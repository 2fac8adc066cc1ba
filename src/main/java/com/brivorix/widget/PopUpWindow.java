/*
 * A full-screen popup over a translucent dark backdrop that shows at the bottom of the anchor's
 * window and closes when its content view is touched.
 */
package com.brivorix.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopUpWindow extends PopupWindow {


    public PopUpWindow(View contentView) {
        super(contentView);

        setContentView(contentView);
//		 设置弹出窗体的宽高
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
//		 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // 刷新状态
        this.update();
//		// 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x60000000);
        // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        setBackgroundDrawable(dw);

        // A touch reaching the content view dismisses the popup at once, and returning true
        // consumes it so nothing beneath reacts.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                dismiss();

                return true;
            }
        });
    }

    public void showPopupWindow(View anchor) {
        // Acts as a toggle: a second call while the popup is visible closes it instead of showing
        // it again.
        if (!isShowing()) {
            showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        } else {
            dismiss();
        }
    }


}
