/*
 * A portrait-only screen with one accept button: a tap on it records RESULT_OK and closes the
 * activity, so the caller learns of acceptance in its onActivityResult.
 */
package ru.velronex.shobla.ui.activities.auth;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ui.BaseActivity;

/**
 * Shows the user agreement. Accepting returns RESULT_OK to AgreeController's caller; back returns
 * RESULT_CANCELED.
 */
public class AgreementActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // Only the accept button is wired; any other way out keeps Activity's default
        // RESULT_CANCELED.
        findViewById(R.id.activity_agreement_btn_accept).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.activity_agreement_btn_accept:
                // The result must be set before finish() for the caller to receive it.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected int getPhoneOrientation() {
        // Phones and tablets are both locked to portrait.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected int getTabletOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
