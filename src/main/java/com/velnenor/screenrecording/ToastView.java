/*
 * Shows a title and message in a full-screen, non-touchable system-alert overlay and removes it
 * after a delay. showOnScreen inflates the toast layout, fills the text views, attaches this view
 * to the WindowManager, then creates a fade-in and a fade-out on the back layout. The fade-out's
 * completion listener calls removeFromScreen, so the toast detaches itself once that animation
 * ends. A back key that reaches this view removes the toast early.
 */
package com.velnenor.screenrecording;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom toast view.
 */
public class ToastView extends FlyingAbsoluteLayout {

    /**
     * Millisecond values that callers can pass as showTime to showOnScreen. They are public and
     * not final, so they can be changed at run time.
     */
    public static int SHOW_LONG = 3000;
    public static int SHOW_SHORT = 1000;

    private String mTitle;
    private TextView mTitleView;

    private String mMessage;
    private TextView mTextView;
    private LinearLayout mBackGroupLayout;

    private FadeAnimation mFadeInAnimation;
    private FadeAnimation mFadeOutAnimation;

    public ToastView(Context context, String title, String message) {
        super(context, false);
        this.mTitle = title;
        this.mMessage = message;
    }

    public void showOnScreen(final int showTime, View pivotView) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point pxDisplaySize = new Point();
        display.getSize(pxDisplaySize);

        // MATCH_PARENT on both axes with centered gravity covers the screen. FLAG_NOT_TOUCHABLE
        // and FLAG_NOT_FOCUSABLE let touches and keys pass to the windows underneath, and
        // TRANSLUCENT lets the area around the back layout show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Both flag helpers only edit this params object, so they are applied here, before
        // wm.addView creates the window with it.
        setShowOnInternalOnlyFlag(params, true);
        params.gravity = Gravity.CENTER;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        setShowOnMultiusersFlag(params, true);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = null;
        if (inflater != null) {
            mainLayout = inflater.inflate(
                    R.layout.toast_layout,
                    null);
        }
        // If there is no inflater or inflation yields nothing, the view is never added and no
        // animation starts, so the call has no visible effect.
        if (mainLayout != null) {
            initControls(mainLayout);

            addView(mainLayout, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            wm.addView(this, params);

            mFadeInAnimation = new FadeAnimation(true, mBackGroupLayout, pivotView);
            mFadeOutAnimation = new FadeAnimation(false, mBackGroupLayout, pivotView);
            mFadeOutAnimation.setOnAnimationCompleteListener(new AbstractUiAnimation.OnAnimationCompleteListener() {

                @Override
                public void onAnimationComplete() {
                    removeFromScreen();
                }
            });

            // The fade-in starts with 0 and the fade-out with the caller's showTime, for example
            // SHOW_LONG, which is 3000. The removal is tied to the fade-out's completion.
            mFadeInAnimation.beginAnimation(0);
            mFadeOutAnimation.beginAnimation(showTime);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean res = false;

        // The back key is consumed on both down and up so it goes no further, but the toast is
        // removed only on ACTION_UP, once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                removeFromScreen();
            }
            res = true;
        }
        return res;
    }

    /**
     * The title view is made visible only when a title was given. A layout without one of these
     * ids leaves that field null, and the text is then skipped.
     */
    private void initControls(View toastLayout) {
        mTitleView = (TextView) toastLayout.findViewById(R.id.toast_title);
        if (mTitleView != null && mTitle != null) {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(View.VISIBLE);
        }
        mTextView = (TextView) toastLayout.findViewById(R.id.toast_message);
        if (mTextView != null && mMessage != null) {
            mTextView.setText(mMessage);
        }

        mBackGroupLayout = (LinearLayout) toastLayout.findViewById(R.id.back_layout);
    }

}
