// Stand-in for Google Play services' Scope (Play services absent here): the OAuth scope GoogleApiClient.Builder.addScope takes.
package com.google.android.gms.common.api;

public final class Scope {

	private final String mUri;

	public Scope(String uri) {
		mUri = uri;
	}

	@Override
	public String toString() {
		return mUri;
	}
}
