/*
 * Shows a full-screen system-alert overlay that lists the stored streaming accounts, with a radio
 * mark on the current one and an optional trailing add row. setupContent rebuilds the adapter from
 * the controller's settings, and showOnScreen inflates the layout, wires its controls and adds
 * this view to the WindowManager. An outside touch, a back key release, the cancel button and the
 * dimmed background each call removeFromScreen and then onCancel. Tapping an account row marks it
 * and reports it after a short delay. A row's delete button confirms through AlertView and logs
 * out through the controller; the list is then rebuilt, and with no account left the controller
 * falls back to local storage and no streaming.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.screenrecording.AlertView.AlertViewListener;
import com.velnenor.screenrecording.ControlsMainView.ControlsMainController;
import com.velnenor.screenrecording.ScreenRecorder.IAsyncResultListener;
import com.velnenor.screenrecording.ScreenRecorder.Settings;
import com.velnenor.screenrecording.ScreenRecorder.StorageType;
import com.velnenor.screenrecording.ScreenRecorder.StreamingType;

import java.util.Vector;

/**
 * Class for displaying and handling the popup for users accounts
 *
 */
public class AccountsPopupView extends StaticAbsoluteLayout {
    private AccountsPopupViewListener mListener = null;
    /**
     * The add row is shown only while fewer than 2 accounts are listed: with both a YouTube and a
     * Twitch name set the count is 2 and the add row disappears.
     */
    private final int MAX_ACCOUNTS = 2;

    private View mAccountsLayout = null;
    private LayoutInflater mInflater = null;
    private ControlsMainView.ControlsMainController mRecorderController;

    private AccountsListAdapter mListAdapter = null;
    private ListView mAccountsList = null;
    /**
     * Type of the account awaiting removal; set by performAccountRemoval and read in the alert's
     * OK callback.
     */
    private ScreenRecorder.StreamingType mStreamingType;
    private ViewGroup mDimmedBack = null;
    private AlertView mAlertView;

    public interface AccountsPopupViewListener {
        void onCancel();
        void addAccount();
        void onSelectAccount(ScreenRecorder.StreamingType type);
    }

    public AccountsPopupView(Context context, ControlsMainController recorderController) {
        super(context);

        mRecorderController = recorderController;
        mListAdapter = new AccountsListAdapter();
        // The confirmation alert is built once here and reused for every deletion.
        mAlertView = new AlertView(mContext, R.string.alert_view_deleting_account_text,
                                   AlertView.TYPE_REMOVE_ACCOUNT);

        // The adapter is filled at construction, before showOnScreen inflates the list that will
        // read it.
        setupContent();
    }

