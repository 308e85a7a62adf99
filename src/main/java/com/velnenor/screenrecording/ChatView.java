/*
 * Shows chat messages in an overlay window drawn over other apps, with the newest message at the
 * top of the list. showOnScreen inflates the layout, wires its controls, places the window at the
 * saved or centered position and fades it in from the pivot view. hide fades it out, marks every
 * message read, removes the window and tells the listener. The adapter reads the caller's message
 * vector directly, so refreshView must be called after that vector changes. The toast checkbox
 * takes its starting state from setChatToastSettings, which must be called before showOnScreen to
 * have effect.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.screenrecording.streaming.ChatMessage;

import java.util.Vector;

public class ChatView extends FlyingAbsoluteLayout
{
    public interface IChatViewListener
    {
        void onChatViewClose();
        
        void onChatToastSettingChange(boolean enabled);
    }

    private Button              mButtonClose;

    private LayoutInflater      mInflater;

    private ListView            mListView;

    private FadeAnimation mFadeInAnimation;

    private FadeAnimation mFadeOutAnimation;

    private ViewGroup           mMainGroupLayout;

    private IChatViewListener   mListener;

    /**
     * Last window position in pixels. A coordinate of exactly 0 counts as unset and is replaced by
     * a centered value in initControls. onUserFlyingComplete overwrites it, so the next
     * showOnScreen reopens the window where it was left.
     */
    private Point               mSavedPosition  = new Point();

    private CheckBox mShowToastCheckBox;

    /**
     * Starting state for the toast checkbox, read by initControls during showOnScreen; it is
     * updated when the user toggles the box while a listener is set.
     */
    private boolean mEnableToast;

    private ChatListAdapter     mChatListAdapter;

    /**
     * The adapter keeps this vector itself, not a copy, so messages the caller adds later appear
     * once refreshView runs.
     */
    public ChatView(Context context, Vector<ChatMessage> messages)
    {
        super(context, false);
        
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChatListAdapter = new ChatListAdapter(messages);
    }

    public void setListener(IChatViewListener chatViewListener)
    {
        mListener = chatViewListener;
    }

    public void setChatToastSettings(boolean enableToast)
    {
        mEnableToast = enableToast;
    }

    public void hide()
    {
        // Needs a prior showOnScreen, which creates mFadeOutAnimation. All teardown waits until
        // the fade-out completes.
        mFadeOutAnimation
                .setOnAnimationCompleteListener(new AbstractUiAnimation.OnAnimationCompleteListener()
                {

                    @Override
                    public void onAnimationComplete()
                    {
                        // Messages are marked read before the listener is told, so onChatViewClose
                        // already sees them as read.
                        if (mChatListAdapter != null)
                        {
                            mChatListAdapter.markAllMessagesRead();
                        }
                        removeAllViews();
                        removeFromScreen();
                        if (mListener != null)
                        {
                            mListener.onChatViewClose();
                        }
                    }
                });
        mFadeOutAnimation.beginAnimation(0L, mMainGroupLayout);
    }

    public void showOnScreen(View pivotView)
    {
        WindowManager wm = (WindowManager)mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Wrap-content overlay window that never takes input focus, shows over the lock screen and
        // is told about touches outside it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        setShowOnInternalOnlyFlag(params, true);

        View mainLayout = null;
        if (mInflater != null)
        {
            mainLayout = mInflater.inflate(R.layout.chat_layout, null);
        }
        if (mainLayout != null)
        {
            // Must run before the lines below: it sets mMainGroupLayout, which both fade
            // animations act on, and fills mSavedPosition, which sets params.x and params.y.
            initControls(mainLayout, display);
            addView(mainLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // With top-left gravity, x and y are pixel offsets from the screen's top-left corner.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
            params.x = mSavedPosition.x;
            params.y = mSavedPosition.y;

            setShowOnMultiusersFlag(params, true);
            setSensitiveToScroll(true);

            // The view is attached to the window before the fade-in starts so the animation has a
            // laid-out view to change.
            wm.addView(this, params);

            mFadeInAnimation = new FadeAnimation(true, mMainGroupLayout,
                    pivotView);
            mFadeOutAnimation = new FadeAnimation(false, mMainGroupLayout,
                    pivotView);
            mFadeInAnimation.beginAnimation(0);
        }
    }

    @Override
    protected void onUserFlyingComplete()
    {
        // Stores where the user left the window so a later showOnScreen restores that spot.
        mSavedPosition = getLayoutPosition();
        super.onUserFlyingComplete();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        boolean res = false;
        // Back is consumed on both down and up, so nothing else sees it, but the view hides only
        // on up, giving one hide per press. Every other key returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                hide();
            }
            res = true;
        }
        return res;
    }

    private void initControls(View viewLayout, Display display)
    {
        mListView = (ListView)viewLayout.findViewById(R.id.chat_list);
        if (mListView != null)
        {
            mListView.setAdapter(mChatListAdapter);
            
            Point pxDisplaySize = new Point();
            display.getSize(pxDisplaySize);

            int listViewWidth = mListView.getLayoutParams().width;
            int listViewHeight = mListView.getLayoutParams().height;

            // Center the view on first show
            if (mSavedPosition.x == 0)
            {
                // Example: a 1080-pixel-wide display and a 600-pixel list give x = (1080 - 600) /
                // 2 = 240.
                mSavedPosition.x = (pxDisplaySize.x - listViewWidth) / 2;
            }
            if (mSavedPosition.y == 0)
            {
                // Same for y: a 1920-pixel-tall display and an 800-pixel list give y = 560.
                mSavedPosition.y = (pxDisplaySize.y - listViewHeight) / 2;
            }
        }

        mButtonClose = (Button)viewLayout.findViewById(R.id.but_close);
        if (mButtonClose != null)
        {
            mButtonClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hide();
                }
            });
        }

        mMainGroupLayout = (ViewGroup)viewLayout
                .findViewById(R.id.maingroup_layout);
        
        mShowToastCheckBox = (CheckBox)viewLayout
                .findViewById(R.id.show_chat_toast);
        if (mShowToastCheckBox != null)
        {
            mShowToastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked)
                {
                    // The stored setting changes only while a listener is set; without one, a
                    // toggle only changes the box.
                    if (mListener != null)
                    {
                        mEnableToast = isChecked;
                        mListener.onChatToastSettingChange(isChecked);
                    }
                }
            });
            // Runs after the listener is attached, so if the stored setting differs from the
            // inflated state, the change is reported to the listener at once.
            mShowToastCheckBox.setChecked(mEnableToast);
        }
    }

    public void refreshView()
    {
        // Skips the redraw while the view is not shown. The adapter is bound again in initControls
        // on each show, so the list reads the current vector then.
        if (this.isShown() && mChatListAdapter != null)
        {
            mChatListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Presents the shared vector in reverse, so position 0 is the last element added.
     */
    private class ChatListAdapter extends BaseAdapter
    {
        private Vector<ChatMessage> mMessages;

        public ChatListAdapter(Vector<ChatMessage> messages)
        {
            super();
            mMessages = messages;
        }

        @Override
        public int getCount()
        {
            return mMessages.size();
        }

        // Items are listed newest first
        @Override
        public Object getItem(int position)
        {
            // Example: with 3 messages, position 0 maps to index 2 and position 2 to index 0.
            return mMessages.get(mMessages.size() - 1 - position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the display position, so the id of a given message shifts by one each time
            // a newer one is appended.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View resultView = convertView;
            if (resultView == null)
            {
                // A recycled row is reused when the list passes one; otherwise a new row is
                // inflated.
                resultView = mInflater.inflate(R.layout.chat_list_item, null);
            }
            if (resultView != null)
            {
                ChatMessage chatMessage = null;
                // An out-of-range position leaves whatever text the recycled row already had.
                if (mMessages != null && position >= 0
                        && position < mMessages.size())
                {
                    chatMessage = mMessages.get(mMessages.size() - 1 - position);
                }
                if (chatMessage != null)
                {
                    TextView txtFrom = (TextView)resultView
                            .findViewById(R.id.chat_item_from);
                    TextView txtBody = (TextView)resultView
                            .findViewById(R.id.chat_item_body);
                    txtFrom.setText(chatMessage.getFrom() + ":");
                    txtBody.setText(chatMessage.getBody());
                }
            }
            return resultView;
        }

        public void markAllMessagesRead()
        {
            for (ChatMessage message : mMessages)
            {
                message.markAsRead();
            }
        }
    }
}
