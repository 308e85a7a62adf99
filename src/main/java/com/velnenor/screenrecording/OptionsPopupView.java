/*
 * Presents a titled, single-choice list of options as a full-screen overlay window. The
 * constructor inflates the layout once; addOptionItem then adds one row per option, keyed by the
 * caller's id. showOnScreen takes the listener and pre-checks the row whose id is checkedId, so
 * rows must be added first. Tapping a row checks it and, 200 ms later, removes the popup and calls
 * onOptionSelected with that row's id. Back or a tap on the dimmed background removes it and calls
 * onCancel.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Popup view implementation to show a list of options for selection.
 */
public class OptionsPopupView extends StaticAbsoluteLayout {

    /**
     * Background area outside the options; a tap on it cancels the popup.
     */
    private ViewGroup mDimmedBack;
    /**
     * Set by showOnScreen; both the selection and the cancel paths read it.
     */
    private OptionsPopupViewListener mListener = null;
    private View mOptionsLayout = null;
    private LayoutInflater mInflater = null;
    private RadioGroup mRadioGroup;

    /**
     * Inflation happens here, so rows can be added before the popup is shown. The title is set
     * only when titleResId is non-zero.
     */
    public OptionsPopupView(Context context, int titleResId) {
        super(context);
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            mOptionsLayout = mInflater.inflate(R.layout.popup_options_layout, null);
        }
        if (mOptionsLayout != null) {
            mRadioGroup = (RadioGroup) mOptionsLayout.findViewById(R.id.popup_options_list);
            TextView textViewTitle = (TextView) mOptionsLayout
                    .findViewById(R.id.popup_options_title);
            if (textViewTitle != null && titleResId != 0) {
                textViewTitle.setText(titleResId);
            }
        }
    }

    public void addOptionItem(int labelId, final int id) {
        // The caller's id is stored on the row's root view. The click handler reads it back
        // through clickedView.getId(), so the listener receives exactly that id.
        final View view = mInflater.inflate(R.layout.popup_options_item, null);

        final RadioButton button = (RadioButton) view.findViewById(R.id.popup_options_rb);
        button.setText(labelId);
        view.setId(id);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                button.setChecked(true);
                // The 200 ms delay lets the newly checked radio button show before the popup
                // disappears.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeFromScreen();
                        if (mListener != null) {
                            mListener.onOptionSelected(clickedView.getId());
                        }
                    }
                }, 200);
            }
        });
        // Rows appear in the order addOptionItem is called.
        mRadioGroup.addView(view);
    }

    public void showOnScreen(OptionsPopupViewListener listener, int checkedId) {
        mListener = listener;

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point pxDisplaySize = new Point();
        display.getSize(pxDisplaySize);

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

        if (mOptionsLayout != null) {
            initControls();
 
            // checkedId must be an id already passed to addOptionItem. It finds the row in the
            // radio group and then that row's radio button.
            RadioButton checkButton = (RadioButton) mRadioGroup.findViewById(checkedId)
                    .findViewById(R.id.popup_options_rb);
            checkButton.setChecked(true);

            // The layout is attached and the window is added only when inflation succeeded.
            addView(mOptionsLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            wm.addView(this, params);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean res = false;
        // Back is consumed on both key down and key up; only key up removes the popup and reports
        // onCancel.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                removeFromScreen();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
            res = true;
        }
        return res;
    }

    private void initControls() {
        mDimmedBack = (ViewGroup) mOptionsLayout
                .findViewById(R.id.dimmed_back);
        if (mDimmedBack != null) {
            mDimmedBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromScreen();
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }
            });
        }
    }

    /**
     * Either callback runs after the popup has already been removed, so a listener may show a new
     * popup.
     */
    public interface OptionsPopupViewListener {
        /**
         * Callback listener interface for options items selection
         * 
         * @param id Id of the selected option item
         */
        public void onOptionSelected(int id);

        /**
         * Callback listener interface for cancel event
         */
        public void onCancel();
    }
}
