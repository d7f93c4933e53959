/*
 * Opens the write-to-user screen with a companion bundle built from the server profile, types into
 * its field and taps send. A sent message must close the screen, be held on the server
 * URL-encoded, and appear in the dialogs list. Empty text, or a block by the recipient, must keep
 * the screen open.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URLDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.activities.WriteToUserActivity;

/** The first message to a person, from the screen their profile opens. */
public class WriteToUserTest extends ChatSteps {

	/**
	 * The profile is fetched with the recipient's own token and turned into a Companion bundle as
	 * the screen's extras. setup then runs the activity through to resumed.
	 */
	private WriteToUserActivity open(User to) throws Exception {
		Companion c = JSON.treeToValue(api("GET", "/users/" + to.id, to.access_token), Companion.class);
		Intent i = new Intent(app, WriteToUserActivity.class).putExtras(c.toBundle());
		return Robolectric.buildActivity(WriteToUserActivity.class, i).setup().get();
	}

	private void write(WriteToUserActivity a, String text) {
		((EditText) a.findViewById(R.id.activity_write_to_user_edittext)).setText(text);
		a.findViewById(R.id.activity_write_to_user_btn_write).performClick();
	}

	@Test
	public void firstMessageReachesServerAndConversationAppears() throws Exception {
		User me = signIn("Writer");
		User bob = newServerUser("Bob", User.MALE, "31", "reader");
		ListView list = openDialogs();
		// The dialogs list must start empty, so the row counted later can only come from this
		// message.
		settle(300);
		assertEquals(0, list.getAdapter().getCount());

		WriteToUserActivity a = open(bob);
		write(a, "Hi Bob, 100% sure?");
		waitUntil("screen closed", a::isFinishing);

		// The server holds the body URL-encoded, so it is decoded before comparing. The % and ? in
		// the text make any encoding mistake visible.
		String held = api("GET", "/private_messages?by_companion_id=" + me.id, bob.access_token).get(0).get("body").asText();
		assertEquals("Hi Bob, 100% sure?", URLDecoder.decode(held, "UTF-8"));
		waitUntil("conversation listed", () -> list.getAdapter().getCount() == 1);
		assertEquals("Hi Bob, 100% sure?", text(row(list, 0), R.id.row_dialog_body));
	}

	@Test
	public void emptyTextSendsNothing() throws Exception {
		User me = signIn("Silent");
		User bob = newServerUser("Bob", User.MALE, "31", "reader");
		WriteToUserActivity a = open(bob);
		write(a, "");
		settle(500);
		assertFalse(a.isFinishing());
		assertNull(dialogWith(me, bob));
	}

	@Test
	public void refusedMessageKeepsScreenAndText() throws Exception {
		signIn("Pest");
		User bob = newServerUser("Bob", User.MALE, "31", "reader");
		WriteToUserActivity a = open(bob);
		// Bob blocks the sender after the screen is already open, so the send is refused. The
		// screen must stay open with the typed text kept.
		api("POST", "/users/" + app.getCurrentUser().id + "/block", bob.access_token);
		write(a, "let me in");
		settle(1500);
		assertFalse(a.isFinishing());
		assertEquals("let me in", text(a, R.id.activity_write_to_user_edittext));
	}
}
