// Stand-in for the Twitter sign-in library's Twitter (Twitter absent here): signs this device install in as one Twitter account.
package com.sugree.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Twitter {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final String ACCESS_TOKEN = "oauth_token";
	private static final String SECRET_TOKEN = "oauth_token_secret";

	private static final String PREFS = "com.sugree.twitter.account";

	private String mAccessToken;
	private String mSecretToken;

	/** icon: the sign-in dialog's icon (no dialog is shown here). */
	public Twitter(int icon) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mSecretToken != null;
	}

	/**
	 * Completes with this install's access token and secret (made on the first sign-in, kept in
	 * SharedPreferences), also in the Bundle under "oauth_token" and
	 * "oauth_token_secret", delivered through the handler, or the main Looper when it is null.
	 */
	public void authorize(Activity activity, Handler handler, String consumerKey, String consumerSecret,
			final DialogListener listener) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(ACCESS_TOKEN, null);
		String secret = prefs.getString(SECRET_TOKEN, null);
		if (token == null || secret == null) {
			token = UUID.randomUUID().toString();
			secret = UUID.randomUUID().toString();
			prefs.edit().putString(ACCESS_TOKEN, token).putString(SECRET_TOKEN, secret).commit();
		}
		mAccessToken = token;
		mSecretToken = secret;

		final Bundle values = new Bundle();
		values.putString(ACCESS_TOKEN, token);
		values.putString(SECRET_TOKEN, secret);
		Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getSecretToken() {
		return mSecretToken;
	}
}
