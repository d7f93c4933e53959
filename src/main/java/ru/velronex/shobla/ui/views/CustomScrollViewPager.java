package ru.velronex.shobla.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose animated page changes last setScrollDurationFactor times longer. Its scroller is
 * replaced through reflection, keeping the pager's own interpolator.
 */
public class CustomScrollViewPager extends ViewPager {

	private DurationScroller mScroller;

	public CustomScrollViewPager(Context context) {
		super(context);
		initScroller();
	}

	public CustomScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	/**
	 * If the fields cannot be reached, the pager keeps its own scroller and the factor is ignored.
	 */
	private void initScroller() {
		try {
			final Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			final Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			mScroller = new DurationScroller(getContext(), (Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setScrollDurationFactor(double factor) {
		if (mScroller != null) {
			mScroller.mFactor = factor;
		}
	}

	private static class DurationScroller extends Scroller {
		private double mFactor = 1;

		DurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
		}
	}
}
