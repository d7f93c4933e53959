/*
 * Advances a ViewPager every four seconds. A java.util.Timer fires on its own thread and posts
 * each page change onto the pager's UI thread. dispose clears the pager before stopping, so posts
 * already queued do nothing.
 */
package ru.velronex.shobla.ui.utils;

import android.support.v4.view.ViewPager;

import java.util.Timer;
import java.util.TimerTask;

public class PremiumBlockScroller {

    /**
     * Period in milliseconds between advances. The initial delay is 0, so the first advance runs
     * at once.
     */
    private static final int SCROLL_TIME = 4000;
    private ViewPager mPager;

    private TimerTask mTask;
    private Timer mTimer;

    public PremiumBlockScroller(ViewPager pager) {
        mPager = pager;
    }

    /**
     * Builds a new Timer on each call because a cancelled Timer cannot schedule again.
     */
    public final void startTimer() {
        try {
            mTimer = new Timer();
            mTimer.schedule(mTask = new TimerTask() {

                @Override
                public void run() {
                    // Read once: dispose may clear mPager on the main thread meanwhile.
                    final ViewPager pager = mPager;
                    if (pager != null) {
                        pager.post(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the UI thread because dispose may run between
                                // the post and its execution.
                                if (mPager != null) {
                                    int currentItem = mPager.getCurrentItem();
                                    int totalCount = mPager.getChildCount();
                                    // Wraps without animation after the last page: with 3
                                    // children, from item 2 it jumps to 0; otherwise it moves one
                                    // page forward with animation.
                                    if (currentItem + 1 == totalCount) {
                                        mPager.setCurrentItem(0, false);
                                    } else {
                                        mPager.setCurrentItem(currentItem + 1, true);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, SCROLL_TIME);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * mPager is nulled before stopping so any runnable already posted becomes a no-op.
     */
    public final void dispose() {
        mPager = null;
        stopTimer();
        mTimer = null;
    }

    public final void stopTimer() {
        try {
            mTimer.cancel();
            mTask.cancel();
            mTask = null;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Stops and then starts, giving a fresh timer whose first advance fires immediately.
     */
    public final void restartTimer() {
        stopTimer();
        startTimer();
    }
}
