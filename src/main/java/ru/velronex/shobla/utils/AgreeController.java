/*
 * Launches the agreement screen for a result under request code 100, and answers whether agreement
 * was already confirmed, which the code always answers true.
 */
package ru.velronex.shobla.utils;

import android.app.Activity;
import android.content.Intent;

import ru.velronex.shobla.ui.activities.auth.AgreementActivity;

public class AgreeController {

    private final static int AGREE_REUEST_CODE = 100;

    public final static void showAgreement(Activity activity) {
        Intent i = new Intent(activity, AgreementActivity.class);
        // The calling activity gets the outcome in its onActivityResult under code 100.
        activity.startActivityForResult(i, AGREE_REUEST_CODE);
    }

    public final static boolean wasAlreadyConfirmed() {
        return true;
    }

    public static final void agree() {
    }
}
