/*
 * Implements the floating recorder control panel: a TYPE_SYSTEM_ALERT window, added in
 * showOnScreen, that holds the main button, a slide-out button group, a LOCAL/LIVE switch, an
 * options menu and a signup-complete indication, all driven through the ControlsMainController
 * passed to the constructor. Every click handler does nothing while mLoAnimationState is STARTED.
 * Otherwise it asks the controller to act and, when the controller returns true, moves
 * mRecordingState through setRecordingState, which maps each state to button icons, the progress
 * bar, the glow, the timer and the notification text. Recorder and chat callbacks do their UI work
 * through postToUiThreadQueue rather than directly. The window position is kept in Settings as
 * fractions of the display size and restored in showOnScreen. The animation helpers are inner
 * AbstractUiAnimation subclasses that share this view's fields and are created in initControls, so
 * nothing that starts them may run before it.
 */
package com.velnenor.screenrecording;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.gagtmhelper.GaHelper;
import com.velnenor.gagtmhelper.GaHelper.EventAction;
import com.velnenor.gagtmhelper.GaHelper.EventCategory;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.screenrecording.AlertView.AlertViewListener;
import com.velnenor.screenrecording.ChatView.IChatViewListener;
import com.velnenor.screenrecording.EditTextPopupView.EditTextPopupViewListener;
import com.velnenor.screenrecording.OptionsPopupView.OptionsPopupViewListener;
import com.velnenor.screenrecording.ScreenRecorder.IAsyncResultListener;
import com.velnenor.screenrecording.ScreenRecorder.StorageType;
import com.velnenor.screenrecording.ScreenRecorder.StreamingType;
import com.velnenor.screenrecording.WebViewActivity.Task;
import com.velnenor.screenrecording.streaming.AbstractBroadcastClient.PublishingState;
import com.velnenor.screenrecording.streaming.ChatMessage;
import com.velnenor.screenrecording.streaming.YoutubeBroadcastClient;

import java.util.Vector;

/**
 * Implements the recorder, camera and snap listener interfaces; the constructor registers this
 * view as its own snap listener, so onSnapDetached arrives from the FlyingAbsoluteLayout base
 * class. Fields such as mCtrlsState, mSnapToHalfState and SNAP_LIMIT are not declared here and
 * come from that base class.
 */
public class ControlsMainView extends FlyingAbsoluteLayout implements ScreenRecorder.ScreenRecorderListener, CameraPreview.CameraPreviewListener, FlyingAbsoluteLayout.SnapListener {
  private static final String TAG = "ControlsMainView";

  // Interval in ms of time update during recording
  public static final long TIME_UPDATE_INTERVAL = 1000;

  // Interval in ms of time update during pause
  public static final long PAUSE_TIME_UPDATE_INTERVAL = 500;

  // Interval in ms of stream viewers count update during streaming
  public static final long STREAM_VIEWERS_CHECK_INTERVAL = 5 * 1000;

  /**
   * Reset value for mTxtRecordingTime, with the same HH:MM:SS shape as the buffer that
   * TimeUpdateTask patches digit by digit.
   */
  private static final String INITIAL_RECORD_TIME = "00:00:00";

  private static final int CLOSE_BUT_EXTRA_TOUCH_AREA_DP = 8;

  /**
   * Full blink period of the main button glow; GlowAnimationTask flips the glow every half of it,
   * that is every 500 ms.
   */
  private static final int GLOW_ANIMATION_TIME_MS = 1000;

  /**
   * Duration of BackFadeAnimation; it is also one term of the 1300 ms wait in
   * setRecordingState(STOPPED) before the panel reopens.
   */
  private static final int BACK_FADE_ANIMATION_TIME_MS = 500;

  /**
   * Duration of SlideOutAnimation, and the third term of that 1300 ms wait (500 + 500 + 300).
   */
  private static final int LAYOUT_ANIMATION_TIME_MS = 300;

  /**
   * Duration of the LOCAL/LIVE squash-and-swap run by StorageSwitchAnimation.
   */
  private static final long STORAGE_TYPE_ANIMATION_TIME_MS = 500;

  private static final long STORAGE_TYPE_ANIMATION_DELAY_MS = 200;

  /**
   * Expanded x of the button group in dp, converted to pixels in initControls; 0 leaves the group
   * at its layout position once expanded.
   */
  private static final int LAYOUT_ANIMATION_RIGHTMOST_POS_DP = 0;

  /**
   * Collapsed x of the button group: 260 dp to the left of the expanded position, converted to
   * pixels in initControls.
   */
  private static final int LAYOUT_ANIMATION_LEFTMOST_POS_DP = -260;

  /**
   * Wait before the slide starts when collapsing, so the back fade, which starts without this
   * wait, runs first.
   */
  private static final int SLIDE_ANIMATION_DELAY_MS = 700;

  /**
   * Wait before the back fade starts when expanding, so the slide leads and the fade follows.
   */
  private static final int FADE_ANIMATION_DELAY_MS = 500;

  private static final int MENU_MARGIN_DP = 8;

  private static final int MENU_SUBITEM_MARGIN_LEFT = 32;

  private static final int MENU_GROUP_INDICATOR_SIZE = 32;

  /**
   * Duration of SignupCompleteAnimation; setSignupCompleteState returns it so callers start their
   * own animations after it.
   */
  private static final long SIGNUP_COMPLETE_ANIMATION_TIME_MS = 200;

  /**
   * Delay in ms before snapMainButtonDirection moves the main frame sideways after a drag ends.
   */
  private static final int SNAP_DELAY_TIMER = 70;

  /**
   * Direction codes for snapMainButtonDirection; any value other than SNAP_DIRECTION_LEFT is
   * handled as a right snap.
   */
  private static final int SNAP_DIRECTION_LEFT = 1;
  private static final int SNAP_DIRECTION_RIGHT = 2;
  /**
   * Delay in ms before the notification area is adjusted or refreshed after a layout change, so it
   * reads the window position and size after the change is applied.
   */
  private static final int DELAY_WINDOWS_REDRAWING = 50;


  /**
   * Main interface to UI controller.
   */
  public interface ControlsMainController {
    /**
     * The do* methods return true when the controller accepted the request, and callers change the
     * view state only then: for example onRecordButtonClick sets STARTING only when
     * doStartRecording returns true, and forces STOPPED otherwise.
     */
    public boolean doStartRecording();
    public boolean doStopRecording();
    public boolean doPauseRecording();
    public boolean doResumeRecording();
    public boolean doStopRecordingAndQuit();
    public void quit();
    public boolean hideControlsView();
    public void makeControlsVisible();
    public ScreenRecorder.Settings getRecorderSettings();
    public void showAlertOkCancel(int titleResId, int messageResId, int iconResId, AlertViewListener listener);
    public void showAlertOk(int titleResId, int messageResId, int iconResId, AlertViewListener listener);
    public void showAlertYesNo(int titleResId, int messageResId, int iconResId, AlertViewListener listener);
    public boolean showViewFinder();
    public boolean hideViewFinder();
    public void hideNotificationArea();
    public void showNotificationArea();
    public void showViewFinderControls(boolean visible);
    public boolean mute(boolean on);
    public void loadSettings();
    public void saveSettings();
    public Handler getUiHandler();

    /**
     * Asynchronous calls: the outcome arrives through IAsyncResultListener.onResult, and the
     * callers here move back to the UI thread with postToUiThreadQueue or a Handler before
     * touching any view.
     */
    public void doSetVideoQualityProfileId(int profileId, IAsyncResultListener completionListener);
    public void doSetBroadcastTitle(String title, IAsyncResultListener completionListener);
    public void doSetStreamPrivacy(int privacy, IAsyncResultListener completionListener);

    public void doCreateBroadcastSession(StreamingType streamingType, IAsyncResultListener completionListener);
    public void doCloseBroadcastSessions(IAsyncResultListener completionListener);
    public void doAuthorize(StreamingType streamingType, IAsyncResultListener completionListener);
    public void doLogout(StreamingType streamingType, IAsyncResultListener completionListener);
    /**
     * Called in a loop from the StreamViewersUpdateTask thread, not from the UI thread.
     */
    public int getStreamViewersCount();
    public void setNotificationText(String text);
    public void setStorageType(StorageType storageType);
    public StorageType getStorageType();
    public String getStreamingShareTitle();
    public String getStreamingShareUrl();
    public void setStreamingType(StreamingType streamingType);
    public StreamingType getStreamingType();
    public PublishingState getPublishingState();
  }

  /**
   * Recording state.
   */
  public enum RecordingState {
    /**
     * STOPPED, STARTED, PAUSED and ERROR are the states the click handlers act on; STARTING,
     * STOPPING, PAUSING and RESUMING are set while waiting for the recorder, and RESUMED is
     * rewritten to STARTED inside setRecordingState, so it never persists.
     */
    STOPPED,
    STARTING,
    STARTED,
    STOPPING,
    ERROR,
    RESUMING,
    RESUMED,
    PAUSING,
    PAUSED
  };

  /**
   * View Finder visibility state.
   */
  public enum ViewFinderVisState {
    INVISIBLE,
    VISIBLE
  };

  /**
   * Options Menu visibility state.
   */
  public enum OptionsMenuVisState {
    INVISIBLE,
    VISIBLE
  }

  /**
   * Layout animation state.
   */
  public enum LayoutAnimationState {
    STARTED,
    STOPPED
  }

  /**
   * Mute state.
   */
  public enum MuteState {
    UNMUTED,
    MUTED
  };

  /**
   * Broadcast creation state for Accounts list.
   */
  public enum BroadcastState {
    NONE,
    CREATING,
    CREATED
  }

  /**
   * Signup complete state.
   */
  public enum SignupCompleteState {
    NONE,
    PORTRAIT,
    LANDSCAPE
  }


  // Buttons which files inside the MAIN view itself.
  private ReflectionButton mButtonMain = null;
  private ReflectionButton mButtonRec = null;
  private ReflectionButton mButtonMute = null;
  private ReflectionButton mButtonSettings = null;
  private ReflectionButton mButtonPause = null;
  private ReflectionButton mButtonViewFinder = null;
  private Button mButtonShare = null;
  private ViewGroup mButtonShareArea;

  private Button mButtonClose = null;
  private ViewGroup mButtonCloseArea;
  private TextView mButtonStreamingLocal = null;
  private TextView mButtonStreamingLive = null;

  // Main's button backgrounds.
  private ImageView mMainButtonBackImageView = null;
  private ImageView mMainButtonBackGlowImageView = null;
  /**
   * Blinks the glow image while recording; created in initControls, so setRecordingState must not
   * reach a branch that uses it before that.
   */
  private GlowAnimationTask mMainButtonGlowAnimationTask;

  /**
   * Volatile because StreamViewersUpdateTask and TimeUpdateTask read it; the writes happen in
   * setRecordingState, which runs from click handlers and posted recorder callbacks.
   */
  private volatile RecordingState mRecordingState = RecordingState.STOPPED;
  private volatile ViewFinderVisState mVFVisState = ViewFinderVisState.INVISIBLE;
  /**
   * STARTED blocks every click handler. SlideOutAnimation.beginAnimation and a pending remote menu
   * change set it; the end of the slide or the menu coming back clears it.
   */
  private volatile LayoutAnimationState mLoAnimationState = LayoutAnimationState.STOPPED;
  /**
   * Starts as MUTED to match the mute_icon_active icon set in initControls; it only changes after
   * the controller's mute() returns true.
   */
  private volatile MuteState mMuteState = MuteState.MUTED;
  private volatile BroadcastState mBcastState = BroadcastState.NONE;
  /**
   * NONE, or the orientation in which the signup-complete indication is shown; changing it starts
   * SignupCompleteAnimation, which reads this value to decide between showing and hiding.
   */
  private volatile SignupCompleteState mSignupComplete = SignupCompleteState.NONE;
  /**
   * Whether mOptMenu is currently attached to mMainFrameLayout; removeOptionsMenu only schedules a
   * view removal when this is VISIBLE, and attaching happens only from INVISIBLE.
   */
  private OptionsMenuVisState mOptMenuVisState = OptionsMenuVisState.INVISIBLE;
  private ViewGroup mMainLayout = null;
  /**
   * Backplate drawable of the main layout; mutate() in initControls gives it its own state, so the
   * alpha set by BackFadeAnimation does not change other users of the same resource.
   */
  private Drawable  mMainLayoutBackImg = null;
  private LayoutInflater mInflater = null;
  private LinearLayout mButtonsGroup = null;
  private LinearLayout mButtonsGroupFrame = null;
  private ViewGroup mTopButtonsGroupFrame = null;
  private LinearLayout mOptMenu = null;
  private OptionsMenuItem mOptMenuVideoQuality = null;
  private ViewGroup mMainFrameLayout = null;
  /**
   * Main frame padding read from the layout's left padding and used for all four sides;
   * SlideOutAnimation adds it when expanding and removes it when collapsing, moving the window by
   * the same amount so the contents stay in place.
   */
  private int mMainFramePadding = 0;
  private ViewGroup mMiddleGroupFrame = null;
  /**
   * Top margin of the middle group from the layout, its offset when the panel is shown;
   * BackFadeAnimation moves the group between mMiddleGroupTopMin and mMiddleGroupTopMin plus this
   * value.
   */
  private int mMiddleGroupTopMax = 0;
  /**
   * Top padding of the main frame, which is the top of the middle group while the back plate is
   * hidden.
   */
  private int mMiddleGroupTopMin = 0;
  private int mMiddleGroupHeight = 0;

  private SimpleOptionsMenuAdapter mSimpleOptMenuAdapter = null;
  private TextView mTxtRecordingTime = null;
  private ProgressBar mPbStarting = null;
  /**
   * Indexed by the number of visible buttons in the slide group; loadSlideButtonGroupBackgrounds
   * fills slots 2 to 4 and showSlideButtonGroupBackground picks slot 3 or 4.
   */
  private Drawable[] mSlideBackImgs = new Drawable[5];
  /**
   * Set when AddAccountActivity reports a new account; processBroadcastCreateCompleted uses it to
   * show the signup-complete indication and then clears it on every result, success or failure.
   */
  private boolean mIsNewAccountCreated = false;

  private ControlsMainController mRecorderController = null;
  /**
   * While true, showing or hiding the panel also runs BackFadeAnimation; STARTED sets it false so
   * the panel toggles without the back plate during a recording, and STOPPED and ERROR set it true
   * again.
   */
  private boolean mBackFadeVisible = true;

  private SlideOutAnimation mSlideOutAnimation = null;
  private BackFadeAnimation mBackFadeAnimation = null;
  private StorageSwitchAnimation mStorageSwitchAnimation = null;
  private SignupCompleteAnimation mSignupCompleteAnimation = null;

  private TextView mTxtChatMsgCount;
  private ViewGroup mChatMessagesSmallView;
  private TextView mTxtViewersCount;

  /**
   * One reusable Runnable whose reposting is the clock; removeCallbacks on this instance stops the
   * timer.
   */
  private TimeUpdateTask mTimeUpdateTask = null;

  /**
   * The polling loop keeps running only while this field holds its own thread, so setting it to
   * null or to a newer thread ends an older loop after its current wait.
   */
  private Thread mStreamViewersUpdateTaskThread = null;
  private boolean mCanReflect = true;

  private ViewGroup mLiveViewers;

  private ViewGroup mSignupCompleteTop;
  private ViewGroup mSignupCompleteMiddle;
  private ImageView mSignupCompleteHorArrow;
  private ImageView mSignupCompleteTopArrow;
  /**
   * Chat history handed to ChatView in initControls; appended in onChatMessage and emptied when a
   * stream starts with no unread messages.
   */
  private Vector<ChatMessage> mMessages = new Vector<ChatMessage>();
  /**
   * Unread message count shown in mTxtChatMsgCount; reset to 0 when the full chat view closes.
   */
  private int mNewChatMessagesCnt = 0;
  private ChatView mChatMessagesFullView = null;
  private IChatViewListener mChatMessagesViewListener = null;

  private ProgressBar mPbMenuLoad;

  /**
   * The camera lag Runnable that is currently allowed to fire; replacing or nulling this field
   * makes an already posted instance do nothing when it runs.
   */
  private Runnable mCamLagNotifyTask = null;
  /**
   * 5 * 60 * 1000 = 300000 ms after the viewfinder becomes visible.
   */
  private long CAMERA_LAG_NOTIFY_DELAY = 5 * 60 * 1000; // 5 min after camera start

  private NotificationArea mNotificationArea;
  // User settings
  private Settings mSettings = new Settings();


  /**
   * Settings handling class.
   */
  public class Settings {
    /**
     * Keys in the SharedPreferences passed to load and save; the four values always travel
     * together.
     */
    private static final String PREF_NAME_LEFT = "mainview.left";
    private static final String PREF_NAME_TOP = "mainview.top";
    private static final String PREF_NAME_SHOW_CHAT_TOAST = "mainview.show_chat_toast";
    private static final String PREF_NAME_CAMERA_LAG_TOAST_CNT = "mainview.show_cam_lag_toast";
    /**
     * The camera lag toast is shown at most three times in total, since the counter is saved with
     * the other settings and read back on load.
     */
    private static final int MAX_CAMERA_LAG_SHOW_CNT = 3;

    /**
     * Position kept as fractions of the display size rather than pixels, so a saved position maps
     * onto the current display size when it is read back.
     */
    private float mLeft = 0;
    private float mTop = 0;
    private boolean mShowChatToast = true;
    private int mCameraLagToastShowCnt = 0;

    public Settings() {
    }

