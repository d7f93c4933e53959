/*
 * Activity base that sends a screen view to the application's analytics tracker on every resume.
 * The screen is named by getTitleForAnalytics, which defaults to the full class name; subclasses
 * may override it, and an empty name sends nothing.
 */
package ru.velronex.shobla.ui;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.TextHelper;

public abstract class TrackedActivity extends BaseActivity {

	@Override
	public void onResume() {
		super.onResume();
        String name = getTitleForAnalytics();
        if (!TextHelper.isEmpty(name)) {
            Tracker tracker = ShoblaApplication.getInstance().getTracker();
            tracker.setScreenName(getTitleForAnalytics());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
	}

    public String getTitleForAnalytics() {
		return this.getClass().getName();
	}

}
