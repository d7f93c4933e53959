/*
 * Animation listener base whose start and repeat callbacks are final no-ops, leaving only
 * onAnimationEnd to implement.
 */
package ru.velronex.shobla.ui.utils;

import android.view.animation.Animation;

public abstract class EndAnimationListener implements Animation.AnimationListener
{

    @Override
    public final void onAnimationStart(Animation animation)
    {
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }
}
