/*
 * Lays three overlays over a list wrapped in a SwipeRefreshLayout: a loading spinner, a
 * no-connection panel with a retry button, and an empty-feed panel. The constructor finds the
 * nearest RelativeLayout (parent or grandparent) and appends the overlays to it. The VIEW_*
 * constants are child indices into that layout, so they hold only while the list, or its wrapper,
 * is its sole earlier child. showView hides every child except ListViews and then shows one index.
 * animateList reveals the list once per first launch, and button clicks go to the retry or
 * empty-feed listeners.
 */
package ru.velronex.shobla.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.velronex.shobla.R;
import ru.velronex.shobla.utils.Logger;
import ru.velronex.shobla.utils.Utils;

public class EmptyListHelper implements View.OnClickListener {

    /**
     * These indices match the order in which init adds the children after the list at index 0.
     */
    public static final int VIEW_LIST = 0;
    public static final int VIEW_LOADER = 1;
    public static final int VIEW_EMPTY_INTERNET = 2;
    public static final int VIEW_EMPTY_FEED = 3;

    /**
     * Lets animateList run only once, until setIsFirstLaunch(true) re-arms it.
     */
    private boolean isFirstLaunch = true;
    private boolean isAnimationEnabled = true;
    private RelativeLayout mParent;
    private Context mContext;
    private View mRefreshableView;
    private View.OnClickListener mClickRetry;
    private View.OnClickListener mClickEmptyFeed;


    public EmptyListHelper(SwipeRefreshLayout base, View.OnClickListener retry, View.OnClickListener empty) {
        mContext = base.getContext();
        // If the grandparent is not a RelativeLayout either, the cast throws ClassCastException.
        if (base.getParent() instanceof RelativeLayout)
            mParent = (RelativeLayout) base.getParent();
        else
            mParent = (RelativeLayout) ((View) base.getParent()).getParent();
        mRefreshableView = base;
        base.setColorSchemeResources(R.color.color_pulltorefresh_theme);
        mClickRetry = retry;
        mClickEmptyFeed = empty;
        init();
    }

    /**
     * view pannels order is very important. sort from most bottom arranged to most top
     */
    private void init() {
        // The list stays hidden until animateList or showView reveals it.
        mRefreshableView.setVisibility(View.INVISIBLE);
        mParent.addView(getLoader());
        mParent.addView(getEmptyView(R.string.error_internet_connection, android.R.id.button1));
        mParent.addView(getEmptyView(R.string.global_empty_feed, android.R.id.button2));
    }


    //Create loader
    private View getLoader() {
        ProgressBar loader = new ProgressBar(mContext);
        loader.setIndeterminate(true);
        loader.setIndeterminateDrawable(Utils.getDrawable(R.drawable.drawable_loader));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loader.setLayoutParams(params);
        loader.setClickable(false);
        return loader;
    }


    /**
     * The view is inflated with no root, so the layout params set below are the ones used when
     * init adds it.
     */
    @SuppressLint("InflateParams") private View getEmptyView(int textId, int btn_id) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_empty_feed, null, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
        view.setClickable(false);
        view.setVisibility(View.INVISIBLE);


