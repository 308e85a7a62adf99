/*
 * Fades and scales a view group in or out together, growing from or shrinking toward the center of
 * a pivot view. The constructor fixes the direction, the target group, the pivot view and a 500 ms
 * duration. The progress callback sets alpha and scale from the interpolated time, onStart sets
 * the scale pivot, and onTransformationComplete snaps to the fully shown or fully hidden state.
 */
package com.velnenor.screenrecording;

import android.view.View;
import android.view.ViewGroup;

public class FadeAnimation extends AbstractUiAnimation
{
    private ViewGroup mMainGroupView;

    private boolean mIsFadeIn = true;

    private static final long FADE_ANIMATION_TIME_MS  = 500;

    private View                mPivotView;

    public FadeAnimation(boolean fadeIn, ViewGroup backGroupLayout, View pivotView)
    {
        super();

        mIsFadeIn = fadeIn;
        mMainGroupView = backGroupLayout;
        mPivotView = pivotView;

        setDuration(FADE_ANIMATION_TIME_MS);
    }

    public void beginAnimation(int delayMs)
    {
        super.beginAnimation(delayMs, mMainGroupView);
    }

    @Override
    protected void onTransformationProgress(float interpolatedTime)
    {
        // One coefficient drives alpha and both scales: at interpolated time 0.25, fade-in gives
        // 0.25 and fade-out gives 0.75.
        float backFadeCoeff;
        if (mIsFadeIn)
        {
            backFadeCoeff = getBackgroundFadeInCoefficient(interpolatedTime);
            mMainGroupView.setAlpha(backFadeCoeff);
            mMainGroupView.setScaleX(backFadeCoeff);
            mMainGroupView.setScaleY(backFadeCoeff);
        }
        else
        {
            backFadeCoeff = getBackgroundFadeOutCoefficient(interpolatedTime);
            mMainGroupView.setAlpha(backFadeCoeff);
            mMainGroupView.setScaleX(backFadeCoeff);
            mMainGroupView.setScaleY(backFadeCoeff);
        }
    }

    @Override
    protected void onTransformationComplete()
    {
        // Forces exact end values so the view finishes fully visible at scale 1 or fully hidden at
        // scale 0, whatever the last progress value was.
        if (mIsFadeIn)
        {
            mMainGroupView.setAlpha(1.0f);
            mMainGroupView.setScaleX(1.0f);
            mMainGroupView.setScaleY(1.0f);
        }
        else
        {
            mMainGroupView.setAlpha(0.0f);
            mMainGroupView.setScaleX(0.0f);
            mMainGroupView.setScaleY(0.0f);
        }
        mMainGroupView.requestLayout();
    }

    private float getBackgroundFadeInCoefficient(float interpolatedTime)
    {
        return interpolatedTime;
    }

    private float getBackgroundFadeOutCoefficient(float interpolatedTime)
    {
        return 1.0f - interpolatedTime;
    }

    // Scale around the center of the pivot view
    @Override
    protected void onStart()
    {
        // Converts the pivot view's on-screen center into the group's coordinates by subtracting
        // the group's left and top. Example: a 40 by 20 pivot at (100, 200) has its center at
        // (120, 210); with the group at (50, 60), the pivot becomes (70, 150). With no pivot view,
        // the group's pivot is left unchanged.
        if (mPivotView != null)
        {
            float posX = mMainGroupView.getLeft();
            float posY = mMainGroupView.getTop();
            int[] location = new int[2];
            mPivotView.getLocationOnScreen(location); 
            int pivotPointX = location[0] + mPivotView.getWidth() / 2;
            int pivotPointY = location[1] + mPivotView.getHeight() / 2;
            mMainGroupView.setPivotX(pivotPointX - posX);
            mMainGroupView.setPivotY(pivotPointY - posY);
        }
    }
}
