/*
 * Runs an Animation on a view after a delay and reports its end once. beginAnimation posts a
 * runnable that calls onStart and then starts this animation on the given view. Each frame goes to
 * onTransformationProgress while the interpolated value is below 1. The first frame at 1 or above
 * calls onTransformationComplete and then the registered listener. mIsComplete guards that path so
 * later end frames do not fire it again, and beginAnimation resets it so a restarted run can
 * complete again.
 */
package com.velnenor.screenrecording;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Base Animation that only differs from the base Animation class in that it also
 * provides an OnAnimationCompleteListener to listen for Animation completion.
 *
 */
public abstract class AbstractUiAnimation extends Animation {

    private static final long DEFAULT_ANIMATION_TIME_MS = 500;
    private boolean mIsComplete = false;
    private OnAnimationCompleteListener mOnCompleteListener;
    /**
     * A Handler built without a Looper binds to the looper of the thread that creates this object,
     * so the delayed start runs on that thread.
     */
    Handler mHandler = new Handler();

    public void setOnAnimationCompleteListener (OnAnimationCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    public void beginAnimation(long delayTime, final View parentView) {
        mIsComplete = false;
        setDetachWallpaper(true);
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onStart();
                        parentView.startAnimation(AbstractUiAnimation.this);
                    }

                }, delayTime);
        }
    }

    @Override
    protected void applyTransformation(float interpolated, Transformation t) {
        super.applyTransformation(interpolated, t);

        if (interpolated < 1f) {
            onTransformationProgress(interpolated);
        } else if (!mIsComplete) {
            mIsComplete = true;
            onTransformationComplete();

            if (mOnCompleteListener != null) {
                mOnCompleteListener.onAnimationComplete();
            }
        }
    }

    protected abstract void onTransformationProgress(float interpolated);
    protected abstract void onTransformationComplete();
    protected abstract void onStart();

    public interface OnAnimationCompleteListener {
        public void onAnimationComplete();
    }

}
