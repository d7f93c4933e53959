/*
 * Entry screen that either skips straight to the main screen for a stored user or drives one
 * sign-in at a time through mAuth. A button click creates the provider's BaseSocialAuth and, when
 * the agreement is still unaccepted, runs AgreementActivity first; onActivityResult then starts
 * the sign-in or drops it. The provider reports back through onLoginComplete, whose token is
 * POSTed to the server, and a valid server user is stored before the main screen opens. Lifecycle
 * calls, saved state and other activity results are all forwarded to mAuth, so a sign-in survives
 * recreation.
 */
package ru.velronex.shobla.ui.activities.auth;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;

import java.util.HashMap;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.TrackedActivity;
import ru.velronex.shobla.ui.activities.FragmentManagerActivity;
import ru.velronex.shobla.ui.utils.socialauth.BaseSocialAuth;
import ru.velronex.shobla.ui.utils.socialauth.GooglePlusAuth;
import ru.velronex.shobla.ui.utils.socialauth.InstagrammAuth;
import ru.velronex.shobla.ui.utils.socialauth.SocialAuthState;
import ru.velronex.shobla.ui.utils.socialauth.TwitterAuth;
import ru.velronex.shobla.ui.utils.socialauth.VkontakteAuth;
import ru.velronex.shobla.utils.AgreeController;
import ru.velronex.shobla.utils.Constants;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.internet.BackgroundService;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/**
 * Launcher. A stored user goes straight on to FragmentManagerActivity. Otherwise one of four
 * social sign-ins runs (after the agreement, when it is not yet accepted), its result is exchanged
 * for the server's user and token, and the user is stored.
 */
