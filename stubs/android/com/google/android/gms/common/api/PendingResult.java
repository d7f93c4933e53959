// Stand-in for Google Play services' PendingResult (Play services absent here): a result already known, handed to the callback on the main Looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {

	private final R mResult;
	private volatile boolean mCanceled;

	/** Made by the stand-ins with the call's outcome. */
	public PendingResult(R result) {
		mResult = result;
	}

	/** The callback runs on the main Looper unless cancel() came first. */
	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mCanceled) {
					callback.onResult(mResult);
				}
			}
		});
	}

	public void cancel() {
		mCanceled = true;
	}
}