    /**
     * Missing keys fall back to 0, 0, false and 0; a null prefs leaves the current values
     * untouched.
     */
    public void load(SharedPreferences prefs) {
      if (prefs != null) {
        mLeft = prefs.getFloat(PREF_NAME_LEFT, 0);
        mTop = prefs.getFloat(PREF_NAME_TOP, 0);
        mShowChatToast = prefs.getBoolean(PREF_NAME_SHOW_CHAT_TOAST, false);
        mCameraLagToastShowCnt = prefs.getInt(PREF_NAME_CAMERA_LAG_TOAST_CNT, 0);
      }
    }

    /**
     * All four values go into one editor that is committed on a new thread, so save returns before
     * the write finishes; a null prefs or editor saves nothing.
     */
    public void save(SharedPreferences prefs) {
      if (prefs != null) {
        final SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putFloat(PREF_NAME_LEFT, mLeft);
          edit.putFloat(PREF_NAME_TOP, mTop);
          edit.putBoolean(PREF_NAME_SHOW_CHAT_TOAST, mShowChatToast);
          edit.putInt(PREF_NAME_CAMERA_LAG_TOAST_CNT, mCameraLagToastShowCnt);
          new Thread(new Runnable() {
            public void run() {
              edit.commit();
            }
          }).start();
        }
      }
    }

    /**
     * Converts the stored fraction back to pixels: 0.25 on a 1080 px wide display gives 270.
     * Returns 0 when the display width is 0 or less.
     */
    public int getLeft() {
      int res = 0;
      Point displaySize = getDisplaySize();
      if (displaySize.x > 0) {
        res = (int)(displaySize.x*mLeft);
      }
      return res;
    }

    /**
     * Same conversion for the vertical axis: 0.5 on a 1920 px tall display gives 960, and 0 when
     * the height is not positive.
     */
    public int getTop() {
      int res = 0;
      Point displaySize = getDisplaySize();
      if (displaySize.y > 0) {
        res = (int)(displaySize.y*mTop);
      }
      return res;
    }

    /**
     * Inverse of getLeft and getTop: x = 540 on a 1080 px display stores 0.5. An axis whose
     * display size is not positive keeps its previous fraction.
     */
    public void setAreaPosition(int x, int y) {
      Point displaySize = getDisplaySize();
      if (displaySize.x > 0) {
        mLeft = (float)x / (float)displaySize.x;
      }
      if (displaySize.y > 0) {
        mTop = (float)y / (float)displaySize.y;
      }
    }

    public void setShowChatToast(boolean enableToast) {
      mShowChatToast = enableToast;
    }

    public boolean showChatToast() {
      return mShowChatToast;
    }

    /**
     * True while the saved counter is below MAX_CAMERA_LAG_SHOW_CNT, so counts 0, 1 and 2 allow
     * another toast and 3 stops them.
     */
    public boolean canShowCameraLagToast() {
      return (mCameraLagToastShowCnt < MAX_CAMERA_LAG_SHOW_CNT);
    }

