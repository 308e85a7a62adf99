/*
 * Base for overlay views that are added directly to the WindowManager rather than to an activity.
 * Subclasses build WindowManager.LayoutParams and call the flag helpers here, which use reflection
 * to read an int field of the params, set or clear one bit and write it back, so the other bits in
 * that field are kept. When the platform has no such field or denies access, the exception is
 * caught and the params are left unchanged. removeFromScreen detaches the view, and
 * postToUiThreadQueue runs work on the view's handler.
 */
package com.velnenor.screenrecording;

import android.content.Context;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import java.lang.reflect.Field;

/**
 * Base layout for all recording controls
 */
class StaticAbsoluteLayout extends AbsoluteLayout {

    public static final int LAYOUT_FLAG_SHOW_ON_INTERNAL_ONLY = 0x1; // LayoutParams.extensionFlags
    public static final int LAYOUT_PRIVATE_FLAG_NO_MOVE_ANIMATION = 0x00000040; // LayoutParams.privateFlags
    public static final int LAYOUT_PRIVATE_FLAG_SHOW_FOR_ALL_USERS = 0x00000010; // LayoutParams.privateFlags

    private static final String TAG = StaticAbsoluteLayout.class.getSimpleName();
    private static final boolean LOGS_ENABLED = false;

    protected Context mContext;

    public StaticAbsoluteLayout(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Edits only the passed object and does not reapply it, so it must run before the params are
     * given to addView. For example, an extensionFlags value of 0x0 becomes 0x1 when setFlag is
     * true.
     */
    protected void setShowOnInternalOnlyFlag(WindowManager.LayoutParams params, boolean setFlag) {
        try {
            Field extensionsFlagFld = params.getClass().getField("extensionFlags");
            if (extensionsFlagFld != null) {
                int value = extensionsFlagFld.getInt(params);
                if (setFlag) {
                    value |= LAYOUT_FLAG_SHOW_ON_INTERNAL_ONLY;
                } else {
                    value &= ~LAYOUT_FLAG_SHOW_ON_INTERNAL_ONLY;
                }
                extensionsFlagFld.set(params, value);
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Acts only on the params already attached to this view, so it does nothing until the view has
     * WindowManager.LayoutParams. setLayoutParams pushes the changed bit to the window, and
     * passing false sets the no-move-animation bit.
     */
    protected void enableWindowAnimation(boolean enable) {
        if (getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            try {
                Field privateFlagFld = params.getClass().getField("privateFlags");
                if (privateFlagFld != null) {
                    int value = privateFlagFld.getInt(params);
                    if (enable) {
                        value &= ~LAYOUT_PRIVATE_FLAG_NO_MOVE_ANIMATION;
                    } else {
                        value |= LAYOUT_PRIVATE_FLAG_NO_MOVE_ANIMATION;
                    }
                    privateFlagFld.set(params, value);
                    setLayoutParams(params);
                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    protected void setShowOnMultiusersFlag(WindowManager.LayoutParams params, boolean setFlag) {
        try {
            Field privateFlagFld = params.getClass().getField("privateFlags");
            if (privateFlagFld != null) {
                int value = privateFlagFld.getInt(params);
                if (setFlag) {
                    value |= LAYOUT_PRIVATE_FLAG_SHOW_FOR_ALL_USERS;
                } else {
                    value &= ~LAYOUT_PRIVATE_FLAG_SHOW_FOR_ALL_USERS;
                }
                privateFlagFld.set(params, value);
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * getHandler is null while the view is not attached to a window; in that case the runnable is
     * dropped, not run later.
     */
    protected void postToUiThreadQueue(Runnable runnable) {
        if (getHandler() != null) {
            getHandler().post(runnable);
        }
    }

    /**
     * Child views are removed first. Any exception from removeView is swallowed, so a second call,
     * for example from both the back key and the end of the fade-out in a subclass, does not
     * throw.
     */
    public void removeFromScreen() {
        removeAllViews();

        setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_FULLSCREEN);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            try {
                wm.removeView(this);
            } catch (Exception e) {
            }
        }
    }
}