    private void setupContent() {
        // Clearing first lets this method run again after a logout; without it the remaining
        // accounts would be appended a second time.
        mListAdapter.cleanUp();
        String twitchAccountName = null;
        String youtubeAccountName = null;

        Settings recSettings = mRecorderController.getRecorderSettings();

        // With no settings both names stay null, so the list holds only the add row.
        if (recSettings != null) {
            twitchAccountName = recSettings.getAccountName(StreamingType.TWITCH);
            youtubeAccountName = recSettings.getAccountName(StreamingType.YOUTUBE);
        }

        // Empty names count as absent. YouTube is added first, so it takes position 0 when both
        // accounts exist. The flag marks the row whose type equals the controller's current
        // streaming type.
        if (youtubeAccountName != null && !youtubeAccountName.isEmpty()) {
            AccountInfo acctInfo = new AccountInfo(youtubeAccountName, StreamingType.YOUTUBE);
            mListAdapter.addMenuItem(acctInfo,
                    (mRecorderController.getStreamingType() == StreamingType.YOUTUBE));

        }

        if (twitchAccountName != null && !twitchAccountName.isEmpty()) {
            AccountInfo acctInfo = new AccountInfo(twitchAccountName, StreamingType.TWITCH);
            mListAdapter.addMenuItem(acctInfo,
                    (mRecorderController.getStreamingType() == StreamingType.TWITCH));
        }

        // The refresh and the return to VISIBLE are queued on the UI thread; when this runs from
        // the logout callback it also undoes the INVISIBLE set in onAlertOK.
        postToUiThreadQueue(new Runnable() {
            public void run() {
                mListAdapter.notifyDataSetChanged();
                setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Show popup on the screen with the specified listener
     * @param listener
     */
    public void showOnScreen(AccountsPopupViewListener listener,
                             ScreenRecorder.StreamingType selectedType) {
        mListener = listener;
        // If no inflater is returned, mAccountsLayout stays null and nothing is added to the
        // window, but mListener has still been replaced.
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater != null) {
            mAccountsLayout = mInflater.inflate(R.layout.popup_accounts_layout, null);
        }

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point pxDisplaySize = new Point();

        display.getSize(pxDisplaySize);

        // A full-screen translucent system alert window. FLAG_WATCH_OUTSIDE_TOUCH delivers touches
        // outside the window as ACTION_OUTSIDE, which dispatchTouchEvent handles, and
        // FLAG_SHOW_WHEN_LOCKED lets the popup appear over the lock screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        setShowOnInternalOnlyFlag(params, true);
        params.gravity = Gravity.CENTER;
        // SCREEN_ORIENTATION_BEHIND follows the orientation of the activity beneath the window.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        setShowOnMultiusersFlag(params, true);

        // Controls are wired before the layout is attached, and the window is added only when
        // inflation produced a layout.
        if (mAccountsLayout != null) {
            initControls();

            addView(mAccountsLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            wm.addView(this, params);
            requestLayout();
        }
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An outside touch closes the popup and reports cancel, but the event is still passed on
        // to the superclass.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            removeFromScreen();
            if (mListener != null) {
                mListener.onCancel();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean res = false;

        // Back is consumed on both its down and up events, and the popup closes only on the up
        // event, so one press cancels once. Every other key returns false here without reaching
        // the superclass.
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

        // The list shows the adapter filled by setupContent, and its row taps go to
        // mItemClickListener.
        mAccountsList = (ListView)mAccountsLayout.findViewById(R.id.popup_accounts_list);

        mAccountsList.setAdapter(mListAdapter);
        mAccountsList.setOnItemClickListener(mItemClickListener);

        Button buttonCancel = (Button)mAccountsLayout.
                findViewById(R.id.popup_accounts_button_cancel);

        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeFromScreen();
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }

            });
        }


        // The dimmed background behaves the same as the cancel button.
        mDimmedBack = (ViewGroup)mAccountsLayout.findViewById(R.id.alert_dimmed_back);

        if (mDimmedBack != null) {
            mDimmedBack.setOnClickListener(new ViewGroup.OnClickListener() {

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

    private OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // getItem returns null for the add row, whose position equals the account count, so a
            // null here means the add row or a position out of range.
            final AccountInfo acctInfo = (AccountInfo)mListAdapter.getItem(position);

            if (acctInfo != null) {
                // The radio mark moves at once. The selection is reported and the popup removed
                // 200 ms later, which leaves the new mark on screen in the meantime.
                mListAdapter.setCurrentSelectionItem(view, position);
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onSelectAccount(acctInfo.getStreamingType());
                        removeFromScreen();
                    }

                }, 200L);
            } else {
                // The popup is removed before addAccount is called, and neither happens when no
                // listener is set.
                if (mListAdapter.isAddItem(position)) {
                    if (mListener != null) {
                        removeFromScreen();
                        mListener.addAccount();
                    }
                }
            }
        }

    };

    /**
     * Holds at most MAX_ACCOUNTS accounts plus an optional trailing add row. With n accounts the
     * add row sits at position n, and only while n is below the cap.
     */
    private class AccountsListAdapter extends BaseAdapter {

        private Vector<AccountInfo> mAccountInfos = new Vector<AccountInfo> ();
        /**
         * Radio button of the row last drawn or picked as selected, kept so it can be unchecked
         * when another row is chosen.
         */
        private RadioButton mSelectedRadioButton;
        /**
         * -1 means no row is selected.
         */
        private int mCurrentlySelectedAccPos = -1;

        public void cleanUp() {
            mAccountInfos.removeAllElements();
            mCurrentlySelectedAccPos = -1;
        }

        public boolean isAddItem(int position) {
            return position == mAccountInfos.size();
        }

        public int addMenuItem(AccountInfo newItem, boolean isCurrentlySelectedAcc) {
            mAccountInfos.add(newItem);

            if (isCurrentlySelectedAcc) {
                // If more than one item is flagged, the last flagged one wins.
                mCurrentlySelectedAccPos = mAccountInfos.size() - 1;
            }

            return mAccountInfos.size() - 1;
        }

        private boolean showAddAccountButton() {
            return mAccountInfos.size() < MAX_ACCOUNTS;
        }

        @Override
        public int getCount() {
            // One account gives a count of 2 (the account plus the add row); two accounts also
            // give 2, with no add row.
            return (showAddAccountButton() ? mAccountInfos.size() + 1
                                    : mAccountInfos.size()); //extra item for adding an account
        }

        @Override
        public Object getItem(int position) {
            AccountInfo acctInfo = null;

            if (mAccountInfos != null && position >= 0 && position < mAccountInfos.size()) {
                acctInfo = mAccountInfos.elementAt(position);
            }

            return acctInfo;
        }

