/*
 * Drives the first-profile, own-profile and profile-edit screens of FragmentManagerActivity and
 * checks the saved values on the server and in the stored User. A fresh OAuth session user gets
 * the first-profile screen. Two tests destroy the activity before the save answers, to check that
 * the values still reach the current user and the server. Logout must start AuthActivity and clear
 * the authorization and the stored user.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.ui.activities.FragmentManagerActivity;
import ru.velronex.shobla.ui.activities.auth.AuthActivity;
import ru.velronex.shobla.ui.fragments.MainScreenContainerFragment;
import ru.velronex.shobla.ui.fragments.ProfileEditFragment;
import ru.velronex.shobla.ui.fragments.ProfileFirstEditFragment;
import ru.velronex.shobla.ui.fragments.ProfileFragment;

/** The first profile, the own profile, editing the profile and logging out. */
public class ProfileTest extends AuthSteps {

	/**
	 * Posts a multipart form with is_current and a main file part under a random boundary. The
	 * file part holds only the text JPEG, which is enough because the test compares the returned
	 * main URL, not pixels.
	 */
	private static JsonNode upload(User u, boolean current) throws Exception {
		String b = UUID.randomUUID().toString();
		HttpURLConnection c = (HttpURLConnection) new URL("http://backend.example/api/photos?access_token=" + u.access_token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"photo[is_current]\"\r\n\r\n" + current + "\r\n--" + b
					+ "\r\nContent-Disposition: form-data; name=\"photo[main]\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG\r\n--"
					+ b + "--\r\n").getBytes("UTF-8"));
		}
		// The answer is the server's JSON for the new photo, including its main URL.
		return JSON.readTree(c.getInputStream());
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	@Test
	public void firstProfileIsSavedThenMainScreen() throws Exception {
		// A session for a new random vk token gives a user with no profile yet, and the app must
		// open the first-profile screen for that user.
		User u = JSON.treeToValue(api("POST", "/sessions/oauth", null, "provider", "vk", "token", UUID.randomUUID().toString()), User.class);
		app.setUser(u);
		FragmentManagerActivity main = main();
		View v = shown(main, ProfileFirstEditFragment.class).getView();
		type(v, R.id.fragment_profile_first_name, "Anna");
		type(v, R.id.fragment_profile_first_about, "likes rivers");
		v.findViewById(R.id.view_sexview_female).performClick();
		// Three plus taps must give age 21 on the server, which means the selector starts at 18.
		for (int i = 0; i < 3; i++) v.findViewById(R.id.view_age_selector_plus).performClick();
		v.findViewById(R.id.fragment_profile_first_edit_done).performClick();
		// Waits for the container's tag to appear before asserting that it is shown.
		waitUntil("main screen", () -> main.getSupportFragmentManager().findFragmentByTag(MainScreenContainerFragment.class.getName()) != null);
		shown(main, MainScreenContainerFragment.class);
		JsonNode s = api("GET", "/users/" + u.id, u.access_token);
		assertEquals("Anna", s.get("name").asText());
		assertEquals("likes rivers", s.get("about").asText());
		// Choosing female is stored on the server as f.
		assertEquals("f", s.get("gender").asText());
		assertEquals("21", s.get("age").asText());
	}

	@Test
	public void ownProfileIsRefreshedFromServerWithPhotos() throws Exception {
		User me = signIn("Old");
		// Name, about and photos change on the server behind the app, so the screen must refresh
		// from the server rather than show the stored copy.
		api("PUT", "/users/" + me.id, me.access_token, "user[name]", "Newer", "user[about]", "from elsewhere");
		upload(me, false);
		String current = upload(me, true).get("main").asText();
		ProfileFragment p = openProfile(main());
		waitUntil("server profile shown", () -> text(p, R.id.fragment_profile_name).equals("Newer"));
		assertEquals("from elsewhere", text(p, R.id.fragment_profile_about));
		ListView photos = p.getView().findViewById(R.id.fragment_profile_viewpager);
		waitUntil("photos shown", () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
		// The current photo was uploaded second yet must be listed first.
		assertEquals(current, ((UserPhotoListItem) photos.getAdapter().getItem(0)).main);
		// The stored user takes the server's name and keeps the same access token.
		User stored = User.restore();
		assertEquals("Newer", stored.name);
		assertEquals(me.access_token, stored.access_token);
	}

	private ProfileEditFragment openEdit(FragmentManagerActivity main) {
		openProfile(main).getView().findViewById(R.id.fragment_profile_edit).performClick();
		// Lets the click's fragment transaction run before the edit screen is looked up.
		settle(100);
		return shown(main, ProfileEditFragment.class);
	}

	@Test
	public void editedProfileIsSaved() throws Exception {
		User me = signIn("Before");
		FragmentManagerActivity main = main();
		View v = openEdit(main).getView();
		type(v, R.id.fragment_profile_name, "After");
		type(v, R.id.fragment_profile_about, "edited");
		// One minus tap must leave 29 on the server, so the signed-in user's age starts at 30.
		v.findViewById(R.id.view_age_selector_minus).performClick();
		v.findViewById(R.id.fragment_profile_edit_done).performClick();
		// Editing is over once the edit fragment's tag is gone from the manager.
		waitUntil("back on the main screen", () -> main.getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.class.getName()) == null);
		ProfileFragment p = (ProfileFragment) shown(main, MainScreenContainerFragment.class).getCurrentFragment();
		assertEquals("After", text(p, R.id.fragment_profile_name));
		JsonNode s = api("GET", "/users/" + me.id, me.access_token);
		assertEquals("After", s.get("name").asText());
		assertEquals("edited", s.get("about").asText());
		assertEquals("29", s.get("age").asText());
	}

	/** The first profile and the profile edit when the screen is closed before the server answers: the saved values still reach the user. */
	@Test
	public void profileAnsweredAfterLeavingIsKept() throws Exception {
		User u = JSON.treeToValue(api("POST", "/sessions/oauth", null, "provider", "vk", "token", UUID.randomUUID().toString()), User.class);
		app.setUser(u);
		// The activity is built here rather than through main() so this controller can be
		// destroyed while the save is in flight.
		ActivityController<FragmentManagerActivity> c = Robolectric.buildActivity(FragmentManagerActivity.class).setup();
		settle(100);
		View v = shown(c.get(), ProfileFirstEditFragment.class).getView();
		type(v, R.id.fragment_profile_first_name, "Hasty");
		v.findViewById(R.id.fragment_profile_first_edit_done).performClick();
		// The activity is torn down right after done, before the server answers.
		c.pause().stop().destroy();
		waitUntil("first profile kept", () -> "Hasty".equals(app.getCurrentUser().name));

		// With first launch cleared, the next activity is expected to reach the own profile and
		// its edit screen rather than the first-profile screen.
		app.setFirstLaunch(false);
		c = Robolectric.buildActivity(FragmentManagerActivity.class).setup();
		settle(100);
		v = openEdit(c.get()).getView();
		type(v, R.id.fragment_profile_name, "Hurried");
		v.findViewById(R.id.fragment_profile_edit_done).performClick();
		c.pause().stop().destroy();
		waitUntil("edit kept", () -> "Hurried".equals(app.getCurrentUser().name));
		assertEquals("Hurried", api("GET", "/users/" + u.id, u.access_token).get("name").asText());
	}

	@Test
	public void logoutGoesBackToLauncher() throws Exception {
		signIn("Leaving");
		FragmentManagerActivity main = main();
		openEdit(main).getView().findViewById(R.id.fragment_profile_edit_logout).performClick();
		settle(100);
		// Logout must start AuthActivity and finish the main activity.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(app.isAuthorized());
		// Logout must also clear the stored user and mark the next login as a first one.
		assertNull(User.restore());
		assertTrue(app.isFirstLogin());
	}
}
