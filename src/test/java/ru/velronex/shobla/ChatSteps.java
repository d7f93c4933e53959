package ru.velronex.shobla;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.Robolectric;

import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.activities.FragmentManagerActivity;
import ru.velronex.shobla.ui.fragments.DialogsFragment;

/** Steps shared by the conversation tests: another account's messages and the conversations list. */
abstract class ChatSteps extends AppHarness {

	/** A message from another device, URL-encoded as the app sends bodies. */
	static void say(User from, User to, String body) throws Exception {
		api("POST", "/private_messages", from.access_token, "body", java.net.URLEncoder.encode(body, "UTF-8"),
				"companion_id", "" + to.id);
	}

	/** The server's conversation of me with other, as the app reads it, or null. */
	static Dialog dialogWith(User me, User other) throws Exception {
		for (JsonNode d : api("GET", "/private_messages/companions", me.access_token)) {
			if (d.get("companion_id").asLong() == other.id) return JSON.treeToValue(d, Dialog.class);
		}
		return null;
	}

	/** The main screen on its conversations page; answers the list. */
	ListView openDialogs() {
		FragmentManagerActivity main = Robolectric.buildActivity(FragmentManagerActivity.class).setup().get();
		main.findViewById(R.id.fragment_main_screen_btn_dialogs).performClick();
		settle(100);
		DialogsFragment f = (DialogsFragment) main.getFragment(DialogsFragment.class.getName());
		assertNotNull("conversations page", f);
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
