/*
 * Signs in with Twitter through a library dialog that takes consumer credentials and reports back
 * through a listener. Success stores the access token and the secret token in the shared state.
 * Every outcome is posted to the UI thread before the callback fires.
 */
package ru.velronex.shobla.ui.utils.socialauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import ru.velronex.shobla.R;

public class TwitterAuth extends BaseSocialAuth {
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public TwitterAuth(Activity act, SocialLoginState st) {
		super(act, st);
	}

	public TwitterAuth(Bundle state) {
		super(state);
	}

	@Override
	public void onCreate(Bundle savedState) {
	}

	@Override
	public void startAuthorization() {
		// A new Twitter object is built on each call, with the launcher icon passed in.
		final Twitter twit = new Twitter(R.drawable.ic_launcher);
		// When the library already holds a valid session, nothing is started and no callback is
		// made.
		if (!twit.isSessionValid()) {
			twit.authorize(mActivity, null, CONSUMER_KEY, CONSUMER_SECRET, new Twitter.DialogListener() {
				@Override
				public void onTwitterError(TwitterError e) {
					notifyFailed();
				}

				@Override
				public void onError(DialogError e) {
					notifyFailed();
				}

				@Override
				public void onComplete(Bundle values) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mState.setToken(twit.getAccessToken());
							mState.setTokenSecret(twit.getSecretToken());
							mState.setProvider(getProviderName());
							mState.setState(SocialAuthState.STATE_SUCCESS);
							
							mSocialCallback.onLoginComplete();
						}
					});
				}

				@Override
				public void onCancel() {
					notifyFailed();
				}

				// Errors, dialog errors and cancels all end up here and become a failed state.
				private void notifyFailed() {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mState.setState(SocialAuthState.STATE_FAILED);
							mSocialCallback.onLoginComplete();
						}
					});
				}
			});
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * The dialog reports through its listener, so activity results are not needed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onDestroy() {
	}

	@Override
	protected String getProviderName() {
		return SocialAuthState.PROVIDER_TW;
	}
}
