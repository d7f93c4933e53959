/*
 * Lets the user write a first private message to a Companion passed in the launching Intent's
 * extras. The screen shows the companion's square photo as an avatar with a blurred main photo
 * behind it. Both the write button and the keyboard's send action call writeMessage, which posts
 * the text with the current user's access token through the application's request queue. A
 * successful reply posts NewDialogEvent on the EventBus and closes the screen.
 */
package ru.velronex.shobla.ui.activities;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import org.apache.http.HttpStatus;

import java.net.URLEncoder;
import java.util.HashMap;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.ui.TrackedActivity;
import ru.velronex.shobla.ui.utils.BlurUtil;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.events.NewDialogEvent;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class WriteToUserActivity  extends TrackedActivity implements View.OnClickListener {

    /**
     * Companion read from the extras in onCreate; initViews and writeMessage dereference it, so
     * the extra is required.
     */
    private Companion mUser;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_to_user);
        if (getIntent() != null && getIntent().getExtras().containsKey(Companion.class.getName()))
            mUser = (Companion) Companion.fromBundle(getIntent().getExtras(), Companion.class);
        initViews();
    }

    private final void initViews() {
        findViewById(R.id.activity_write_to_user_btn_back).setOnClickListener(this);
        final View btn = findViewById(R.id.activity_write_to_user_btn_write);
        btn.setOnClickListener(this);
        setProperBottomPadding((View)btn.getParent());
        if (mUser.photo != null) {
            final ImageView imageView  = (ImageView)findViewById(R.id.activity_write_to_user_avatar_rounded);
            // The square photo is displayed directly, while the main photo is first loaded as a
            // Bitmap and then passed with the big image view to BlurUtil.asyncDoBlurAndSetImage.
            ImageLoader.getInstance().displayImage(mUser.photo.square, imageView);
            final ImageView bigImageView = (ImageView)findViewById(R.id.activity_write_to_user_photo_big);
            ImageLoader.getInstance().loadImage(mUser.photo.main, new SimpleImageLoadingListener(){

                @Override
                public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                    BlurUtil.asyncDoBlurAndSetImage(bigImageView, loadedImage);
                }
            });
        }
        final EditText editText  = (EditText)findViewById(R.id.activity_write_to_user_edittext);
        editText.requestFocus();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The send action triggers a send only when some text has been entered; returning
                // false leaves the action unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND && v.getText().length() > 0)
                    writeMessage();
                return false;
            }
        });
    }

    private final void setProperBottomPadding(final View view) {
        // The themed getDrawable overload exists from Lollipop on; older versions use the
        // single-argument form.
        final int drawableHeigth = Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP ? getAppResources().getDrawable(R.drawable.main_message_on, getTheme()).getIntrinsicHeight() :
                getAppResources().getDrawable(R.drawable.main_message_on).getIntrinsicHeight();
        // Padding is the drawable's height plus twice padding_default_x2; for example, a 96px
        // drawable and a 24px dimension give 96 + 48 = 144px of bottom padding.
        final int padding = drawableHeigth + getAppResources().getDimensionPixelOffset(R.dimen.padding_default_x2) * 2;
        view.setPadding(0, 0, 0, padding);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_write_to_user_btn_back:
                onBackPressed();
                break;
            case R.id.activity_write_to_user_btn_write:
                writeMessage();
                break;
        }
    }

    private final void writeMessage() {
        final EditText editText  = (EditText)findViewById(R.id.activity_write_to_user_edittext);
        final String body = editText.getText().toString();

        // Nothing is sent when TextHelper.isEmpty rejects the body, so pressing the button on
        // empty input has no effect.
        if (!TextHelper.isEmpty(body)) {
            // The progress dialog is closed in the response callback whatever the outcome.
            final Dialog dialog = Utils.showProgressDialog(this);
            final User user = ShoblaApplication.getInstance().getCurrentUser();
            // The current user's access token is carried in the query string.
            final String url = "https://app-api.example/api/private_messages?access_token=" + user.access_token;
            final HashMap<String, String> params = new HashMap<>();
            // The body is URL-encoded before going into the form params, and the companion id is
            // sent as its decimal string.
            params.put("body", URLEncoder.encode(body));
            params.put("companion_id", mUser.id + "");
            final ShoblaRequest<BaseServerResponse> request = new ShoblaRequest<>(Request.Method.POST, url, params, new JacksonRequestListener<BaseServerResponse>() {
                @Override
                public void onResponse(BaseServerResponse response, int statusCode, VolleyError error) {
                    Utils.closeDialog(WriteToUserActivity.this, dialog);

                    // Only an HTTP 200 whose body has success set notifies subscribers and
                    // finishes; any other result just closes the progress dialog and keeps the
                    // typed text for another try.
                    if (HttpStatus.SC_OK == statusCode) {
                        if (response != null && response.success) {
                            EventBus.getDefault().post(new NewDialogEvent());
                            finish();
                        }
                    }
                }

                @Override
                public JavaType getReturnType() {
                    // Tells the Jackson listener to parse the reply as BaseServerResponse.
                    return SimpleType.construct(BaseServerResponse.class);
                }
            });
            // The request runs asynchronously, and its reply arrives in onResponse above.
            ShoblaApplication.getInstance().addToRequestQueue(request);
        }
    }

    @Override
    public String getTitleForAnalytics() {
        // The screen name reported to analytics comes from a string resource.
        return getAppResources().getString(R.string.analytics_screen_first_write);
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
