/*
 * Login screen that loads an OAuth token-flow page and watches every address the WebView visits,
 * whether through either shouldOverrideUrlLoading, onPageStarted or onReceivedError. Each address
 * goes through handleUrl, which pulls access_token from the query or fragment with findParam and
 * ends the screen once, with the token or with a cancel. Subclasses change only getAuthUrl and
 * getRedirectUri and reuse the whole watching logic.
 */
package ru.velronex.shobla.ui.activities.auth;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ui.BaseActivity;
import ru.velronex.shobla.ui.utils.socialauth.BaseSocialAuth;

/**
 * Opens the provider's OAuth page (token flow) in a WebView. A page address carrying access_token
 * ends the screen with RESULT_OK and the token under BaseSocialAuth.KEY_TOKEN; the redirect with
 * an error, a failed page or back end it with RESULT_CANCELED.
 */
public class InstagrammLoginActivity extends BaseActivity {

    private static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    private static final String REDIRECT_URI = "http://localhost/instagram";
    /**
     * Parameter name looked for in every visited address.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_login);
        final WebView webView = (WebView) findViewById(R.id.activity_social_login_webview);
        // The provider's login page needs JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return handleUrl(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // The newer overload gives the same address to the same check.
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Also checked when a page starts, so a token address is caught even if it never
                // passed through shouldOverrideUrlLoading.
                if (!handleUrl(url))
                    super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // The failing address is checked first, so a redirect that cannot load still
                // delivers its token; any other failure cancels.
                if (!handleUrl(failingUrl))
                    finishWithToken(null);
            }
        });
        webView.loadUrl(getAuthUrl());
    }

    protected String getAuthUrl() {
        // The redirect address is encoded because it holds ':' and '/' and sits inside the query.
        return "https://api.instagram.com/oauth/authorize/?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(getRedirectUri()) + "&response_type=token";
    }

    /**
     * Matched as a prefix in handleUrl, so any address under it ends the screen.
     */
    protected String getRedirectUri() {
        return REDIRECT_URI;
    }

    /**
     * Returns true when the address ends the screen (or it has already ended), so the WebView does
     * not load it and the first result stays.
     */
    private boolean handleUrl(final String url) {
        // Once finishing, every later address is swallowed, so a second callback cannot overwrite
        // the first result.
        if (isFinishing())
            return true;
        if (url == null)
            return false;
        // The token is checked before the redirect prefix, so a redirect that carries a token ends
        // with RESULT_OK, not a cancel.
        final String token = findParam(url, KEY_ACCESS_TOKEN);
        if (token != null) {
            finishWithToken(token);
            return true;
        }
        // Reaching the redirect without a token, e.g. with an error parameter, ends with a cancel.
        if (url.startsWith(getRedirectUri())) {
            finishWithToken(null);
            return true;
        }
        return false;
    }

    private void finishWithToken(final String token) {
        if (token != null)
            setResult(RESULT_OK, new Intent().putExtra(BaseSocialAuth.KEY_TOKEN, token));
        else
            setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Looks for name=value in the query and in the fragment, e.g. "...#access_token=abc&expires_in=0".
     */
    private static String findParam(final String url, final String name) {
        for (final String part : url.split("[?#&]")) {
            if (part.startsWith(name + "="))
                return Uri.decode(part.substring(name.length() + 1));
        }
        // Null when no part carries the name, and handleUrl then lets the page load.
        return null;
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
