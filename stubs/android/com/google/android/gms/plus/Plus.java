// Stand-in for Google Play services' Plus (Play services absent here): the Google+ API token, its scopes, and the device's Google account name.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	private Plus() {
	}

	public static final class AccountApi {

		private AccountApi() {
		}

		/** The first Google account (type "com.google") of the device's AccountManager, or null when there is none. */
		public static String getAccountName(GoogleApiClient client) {
			Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
			return accounts.length > 0 ? accounts[0].name : null;
		}
	}
}