public class AuthActivity extends TrackedActivity implements View.OnClickListener,
        BaseSocialAuth.SocialLoginState {

    /**
     * Bundle key for the running sign-in's class name, which restoreAuth uses to rebuild the same
     * subclass.
     */
    private static final String KEY_AUTH_CLASS = "social_auth_class";

    /**
     * The running sign-in. Lifecycle calls and activity results are forwarded to it, and it is
     * rebuilt from the saved state after recreation.
     */
    private BaseSocialAuth mAuth;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves no layout and no mAuth; finish() in openMainScreen closes this
        // screen at once.
        if (ShoblaApplication.getInstance().isAuthorized()) {
            openMainScreen();
            return;
        }
        setContentView(R.layout.activity_auth);
        findViewById(R.id.activity_auth_btn_vk).setOnClickListener(this);
        findViewById(R.id.activity_auth_btn_instagram).setOnClickListener(this);
        findViewById(R.id.activity_auth_btn_twitter).setOnClickListener(this);
        findViewById(R.id.activity_auth_btn_gplus).setOnClickListener(this);
        // The key is present only if a sign-in was running when the state was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_AUTH_CLASS))
            restoreAuth(savedInstanceState);
    }

    /**
     * Each subclass has a Bundle constructor for this. A restored instance gets this activity and
     * callback before onCreate.
     */
    private void restoreAuth(final Bundle state) {
        try {
            // Any failure (unknown class, no Bundle constructor, failed cast) is caught below and
            // leaves no sign-in, so the user must tap a button again.
            mAuth = (BaseSocialAuth) Class.forName(state.getString(KEY_AUTH_CLASS))
                    .getConstructor(Bundle.class).newInstance(state);
            mAuth.setActivity(this);
            mAuth.setCallback(this);
            // A restored sign-in gets the saved bundle, while a freshly created one gets null.
            mAuth.onCreate(state);
        } catch (final Exception e) {
            e.printStackTrace();
            // Clears a half-built instance so later callbacks skip it.
            mAuth = null;
        }
    }

    @Override
    public void onClick(final View v) {
        // Destroys any earlier sign-in so only one is ever live; an unknown id then returns with
        // mAuth null.
        releaseAuth();
        switch (v.getId()) {
            case R.id.activity_auth_btn_vk:
                mAuth = new VkontakteAuth(this, this);
                break;
            case R.id.activity_auth_btn_instagram:
                mAuth = new InstagrammAuth(this, this);
                break;
            case R.id.activity_auth_btn_twitter:
                mAuth = new TwitterAuth(this, this);
                break;
            case R.id.activity_auth_btn_gplus:
                mAuth = new GooglePlusAuth(this, this);
                break;
            default:
                return;
        }
        mAuth.onCreate(null);
        // The chosen sign-in waits for the agreement's result in onActivityResult.
        if (AgreeController.wasAlreadyConfirmed())
            mAuth.startAuthorization();
        else
            AgreeController.showAgreement(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The agreement result is consumed here and never forwarded; every other request code goes
        // to the sign-in, e.g. the provider login screen's token.
        if (requestCode == Constants.REQUEST_CODE_AGREE) {
            // mAuth can be null here if restoration failed; then the agreement is not recorded and
            // nothing starts.
            if (resultCode == RESULT_OK && mAuth != null) {
                // Recorded so the next sign-in skips the agreement.
                AgreeController.agree();
                mAuth.startAuthorization();
            } else
                releaseAuth();
        } else if (mAuth != null)
            mAuth.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoginComplete() {
        // The state is read before releaseAuth, which destroys the sign-in and clears mAuth.
        final SocialAuthState state = mAuth.getState();
        releaseAuth();
        if (SocialAuthState.STATE_SUCCESS.equals(state.getState()))
            signIn(state);
        else
            Utils.showError(this, getString(R.string.auth_error_social));
    }

    /**
     * Exchanges the provider's token (and Twitter's secret) for the server's user.
     */
    private void signIn(final SocialAuthState state) {
        final Dialog dialog = Utils.showProgressDialog(this);
        final HashMap<String, String> params = new HashMap<>();
        params.put(SocialAuthState.KEY_PROVIDER, state.getProvider());
        params.put(SocialAuthState.KEY_TOKEN, state.getToken());
        // The secret parameter is always sent; providers without one send empty text.
        params.put(SocialAuthState.KEY_TWITTER_SECRET,
                state.getTokenSecret() != null ? state.getTokenSecret() : TextHelper.TEXT_EMPTY);
        final ShoblaRequest<User> request = new ShoblaRequest<>(Request.Method.POST, BackgroundService.API_AUTH, params, new JacksonRequestListener<User>() {
            @Override
            public void onResponse(final User user, final int statusCode, final VolleyError error) {
                // The dialog is closed first on every response, good or failed.
                Utils.closeDialog(AuthActivity.this, dialog);
                // A user counts only with a positive id, a non-empty token and setUser returning
                // true; anything else shows the server error and the user stays on this screen.
                if (user != null && user.id > 0 && !TextHelper.isEmpty(user.access_token)
                        && ShoblaApplication.getInstance().setUser(user)) {
                    // A server user without a name has not filled in the first profile yet.
                    ShoblaApplication.getInstance().setFirstLaunch(TextHelper.isEmpty(user.name));
                    openMainScreen();
                } else
                    Utils.showError(AuthActivity.this, getString(R.string.auth_error_server));
            }

            @Override
            public JavaType getReturnType() {
                // Tells the Jackson listener to parse the response body into a User.
                return SimpleType.construct(User.class);
            }
        });
        // The request runs on the application's queue; the answer comes back through the listener
        // above.
        ShoblaApplication.getInstance().addToRequestQueue(request);
    }

    private void openMainScreen() {
        startActivity(new Intent(this, FragmentManagerActivity.class));
        // Finishing removes this screen, so back from the main screen does not return to sign-in.
        finish();
    }

    private void releaseAuth() {
        if (mAuth != null) {
            mAuth.onDestroy();
            mAuth = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAuth != null)
            mAuth.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAuth != null)
            mAuth.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAuth != null) {
            // The class name is stored in the same bundle as the sign-in's own state, which
            // restoreAuth passes to the constructor.
            outState.putString(KEY_AUTH_CLASS, mAuth.getClass().getName());
            mAuth.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // mAuth is not cleared here because the activity is going away.
        if (mAuth != null)
            mAuth.onDestroy();
        super.onDestroy();
    }

    @Override
    public String getTitleForAnalytics() {
        return getAppResources().getString(R.string.auth_analytics_screen);
    }

    @Override
    protected int getPhoneOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected int getTabletOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
