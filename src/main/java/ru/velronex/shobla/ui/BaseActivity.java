/*
 * Base for the app's activities. On creation it reports the activity's simple class name to the
 * application's close detector, and on destruction it reports that name again. It also fixes the
 * screen orientation to the value a subclass supplies for phone or tablet, chosen by the
 * device_type boolean resource. Titles go to the support action bar when one exists, and to the
 * window otherwise.
 */
package ru.velronex.shobla.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;

public abstract class BaseActivity extends ActionBarActivity {

	private boolean isPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ShoblaApplication.getInstance().getAppCloseDetector()
				.trackActivityCreate(getClass().getSimpleName());

		// Stored so that isPhone() can answer later without reading resources again.
		isPhone = getAppResources().getBoolean(R.bool.device_type);
		if (isPhone) {
			setRequestedOrientation(getPhoneOrientation());
		} else {
			setRequestedOrientation(getTabletOrientation());
		}
	}

	public Resources getAppResources() {
		return ShoblaApplication.getInstance().getResources();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the string through the application's resources, then takes the CharSequence
		// path below.
		setTitle(getAppResources().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		} else {
			super.setTitle(title);
		}
	}

	@Override
	protected void onDestroy() {
		ShoblaApplication.getInstance().getAppCloseDetector()
				.trackActivityDestroy(getClass().getSimpleName());
		super.onDestroy();
	}

	protected void clearBackStack() {
		try {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry; any failure
			// is printed and ignored.
			getSupportFragmentManager().popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void hideActionBar() {
		getSupportActionBar().hide();
	}

	public boolean isPhone() {
		return isPhone;
	}

	protected abstract int getPhoneOrientation();

	protected abstract int getTabletOrientation();

}