    public void increaseCameraLagToastShowCnt() {
      mCameraLagToastShowCnt++;
    }
  }

  /**
   * Options Menu item class.
   */
  private abstract class OptionsMenuItem {
    private String mLabel = "";
    private String mDescription = "";
    private Vector<OptionsMenuItem> mChildItems = new Vector<OptionsMenuItem>();
    /**
     * When true, ListItemListenerWrk ignores clicks on the row and SimpleOptionsMenuAdapter shows
     * the lock icon on it.
     */
    private boolean mIsLocked;

    public OptionsMenuItem(int labelResourceID) {
      mLabel = getResources().getString(labelResourceID);
    };

    public OptionsMenuItem(int labelResourceID, int descriptionResourceID) {
      mLabel = getResources().getString(labelResourceID);
      mDescription = getResources().getString(descriptionResourceID);
    };

    public OptionsMenuItem(String label) {
      mLabel = label;
    };

    /**
     * Runs on a list click unless the item is locked; each anonymous subclass opens its own popup
     * here.
     */
    public abstract void onMenuItemClick();

    /**
     * Default value text is empty; subclasses override it to show the current setting on the right
     * of the row.
     */
    public String onGetMenuItemValue() {
      return "";
    }

    public String getLabel() {
      return mLabel;
    }

    /**
     * Computed on each call, so a row built by the adapter always shows the setting as it is at
     * that moment.
     */
    public String getValue() {
      return onGetMenuItemValue();
    }

    public int addChildItem(OptionsMenuItem childItem) {
      mChildItems.add(childItem);
      return (mChildItems.size() - 1);
    }

    public int getChildCount() {
      return mChildItems.size();
    }

    public OptionsMenuItem getChildAt(int location) {
      OptionsMenuItem childItem = null;
      if ((location >= 0) && (location < mChildItems.size())) {
        childItem = mChildItems.get(location);
      }
      return childItem;
    }

    public String getDescription() {
      return mDescription;
    }

    public int getMinDesiredWidth(TextView txtLabel, TextView txtValue, TextView txtdescription, boolean isMainMenuItem) {
      int minDesiredWidth = 0;
      Rect bounds = new Rect();
      if (isMainMenuItem) {
        if (txtLabel != null) {
          Paint textPaint = txtLabel.getPaint();
          textPaint.getTextBounds(getLabel(), 0, getLabel().length(), bounds);
          minDesiredWidth = minDesiredWidth + bounds.width();
        }
        if (txtValue != null) {
          Paint textPaint = txtValue.getPaint();
          textPaint.getTextBounds(getValue(), 0, getValue().length(), bounds);
          minDesiredWidth = minDesiredWidth + bounds.width();
        }
        minDesiredWidth += getPixelsFromDips(MENU_MARGIN_DP)*4 + MENU_GROUP_INDICATOR_SIZE;
      } else {
        int labelLen = 0;
        if (txtLabel != null) {
          Paint textPaint = txtLabel.getPaint();
          textPaint.getTextBounds(getLabel(), 0, getLabel().length(), bounds);
          labelLen = bounds.width();
        }
        int descLen = 0;
        if (txtdescription != null) {
          Paint textDesc = txtdescription.getPaint();
          textDesc.getTextBounds(getDescription(), 0, getDescription().length(), bounds);
          descLen = bounds.width();
        }
        minDesiredWidth = Math.max(labelLen, descLen) + getPixelsFromDips(MENU_MARGIN_DP)*2 +
            MENU_SUBITEM_MARGIN_LEFT;
      }
      return minDesiredWidth;
    }

    public void setLocked(boolean locked) {
      mIsLocked = locked;
    }

    public boolean isLocked() {
      return mIsLocked;
    }
  }

  /**
   * Options Menu adapter class.
   */
  private class SimpleOptionsMenuAdapter extends BaseAdapter {
    /**
     * Rows in display order; a list position is the Vector index, which getItemId also returns as
     * the id.
     */
    private Vector<OptionsMenuItem> mMenuItems = new Vector<OptionsMenuItem>();

    public SimpleOptionsMenuAdapter()
    {
    }

    /**
     * Appends the item and returns its index, which is its list position.
     */
    public int addMenuItem(OptionsMenuItem newMenuItem) {
      mMenuItems.add(newMenuItem);
      return (mMenuItems.size() - 1);
    }

    @Override
    public int getCount() {
      return mMenuItems.size();
    }

    /**
     * Positions outside 0..size-1 give null, which ListItemListenerWrk checks before using the
     * item.
     */
    @Override
    public Object getItem(int position) {
      OptionsMenuItem menuItem = null;
      if ((mMenuItems != null) &&
          (position >= 0) && (position < mMenuItems.size())) {
        menuItem = mMenuItems.elementAt(position);
      }
      return menuItem;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Inflates a new options_menu_item row on each call and fills it from the item at position:
     * the lock icon is visible only for locked items, the label goes on the left and getValue() on
     * the right.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View resultView = mInflater.inflate(R.layout.options_menu_item, null);

      if (resultView != null) {
        OptionsMenuItem menuItem = null;
        if ((mMenuItems != null) &&
            (position >= 0) && (position < mMenuItems.size())) {
          menuItem = mMenuItems.get(position);
        }
        if (menuItem != null) {
          ImageView imgLock = (ImageView) resultView.findViewById(R.id.lock_icon);
          if (imgLock != null) {
            if (menuItem.isLocked()) {
              imgLock.setVisibility(View.VISIBLE);
            } else {
              imgLock.setVisibility(View.GONE);
            }
          }
          TextView txtLabel = (TextView) resultView.findViewById(R.id.textview_vq_label);
          TextView txtValue = (TextView) resultView.findViewById(R.id.textview_vq_value);
          txtLabel.setText(menuItem.getLabel());
          txtValue.setText(menuItem.getValue());
        }
      }
      return resultView;
    }
  }

  // Private runnable object for top indicator's time updates
  private class TimeUpdateTask implements Runnable {
    // Session played time - in ms
    private long mPlayedTime = 0;
    /**
     * Monotonic time in ms (System.nanoTime divided by 1000000) of the last accounting step; only
     * time after it is added to mPlayedTime.
     */
    private long mLastTimeStamp = 0;
    // Session time string
    private StringBuilder mElapsedTimeTxt = new StringBuilder("00:00:00");
    /**
     * While true, run adds no time and leaves the text alone, so the paused display is not
     * overwritten by the clock.
     */
    private boolean mPaused = false;
    private TextView mTextToUpdate = null;

    public TimeUpdateTask() {
    }

    /**
     * Resets the clock; a new recording passes 0 played time and the start instant, so the count
     * begins at 00:00:00.
     */
    public void setParams(long playedTime, long lastResumeTime, TextView tvToUpdate) {
      mPlayedTime = playedTime;
      mLastTimeStamp = lastResumeTime;
      mTextToUpdate = tvToUpdate;
    }

    /**
     * Resets the reference instant on both pause and resume, so the paused span is never added:
     * pausing at 10 s and resuming 30 s later continues from 10 s.
     */
    public void setPaused(boolean pause) {
      mLastTimeStamp = System.nanoTime() / 1000000;
      mPaused = pause;
    }

    /**
     * Adds the time since the last step, formats it and reposts itself for running states.
     * Example: 3723500 ms gives 3723 s, that is 3 s, 62 min, which is 2 min past 1 h, so the text
     * becomes 01:02:03.
     */
    @Override
    public void run() {
      // Current time expressed in ms
      long lCurTimeMs = System.nanoTime() / 1000000;

      if (!mPaused) {
        mPlayedTime += (lCurTimeMs - mLastTimeStamp);
        mLastTimeStamp = lCurTimeMs;

        // Estimate current time value in seconds & convert it to HH:MM:SS time String format
        long lElapsedTime = mPlayedTime / 1000; // In seconds
        long lElapsedTimeSec = lElapsedTime % 60;
        long lElapsedTimeSecHi = lElapsedTimeSec / 10;
        long lElapsedTimeSecLo = lElapsedTimeSec % 10;
        lElapsedTime /= 60; // In minutes
        long lElapsedTimeMin = lElapsedTime % 60;
        long lElapsedTimeMinHi = lElapsedTimeMin / 10;
        long lElapsedTimeMinLo = lElapsedTimeMin % 10;
        lElapsedTime /= 60; // In hours
        long lElapsedTimeHour = lElapsedTime;
        long lElapsedTimeHourHi = lElapsedTimeHour / 10;
        long lElapsedTimeHourLo = lElapsedTimeHour % 10;
        // Each digit is written as an offset from '0' into the fixed positions 0, 1, 3, 4, 6 and
        // 7, so the colons are never touched; with two hour digits the display covers up to
        // 99:59:59.
        mElapsedTimeTxt.setCharAt(0, (char)('0'+lElapsedTimeHourHi));
        mElapsedTimeTxt.setCharAt(1, (char)('0'+lElapsedTimeHourLo));
        mElapsedTimeTxt.setCharAt(3, (char)('0'+lElapsedTimeMinHi));
        mElapsedTimeTxt.setCharAt(4, (char)('0'+lElapsedTimeMinLo));
        mElapsedTimeTxt.setCharAt(6, (char)('0'+lElapsedTimeSecHi));
        mElapsedTimeTxt.setCharAt(7, (char)('0'+lElapsedTimeSecLo));

        // Update top indicator's text field
        if (mTextToUpdate != null) {
          mTextToUpdate.setText(mElapsedTimeTxt);
        }
      }
      // Place the next call in 1 sec interval
      if (getHandler() != null) {
        // Paused states show the paused label and do not repost, which ends the chain until
        // setRecordingState(RESUMED) posts the task again; running states repost, and STOPPED,
        // STOPPING and ERROR end the chain.
        switch (mRecordingState) {
          case PAUSING:
          case PAUSED:
            mTextToUpdate.setText(R.string.streaming_paused);
            break;
          case STARTING:
          case STARTED:
          case RESUMING:
          case RESUMED:
            // The delay subtracts the time this run took, so a run that took 3 ms reposts after
            // 997 ms and ticks stay close to one second apart.
            getHandler().postDelayed(mTimeUpdateTask,
                                     TIME_UPDATE_INTERVAL - ((System.nanoTime() / 1000000) - lCurTimeMs));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Click handler for an options ListView: looks the row up through the list's current adapter at
   * click time and runs the item unless it is locked; a null adapter or item does nothing.
   */
  private class ListItemListenerWrk implements AdapterView.OnItemClickListener {
    private ListView mParent;

    public ListItemListenerWrk(ListView parent) {
      mParent = parent;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int indexInAdapter, long id) {
      ListAdapter mainOptListAdapter = mParent.getAdapter();
      if (mainOptListAdapter != null) {
        OptionsMenuItem menuItem = (OptionsMenuItem)mainOptListAdapter.getItem(indexInAdapter);
        if (menuItem != null) {
          if (!menuItem.isLocked()) {
            menuItem.onMenuItemClick();
          }
        }
      }
    }
  }

  /**
   * Animation utility class for black background fade in/out.
   */
  public class BackFadeAnimation extends AbstractUiAnimation {
    /**
     * True makes the back plate and top controls go from transparent to opaque while the middle
     * group slides down, which is used when the panel shows; false runs the reverse for hiding.
     */
    private boolean mIsFadeOut = true;

    @Override
    protected void onStart() {
      // For the showing direction the areas hidden by a previous hide are made visible and the
      // middle group's top margin restored before the first frame, starting from a transparent
      // back plate.
      if (mIsFadeOut) {
        mMainLayoutBackImg.setAlpha(0);
        mButtonCloseArea.setVisibility(View.VISIBLE);
        mButtonShareArea.setVisibility(View.VISIBLE);
        mTopButtonsGroupFrame.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lo = (RelativeLayout.LayoutParams)mMiddleGroupFrame.getLayoutParams();
        lo.topMargin = mMiddleGroupTopMax;
        mMiddleGroupFrame.setLayoutParams(lo);
      } else {
        mMainLayoutBackImg.setAlpha(255);
      }
    }

    /**
     * Both directions apply one coefficient to alpha, vertical scale and the middle group's
     * position. Example: mMiddleGroupTopMin = 10, mMiddleGroupTopMax = 40 and a coefficient of 0.5
     * put the group top at 10 + 40 * 0.5 = 30, with the bottom at that top plus the current
     * height.
     */
    @Override
    protected void onTransformationProgress(float interpolatedTime) {
      float backFadeKoeff = 0;
      float deltaY = mMiddleGroupTopMax;
      if (mIsFadeOut) {
        backFadeKoeff = getBackgroundFadeInKoefficient(interpolatedTime);
        mMainLayoutBackImg.setAlpha((int)(255*backFadeKoeff));
        mButtonCloseArea.setAlpha(backFadeKoeff);
        mButtonShareArea.setAlpha(backFadeKoeff);
        mTopButtonsGroupFrame.setAlpha(backFadeKoeff);
        mTopButtonsGroupFrame.setScaleY(backFadeKoeff);
        mButtonShare.setScaleY(backFadeKoeff);
        mMiddleGroupFrame.setTop((int)(mMiddleGroupTopMin + deltaY*backFadeKoeff));
        mMiddleGroupFrame.setBottom((int)(mMiddleGroupTopMin + deltaY*backFadeKoeff) + mMiddleGroupFrame.getHeight());
      } else {
        backFadeKoeff = getBackgroundFadeOutKoefficient(interpolatedTime);
        mMainLayoutBackImg.setAlpha((int)(255*backFadeKoeff));
        mButtonCloseArea.setAlpha(backFadeKoeff);
        mButtonShareArea.setAlpha(backFadeKoeff);
        mTopButtonsGroupFrame.setAlpha(backFadeKoeff);
        mTopButtonsGroupFrame.setScaleY(backFadeKoeff);
        mButtonShare.setScaleY(backFadeKoeff);
        mMiddleGroupFrame.setTop((int)(mMiddleGroupTopMin + deltaY*backFadeKoeff));
        mMiddleGroupFrame.setBottom((int)(mMiddleGroupTopMin + deltaY*backFadeKoeff) + mMiddleGroupFrame.getHeight());
      }
    }

    /**
     * Sets exact end values, since the last progress frame may not land on 0 or 1. After hiding it
     * also collapses the top group to GONE and zeroes the middle group's top margin, so the layout
     * shrinks; the final requestLayout applies these changes.
     */
    @Override
    protected void onTransformationComplete() {
      if (mIsFadeOut) {
        mMainLayoutBackImg.setAlpha(255);
        mButtonCloseArea.setAlpha(1.0f);
        mButtonShareArea.setAlpha(1.0f);
        mTopButtonsGroupFrame.setAlpha(1.0f);
        mTopButtonsGroupFrame.setScaleY(1.0f);
        mButtonShare.setScaleY(1.0f);
      } else {
        mMainLayoutBackImg.setAlpha(0);
        mButtonCloseArea.setAlpha(0.0f);
        mButtonShareArea.setAlpha(0.0f);
        mTopButtonsGroupFrame.setAlpha(0.0f);
        mTopButtonsGroupFrame.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lo = (RelativeLayout.LayoutParams)mMiddleGroupFrame.getLayoutParams();
        lo.topMargin = 0;
        mMiddleGroupFrame.setLayoutParams(lo);
        mTopButtonsGroupFrame.setScaleY(0);
        mButtonShare.setScaleY(0);
      }
      mMainLayout.requestLayout();
    }

    /**
     * Stores the direction and duration, then lets AbstractUiAnimation schedule the run after
     * delayMs.
     */
    public void beginAnimation(boolean isFadeOut, long delayMs, View parentView) {
      mIsFadeOut = isFadeOut;
      setDuration(BACK_FADE_ANIMATION_TIME_MS);
      super.beginAnimation(delayMs, parentView);
    }

    // in: 0..1 | out 0..1
    private float getBackgroundFadeInKoefficient(float interpolatedTime) {
      return interpolatedTime;
    }

    // in: 0..1 | out 1..0
    private float getBackgroundFadeOutKoefficient(float interpolatedTime) {
      return (1.0f - interpolatedTime);
    }
  }

  /**
   * Animation utility class for the signup complete indication.
   */
  public class SignupCompleteAnimation extends AbstractUiAnimation {
    private float mInterpolatedTimePrev = 0.0f;
    /**
     * Volatile because onMeasure reads it; true from onStart until onTransformationComplete.
     */
    private volatile boolean mIsAnimationInProgress = false;
    /**
     * Window position when showing begins, the start point of the slide towards the screen centre.
     */
    private Point mCurLayoutPos;
    private Point layoutMoveDelta;

    /**
     * Only when showing: builds the options menu first, then makes menu and indication parts
     * transparent and flat so the progress frames can grow them; in LANDSCAPE the menu is squashed
     * horizontally, in PORTRAIT vertically. When hiding, only the horizontal arrow is hidden here.
     */
    @Override
    protected void onStart() {
      mIsAnimationInProgress = true;
      mSignupCompleteHorArrow.setVisibility(View.GONE);
      if (mSignupComplete != SignupCompleteState.NONE) {
        mCurLayoutPos = getLayoutPosition();
        showOptionsMenuAndUpdateState(true);
        mOptMenu.setAlpha(0);
        if ((mSignupComplete == SignupCompleteState.LANDSCAPE) ||
            (mSignupComplete == SignupCompleteState.LANDSCAPE)) {
          mOptMenu.setScaleX(0);
        } else if ((mSignupComplete == SignupCompleteState.PORTRAIT) ||
                   (mSignupComplete == SignupCompleteState.PORTRAIT)){
          mOptMenu.setScaleY(0);
        }
        mSignupCompleteHorArrow.setAlpha(0);
        mSignupCompleteTopArrow.setAlpha(0);
        mSignupCompleteTop.setAlpha(0);
        mSignupCompleteMiddle.setAlpha(0);
        mSignupCompleteHorArrow.setScaleY(0);
        mSignupCompleteTopArrow.setScaleY(0);
        mSignupCompleteTop.setScaleY(0);
        mSignupCompleteMiddle.setScaleY(0);

        switch (mSignupComplete) {
          case PORTRAIT: {
            // nothing to do now =)
            break;
          }
          case LANDSCAPE: {
            mSignupCompleteHorArrow.setVisibility(View.VISIBLE);
            break;
          }
        }
        mTopButtonsGroupFrame.setVisibility(View.GONE);
        mSignupCompleteTop.setVisibility(View.VISIBLE);
        mSignupCompleteMiddle.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Snaps to the end state. LANDSCAPE has no break and runs into PORTRAIT, so after showing its
     * horizontal arrow it also applies every portrait setting, ending with the window and main
     * layout at MATCH_PARENT and the main layout moved down by signup_complete_top_margin. NONE
     * hides the indication and menu and shrinks the window back to WRAP_CONTENT.
     */
    @Override
    protected void onTransformationComplete() {
      mIsAnimationInProgress = false;
      // set all indicators to be visible / intermediate state reset
      switch (mSignupComplete) {
        case LANDSCAPE: {
          mSignupCompleteHorArrow.setAlpha(1.0f);
          mSignupCompleteHorArrow.setVisibility(View.VISIBLE);
          mSignupCompleteHorArrow.setScaleY(1.0f);
        }
        case PORTRAIT: {
          mSignupCompleteTopArrow.setAlpha(1.0f);
          mSignupCompleteTopArrow.setVisibility(View.VISIBLE);
          mSignupCompleteTopArrow.setScaleY(1.0f);
          mSignupCompleteTop.setAlpha(1.0f);
          mSignupCompleteMiddle.setAlpha(1.0f);
          mSignupCompleteTop.setScaleY(1.0f);
          mSignupCompleteMiddle.setScaleY(1.0f);

          mTopButtonsGroupFrame.setVisibility(View.GONE);
          mSignupCompleteTop.setVisibility(View.VISIBLE);
          mSignupCompleteMiddle.setVisibility(View.VISIBLE);
          if (mOptMenu != null) {
            mOptMenu.setAlpha(1.0f);          
            mOptMenu.setScaleX(1.0f);
            mOptMenu.setScaleY(1.0f);
          }

          setLayoutSize(new Point(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          AbsoluteLayout.LayoutParams mainFrameParams = (AbsoluteLayout.LayoutParams)mMainLayout.getLayoutParams();
          mainFrameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
          mainFrameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
          mainFrameParams.y = getResources().getDimensionPixelSize(R.dimen.signup_complete_top_margin);
          mMainLayout.setLayoutParams(mainFrameParams);
          break;
        }
        case NONE: {
          mTopButtonsGroupFrame.setVisibility(View.VISIBLE);
          mSignupCompleteTop.setVisibility(View.GONE);
          mSignupCompleteMiddle.setVisibility(View.GONE);
          mSignupCompleteHorArrow.setVisibility(View.GONE);
          mSignupCompleteTopArrow.setVisibility(View.GONE);

          // switch off the options menu
          showOptionsMenuAndUpdateState(false);

          // Resize and reposition the window without window animation
          enableWindowAnimation(false);
          // Current on-screen position of the main frame, used so the shrunken window is placed
          // where the frame is now.
          int[] pos = new int[2];
          mMainFrameLayout.getLocationOnScreen(pos);
          Point controlsPos = new Point(pos[0], pos[1]);
          setLayoutSize(new Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          updateLayoutPosition(controlsPos);
          enableWindowAnimation(true);

          AbsoluteLayout.LayoutParams mainFrameParams = (AbsoluteLayout.LayoutParams)mMainLayout.getLayoutParams();
          mainFrameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
          mainFrameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          mainFrameParams.y = 0;
          mMainLayout.setLayoutParams(mainFrameParams);
          break;
        }
      }
      requestLayout();
    }

    /**
     * Showing: the coefficient grows from 0 to 1 and the window moves from mCurLayoutPos towards
     * the centred position by that fraction, so a start x of 100 and a centred x of 300 give x =
     * 200 at 0.5. Hiding: the coefficient falls from 1 to 0 and the window does not move.
     */
    @Override
    protected void onTransformationProgress(float interpolatedTime) {
      float fadeKoeff = 0;
      if (mSignupComplete == SignupCompleteState.NONE) {
        fadeKoeff = getHideCoefficient(interpolatedTime);
      } else {
        fadeKoeff = getShowCoefficient(interpolatedTime);
        // getCenteredInScreenPos also calls updateLayoutPosition with the centre before the
        // interpolated position below is applied to the same window.
        Point centeredPos = getCenteredInScreenPos();
        if (centeredPos != null) {
          layoutMoveDelta = new Point(centeredPos.x - mCurLayoutPos.x, centeredPos.y - mCurLayoutPos.y);
        }
        if (mCurLayoutPos != null  && layoutMoveDelta != null) {
          Point newLayoutPos = new Point(mCurLayoutPos.x +(int)(layoutMoveDelta.x*fadeKoeff),
                                         mCurLayoutPos.y +(int)(layoutMoveDelta.y*fadeKoeff));
          updateLayoutPosition(newLayoutPos);
        }
      }
      mSignupCompleteHorArrow.setAlpha(fadeKoeff);
      mSignupCompleteTopArrow.setAlpha(fadeKoeff);
      mSignupCompleteTop.setAlpha(fadeKoeff);
      mSignupCompleteMiddle.setAlpha(fadeKoeff);
      mSignupCompleteHorArrow.setScaleY(fadeKoeff);
      mSignupCompleteTopArrow.setScaleY(fadeKoeff);
      mSignupCompleteTop.setScaleY(fadeKoeff);
      mSignupCompleteMiddle.setScaleY(fadeKoeff);

      // animate the options menu together with the indication
      if (mOptMenu != null) {
        mOptMenu.setAlpha(fadeKoeff);
        if (mSignupComplete == SignupCompleteState.LANDSCAPE) {
          mOptMenu.setScaleX(fadeKoeff);
        } else
        if (mSignupComplete == SignupCompleteState.PORTRAIT) {
          mOptMenu.setScaleY(fadeKoeff);
        }
      }
    }

    @Override
    public void beginAnimation(long delayMs, View parentView) {
      setDuration(SIGNUP_COMPLETE_ANIMATION_TIME_MS);
      super.beginAnimation(delayMs, parentView);
    }

    // in: 0..1 | out 0..1
    private float getShowCoefficient(float interpolatedTime) {
      return interpolatedTime;
    }

    // in: 0..1 | out 1..0
    private float getHideCoefficient(float interpolatedTime) {
      return (1.0f - interpolatedTime);
    }

    private Point getFullscreenSize() {
      Point size = null;
      Point dispSize = getDisplaySize();
      Rect screenBoundaries = FlyingAbsoluteLayout.getInScreenBoundaries();
      if ((dispSize.x > 0) && (dispSize.y > 0)) {
        size = new Point(dispSize.x - screenBoundaries.right,
                         dispSize.y - screenBoundaries.top - screenBoundaries.bottom);
      }
      return size;
    }

    /**
     * Centre inside the display minus the in-screen boundaries: a 1080 px width with a right
     * boundary of 0 and an own width of 480 gives x = 300. Returns null when the display size is
     * unknown, and moves the window to the result otherwise.
     */
    private Point getCenteredInScreenPos() {
      Point centeredPos = null;
      Point dispSize = getDisplaySize();
      if ((dispSize.x > 0) && (dispSize.y > 0)) {
        Point ownSize = getLayoutSize();
        Rect screenBoundaries = FlyingAbsoluteLayout.getInScreenBoundaries();
        centeredPos = new Point((dispSize.x - screenBoundaries.right - ownSize.x) / 2,
                                (dispSize.y - screenBoundaries.top - screenBoundaries.bottom - ownSize.y) / 2);
        updateLayoutPosition(centeredPos);
      }
      return centeredPos;
    }

    /**
     * Package-private so onMeasure can choose its width clamp depending on whether this animation
     * is running.
     */
    boolean isInProgress() {
      return mIsAnimationInProgress;
    }
  }

  /**
   * Animation utility class for switching between LOCAL / LIVE modes.
   */
  public class StorageSwitchAnimation extends AbstractUiAnimation {
    /**
     * True swaps LOCAL to STREAMING, false swaps STREAMING to LOCAL.
     */
    private boolean mLocalToLive = true;
    private float mInterpolatedTimePrev = 0.0f;
    /**
     * Makes the swap happen once per run, either at the midpoint or at completion, whichever comes
     * first.
     */
    private volatile boolean mSwitchComplete = false;

    /**
     * Clears per-run state so the midpoint detection works again for each new run.
     */
    @Override
    protected void onStart() {
      mInterpolatedTimePrev = 0.0f;
      mSwitchComplete = false;
    }

    /**
     * Swaps now if no frame crossed the midpoint, then restores full height and asks for a new
     * layout.
     */
    @Override
    protected void onTransformationComplete() {
      switchControlsIfRequired();
      mMiddleGroupFrame.setScaleY(1.0f);
      mMainLayout.requestLayout();
    }

    @Override
    protected void onTransformationProgress(float interpolatedTime) {
      float scaleKoeff = 0;
      scaleKoeff = getKoefficient(interpolatedTime);

      // Middle point detection
      if ((mInterpolatedTimePrev < 0.5f) && (interpolatedTime >= 0.5f)) {
        // The swap happens when the group is flattened to zero height, so the restyled controls
        // appear as it grows back.
        switchControlsIfRequired();
      }

      mMiddleGroupFrame.setScaleY(scaleKoeff);

      mInterpolatedTimePrev = interpolatedTime;
    }


    /**
     * Calls onStorageTypeChanged for the target type, which also saves it and, when entering
     * STREAMING, may start broadcast session creation.
     */
    private void switchControlsIfRequired() {
      if (!mSwitchComplete) {
        if (mLocalToLive) {
          onStorageTypeChanged(StorageType.STREAMING);
        } else {
          onStorageTypeChanged(StorageType.LOCAL);
        }
        mSwitchComplete = true;
      }
    }

    /**
     * delayMs is the length returned by setSignupCompleteState, so the switch waits until a
     * dismissed signup indication has finished animating.
     */
    public void beginAnimation(boolean isLocalToLive, long delayMs, View parentView) {
      mLocalToLive = isLocalToLive;
      setDuration(STORAGE_TYPE_ANIMATION_TIME_MS);
      super.beginAnimation(delayMs, parentView);
    }

    // in: 0..1 | out 1..0..1 - two revert animations
    private float getKoefficient(float interpolatedTime) {
      float koeff = 0;

      // Example: t = 0.25 gives 0.5, t = 0.5 gives 0, t = 0.75 gives 0.5 and t = 1 gives 1.
      if (interpolatedTime < 0.5f) {
        koeff = 1.0f - 2*interpolatedTime;
      } else {
        koeff = 2*interpolatedTime - 1.0f;
      }
      return koeff;
    }
  }

  /**
   * Animation utility class for Controls Panel show/hide.
   */
  public class SlideOutAnimation extends AbstractUiAnimation {
    private static final float SLIDE_OUT_MAX_TIME = 0.7f;
    private static final float SLIDE_OUT_MAX_KOEFF = 1.1f;

    private static final float BUTTON_PUMP_IN_START_TIME = 0.0f;
    private static final float BUTTON_PUMP_OUT_END_TIME = 1.0f;
    private static final float BUTTON_SLIDE_OUT_KOEFF = 0.91f;
    /**
     * Peak scale of the main button, its glow and the timer text during the pump in
     * getMainButtonPressOutCoefficient.
     */
    private static final float BUTTON_SLIDE_IN_KOEFF = 1.07f;

    /**
     * End minus start position in px; from a -260 dp start to 0 at a density of 2 the group moves
     * +520 px when expanding and -520 px when collapsing.
     */
    private float mPosDiff;
    private boolean mIsExpand = true;
    private boolean mIsComplete = false;
    private int mMinPos = 0;
    private int mMaxPos = 0;
    private int mAnimationEndPos = 0;
    private int mAnimationStartPos = 0;
    private ViewGroup.MarginLayoutParams mLayoutParams = null;
    /**
     * Expansion accelerates and collapse decelerates, each with a factor of 1.
     */
    private AccelerateInterpolator mAccInterpolator = new AccelerateInterpolator(1.0f);
    private DecelerateInterpolator mDecInterpolator = new DecelerateInterpolator(1.0f);
    private int mPivotX = 0;
    private int mPivotY = 0;

    /**
     * minPos is the collapsed x and maxPos the expanded x of the button group, both in pixels.
     */
    SlideOutAnimation(int minPos, int maxPos) {
      mMinPos = minPos;
      mMaxPos = maxPos;
    }

    public boolean isAnimating() {
      return (!mIsComplete);
    }

    /**
     * Expanding puts the pivots at the main button's bottom-right corner, shows the group, adds
     * the frame padding while moving the window up and left by it, and widens the middle group to
     * main_view_layout_width. Collapsing puts the pivots at the top-left, removes the padding and
     * moves the window back by the same amount.
     */
    @Override
    protected void onStart() {
      if (mIsExpand) {
        // set pivots
        mPivotX = mButtonMain.getWidth();
        mPivotY = mButtonMain.getHeight();
        mButtonMain.setPivotX(mPivotX);
        mButtonMain.setPivotY(mPivotY);
        mMainButtonBackGlowImageView.setPivotX(mPivotX);
        mMainButtonBackGlowImageView.setPivotY(mPivotY);
    
        mButtonsGroup.setVisibility(View.VISIBLE);
        mAnimationStartPos = mMinPos;
        mAnimationEndPos = mMaxPos;

        int newPadding = mMainFramePadding;
        if (mMainFrameLayout != null) {
          mMainFrameLayout.setPadding(newPadding, newPadding, newPadding, newPadding);
          // We need to adjust the window base on the shift of the layout
          moveLayoutPosition(new Point(-newPadding, -newPadding));
        }

        // Make the menu layout to be FULLY visible with space between
        {
          RelativeLayout.LayoutParams lo = (RelativeLayout.LayoutParams)mMiddleGroupFrame.getLayoutParams();
          lo.width = mContext.getResources().getDimensionPixelSize(R.dimen.main_view_layout_width);
          mMiddleGroupFrame.setLayoutParams(lo);
        }
      } else {
        // set pivots
        mPivotX = 0;
        mPivotY = 0;
        mButtonMain.setPivotX(mPivotX);
        mButtonMain.setPivotY(mPivotY);
        mMainButtonBackGlowImageView.setPivotX(mPivotX);
        mMainButtonBackGlowImageView.setPivotY(mPivotY);

        mAnimationStartPos = mMaxPos;
        mAnimationEndPos = mMinPos;
        int newPadding = mMainFramePadding;
        if (mMainFrameLayout != null) {
          mMainFrameLayout.setPadding(0, 0, 0, 0);
          moveLayoutPosition(new Point(newPadding, newPadding));
        }
      }
      requestLayout();
      // Computed only after the start and end positions were chosen above for this direction.
      mPosDiff = mAnimationEndPos - mAnimationStartPos;
    }

    /**
     * Moves the group by mPosDiff times the interpolated value and pumps the main button, glow and
     * timer with one shared scale; the pivots are applied again on each frame.
     */
    @Override
    protected void onTransformationProgress(float interpolatedTime) {
      float controlsPosCoeff = 0.0f;
      float mainButtScaleKoeff = 0.0f;
      if (mIsExpand) {
        controlsPosCoeff = mAccInterpolator.getInterpolation(interpolatedTime);
        mainButtScaleKoeff = getMainButtonPressOutCoefficient(interpolatedTime);
      } else {
        controlsPosCoeff = mDecInterpolator.getInterpolation(interpolatedTime);
        mainButtScaleKoeff = getMainButtonPressOutCoefficient(interpolatedTime);
      }
      mButtonsGroup.setX(mAnimationStartPos + mPosDiff*controlsPosCoeff);
      // set pivots
      mButtonMain.setPivotX(mPivotX);
      mButtonMain.setPivotY(mPivotY);
      // scale buttons
      mButtonMain.setScaleX(mainButtScaleKoeff);
      mButtonMain.setScaleY(mainButtScaleKoeff);
      // set pivots
      mMainButtonBackGlowImageView.setPivotX(mPivotX);
      mMainButtonBackGlowImageView.setPivotY(mPivotY);
      // scale buttons
      mMainButtonBackGlowImageView.setScaleX(mainButtScaleKoeff);
      mMainButtonBackGlowImageView.setScaleY(mainButtScaleKoeff);
      // scale buttons
      mTxtRecordingTime.setScaleX(mainButtScaleKoeff);
      mTxtRecordingTime.setScaleY(mainButtScaleKoeff);
    }

    /**
     * Collapsing ends by hiding the group and the close and share areas and narrowing the middle
     * group to main_view_layout_width_min. Both directions then reset the pivots to the button
     * centre, the scale to 1 and the group to its end x, re-sync the window to the touchable area
     * and clear mLoAnimationState, which unblocks clicks.
     */
    @Override
    protected void onTransformationComplete() {
      mLayoutParams = (ViewGroup.MarginLayoutParams)mButtonsGroup.getLayoutParams();
      if (mIsExpand) {
        mButtonsGroup.requestLayout();
      } else {
        mButtonsGroup.setVisibility(View.GONE);
        mButtonCloseArea.setVisibility(View.GONE);
        mButtonShareArea.setVisibility(View.GONE);
        showSettingsButton();
        showPauseButton();
        showSlideButtonGroupBackground();

        RelativeLayout.LayoutParams lo = (RelativeLayout.LayoutParams)mMiddleGroupFrame.getLayoutParams();
        lo.width = mContext.getResources().getDimensionPixelSize(R.dimen.main_view_layout_width_min);
        mMiddleGroupFrame.setLayoutParams(lo);
      }

      mPivotX = mButtonMain.getWidth()/2;
      mPivotY = mButtonMain.getHeight()/2;
      mButtonsGroup.setX(mAnimationEndPos);
      mButtonsGroup.requestLayout();
      // set pivots
      mButtonMain.setPivotX(mPivotX);
      mButtonMain.setPivotY(mPivotY);
      mButtonMain.setScaleX(1.0f);
      mButtonMain.setScaleY(1.0f);
      // set pivots
      mMainButtonBackGlowImageView.setPivotX(mPivotX);
      mMainButtonBackGlowImageView.setPivotY(mPivotY);
      mMainButtonBackGlowImageView.setScaleX(1.0f);
      mMainButtonBackGlowImageView.setScaleY(1.0f);
      // scale buttons
      mTxtRecordingTime.setScaleX(1.0f);
      mTxtRecordingTime.setScaleY(1.0f);

      // Inform the notification area about the Main button width
      mNotificationArea.setButtonWidth(mButtonMain.getWidth());

      // The touchable area have changed during animation
      Rect lTouchRC = getTouchableArea();
      updateLayoutPosition(new Point(lTouchRC.left, lTouchRC.top));

      mLoAnimationState = LayoutAnimationState.STOPPED;

      // Prepare the notification area after the complete positioning of the main layout
      if ((mRecordingState == RecordingState.STARTED) ||
          (mRecordingState == RecordingState.STARTING) ||
          (mRecordingState == RecordingState.PAUSED) ||
          (mRecordingState == RecordingState.PAUSING)) {
        // Only while streaming is the notification area brought back, after
        // DELAY_WINDOWS_REDRAWING, so it is sized from the window's final position and size.
        if (mRecorderController.getStorageType() == StorageType.STREAMING) {
          postDelayed(new Runnable() {
            @Override
            public void run() {
              mRecorderController.showNotificationArea();
              mNotificationArea.adjustBounds(mIsExpand);
              mNotificationArea.refresh(getLayoutPosition(), getLayoutSize());
            }
          }, DELAY_WINDOWS_REDRAWING);
        }
      }
    }

    /**
     * Sets mLoAnimationState first, so clicks are blocked even during a delayed start. When
     * expanding, the settings and pause buttons and the group background are refreshed for the
     * current state before the group becomes visible.
     */
    public void beginAnimation(boolean isExpand, long delayMs, View parentView) {
      mLoAnimationState = LayoutAnimationState.STARTED;
      if (mButtonsGroup != null) {
        mIsExpand = isExpand;
        if (mIsExpand) {
          showSettingsButton();
          showPauseButton();
          showSlideButtonGroupBackground();
        }
        mLayoutParams = (ViewGroup.MarginLayoutParams)mButtonsGroup.getLayoutParams();
        setDuration(LAYOUT_ANIMATION_TIME_MS);
        super.beginAnimation(delayMs, parentView);
      }
    }

    // in: 0..1 | out 0..1.1..1 - fade in / out animation
    private float getSlideOutCoefficient(float interpolatedTime) {
      float coeff = 0;
      if (interpolatedTime < SLIDE_OUT_MAX_TIME) {
        coeff = SLIDE_OUT_MAX_KOEFF*(interpolatedTime/SLIDE_OUT_MAX_TIME);
      } else {
        float subInterpTime = (interpolatedTime - SLIDE_OUT_MAX_TIME)/(1.0f - SLIDE_OUT_MAX_TIME);
        coeff = SLIDE_OUT_MAX_KOEFF - (SLIDE_OUT_MAX_KOEFF - 1.0f)*subInterpTime;
      }
      return coeff;
    }

    // in: 0..1 | out 0..1
    private float getSlideInCoefficient(float interpolatedTime) {
      return interpolatedTime;
    }

    // in: 0..1 | out 1..0.91..1 - button pump animation
    private float getMainButtonPressInCoefficient(float interpolatedTime) {
      float coeff = 0;
      if (interpolatedTime < 1.0f) {
        float subInterpTime = interpolatedTime;
        subInterpTime = (interpolatedTime)/(BUTTON_PUMP_OUT_END_TIME - BUTTON_PUMP_IN_START_TIME)*2;
        if (subInterpTime < 1.0f) {
          coeff = 1.0f - (1.0f - BUTTON_SLIDE_OUT_KOEFF)*subInterpTime;
        } else {
          coeff = BUTTON_SLIDE_OUT_KOEFF + (subInterpTime - 1.0f)*(1.0f - BUTTON_SLIDE_OUT_KOEFF);
        }
      } else {
        coeff = 1.0f;
      }
      return coeff;
    }

    // in: 0..1 | out 1..1.07..1 - button pump animation
    private float getMainButtonPressOutCoefficient(float interpolatedTime) {
      // The input is doubled, so the scale rises from 1 to 1.07 over the first half and falls back
      // to 1 over the second: t = 0.25 gives 1 + 0.07 * 0.5 = 1.035, t = 0.5 gives 1.07 and t =
      // 0.75 gives 1.035. With BUTTON_PUMP_IN_START_TIME at 0 the first branch never applies for t
      // of 0 or more.
      float koeff;
      if (interpolatedTime < BUTTON_PUMP_IN_START_TIME) {
        koeff = 1.0f;
      } else {
        float subInterpTime = interpolatedTime - BUTTON_PUMP_IN_START_TIME;
        subInterpTime = (subInterpTime)/(BUTTON_PUMP_OUT_END_TIME - BUTTON_PUMP_IN_START_TIME)*2;
        if (subInterpTime < 1.0f) {
          koeff = 1.0f + (BUTTON_SLIDE_IN_KOEFF - 1.0f)*subInterpTime;
        } else {
          koeff = BUTTON_SLIDE_IN_KOEFF - (subInterpTime - 1.0f)*(BUTTON_SLIDE_IN_KOEFF - 1.0f);
        }
      }
      return koeff;
    }
  }

  /**
   * Blinks the glow image on the view's Handler: each run flips the alpha between 1 and 0 and
   * reposts itself after 500 ms while mIsRunning holds.
   */
  private class GlowAnimationTask implements Runnable {
    /**
     * Volatile because stopAnimation and the posted runs both touch it.
     */
    private volatile boolean mIsRunning = true;
    private boolean mIncrease = true;

    @Override
    public void run() {
      if (mIsRunning) {
        if (mIncrease) {
          mMainButtonBackGlowImageView.setAlpha(1.0f);
        } else {
          mMainButtonBackGlowImageView.setAlpha(0.0f);
        }
        mIncrease = !mIncrease;
      }
      // A stopped task does not repost, so the chain ends at the first run after stopAnimation; a
      // detached view has no Handler and also ends it.
      if (mIsRunning && getHandler() != null) {
        // place the next call in half of the glow period
        getHandler().postDelayed(this, GLOW_ANIMATION_TIME_MS/2);
      }
    }

    /**
     * Posts the first run at once, and since mIncrease starts true the glow first goes to full
     * alpha.
     */
    public void startAnimation() {
      mIsRunning = true;
      mMainButtonBackGlowImageView.setVisibility(View.VISIBLE);
      if (getHandler() != null) {
        getHandler().post(this);
      }
    }

    /**
     * Hides the glow immediately; a run already queued sees mIsRunning false and ends the chain.
     */
    public void stopAnimation() {
      mIsRunning = false;
      mMainButtonBackGlowImageView.setAlpha(0.0f);
      mMainButtonBackGlowImageView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Polling loop run on its own thread by startStreamViewersUpdateTaskThread; it ends when the
   * storage type leaves STREAMING or the field stops pointing at this thread.
   */
  private class StreamViewersUpdateTask implements Runnable {
    public StreamViewersUpdateTask() {
    }

    @Override
    public void run() {
      // Poll the stream viewers count while streaming
      while ((mStreamViewersUpdateTaskThread == Thread.currentThread()) &&
             (mRecorderController.getStorageType() == StorageType.STREAMING)){
        // Queried on the background thread; only the view update below is posted to the UI thread.
        final int viewersCount = mRecorderController.getStreamViewersCount();
        // Update top indicator's text field
        postToUiThreadQueue(new Runnable() {
          @Override
          public void run() {
            // The count is shown only in STARTED, checked when the posted update runs, so a pause
            // leaves the last value in place.
            if (mRecordingState == RecordingState.STARTED) {
              mTxtViewersCount.setText("" + viewersCount);

              // Inform the window about new bounds
              postDelayed(new Runnable() {
                @Override
                public void run() {
                  mNotificationArea.adjustBounds(mCtrlsState == CtrlsVisState.VISIBLE);
                  mNotificationArea.refresh(getLayoutPosition(), getLayoutSize());
                }
              }, DELAY_WINDOWS_REDRAWING);
            }
          }
        });
        // place the next call after the check interval
        synchronized (mRecorderController) {
          // wait() needs the monitor held; it returns after 5 s or earlier if another thread calls
          // notify on the controller object, and an interrupt is swallowed so the loop conditions
          // are checked again.
          try {
            mRecorderController.wait(STREAM_VIEWERS_CHECK_INTERVAL);
          } catch (InterruptedException ex) {
          }
        }
      }
    }
  }

  /**
   * Only stores references and creates the time task; views are inflated later in showOnScreen.
   * The notification area is registered with addSnappedChild and this view becomes its own snap
   * listener.
   */
  public ControlsMainView(Context context, ControlsMainController recorderController, NotificationArea notificationArea) {
    super(context, false);
    mRecorderController = recorderController;
    mTimeUpdateTask = new TimeUpdateTask();
    mNotificationArea = notificationArea;
    addSnappedChild(mNotificationArea);
    setSnapListener(this);
  }

  // Lazy init - the Menu is not constructed untill we need it
  private LinearLayout inflateOptionsMenu() {
    // The signup variant of the layout is used while a signup-complete indication is active.
    LinearLayout optionsMenu = null;
    if (mSignupComplete == SignupCompleteState.NONE) {
      optionsMenu = (LinearLayout)mInflater.inflate(R.layout.options_menu_layout, null);
    } else {
      optionsMenu = (LinearLayout)mInflater.inflate(R.layout.signup_options_menu_layout, null);
    }
    return optionsMenu;
  }

  /**
   * Menu for LOCAL storage: video quality, orientation and open-source info, in that order. It
   * replaces mOptMenu, so callers remove the previous menu first.
   */
  private void initSimpleOptionsMenu() {
    mOptMenu = inflateOptionsMenu();
    final ListView optionsListView = (ListView)mOptMenu.findViewById(R.id.opt_list);
    optionsListView.setOnItemClickListener(new ListItemListenerWrk(optionsListView));
    mSimpleOptMenuAdapter = new SimpleOptionsMenuAdapter();
    optionsListView.setAdapter(mSimpleOptMenuAdapter);
    mSimpleOptMenuAdapter.addMenuItem(getOptionsMenuVideoQuality());
    // First level menu items - Orientation
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_orientation_text) {
      @Override
      public void onMenuItemClick() {
        showPopupMenuOrientation(optionsListView);
      }

      @Override
      public String onGetMenuItemValue() {
        String result = "";
        ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
        if (recSettings != null) {
          int orientation = recSettings.getOrientation();
          // LANDSCAPE and PORTRAIT show their labels; any other value shows an empty string.
          switch (orientation) {
            case ScreenRecorder.Settings.LANDSCAPE: {
              result = getResources().getString(R.string.optionsmenu_orientation_landscape_text);
              break;
            }
            case ScreenRecorder.Settings.PORTRAIT: {
              result = getResources().getString(R.string.optionsmenu_orientation_portrait_text);
              break;
            }
          }
        }
        return result;
      }
    });
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_open_source_info_text) {
      @Override
      public void onMenuItemClick() {
        showOpenSourceInfo();
      }
    });
    optionsListView.requestLayout();
  }

  /**
   * Builds the video quality item once and reuses it in every menu; the locked flag is worked out
   * on each call and is set only while streaming with the publishing state LIVE.
   */
  OptionsMenuItem getOptionsMenuVideoQuality() {
    if (mOptMenuVideoQuality == null) {
      mOptMenuVideoQuality = new OptionsMenuItem(R.string.optionsmenu_video_quality_text) {
        @Override
        public void onMenuItemClick() {
          showPopupMenuVideoQuality(mOptMenu.findViewById(R.id.opt_list));
        }

        @Override
        public String onGetMenuItemValue() {
          ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
          int profile = recSettings.getProfileID();
          int id = 0;
          if (mRecorderController.getStorageType() == StorageType.LOCAL) {
            switch(profile) {
              case ScreenRecorder.Settings.HIGH: {
                id = R.string.optionsmenu_video_quality_1080_text;
                break;
              }
              case ScreenRecorder.Settings.MEDIUM: {
                id = R.string.optionsmenu_video_quality_720_text;
                break;
              }
              case ScreenRecorder.Settings.LOW: {
                id = R.string.optionsmenu_video_quality_vga_text;
                break;
              }
            }
          } else {
            switch(profile) {
              case ScreenRecorder.Settings.HIGH: {
                id = R.string.optionsmenu_video_stream_quality_1080_text;
                break;
              }
              case ScreenRecorder.Settings.MEDIUM: {
                id = R.string.optionsmenu_video_stream_quality_720_text;
                break;
              }
              case ScreenRecorder.Settings.LOW: {
                id = R.string.optionsmenu_video_stream_quality_360_text;
                break;
              }
            }
          }
          // Profile ids other than HIGH, MEDIUM and LOW leave id at 0 and give an empty value. The
          // ids match in both modes; only the labels differ.
          return (id == 0) ? "" : getResources().getString(id);
        }
      };
    }

    if (mRecorderController.getStorageType() == StorageType.STREAMING &&
        mRecorderController.getPublishingState() == PublishingState.LIVE) {
        mOptMenuVideoQuality.setLocked(true);
    } else {
      mOptMenuVideoQuality.setLocked(false);
    }
    return mOptMenuVideoQuality;
  }

  /**
   * The popup's options carry the profile constants as ids, so onOptionSelected receives the
   * chosen profile; the current profile is pre-checked, or 0 when settings are not available.
   */
  private void showPopupMenuVideoQuality(View parent) {
    // Define and fill in the sub-sub-sub menu for video quality selection
    OptionsPopupView.OptionsPopupViewListener listener = new OptionsPopupViewListener() {
      @Override
      public void onOptionSelected(int id) {
        // The menu closes at once with a progress bar. When the controller answers, settings are
        // saved on success, reloaded either way, and the menu is rebuilt so it shows the value
        // actually in effect.
        mRecorderController.doSetVideoQualityProfileId(id, new IAsyncResultListener() {
          @Override
          public void onResult(LiveStreamerResult result) {
            if (result.isOK()) {
              mRecorderController.saveSettings();
            } else {
              toastInUiThread(R.string.cannot_change_settings);
            }
            mRecorderController.loadSettings();
            showOptionsMenuAndUpdateStateInUiThread(true);
          }
        });
        showOptionsMenuAndUpdateStateInUiThread(false);
      }

      @Override
      public void onCancel() {
      }
    };
    OptionsPopupView popupMenu = new OptionsPopupView(mContext, R.string.optionsmenu_video_quality_text);
    if (mRecorderController.getStorageType() == StorageType.LOCAL) {
      popupMenu.addOptionItem(R.string.optionsmenu_video_quality_1080_desc_text, ScreenRecorder.Settings.HIGH);
      popupMenu.addOptionItem(R.string.optionsmenu_video_quality_720_desc_text, ScreenRecorder.Settings.MEDIUM);
      popupMenu.addOptionItem(R.string.optionsmenu_video_quality_vga_desc_text, ScreenRecorder.Settings.LOW);
    } else {
      popupMenu.addOptionItem(R.string.optionsmenu_video_stream_quality_1080_desc_text, ScreenRecorder.Settings.HIGH);
      popupMenu.addOptionItem(R.string.optionsmenu_video_stream_quality_720_desc_text, ScreenRecorder.Settings.MEDIUM);
      popupMenu.addOptionItem(R.string.optionsmenu_video_stream_quality_360_desc_text, ScreenRecorder.Settings.LOW);
    }
    int checkedId = 0;
    ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
    if (recSettings != null) {
      checkedId = recSettings.getProfileID();
    }
    popupMenu.showOnScreen(listener, checkedId);
  }

  /**
   * Orientation is applied synchronously: the setting is changed and saved, then the menu is
   * closed and reopened so the orientation row shows the new value.
   */
  private void showPopupMenuOrientation(View parent) {
    // Define and fill in the sub-sub-sub menu for orientation selection
    OptionsPopupView.OptionsPopupViewListener listener = new OptionsPopupViewListener() {
      @Override
      public void onOptionSelected(int id) {
        ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
        if (recSettings != null) {
          recSettings.setOrientation(id);
          mRecorderController.saveSettings();
        }
        showOptionsMenuAndUpdateState(false);
        showOptionsMenuAndUpdateState(true);
      }

      @Override
      public void onCancel() {
      }
    };
    OptionsPopupView popupMenu = new OptionsPopupView(mContext, R.string.optionsmenu_orientation_text);
    popupMenu.addOptionItem(R.string.optionsmenu_orientation_landscape_text, ScreenRecorder.Settings.LANDSCAPE);
    popupMenu.addOptionItem(R.string.optionsmenu_orientation_portrait_text, ScreenRecorder.Settings.PORTRAIT);
    int checkedId = 0;
    ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
    if (recSettings != null) {
      checkedId = recSettings.getOrientation();
    }
    popupMenu.showOnScreen(listener, checkedId);
  }

  /**
   * Menu for StreamingType.TWITCH: account, broadcast title, video quality and open-source info.
   */
  private void initTwitchOptionsMenu() {
    mOptMenu = inflateOptionsMenu();
    final ListView optionsListView = (ListView)mOptMenu.findViewById(R.id.opt_list);
    optionsListView.setOnItemClickListener(new ListItemListenerWrk(optionsListView));
    mSimpleOptMenuAdapter = new SimpleOptionsMenuAdapter();
    optionsListView.setAdapter(mSimpleOptMenuAdapter);

    // First level menu items - Accounts
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_accounts_twitch_text) {
      @Override
      public void onMenuItemClick() {
        showPopupMenuAccounts();
      }

      @Override
      public String onGetMenuItemValue() {
        String result = "";
        ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
        if (recSettings != null) {
          // A null or empty account name shows the not-logged-in label instead.
          result = recSettings.getAccountName(StreamingType.TWITCH);
          if (result == null || result.isEmpty()) {
            result = getResources().getString(R.string.optionsmenu_not_logged_in_text);
          }
        }
        return result;
      }
    });

    // First level menu items - Broadcast title
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_broadcast_title_text) {
      @Override
      public void onMenuItemClick() {
        showPopupMenuBroadcastTitle();
      }

      @Override
      public String onGetMenuItemValue() {
        String result = "";
        ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
        if (recSettings != null) {
          // An empty title falls back to the default broadcast title string.
          result = recSettings.getBroadcastTitle(StreamingType.TWITCH);
        }
        if (result.length() == 0) {
          result = getResources().getString(R.string.optionsmenu_broadcast_default_title);
        }
        return result;
      }
    });
    // First level menu items - Video quality
    mSimpleOptMenuAdapter.addMenuItem(getOptionsMenuVideoQuality());

    // First level menu items - Open source info
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_open_source_info_text) {
      @Override
      public void onMenuItemClick() {
        showOpenSourceInfo();
      }
    });

    optionsListView.requestLayout();
  }

  /**
   * Menu for StreamingType.YOUTUBE: the same rows as the TWITCH menu plus a privacy row after
   * video quality.
   */
  private void initYoutubeOptionsMenu() {
    mOptMenu = inflateOptionsMenu();
    final ListView optionsListView = (ListView)mOptMenu.findViewById(R.id.opt_list);
    optionsListView.setOnItemClickListener(new ListItemListenerWrk(optionsListView));
    mSimpleOptMenuAdapter = new SimpleOptionsMenuAdapter();
    optionsListView.setAdapter(mSimpleOptMenuAdapter);

    // First level menu items - Accounts
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_accounts_youtube_text) {
      @Override
      public void onMenuItemClick() {
        showPopupMenuAccounts();
      }

      @Override
      public String onGetMenuItemValue() {
        String result = "";
        ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
        if (recSettings != null) {
          result = recSettings.getAccountName(StreamingType.YOUTUBE);
          if (result == null || result.isEmpty()) {
            result = getResources().getString(R.string.optionsmenu_not_logged_in_text);
          }
        }
        return result;
      }
    });

    // First level menu items - Broadcast title
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_broadcast_title_text) {
      @Override
      public void onMenuItemClick() {
        showPopupMenuBroadcastTitle();
      }

      @Override
      public String onGetMenuItemValue() {
        String result = "";
        ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
        if (recSettings != null) {
          result = recSettings.getBroadcastTitle(StreamingType.YOUTUBE);
        }
        if (result.length() == 0) {
          result = getResources().getString(R.string.optionsmenu_broadcast_default_title);
        }
        return result;
      }
    });
    // First level menu items - Video quality
    mSimpleOptMenuAdapter.addMenuItem(getOptionsMenuVideoQuality());

    // First level menu items - Privacy
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_privacy_text) {
      @Override
      public void onMenuItemClick() {
        showPopupMenuPrivacy(optionsListView);
      }

      @Override
      public String onGetMenuItemValue() {
        String result = "";
        ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
        if (recSettings != null) {
          int privacy = recSettings.getYoutubePrivacy();
          // Privacy values other than PUBLIC, UNLISTED and PRIVATE show an empty value.
          switch (privacy) {
            case YoutubeBroadcastClient.PUBLIC: {
              result = getResources().getString(R.string.optionsmenu_privacy_public_text);
              break;
            }
            case YoutubeBroadcastClient.UNLISTED: {
              result = getResources().getString(R.string.optionsmenu_privacy_unlisted_text);
              break;
            }
            case YoutubeBroadcastClient.PRIVATE: {
              result = getResources().getString(R.string.optionsmenu_privacy_private_text);
              break;
            }
          }
        }
        return result;
      }
    });

    // First level menu items - Open source info
    mSimpleOptMenuAdapter.addMenuItem(new OptionsMenuItem(R.string.optionsmenu_open_source_info_text) {
      @Override
      public void onMenuItemClick() {
        showOpenSourceInfo();
      }
    });

    optionsListView.requestLayout();
  }

  /**
   * Account picker backed by the controller. Selecting an account switches to streaming with that
   * type, saves, and starts broadcast creation between closing and reopening the menu. Cancelling
   * while no streaming type is set returns to LOCAL and ends any signup indication.
   */
  private void showPopupMenuAccounts() {
    AccountsPopupView.AccountsPopupViewListener listener = new AccountsPopupView.AccountsPopupViewListener() {
      @Override
      public void onSelectAccount(final StreamingType accountType) {
        mRecorderController.setStorageType(StorageType.STREAMING);
        mRecorderController.setStreamingType(accountType);
        mRecorderController.saveSettings();

        // start the creation of the Broadcast session after this point
        showOptionsMenuAndUpdateState(false);
        createBroadcastSession();
        // switch back to the menu to properly show the state
        showOptionsMenuAndUpdateState(true);
      }

      @Override
      public void onCancel() {
        showOptionsMenuAndUpdateState(false);
        if (mRecorderController.getStreamingType() == StreamingType.NONE) {
          onStorageTypeChanged(StorageType.LOCAL);
          setSignupCompleteState(SignupCompleteState.NONE);
          showOptionsMenuAndUpdateState(false);
        }
      }

      @Override
      public void addAccount() {
        showOptionsMenuAndUpdateState(false);
        doAddAccount();
      }
    };
    AccountsPopupView popupView = new AccountsPopupView(mContext, mRecorderController);
    popupView.showOnScreen(listener, mRecorderController.getStreamingType());
  }

  /**
   * Edits the title for the current streaming type, prefilled with the saved title or the default;
   * the change goes through the controller asynchronously with the same save, reload and rebuild
   * sequence as the video quality popup.
   */
  private void showPopupMenuBroadcastTitle() {
    EditTextPopupView.EditTextPopupViewListener listener = new EditTextPopupViewListener() {
      @Override
      public void onTextChanged(String newText) {
        mRecorderController.doSetBroadcastTitle(newText, new IAsyncResultListener() {
          @Override
          public void onResult(LiveStreamerResult result) {
            if (result.isOK()) {
              mRecorderController.saveSettings();
            } else {
              toastInUiThread(R.string.cannot_change_settings);
            }
            mRecorderController.loadSettings();
            showOptionsMenuAndUpdateStateInUiThread(true);
          }
        });
        showOptionsMenuAndUpdateStateInUiThread(false);
      }

      @Override
      public void onCancel() {
      }
    };
    EditTextPopupView popupEditText = new EditTextPopupView(mContext, R.string.optionsmenu_broadcast_title_text);

    String broadcastTitle = "";
    final ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
    if (recSettings != null) {
      broadcastTitle = recSettings.getBroadcastTitle(mRecorderController.getStreamingType());
    }
    if (broadcastTitle.length() == 0) {
      broadcastTitle = getResources().getString(R.string.optionsmenu_broadcast_default_title);
    }
    popupEditText.showOnScreen(listener, broadcastTitle);
  }

  /**
   * Privacy ids are the YoutubeBroadcastClient constants, pre-checked from the saved setting or 0;
   * the update is asynchronous with the same save, reload and rebuild sequence as the other remote
   * settings.
   */
  private void showPopupMenuPrivacy(View parent) {
    // Define and fill in the sub-sub-sub menu for privacy selection
    OptionsPopupView.OptionsPopupViewListener listener = new OptionsPopupViewListener() {
      @Override
      public void onOptionSelected(int id) {
        mRecorderController.doSetStreamPrivacy(id, new IAsyncResultListener() {
          @Override
          public void onResult(LiveStreamerResult result) {
            if (result.isOK()) {
              mRecorderController.saveSettings();
            } else {
              toastInUiThread(R.string.cannot_change_settings);
            }
            mRecorderController.loadSettings();
            showOptionsMenuAndUpdateStateInUiThread(true);
          }
        });
        showOptionsMenuAndUpdateStateInUiThread(false);
      }

      @Override
      public void onCancel() {
      }
    };
    OptionsPopupView popupMenu = new OptionsPopupView(mContext, R.string.optionsmenu_privacy_text);
    popupMenu.addOptionItem(R.string.optionsmenu_privacy_public_text, YoutubeBroadcastClient.PUBLIC);
    popupMenu.addOptionItem(R.string.optionsmenu_privacy_unlisted_text, YoutubeBroadcastClient.UNLISTED);
    popupMenu.addOptionItem(R.string.optionsmenu_privacy_private_text, YoutubeBroadcastClient.PRIVATE);
    int checkedId = 0;
    ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
    if (recSettings != null) {
      checkedId = recSettings.getYoutubePrivacy();
    }
    popupMenu.showOnScreen(listener, checkedId);
  }

  private void showOpenSourceInfo() {
    OpenSourceInfoView openSourceInfo = new OpenSourceInfoView(mContext);
    if (openSourceInfo != null) {
      openSourceInfo.showOnScreen();
    }
  }

  /**
   * Usable from any thread, since the Toast is created inside the posted Runnable.
   */
  private void toastInUiThread(final int stringResource) {
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(mContext, stringResource, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * UI-thread wrapper used by async callbacks. Hiding shows mPbMenuLoad and sets mLoAnimationState
   * to STARTED, which blocks every click handler until the reply; showing clears both and rebuilds
   * the menu only when mBackFadeVisible is true.
   */
  private void showOptionsMenuAndUpdateStateInUiThread(final boolean isVisible) {
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        if (isVisible) {
          mPbMenuLoad.setVisibility(View.GONE);
          mLoAnimationState = LayoutAnimationState.STOPPED;
        } else {
          mLoAnimationState = LayoutAnimationState.STARTED;
          mPbMenuLoad.setVisibility(View.VISIBLE);
        }
        if (!isVisible || (mBackFadeVisible)) {
          showOptionsMenuAndUpdateState(isVisible);
        }
      }
    });
  }

  /**
   * Showing always rebuilds the menu for the current storage and streaming type, so STREAMING with
   * streaming type NONE builds none, then attaches it if none is attached: right of the middle
   * group at the top for LANDSCAPE, below signup_complete_middle otherwise. Hiding does nothing
   * while a signup indication is active, so the menu stays with it.
   */
  private void showOptionsMenuAndUpdateState(boolean isVisible) {
    if (isVisible) {
      removeOptionsMenu();
      setSensitiveToScroll(true);
      if (mRecorderController.getStorageType() == StorageType.LOCAL) {
        initSimpleOptionsMenu();
      } else if (mRecorderController.getStreamingType() == StreamingType.TWITCH) {
        initTwitchOptionsMenu();
      } else if (mRecorderController.getStreamingType() == StreamingType.YOUTUBE) {
        initYoutubeOptionsMenu();
      }
      if ((mOptMenu != null) &&
          (mOptMenuVisState == OptionsMenuVisState.INVISIBLE)) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (mSignupComplete) {
          case LANDSCAPE: {
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.middle_group_frame);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            break;
          }
          case PORTRAIT:
          case NONE: {
            lp.addRule(RelativeLayout.BELOW, R.id.signup_complete_middle);
            break;
          }
        }

        mMainFrameLayout.addView(mOptMenu, lp);
        requestLayout();
        setOptionMenuVisState(OptionsMenuVisState.VISIBLE);
        mButtonSettings.setButtonBackground(R.drawable.ui_icons_btn_pressed);
        mButtonSettings.setButtonIcon(R.drawable.settings_icon_active);
      }
    } else {
      if (mSignupComplete == SignupCompleteState.NONE) {
        setSensitiveToScroll(false);
        removeOptionsMenu();
      }
    }
  }

  /**
   * The view removal is queued on the UI thread while the field is cleared at once, so a new menu
   * can be built before the old view leaves the frame; the settings button returns to its normal
   * look in either case.
   */
  private void removeOptionsMenu() {
    if (mOptMenu != null) {
      final LinearLayout optMenuToRemove = mOptMenu;
      if (mOptMenuVisState == OptionsMenuVisState.VISIBLE) {
        postToUiThreadQueue(new Runnable() {
          @Override
          public void run() {
            mMainFrameLayout.removeView(optMenuToRemove);
          }
        });
        setOptionMenuVisState(OptionsMenuVisState.INVISIBLE);
      }
      mOptMenu = null;
      mButtonSettings.setButtonBackground(R.drawable.ui_icons_btn_normal);
      mButtonSettings.setButtonIcon(R.drawable.settings_icon);
    }
  }

  /**
   * Creates the overlay window: not focusable and not touch-modal, so touches outside it reach the
   * windows behind, and placed from the saved fractions. The layout must be inflated and
   * initControls must run before the window is added, since initControls finds every child view.
   */
  public void showOnScreen() {
    WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT);
    setShowOnInternalOnlyFlag(params, true);
    setShowOnMultiusersFlag(params, true);
    params.gravity = Gravity.TOP | Gravity.LEFT;
    // SCREEN_ORIENTATION_BEHIND makes the window follow the orientation of the activity beneath
    // it.
    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
    // IMPORTANT: The position always in PX refers to the window's bounds
    params.x = mSettings.getLeft();
    params.y = mSettings.getTop();
    params.setTitle("ScreenRecorder");

    mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (mInflater != null) {
      mMainLayout = (ViewGroup)mInflater.inflate(R.layout.main_view_layout, null);
    }

    addView(mMainLayout);

    initControls();
    wm.addView(this, params);
  }

  /**
   * While an indication is shown, a rotation to the other orientation restarts
   * SignupCompleteAnimation for it; in the NONE state nothing changes here.
   */
  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Follow the screen rotation while in the signup complete state
    switch (mSignupComplete) {
      case LANDSCAPE: {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
          setSignupCompleteState(SignupCompleteState.PORTRAIT);
        }
        break;
      }
      case PORTRAIT: {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          setSignupCompleteState(SignupCompleteState.LANDSCAPE);
        }
        break;
      }
    }
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Grows the incoming size by one padding, then clamps a wider width to the middle group width
   * plus two paddings: in the NONE state unless the signup animation runs, in PORTRAIT only while
   * it runs, and never in LANDSCAPE. Example: middle width 400, padding 10 and an incoming 600
   * give 610, clamped to 420.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    width += mMainFramePadding;
    height += mMainFramePadding;

    if (width > mMiddleGroupFrame.getLayoutParams().width + mMainFramePadding * 2) {
      switch (mSignupComplete) {
        case PORTRAIT: {
          if (mSignupCompleteAnimation.isInProgress()) {
            width = mMiddleGroupFrame.getLayoutParams().width + mMainFramePadding * 2;
          }
          break;
        }
        case NONE: {
          if (!mSignupCompleteAnimation.isInProgress()) {
             width = mMiddleGroupFrame.getLayoutParams().width + mMainFramePadding * 2;
          }
          break;
        }
      }
    }

    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, heightMode);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * After SNAP_DELAY_TIMER ms a left snap moves the frame half a button width past the left edge,
   * and a right snap moves it to the button's left plus half its width.
   */
  private void snapMainButtonDirection(final int direction) {
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (direction == SNAP_DIRECTION_LEFT) {
          mMainFrameLayout.setLeft(-mButtonMain.getWidth() / 2);
        } else {
          mMainFrameLayout.setLeft(mButtonMain.getLeft() + mButtonMain.getWidth() / 2);
        }
      }
    }, SNAP_DELAY_TIMER);
  }

  /**
   * Saves the position where a drag ended. While streaming and STARTED or STARTING with the
   * snap-to-half state set, the notification area is hidden and the frame is snapped sideways
   * before saving.
   */
  @Override
  protected void onUserFlyingComplete() {
    super.onUserFlyingStarted();
    Point ownPos = getLayoutPosition();

    // Remember position for next time - at the side if required
    if (mRecorderController.getStorageType() == StorageType.STREAMING) {
      if (mSnapToHalfState && ((mRecordingState == RecordingState.STARTED) || ((mRecordingState== RecordingState.STARTING)))) {
        mRecorderController.hideNotificationArea();
        // x at or below SNAP_LIMIT snaps left; any other position snaps right. The stored position
        // is shifted by half a button width in the same direction as the frame.
        if (ownPos.x <= SNAP_LIMIT) {
          snapMainButtonDirection(SNAP_DIRECTION_LEFT);
          // Example: with a button 100 px wide, a drop at x = 5 stores x = -45.
          mSettings.setAreaPosition(ownPos.x - mButtonMain.getWidth() / 2, ownPos.y);
        } else {
          snapMainButtonDirection(SNAP_DIRECTION_RIGHT);
          mSettings.setAreaPosition(ownPos.x + mButtonMain.getWidth() / 2, ownPos.y);
        }
      } else {
        mSettings.setAreaPosition(ownPos.x, ownPos.y);
      }
    } else {
      mSettings.setAreaPosition(ownPos.x, ownPos.y);
    }
  }

  public void suspendView() {
    mCanReflect = false;
  }

  public void resumeView() {
    mCanReflect = true;
  }

  /**
   * Looks up every child view and wires listeners; needs mMainLayout to be inflated. Order
   * matters: backgrounds load before the first showSlideButtonGroupBackground, padding and margins
   * are read before the animations that use them exist, and the storage type and broadcast
   * creation run last, once every view they touch has been found.
   */
  private void initControls() {
    if(mMainLayout != null) {
      mButtonMain = (ReflectionButton)mMainLayout.findViewById(R.id.but_mainn);
      mButtonMain.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onMainButtonClick();
        }
      });
      mButtonMain.setButtonBackground(R.drawable.record_timer_btn_large);
      // The main button first shows the camera or live icon for the current storage type.
      setMainButtonIcon(true);
      mButtonRec = (ReflectionButton)mMainLayout.findViewById(R.id.but_record);
      mButtonRec.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onRecordButtonClick();
        }
      });
      mButtonRec.setButtonBackground(R.drawable.ui_icons_btn_normal);
      mButtonRec.setButtonIcon(R.drawable.rec_icon);
      mButtonMute = (ReflectionButton)mMainLayout.findViewById(R.id.but_mute);
      mButtonMute.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onMuteButtonClick();
        }
      });
      mButtonMute.setButtonBackground(R.drawable.ui_icons_btn_normal);
      mButtonMute.setButtonIcon(R.drawable.mute_icon_active);
      mButtonPause = (ReflectionButton)mMainLayout.findViewById(R.id.but_pause);
      mButtonPause.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onPauseButtonClick();
        }
      });
      mButtonPause.setButtonBackground(R.drawable.ui_icons_btn_normal);
      mButtonPause.setButtonIcon(R.drawable.pause_icon);
      mButtonSettings = (ReflectionButton)mMainLayout.findViewById(R.id.but_settings);
      mButtonSettings.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onSettingsButtonClick();
        }
      });
      mButtonSettings.setButtonBackground(R.drawable.ui_icons_btn_normal);
      mButtonSettings.setButtonIcon(R.drawable.settings_icon);
      mButtonViewFinder = (ReflectionButton)mMainLayout.findViewById(R.id.but_viewfinder);
      mButtonViewFinder.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onViewFinderButtonClick();
        }
      });
      mButtonViewFinder.setButtonBackground(R.drawable.ui_icons_btn_normal);
      mButtonViewFinder.setButtonIcon(R.drawable.selfie_icon);
    }

    mMainLayoutBackImg = getResources().getDrawable(R.drawable.backplate);
    if (mMainLayoutBackImg != null) {
      // use the setAlpha() to change the transparency of background images
      mMainLayoutBackImg.mutate();
      mMainLayout.setBackground(mMainLayoutBackImg);
    }
    mButtonsGroup = (LinearLayout)mMainLayout.findViewById(R.id.buttons_group);
    if (mButtonsGroup != null) {
        // The group is redrawn from a cached bitmap, which it keeps while it is moved on every
        // slide frame.
        mButtonsGroup.setAlwaysDrawnWithCacheEnabled(true);
        mButtonsGroup.setDrawingCacheEnabled(true);
        mButtonsGroup.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    }
    loadSlideButtonGroupBackgrounds();
    showSettingsButton();
    showPauseButton();
    showSlideButtonGroupBackground();
    mButtonsGroupFrame = (LinearLayout)mMainLayout.findViewById(R.id.buttons_group_frame);

    mTopButtonsGroupFrame = (ViewGroup)mMainLayout.findViewById(R.id.top_group_frame);
    mMainFrameLayout = (RelativeLayout)mMainLayout.findViewById(R.id.main_frame);
    // The left padding is used for all four sides and also handed to the notification area.
    mMainFramePadding = mMainFrameLayout.getPaddingLeft();
    mNotificationArea.setMainFramePadding(mMainFramePadding);
    mMiddleGroupFrame = (ViewGroup)mMainLayout.findViewById(R.id.middle_group_frame);
    mMiddleGroupTopMax = ((RelativeLayout.LayoutParams)mMiddleGroupFrame.getLayoutParams()).topMargin;
    mNotificationArea.setTopMax(mMiddleGroupTopMax);
    mMiddleGroupTopMin = mMainFrameLayout.getPaddingTop();
    mMiddleGroupHeight = ((RelativeLayout.LayoutParams)mMiddleGroupFrame.getLayoutParams()).height;

    // Initialize the animation utility class
    mSlideOutAnimation =
      new SlideOutAnimation(getPixelsFromDips(LAYOUT_ANIMATION_LEFTMOST_POS_DP),
                                                   getPixelsFromDips(LAYOUT_ANIMATION_RIGHTMOST_POS_DP));
    mBackFadeAnimation = new BackFadeAnimation();
    mStorageSwitchAnimation = new StorageSwitchAnimation();

    mButtonClose = (Button)mMainLayout.findViewById(R.id.but_close);
    if (mButtonClose != null) {
      mButtonClose.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onCloseButtonClick();
        }
      });
    }
    // The share button
    mButtonShare = (Button)mMainLayout.findViewById(R.id.but_share);
    if (mButtonShare != null) {
      // Hidden until a share URL exists; updateShareUrlLabelVisibility shows it.
      mButtonShare.setVisibility(View.INVISIBLE);
      mButtonShare.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onShareLiveStreamingUrl();
        }
      });
    }
    mButtonShareArea = (ViewGroup)mMainLayout.findViewById(R.id.but_share_area);
    mButtonCloseArea = (ViewGroup)mMainLayout.findViewById(R.id.but_close_area);

    mMainButtonBackGlowImageView = (ImageView)mMainLayout.findViewById(R.id.main_but_back_glow_image);
    mMainButtonGlowAnimationTask = new GlowAnimationTask();

    mMainButtonBackImageView = (ImageView)mMainLayout.findViewById(R.id.main_but_back_image);
    mTxtRecordingTime = (TextView)mMainLayout.findViewById(R.id.txt_recording_time);
    mPbStarting = (ProgressBar)mMainLayout.findViewById(R.id.pb_starting_progress);
    mPbMenuLoad = (ProgressBar)mMainLayout.findViewById(R.id.pb_menuload_progress);

    mButtonStreamingLocal = (TextView)mMainLayout.findViewById(R.id.but_save_on_device);
    if (mButtonStreamingLocal != null) {
      mButtonStreamingLocal.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onSetStreamingLocal();
        }
      });
    }
    mButtonStreamingLive = (TextView)mMainLayout.findViewById(R.id.but_broadcast_live);
    if (mButtonStreamingLive != null) {
      mButtonStreamingLive.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onSetStreamingLive();
        }
      });
    }

    // These views live in the notification area, not in the main layout.
    mTxtViewersCount = (TextView)mNotificationArea.findViewById(R.id.txt_live_viewers);
    mLiveViewers = (ViewGroup)mNotificationArea.findViewById(R.id.live_viewers);
    mTxtChatMsgCount = (TextView)mNotificationArea.findViewById(R.id.txt_live_chat_msgs);
    mChatMessagesSmallView = (ViewGroup)mNotificationArea.findViewById(R.id.live_chat_messages);
    if (mChatMessagesSmallView != null) {
      mChatMessagesSmallView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onShowChatMessages();
        }
      });
    }

    // Closing the full chat resets the unread counter to 0 and shows the small counter again.
    mChatMessagesViewListener = new IChatViewListener() {
      @Override
      public void onChatViewClose() {
        mNewChatMessagesCnt = 0;
        mTxtChatMsgCount.setText(Integer.valueOf(mNewChatMessagesCnt).toString());
        mChatMessagesSmallView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onChatToastSettingChange(boolean enableToast) {
        // The toast preference is saved straight away through the controller.
        mSettings.setShowChatToast(enableToast);
        mRecorderController.saveSettings();
      }
    };
    mChatMessagesFullView = new ChatView(getContext(), mMessages);
    mChatMessagesFullView.setListener(mChatMessagesViewListener);
    mChatMessagesFullView.setChatToastSettings(mSettings.showChatToast());

    mSignupCompleteTop = (ViewGroup)mMainLayout.findViewById(R.id.signup_complete_top);
    mSignupCompleteMiddle = (ViewGroup)mMainLayout.findViewById(R.id.signup_complete_middle);
    mSignupCompleteHorArrow = (ImageView)mSignupCompleteMiddle.findViewById(R.id.signup_complete_land_hor_arrow);
    mSignupCompleteTopArrow = (ImageView)mSignupCompleteTop.findViewById(R.id.signup_complete_top_arrow);
    mSignupCompleteAnimation = new SignupCompleteAnimation();

    // Apply the current storage type
    onStorageTypeChanged(mRecorderController.getStorageType());

    // Kick-off the broadcast session creation
    createBroadcastSession();
  }

  /**
   * Slot 2 holds the collapsed backplate; slots 3 and 4 are the expanded ones matched to three or
   * four visible buttons.
   */
  private void loadSlideButtonGroupBackgrounds() {
    mSlideBackImgs[2] = getResources().getDrawable(R.drawable.ui_controls_backplate_collapsed_split_orbs);
    mSlideBackImgs[3] = getResources().getDrawable(R.drawable.ui_controls_backplate_expanded_split_orbs);
    mSlideBackImgs[4] = getResources().getDrawable(R.drawable.ui_controls_backplate_expanded_split_orbs_4);
  }

  /**
   * Four buttons normally, three while a LOCAL recording is STARTED, since the pause button is
   * shown only while streaming; the count selects the matching backplate.
   */
  private void showSlideButtonGroupBackground() {
    int visibleButtons = 4;
    if ((mRecordingState == ControlsMainView.RecordingState.STARTED) &&
        (mRecorderController.getStorageType() == StorageType.LOCAL)) {
      visibleButtons = 3;
    }
    mButtonsGroup.setBackground(mSlideBackImgs[visibleButtons]);
  }

  /**
   * The pause button exists only while streaming: pause icon on a normal background in STARTED,
   * RESUMING, RESUMED and PAUSING, resume icon on a pressed background in PAUSED, and hidden in
   * every other state and always for LOCAL.
   */
  private void showPauseButton() {
    boolean show = false;
    if (mRecorderController.getStorageType() == StorageType.STREAMING) {
      switch (mRecordingState) {
        case STARTED:
        case RESUMING:
        case RESUMED:
        case PAUSING: {
          mButtonPause.setButtonIcon(R.drawable.pause_icon);
          mButtonPause.setButtonBackground(R.drawable.ui_icons_btn_normal);
          show = true;
          break;
        }

        case PAUSED: {
          mButtonPause.setButtonIcon(R.drawable.resume_icon);
          mButtonPause.setButtonBackground(R.drawable.ui_icons_btn_pressed);
          show = true;
          break;
        }
      }
    }
    if (show) {
      mButtonPause.setVisibility(View.VISIBLE);
    } else {
      mButtonPause.setVisibility(View.GONE);
    }
  }

  /**
   * Settings are offered only while no recording runs, in STOPPED or ERROR.
   */
  private void showSettingsButton() {
    boolean show = false;
    switch (mRecordingState) {
      case STOPPED:
      case ERROR:
        show = true;
        break;
      default:
        break;
    }
    if (show) {
      mButtonSettings.setVisibility(View.VISIBLE);
    } else {
      mButtonSettings.setVisibility(View.GONE);
    }
  }

  /**
   * In ERROR the app quits at once; otherwise the view shows STOPPING and quits when the
   * controller reports the broadcast sessions closed, whatever the result.
   */
  private void onCloseButtonClick() {
    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      if (mRecordingState == RecordingState.ERROR) {
        mRecorderController.quit();
      } else {
        // Close the broadcast sessions first, then quit
        setRecordingState(ControlsMainView.RecordingState.STOPPING);
        mRecorderController.doCloseBroadcastSessions(new IAsyncResultListener() {
          @Override
          public void onResult(LiveStreamerResult result) {
            mRecorderController.quit();
          }
        });
      }
    }
  }

  /**
   * Ends any signup indication and closes the menu first; the viewfinder toggles only in STARTED,
   * PAUSED, STOPPED and ERROR, and the button changes only when the controller confirms.
   */
  protected void onViewFinderButtonClick() {
    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      setSignupCompleteState(SignupCompleteState.NONE);
      showOptionsMenuAndUpdateState(false);

      switch (mRecordingState) {
        case STARTED:
        case PAUSED:
        case STOPPED:
        case ERROR:
          switch (mVFVisState) {
            case VISIBLE:
              if (mRecorderController.hideViewFinder()) {
                setViewFinderVisState(ViewFinderVisState.INVISIBLE);
              }
              break;
            case INVISIBLE:
              if (mRecorderController.showViewFinder()) {
                setViewFinderVisState(ViewFinderVisState.VISIBLE);
              }
              break;
          }
          break;
      }
    }
  }

  protected void onSettingsButtonClick() {
    // Track the Settings button press
    GaHelper.trackEvent(mContext, EventCategory.UI_ACTION, EventAction.BUTTON_PRESS, "SettingsButton", 1);

    // The event above is recorded even when the click is then ignored; the menu toggles only while
    // no recording runs.
    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      switch (mRecordingState) {
        case STOPPED:
        case ERROR:
          switch (mOptMenuVisState) {
            case VISIBLE:
              showOptionsMenuAndUpdateState(false);
              break;
            case INVISIBLE:
              showOptionsMenuAndUpdateState(true);
              break;
          }
          break;
      }
    }
  }

  /**
   * Same gate as the viewfinder: the state flips only when mute() returns true, so the icon
   * follows what the controller accepted.
   */
  protected void onMuteButtonClick() {
    // Track the Mute button press
    GaHelper.trackEvent(mContext, EventCategory.UI_ACTION, EventAction.BUTTON_PRESS, "MuteButton", 1);

    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      setSignupCompleteState(SignupCompleteState.NONE);
      showOptionsMenuAndUpdateState(false);
      switch (mRecordingState) {
        case STARTED:
        case PAUSED:
        case STOPPED:
        case ERROR:
          switch (mMuteState) {
            case UNMUTED:
              if (mRecorderController.mute(true)) {
                setMuteState(MuteState.MUTED);
              }
              break;
            case MUTED:
              if (mRecorderController.mute(false)) {
                setMuteState(MuteState.UNMUTED);
              }
              break;
          }
          break;
      }
    }
  }

  /**
   * STARTED or PAUSED stops, STOPPED or ERROR starts; other states ignore the click. A refused
   * start forces STOPPED, which also collapses and then reopens the panel.
   */
  protected void onRecordButtonClick() {
    // Track the Record button press
    GaHelper.trackEvent(mContext, EventCategory.UI_ACTION, EventAction.BUTTON_PRESS, "RecordButton", 1);

    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      setSignupCompleteState(SignupCompleteState.NONE);
      showOptionsMenuAndUpdateState(false);
      switch (mRecordingState) {
        case STARTED:
        case PAUSED: {
          if (mRecorderController.doStopRecording()) {
            setRecordingState(ControlsMainView.RecordingState.STOPPING);
          }
          break;
        }
        case STOPPED:
        case ERROR: {
          if (mRecorderController.doStartRecording()) {
            // The timer text is reset now, before the recorder reports STARTED.
            mTxtRecordingTime.setText(INITIAL_RECORD_TIME);
            setRecordingState(ControlsMainView.RecordingState.STARTING);
          } else {
            setRecordingState(ControlsMainView.RecordingState.STOPPED);
          }
          break;
        }
      }
    }
  }

  /**
   * Toggles the slide panel except during STARTING and STOPPING; the panel waits the signup
   * animation length when an indication was just dismissed.
   */
  protected void onMainButtonClick() {
    // Track the Main button press
    GaHelper.trackEvent(mContext, EventCategory.UI_ACTION, EventAction.BUTTON_PRESS, "MainButton", 1);

    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      long signupAnimationDelay = setSignupCompleteState(SignupCompleteState.NONE);
      showOptionsMenuAndUpdateState(false);
      if (mButtonsGroup != null && mRecordingState != RecordingState.STARTING && mRecordingState != RecordingState.STOPPING) {
        switch (mCtrlsState) {
          case VISIBLE:
            showControlsPanelAndUpdateState(false, signupAnimationDelay);
            break;
          case INVISIBLE:
            showControlsPanelAndUpdateState(true, signupAnimationDelay);
            break;
        }
      }
    }
  }

  /**
   * The squash animation to LOCAL runs only in STOPPED or ERROR, yet the notification text is set
   * in any state while no layout animation runs.
   */
  private void onSetStreamingLocal() {
    // Track the switch to local recording
    GaHelper.trackEvent(mContext, EventCategory.UI_ACTION, EventAction.BUTTON_PRESS, "SetStreamingLocal", 1);

    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      // switching from LIVE to LOCAL
      long signupAnimationDelay = setSignupCompleteState(SignupCompleteState.NONE);
      showOptionsMenuAndUpdateState(false);
      switch (mRecordingState) {
        case STOPPED:
        case ERROR:
        {
          mStorageSwitchAnimation.beginAnimation(false, signupAnimationDelay, mButtonsGroupFrame);
          break;
        }
      }
      mRecorderController.setNotificationText(getResources().getString(R.string.notification_ready_to_record_screen));
    }
  }

  /**
   * Counts accounts with non-empty names. With none, opens the add-account flow; with some but no
   * streaming type chosen, shows the account picker; otherwise animates to STREAMING.
   */
  private void onSetStreamingLive() {
    // Track the switch to live streaming
    GaHelper.trackEvent(mContext, EventCategory.UI_ACTION, EventAction.BUTTON_PRESS, "SetStreamingLive", 1);

    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      // switching from LOCAL to LIVE
      long signupAnimationDelay = setSignupCompleteState(SignupCompleteState.NONE);
      showOptionsMenuAndUpdateState(false);
      switch (mRecordingState) {
        case STOPPED:
        case ERROR:
        {
          int activeAccounts = 0;
          final ScreenRecorder.Settings recSettings = mRecorderController.getRecorderSettings();
          if (recSettings != null) {
            String twitchAccountName = recSettings.getAccountName(StreamingType.TWITCH);
            if (twitchAccountName != null && !twitchAccountName.isEmpty()) {
              activeAccounts++;
            }
            String youtubeAccountName = recSettings.getAccountName(StreamingType.YOUTUBE);
            if (youtubeAccountName != null && !youtubeAccountName.isEmpty()) {
              activeAccounts++;
            }
          }

          if (activeAccounts == 0) {
            doAddAccount();
          } else if (mRecorderController.getStreamingType() == StreamingType.NONE) {
            showPopupMenuAccounts();
          } else {
            mStorageSwitchAnimation.beginAnimation(true, signupAnimationDelay, mButtonsGroupFrame);
          }
          break;
        }
      }
      mRecorderController.setNotificationText(getResources().getString(R.string.notification_preparing_to_broadcast_live));
    }
  }

  // User pressing Pause / Resume
  protected void onPauseButtonClick() {
    // Track the Pause button press
    GaHelper.trackEvent(mContext, EventCategory.UI_ACTION, EventAction.BUTTON_PRESS, "PauseButton", 1);

    // STARTED pauses and PAUSED resumes; after a successful resume while streaming, the
    // notification area is shown again if it was hidden.
    if (mLoAnimationState == LayoutAnimationState.STOPPED) {
      switch (mRecordingState) {
        case STARTED: {
          if (mRecorderController.doPauseRecording()) {
            setRecordingState(RecordingState.PAUSING);
          }
          break;
        }
        case PAUSED: {
          if (mRecorderController.doResumeRecording()) {
            setRecordingState(RecordingState.RESUMING);
            if (mNotificationArea.getVisibility() != View.VISIBLE) {
              if (mRecorderController.getStorageType() == StorageType.STREAMING) {
                mRecorderController.showNotificationArea();
              }
            }
          }
          break;
        }
      }
    }
  }

  // Sharing the LiveStreaming URL
  private void onShareLiveStreamingUrl() {
    // Runs off the UI thread; the controls are hidden before ShareBroadcastActivity.show and shown
    // again after it returns. The message is the share text, a newline and the controller's share
    // URL.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        mRecorderController.hideControlsView();
        String shareUrlSubject = mContext.getString(R.string.share_broadcast_subject);
        String shareUrlMessage = mContext.getString(R.string.share_broadcast_message) +
                                 "\n" + mRecorderController.getStreamingShareUrl();
        ShareBroadcastActivity.show(mContext, shareUrlMessage, shareUrlSubject);
        mRecorderController.makeControlsVisible();
      }
    });
    thread.start();
  }

  /**
   * Toggles the full chat view; the small counter is hidden while the full view is open and comes
   * back through the ChatView close callback.
   */
  private void onShowChatMessages() {
    if (!mChatMessagesFullView.isShown()) {
      mChatMessagesFullView.showOnScreen(mChatMessagesSmallView);
      mChatMessagesSmallView.setVisibility(View.GONE);
    } else {
      mChatMessagesFullView.hide();
    }
  }

  // Runs the Controls Ctrls panel BUTTONS Show/Hide animations
  private void showControlsPanelAndUpdateState(boolean isVisible) {
    showControlsPanelAndUpdateState(isVisible, 0);
  }

  /**
   * Expanding starts the slide at delayMs and the back fade 500 ms later; collapsing starts the
   * fade at delayMs and the slide 700 ms later. Requests matching the current state are ignored.
   * Example: a 200 ms signup delay slides at 200 ms and fades at 700 ms.
   */
  private void showControlsPanelAndUpdateState(boolean isVisible, long delayMs) {
    if (isVisible) {
      if (mCtrlsState == CtrlsVisState.INVISIBLE) {
        mSlideOutAnimation.beginAnimation(true, delayMs, mButtonsGroup);
        if (mBackFadeVisible) {
          mBackFadeAnimation.beginAnimation(true, (FADE_ANIMATION_DELAY_MS + delayMs), mMainLayout);
        }
        setCtrlsVisState(CtrlsVisState.VISIBLE);
        // Opening the panel during a recording ends the snap-to-half state and shows the chat
        // counter if there are unread messages.
        if ((mRecordingState == RecordingState.STARTED) && mSnapToHalfState) {
          if (mNewChatMessagesCnt > 0) {
            mChatMessagesSmallView.setVisibility(View.VISIBLE);
          }
          mSnapToHalfState = false;
        }
      }
    } else {
      if (mCtrlsState == CtrlsVisState.VISIBLE) {
        if (mBackFadeVisible) {
          mBackFadeAnimation.beginAnimation(false, delayMs, mMainLayout);
        }
        mSlideOutAnimation.beginAnimation(false, (SLIDE_ANIMATION_DELAY_MS + delayMs), mButtonsGroup);
        setCtrlsVisState(CtrlsVisState.INVISIBLE);
      }
    }
  }

  /**
   * null clears the icon so the timer text shows instead; isMainButtonIconVisible relies on this
   * to tell whether an icon is up.
   */
  private void setMainButtonIcon(boolean visible) {
    if (visible) {
      if (mRecorderController.getStorageType() == StorageType.LOCAL) {
        mButtonMain.setButtonIcon(R.drawable.ui_camera_icon);
      } else {
        mButtonMain.setButtonIcon(R.drawable.live_icon);
      }
    } else {
      mButtonMain.setButtonIcon(null);
    }
  }

  private boolean isMainButtonIconVisible() {
    return (mButtonMain.getButtonIcon() != null);
  }

  /**
   * Maps a recording state to the whole UI and runs on the UI thread, from click handlers and
   * posted recorder callbacks. When mButtonRec is null, before initControls, only the field is
   * updated.
   */
  private void setRecordingState(RecordingState recordingState) {
    mRecordingState = recordingState;
    if (mButtonRec != null) {
      switch (recordingState) {
        // mBackFadeVisible is cleared only after the hide below has started, so this hide still
        // fades the back plate out; later panel toggles during the recording skip the fade.
        case STARTED: {
          mButtonRec.setButtonIcon(R.drawable.rec_stop_icon);
          if (mTxtRecordingTime != null) {
            mTxtRecordingTime.setText(INITIAL_RECORD_TIME);
            setMainButtonIcon(false);
            mTxtRecordingTime.setVisibility(View.VISIBLE);
          }
          mButtonCloseArea.setVisibility(View.GONE);
          mButtonShareArea.setVisibility(View.GONE);
          mMainButtonGlowAnimationTask.startAnimation();

          // Hide controls panel
          showControlsPanelAndUpdateState(false);

          // The timer is first posted by onRecordingStarted; this only makes sure it is not
          // paused.
          mTimeUpdateTask.setPaused(false);
          mBackFadeVisible = false;

          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.INVISIBLE);
          }

          if (mRecorderController.getStorageType() == StorageType.STREAMING) {
            mRecorderController.setNotificationText(getResources().getString(R.string.notification_live_broadcast_ongoing));
          } else {
            mRecorderController.setNotificationText(getResources().getString(R.string.notification_screen_recording_ongoing));
          }
          break;
        }
        case STARTING: {
          if (mTxtRecordingTime != null) {
            setMainButtonIcon(false);
            mRecorderController.showViewFinderControls(false);
          }
          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.VISIBLE);
          }
          break;
        }
        // Transient: the UI is set for running, then mRecordingState is rewritten to STARTED and
        // the unpaused timer is posted again, because the paused branch stopped reposting it.
        case RESUMED: {
          if (mTxtRecordingTime != null) {
            setMainButtonIcon(false);
            mTxtRecordingTime.setVisibility(View.VISIBLE);
          }
          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.GONE);
          }
          showPauseButton();
          mMainButtonGlowAnimationTask.startAnimation();
          mRecordingState = RecordingState.STARTED;
          mRecorderController.setNotificationText(getResources().getString(R.string.notification_live_broadcast_ongoing));
          mTimeUpdateTask.setPaused(false);
          getHandler().post(mTimeUpdateTask);
          break;
        }
        // Shows the spinner and hides the timer text until RESUMED arrives.
        case RESUMING: {
          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.VISIBLE);
          }
          if (mTxtRecordingTime != null) {
            mTxtRecordingTime.setVisibility(View.INVISIBLE);
          }
          showPauseButton();
          break;
        }
        // The glow stops blinking but stays fully lit to mark the pause.
        case PAUSED: {
          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.GONE);
          }
          if (mTxtRecordingTime != null) {
            mTxtRecordingTime.setVisibility(View.VISIBLE);
          }
          showPauseButton();
          mMainButtonGlowAnimationTask.stopAnimation();
          mRecorderController.setNotificationText(getResources().getString(R.string.notification_ready_to_broadcast_live));
          mMainButtonBackGlowImageView.setVisibility(View.VISIBLE);
          mMainButtonBackGlowImageView.setAlpha(1.0f);
          break;
        }
        // Freezes the timer at once; its next run shows the paused label and stops reposting.
        case PAUSING: {
          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.VISIBLE);
          }
          showPauseButton();
          mTimeUpdateTask.setPaused(true);
          break;
        }
        // Collapses the panel, then reopens it after 500 + 500 + 300 = 1300 ms, by when the 700 ms
        // delayed, 300 ms slide has ended; mBackFadeVisible is true again before the reopen runs.
        // The timer ends by itself, since it reposts only in running states.
        case STOPPED: {
          mButtonRec.setButtonIcon(R.drawable.rec_icon);
          if (mTxtRecordingTime != null) {
            setMainButtonIcon(true);
            mTxtRecordingTime.setVisibility(View.INVISIBLE);
            mTxtRecordingTime.setText(INITIAL_RECORD_TIME);
            mRecorderController.showViewFinderControls(true);
            mButtonCloseArea.setVisibility(View.VISIBLE);
            mButtonShareArea.setVisibility(View.VISIBLE);
          }
          mMainButtonGlowAnimationTask.stopAnimation();

          // Hide controls panel
          showControlsPanelAndUpdateState(false);
          int animationTime = BACK_FADE_ANIMATION_TIME_MS + FADE_ANIMATION_DELAY_MS + LAYOUT_ANIMATION_TIME_MS;
          postDelayed(new Runnable() {
            @Override
            public void run() {
              showControlsPanelAndUpdateState(true);
            }
          }, animationTime);
          mBackFadeVisible = true;

          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.INVISIBLE);
          }
          if (mRecorderController.getStorageType() == StorageType.STREAMING) {
            mRecorderController.setNotificationText(getResources().getString(R.string.notification_ready_to_broadcast_live));
          } else {
            mRecorderController.setNotificationText(getResources().getString(R.string.notification_ready_to_record_screen));
          }
          break;
        }
        // Unlike STOPPED, the timer callbacks are removed here and the panel is only collapsed,
        // not reopened.
        case ERROR: {
          stopRecordingTimeIndicationThread();
          mButtonRec.setButtonIcon(R.drawable.rec_icon);
          if (mTxtRecordingTime != null) {
            mTxtRecordingTime.setVisibility(View.INVISIBLE);
            setMainButtonIcon(true);
            if (mRecorderController.getStorageType() == StorageType.STREAMING) {
              mButtonMain.setButtonIcon(R.drawable.live_icon);
            } else {
              mButtonMain.setButtonIcon(R.drawable.ui_camera_icon);
            }
          }
          mRecorderController.showViewFinderControls(true);
          mButtonCloseArea.setVisibility(View.VISIBLE);
          mButtonShareArea.setVisibility(View.VISIBLE);
          mButtonSettings.setVisibility(View.VISIBLE);
          mMainButtonGlowAnimationTask.stopAnimation();

          // Hide controls panel
          showControlsPanelAndUpdateState(false);

          mBackFadeVisible = true;
          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.INVISIBLE);
          }
          break;
        }
        // Clears the icon and hides the timer, leaving only the spinner until the recorder reports
        // the stop.
        case STOPPING: {
          if (mTxtRecordingTime != null) {
            setMainButtonIcon(false);
            mTxtRecordingTime.setVisibility(View.INVISIBLE);
          }
          if (mPbStarting != null) {
            mPbStarting.setVisibility(View.VISIBLE);
          }
          break;
        }
      }
    }
  }

  private void setOptionMenuVisState(OptionsMenuVisState visibilityState) {
    mOptMenuVisState = visibilityState;
  }

  /**
   * showControlsPanelAndUpdateState reads this value to ignore repeated show or hide requests.
   */
  private void setCtrlsVisState(CtrlsVisState visibilityState) {
    mCtrlsState = visibilityState;
  }

  /**
   * VISIBLE schedules the camera lag toast 5 minutes ahead when it was shown fewer than 3 times;
   * INVISIBLE clears mCamLagNotifyTask so a pending toast does nothing.
   */
  private void setViewFinderVisState(ViewFinderVisState visibilityState) {
    mVFVisState = visibilityState;
    if (mButtonViewFinder != null) {
      switch (mVFVisState) {
        case VISIBLE: {
          mButtonViewFinder.setButtonIcon(R.drawable.selfie_icon_active);
          mButtonViewFinder.setButtonBackground(R.drawable.ui_icons_btn_pressed);

          // Start the "Camera is lagging" notification show
          if (mSettings.canShowCameraLagToast()) {
            mCamLagNotifyTask = new Runnable() {
              @Override
              public void run() {
                // If there was no Camera change
                if (mCamLagNotifyTask == this) {
                  // Construct and show the toast on screen
                  ToastView toastView = new ToastView(mContext, "",
                                                      mContext.getString(R.string.notification_on_cam_lagging));
                  toastView.showOnScreen(ToastView.SHOW_LONG, mButtonViewFinder);
                  // Counted in memory here and written out with the next saveSettings.
                  mSettings.increaseCameraLagToastShowCnt();
                }
              }
            };
            // Falls back to a main-looper Handler when the view is not attached and has none.
            Handler uiThreadHandler = getHandler();
            if (uiThreadHandler == null) {
              uiThreadHandler = new Handler(mContext.getMainLooper());
            }
            uiThreadHandler.postDelayed(mCamLagNotifyTask, CAMERA_LAG_NOTIFY_DELAY);
          }
          break;
        }
        case INVISIBLE: {
          mButtonViewFinder.setButtonIcon(R.drawable.selfie_icon);
          mButtonViewFinder.setButtonBackground(R.drawable.ui_icons_btn_normal);
          mCamLagNotifyTask = null;
          break;
        }
      }
    }
  }

  /**
   * Updates only the icon and background; the caller has already had the controller change the
   * audio.
   */
  private void setMuteState(MuteState state) {
    mMuteState = state;
    if (mButtonMute != null) {
      switch (mMuteState) {
        case MUTED: {
          mButtonMute.setButtonIcon(R.drawable.mute_icon_active);
          mButtonMute.setButtonBackground(R.drawable.ui_icons_btn_normal);
          break;
        }
        case UNMUTED: {
          mButtonMute.setButtonIcon(R.drawable.mute_icon);
          mButtonMute.setButtonBackground(R.drawable.ui_icons_btn_pressed);
          break;
        }
      }
    }
  }

  /**
   * CREATING shows the spinner and the preparing text; NONE and CREATED hide it and show the ready
   * text.
   */
  private void setBroadcastState(BroadcastState state) {
    mBcastState = state;
    if (mPbStarting != null) {
      switch (mBcastState) {
        case CREATING: {
          mPbStarting.setVisibility(View.VISIBLE);
          mRecorderController.setNotificationText(getResources().getString(R.string.notification_preparing_to_broadcast_live));
          break;
        }
        case NONE:
        case CREATED: {
          mPbStarting.setVisibility(View.INVISIBLE);
          mRecorderController.setNotificationText(getResources().getString(R.string.notification_ready_to_broadcast_live));
          break;
        }
      }
    }    
  }

  // Init the animation for SIGNUP COMPLETE or reset it to NONE
  private long setSignupCompleteState(SignupCompleteState state) {
    // A real change starts the animation, showing or hiding as decided by the new value, and
    // returns 200 ms for callers to delay their own animations. An unchanged non-NONE state only
    // reopens the menu, and an unchanged NONE returns 0 and does nothing.
    long animationLen = 0L;
    if (mSignupComplete != state) {
      mSignupComplete = state;
      mSignupCompleteAnimation.beginAnimation(0L, mSignupCompleteTop);
      animationLen = SIGNUP_COMPLETE_ANIMATION_TIME_MS;
    } else {
      if (mSignupComplete != SignupCompleteState.NONE) {
        showOptionsMenuAndUpdateStateInUiThread(true);
      }
    }
    return animationLen;
  }

  /**
   * Saves the type and restyles the LOCAL/LIVE toggle. Entering STREAMING from another type starts
   * broadcast creation; LOCAL refreshes the share button. The main button icon is refreshed only
   * if one is currently shown.
   */
  private void onStorageTypeChanged(StorageType storageType) {
    StorageType previousStorageType = mRecorderController.getStorageType();
    mRecorderController.setStorageType(storageType);
    mRecorderController.saveSettings();
    switch (storageType) {
      case LOCAL: {
        mButtonStreamingLocal.setBackgroundResource(R.drawable.save_local_active);
        mButtonStreamingLocal.setTextColor(getResources().getColor(R.drawable.gray_solid));
        mButtonStreamingLive.setBackgroundResource(R.drawable.stream_live_inactive);
        mButtonStreamingLive.setTextColor(getResources().getColor(R.drawable.white_solid));
        updateShareUrlLabelVisibility();
        break;
      }
      case STREAMING: {
        mButtonStreamingLocal.setBackgroundResource(R.drawable.save_local_inactive);
        mButtonStreamingLocal.setTextColor(getResources().getColor(R.drawable.white_solid));
        mButtonStreamingLive.setBackgroundResource(R.drawable.stream_live_active);
        mButtonStreamingLive.setTextColor(getResources().getColor(R.drawable.gray_solid));

        if (previousStorageType != StorageType.STREAMING) {
          createBroadcastSession();
        }
        break;
      }
    }
    if (isMainButtonIconVisible()) {
      setMainButtonIcon(true);
    }
  }

  /**
   * AddAccountActivity.show runs on a separate thread with the controls hidden; the listener marks
   * the new account so a successful creation shows the signup indication. Cancel only saves
   * settings.
   */
  private void doAddAccount() {
    AddAccountActivity.IAddAccountViewListener listener = new AddAccountActivity.IAddAccountViewListener() {
      @Override
      public void onAddAccountInvoked(StreamingType streamingType) {
        mRecorderController.setStreamingType(streamingType);
        mRecorderController.setStorageType(StorageType.STREAMING);
        mIsNewAccountCreated = true;
        createBroadcastSession();
      }

      @Override
      public void onCancel() {
        mRecorderController.saveSettings();
      }
    };
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        mRecorderController.hideControlsView();
        AddAccountActivity.show(mContext, listener);
        mRecorderController.makeControlsVisible();
      }
    });
    thread.start();
  }

  /**
   * Needs STREAMING storage and a chosen streaming type; otherwise it falls back to LOCAL, which
   * does not call back here, so the two methods cannot loop. The result is handled on the UI
   * thread.
   */
  private void createBroadcastSession() {
    if ((mRecorderController.getStorageType() == StorageType.STREAMING) &&
        mRecorderController.getStreamingType() != StreamingType.NONE) {
      setBroadcastState(BroadcastState.CREATING);
      mRecorderController.doCreateBroadcastSession(
        mRecorderController.getStreamingType(),
        new IAsyncResultListener() {
          // Process the result in the UI thread
          @Override
          public void onResult(final LiveStreamerResult result) {
            Handler uiThreadHandler = getHandler();
            if (uiThreadHandler == null) {
              uiThreadHandler = new Handler(mContext.getMainLooper());
            }
            uiThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                processBroadcastCreateCompleted(result);
              }
            });
          }
      });
    } else {
      onStorageTypeChanged(StorageType.LOCAL);
    }
  }

  /**
   * Yes opens the sign-up web page on a separate thread with the controls hidden; COMPLETE retries
   * creation on the UI thread, and other results except CANCELLED go through
   * processBroadcastCreateCompleted with a fixed code. No, with localModeOnFalse, clears the
   * streaming type and returns to LOCAL.
   */
  public void askUserToEnableLiveSharingYoutube(final boolean localModeOnFalse) {
    mRecorderController.showAlertYesNo(R.string.streaming_erorr_title,
                                       R.string.live_streaming_insufficient_live_permission,
                                       android.R.drawable.ic_dialog_alert, new AlertViewListener() {
      @Override
      public void onAlertOK() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            // Hide the controls before entering into WebBrowser
            mRecorderController.hideControlsView();

            Task.Status authResult = WebViewActivity.show(mContext, "https://www.youtube.com/live_streaming_signup");
            if (authResult == Task.Status.COMPLETE) {
              // start the creation of the Broadcast session after this point - in UI Thread again
              ControlsMainView.this.postToUiThreadQueue(new Runnable() {
                @Override
                public void run() {
                  createBroadcastSession();
                }
              });
              // Restore the Controls visibility
              mRecorderController.makeControlsVisible();
            } else {
              if (authResult != Task.Status.CANCELLED) {
                ControlsMainView.this.postToUiThreadQueue(new Runnable() {
                  @Override
                  public void run() {
                    processBroadcastCreateCompleted(new LiveStreamerResult(50008, ""));
                  }
                });
                // Restore the Controls visibility
                mRecorderController.makeControlsVisible();
              }
            }
          }
        });
        thread.start();
      }

      @Override
      public void onAlertCancel() {
        if (localModeOnFalse) {
          mRecorderController.setStreamingType(StreamingType.NONE);
          onStorageTypeChanged(StorageType.LOCAL);
        }
      }
    });
  }

  /**
   * Runs on the UI thread. Success marks CREATED, applies the streaming UI, anchors a ready toast
   * on the share button and, for a just-added account, shows the signup indication for the current
   * orientation. The two permission codes ask to enable live streaming for YOUTUBE or fall back to
   * LOCAL; any other failure offers retry or LOCAL.
   */
  private void processBroadcastCreateCompleted(final LiveStreamerResult result) {
    showOptionsMenuAndUpdateState(false);
    if (result.isOK()) {
      setBroadcastState(BroadcastState.CREATED);
      onStorageTypeChanged(StorageType.STREAMING);

      ToastView toastView = new ToastView(mContext, "", mContext.getString(R.string.notification_ready_to_broadcast_live));
      toastView.showOnScreen(ToastView.SHOW_SHORT, mButtonShare);
      updateShareUrlLabelVisibility();
      if (mIsNewAccountCreated) {
        // if in landscape
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          setSignupCompleteState(SignupCompleteState.LANDSCAPE);
        } else {
          setSignupCompleteState(SignupCompleteState.PORTRAIT);
        }
      }
    } else {
      setBroadcastState(BroadcastState.NONE);
      switch (result.getCode()) {
        // Insufficient live streaming permission
        case LiveStreamerResult.LIVE_STREAMING_NOT_ENABLED:
        case LiveStreamerResult.INSUFFICIENT_LIVE_PERMISSIONS: {
          if (mRecorderController.getStreamingType() == StreamingType.YOUTUBE) {
            askUserToEnableLiveSharingYoutube(true);
          } else {
            onStorageTypeChanged(StorageType.LOCAL);
          }
          break;
        }
        default: {
          mRecorderController.showAlertOkCancel(R.string.streaming_erorr_title,
                                                R.string.streaming_erorr_cannot_create_broadcast_msg, 0, new AlertViewListener() {
            @Override
            public void onAlertOK() {
              createBroadcastSession();
            }

            @Override
            public void onAlertCancel() {
              mRecorderController.setStreamingType(StreamingType.NONE);
              onStorageTypeChanged(StorageType.LOCAL);
            }
          });
          break;
        }
      }
    }
    // reset the new account flag
    mIsNewAccountCreated = false;
  }

  /**
   * INVISIBLE rather than GONE, so the button keeps its space in the layout.
   */
  private void updateShareUrlLabelVisibility() {
    if (isSharingAvailable()) {
      mButtonShare.setVisibility(View.VISIBLE);
    } else {
      mButtonShare.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * True only for STREAMING storage with a non-null, non-empty share URL.
   */
  private boolean isSharingAvailable() {
    final String shareUrl = mRecorderController.getStreamingShareUrl();
    return ((mRecorderController.getStorageType() == StorageType.STREAMING) &&
            (shareUrl != null) && (!shareUrl.isEmpty()));
  }

  /**
   * No thread is created: the reusable task is reset to 0 played time from now and its first run
   * posted 1 s later; later runs repost themselves. Without a Handler the timer does not start.
   */
  private void startRecordingTimeIndicationThread() {
    long recordStartTimeMs = System.nanoTime() / 1000000;
    Handler handler = getHandler();
    if (handler != null) {
      // Clear time update task params
      mTimeUpdateTask.setParams(0, recordStartTimeMs, mTxtRecordingTime);
      handler.postDelayed(mTimeUpdateTask, TIME_UPDATE_INTERVAL);
    }
  }

  private void stopRecordingTimeIndicationThread() {
    Handler handler = getHandler();
    if ((handler != null) && (mTimeUpdateTask != null)) {
      handler.removeCallbacks(mTimeUpdateTask);
    }
  }

  /**
   * The timer, viewer polling and chat counter start before STARTED is posted to the UI thread.
   */
  @Override
  public void onRecordingStarted() {
    startRecordingTimeIndicationThread();
    startStreamViewersUpdateTaskThread();
    showChatMessagesCountControl();
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        setRecordingState(RecordingState.STARTED);
      }
    });
  }

  /**
   * Only while streaming; the new thread replaces any previous one in the field, which makes an
   * older loop exit.
   */
  private void startStreamViewersUpdateTaskThread() {
    if (mRecorderController.getStorageType() == StorageType.STREAMING) {
      mStreamViewersUpdateTaskThread = new Thread(new StreamViewersUpdateTask());
      mStreamViewersUpdateTaskThread.start();
    }
  }

  /**
   * Stops viewer polling at once, then posts ERROR to the UI thread.
   */
  @Override
  public void onRecordingError(int errorCode) {
    stopStreamViewersUpdateTaskThread();
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        setRecordingState(RecordingState.ERROR);
      }
    });
  }

  /**
   * Clearing the field ends the loop after its current wait of up to 5 s.
   */
  private void stopStreamViewersUpdateTaskThread() {
    mStreamViewersUpdateTaskThread = null;
  }

  @Override
  public void onRecordingWarning(int errorCode) {
  }

  /**
   * Stops polling and hides the chat counter and notification area, then posts STOPPED for
   * ERR_SUCCESS or ERROR for any other code.
   */
  @Override
  public void onRecordingStopped(int error, Bitmap recording) {
    stopStreamViewersUpdateTaskThread();
    hideChatMessagesCountControl();
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        mRecorderController.hideNotificationArea();
      }
    });
    if (error == ScreenRecorder.ERR_SUCCESS) { // No error
      postToUiThreadQueue(new Runnable() {
        @Override
        public void run() {
          setRecordingState(RecordingState.STOPPED);
        }
      });
    } else {
      postToUiThreadQueue(new Runnable() {
        @Override
        public void run() {
          setRecordingState(RecordingState.ERROR);
        }
      });
    }
  }

  // Notification that the camera started
  @Override
  public void onCameraStarted() {
    // Updates the viewfinder button directly, without posting to the UI thread.
    setViewFinderVisState(ViewFinderVisState.VISIBLE);
  }

  // Notification that the camera stopped
  @Override
  public void onCameraStopped(int code) {
    setViewFinderVisState(ViewFinderVisState.INVISIBLE);
  }

  /**
   * showOnScreen reads the window position from these values, so they need to be loaded before it
   * for the saved position to apply.
   */
  public void loadSettings(SharedPreferences prefs) {
    if (mSettings != null) {
      mSettings.load(prefs);
    }
  }

  public void saveSettings(SharedPreferences prefs) {
    if (mSettings != null) {
      mSettings.save(prefs);
    }
  }

  // Called when a new chat message comes
  @Override
  public void onChatMessage(final ChatMessage message) {
    // Appends on the UI thread. The small counter appears with the first unread message unless
    // snapped to half. An open full view is refreshed and the message is not counted; otherwise an
    // optional toast shows, the count rises and the notification area is resized.
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        if ((mChatMessagesSmallView != null) && (mNewChatMessagesCnt == 0)) {
          if (!mSnapToHalfState) {
            mChatMessagesSmallView.setVisibility(View.VISIBLE);
          }
        }
        mMessages.add(message);
        if ((mChatMessagesFullView != null) && mChatMessagesFullView.isShown()) {
          mChatMessagesFullView.refreshView();
        } else {
          // Show the toast notification for chat message if enabled
          if (mSettings.showChatToast()) {
            ToastView toastView = new ToastView(mContext, message.getFrom() + ":", message.getBody());
            toastView.showOnScreen(ToastView.SHOW_LONG, mChatMessagesSmallView);
          }
          mNewChatMessagesCnt++;
          mTxtChatMsgCount.setText(Integer.valueOf(mNewChatMessagesCnt).toString());

          // Window size adjustments - if not half of the screen wide mode
          if (!mSnapToHalfState) {
            postDelayed(new Runnable() {
              @Override
              public void run() {
                mNotificationArea.adjustBounds(mCtrlsState == CtrlsVisState.VISIBLE);
                mNotificationArea.refresh(getLayoutPosition(), getLayoutSize());
              }
            }, DELAY_WINDOWS_REDRAWING);
          }
        }
      }
    });
  }

  private void hideChatMessagesCountControl() {
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        if (mChatMessagesSmallView != null) {
          mChatMessagesSmallView.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * A stream starting with no unread messages clears the old history; unread messages left from
   * before keep both the history and the count.
   */
  private void showChatMessagesCountControl() {
    if (mRecorderController.getStorageType() == StorageType.STREAMING) {
      postToUiThreadQueue(new Runnable() {
        @Override
        public void run() {
          if (mNewChatMessagesCnt == 0) {
            mMessages.removeAllElements();
          }
          mTxtChatMsgCount.setText(Integer.valueOf(mNewChatMessagesCnt).toString());
          if (mChatMessagesSmallView != null) {
            if (mNewChatMessagesCnt > 0) {
              mChatMessagesSmallView.setVisibility(View.VISIBLE);
            }
          }
          // Inform the window about new bounds
          mNotificationArea.adjustBounds(mCtrlsState == CtrlsVisState.VISIBLE);
        }
      });
    }
  }


  /**
   * Leaving the snapped edge during a recording resets the left offset set by
   * snapMainButtonDirection, shows the notification area if it was hidden, and refreshes it once
   * the layout has been applied.
   */
  @Override
  public void onSnapDetached() {
    if ((mRecordingState == RecordingState.STARTED) || (mRecordingState == RecordingState.STARTING)) {
      if (mNotificationArea.getVisibility() == View.INVISIBLE) {
        mMainFrameLayout.setLeft(0);
        mRecorderController.showNotificationArea();
      }
      if (mNewChatMessagesCnt > 0) {
        mChatMessagesSmallView.setVisibility(View.VISIBLE);
      }
      postDelayed(new Runnable() {
        @Override
        public void run() {
          mNotificationArea.refresh(getLayoutPosition(), getLayoutSize());
        }
      }, DELAY_WINDOWS_REDRAWING);
    }
  }

  /**
   * Each recorder state callback only posts the matching setRecordingState call to the UI thread.
   */
  @Override
  public void onRecordingPaused() {
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        setRecordingState(RecordingState.PAUSED);
      }
    });
  }

  @Override
  public void onRecordingPausing() {
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        setRecordingState(RecordingState.PAUSING);
      }
    });
  }

  @Override
  public void onRecordingResumed() {
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        setRecordingState(RecordingState.RESUMED);
      }
    });
  }

  @Override
  public void onRecordingResuming() {
    postToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        setRecordingState(RecordingState.RESUMING);
      }
    });
  }

}
