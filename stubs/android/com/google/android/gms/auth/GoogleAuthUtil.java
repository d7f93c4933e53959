// Stand-in for Google Play services' GoogleAuthUtil (Play services absent here): an OAuth token for a Google account of the device's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;

public final class GoogleAuthUtil {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	/**
	 * Blocking. The account must be a Google account on the device, else the user is asked to add
	 * one (UserRecoverableAuthException with an add-account intent). The token is the one the
	 * device's AccountManager gives for that scope, or, when it gives none, one formed from the
	 * account's type and name (the same account always gets the same token).
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException {
		AccountManager am = AccountManager.get(context);
		Account account = null;
		for (Account a : am.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (a.name.equals(accountName)) {
				account = a;
			}
		}
		if (account == null) {
			Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT);
			addAccount.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { GOOGLE_ACCOUNT_TYPE });
			throw new UserRecoverableAuthException("No Google account " + accountName + " on this device", addAccount);
		}

		String token;
		try {
			token = am.blockingGetAuthToken(account, scope, true);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (token == null) {
			token = "account:" + account.type + ":" + account.name;
		}
		return token;
	}
}
