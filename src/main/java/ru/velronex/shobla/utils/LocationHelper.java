/*
 * Follows the device location through the fused location provider and, for each fix that arrives
 * while running with a user signed in, posts the coordinates to the server and geocodes them to a
 * locality name in a queued job. The constructor starts the client connection; onConnected then
 * subscribes this object for updates, which come back through onLocationChanged. Geocode results
 * go to the registered GeocodeCompleteListener objects under this object's lock. dispose stops the
 * flow by dropping listeners, unregistering callbacks, removing updates and disconnecting the
 * client; nothing but the constructor sets isRunning back to true.
 */
package ru.velronex.shobla.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;
import ru.velronex.shobla.utils.jobs.Priority;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /* INTERFACE */
    public interface GeocodeCompleteListener {
        /**
         * Receives the first address's locality, which Geocoder may leave null, or an empty string
         * when no address came back.
         */
        void onGeocodeComplete(long userId, String geocodeResult);
    }

    /* CONSTANTS */
    private static final long LOCATION_INTERVAL = 1000 * 30; // 30 sec
    /**
     * The provider may deliver fixes as often as every 20 seconds when other apps request them,
     * while this client asks for about one every 30 seconds.
     */
    private static final long LOCATION_FAST_INTERVAL = 1000 * 20; // 20 sec
    /**
     * Form keys for the coordinates that sendLocationToServer posts.
     */
    private static final String KEY_LAT = "latitude";
    private static final String KEY_LON = "longitude";

    /* VARIABLES */
    private GoogleApiClient mClient;
    /**
     * Set to null by dispose; add, remove and notify each check it for null while holding this
     * object's lock.
     */
    private ArrayList<GeocodeCompleteListener> mListeners;
    /**
     * Result of the update request, kept so dispose can cancel it once removal succeeds.
     */
    private PendingResult<Status> mResult;
    /**
     * Cleared by dispose so that fixes delivered after it are only logged.
     */
    private boolean isRunning = false;

    public LocationHelper(Context c) {

        isRunning = true;

        mListeners = new ArrayList<GeocodeCompleteListener>();
        mClient = new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Connecting is asynchronous; location updates start only once onConnected runs.
        mClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {

        LocationRequest request = new LocationRequest();
        request.setInterval(LOCATION_INTERVAL);
        request.setFastestInterval(LOCATION_FAST_INTERVAL);
        // Balanced-power priority favours coarser, battery-light fixes over GPS accuracy.
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Registers this object as the listener, so fixes return through onLocationChanged;
        // dispose must remove the same instance.
        mResult = LocationServices.FusedLocationApi.requestLocationUpdates(mClient, request, this);
    }

    /**
     * No action is taken on suspension or failure; updates are requested only from onConnected.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // Checked because fixes can still arrive after dispose, while the asynchronous removal of
        // updates is pending.
        if (isRunning) {

            Logger.d("location received: lat = " + location.getLatitude() + " , lon = " + location.getLongitude());
            Logger.d("time stamp = " + System.currentTimeMillis());

            // With no signed-in user the fix is dropped, and neither the upload nor the geocode
            // runs.
            User user = ShoblaApplication.getInstance().getCurrentUser();
            if (user != null) {
                // send location to server
                sendLocationToServer(location);
                // geocode location
                geocodeLocation(user.id, location);
            }

        } else {
            Logger.d("app is not running. time stamp = " + System.currentTimeMillis());
        }
    }

    private final void sendLocationToServer(Location l) {

        User user = ShoblaApplication.getInstance().getCurrentUser();
        // Rechecked here, since the user or token may be gone; TextHelper.isEmpty also treats the
        // literal string "null" as a missing token.
        if (user == null || TextHelper.isEmpty(user.access_token)) return;

        // The access token goes in the query string, while the coordinates go into the request's
        // parameter map.
        String url = "https://api.example/api/users/location?access_token=" + user.access_token;
        HashMap<String, String> params = new HashMap<String, String>();
        // Coordinates go as Double.toString text, e.g. 55.75 becomes "55.75".
        params.put(KEY_LAT, "" + l.getLatitude());
        params.put(KEY_LON, "" + l.getLongitude());
        ShoblaRequest<BaseServerResponse> r = new ShoblaRequest<BaseServerResponse>(Request.Method.POST, url, params, new JacksonRequestListener<BaseServerResponse>() {
            @Override
            public void onResponse(BaseServerResponse response, int code, VolleyError error) {
                // Only a code of 200 is logged as sent; the parsed response is not otherwise used.
                if (code == 200) {
                    Logger.d("location sended to server");
                } else {
                    Logger.d("failed to send location");
                }
            }

            @Override
            public JavaType getReturnType() {
                // Tells the Jackson listener to parse the body as a plain BaseServerResponse.
                return SimpleType.construct(BaseServerResponse.class);
            }
        });

        ShoblaApplication.getInstance().addToRequestQueue(r);
    }

    private final void geocodeLocation(final long userId, final Location l) {

        Logger.d("start geocoding location....");

        // Geocoder lookups block, so the work runs as a high-priority queued job instead of
        // inline.
        ShoblaApplication.getInstance().addJobToQueue(new Job(new Params(Priority.HIGH)) {

            @Override
            public void onAdded() {

            }

            @Override
            public void onRun() throws Throwable {

                Geocoder g = new Geocoder(ShoblaApplication.getInstance());
                // Asks for at most one address, and only its locality is passed on.
                List<Address> addresses = g.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    notifyListeners(userId, addresses.get(0).getLocality());
                } else {
                    // Listeners are still told when nothing matches, getting an empty string, so
                    // they can see that the lookup finished.
                    notifyListeners(userId, "");
                }

                Logger.d("location geocoded successfully");
            }

            @Override
            protected void onCancel() {

            }

            @Override
            protected boolean shouldReRunOnThrowable(Throwable throwable) {
                // A geocoder error ends the job with no retry and no listener call.
                return false;
            }
        });
    }

    /**
     * Holds the same lock as add, remove and dispose, so the list cannot change while it is being
     * iterated; listeners run while the lock is held.
     */
    private synchronized final void notifyListeners(long userId, String data) {
        if (mListeners != null) {
            for (GeocodeCompleteListener l : mListeners) {
                if (l != null) l.onGeocodeComplete(userId, data);
            }
        }
    }

    public synchronized final void addGeocodeListener(GeocodeCompleteListener l) {
        if (mListeners != null) mListeners.add(l);
    }

    public synchronized final void removeGeocodeListener(GeocodeCompleteListener l) {
        if (mListeners != null) mListeners.remove(l);
    }

    /**
     * Geocodes any coordinates, such as another user's position; listeners get the result tagged
     * with the given userId.
     */
    public final void geocodeLocation(long userId, double latitude, double longitude) {
        try {
            Location l = new Location("");
            l.setLatitude(latitude);
            l.setLongitude(longitude);
            geocodeLocation(userId, l);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the provider's cached fix, and does nothing when there is none yet or no user is signed
     * in.
     */
    public final void geocodeLastLocation() {
        try {
            Location l = LocationServices.FusedLocationApi.getLastLocation(mClient);
            if (l != null) {
                User u = ShoblaApplication.getInstance().getCurrentUser();
                if (u != null) {
                    geocodeLocation(u.id, l);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no fix is cached or the call throws, so callers must handle null.
     */
    public final Location getLastLocation() {
        Location l = null;
        try {
            l = LocationServices.FusedLocationApi.getLastLocation(mClient);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return l;
    }

    /**
     * Clears listeners and callbacks, then asks for updates to stop. The client is disconnected
     * and released once removal reports success, or at once when any step throws; a failed
     * removal runs the whole dispose again.
     */
    public final void dispose() {

        Logger.d("try to destroy location helper");

        // Set first so that any fix arriving while removal is pending is ignored.
        isRunning = false;

        if (mClient != null) {
            try {
                // Under the lock notifyListeners holds on the geocoding job's thread.
                synchronized (this) {
                    mListeners.clear();
                    mListeners = null;
                }

                // Unregistered before removal, so a later reconnect does not run onConnected and
                // request updates again.
                mClient.unregisterConnectionCallbacks(this);
                mClient.unregisterConnectionFailedListener(this);

                // Removal is asynchronous; its outcome arrives in the callback below.
                final PendingResult<Status> result = LocationServices.FusedLocationApi.removeLocationUpdates(mClient, this);
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                        try {
                            Logger.d("location helper destroyed? = " + status.isSuccess());
                            if (status.isSuccess()) {

                                result.cancel();
                                mResult.cancel();
                                mResult = null;
                                mClient.disconnect();
                                mClient = null;

                            } else {
                                dispose();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                });

                Logger.d("location helper method destroy completed");
            } catch (Throwable e) {
                e.printStackTrace();
                mClient.disconnect();
                mClient = null;
            }
        }
    }

    /* DO UTIL METHODS */
    public static final boolean canGeocodeForUserWithId(long idToGeocode, long myId) {
        // True only when the two ids are equal.
        return idToGeocode == myId;
    }

    // User -> me
    public static final boolean canGeocodeForMe(long userId) {
        User me = ShoblaApplication.getInstance().getCurrentUser();
        // False when nobody is signed in; otherwise compares with the current user's id, e.g. 42
        // against 42 gives true.
        return me != null && canGeocodeForUserWithId(userId, me.id);
    }
}
