/*
 * Drives another user's profile page as reached from search results, against the backend
 * replacement. Each test makes server accounts with api, puts tag into their about text, searches
 * for tag and waits for exactly one row before tapping it. The tests check the shown name, about
 * text, city and photo order; which screen the send-message button starts, depending on whether a
 * conversation already exists; the retry view after a failed load; and that an answer arriving
 * after the main activity is destroyed starts nothing.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.ui.activities.ChatContainerActivity;
import ru.velronex.shobla.ui.activities.WriteToUserActivity;
import ru.velronex.shobla.ui.fragments.AnotherUserProfileFragment;

public class AnotherProfileTest extends SearchSteps {

	@Test
	public void profileShowsDataPhotosCityAndSendMessageOpensTheRightScreen() throws Exception {
		User me = signIn("Visitor");
		// The about text carries tag so that the search below finds only Anna.
		User anna = newServerUser("Anna", User.FEMALE, "25", "loves " + tag);
		long other = serverPhoto(anna, false).get("id").asLong();
		// Made after the other photo, yet asserted at position 0: the photo created with true is
		// expected to lead the pager whatever the upload order.
		long current = serverPhoto(anna, true).get("id").asLong();
		// Posted as Anna, so her profile is expected to show the city as "Kazan".
		api("POST", "/users/location", anna.access_token, "latitude", "55.79", "longitude", "49.12");
		rememberQuery(tag);
		ListView list = (ListView) openSearch().findViewById(android.R.id.list);
		waitUntil("Anna found", () -> list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

		View v = waitFor(AnotherUserProfileFragment.class).getView();
		ListView photos = (ListView) v.findViewById(R.id.fragment_another_user_profile_viewpager);
		// The profile fills in asynchronously, so both the city and the photo adapter are waited
		// for before any assertion.
		waitUntil("profile", () -> text(v, R.id.fragment_another_user_profile_city).equals("Kazan")
				&& photos.getAdapter() != null);
		// Name and age are joined as "Anna, 25".
		assertEquals("Anna, 25", text(v, R.id.fragment_another_user_profile_name));
		assertEquals("loves " + tag, text(v, R.id.fragment_another_user_profile_about));
		assertEquals(2, photos.getCount());
		assertEquals(current, ((UserPhotoListItem) photos.getItemAtPosition(0)).id);
		assertEquals(other, ((UserPhotoListItem) photos.getItemAtPosition(1)).id);

		// No conversation exists yet, so the button must start WriteToUserActivity with Anna as
		// the Companion extra.
		click(v, R.id.fragment_another_user_send_message);
		Intent first = waitForStart();
		assertEquals(WriteToUserActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(anna.id, ((Companion) Companion.fromBundle(first.getExtras(), Companion.class)).id);

		// Once Anna has written to me, the same button must open ChatContainerActivity instead,
		// with a Dialog whose companion_id is Anna's; the choice depends on the server's state at
		// tap time.
		api("POST", "/private_messages", anna.access_token, "body", "hi", "companion_id", "" + me.id);
		click(v, R.id.fragment_another_user_send_message);
		Intent chat = waitForStart();
		assertEquals(ChatContainerActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(anna.id, ((Dialog) Dialog.fromBundle(chat.getExtras(), Dialog.class)).companion_id);
	}

	@Test
	public void profileThatFailedToLoadIsRetriedOnTap() throws Exception {
		String token = signIn("Patient").access_token;
		newServerUser("Rita", User.FEMALE, "41", "waits " + tag);
		rememberQuery(tag);
		ListView list = (ListView) openSearch().findViewById(android.R.id.list);
		waitUntil("Rita found", () -> list.getCount() == 1);
		// With a bad token, the profile request made on tap fails on the server, so the page shows
		// the retry view and leaves the content INVISIBLE rather than GONE.
		app.getCurrentUser().access_token = "expired";
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		View v = waitFor(AnotherUserProfileFragment.class).getView();
		View retry = v.findViewById(R.id.fragment_another_user_profile_internet);
		waitUntil("retry offered", () -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, v.findViewById(R.id.fragment_another_user_profile_content).getVisibility());
		// The real token goes back before the retry tap, so the repeated request succeeds and the
		// retry view is hidden again.
		app.getCurrentUser().access_token = token;
		retry.performClick();
		waitUntil("loaded", () -> text(v, R.id.fragment_another_user_profile_name).equals("Rita, 41"));
		assertEquals(View.INVISIBLE, retry.getVisibility());
	}

	@Test
	public void sendMessageAnsweredAfterLeavingOpensNothing() throws Exception {
		User me = signIn("Leaver");
		User zoe = newServerUser("Zoe", User.FEMALE, "33", "leaves " + tag);
		// Zoe writes first, so a tap on send message has to wait for a chat lookup that answers
		// after the tap.
		api("POST", "/private_messages", zoe.access_token, "body", "hi", "companion_id", "" + me.id);
		rememberQuery(tag);
		ListView list = (ListView) openSearch().findViewById(android.R.id.list);
		waitUntil("Zoe found", () -> list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		View v = waitFor(AnotherUserProfileFragment.class).getView();
		waitUntil("profile", () -> text(v, R.id.fragment_another_user_profile_name).equals("Zoe, 33"));
		click(v, R.id.fragment_another_user_send_message);
		// The main activity is destroyed right after the tap; settling 1.5 s gives the late answer
		// time to arrive, and it must start no activity.
		main.pause().stop().destroy();
		settle(1500);
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	private Intent waitForStart() {
		// A one-cell array lets the lambda keep the intent it polled; getNextStartedActivity
		// removes what it returns, so each call consumes one start and a second call sees only
		// later ones.
		Intent[] started = new Intent[1];
		waitUntil("a started screen", () -> (started[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
		return started[0];
	}
}