        @Override
        public long getItemId(int position) {

            // Ids equal positions, so a row's id changes when rows shift after a removal.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = null;

            if (mAccountInfos != null && position >= 0 && position < mAccountInfos.size()) {
                AccountInfo acctItem = mAccountInfos.get(position);
                if (acctItem != null) {
                    // A new row view is inflated on every call; convertView is not reused.
                    resultView = mInflater.inflate(R.layout.popup_accounts_list_item, null);

                    if (resultView != null) {
                        final RadioButton checkedStateButton =
                                (RadioButton)resultView.findViewById(R.id.popup_accounts_br_icon);
                        TextView txtLabel =
                                (TextView)resultView.findViewById(R.id.textview_vq_label);
                        TextView txtValue =
                                (TextView)resultView.findViewById(R.id.textview_vq_value);

                        txtLabel.setText(acctItem.getStreamingTypeName());
                        txtValue.setText(acctItem.getName());

                        Button deleteAccount = (Button)resultView.findViewById(R.id.but_delete_account);
                        // The row's AccountInfo is stored as the button tag, so the click handler
                        // reads the account from the clicked view rather than from a position.
                        deleteAccount.setTag(acctItem);
                        if (deleteAccount != null) {
                            deleteAccount.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (v.getTag() instanceof AccountInfo) {
                                        AccountInfo accInfo = (AccountInfo)v.getTag();
                                        performAccountRemoval(accInfo.getStreamingType());
                                    }
                                }
                            });
                        }

                        // A row drawn as selected becomes mSelectedRadioButton, so a later pick
                        // can uncheck it.
                        if (mCurrentlySelectedAccPos == position) {
                            checkedStateButton.setChecked(true);
                            mSelectedRadioButton = checkedStateButton;
                        } else {
                            checkedStateButton.setChecked(false);
                        }
                    }
                }
            } else {
                // The add row is returned only while below the cap; any other position yields
                // null.
                if (position == mAccountInfos.size()) {
                    if (showAddAccountButton()) {
                        resultView = mInflater.inflate(R.layout.popup_accounts_list_item_add, null);
                    }
                }
            }

            return resultView;
        }

        public int getAccountsCount() {
            return mAccountInfos.size();
        }

        public void setCurrentSelectionItem(View itemView,
                                            int position) {
            // The previous mark is unchecked before the new row is checked.
            // mCurrentlySelectedAccPos changes only when the tapped row has a radio button.
            if (mSelectedRadioButton != null) {
                mSelectedRadioButton.setChecked(false);
                mSelectedRadioButton.invalidate();
            }

            if (itemView != null) {
                RadioButton buttonToCheck =
                        (RadioButton)itemView.findViewById(R.id.popup_accounts_br_icon);

                if (buttonToCheck != null) {
                    buttonToCheck.setChecked(true);
                    mSelectedRadioButton = buttonToCheck;
                    mCurrentlySelectedAccPos = position;
                }
            }
        }
    }

    /**
     * Pairs an account name with its streaming type; the type defaults to NONE.
     */
    protected class AccountInfo {
        private String mAccountName = "";
        private StreamingType mStreamingType = StreamingType.NONE;

        public AccountInfo(String accountName,
                           StreamingType type) {
            mAccountName = accountName;
            mStreamingType  = type;
        }

        public CharSequence getName() {
            return mAccountName;
        }

        /**
         * YouTube and Twitch take their labels from string resources; any other type gives an
         * empty label.
         */
        public CharSequence getStreamingTypeName() {
            CharSequence streamingTypeName = "";

            switch (mStreamingType) {
                case YOUTUBE: {
                    streamingTypeName = mContext.getString(R.string.add_account_youtube_label);
                } break;

                case TWITCH: {
                    streamingTypeName = mContext.getString(R.string.add_account_twitch_label);
                } break;

                default: break;
            }

            return streamingTypeName;
        }

        public StreamingType getStreamingType() {
            return mStreamingType;
        }
    }

    protected void performAccountRemoval(StreamingType type) {
        // The type is stored in a field so that the alert callback knows which account to log out.
        mStreamingType = type;
        mAlertView.showOnScreen(new AlertViewListener() {

            @Override
            public void onAlertOK() {
                // The popup stays hidden during logout; setupContent shows it again through its
                // queued runnable.
                setVisibility(View.INVISIBLE); // Hide the popup while the account is removed
                if (mRecorderController != null && mStreamingType != null) {
                    mRecorderController.doLogout(mStreamingType,
                            new IAsyncResultListener() {

                        @Override
                        public void onResult(LiveStreamerResult result) {
                            // The list is rebuilt from fresh settings once logout reports a
                            // result. With no accounts left, storage and streaming type are reset
                            // before the settings are saved.
                            setupContent();

                            if (mListAdapter.getAccountsCount() <= 0) {
                                mRecorderController.setStorageType(StorageType.LOCAL);
                                mRecorderController.setStreamingType(StreamingType.NONE);
                            }

                            mRecorderController.saveSettings();
                        }

                    });
                    // Cleared as soon as the logout request is issued, not when its result
                    // arrives; the result callback does not read it.
                    mStreamingType = null;
                }
            }

            // Cancelling the alert leaves the popup visible and unchanged.
            @Override
            public void onAlertCancel() {
            }

        }, R.style.PopupTextMedium);
    }

 }
