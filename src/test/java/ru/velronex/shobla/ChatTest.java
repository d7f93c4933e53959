/*
 * Exercises ChatContainerActivity opened on the conversation with Bob: history loading and storing
 * in the local database, sending, live pushes, a send that outlives the screen, paging to Bob's
 * profile, the alert menu's block, report, clear and delete entries, and MessagesAdapter's
 * grouping of rows. Most tests call open, which sets chat so that closeChat can tear it down after
 * each test; a test that destroys chat itself sets it to null first.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import com.j256.ormlite.dao.Dao;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.Message;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.activities.ChatContainerActivity;
import ru.velronex.shobla.ui.fragments.ChatFragment;
import ru.velronex.shobla.ui.utils.adapters.MessagesAdapter;

/** The chat with one companion. */
public class ChatTest extends ChatSteps {
	/**
	 * Set by open; left null by the adapter-only test.
	 */
	private ActivityController<ChatContainerActivity> chat;
	private User me, bob;

	@After
	public void closeChat() {
		// Runs the remaining lifecycle so no activity from one test keeps running into the next.
		if (chat != null) chat.pause().stop().destroy();
	}

	/** Me and Bob, Bob having written first; the chat opened as the conversations list opens it. */
	private ChatFragment open(String first) throws Exception {
		me = signIn("Mia");
		bob = newServerUser("Bob", User.MALE, "25", "bob");
		// Bob has to write before the lookup below, since dialogWith answers null when no
		// conversation exists and d.toBundle() would then fail.
		say(bob, me, first);
		Dialog d = dialogWith(me, bob);
		chat = Robolectric.buildActivity(ChatContainerActivity.class, new Intent(app, ChatContainerActivity.class).putExtras(d.toBundle())).setup();
		// The chat page is found among the activity's fragments, not by tag; if none is a
		// ChatFragment the test fails.
		for (Fragment f : chat.get().getSupportFragmentManager().getFragments())
			if (f instanceof ChatFragment) return (ChatFragment) f;
		throw new AssertionError("no chat page");
	}

	private static ListView list(ChatFragment f) {
		return (ListView) f.getView().findViewById(R.id.activity_chat_listview);
	}

	private static String body(ListView list, int i) {
		return ((Message) list.getAdapter().getItem(i)).body;
	}

	/** Waits until the chat's socket gets pushes for me (another account's message to me arrives). */
	private void awaitSocket() throws Exception {
		// The listener sits on a new socket of the test's own; Probe pings me up to 40 times with
		// 250 ms settles, about 10 s, and the assertion fails if no push arrives. The count of
		// three rows asserted after the wait shows Probe's pings are expected not to appear in
		// Bob's chat.
		AtomicBoolean got = new AtomicBoolean();
		Socket s = IO.socket("http://socket.example");
		s.on("new-message", a -> got.set(true));
		User probe = newServerUser("Probe", User.MALE, "40", "probe");
		for (int i = 0; i < 40 && !got.get(); i++) {
			say(probe, me, "ping");
			settle(250);
		}
		assertTrue("socket authenticated", got.get());
	}

