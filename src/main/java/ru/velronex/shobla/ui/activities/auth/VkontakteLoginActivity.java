package ru.velronex.shobla.ui.activities.auth;

import android.net.Uri;

/**
 * The VK OAuth page (token flow); the token comes back in the fragment of the blank.html redirect.
 */
public class VkontakteLoginActivity extends InstagrammLoginActivity {

    private static final String CLIENT_ID = "YOUR_VK_APP_ID";
    private static final String REDIRECT_URI = "https://oauth.vk.com/blank.html";

    @Override
    protected String getAuthUrl() {
        return "https://oauth.vk.com/authorize?client_id=" + CLIENT_ID + "&display=mobile"
                + "&redirect_uri=" + Uri.encode(getRedirectUri()) + "&response_type=token&v=5.37";
    }

    @Override
    protected String getRedirectUri() {
        return REDIRECT_URI;
    }
}
