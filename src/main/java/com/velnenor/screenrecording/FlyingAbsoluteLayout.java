/*
 * Makes an overlay view that sits in its own window draggable and resizable by touch. A long press
 * moves the view, or resizes it when the press lands in the bottom-right corner zone, and a second
 * finger starts a pinch that moves and resizes in turn. detectLongPress arms a delayed
 * LongPressTask on ACTION_DOWN and posts each drag step to the view's Handler, where doFlying,
 * doResizing or doPinching works out a delta, keeps it inside the display borders and snaps it
 * against a parent view before writing it into the WindowManager.LayoutParams. A parent keeps a
 * list of snapped children that move with it, and each child records its offset from the parent.
 * Static state shared by every instance holds the screen insets for the status and navigation
 * bars, refreshed on system UI visibility and configuration changes, and rotation repositions the
 * view by its RotationType.
 */
package com.velnenor.screenrecording;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Vector;

/**
 * Provide all functionality of draggable View
 *
 */
class FlyingAbsoluteLayout extends StaticAbsoluteLayout {
  private static final String TAG = FlyingAbsoluteLayout.class.getSimpleName();
  private static final boolean LOGS_ENABLED = false;
  /**
   * Told when a view held against a display edge in the half-snapped state is dragged away;
   * doFlying calls it before clearing mSnapToHalfState.
   */
  public interface SnapListener {
    void onSnapDetached();
  }
  /**
   * Chooses how onConfigurationChanged repositions the view after a change of display rotation; the
   * proportional types act on a quarter turn only. NONE leaves the position as it is.
   */
  public enum RotationType {
    NONE,
    LOCK_ROTATION_TO_DEVICE,
    POSITION_LEFT_TOP_PROPORTIONALLY,
    POSITION_CENTER_PROPORTIONALLY,
    POSITION_BOUNDS_PROPORTIONALLY
  }
  /**
   * Indexes into the four-slot distance array in adjustPositionIfCoverParent; SNAP_BOTTOM is also
   * that loop's last index.
   */
  private static final int SNAP_LEFT = 0;
  private static final int SNAP_RIGHT = 1;
  private static final int SNAP_TOP = 2;
  private static final int SNAP_BOTTOM = 3;
  /**
   * Pixel distance within which a view is pulled flush to a display border or a parent edge;
   * adjustPositionIfCoverParent also uses it as the margin by which one candidate side must beat
   * another.
   */
  protected static final int SNAP_LIMIT = 30;
  /**
   * Side, in dips, of the square in the bottom-right corner where a long press starts a resize
   * instead of a move.
   */
  private static final float TOUCH_AREA_SZ = 32.0f;
  /**
   * Raw pixels a finger may travel on either axis before a pending long press is dropped on a
   * scroll-sensitive view; it is not scaled by density.
   */
  private static final float TOUCH_AREA_NO_MOTION = 32.0f;

  /**
   * Delay in milliseconds from ACTION_DOWN to the long press; haptic feedback is only given when
   * it is 500 or more, so at the default of 200 a drag starts silently.
   */
  public static int LONG_PRESS_TIME = 200;

  /**
   * Status bar height plus one pixel, shared by all instances; each constructor rewrites it, and
   * the visibility listener uses it as the top inset.
   */
  private static int mNotifyBarHeight = 0;
  /**
   * Static, so the last visibility change seen by any instance decides whether navigation bar
   * insets apply.
   */
  private static boolean mNavBarVisible = false;

  /**
   * Set during a long-press drag; the ref fields hold the raw touch point that has already been
   * applied.
   */
  private boolean mFlying = false;
  private float mFlyingRefX = 0.0f;
  private float mFlyingRefY = 0.0f;

  private boolean mResizing;

  /**
   * Stays -1 until the first configuration change records the display rotation.
   */
  private int mDispRotation = -1;
  /**
   * Optional pivot, relative to the view's top-left, that compensateDeviceRotation keeps in place;
   * null means the view's center.
   */
  private Point mRelativeCenter = null;
  private RotationType mRotationType = RotationType.NONE;
  /**
   * Becomes true only through setParentToLinkTo; it lets the pass-by snap during drags add this
   * view to the parent's snapped list or remove it.
   */
  private boolean mLinkableWithParent = false;
  private boolean mIsResizable = false;
  protected CtrlsVisState mCtrlsState = CtrlsVisState.VISIBLE;
  /**
   * Set when the view is pulled to the left or right display edge while its controls are
   * invisible.
   */
  protected boolean mSnapToHalfState = false;
  protected Context mContext;
  /**
   * Children that currently move with this view. mUnSnappedChilds collects views taken out of that
   * list, and forgetSnappedChild drops a view from both.
   */
  private Vector<FlyingAbsoluteLayout> mSnappedChilds = new Vector<FlyingAbsoluteLayout>();
  private Vector<FlyingAbsoluteLayout> mUnSnappedChilds = new Vector<FlyingAbsoluteLayout>();
  /**
   * Offset of this view from mParentToSnapTo's position, refreshed by updateParentRelativePosition
   * and read by followParent.
   */
  private Point mSnapPosRelativeToParent = new Point();
  private boolean mSensitiveToScroll = false;
  /**
   * Created on the first ACTION_DOWN and reused after that; each press swaps in a new cached
   * event.
   */
  private LongPressTask mCurLongpressTask = null;

  /**
   * Pixels kept free on each side of the screen: top for the status bar, right or bottom for the
   * navigation bar. Shared by every instance.
   */
  private static Rect mInScreenBoundaries = new Rect();

  private float mResizingRefX = 0.0f;
  private float mResizingRefY = 0.0f;

  private boolean mIsPinching = false;
  /**
   * Top-left and bottom-right of the two-finger box as last applied to the layout.
   */
  private Point[] mPinchingRef;
  /**
   * Flips on every doPinching call to choose between moving and resizing.
   */
  private boolean mPinchMove = false;

  private SnapListener mSnapListener;

  private Point mMinResize = new Point(0, 0);

  /**
   * Set after a fitSystemWindows call with a top inset, so the next call without one keeps the top
   * boundary once before a later call clears it.
   */
  private boolean mMovingOut = false;

  /**
   * Marks views that are NotificationArea instances; a parent refreshes these from its own
   * position and size instead of moving them by a delta.
   */
  protected boolean mIsNotificationArea = false;

  public FlyingAbsoluteLayout(  Context context,
                                boolean isNotificationArea) {
    super(context);
    mContext = context;
    mIsNotificationArea = isNotificationArea;
    // The result lands in a static field, so every instance shares the value computed last.
    mNotifyBarHeight = getNotifyBarHeight();
    // One static listener is registered on every view; whichever view gets a visibility change
    // updates the boundaries all views share.
    setOnSystemUiVisibilityChangeListener(mFullScreenChgListener);
  }

