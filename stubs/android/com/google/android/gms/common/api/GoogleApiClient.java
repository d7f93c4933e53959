// Stand-in for Google Play services' GoogleApiClient (Play services absent here): connects at once, calling back onConnected on the main Looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		/** Accepted and not kept: this stand-in never fails to connect. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mCallbacks);
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mConnected;

	private final Runnable mConnect = new Runnable() {
		@Override
		public void run() {
			mConnected = true;
			for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
				c.onConnected(null);
			}
		}
	};

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
		mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	/** Each call (also when already connected) posts onConnected to the main Looper. */
	public void connect() {
		mMainHandler.post(mConnect);
	}

	public void disconnect() {
		mMainHandler.removeCallbacks(mConnect);
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		mCallbacks.remove(callbacks);
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
	}

	/** For the other stand-ins (location, Plus): the device the client talks to. */
	public Context getContext() {
		return mContext;
	}
}
