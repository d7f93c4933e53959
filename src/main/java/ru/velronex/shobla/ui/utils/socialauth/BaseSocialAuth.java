/*
 * Defines the common contract for a social sign-in provider: the host forwards its lifecycle calls
 * and activity results, the subclass runs its flow, writes the outcome into mState and calls
 * onLoginComplete. mState starts as failed with no token.
 */
package ru.velronex.shobla.ui.utils.socialauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseSocialAuth {
	public static final int REQUEST_SOCIAL_LOGIN = 890;

	public static final String KEY_TOKEN = "token";

	protected Activity mActivity;
	protected SocialLoginState mSocialCallback;
	protected SocialAuthState mState = new SocialAuthState(SocialAuthState.STATE_FAILED, null, null, null);

	public BaseSocialAuth(Activity act, SocialLoginState st) {
		mActivity = act;
		mSocialCallback = st;
	}

	/**
	 * Restores only the state for recreation. The activity and callback stay null until
	 * setActivity and setCallback supply them.
	 */
	public BaseSocialAuth(Bundle source) {
		mState = new SocialAuthState(source);
	}

	public SocialAuthState getState() {
		return mState;
	}

	/**
	 * The first activity given is kept; later calls leave it unchanged.
	 */
	public void setActivity(Activity act) {
		if (mActivity == null) {
			mActivity = act;
		}
	}

	public void setCallback(SocialLoginState c) {
		mSocialCallback = c;
	}

	public static interface SocialLoginState {
		public void onLoginComplete();
	}

	public void onSaveInstanceState(Bundle state) {
		if (mState != null) {
			mState.saveState(state);
		}
	}

	public abstract void onCreate(Bundle savedState);

	public abstract void startAuthorization();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onDestroy();

	protected abstract String getProviderName();
}