	private void menu(int item) {
		// Items are picked by position; the tests below use 0 to block, 1 to report, 2 to clear
		// and 3 to delete.
		chat.get().findViewById(R.id.activity_chat_btn_alert).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void historySendAndLiveReceive() throws Exception {
		// The body holds a percent sign; say URL-encodes it, so the list must show it decoded,
		// exactly as written.
		ChatFragment f = open("Hi Mia, 50% off!");
		ListView list = list(f);
		waitUntil("history", () -> list.getAdapter().getCount() == 1);
		assertEquals("Hi Mia, 50% off!", body(list, 0));
		// History must also reach the Message table, with one row holding the same body.
		Dao<Message, Long> stored = app.getDb().getDao(Message.class);
		waitUntil("history stored", () -> {
			try {
				return stored.queryForAll().size() == 1 && stored.queryForAll().get(0).body.equals("Hi Mia, 50% off!");
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("Bob, 25", text(f.getView(), R.id.activity_chat_user_block_name));

		EditText input = (EditText) f.getView().findViewById(R.id.activity_chat_edittext);
		input.setText("Hello Bob");
		// The send action must append the message as row 1 and empty the input.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitUntil("sent", () -> list.getAdapter().getCount() == 2);
		assertEquals("Hello Bob", body(list, 1));
		assertEquals("", input.getText().toString());
		// Read as Bob sees it, the server keeps the body URL-encoded, so it is decoded before
		// comparing.
		String held = api("GET", "/private_messages?by_companion_id=" + me.id, bob.access_token).get(0).get("body").asText();
		assertEquals("Hello Bob", URLDecoder.decode(held, "UTF-8"));

		awaitSocket();
		// The ampersand would split a form field unless encoded, which say does; the pushed row
		// must show it intact.
		say(bob, me, "Live & well");
		waitUntil("pushed", () -> list.getAdapter().getCount() == 3);
		assertEquals("Live & well", body(list, 2));
	}

	@Test
	public void messageAnsweredAfterTheChatClosedIsStillSent() throws Exception {
		ChatFragment f = open("hi");
		EditText input = (EditText) f.getView().findViewById(R.id.activity_chat_edittext);
		input.setText("Bye Bob");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The activity is destroyed right after the send, and chat is nulled so that closeChat
		// does not destroy it again.
		chat.pause().stop().destroy();
		chat = null;
		waitUntil("sent", () -> {
			try {
				// Two messages count as success: Bob's "hi" plus the one sent before closing.
				return api("GET", "/private_messages?by_companion_id=" + me.id, bob.access_token).size() == 2;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Lets late callbacks of the destroyed activity run before the test ends.
		settle(500);
	}

	@Test
	public void photoOpensCompanionPageAndBackReturns() throws Exception {
		ChatFragment f = open("hi");
		ViewPager pager = (ViewPager) chat.get().findViewById(R.id.activity_chat_viewpager);
		f.getView().findViewById(R.id.activity_chat_user_block_image).performClick();
		settle(100);
		assertEquals(1, pager.getCurrentItem());
		waitUntil("companion shown", () -> text(chat.get(), R.id.fragment_another_user_profile_name).equals("Bob, 25"));
		// Bob's profile on page 1 hides its send-message button, since the chat is already open.
		assertEquals(View.GONE, chat.get().findViewById(R.id.fragment_another_user_send_message).getVisibility());
		chat.get().onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		// The first back returns to page 0; only the second finishes the activity.
		chat.get().onBackPressed();
		assertTrue(chat.get().isFinishing());
	}

	@Test
	public void menuBlocksAndReports() throws Exception {
		open("hi");
		// Blocking is expected to drop Bob from my companions list on the server.
		menu(0);
		waitUntil("blocked", () -> {
			try {
				return dialogWith(me, bob) == null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Reporting is expected to raise Bob's abuse count, as the server reports it to me, to 1.
		menu(1);
		waitUntil("reported", () -> {
			try {
				return api("GET", "/users/" + bob.id + "/abuse", me.access_token).get("count").asInt() == 1;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void menuClearEmptiesChatAndConversationBody() throws Exception {
		ChatFragment f = open("secret");
		// The conversations list is opened next to the chat so the test can see the clear reach
		// that row's body.
		ListView dialogs = openDialogs();
		waitUntil("listed", () -> dialogs.getAdapter().getCount() == 1 && list(f).getAdapter().getCount() == 1);
		menu(2);
		waitUntil("chat cleared", () -> list(f).getAdapter().getCount() == 0);
		// Clearing keeps the conversation but marks it hidden, and the server returns no messages
		// for me.
		assertTrue(dialogWith(me, bob).is_hidden);
		assertEquals(0, api("GET", "/private_messages?by_companion_id=" + bob.id, me.access_token).size());
		waitUntil("body hidden", () -> text(row(dialogs, 0), R.id.row_dialog_body).isEmpty());
	}

	@Test
	public void menuDeleteRemovesConversationAndCloses() throws Exception {
		open("bye");
		ListView dialogs = openDialogs();
		waitUntil("listed", () -> dialogs.getAdapter().getCount() == 1);
		// Deleting must close the chat and remove the conversation from the server and from the
		// open list.
		menu(3);
		waitUntil("chat closed", () -> chat.get().isFinishing());
		assertNull(dialogWith(me, bob));
		waitUntil("conversation gone", () -> dialogs.getAdapter().getCount() == 0);
	}

	@Test
	public void messagesGroupAvatarsAndTimesByRuns() throws Exception {
		User mine = signIn("Me");
		// Only the adapter is tested. Runs group by whether from_id is mine, not by sender, so 2
		// and 3 form one incoming run, then two outgoing rows, then one incoming row.
		long[] from = {2, 3, mine.id, mine.id, 2};
		List<Message> l = new ArrayList<>();
		for (long id : from) {
			Message m = new Message();
			m.from_id = id;
			l.add(m);
		}
		MessagesAdapter a = new MessagesAdapter();
		a.addMessages(l);
		ListView parent = new ListView(app);
		// The avatar shows on the first row of a run: rows 0, 2 and 4.
		int[] avatar = {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE};
		// The time shows on the last row of a run: rows 1, 3 and 4.
		int[] time = {View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
		for (int i = 0; i < from.length; i++) {
			View row = a.getView(i, null, parent);
			assertEquals("avatar " + i, avatar[i], row.findViewById(R.id.row_message_avatar).getVisibility());
			assertEquals("time " + i, time[i], row.findViewById(R.id.row_message_time).getVisibility());
		}
		View incoming = a.getView(0, null, parent);
		// An incoming row handed back as convertView for an outgoing position must not be reused.
		assertNotSame(incoming, a.getView(2, incoming, parent));
		// The last message not from me, row 4, is the last incoming one.
		assertSame(l.get(4), a.getLastIncomingMessage());
	}
}
