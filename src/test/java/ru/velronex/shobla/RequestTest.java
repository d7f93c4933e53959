/*
 * Sends ShoblaRequest through the app's request queue and starts BackgroundService loads by
 * intent. It records what reaches the listener or the EventBus. send returns the listener's data,
 * HTTP status and VolleyError as one array, so a single test covers a bodiless success,
 * validation, auth and permission failures and a failed connection. The service tests register
 * this test for FeedLoadEvent and count events, to see that duplicate loads of one URI merge and
 * that failures report STATE_FAILED.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.DialogsServerResponse;
import ru.velronex.shobla.utils.events.FeedLoadEvent;
import ru.velronex.shobla.utils.internet.BackgroundService;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/** How requests reach the app: ShoblaRequest statuses, and BackgroundService loads and their events. */
public class RequestTest extends AppHarness {
	/**
	 * A copy-on-write list lets the event callback add entries while the test's wait reads them.
	 */
	private final List<FeedLoadEvent> events = new CopyOnWriteArrayList<>();
	private Object[] answer;

	/**
	 * Once the test is registered, EventBus calls this method for each posted FeedLoadEvent
	 * because of the onEvent name.
	 */
	public void onEvent(FeedLoadEvent e) {
		events.add(e);
	}

	/** Sends a ShoblaRequest as the app does; answers {data, status, error}. */
	private Object[] send(int method, String url, String... form) {
		Map<String, String> params = new HashMap<>();
		// The form is read as key-value pairs, and a lone last key is dropped.
		for (int i = 0; i + 1 < form.length; i += 2) params.put(form[i], form[i + 1]);
		// The answer is cleared first so the wait below sees only this request's answer.
		answer = null;
		app.addToRequestQueue(new ShoblaRequest<BaseServerResponse>(method, url, params, new JacksonRequestListener<BaseServerResponse>() {
			@Override
			public void onResponse(BaseServerResponse data, int statusCode, VolleyError error) {
				answer = new Object[] {data, statusCode, error};
			}

			@Override
			public JavaType getReturnType() {
				return SimpleType.construct(BaseServerResponse.class);
			}
		}));
		waitUntil("answer", () -> answer != null);
		return answer;
	}

	@Test
	public void statusesReachTheListener() throws Exception {
		User me = signIn("Req");
		String users = "https://api.example/api/users/";
		Object[] a = send(Request.Method.PUT, users + me.id, User.KEY_NAME, "Renamed");
		// A successful PUT answers 204 with no body, so data is null.
		assertEquals(204, a[1]);
		assertNull(a[0]);

		// Age 7 fails validation: status 422, with a body whose success is false.
		a = send(Request.Method.PUT, users + me.id, User.KEY_AGE, "7");
		assertEquals(422, a[1]);
		assertFalse(((BaseServerResponse) a[0]).success);

		// A stale token in the query gives 401, with an error in the body.
		a = send(Request.Method.GET, users + me.id + "?access_token=stale");
		assertEquals(401, a[1]);
		assertNotNull(((BaseServerResponse) a[0]).error);

		// Renaming another user gives 403, and here the listener also receives a VolleyError.
		a = send(Request.Method.PUT, users + newServerUser("Other", "f", "30", "").id, User.KEY_NAME, "Mine");
		assertEquals(403, a[1]);
		assertNotNull(a[2]);

		// No HTTP answer arrives at this address, so the status is 0 and an error is set.
		a = send(Request.Method.GET, "http://127.0.0.1:9/api/users");
		assertEquals(0, a[1]);
		assertNotNull(a[2]);
	}

	private Intent load(String url, String type) {
		// Every load asks the service to clear the stored data first.
		return new Intent(app, BackgroundService.class).putExtra(BackgroundService.KEY_URI, url)
				.putExtra(BackgroundService.KEY_CLASS, type).putExtra(BackgroundService.KEY_CLEAR_DB, true);
	}

	@Test
	public void sameUriLoadsOnceAtATime() throws Exception {
		User me = signIn("Loader");
		EventBus.getDefault().register(this);
		Intent i = load(BackgroundService.API_DIALOGS + "?access_token=" + me.access_token, DialogsServerResponse.class.getName());
		app.startService(i);
		// Two starts of the same intent before the first finishes give one load and one event.
		// settle then confirms that no second event follows.
		app.startService(i);
		waitUntil("loaded", () -> events.size() == 1);
		settle(300);
		assertEquals(1, events.size());
		assertEquals(BackgroundService.STATE_SUCCESS, events.get(0).getState());
		// Once the first load has finished, the same URI can load again.
		app.startService(i);
		waitUntil("loaded again", () -> events.size() == 2);
	}

	@Test
	public void failedLoadsReportFailureAndCanRetry() throws Exception {
		signIn("Failer");
		EventBus.getDefault().register(this);
		// A stale token makes each load fail, and a repeated start must try again rather than stay
		// blocked.
		Intent i = load(BackgroundService.API_DIALOGS + "?access_token=stale", DialogsServerResponse.class.getName());
		app.startService(i);
		waitUntil("failed", () -> events.size() == 1);
		app.startService(i);
		waitUntil("failed again", () -> events.size() == 2);
		// An answer type naming no existing class also ends in failure.
		app.startService(load(BackgroundService.API_DIALOGS, "no.such.Response"));
		waitUntil("unknown answer type", () -> events.size() == 3);
		for (FeedLoadEvent e : events) assertEquals(BackgroundService.STATE_FAILED, e.getState());
	}
}
