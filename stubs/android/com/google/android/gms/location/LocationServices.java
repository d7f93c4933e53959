// Stand-in for Google Play services' LocationServices (Play services absent here): the fused location API answered by the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	private LocationServices() {
	}

	/**
	 * Fixes come from the device's own providers (gps, network): each platform fix is handed on as
	 * it arrives; the request's intervals are not applied on top of the platform's delivery.
	 */
	public static final class FusedLocationApi {

		private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

		/** The platform listener registered for each fused listener. */
		private static final Map<LocationListener, android.location.LocationListener> REGISTERED =
				new HashMap<LocationListener, android.location.LocationListener>();

		private FusedLocationApi() {
		}

		public static PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			checkConnected(client);
			LocationManager lm = locationManager(client);
			removeLocationUpdates(client, listener);

			android.location.LocationListener platform = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
			for (String provider : PROVIDERS) {
				if (lm.getAllProviders().contains(provider)) {
					lm.requestLocationUpdates(provider, 0, 0, platform, looper);
				}
			}
			synchronized (REGISTERED) {
				REGISTERED.put(listener, platform);
			}
			return new PendingResult<Status>(new Status(0));
		}

		public static PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener platform;
			synchronized (REGISTERED) {
				platform = REGISTERED.remove(listener);
			}
			if (platform != null) {
				locationManager(client).removeUpdates(platform);
			}
			return new PendingResult<Status>(new Status(0));
		}

		/** The newest last-known fix of the device's providers, or null when there is none. */
		public static Location getLastLocation(GoogleApiClient client) {
			checkConnected(client);
			LocationManager lm = locationManager(client);
			Location newest = null;
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
			return newest;
		}

		private static void checkConnected(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
		}

		private static LocationManager locationManager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
