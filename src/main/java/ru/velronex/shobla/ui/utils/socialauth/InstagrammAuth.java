/*
 * Signs in by launching a separate login activity for a result and reading the token from its
 * result intent. The host must forward onActivityResult, and the request code REQUEST_SOCIAL_LOGIN
 * marks the reply.
 */
package ru.velronex.shobla.ui.utils.socialauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.velronex.shobla.ui.activities.auth.InstagrammLoginActivity;

public class InstagrammAuth extends BaseSocialAuth {

	public InstagrammAuth(Activity act, SocialLoginState st) {
		super(act, st);
	}

	public InstagrammAuth(Bundle source) {
		super(source);
	}

	@Override
	public void onCreate(Bundle savedState) {
	}

	@Override
	public void startAuthorization() {
		Intent i = new Intent(mActivity, InstagrammLoginActivity.class);
		mActivity.startActivityForResult(i, REQUEST_SOCIAL_LOGIN);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SOCIAL_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				String token = data.getStringExtra(KEY_TOKEN);

				mState.setProvider(getProviderName());
				mState.setState(SocialAuthState.STATE_SUCCESS);
				mState.setToken(token);

				mSocialCallback.onLoginComplete();
			} else {
				// Only a cancel counts as failure. Result codes other than OK and cancel are
				// ignored, and no callback is made.
				if (resultCode == Activity.RESULT_CANCELED) {
					mState.setState(SocialAuthState.STATE_FAILED);

					mSocialCallback.onLoginComplete();
				}
			}
		}
	}

	/**
	 * Overrides the base to save nothing, so the state is not carried across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	protected String getProviderName() {
		return SocialAuthState.PROVIDER_IN;
	}
}
