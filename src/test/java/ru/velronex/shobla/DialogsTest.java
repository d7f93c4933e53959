package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.activities.ChatContainerActivity;

/** The conversations list. */
public class DialogsTest extends ChatSteps {

	@Test
	public void listMarksNewShowsCityAndOpensChat() throws Exception {
		User me = signIn("Dana");
		User bob = newServerUser("Bob", User.MALE, "25", "bob");
		// Eve's age is empty, so her row must show the name alone, without ", age".
		User eve = newServerUser("Eve", User.FEMALE, "", "eve");
		api("POST", "/users/location", bob.access_token, "latitude", "55.79", "longitude", "49.12");
		say(bob, me, "Hello Dana!");
		say(me, eve, "Hi Eve");

		ListView list = openDialogs();
		waitUntil("two conversations", () -> list.getAdapter().getCount() == 2);
		// The city arrives after the rows, so it is waited for separately.
		waitUntil("city", () -> text(row(list, 1), R.id.row_dialog_city).equals("Kazan"));
		// The test expects Eve's conversation at row 0 and Bob's at row 1.
		View fromBob = row(list, 1), toEve = row(list, 0);
		assertEquals("Bob, 25", text(fromBob, R.id.row_dialog_name));
		assertEquals("Hello Dana!", text(fromBob, R.id.row_dialog_body));
		// Bob's unread incoming message gives his row the theme colour; my outgoing one to Eve
		// leaves colour 0.
		assertEquals(app.getResources().getColor(R.color.color_pulltorefresh_theme),
				((ColorDrawable) fromBob.getBackground()).getColor());
		assertEquals("Eve", text(toEve, R.id.row_dialog_name));
		assertEquals(0, ((ColorDrawable) toEve.getBackground()).getColor());

		list.performItemClick(fromBob, 1, 0);
		// The highlight must clear at once on tap, before any settling, and the started chat must
		// carry Bob's Dialog.
		assertEquals(0, ((ColorDrawable) row(list, 1).getBackground()).getColor());
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatContainerActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.id, ((Dialog) Dialog.fromBundle(chat.getExtras(), Dialog.class)).companion_id);
	}
}
