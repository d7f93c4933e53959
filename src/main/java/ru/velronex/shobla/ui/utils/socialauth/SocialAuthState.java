/*
 * Holds the outcome of one social sign-in as plain strings: status, provider, token, optional
 * token secret and email. saveState and the Bundle constructor write and read the same five keys,
 * so a saved instance restores field for field.
 */
package ru.velronex.shobla.ui.utils.socialauth;

import android.os.Bundle;

public class SocialAuthState {
	private static final String KEY_EMAIL = "email";
	private static final String KEY_STATE = "state";
	private static final String KEY_TOKE_SECRET = "token_secret";

	public static final String KEY_TWITTER_SECRET = "secret";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_PROVIDER = "provider";

	/**
	 * Names that the provider classes store on a successful sign-in.
	 */
	public static final String PROVIDER_TW = "twitter";
	public static final String PROVIDER_IN = "instagram";
	public static final String PROVIDER_VK = "vk";
	public static final String PROVIDER_FB = "fb";
	public static final String PROVIDER_GPLUS = "gplus";

	/**
	 * The default state in BaseSocialAuth uses STATE_FAILED.
	 */
	public static final String STATE_FAILED = "failed";
	public static final String STATE_SUCCESS = "success";

	private String mState;
	private String mEmail;
	private String mToken;
	private String mTokenSecret;
	private String mProvider;

	/**
	 * Leaves the token secret null; providers that need one set it afterwards.
	 */
	public SocialAuthState(String state, String email, String token, String provider) {
		mState = state;
		mEmail = email;
		mProvider = provider;
		mToken = token;
	}

	public SocialAuthState(Bundle state) {
		// A null bundle leaves every field null, including the status.
		if (state != null) {
			mState = state.getString(KEY_STATE);
			mEmail = state.getString(KEY_EMAIL);
			mProvider = state.getString(KEY_PROVIDER);
			mToken = state.getString(KEY_TOKEN);
			mTokenSecret = state.getString(KEY_TOKE_SECRET);
		}
	}

	public String getState() {
		return mState;
	}

	public void setState(String mState) {
		this.mState = mState;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String mToken) {
		this.mToken = mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public void setTokenSecret(String t) {
		mTokenSecret = t;
	}

	public String getProvider() {
		return mProvider;
	}

	public void setProvider(String mProvider) {
		this.mProvider = mProvider;
	}

	/**
	 * A null bundle is ignored. Null fields are written as null values.
	 */
	public void saveState(Bundle state) {
		if (state != null) {
			state.putString(KEY_PROVIDER, mProvider);
			state.putString(KEY_STATE, mState);
			state.putString(KEY_TOKEN, mToken);
			state.putString(KEY_TOKE_SECRET, mTokenSecret);
			state.putString(KEY_EMAIL, mEmail);
		}
	}
}
