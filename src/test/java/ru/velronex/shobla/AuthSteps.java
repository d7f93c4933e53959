package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import ru.velronex.shobla.ui.activities.FragmentManagerActivity;
import ru.velronex.shobla.ui.activities.auth.AuthActivity;
import ru.velronex.shobla.ui.fragments.MainScreenContainerFragment;
import ru.velronex.shobla.ui.fragments.ProfileFragment;

/** Steps of the sign-in and profile tests: the launcher, a provider's login page, the screens shown. */
public abstract class AuthSteps extends AppHarness {

	protected AuthActivity launch() {
		return Robolectric.buildActivity(AuthActivity.class).setup().get();
	}

	/** Taps a sign-in button; answers the activity the launcher started for it. */
	protected Intent tap(AuthActivity auth, int button) {
		auth.findViewById(button).performClick();
		settle(100);
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertNotNull("nothing started", next);
		return next;
	}

	/** Opens the login page started by the launcher, sends its WebView to url, and hands the result back. */
	protected void login(AuthActivity auth, Intent started, String url) throws Exception {
		@SuppressWarnings("unchecked")
		Activity login = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
		WebView web = login.findViewById(R.id.activity_social_login_webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		assertTrue("login page still open", login.isFinishing());
		shadowOf(auth).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		settle(50);
	}

	/** Follows the launcher on to the main activity it started. */
	protected FragmentManagerActivity next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", i);
		assertEquals(FragmentManagerActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(from.isFinishing());
		FragmentManagerActivity a = Robolectric.buildActivity(FragmentManagerActivity.class, i).setup().get();
		settle(100);
		return a;
	}

	/** The app's main activity as the launcher starts it. */
	protected FragmentManagerActivity main() {
		FragmentManagerActivity a = Robolectric.buildActivity(FragmentManagerActivity.class).setup().get();
		settle(100);
		return a;
	}

	/** Taps the profile button of the main screen's bottom bar; answers the own profile page. */
	protected ProfileFragment openProfile(FragmentManagerActivity a) {
		MainScreenContainerFragment c = shown(a, MainScreenContainerFragment.class);
		c.getView().findViewById(R.id.fragment_main_screen_btn_profile).performClick();
		settle(100);
		return (ProfileFragment) c.getCurrentFragment();
	}

	protected static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** The screen of that class, which must be the one shown. */
	@SuppressWarnings("unchecked")
	protected <F extends Fragment> F shown(FragmentManagerActivity a, Class<F> c) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(c.getName());
		assertTrue(c.getSimpleName() + " not shown", f != null && f.isVisible());
		return (F) f;
	}
}
