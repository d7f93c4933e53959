/*
 * Launches the auth activity, taps a provider button and feeds the provider's answer through the
 * login helpers. It then checks the stored user against the server and which screen comes next. A
 * new account leads to the first profile screen, and an account that already has a name leads to
 * the main screen. Failures must leave the launcher open with an error dialog and nobody signed
 * in.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.activities.auth.AuthActivity;
import ru.velronex.shobla.ui.activities.auth.InstagrammLoginActivity;
import ru.velronex.shobla.ui.activities.auth.VkontakteLoginActivity;
import ru.velronex.shobla.ui.fragments.MainScreenContainerFragment;
import ru.velronex.shobla.ui.fragments.ProfileFirstEditFragment;

/** The four sign-ins of the launcher, and its branches when the provider or the server fails. */
public class SignInTest extends AuthSteps {

	/** The stored user is the server's user of that provider account, with a working token. */
	private User storedAs(String provider, String token) throws Exception {
		User u = User.restore();
		assertEquals(u.id, app.getCurrentUser().id);
		// Posting the same provider token again must resolve to this user's id, and the stored
		// access token must also fetch this user. Together these tie the local user to that one
		// server account.
		assertEquals(u.id, api("POST", "/sessions/oauth", null, "provider", provider, "token", token).get("id").asLong());
		assertEquals(u.id, api("GET", "/users/" + u.id, u.access_token).get("id").asLong());
		return u;
	}

	@Test
	public void vkNewAccountGoesToFirstProfile() throws Exception {
		AuthActivity auth = launch();
		Intent page = tap(auth, R.id.activity_auth_btn_vk);
		assertEquals(VkontakteLoginActivity.class.getName(), page.getComponent().getClassName());
		String token = UUID.randomUUID().toString();
		// The redirect carries the token in the URL fragment as access_token. The same token is
		// passed to storedAs to look the account up again.
		login(auth, page, "https://oauth.vk.com/blank.html#access_token=" + token + "&expires_in=0&user_id=7");
		waitUntil("user stored", app::isAuthorized);
		storedAs("vk", token);
		shown(next(auth), ProfileFirstEditFragment.class);
	}

	@Test
	public void instagramKnownAccountGoesToMainScreen() throws Exception {
		String token = UUID.randomUUID().toString();
		// Creating the account and naming it before the app signs in makes it a known account. The
		// app should therefore go to the main screen, with the stored name "Known".
		User known = JSON.treeToValue(api("POST", "/sessions/oauth", null, "provider", "instagram", "token", token), User.class);
		api("PUT", "/users/" + known.id, known.access_token, "user[name]", "Known");
		AuthActivity auth = launch();
		Intent page = tap(auth, R.id.activity_auth_btn_instagram);
		assertEquals(InstagrammLoginActivity.class.getName(), page.getComponent().getClassName());
		login(auth, page, "http://localhost/instagram#access_token=" + token);
		waitUntil("user stored", app::isAuthorized);
		assertEquals("Known", storedAs("instagram", token).name);
		shown(next(auth), MainScreenContainerFragment.class);
	}

	@Test
	public void twitterSignsIn() throws Exception {
		AuthActivity auth = launch();
		auth.findViewById(R.id.activity_auth_btn_twitter).performClick();
		waitUntil("user stored", app::isAuthorized);
		// The token for the twitter check is read from the shared preferences file written during
		// sign-in, under the key oauth_token.
		String token = app.getSharedPreferences("com.sugree.twitter.account", 0).getString("oauth_token", null);
		storedAs("twitter", token);
		shown(next(auth), ProfileFirstEditFragment.class);
	}

	@Test
	public void googlePlusSignsInWithTheDeviceAccount() throws Exception {
		String name = UUID.randomUUID() + "@gmail.com";
		// The device account registered here is what the gplus sign-in uses. Its server token is
		// built as "account:com.google:" followed by the account name.
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
		AuthActivity auth = launch();
		auth.findViewById(R.id.activity_auth_btn_gplus).performClick();
		waitUntil("user stored", app::isAuthorized);
		storedAs("gplus", "account:com.google:" + name);
		shown(next(auth), ProfileFirstEditFragment.class);
	}

	@Test
	public void googlePlusWithoutAccountAsksToAddOne() {
		AuthActivity auth = launch();
		auth.findViewById(R.id.activity_auth_btn_gplus).performClick();
		// With no device account, the button must start the system add-account screen. Cancelling
		// it must end in the social error.
		waitUntil("add-account screen", () -> {
			Intent i = shadowOf(auth).peekNextStartedActivity();
			return i != null && Settings.ACTION_ADD_ACCOUNT.equals(i.getAction());
		});
		assertFalse(auth.isFinishing() || app.isAuthorized());
		shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertErrorAndStays(auth, R.string.auth_error_social);
	}

	/**
	 * Waits for an alert whose message is the given string. It then checks that the launcher is
	 * still open, nobody is signed in and no next activity was started.
	 */
	private void assertErrorAndStays(AuthActivity auth, int message) {
		String text = auth.getString(message);
		waitUntil("error shown", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(shadowOf(d).getMessage().toString());
		});
		assertFalse(auth.isFinishing());
		assertFalse(app.isAuthorized());
		assertNull(shadowOf(auth).getNextStartedActivity());
	}

	@Test
	public void providerRefusalShowsErrorAndStays() throws Exception {
		AuthActivity auth = launch();
		login(auth, tap(auth, R.id.activity_auth_btn_vk), "https://oauth.vk.com/blank.html#error=access_denied");
		assertErrorAndStays(auth, R.string.auth_error_social);
	}

	@Test
	public void serverRefusalShowsErrorAndStays() throws Exception {
		AuthActivity auth = launch();
		// An empty access_token in the redirect must end in the server error message, not the
		// social one used for a provider refusal.
		login(auth, tap(auth, R.id.activity_auth_btn_instagram), "http://localhost/instagram#access_token=");
		assertErrorAndStays(auth, R.string.auth_error_server);
	}
}