        /*init listener*/
        View btn = view.findViewById(android.R.id.button1);
        btn.setOnClickListener(this);
        btn.setId(btn_id);

        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText(textId);
        return view;
    }

    public void setEmptyFeedText(int resid) {
        TextView tv = (TextView) mParent.getChildAt(VIEW_EMPTY_FEED).findViewById(android.R.id.text1);
        tv.setText(resid);
    }

    public void setEmptyFeedButtonText(int resid) {
        // The empty-feed button carries id button2 because getEmptyView renamed it.
        TextView tv = (TextView) mParent.getChildAt(VIEW_EMPTY_FEED).findViewById(android.R.id.button2);
        tv.setText(resid);
    }

    public void setInternetButtonText(int resid) {
        TextView tv = (TextView) mParent.getChildAt(VIEW_EMPTY_INTERNET).findViewById(android.R.id.button1);
        tv.setText(resid);
    }

    public void setEmptyFeedButtonVisibility(int visibility) {
        View btn = mParent.getChildAt(VIEW_EMPTY_FEED).findViewById(android.R.id.button2);
        btn.setVisibility(visibility);
    }

    public void setEmptyFeedButtonBackground(int resId) {
        View btn = mParent.getChildAt(VIEW_EMPTY_FEED).findViewById(android.R.id.button2);
        // Padding is cleared so the new background covers the whole button.
        btn.setPadding(0, 0, 0, 0);
        btn.setBackgroundResource(resId);
    }

    public void setInternetButtonBackground(int resId) {
        View btn = mParent.getChildAt(VIEW_EMPTY_INTERNET).findViewById(android.R.id.button1);
        btn.setPadding(0, 0, 0, 0);
        btn.setBackgroundResource(resId);
    }

    public void setEmptyFeedTextVisibility(int visibility) {
        View text = mParent.getChildAt(VIEW_EMPTY_FEED).findViewById(android.R.id.text1);
        text.setVisibility(visibility);
    }

    /**
     * Animate alpha (0 to 1) and hide loader
     */
    public void animateList() {
        // The reveal happens once: the flag is cleared first, so later calls do nothing until it
        // is reset.
        if (isFirstLaunch) {
            isFirstLaunch = false;
            hideLoader();
            if (isAnimationEnabled) {
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setFillAfter(true);
                animation.setDuration(1000);
                animation.setAnimationListener(new EndAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRefreshableView.setVisibility(View.VISIBLE);
                        mRefreshableView.clearAnimation();
                    }
                });
                // Clearing any running animation first restarts the fade from alpha 0.
                mRefreshableView.clearAnimation();
                mRefreshableView.startAnimation(animation);
            }
            // The list is made visible at once, whether the fade runs or not. The end listener
            // only repeats this and clears the animation.
            mRefreshableView.setVisibility(View.VISIBLE);
            Logger.i("Refres::Visibility " + mRefreshableView.getVisibility() + " " + mParent.getChildCount());
        }
    }

    /**
     * Hide loader from view immediately
     */
    public void hideLoader() {
        mParent.getChildAt(VIEW_LOADER).setVisibility(View.INVISIBLE);
    }

    /**
     * Hides all other views except lists, then shows the view at the given index
     */
    public void showView(int index) {
        // Only direct ListView children are spared, so a SwipeRefreshLayout at index 0 is hidden
        // like the overlays. Calling showView(VIEW_LIST) brings it back.
        hideAllChilds();
        View v = mParent.getChildAt(index);
        Logger.i("showing... " + v.getClass().getSimpleName());
        mParent.getChildAt(index).setVisibility(View.VISIBLE);
    }

    /**
     * Posting defers the switch to the UI thread's queue, after the current layout pass.
     */
    public void postShowView(final int index) {
        if (mRefreshableView != null)
            mRefreshableView.post(new Runnable() {
                @Override
                public void run() {
                    showView(index);
                }
            });
    }

    public void hideAllChilds() {
        hideChilds(mParent);
    }

    private void hideChilds(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof ListView)
                continue;
            view.getChildAt(i).setVisibility(View.INVISIBLE);
            Logger.i("hidding... " + v.getClass().getSimpleName());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                // The retry click shows the spinner before calling the listener, so a new load
                // starts with the loader visible.
                showView(VIEW_LOADER);
                if (mClickRetry != null)
                    mClickRetry.onClick(v);
                break;
            case android.R.id.button2:
                if (mClickEmptyFeed != null)
                    mClickEmptyFeed.onClick(v);
                break;
        }
    }

    public void setAnimationEnabled(boolean enabled) {
        isAnimationEnabled = enabled;
    }

    public void setRetryClickListener(View.OnClickListener l) {
        mClickRetry = l;
    }

    public void setIsFirstLaunch(boolean is) {
        isFirstLaunch = is;
    }

    public void setEmptyFeedView(View v) {
        // The replacement takes the same index, so the VIEW_* constants stay valid. The setters
        // that look up text1 or button2 then search inside this new view.
        mParent.removeViewAt(VIEW_EMPTY_FEED);
        mParent.addView(v, VIEW_EMPTY_FEED, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public boolean isFirstLaunch() {
        return isFirstLaunch;
    }
}
