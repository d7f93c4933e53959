// Stand-in for Google Analytics' Tracker (Play services absent here): accepts screen names and hits, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

	Tracker() {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
