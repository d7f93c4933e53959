// Stand-in for Google Play services' Status (Play services absent here): the outcome of a call, 0 = success.
package com.google.android.gms.common.api;

public final class Status {

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == 0;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + "}";
	}
}
