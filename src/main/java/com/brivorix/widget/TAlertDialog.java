/*
 * A themed dialog that inflates a given layout, plays an entrance animation each time it starts,
 * and can close when a touch lifts outside its dialog_content_view. The constructor loads both
 * animations and arranges for the end of the exit animation to perform the real dismissal.
 * onCreate inflates the layout, finds the root and content views, and passes the root to the
 * HandleViewEvent set earlier, so setListener has to run before the first show. Closing on an
 * outside touch needs both the cancelable and canceledOnTouchOutside flags.
 */
package com.brivorix.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.brivorix.R;

/**
 * 自定义的Dialog，显示时播放弹出动画
 */
public class TAlertDialog extends Dialog {
    private AnimationSet mModalInAnim;
    private AnimationSet mModalOutAnim;
    private View mDialogView;
    private int layout;
    private View contentView;
    private HandleViewEvent mHandViewEvent;
    private boolean canCelable;
    private boolean canceledOnTouchOutside;

    public TAlertDialog(Context context, int layout, boolean canCelable, boolean canceledOnTouchOutside) {
        super(context, R.style.alert_dialog);
        this.layout = layout;
        this.canCelable = canCelable;
        setCancelable(canCelable);
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        mModalInAnim = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.modal_in);

        mModalOutAnim = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.modal_out);
        // When the exit animation finishes, the actual dismissal is posted to the view's queue
        // rather than run inside the animation callback.
        mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        TAlertDialog.super.dismiss();
                    }
                });
            }
        });
    }

    /**
     * 允许时，点击contentView外部关闭dialog
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canceledOnTouchOutside && canCelable && event.getAction() == MotionEvent.ACTION_UP) {
            // An up event outside the content's hit rectangle closes the dialog directly through
            // the base dismiss, with no exit animation; the method returns true either way, so the
            // base class never handles the touch.
            if (!isInHitRect(contentView, event)) {
                super.dismiss();
            }
        }
        return true;
    }

    private boolean isInHitRect(View view, MotionEvent ev) {
        Rect rect = new Rect();
        view.getHitRect(rect);

        // Edges count as inside: for a hit rect with left 40 and right 680, a touch at x 20
        // returns false while a touch at x 40 returns true.
        if (ev.getX() < rect.left || ev.getX() > rect.right || ev.getY() < rect.top || ev.getY() > rect.bottom) {
            return false;
        }
        return true;
    }

    private boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y || ev.getY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        contentView = mDialogView.findViewById(R.id.dialog_content_view);
        mHandViewEvent.handleView(mDialogView);
    }

    /**
     * 需在show之前调用
     */
    public void setListener(HandleViewEvent mHandViewEvent) {
        this.mHandViewEvent = mHandViewEvent;
    }

    @Override
    protected void onStart() {
        mDialogView.startAnimation(mModalInAnim);
    }

    public static interface HandleViewEvent {
        void handleView(View v);
    }
}
