/*
 * Shows a full-screen overlay disclaimer with agree and decline buttons and reports the choice to
 * a listener. showOnScreen stores the listener, builds the window parameters, inflates the layout,
 * wires the buttons and adds the view to the window manager. Agree, decline and the back key each
 * remove the view first and only then call the listener. Decline and back both end in onDecline.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

public class DisclaimerView extends StaticAbsoluteLayout
{
    public interface DisclaimerViewListener
    {
        void onDecline();

        void onAgree(boolean isShowAgainChecked);
    }

    private Button   mButAgree        = null;

    private Button   mButDecline      = null;

    /**
     * Set by showOnScreen; while it is null, the buttons and the back key only remove the view.
     */
    private DisclaimerViewListener mListener = null;

    public DisclaimerView(Context context)
    {
        super(context);
    }

    public void showOnScreen(DisclaimerViewListener listener)
    {
        mListener = listener;
        WindowManager wm = (WindowManager)mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point pxDisplaySize = new Point();
        display.getSize(pxDisplaySize);

        // Full-screen overlay window without FLAG_NOT_FOCUSABLE, so it can take focus and receive
        // the back key handled below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        setShowOnInternalOnlyFlag(params, true);

        // Centered on screen and keeps the orientation of whatever runs behind it.
        params.gravity = Gravity.CENTER;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

        setShowOnMultiusersFlag(params, true);
        
        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View disclLayout = null;
        if (inflater != null)
        {
            disclLayout = inflater.inflate(R.layout.disclaimer_dialog_layout,
                    null);
        }

        // If inflation yields no view, nothing is added to the window manager and the listener is
        // never called.
        if (disclLayout != null)
        {
            initControls(disclLayout);
            addView(disclLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            wm.addView(this, params);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        boolean res = false;
        // Back is consumed on both down and up, but dismissal and onDecline happen only on up, so
        // one press declines once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                removeFromScreen();
                if (mListener != null)
                {
                    mListener.onDecline();
                }
            }
            res = true;
        }
        return res;
    }

    private void initControls(View disclLayout)
    {
        mButAgree = (Button)disclLayout
                .findViewById(R.id.disclaimer_button_agree);
        if (mButAgree != null)
        {
            mButAgree.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeFromScreen();
                    if (mListener != null)
                    {
                        // Agree reports true for the show-again flag in every case.
                        mListener.onAgree(true);
                    }
                }
            });
        }

        mButDecline = (Button)disclLayout
                .findViewById(R.id.disclaimer_button_decline);
        if (mButDecline != null)
        {
            mButDecline.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeFromScreen();
                    if (mListener != null)
                    {
                        mListener.onDecline();
                    }
                }
            });
        }

    }
}
