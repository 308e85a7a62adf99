/*
 * Displays the text of the open_source_info raw resource in a full-screen overlay window that also
 * shows over the lock screen. showOnScreen inflates the dialog layout, fills its text view with
 * readRawTextFiles, wires the OK button and adds the window. The OK button or the Back key removes
 * the overlay.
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
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Popup view showing the open source information text.
 */
public class OpenSourceInfoView extends StaticAbsoluteLayout {

    private static final String TAG = "OpenSourceInfoView";
    
    /** Logs channel enabler */
    private static final boolean LOGS_ENABLED = false;

    private Button mButOk = null;
    
    public OpenSourceInfoView(Context context) {
        super(context);
    }

    public void showOnScreen() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point pxDisplaySize = new Point();
        display.getSize(pxDisplaySize);

        // The window fills the screen, is centred and is translucent. It is added only after the
        // layout inflates successfully.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        setShowOnInternalOnlyFlag(params, true);

        params.gravity = Gravity.CENTER;
        
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        setShowOnMultiusersFlag(params, true);
        
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoLayout = null;
        if (inflater != null) {
            infoLayout = inflater.inflate(R.layout.open_source_info_dialog_layout, null);
        }

        if (infoLayout != null) {
            TextView txtRawResource = 
                    (TextView) infoLayout.findViewById(R.id.txtRawResource);
            // The text is filled in before the layout is attached, so the window first appears
            // with its full content.
            txtRawResource.setText(readRawTextFiles(R.raw.open_source_info));
            
            initControls(infoLayout);

            addView(infoLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            wm.addView(this, params);
        }
    }

    /**
     * Reads the resource line by line and appends '\n' after every line, including the last. For
     * example, lines "a" and "b" give "a\nb\n". A read failure returns null.
     */
    private String readRawTextFiles(int resId) {
        InputStream inputStream = mContext.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }

        // Readers are closed from the outermost inward, and a failure while closing still returns
        // the text read so far.
        try {
            buffreader.close();
            inputreader.close();
            inputStream.close();
        } catch (IOException e) {
            // nothing to do
        }
        return text.toString();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean res = false;
        // Back is consumed on both key down and key up, but only key up removes the overlay, so
        // one press dismisses it once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                removeFromScreen();
            }
            res = true;
        }
        return res;

    }

    private void initControls(View openSourceLayout) {

        // Clicking OK removes the overlay.
        mButOk = (Button) openSourceLayout.findViewById(R.id.open_source_info_button_ok);

        if (mButOk != null) {
            mButOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromScreen();
                }
            });
        }
    }
}
