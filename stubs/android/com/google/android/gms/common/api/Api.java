// Stand-in for Google Play services' Api (Play services absent here): the token GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

public final class Api {

	private final String mName;

	public Api(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
