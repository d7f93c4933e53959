/*
 * Reuses the Instagram flow's result handling, empty state saving and request code, and changes
 * only the login activity it launches and the provider name it writes on success.
 */
package ru.velronex.shobla.ui.utils.socialauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.velronex.shobla.ui.activities.auth.VkontakteLoginActivity;

public class VkontakteAuth extends InstagrammAuth {

	public VkontakteAuth(Activity act, SocialLoginState st) {
		super(act, st);
	}

	public VkontakteAuth(Bundle source) {
		super(source);
	}

	@Override
	protected String getProviderName() {
		return SocialAuthState.PROVIDER_VK;
	}

	@Override
	public void startAuthorization() {
		Intent i = new Intent(mActivity, VkontakteLoginActivity.class);
		mActivity.startActivityForResult(i, BaseSocialAuth.REQUEST_SOCIAL_LOGIN);
	}
}