  /**
   * Writes the navigation bar size into the right or bottom of mInScreenBoundaries and leaves left
   * and top alone. It reads the service's shared context, so while that context is null nothing
   * changes.
   */
  private static void adjustBoundariesByNavBarDimensions() {
    // Reads the static flag once so that every branch below works from the same value.
    boolean hasNavBar = mNavBarVisible; // hopefully it doesn't change while we're executing...
    Context context = ScreenRecordingService.getSharedContext();
    if (context != null) {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point dispSize = new Point();
      display.getRealSize(dispSize);
      int shortSide = (dispSize.x < dispSize.y ? dispSize.x : dispSize.y);
      int longSide = (dispSize.x < dispSize.y ? dispSize.x : dispSize.y);
      Resources res = context.getResources();
      Configuration config = res.getConfiguration();
      Point navBarDims = new Point();
      // With no navigation bar navBarDims stays (0,0), which clears the right and bottom insets.
      if (hasNavBar) {
        //The nav bar may be on the right or bottom depending on whether we are in landscape
        //and on the smallest screen side of the device.
        int navBarHeightResId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int navBarHeight = hasNavBar ? res.getDimensionPixelSize(navBarHeightResId) : 0;
        int navBarHeightLandscapeResId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        int navBarHeightLandscape = hasNavBar ? res.getDimensionPixelSize(navBarHeightLandscapeResId) : 0;
        int navBarWidthResId = res.getIdentifier("navigation_bar_width", "dimen", "android");
        int navBarWidth = hasNavBar ? res.getDimensionPixelSize(navBarWidthResId) : 0;
        // Portrait puts the bar at the bottom with its portrait height; a density of zero takes
        // the same path, which keeps the division below from running.
        if(config.orientation != Configuration.ORIENTATION_LANDSCAPE ||
            res.getDisplayMetrics().density == 0){

          navBarDims.set(0, navBarHeight);
        }else{
          // Short side in dp decides where the bar goes in landscape: 600dp or more keeps it at
          // the bottom with the landscape height, otherwise it goes on the right with its width.
          // Example: 1080 px at density 3 is 360 dp, so the right inset gets navigation_bar_width.
          int shortSizeDp = (int)(shortSide / res.getDisplayMetrics().density);
          if(shortSizeDp >= 600){
            navBarDims.set(0, navBarHeightLandscape);
          }else{
            navBarDims.set(navBarWidth, 0);
          }
        }
      }
      mInScreenBoundaries.right = navBarDims.x;
      mInScreenBoundaries.bottom = navBarDims.y;
    }
  }
  /**
   * With both fullscreen and low-profile cleared the bars show, so the top inset becomes the
   * status bar height and the navigation bar insets are added. If either flag is set all four
   * insets are cleared, and adjustBoundariesByNavBarDimensions then sees no bar and keeps right
   * and bottom at zero.
   */
  private static View.OnSystemUiVisibilityChangeListener mFullScreenChgListener = new View.OnSystemUiVisibilityChangeListener() {
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
      if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 &&
         (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0){
        mInScreenBoundaries.set(0, mNotifyBarHeight, 0, 0);
        mNavBarVisible = true;
        adjustBoundariesByNavBarDimensions();
      }else{
        mInScreenBoundaries.set(0, 0, 0, 0);
        mNavBarVisible = false;
        adjustBoundariesByNavBarDimensions();
      }
    }
  };

  /**
   * Looks up the status bar height by its platform resource name; returns 0 if the resource is
   * missing, else its pixel size plus one.
   */
  private int getNotifyBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height",
                                                  "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId) + 1;
    }
    return result;
  }

  /**
   * Runs on the Handler when LongPressTask fires, with the raw screen point of the press. A point
   * strictly inside the bottom-right resize zone starts a resize; any other point, and any point
   * on a view that is not resizable, starts a move.
   */
  public void onLongPressEvent(final float rawX, final float rawY) {
    Rect resizeArea = getResizeControlArea();
    if (   resizeArea != null
        && rawX > resizeArea.left
        && rawX < resizeArea.right
        && rawY > resizeArea.top
        && rawY < resizeArea.bottom) {
      // do resize
      setResizing(true, rawX, rawY);
    } else {
      // do moving
      setFlying(true, rawX, rawY);
    }
  }

  /**
   * Returns null when the view is not resizable, which onLongPressEvent reads as having no resize
   * zone. Otherwise it cuts the on-screen bounds down to the corner square; at density 2 a 32-dip
   * side is 64 px.
   */
  private Rect getResizeControlArea() {
    Rect lTouchRC = null;
    if (mIsResizable) {
      int touchAreaSz = getPixelsFromDips(TOUCH_AREA_SZ);
      lTouchRC = getTouchableArea();
      lTouchRC.left = lTouchRC.right - touchAreaSz;
      lTouchRC.top = lTouchRC.bottom - touchAreaSz;
    }
    return lTouchRC;
  }

  /**
   * Records the offset from the snap parent as soon as the view has a window, so followParent has
   * a value before the first drag.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    Point ownPos = getLayoutPosition();
    updateParentRelativePosition(ownPos);
  }

  public void setCenterRelativePos(int x, int y) {
    mRelativeCenter = new Point(x, y);
  }

  public void setRotationType(RotationType type) {
    mRotationType = type;
  }

  public void setResizable(boolean resizable, int minX, int minY) {
    mIsResizable = resizable;
    mMinResize = new Point(minX, minY);
  }

  public void setResizable(boolean resizable) {
    mIsResizable = resizable;
  }

  /**
   * Starting a pinch calls both the flying and resizing start hooks. Ending it calls both complete
   * hooks and clears the flying and resizing flags, so a long-press drag that the pinch
   * interrupted does not resume.
   */
  private void setPinching(boolean isPinching, final Point[] pinchingRef) {
    mIsPinching = isPinching;
    if (isPinching) {
      onUserFlyingStarted();
      onUserResizingStarted();
      if (LONG_PRESS_TIME >= 500)
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      Rect lTouchRC = getTouchableArea();
      // Writes the current on-screen top-left into the layout params, so later deltas start from
      // where the view really is.
      updateLayoutPosition(new Point(lTouchRC.left, lTouchRC.top));
      mPinchingRef = pinchingRef;
    } else {
      onUserFlyingComplete();
      onUserResizingComplete();
      mResizing = false;
      mFlying = false;
    }
  }

  /**
   * Stores the raw touch point as the reference; doFlying moves the view by its distance from this
   * point and then advances it by the amount actually applied.
   */
  private void setFlying(boolean isFlying, float flyingRefX, float flyingRefY) {
    mFlying = isFlying;
    if (isFlying) {
      onUserFlyingStarted();
      if (LONG_PRESS_TIME >= 500)
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      Rect lTouchRC = getTouchableArea();
      updateLayoutPosition(new Point(lTouchRC.left, lTouchRC.top));
      mFlyingRefX = flyingRefX;
      mFlyingRefY = flyingRefY;
    } else {
      onUserFlyingComplete();
    }
  }

  /**
   * Follows the same pattern as setFlying, but the reference feeds doResizing and so changes the
   * size.
   */
  private void setResizing(boolean isResizing, float rawX, float rawY) {
    mResizing = isResizing;
    if (isResizing) {
      onUserResizingStarted();
      if (LONG_PRESS_TIME >= 500)
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      Rect lTouchRC = getTouchableArea();
      updateLayoutPosition(new Point(lTouchRC.left, lTouchRC.top));
      mResizingRefX = rawX;
      mResizingRefY = rawY;
    } else {
      onUserResizingComplete();
    }
  }

  /**
   * Long-press handling sees each event first, and only events it does not consume reach the
   * children. ACTION_DOWN is always consumed here, and it is replayed to the children later from
   * LongPressTask's cached copy.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean res = preProcessTouchEvent(ev);
    if (!res) {
      res = super.dispatchTouchEvent(ev);
    }
    return res;
  }

  private boolean preProcessTouchEvent(MotionEvent event) {
    return detectLongPress(event);
  }

  /**
   * Turns the finger's raw movement since the reference into a change of width and height. A
   * subclass that returns true from onUserResizing applies it itself. Either way the reference
   * moves by the whole truncated delta. Example: reference (500,800) and finger at (520,790) give
   * (20,-10), so the window grows 20 wide and shrinks 10 tall, and the reference becomes
   * (520,790).
   */
  private void doResizing(float eventX, float eventY) {
    Point deltaSize = new Point( (int) (eventX - mResizingRefX)
                               , (int) (eventY - mResizingRefY));

    boolean isProcessed = onUserResizing(deltaSize);

    if (!isProcessed) {
      if (deltaSize.x != 0 || deltaSize.y != 0) {
        changeLayoutSize(deltaSize);
      }
    }
    mResizingRefX += deltaSize.x;
    mResizingRefY += deltaSize.y;
  }

  /**
   * Subclass hooks around a resize; by default they do nothing.
   */
  protected void onUserResizingStarted() {
  }

  /**
   * Returning true consumes the delta, so doResizing skips changeLayoutSize; doPinching calls this
   * after it has already resized and ignores the result.
   */
  protected boolean onUserResizing(Point deltaSize) {
    return false;
  }

  protected void onUserResizingComplete() {
  }

  /**
   * Hooks around a move; a pinch calls them too, and onUserFlyingComplete also runs when a pinch
   * begins.
   */
  protected void onUserFlyingStarted() {
  }

  protected void onUserFlyingComplete() {
  }

  /**
   * Runs on the Handler for each move of a long-press drag. The raw-touch delta is kept inside the
   * display borders, pulled against the parent's edges when within SNAP_LIMIT, then checked
   * against the borders again so the parent snap cannot push the view off screen. Example: a view
   * at x=20 dragged 5 px left would sit at 15, which is under the 30 px limit from a zero left
   * boundary, so the delta becomes -20 and the view lands at x=0.
   */
  private void doFlying(float eventX, float eventY) {
    if (mFlying) {
      // Any move while half-snapped detaches the view, and the listener hears of it once because
      // the flag is cleared next.
      if (mSnapToHalfState && mSnapListener != null) {
        mSnapListener.onSnapDetached();
      }

      mSnapToHalfState = false;

      Point deltaPos = new Point( (int) (eventX - mFlyingRefX)
                                , (int) (eventY - mFlyingRefY));
      // These overlap tests use the raw delta before snapping, to decide below whether the drag
      // left the parent's span.
      boolean isCoverAfterX = checkIfCoverParentX(deltaPos.x);
      boolean isCoverAfterY = checkIfCoverParentY(deltaPos.y);

      deltaPos = checkDisplayBordersToSnap(deltaPos);

      deltaPos = adjustPositionIfCoverParentAllowPassBy(deltaPos, new Point(0,0));

      deltaPos = checkDisplayBordersToSnap(deltaPos);

      // The reference advances only by the delta actually applied, so movement held back at a
      // border stays pending and is tried again on the next event.
      mFlyingRefX += deltaPos.x;
      mFlyingRefY += deltaPos.y;
      if (    deltaPos.x != 0
             || deltaPos.y != 0) {
        moveLayoutPosition(deltaPos);
        // Snapped children keep their offset by moving by the same delta; notification areas are
        // refreshed from the parent's new position and size instead.
        for (FlyingAbsoluteLayout snapChild : mSnappedChilds) {
          if (snapChild.mIsNotificationArea) {
            ((NotificationArea)snapChild).refresh(getLayoutPosition(), getLayoutSize());
          } else {
            snapChild.moveLayoutPosition(deltaPos);
          }
        }

        // If the raw move leaves the parent's span on either axis, this view is taken out of the
        // parent's snapped list.
        if (!isCoverAfterX || !isCoverAfterY) {
          if (mParentToSnapTo != null) {
            mParentToSnapTo.removeSnappedChild(this);
          }
        }
      }
    }
  }

  /**
   * Point 0 is the top-left and point 1 the bottom-right of the two fingers' bounding box.
   * Position and size change on alternate calls. Example: a ref box spanning 200x300 that now
   * spans 230x320 gives deltaSize (30,20). A move shifts both references, and a resize advances
   * the end reference by deltaSize, so the ref box keeps the span last applied.
   */
  private void doPinching(final Point[] pinchPoints) {
    if (    mPinchingRef != null
         && mPinchingRef.length >= 2
         && pinchPoints != null
         && pinchPoints.length >= 2) {

      // The move delta follows the top-left of the finger box and is bordered and snapped as in a
      // drag; the size delta is how much the box's span has changed since the reference.
      Point deltaPos = new Point( pinchPoints[0].x - mPinchingRef[0].x,
                                  pinchPoints[0].y - mPinchingRef[0].y);
      checkIfCoverParentX(deltaPos.x);
      checkIfCoverParentY(deltaPos.y);

      deltaPos = checkDisplayBordersToSnap(deltaPos);

      deltaPos = adjustPositionIfCoverParentAllowPassBy(deltaPos, new Point(0,0));

      Point deltaSize = new Point(  pinchPoints[1].x - pinchPoints[0].x - (mPinchingRef[1].x - mPinchingRef[0].x),
                                    pinchPoints[1].y - pinchPoints[0].y - (mPinchingRef[1].y - mPinchingRef[0].y));

      // Alternate between moving and resizing on each call.
      if (mPinchMove && (deltaPos.x != 0 || deltaPos.y != 0)) {
        moveLayoutPosition(deltaPos);
        mPinchingRef[0].x += deltaPos.x;
        mPinchingRef[0].y += deltaPos.y;
        mPinchingRef[1].x += deltaPos.x;
        mPinchingRef[1].y += deltaPos.y;
      }

      if (    !mPinchMove
           && (deltaSize.x != 0 || deltaSize.y != 0)) {

        mPinchingRef[1].x += deltaSize.x;
        mPinchingRef[1].y += deltaSize.y;

        changeLayoutSize(deltaSize);
        // The hook runs after the size has already changed, so its return value has no effect
        // here.
        onUserResizing(deltaSize);
      }

      mPinchMove = !mPinchMove; // Swap adjusting.
    }
  }

  /**
   * Returns the bounding box of the first two pointers in raw screen coordinates, or null with
   * fewer than two. Pointer 0's raw minus local position gives the window offset, which is added
   * to both pointers. Example: raw (600,900) at local (100,150) gives offset (500,750), so pointer
   * 1 at local (300,100) maps to (800,850), and the box is (600,850)-(800,900).
   */
  private Point[] getPinchPoints(MotionEvent event) {
    Point[] points = new Point[2];
    if (event.getPointerCount() < 2) {
      points = null;
    } else {
      float wndRelX = event.getRawX() - event.getX(0);
      float wndRelY = event.getRawY() - event.getY(0);
      points[0] = new Point(  (int) Math.min(event.getX(0) + wndRelX, event.getX(1) + wndRelX),
                              (int) Math.min(event.getY(0) + wndRelY, event.getY(1) + wndRelY));
      points[1] = new Point(  (int) Math.max(event.getX(0) + wndRelX, event.getX(1) + wndRelX),
                              (int) Math.max(event.getY(0) + wndRelY, event.getY(1) + wndRelY));
    }
    return points;
  }

  /**
   * Steps the gesture state machine and returns true for the events it consumes, so
   * dispatchTouchEvent keeps those from the children. Drag steps are posted to the view's Handler
   * instead of being applied inline.
   */
  protected boolean detectLongPress(MotionEvent event) {
    boolean processed = false;
    Handler handler = getHandler();
    int eventAction = event.getActionMasked();

    switch (eventAction) {

      case MotionEvent.ACTION_DOWN:
        // There is one task per view. Marking it in progress and removing its callbacks before
        // posting starts a fresh press and drops any press still waiting.
        if (mCurLongpressTask == null) {
          mCurLongpressTask = new LongPressTask(event);
        }

        mCurLongpressTask.setInProgress(true);
        handler.removeCallbacks(mCurLongpressTask);

        // Keeps a copy made with MotionEvent.obtain, so the cached down can be replayed after the
        // framework has finished with the original.
        mCurLongpressTask.setCachedEvent(event);
        handler.postDelayed(mCurLongpressTask, LONG_PRESS_TIME);
        processed = true;
        // A new press always starts outside pinch mode.
        mIsPinching = false;
        break;

      case MotionEvent.ACTION_MOVE:
        // A pinch comes before a drag; during a pinch, a move with fewer than two pointers gives
        // null points and is left unconsumed.
        if (mIsPinching) {
          final Point[] newPinchPoints = getPinchPoints(event);
          if (newPinchPoints != null) {
            this.getHandler().post(new Runnable() {
              @Override
              public void run() {
                doPinching(newPinchPoints);
              }
            });
            processed = true;
          }
        } else if (mFlying) {
          final float x = event.getRawX();
          final float y = event.getRawY();
          this.getHandler().post(new Runnable() {
            @Override
            public void run() {
              doFlying(x, y);
            }
          });
          processed = true;
        } else  if (mResizing) {
          final float resizeX = event.getRawX();
          final float resizeY = event.getRawY();
          this.getHandler().post(new Runnable() {
            @Override
            public void run() {
              doResizing(resizeX, resizeY);
            }
          });
          processed = true;
        } else {
          // Movement before the long press fires either keeps waiting or gives up the press.
          // Leaving the view's on-screen bounds, or on a scroll-sensitive view moving more than 32
          // px from the press on either axis, replays the cached down to the children and cancels
          // the task. The current move is still consumed, but later moves go to the children.
          if (mCurLongpressTask != null && mCurLongpressTask.isInProgress()) {
            float x = event.getRawX();
            float y = event.getRawY();
            Rect ownRC = getTouchableArea();

            boolean canCancelTask = false;
            if (mSensitiveToScroll) {
              float deltaX = Math.abs(mCurLongpressTask.getEvent().getRawX() - x);
              float deltaY = Math.abs(mCurLongpressTask.getEvent().getRawY() - y);
              if (deltaX > TOUCH_AREA_NO_MOTION || deltaY > TOUCH_AREA_NO_MOTION)
                canCancelTask = true;
            }
            if (    canCancelTask
                 || x < ownRC.left
                 || x > ownRC.right
                 || y <ownRC.top
                 || y > ownRC.bottom) {
              super.dispatchTouchEvent(mCurLongpressTask.getEvent());
              mCurLongpressTask.setInProgress(false);
              handler.removeCallbacks(mCurLongpressTask);
            }
            processed = true;
          }
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Ending a drag completes it and consumes the event; the resize branch leaves the event
        // unconsumed, so it also reaches the children.
        if (mFlying) {
          setFlying(false, 0.0f, 0.0f);
          processed = true;
        } else if (mResizing) {
          setResizing(false, 0.0f, 0.0f);
        } else if (    mCurLongpressTask != null
                    && mCurLongpressTask.isInProgress()) {
          // A release before the long press fired counts as a tap. Inside the view the cached down
          // is replayed and this up is left unconsumed, so the children see down then up; outside
          // the view the up is swallowed.
          mCurLongpressTask.setInProgress(false);
          handler.removeCallbacks(mCurLongpressTask);

          float x = event.getRawX();
          float y = event.getRawY();
          Rect ownRC = getTouchableArea();

          if (  x < ownRC.left
              || x > ownRC.right
              || y <ownRC.top
              || y > ownRC.bottom) {
            processed = true;
          } else {
            super.dispatchTouchEvent(mCurLongpressTask.getEvent());
          }
        }
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        // Only a resizable view that is not already pinching starts a pinch on a second finger;
        // further fingers are ignored.
        if (!mIsResizable || mIsPinching) { // process just 2 fingers.
          break;
        }
        final Point[] pinchingRef;
        pinchingRef = getPinchPoints(event);
        if (pinchingRef != null) {
          mIsPinching = true;
          // Any drag in progress is completed and the pending long press cancelled, so the pinch
          // owns the gesture.
          onUserFlyingComplete();
          setPinching(true, pinchingRef);
          mCurLongpressTask.setInProgress(false);
          handler.removeCallbacks(mCurLongpressTask);
          processed = true;
        }
        break;

      case MotionEvent.ACTION_POINTER_UP:
        // Lifting any non-primary finger ends the pinch.
        int actionIndex = event.getActionIndex();
        event.getPointerId(actionIndex);
        if (mIsPinching) {
          setPinching(false, null);
          processed = true;
        }
        break;

    default: break;
    }// end switch
    return processed;
  }

  /**
   * On-screen bounds built from the view's location and measured size; touch tests compare raw
   * event coordinates against them. Each call returns a new Rect, so callers may change it.
   */
  protected Rect getTouchableArea() {
    int[] location = new int[2];
    getLocationOnScreen(location);
    Rect result = new Rect( location[0],
                            location[1],
                            location[0] + getMeasuredWidth(),
                            location[1] + getMeasuredHeight());
    return result;
  }

  /**
   * A top inset means the status bar is showing: the top boundary becomes its height, and a
   * zero-delta border snap pushes the view below it. Returning true reports the insets as
   * consumed.
   */
  @Override
  protected boolean fitSystemWindows (Rect insets){
    boolean res = true;
    if(insets.top != 0){
      mInScreenBoundaries.top = mNotifyBarHeight;
      //Re-snap to the display borders with the new top boundary.
      Point deltaPos = new Point(0, 0);
      deltaPos = checkDisplayBordersToSnap(deltaPos);
      moveLayoutPosition(deltaPos);
      mMovingOut = true;
    }else{
      if(!mMovingOut){
        mInScreenBoundaries.top = 0;
      }
      mMovingOut = false;
    }
    return res;
  }
  
  /**
   * The first call only records the rotation, so its difference is 0. The difference is taken in
   * quarter turns from 0 to 3. Example: 0 to 1 gives 3, 1 to 0 gives 1, and 0 to 2 gives 2. The
   * proportional types get it modulo 2, so they ignore a half turn.
   */
  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Landscape and portrait place the navigation bar differently, so the insets are worked out
    // again before any repositioning uses them.
    adjustBoundariesByNavBarDimensions();
    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (mDispRotation == -1) mDispRotation = display.getRotation();
    int newDispRotation = display.getRotation();
    int dispRotationDiff = mDispRotation - newDispRotation;
    // Adding 4 keeps the result non-negative, since Java's % takes the sign of the dividend.
    dispRotationDiff = (dispRotationDiff + 4) % 4;
    mDispRotation = newDispRotation;
    if (dispRotationDiff != 0) {
      switch (mRotationType) {
        case LOCK_ROTATION_TO_DEVICE:
          compensateDeviceRotation(dispRotationDiff);
          break;
        case POSITION_CENTER_PROPORTIONALLY:
          positionCenterProportionallyOnScreen(dispRotationDiff % 2);
          break;
        case POSITION_BOUNDS_PROPORTIONALLY:
          positionBoundsProportionallyOnScreen(dispRotationDiff % 2);
          break;
        case POSITION_LEFT_TOP_PROPORTIONALLY:
          positionLeftTopProportionallyOnScreen(dispRotationDiff % 2);
          break;

        default: break;
      }
    }
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Scales the view's center by the display's new width-to-height ratio on x and by its inverse on
   * y, then places the view around it. Example: at 1920x1080 a center at (300,900) goes to
   * (533,506), so a 200x100 view moves to (433,456).
   */
  private void positionCenterProportionallyOnScreen(int dispRotationDiff) {
    if (dispRotationDiff != 0) {
      Point displaySize = getDisplaySize();
      if (displaySize.x > 0 && displaySize.y > 0) {
        float aspectValue = (float) displaySize.x / (float) displaySize.y;
        Point positionBefore = getLayoutPosition();
        Point ownSize = getLayoutSize();
        Point centerOfObj = new Point( positionBefore.x + ownSize.x / 2
                                     , positionBefore.y + ownSize.y / 2);
        Point positionAfter = new Point();
        Point centerAfter = new Point();
        centerAfter.x = Math.round((float)centerOfObj.x * aspectValue);
        centerAfter.y = Math.round((float)centerOfObj.y / aspectValue);
        positionAfter.x = centerAfter.x - ownSize.x / 2;
        positionAfter.y = centerAfter.y - ownSize.y / 2;
        updateLayoutPosition(positionAfter);
      }
    }
  }

  /**
   * Applies the same scaling as the center variant, but to the top-left corner. Example: at
   * 1920x1080, (540,960) maps to (960,540).
   */
  private void positionLeftTopProportionallyOnScreen(int dispRotationDiff) {
    if (dispRotationDiff != 0) {
      Point displaySize = getDisplaySize();
      if (displaySize.x > 0 && displaySize.y > 0) {
        float aspectValue = (float) displaySize.x / (float) displaySize.y;
        Point positionBefore = getLayoutPosition();
        Point positionAfter = new Point();
        positionAfter.x = Math.round((float)positionBefore.x * aspectValue);
        positionAfter.y = Math.round((float)positionBefore.y / aspectValue);
        updateLayoutPosition(positionAfter);
      }
    }
  }

  /**
   * Scales x by the ratio of horizontal free room on the current display to the free room along
   * the other side, and y the same way, so a view at the far edge of its free room stays at that
   * edge. Example: at 1920x1080 with a 200x100 view the ratios are 1720/880 and 980/1820, so
   * (440,910) goes to (860,490). Only notification-area children are refreshed.
   */
  private void positionBoundsProportionallyOnScreen(int dispRotationDiff) {
    if (dispRotationDiff != 0) {
      Point displaySize = getDisplaySize();
      if (displaySize.x > 0 && displaySize.y > 0) {
        Point ownSize = getLayoutSize();
        float aspectValueX = (float) (displaySize.x - ownSize.x) / (float) (displaySize.y - ownSize.x);
        float aspectValueY = (float) (displaySize.y - ownSize.y) / (float) (displaySize.x - ownSize.y);
        Point positionBefore = getLayoutPosition();
        Point positionAfter = new Point();
        positionAfter.x = Math.round((float)positionBefore.x * aspectValueX);
        positionAfter.y = Math.round((float)positionBefore.y * aspectValueY);
        updateLayoutPosition(positionAfter);
        for (FlyingAbsoluteLayout child : mSnappedChilds) {
          if (child.mIsNotificationArea) {
            ((NotificationArea)child).refresh(positionAfter, getLayoutSize());
          }
        }
      }
    }
  }

  /**
   * A view snapped to its parent is skipped, because the parent moves it through followParent.
   * Otherwise the view is moved so that its relative center keeps its place, and snapped children
   * follow. deltaSize only feeds the parent-cover check; the size itself is not changed.
   */
  private void compensateDeviceRotation(int dispRotationDiff) {
    Point positionBefore = getLayoutPosition();
    Point sizeBefore = getLayoutSize();
    if (dispRotationDiff == 0)
      return;
    Point pxDispSize = getDisplaySize();
    int lLeft = positionBefore.x;
    int lTop = positionBefore.y;
    int lWidth = sizeBefore.x;
    int lHeight = sizeBefore.y;

    Point relativeCenter = new Point(lWidth / 2, lHeight / 2);

    boolean isSnappedToParent = false;
    if (mParentToSnapTo != null) {
      if (mParentToSnapTo.isSnapped(this)) {
        isSnappedToParent = true;
      }
    }

    if (!isSnappedToParent) {

      if (mRelativeCenter != null) {
        relativeCenter = mRelativeCenter;
      }

      // Screen position of the pivot that the rotation keeps in place.
      Point centerPt = new Point(relativeCenter.x + lLeft, relativeCenter.y + lTop);

      Point deltaPos = new Point();
      Point deltaSize = new Point();
      calculatePositionDeltaAndSizeDelta( positionBefore, sizeBefore
                                        , dispRotationDiff, pxDispSize
                                        , centerPt, relativeCenter
                                        , deltaPos, deltaSize);

      // Parent snapping uses the size with width and height swapped for a quarter turn; the
      // display borders are applied afterwards.
      deltaPos = adjustPositionIfCoverParent(deltaPos, deltaSize);
      deltaPos = checkDisplayBordersToSnap(deltaPos);
      // Children get the new position and are placed at their recorded offsets rather than moved
      // by a delta.
      Point parentPos = moveLayoutPosition(deltaPos);
      for(FlyingAbsoluteLayout snapChild : mSnappedChilds) {
        snapChild.followParent(parentPos);
      }
    }
  }

  /**
   * Puts this view at parentPos plus its recorded offset by moving it the difference from where it
   * stands now.
   */
  private void followParent(Point parentPos) {
    Point childPosBefore = getLayoutPosition();
    Point size = getLayoutSize();
    Point childPosRelativeToParent = getPositionRelativeToParent();

    Point childPosAfter = new Point( parentPos.x + childPosRelativeToParent.x
                                   , parentPos.y + childPosRelativeToParent.y);
    Point childDeltaPos = new Point( childPosAfter.x - childPosBefore.x
                                   , childPosAfter.y - childPosBefore.y);
    moveLayoutPosition(childDeltaPos);
  }

  private Point getPositionRelativeToParent() {
    return mSnapPosRelativeToParent;
  }

  /**
   * Fills the output points deltaPos and deltaSize for 1 to 3 quarter turns; any other value
   * leaves deltaPos at zero and deltaSize untouched. Example for 1 on a 1080-wide display: a
   * 200x100 view at (100,300) with pivot (100,50) has its pivot at (200,350), so x = 1080-350-100
   * = 630 and y = 200-50 = 150. That gives deltaPos (530,-150) and deltaSize (-100,100).
   */
  private void calculatePositionDeltaAndSizeDelta(Point positionBefore, Point sizeBefore, int dispRotationDiff, Point pxDispSize, Point centerPt, Point relativeCenter, Point deltaPos, Point deltaSize) {
    Point positionAfter = new Point(positionBefore);
    switch (dispRotationDiff) {
      case 1:
        positionAfter.x =pxDispSize.x - centerPt.y - (sizeBefore.x - relativeCenter.x);
        positionAfter.y = centerPt.x - relativeCenter.y;
        deltaSize.x = sizeBefore.y - sizeBefore.x;
        deltaSize.y = sizeBefore.x - sizeBefore.y;
        break;
      case 2:
        positionAfter.x =pxDispSize.x - centerPt.x - (sizeBefore.x - relativeCenter.x);
        positionAfter.y = pxDispSize.y - centerPt.y - (sizeBefore.y - relativeCenter.y);
        deltaSize.x = 0;
        deltaSize.y = 0;
        break;
      case 3:
        positionAfter.y = pxDispSize.y - centerPt.x - (sizeBefore.y - relativeCenter.y);
        positionAfter.x = centerPt.y - relativeCenter.x;
        deltaSize.x = sizeBefore.y - sizeBefore.x;
        deltaSize.y = sizeBefore.x - sizeBefore.y;
        break;
      default: break;
    }

    deltaPos.x = positionAfter.x - positionBefore.x;
    deltaPos.y = positionAfter.y - positionBefore.y;
  }

  /**
   * Defines relative coordinates of center of this View.
   * @return Relative Center of this layout.
   */
  private Point getRelativeCenter() {
    return mRelativeCenter != null ? mRelativeCenter : new Point(getWidth() / 2, getHeight() / 2);
  }

  /**
   * Check whether given view is currently snapped to this one.
   *
   * @param view View
   * @return True if given view is currently snapped to this one, false otherwise.
   */
  public boolean isSnapped(FlyingAbsoluteLayout view) {
    return (mSnappedChilds.contains(view));
  }

  /**
   * Get display size in pixels, related to current rotation and screen resolution
   * @return Point with pixel X,Y dimensions
   */

  public Point getDisplaySize() {
    Point resDispSize = new Point();

    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    display.getRealSize(resDispSize);

    return resDispSize;
  }

  /**
   * True when, after a shift of deltaPosX, this view's horizontal span and the parent's overlap;
   * false without a parent. Equal left edges count as no overlap because both tests are strict.
   */
  private boolean checkIfCoverParentX(int deltaPosX) {
    boolean coverParent = false;
    if (mParentToSnapTo != null) {
      Rect ownRC = getLayoutArea();
      Rect parentRC = mParentToSnapTo.getLayoutArea();
      ownRC.left += deltaPosX;
      ownRC.right += deltaPosX;

      if ((parentRC.left < ownRC.left && parentRC.right > ownRC.left)
          || (ownRC.left < parentRC.left && ownRC.right > parentRC.left))  {
        coverParent = true;
      }
    }
    return coverParent;
  }

  /**
   * Vertical counterpart of checkIfCoverParentX, with the same strict edge tests.
   */
  private boolean checkIfCoverParentY(int deltaPosY) {
    boolean coverParent = false;
    if (mParentToSnapTo != null) {
      Rect ownRC = getLayoutArea();
      Rect parentRC = mParentToSnapTo.getLayoutArea();
      ownRC.top += deltaPosY;
      ownRC.bottom += deltaPosY;

      if ((parentRC.top < ownRC.top && parentRC.bottom > ownRC.top)
              || (ownRC.top < parentRC.top && ownRC.bottom > parentRC.top))  {
        coverParent = true;
      }
    }
    return coverParent;
  }

  /**
   * Rounds to the nearest pixel for input that is not negative. Example: 32 dips at density 1.33
   * is 42.56, and adding 0.5 truncates to 43.
   */
  public int getPixelsFromDips(float dips) {
    final float scale = getResources().getDisplayMetrics().density;
    return (int) (dips * scale + 0.5f);
  }

  /**
   * Runs after a rotation compensation. If the moved and resized view comes within SNAP_LIMIT of
   * overlapping the parent on both axes, it is pushed out to one side of the parent and joins the
   * parent's snapped list; otherwise it leaves that list. The result is the delta from the current
   * position.
   */
  private Point adjustPositionIfCoverParent(Point deltaPoint, Point deltaSize) {
    Point resPoint = new Point(deltaPoint);
    if (mParentToSnapTo != null) {
      Rect ownRcAfter = getLayoutArea();
      Rect ownRcBefore = getLayoutArea();
      Rect parentRC = mParentToSnapTo.getLayoutArea();

      ownRcAfter.left += deltaPoint.x;
      ownRcAfter.right += deltaPoint.x + deltaSize.x;
      ownRcAfter.top += deltaPoint.y;
      ownRcAfter.bottom += deltaPoint.y + deltaSize.y;

      boolean coverParentX = false;
      boolean coverParentY = false;

      if ((parentRC.left - SNAP_LIMIT < ownRcAfter.left && parentRC.right + SNAP_LIMIT > ownRcAfter.left)
          || (ownRcAfter.left - SNAP_LIMIT < parentRC.left && ownRcAfter.right + SNAP_LIMIT > parentRC.left))  {
        coverParentX = true;
      }
      if ((parentRC.top - SNAP_LIMIT < ownRcAfter.top && parentRC.bottom + SNAP_LIMIT > ownRcAfter.top)
          || (ownRcAfter.top - SNAP_LIMIT < parentRC.top && ownRcAfter.bottom + SNAP_LIMIT > parentRC.top))  {
        coverParentY = true;
      }
      if (   coverParentX
          && coverParentY) {

        Point pxDispSize = getDisplaySize();
        // 0-left, 1-right, 2-top, 3-bottom
        int snapAlongBorder[] = {0, 0, 0, 0};

        // A side is a candidate only if the room between the parent and that display edge fits the
        // view plus SNAP_LIMIT. Its value is the distance from the view's facing edge to that
        // parent edge, and sides without room get MAX_VALUE.
        if (parentRC.left > ownRcAfter.width() + SNAP_LIMIT) {
          snapAlongBorder[SNAP_LEFT] = Math.abs(parentRC.left - (ownRcAfter.right));
        } else {
          snapAlongBorder[SNAP_LEFT] = Integer.MAX_VALUE;
        }
        if (pxDispSize.x - parentRC.right > ownRcAfter.width() + SNAP_LIMIT) {
          snapAlongBorder[SNAP_RIGHT] = Math.abs(parentRC.right - (ownRcAfter.left));
        }else {
          snapAlongBorder[SNAP_RIGHT] = Integer.MAX_VALUE;
        }
        if (parentRC.top > ownRcAfter.height() + SNAP_LIMIT) {
          snapAlongBorder[SNAP_TOP] = Math.abs(parentRC.top - ownRcAfter.bottom);
        }else {
          snapAlongBorder[SNAP_TOP] = Integer.MAX_VALUE;
        }
        if (pxDispSize.y - parentRC.bottom > ownRcAfter.height() + SNAP_LIMIT) {
          snapAlongBorder[SNAP_BOTTOM] = Math.abs(parentRC.bottom - ownRcAfter.top);
        }else {
          snapAlongBorder[SNAP_BOTTOM] = Integer.MAX_VALUE;
        }
        // Picks the nearest side, but a later side only replaces an earlier one when it is more
        // than SNAP_LIMIT closer, so near ties favour left, then right, top, bottom. Example: {50,
        // 30, MAX, MAX} keeps left, because 30 is not below 50-30=20. When all four are MAX_VALUE,
        // left is used.
        int snapBorderId = 0;
        int winnerValue = Integer.MAX_VALUE;
        for (int vC = 0; vC <= SNAP_BOTTOM; vC++) {
          int locWinValue = snapAlongBorder[vC];
          int locWinId = vC;
          for (int sC = vC + 1; sC <= SNAP_BOTTOM; sC++)  {
            if (snapAlongBorder[sC] < locWinValue - SNAP_LIMIT) {
              locWinValue = snapAlongBorder[sC];
              locWinId = sC;
            }
          }
          if (locWinValue < winnerValue - SNAP_LIMIT) {
            winnerValue = locWinValue;
            snapBorderId = locWinId;
          }
        }

        Point newPosition = new Point(ownRcAfter.left, ownRcAfter.top);
        // The chosen side sets one coordinate and the other keeps its moved value; if that would
        // put the view off the display, it goes to the opposite side of the parent instead.
        switch (snapBorderId) {
          case SNAP_LEFT:
            newPosition.x = parentRC.left - ownRcAfter.width();
            if (newPosition.x < 0) {
              newPosition.x = parentRC.right;
            }
            break;
          case SNAP_RIGHT:
            newPosition.x = parentRC.right;
            if (newPosition.x + ownRcAfter.width() > pxDispSize.x) {
              newPosition.x = parentRC.left - ownRcAfter.width();
            }
            break;
          case SNAP_TOP:
            newPosition.y = parentRC.top - ownRcAfter.height();
            if (newPosition.y < 0) {
              newPosition.y = parentRC.bottom;
            }
            break;
          case SNAP_BOTTOM:
            newPosition.y = parentRC.bottom;
            if (newPosition.y + ownRcAfter.height() > pxDispSize.y) {
              newPosition.y = parentRC.top - ownRcAfter.height();
            }
            break;
          default:
            break;
        }
        // Turned back into a delta from the position before the move, because callers apply it
        // with moveLayoutPosition.
        resPoint.x = newPosition.x - ownRcBefore.left;
        resPoint.y = newPosition.y - ownRcBefore.top;

        mParentToSnapTo.addSnappedChild(this);
        updateParentRelativePosition(newPosition);
      } else {
        mParentToSnapTo.removeSnappedChild(this);
      }
    }
    return resPoint;
  }

  /**
   * Runs during drags, where the view may pass the parent freely. Only when an edge comes within
   * SNAP_LIMIT of the facing parent edge is it pulled flush, kept on screen, with a horizontal
   * pull needing vertical overlap and the reverse, so both axes can snap at a corner. Only a
   * linked view joins or leaves the parent's list.
   */
  private Point adjustPositionIfCoverParentAllowPassBy(Point deltaPoint, Point deltaSize) {
    Point resPoint = new Point(deltaPoint);
    if (mParentToSnapTo != null) {
      Rect ownRcAfter = getLayoutArea();
      Rect ownRcBefore = getLayoutArea();
      Rect parentRC = mParentToSnapTo.getLayoutArea();
      Point pxDispSize = getDisplaySize();

      ownRcAfter.left += deltaPoint.x;
      ownRcAfter.right += deltaPoint.x + deltaSize.x;
      ownRcAfter.top += deltaPoint.y;
      ownRcAfter.bottom += deltaPoint.y + deltaSize.y;

      Point newPosition = new Point(ownRcAfter.left, ownRcAfter.top);
      boolean canSnap = false;

      boolean coverParentX = false;
      boolean coverParentY = false;

      if ((parentRC.left - SNAP_LIMIT < ownRcAfter.left && parentRC.right + SNAP_LIMIT > ownRcAfter.left)
              || (ownRcAfter.left - SNAP_LIMIT < parentRC.left && ownRcAfter.right + SNAP_LIMIT > parentRC.left))  {
        coverParentX = true;
      }
      if ((parentRC.top - SNAP_LIMIT < ownRcAfter.top && parentRC.bottom + SNAP_LIMIT > ownRcAfter.top)
              || (ownRcAfter.top - SNAP_LIMIT < parentRC.top && ownRcAfter.bottom + SNAP_LIMIT > parentRC.top))  {
        coverParentY = true;
      }
      if (   coverParentY) {
        // Example: parent left edge at 500 and a 200-wide view with its right edge at 480 are 20
        // apart, under 30, so x becomes 300.
        if (Math.abs(parentRC.left - (ownRcAfter.right)) < SNAP_LIMIT) {
          newPosition.x = parentRC.left - ownRcAfter.width();
          if (newPosition.x < 0) {
            newPosition.x = 0;
          }
          canSnap = true;
        } else if (Math.abs(parentRC.right - (ownRcAfter.left)) < SNAP_LIMIT) {
          newPosition.x = parentRC.right;
          if (newPosition.x + ownRcAfter.width() > pxDispSize.x) {
            newPosition.x = pxDispSize.x - ownRcAfter.width();
          }
          canSnap = true;
        }
      }
      if (   coverParentX) {
        if (Math.abs(parentRC.top - ownRcAfter.bottom) < SNAP_LIMIT) {
          newPosition.y = parentRC.top - ownRcAfter.height();
          if (newPosition.y < 0) {
            newPosition.y = 0;
          }
          canSnap = true;
        } else if (Math.abs(parentRC.bottom - ownRcAfter.top) < SNAP_LIMIT) {
          newPosition.y = parentRC.bottom;
          if (newPosition.y + ownRcAfter.height() > pxDispSize.y) {
            newPosition.y = pxDispSize.y - ownRcAfter.height();
          }
          canSnap = true;
        }
      }

      if (mLinkableWithParent) {
        if (canSnap) {
          mParentToSnapTo.addSnappedChild(this);
          updateParentRelativePosition(newPosition);
        } else {
          mParentToSnapTo.removeSnappedChild(this);
        }
      }
      // With no snap this equals the input delta, since the size delta here is zero.
      resPoint.x = newPosition.x - ownRcBefore.left;
      resPoint.y = newPosition.y - ownRcBefore.top;
    }
    return resPoint;
  }

  /**
   * Screen rectangle from the window params' x,y and the view's laid-out size. Views whose params
   * are not exactly WindowManager.LayoutParams get an empty rect at the origin.
   */
  private Rect getLayoutArea() {
    Rect resRec = new Rect();
    if (    getLayoutParams() != null
         && getLayoutParams().getClass() == WindowManager.LayoutParams.class) {
      android.view.WindowManager.LayoutParams theParams = (WindowManager.LayoutParams) getLayoutParams();
      resRec.left = theParams.x;
      resRec.top = theParams.y;
      resRec.right = resRec.left + getWidth();
      resRec.bottom = resRec.top + getHeight();
    }
    return resRec;
  }

  /**
   * Adds both deltas to the window params in place and pushes them with updateViewLayout; any
   * exception from that call is swallowed, and the params object keeps the new values.
   */
  public void moveLayoutPositionAndSize(Point deltaPosition, Point deltaSize)	{
    if (    getLayoutParams() != null
         && getLayoutParams().getClass() == WindowManager.LayoutParams.class) {
      WindowManager wm = (WindowManager) mContext
          .getSystemService(Context.WINDOW_SERVICE);
      android.view.WindowManager.LayoutParams theParams = (WindowManager.LayoutParams) getLayoutParams();
      theParams.x += deltaPosition.x;
      theParams.y += deltaPosition.y;
      theParams.width += deltaSize.x;
      theParams.height += deltaSize.y;
      try {
        wm.updateViewLayout(this, theParams);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Returns the new window position, or (0,0) when the view has no window params;
   * compensateDeviceRotation passes this to children as the parent position.
   */
  public Point moveLayoutPosition(Point deltaPosition) {
    Point newPosition = new Point();
    if (    getLayoutParams() != null
         && getLayoutParams().getClass() == WindowManager.LayoutParams.class) {
      WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
      android.view.WindowManager.LayoutParams theParams = (WindowManager.LayoutParams) getLayoutParams();

      theParams.x += deltaPosition.x;
      theParams.y += deltaPosition.y;

      newPosition = new Point(theParams.x, theParams.y);

      try {
        wm.updateViewLayout(this, theParams);
      } catch (Exception e) {
      }
    }
    return newPosition;
  }

  /**
   * Sets absolute width and height, where changeLayoutSize adds to them.
   */
  public void setLayoutSize(Point newSize) {
    if (     getLayoutParams() != null
          && getLayoutParams().getClass() == WindowManager.LayoutParams.class) {
      WindowManager wm = (WindowManager) mContext
              .getSystemService(Context.WINDOW_SERVICE);
      android.view.WindowManager.LayoutParams theParams = (WindowManager.LayoutParams) getLayoutParams();
      if (theParams != null) {
        theParams.width = newSize.x;
        theParams.height = newSize.y;
        try {
          wm.updateViewLayout(this, theParams);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Changes the window size relative to the width and height stored in the params, not the
   * measured size.
   */
  private void changeLayoutSize(Point deltaSize)	{
    if (    getLayoutParams() != null
         && getLayoutParams().getClass() == WindowManager.LayoutParams.class) {
      WindowManager wm = (WindowManager) mContext
          .getSystemService(Context.WINDOW_SERVICE);
      android.view.WindowManager.LayoutParams theParams = (WindowManager.LayoutParams) getLayoutParams();
      theParams.width += deltaSize.x;
      theParams.height += deltaSize.y;
      try {
        wm.updateViewLayout(this, theParams);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Bounds a proposed move to the display minus mInScreenBoundaries and pulls the view flush to
   * any border it comes within SNAP_LIMIT of. Right is checked after left and bottom after top, so
   * a view too big for the screen ends flush right and bottom. Example: on a 1080-wide display
   * with no insets, a 200-wide view whose right edge would reach 1060 ends at 1080.
   */
  private Point checkDisplayBordersToSnap(Point ioDeltaPoint) {
    Point resDelta = new Point(ioDeltaPoint);
    Rect ownRcAfter = getLayoutArea();
    Rect ownRcBefore = getLayoutArea();
    Point pxDispSize = getDisplaySize();

    ownRcAfter.left += ioDeltaPoint.x;
    ownRcAfter.right += ioDeltaPoint.x;
    ownRcAfter.top += ioDeltaPoint.y;
    ownRcAfter.bottom += ioDeltaPoint.y;

    if (ownRcAfter.left < mInScreenBoundaries.left + SNAP_LIMIT) {
      ownRcAfter.left = mInScreenBoundaries.left;
      resDelta.x = ownRcAfter.left - ownRcBefore.left;
      // Reaching the left or right edge with controls hidden sets the half-snapped state; top and
      // bottom never do.
      if (mCtrlsState == CtrlsVisState.INVISIBLE) {
        mSnapToHalfState = true;
      }
    }
    if (ownRcAfter.right > pxDispSize.x - mInScreenBoundaries.right - SNAP_LIMIT) {
      ownRcAfter.right = pxDispSize.x - mInScreenBoundaries.right;
      resDelta.x = ownRcAfter.right - ownRcBefore.right;
      if (mCtrlsState == CtrlsVisState.INVISIBLE) {
        mSnapToHalfState = true;
      }
    }
    if (ownRcAfter.top < mInScreenBoundaries.top + SNAP_LIMIT) {
      ownRcAfter.top = mInScreenBoundaries.top;
      resDelta.y = ownRcAfter.top - ownRcBefore.top;
    }
    if (ownRcAfter.bottom > pxDispSize.y - mInScreenBoundaries.bottom - SNAP_LIMIT) {
      ownRcAfter.bottom = pxDispSize.y - mInScreenBoundaries.bottom;
      resDelta.y = ownRcAfter.bottom - ownRcBefore.bottom;
    }
    return resDelta;
  }

  /**
   * Sets the absolute window position, where moveLayoutPosition adds a delta.
   */
  public void updateLayoutPosition(Point newPosition)	{
    if (    getLayoutParams() != null
         && getLayoutParams().getClass() == WindowManager.LayoutParams.class) {
      WindowManager wm = (WindowManager) mContext
          .getSystemService(Context.WINDOW_SERVICE);
      android.view.WindowManager.LayoutParams theParams = (WindowManager.LayoutParams) getLayoutParams();
      theParams.x = newPosition.x;
      theParams.y = newPosition.y;
      try {
        wm.updateViewLayout(this, theParams);
      } catch (Exception e) {
      }
    }
  }

  public Point getOnScreenPosition() {
    int[] pos = new int[2];
    getLocationOnScreen(pos);
    return new Point(pos[0], pos[1]);
  }

  /**
   * The window params' x,y, or (0,0) when the view is not hosted with WindowManager.LayoutParams.
   */
  public Point getLayoutPosition() {
    Point pos = new Point();
    if (    getLayoutParams() != null
         && getLayoutParams().getClass() == WindowManager.LayoutParams.class) {
      WindowManager.LayoutParams theParams = (WindowManager.LayoutParams) getLayoutParams();
      if (theParams != null) {
        pos = new Point(theParams.x, theParams.y);
      }
    }
    return pos;
  }

  /**
   * Comes from the last layout pass, not from the window params.
   */
  public Point getLayoutSize()	{
  	return new Point(getWidth(), getHeight());
  }

  /**
   * Adding a child twice does not duplicate it. The child's offset is refreshed either way,
   * measured against its own mParentToSnapTo.
   */
  public void addSnappedChild(FlyingAbsoluteLayout snappedChild) {
    if (snappedChild != null) {
      if (!mSnappedChilds.contains(snappedChild)) {
        mSnappedChilds.add(snappedChild);
      }
      Point childPos = snappedChild.getLayoutPosition();
      snappedChild.updateParentRelativePosition(childPos);
    }
  }

  /**
   * Does nothing without a parent. Example: own position (300,500) and parent at (100,400) store
   * (200,100).
   */
  public void updateParentRelativePosition(Point ownPos) {
    if (mParentToSnapTo != null) {
      Point parentPos = mParentToSnapTo.getLayoutPosition();
      mSnapPosRelativeToParent = new Point(ownPos.x - parentPos.x
                                         , ownPos.y - parentPos.y);
    }
  }

  /**
   * Moves the child from the snapped list to the unsnapped list, adding it there at most once.
   */
  public void removeSnappedChild(FlyingAbsoluteLayout snappedChild) {
    mSnappedChilds.remove(snappedChild);
    if (!mUnSnappedChilds.contains(snappedChild))
      mUnSnappedChilds.add(snappedChild);
  }

  /**
   * Drops the child from both lists.
   */
  public void forgetSnappedChild(FlyingAbsoluteLayout snappedChild) {
    mSnappedChilds.remove(snappedChild);
    mUnSnappedChilds.remove(snappedChild);
  }

  /**
   * Links this view to a parent: it joins the parent's snapped list at once, and later drag
   * snapping may take it out or put it back. The argument must not be null.
   */
  public void setParentToLinkTo(FlyingAbsoluteLayout parentToSnapTo) {
    mParentToSnapTo = parentToSnapTo;
    mParentToSnapTo.addSnappedChild(this);
    mLinkableWithParent = true;

  }

  /**
   * Sets the parent for snapping without linking, so the pass-by snap during drags never adds this
   * view to the parent's snapped list.
   */
  public void setParentToSnapTo(FlyingAbsoluteLayout parentToSnapTo) {
    mParentToSnapTo = parentToSnapTo;
    mUnSnappedChilds.add(this);
    mLinkableWithParent = false;

  }

  public boolean isSensitiveToScroll() {
    return mSensitiveToScroll;
  }

  /**
   * When true, moving more than TOUCH_AREA_NO_MOTION before the long press fires cancels it and
   * passes the touch to the children.
   */
  public void setSensitiveToScroll(boolean isSensitive) {
    mSensitiveToScroll = isSensitive;
  }

  /**
   * INVISIBLE is the state in which border snapping sets the half-snapped flag.
   */
  public static enum CtrlsVisState {
    INVISIBLE, VISIBLE,
  }

  /**
   * Returns the shared Rect itself, so a caller's changes affect every instance.
   */
  public static Rect getInScreenBoundaries() {
    return mInScreenBoundaries;
  }

  public void setSnapListener(SnapListener snapListener) {
    mSnapListener = snapListener;
  }

    /**
     * View this one snaps against; null turns off all parent snapping and overlap checks.
     */
    protected FlyingAbsoluteLayout mParentToSnapTo;
    /**
     * InnerClass LongPressTask.
     */
    class LongPressTask implements Runnable {

      private volatile boolean mIsInProgress = false;
      MotionEvent mEvent;

      public LongPressTask(MotionEvent ev) {
        super();
        mEvent = ev;
      }

      public boolean isInProgress() {
        return mIsInProgress;
      }

      public void setInProgress(boolean isInProgress) {
        mIsInProgress = isInProgress;
      }

      /**
       * Fires only if no up, cancel, move away or second finger has cleared the flag in the
       * meantime. Clearing it afterwards stops later moves from being treated as a pending press.
       */
      @Override
      public void run() {
        if (mIsInProgress) {
          onLongPressEvent(mEvent.getRawX(), mEvent.getRawY());
        }
        setInProgress(false);
      }

      /**
       * These getters return 0 when no event is cached.
       */
      public float getEventY() {
        float y = 0;
        if (mEvent != null) {
          y = mEvent.getRawY();
        }
        return y;
      }

      public float getEventX() {
        float x = 0;
        if (mEvent != null) {
          x = mEvent.getRawX();
        }
        return x;
      }

      public void setCachedEvent(MotionEvent event) {
        mEvent = MotionEvent.obtain(event);
      }

      public MotionEvent getEvent() {
        return mEvent;
      }
    }
}
