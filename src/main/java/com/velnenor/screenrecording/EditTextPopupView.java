/*
 * Shows a full-screen overlay popup with a title, a text field and OK and Cancel buttons, and
 * reports the edited text or a cancel to a listener. showOnScreen stores the listener and starting
 * text; doShowOnScreen then inflates the layout, sets the title, wires the controls through
 * initControls and adds the window. OK or the keyboard's done action sends the text through
 * onTextChanged; Cancel, back and a tap on the dimmed background send onCancel. A configuration
 * change removes the window and rebuilds it, carrying the current text and selection over.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextPopupView extends StaticAbsoluteLayout
{
    public interface EditTextPopupViewListener
    {
        void onCancel();

        void onTextChanged(String text);
    }

    private ViewGroup                   mDimmedBack;
    private EditTextPopupViewListener   mListener       = null;

    private View                        mEditTextLayout = null;

    private EditText                    mEditText       = null;
    /**
     * Title string resource; 0 leaves the title from the layout unchanged.
     */
    private int                         mTitleResourceId;

    /**
     * Text loaded into the field by initControls. It must not be null, because its length places
     * the cursor. redoShowOnScreen refreshes it from the field before rebuilding.
     */
    private String                      mText;

    public EditTextPopupView(Context context, int titleResId)
    {
        super(context);
        mTitleResourceId = titleResId;
    }

    public void showOnScreen(EditTextPopupViewListener listener, String text)
    {
        mListener = listener;
        mText = text;
        doShowOnScreen();
    }

    private void doShowOnScreen()
    {
        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
        {
            mEditTextLayout = inflater.inflate(R.layout.popup_edit_text_layout,
                    null);
        }

        if (mEditTextLayout != null && mTitleResourceId != 0)
        {
            TextView textViewTitle = (TextView)mEditTextLayout
                    .findViewById(R.id.popup_edit_text_title);
            if (textViewTitle != null)
            {
                textViewTitle.setText(mTitleResourceId);
            }
        }

        WindowManager wm = (WindowManager)mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point pxDisplaySize = new Point();
        display.getSize(pxDisplaySize);

        // Full-screen window without FLAG_NOT_FOCUSABLE, so the edit field can take keyboard input
        // and the back key reaches dispatchKeyEventPreIme.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        setShowOnInternalOnlyFlag(params, true);

        params.gravity = Gravity.CENTER;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

        setShowOnMultiusersFlag(params, true);

        if (mEditTextLayout != null)
        {
            initControls();
            addView(mEditTextLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            wm.addView(this, params);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        boolean res = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed on down and up, but cancels only on up, so one press cancels once.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                removeFromScreen();
                if (mListener != null)
                {
                    mListener.onCancel();
                }
            }
            res = true;
        }
        return res;
    }

    // Rebuilds the popup keeping the entered text and selection
    private void redoShowOnScreen()
    {
        // Text and selection are captured before the views are removed, because doShowOnScreen
        // inflates a fresh EditText that would otherwise show only the text last passed in.
        mText = mEditText.getText().toString();
        int selStart = mEditText.getSelectionStart();
        int selEnd = mEditText.getSelectionEnd();
        removeAllViews();
        removeFromScreen();
        doShowOnScreen();
        // Runs after the rebuild so it replaces the end-of-text cursor set by initControls; for
        // example, a selection of 2 to 5 stays 2 to 5.
        mEditText.setSelection(selStart, selEnd);
    }

    @Override
    protected void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilding inflates the layout again under the new configuration's resources.
        redoShowOnScreen();
    }

    private void initControls()
    {
        mEditText = (EditText)mEditTextLayout
                .findViewById(R.id.popup_edit_text_edit);
        if (mEditText != null)
        {
            mEditText
                    .setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v,
                                int actionId, KeyEvent event)
                        {
                            boolean handled = false;
                            // Masking drops option bits from actionId so only the action itself is
                            // compared; only done is handled, and any other action returns false.
                            switch (actionId & EditorInfo.IME_MASK_ACTION)
                            {
                                case EditorInfo.IME_ACTION_DONE:
                                    // On done the listener is told before the view is removed,
                                    // whereas the OK button removes the view first.
                                    if (mListener != null)
                                    {
                                        mListener
                                                .onTextChanged(mEditText
                                                        .getText()
                                                        .toString());
                                    }
                                    removeFromScreen();
                                    handled = true;
                                    break;
                            }
                            return handled;
                        }
                    });

            mEditText.setText(mText);
            // Places the cursor after the last character; for "abc" the selection becomes 3 to 3.
            mEditText.setSelection(mText.length(), mText.length());
        }

        Button buttonOk = (Button)mEditTextLayout
                .findViewById(R.id.popup_edit_text_button_ok);
        if (buttonOk != null)
        {
            buttonOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeFromScreen();
                    if (mListener != null)
                    {
                        mListener
                                .onTextChanged(mEditText.getText().toString());
                    }
                }
            });
        }

        Button buttonCancel = (Button)mEditTextLayout
                .findViewById(R.id.popup_edit_text_button_cancel);
        if (buttonCancel != null)
        {
            buttonCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeFromScreen();
                    if (mListener != null)
                    {
                        mListener.onCancel();
                    }
                }
            });
        }

        mDimmedBack = (ViewGroup)mEditTextLayout
                .findViewById(R.id.dimmed_back);
        if (mDimmedBack != null)
        {
            // A tap on the dimmed background is treated exactly like Cancel.
            mDimmedBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeFromScreen();
                    if (mListener != null)
                    {
                        mListener.onCancel();
                    }
                }
            });
        }

    }
}
