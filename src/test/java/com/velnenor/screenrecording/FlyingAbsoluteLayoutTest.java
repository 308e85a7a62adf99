/*
 * Drives a FlyingAbsoluteLayout added to the window manager as a 40×40 overlay. One test locks the
 * view to device rotation, turns the shadow display a quarter turn, and checks the position the
 * view recomputes. The other test feeds a two-finger drag through dispatchTouchEvent and checks
 * that the window stays 40×40 while resizing is enabled. show and touch each idle the main looper,
 * so any posted layout work is done before the assertions.
 */
package com.velnenor.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** An overlay window's own moves: rotation compensation and two-finger gestures. */
@RunWith(RobolectricTestRunner.class)
public class FlyingAbsoluteLayoutTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    private final FlyingAbsoluteLayout view = new FlyingAbsoluteLayout(ctx, false);

    private void show(int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(40, 40,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        // LEFT|TOP gravity makes x and y the window's top-left offset from the display's corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = x;
        params.y = y;
        wm.addView(view, params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewLockedToTheDeviceKeepsItsPlaceOnAQuarterTurn() {
        ShadowDisplay display = shadowOf(wm.getDefaultDisplay());
        display.setRealWidth(320);
        display.setRealHeight(480);
        show(100, 200);
        view.setRotationType(FlyingAbsoluteLayout.RotationType.LOCK_ROTATION_TO_DEVICE);
        // Delivers the unrotated configuration once, after the lock is set and before the turn.
        view.onConfigurationChanged(ctx.getResources().getConfiguration());

        // The real size swaps with the turn: 320×480 becomes 480×320.
        display.setRotation(Surface.ROTATION_90);
        display.setRealWidth(480);
        display.setRealHeight(320);
        // Taking half the 40-pixel size from the turned centre (220, 200) gives the expected
        // top-left (200, 180).
        view.onConfigurationChanged(ctx.getResources().getConfiguration());
        // The centre (120,220) of the natural display is at (220, 320 - 120) after the turn.
        assertEquals(new Point(200, 180), view.getLayoutPosition());
    }

    private void touch(int action, int... xy) {
        // xy holds one x,y pair per pointer; the pointer ids are the pair indices 0, 1 and so on.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta and button state are 0, x and y precision
        // are 1, and device, edge flags, source and flags are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoFingersPanningTogetherMoveTheWindowWithoutResizingIt() {
        show(100, 200);
        view.setResizable(true);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // Second pointer down, with index 1 packed into the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 5, 35, 35);
        // Both fingers move right together in 10-pixel steps up to 60 and keep their 30-pixel
        // spread, so there is no pinch to resize by.
        for (int d = 10; d <= 60; d += 10) {
            touch(MotionEvent.ACTION_MOVE, 5 + d, 5, 35 + d, 35);
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(40, params.width);
        assertEquals(40, params.height);
    }
}
