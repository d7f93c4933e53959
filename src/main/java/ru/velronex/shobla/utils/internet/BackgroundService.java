/*
 * Runs server fetches requested through start Intents and reports their outcome. Each start names
 * a URL, optional string parameters, a class implementing IRestModel to instantiate, and whether
 * stored data should be cleared. The URL is recorded as running, so a second start for the same
 * URL is ignored until the first one finishes. The model is then created by reflection and asked
 * to request the data. An HTTP 200 response is saved through the application job queue, and each
 * failure or finished save posts a FeedLoadEvent with the URL and a state on the default EventBus.
 */
package ru.velronex.shobla.utils.internet;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.volley.VolleyError;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.utils.Logger;
import ru.velronex.shobla.utils.events.FeedLoadEvent;
import ru.velronex.shobla.utils.jobs.Priority;

public class BackgroundService extends Service {

	/**
	 * Keys of the start Intent extras: KEY_URI is both the request address and the de-duplication
	 * and event key, KEY_CLASS must hold a fully qualified class name, and KEY_PARAMS holds a
	 * HashMap of strings.
	 */
	public final static String KEY_URI = "server_url";
	public final static String KEY_PARAMS = "params";
	public final static String KEY_CLASS = "class";
	/**
	 * Only the presence of this key is checked, so any value, even false, turns clearing on.
	 */
	public final static String KEY_CLEAR_DB = "clear_db";

	public final static String SERVER_ADRESS = "https://backend.example/api";
	public final static  String DEBUG_ADRESS ="https://backend.example/api";
	/**
	 * Every endpoint below is built on DEBUG_ADRESS, not SERVER_ADRESS.
	 */
	public final static String API_AUTH = DEBUG_ADRESS + "/sessions/oauth";
	public final static String API_POSTS = DEBUG_ADRESS + "/posts";
	public final static String API_PHOTOS = DEBUG_ADRESS + "/photos";
	public final static String API_MESSAGES = DEBUG_ADRESS + "/private_messages";
	public final static String API_DIALOGS = API_MESSAGES + "/companions";
	public final static String API_COMPANION_CLEAR = API_MESSAGES + "/clear_conversation";
	/**
	 * Templates with a %d placeholder for a numeric id must be formatted before they are used as a
	 * URL.
	 */
	public final static String API_COMPANION_ABUSE = DEBUG_ADRESS + "/users/%d/abuse";
	public final static String API_COMPANION_BLOCK = DEBUG_ADRESS + "/users/%d/block";
	public final static String API_ORDER_CREATE = DEBUG_ADRESS + "/orders";
	public final static String API_ORDER_VERIFY = API_ORDER_CREATE+"/verify";
	public final static String API_USER_LOCATION = DEBUG_ADRESS + "/users/location";

	public final static String API_USER_CAN_CREATE_POST = DEBUG_ADRESS + "/users/current/can_send_post";

	public final static String API_FEED_USERS = DEBUG_ADRESS + "/users";
	public final static String API_FEED_USER_PHOTO = API_PHOTOS + "?by_user_id=%d";
	public final static String API_USER_BY_ID = DEBUG_ADRESS + "/users/%d";

	/**
	 * States carried by FeedLoadEvent so listeners can tell a finished save from a failure.
	 */
	public final static int STATE_FAILED = 0;
	public final static int STATE_SUCCESS = 1;

	public BackgroundService() {
		Logger.e("service: created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and works only through start commands.
		return null;
	}

	/**
	 * URLs with a request in flight; it also serves as the lock for the check-and-add in
	 * onStartCommand.
	 */
	private ArrayList<String> mRunningRequests = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Holding the lock across the contains/add pair keeps two starts for the same URL from
		// both passing the check.
		synchronized (mRunningRequests) {
			Logger.e("service: started");
			if (intent != null) {
				if (intent.getExtras() != null) {
					Bundle extras = intent.getExtras();
					final String uri = extras.getString(KEY_URI);

					// Example: two starts for the same URL while the first is still loading; the
					// second only logs and returns, with no fetch and no event.
					if (!mRunningRequests.contains(uri)) {
						Logger.e("service: starting request with uri = " + uri);
						mRunningRequests.add(uri);
					} else {
						Logger.e("service: already running request with uri = " + uri);
						// Returns Service's default start mode, the same value as the normal path.
						return super.onStartCommand(intent, flags, startId);
					}

					HashMap<String, String> params = null;
					if (extras.containsKey(KEY_PARAMS)) {
						// The extra must be a HashMap<String, String>; when it is absent, params
						// stays null and is passed on as null.
						params = (HashMap<String, String>) extras.getSerializable(KEY_PARAMS);
					}
					Class<?> cl;
					try {
						// An unknown class name removes the URL and posts STATE_FAILED, so the URL
						// can be requested again.
						cl = Class.forName(extras.getString(KEY_CLASS));
						loadDataFromServer(uri, cl, params, extras.containsKey(KEY_CLEAR_DB));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						mRunningRequests.remove(uri);
						notifyUI(uri, STATE_FAILED);
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void notifyUI(final String uri, final int state) {
		final FeedLoadEvent event = new FeedLoadEvent(uri, state);
		EventBus.getDefault().post(event);
	}

	private void loadDataFromServer(final String uri, final Class<?> cl, HashMap<String, String> params, final boolean clearDb) {
		IRestModel restClient = null;
		try {
			// The class needs an accessible no-argument constructor and must implement IRestModel;
			// a failure in either ends the request with a failure event.
			restClient = (IRestModel) cl.newInstance();
			if (restClient == null)
				return;
		} catch (Exception e) {
			e.printStackTrace();
			mRunningRequests.remove(uri);
			notifyUI(uri, STATE_FAILED);
			return;
		}
		restClient.requestData(uri, params, new IResponseCallback() {
			@Override public void onResponse(IRestModel response, int statusCode, VolleyError error) {
				// Only status 200 with a non-null model goes on to saving. Example: a 201 or a 401
				// takes the failure branch, even with a body.
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					// On this path the URL stays in the running list until the save job ends.
					saveResultAsync(response, uri, clearDb);
				} else {
					mRunningRequests.remove(uri);
					notifyUI(uri, STATE_FAILED);
				}
			}
		});

	}

	private void saveResultAsync(final IRestModel result, final String uri, final boolean clearDb) {
		// The save runs as a high-priority job, so database work leaves the caller's thread.
		ShoblaApplication.getInstance().addJobToQueue(new Job(new Params(Priority.HIGH)) {

			@Override public void onAdded() {

			}

			@Override public void onRun() throws Throwable {
				try {
					// A save failure is caught here and posted as STATE_FAILED, so the job itself
					// does not throw.
					result.saveData(clearDb);
					notifyUI(uri, STATE_SUCCESS);
				} catch (Throwable e) {
					e.printStackTrace();
					notifyUI(uri, STATE_FAILED);
				}
				// Released whether saving succeeded or failed, so the URI can be requested again.
				// This runs on the job thread, so it takes the lock onStartCommand holds.
				synchronized (mRunningRequests) {
					mRunningRequests.remove(uri);
				}
			}

			@Override protected void onCancel() {

			}

			@Override protected boolean shouldReRunOnThrowable(final Throwable throwable) {
				// No retry, so each save attempt posts exactly one event.
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e("service: destroyed");
	}
}
