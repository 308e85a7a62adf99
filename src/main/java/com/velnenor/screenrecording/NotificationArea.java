/*
 * Shows a small floating overlay, inflated from the notification_area layout, as a non-focusable
 * system alert window pinned to the top-left gravity. refresh places it relative to a parent
 * rectangle. It combines getSnapPosForDimension with offsets that adjustBounds computes from the
 * button width, the frame padding and the view's current width. setTopMax, setButtonWidth and
 * setMainFramePadding supply those inputs, so they must be called before adjustBounds and refresh.
 */
package com.velnenor.screenrecording;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

public class NotificationArea extends FlyingAbsoluteLayout {

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private ViewGroup mNotificationArea = null;
    private int mButtonWidth = 0;
    private int mTopAdjust = 0;
    private int mLeftAdjust = 0;
    private int mMainFramePadding = 0;
    private int mMiddleGroupTopMax = 0;

    public NotificationArea(Context context) {
        super(context, true);

        mContext = context;

    }

    public void showOnScreen() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Internal-only and multi-user window flags are set through the base class helpers.
        setShowOnInternalOnlyFlag(params, true);
        setShowOnMultiusersFlag(params, true);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        params.setTitle("ScreenRecorderNotificationArea");

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            mNotificationArea = (ViewGroup) mInflater.inflate(
                    R.layout.notification_area, null);
        }
        // The inflated layout becomes the only child of this view before the view is added as a
        // window.
        this.addView(mNotificationArea);
        wm.addView(this, params);
    }

    private Point getSnapPosForDimension(Point myPoint, Point parentPosOnScreen,
            Point parentSizeOnScreen, int middleGroupTopMax) {
        Point snapPos = new Point(0, 0);
        // The result is the target minus the view's current position. For example, with parent y
        // 100, parent height 60, own y 20 and topMax 10, y = 100 - 20 + 60 - 10 = 130, and x is
        // parent x minus own x.
        snapPos.y = parentPosOnScreen.y - myPoint.y + parentSizeOnScreen.y
                - middleGroupTopMax;
        snapPos.x = parentPosOnScreen.x - myPoint.x;
        return snapPos;
    }

    public void refresh(Point parentPosition, Point parentSize) {
        Point snapPos = getSnapPosForDimension(getLayoutPosition(), parentPosition,
                parentSize, mMiddleGroupTopMax);
        // The offsets from adjustBounds are applied after the snap: the left offset is added and
        // the top offset subtracted.
        snapPos.x += mLeftAdjust;
        snapPos.y -= mTopAdjust;
        this.moveLayoutPosition(snapPos);
    }

    public void setTopMax(int topMax) {
        mMiddleGroupTopMax = topMax;
    }

    public void setButtonWidth(int buttonWidth) {
        mButtonWidth = buttonWidth;
    }

    public void adjustBounds(boolean isExpanded) {
        if (isExpanded) {
            // This centres the view on the button, using integer division. For example, with
            // button 100, width 80 and padding 5, expanded gives (100 - 80 + 10) / 2 = 15, and
            // collapsed gives (100 - 80) / 2 = 10.
            mLeftAdjust = (mButtonWidth - this.getWidth() + mMainFramePadding * 2) / 2;
            mTopAdjust = mMainFramePadding;
        } else {
            mLeftAdjust = (mButtonWidth - this.getWidth()) / 2;
            mTopAdjust = 0;
        }
    }

    public void setMainFramePadding(int mainFramePadding) {
        mMainFramePadding = mainFramePadding;
    }

    @Override
    protected boolean detectLongPress(MotionEvent ev) {
        // Long presses never trigger on this overlay.
        return false;
    }

    @Override
    public void removeFromScreen() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            try {
                // removeView throws IllegalArgumentException for a view that is not attached.
                // Catching it makes removal before showOnScreen, or a second removal, a no-op.
                wm.removeView(this);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
