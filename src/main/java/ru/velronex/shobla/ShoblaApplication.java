/*
 * Application subclass that keeps a static reference to itself and holds the app's shared
 * services: a database helper, a job queue, a Volley request queue with Jackson parsing, an
 * app-close detector, a location helper and an analytics helper. onCreate sets up crash reporting
 * and image loading, registers the instance and sets logging, then gets the database helper before
 * restoreUser, so the helper exists when the stored user is loaded. The current user lives in
 * mUser and is kept in step with the database by setUser and logout. requestUserProfile fetches
 * the profile over the network and passes it back through setUser, and results go out as events on
 * the default EventBus.
 */
package ru.velronex.shobla;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.google.android.gms.analytics.Tracker;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.sql.SQLException;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.Post;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.utils.AnalyticsHelper;
import ru.velronex.shobla.utils.AppCloseDetector;
import ru.velronex.shobla.utils.LocationHelper;
import ru.velronex.shobla.utils.Logger;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.events.UserLogoutEvent;
import ru.velronex.shobla.utils.events.UserProfileReceivedEvent;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonNetwork;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class ShoblaApplication extends Application {
	/**
	 * setDebugMode sets this back to true on every onCreate, whatever its initial value.
	 */
	public static boolean DEBUG = true;
	
	/**
	 * Assigned in onCreate, so getInstance returns null until the application has been created.
	 */
	private static ShoblaApplication mInstance;
	
	private JobManager mJobQueue;
	private RequestQueue mRequestQueue;
	private DbHelper mDb;
	private User mUser;
	private AnalyticsHelper mAnalyticsHelper;

	private AppCloseDetector mAppCloseDetector;
	
	private LocationHelper mLocationHelper;
	
	public static final ShoblaApplication getInstance(){
		return mInstance;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());

		Utils.initImageLoader(this);
		
		instantinateApplication();
		
		setDebugMode();
		
		mDb = getDb();
		restoreUser();
		
		mJobQueue = getJobQueue();
		mRequestQueue = getRequestQueue();
		mAppCloseDetector = getAppCloseDetector();
		mAnalyticsHelper = getAnalyticsHelper();
	}
	
	/**
	 * Whether or not the old instance is cleared, the last line always leaves mInstance pointing
	 * at this object.
	 */
	private final void instantinateApplication(){
		if(mInstance != null && mInstance.isRestricted()){
			mInstance = null;
		}
		mInstance = this;
	}
	
	private final void setDebugMode(){
		DEBUG = true;
		if(DEBUG){
			VolleyLog.DEBUG = true;
			Logger.enableLog();
		}else{
			VolleyLog.DEBUG = false;
			System.setProperty("com.j256.ormlite.logger.level", "ERROR");
		}
	}
	
	/**
	 * Returns the cached helper unless it is null or closed, in which case a new one is built on
	 * the application context.
	 */
	public DbHelper getDb(){
		if(mDb == null || mDb.isOpen() == false){
			mDb = new DbHelper(getApplicationContext());
		}
		
		return mDb;
	}
	
	/**
	 * On SQLException the trace is printed and mUser stays null, so isAuthorized reports false.
	 */
	private void restoreUser(){
		try {
			mUser = User.restore();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Built on first call and then reused, so every addJobToQueue call goes to the same manager.
	 */
	private JobManager getJobQueue(){
		if(mJobQueue == null){
			Configuration config = new Configuration.Builder(this)
			.minConsumerCount(1)//always keep at least one consumer alive
			.maxConsumerCount(3)//up to 3 consumers at a time
			.loadFactor(3)//3 jobs per consumer
			.consumerKeepAlive(120)//wait 2 minute
			.build();
			
			mJobQueue = new JobManager(this, config);
		}
		return mJobQueue;
	}
	
	private RequestQueue getRequestQueue(){
		if(mRequestQueue == null){
			mRequestQueue = JacksonNetwork.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}
	
	public final AppCloseDetector getAppCloseDetector() {
		if(mAppCloseDetector != null){
			return mAppCloseDetector;
		}else{
			mAppCloseDetector =  new AppCloseDetector();
			return mAppCloseDetector;
		}
	}


	/**
	 * Not created in onCreate, only on first call.
	 */
	public final LocationHelper getLocationHelper() {
		if(mLocationHelper != null){
			return mLocationHelper;
		}else{
			mLocationHelper =  new LocationHelper(this);
			return mLocationHelper;
		}
	}
	
	private final AnalyticsHelper getAnalyticsHelper(){
		if(mAnalyticsHelper == null){
			mAnalyticsHelper = new AnalyticsHelper();
		}
		return mAnalyticsHelper;
	}
	
	public final Tracker getTracker(){
		return getAnalyticsHelper().getTracker(AnalyticsHelper.TrackerName.APP_TRACKER);
	}

	public final <T> void addToRequestQueue(Request<T> req){
		getRequestQueue().add(req);
	}
	
	public final void addJobToQueue(Job job){
		getJobQueue().addJob(job);
	}
	
	public User getCurrentUser() {
		return mUser;
	}
	
	/**
	 * Deletes the stored user before saving the new one, so at most one user row is kept. Returns
	 * false on null input, or on SQLException, where it still posts UserProfileReceivedEvent.
	 */
	public boolean setUser(User user) {
		// Null input skips everything and returns false, leaving the stored user and mUser
		// untouched.
		if(user != null){
			try {
				if(mUser != null){
					// The old row is removed before the new one is saved; if save throws, the old
					// row is gone and mUser already refers to the new user.
					mUser.delete();
				}
				
				// keep the previous token when the new profile comes without one
				if(user.access_token == null && mUser != null){
					user.access_token = mUser.access_token;
				}
				
				mUser = user;
				mUser.save();
				return true;
			} catch (SQLException e) {
				e.printStackTrace();

				EventBus.getDefault().post(new UserProfileReceivedEvent());
			}
		}
		return false;
	}
	
	/**
	 * Calls mUser.delete directly, so a user must be logged in. It also sets the first-launch
	 * flag, so isFirstLogin returns true again.
	 */
	public void logout(boolean notify){
		mUser.delete();
		mUser = null;
		setFirstLaunch(true);
		try {
			getDb().getDao(Companion.class).deleteBuilder().delete();
			getDb().getDao(Post.class).deleteBuilder().delete();

		}catch (Throwable e) {
			e.printStackTrace();
		}
		
		if(notify){
			EventBus.getDefault().post(new UserLogoutEvent());
		}
	}
	
	public final void requestUserProfile(){
		if(mUser != null){
			// The id is formatted with %d and the token is appended as a query parameter; for id
			// 42 the path ends in /users/42?access_token= followed by the token.
			String url = String.format("https://backend.example/api/users/%d", mUser.id) + "?access_token=" + mUser.access_token;

			ShoblaRequest<User> request = new ShoblaRequest<User>(Request.Method.GET, url, new JacksonRequestListener<User>() {

				
				@Override
				public void onResponse(User response, int statusCode,
						VolleyError error) {
					// A response is used only when the status is 200, the body is present and the
					// id is positive; any other response, including errors, is dropped.
					if(statusCode == 200 && response != null && response.id > 0){
						
						// setUser itself posts the event when saving fails.
						if (setUser(response)) {
							EventBus.getDefault().post(new UserProfileReceivedEvent());
						}
					}
					
				}

				@Override
				public JavaType getReturnType() {
					// Tells the Jackson listener to parse the response body as a single User.
					return SimpleType.construct(User.class);

				}
			});

			getRequestQueue().add(request);
		}
	}
	
	public boolean isAuthorized(){
		return mUser != null;
	}
	
	public final boolean isFirstLogin() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install counts as a first login until setFirstLaunch(false)
        // is called.
        return settings.getBoolean(ShoblaApplication.class.getName(), true);
    }
	
	public final void setFirstLaunch(boolean flag) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putBoolean(ShoblaApplication.class.getName(), flag).commit();
    }
	
	
	/**
	 * Not an Application callback, so it runs only when some other code calls it. It tears
	 * services down only when the close detector exists and reports that the app is no longer
	 * running.
	 */
	public final void onDestroy() {
		if(mAppCloseDetector != null && !mAppCloseDetector.isAppRunning()){
			getAppCloseDetector().dispose();
			mAppCloseDetector = null;
			
			// getLocationHelper creates a helper if none exists, so dispose runs on an object in
			// every case.
			getLocationHelper().dispose();
			
			mDb.clearCache();

			mLocationHelper = null;
			if(mInstance != null && mInstance.isRestricted()){
				mInstance = null;
			}
		}
		
	}
}
