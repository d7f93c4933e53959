/*
 * Signs in through Google Play services and obtains an OAuth token for the Plus scopes.
 * startAuthorization shows a progress dialog and connects the client. A connection failure that
 * has a resolution opens the resolution screen, whose result the host forwards to onActivityResult
 * to reconnect. onConnected queues a job that fetches the token off the main thread and posts the
 * outcome back on the UI thread, where the shared state is filled in and the callback fired.
 * mConnectionResult remembers the last failure, so a repeated failure closes the progress dialog.
 */
package ru.velronex.shobla.ui.utils.socialauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.jobs.Priority;

public class GooglePlusAuth extends BaseSocialAuth implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private GoogleApiClient mPlusClient;
	private ConnectionResult mConnectionResult;
	private ProgressDialog mConnectionProgressDialog;

	public GooglePlusAuth(Activity act, SocialLoginState st) {
		super(act, st);

		mPlusClient = new GoogleApiClient.Builder(act).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE).build();
	}
	
	/**
	 * Rebuilds the client around the given activity on each call. An instance restored from a
	 * Bundle has no client until this runs.
	 */
	@Override
	public void setActivity(Activity act) {		
		super.setActivity(act);
		
		mPlusClient = new GoogleApiClient.Builder(act)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE)
		.build();
		
	}

	public GooglePlusAuth(Bundle source) {
		super(source);
	}

	@Override
	public void onCreate(Bundle savedState) {
	}

	@Override
	public void startAuthorization() {
		// The dialog is kept so that each outcome path can close it.
		mConnectionProgressDialog = Utils.showProgressDialog(mActivity);
		mPlusClient.connect();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Clearing the stored failure makes the next connection failure count as a first one
		// again.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == Activity.RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		} else if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			// The user left the resolution screen without solving it.
			reportFailure();
		}
	}

	@Override
	public void onDestroy() {
		if (mPlusClient != null) {
			mPlusClient.disconnect();
		}
	}

	/**
	 * Called by the client once it is connected. The token request blocks, so it runs as a
	 * high-priority job rather than on this thread.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			ShoblaApplication.getInstance().addJobToQueue(new Job(new Params(Priority.HIGH)) {

				@Override
				public void onAdded() {
				}

				@Override
				public void onRun() throws Throwable {
					final String access_token = GoogleAuthUtil.getToken(
							ShoblaApplication.getInstance(),
							Plus.AccountApi.getAccountName(mPlusClient),
							"oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/plus.profile.emails.read");

					// An empty token is reported as a failure. With no activity, neither outcome
					// is reported.
					if (!TextHelper.isEmpty(access_token)) {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Utils.closeDialog(mActivity, mConnectionProgressDialog);

									// Provider, state and token are all set before the callback,
									// so the listener reads a complete success.
									mState.setProvider(getProviderName());
									mState.setState(SocialAuthState.STATE_SUCCESS);
									mState.setToken(access_token);

									mSocialCallback.onLoginComplete();
								}
							});
						}
					} else if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Utils.closeDialog(mActivity, mConnectionProgressDialog);
								mState.setState(SocialAuthState.STATE_FAILED);
								mSocialCallback.onLoginComplete();
							}
						});
					}
				}

				@Override
				protected void onCancel() {
				}

				// A consent prompt starts the resolution activity. Its OK result reconnects, and
				// onConnected then queues a new job. Any other error fails the sign-in. Returning
				// false means this job itself is never retried.
				@Override
				protected boolean shouldReRunOnThrowable(Throwable throwable) {
					if (throwable instanceof UserRecoverableAuthException) {
						if (mActivity != null) {
							mActivity
									.startActivityForResult(
											((UserRecoverableAuthException) throwable).getIntent(),
											REQUEST_CODE_RESOLVE_ERR);
						}
					} else if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								reportFailure();
							}
						});
					}
					return false;
				}
			});

		} catch (Throwable e) {
			e.printStackTrace();
			Utils.closeDialog(mActivity, mConnectionProgressDialog);
			mState.setState(SocialAuthState.STATE_FAILED);
			mSocialCallback.onLoginComplete();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// The progress dialog stays open during the first resolution. A failure without a
		// resolution ends the sign-in.
		if (connectionResult != null && connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
				
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, the client simply tries to connect
				// again.
				mPlusClient.connect();
			}
		} else {
			reportFailure();
		}
		// A failure that arrives while an earlier one is still recorded closes the progress
		// dialog, even if a new resolution was just started.
		if (mConnectionResult != null) {
			Utils.closeDialog(mActivity, mConnectionProgressDialog);
		}
		
		mConnectionResult = connectionResult;
	}

	/** Closes the progress dialog and reports a failed sign-in. */
	private final void reportFailure() {
		Utils.closeDialog(mActivity, mConnectionProgressDialog);
		mState.setState(SocialAuthState.STATE_FAILED);
		mSocialCallback.onLoginComplete();
	}

	@Override
	protected String getProviderName() {
		return SocialAuthState.PROVIDER_GPLUS;
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
}
