package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.ui.activities.ChatContainerActivity;
import ru.velronex.shobla.ui.activities.WriteToUserActivity;
import ru.velronex.shobla.ui.fragments.AnotherUserProfileFragment;

@Config(shadows = AnotherProfileTest.KazanGeocoder.class)
public class AnotherProfileTest extends SearchSteps {

	/** The device's geocoding service: every place is in Kazan. */
	@Implements(Geocoder.class)
	public static class KazanGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.US);
			a.setLocality("Kazan");
			return Collections.singletonList(a);
		}
	}

	@Test
	public void profileShowsDataPhotosCityAndSendMessageOpensTheRightScreen() throws Exception {
		User me = signIn("Visitor");
		User anna = newServerUser("Anna", User.FEMALE, "25", "loves " + tag);
		long other = serverPhoto(anna, false).get("id").asLong();
		long current = serverPhoto(anna, true).get("id").asLong();
		api("POST", "/users/location", anna.access_token, "latitude", "55.79", "longitude", "49.12");
		rememberQuery(tag);
		ListView list = (ListView) openSearch().findViewById(android.R.id.list);
		waitUntil("Anna found", () -> list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

		View v = waitFor(AnotherUserProfileFragment.class).getView();
		ListView photos = (ListView) v.findViewById(R.id.fragment_another_user_profile_viewpager);
		waitUntil("profile", () -> text(v, R.id.fragment_another_user_profile_city).equals("Kazan")
				&& photos.getAdapter() != null);
		assertEquals("Anna, 25", text(v, R.id.fragment_another_user_profile_name));
		assertEquals("loves " + tag, text(v, R.id.fragment_another_user_profile_about));
		assertEquals(2, photos.getCount());
		assertEquals(current, ((UserPhotoListItem) photos.getItemAtPosition(0)).id);
		assertEquals(other, ((UserPhotoListItem) photos.getItemAtPosition(1)).id);

		click(v, R.id.fragment_another_user_send_message);
		Intent first = waitForStart();
		assertEquals(WriteToUserActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(anna.id, ((Companion) Companion.fromBundle(first.getExtras(), Companion.class)).id);

		api("POST", "/private_messages", anna.access_token, "body", "hi", "companion_id", "" + me.id);
		click(v, R.id.fragment_another_user_send_message);
		Intent chat = waitForStart();
		assertEquals(ChatContainerActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(anna.id, ((Dialog) Dialog.fromBundle(chat.getExtras(), Dialog.class)).companion_id);
	}

	private Intent waitForStart() {
		Intent[] started = new Intent[1];
		waitUntil("a started screen", () -> (started[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
		return started[0];
	}
}
