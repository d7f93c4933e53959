// Stand-in for Google Play services' LocationRequest (Play services absent here): interval and priority of a location request.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mInterval;
	private long mFastestInterval;
	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	@Override
	public String toString() {
		return "LocationRequest{interval=" + mInterval + ", fastest=" + mFastestInterval + ", priority=" + mPriority + "}";
	}
}
