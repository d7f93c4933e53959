/*
 * Shows another user's profile: it loads that user's record by id, fills in name, age, about text
 * and a geocoded city, and loads the user's photos into a vertical list. The id comes from the
 * fragment arguments, either a Post's user_id or a Companion's id. The loaded Companion is kept in
 * mUser and saved to instance state, so a recreated view with the same id is filled without a new
 * request. The send button looks for an existing dialog with this user and opens either the chat
 * or the write-message screen. onDestroy unregisters the geocode listener and nulls the fields, so
 * late network callbacks skip their UI work.
 */
package ru.velronex.shobla.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.Post;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.model.serverresponse.impl.DialogsServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.UserPhotoItemServerResponse;
import ru.velronex.shobla.ui.TrackedFragment;
import ru.velronex.shobla.ui.activities.ChatContainerActivity;
import ru.velronex.shobla.ui.activities.WriteToUserActivity;
import ru.velronex.shobla.ui.utils.adapters.viewpager.VerticalPhotoAdapter;
import ru.velronex.shobla.utils.LocationHelper;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class AnotherUserProfileFragment extends TrackedFragment
{
    /**
     * Separator between name and age: name "Ann" with age "25" becomes "<b>Ann</b>, 25".
     */
    private static final String DOT = ", ";
    private static final String BOLD_START = "<b>";
    private static final String BOLD_END = "</b>";

    private View mContent;
    private View mEmpty;
    private View mLoader;
    private TextView mLocationTextView;
    private Companion mUser;
    private ListView mPager;
    private VerticalPhotoAdapter mPagerAdapter;
    private View mAnimatedView;
    /**
     * LocationHelper calls this with a request id and the resolved text. A result is shown only
     * when canGeocodeForUserWithId accepts that id for the current mUser.id, and it is set on the
     * city view from the UI thread.
     */
    private LocationHelper.GeocodeCompleteListener mGeocodeListener = new LocationHelper.GeocodeCompleteListener()
    {
        @Override
        public void onGeocodeComplete(final long id, final String geocodeResult)
        {
            if (mUser != null)
            {
                if (LocationHelper.canGeocodeForUserWithId(id,mUser.id))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLocationTextView != null)
                            {
                                mLocationTextView.setText(geocodeResult);
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_another_user_profile,null,true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mContent = view.findViewById(R.id.fragment_another_user_profile_content);
        mLoader = view.findViewById(R.id.fragment_another_user_profile_loader);
        mEmpty = view.findViewById(R.id.fragment_another_user_profile_internet);

        mEmpty.setOnClickListener(this);
        View sendMessageButton = view.findViewById(R.id.fragment_another_user_send_message);

        // Inside ChatContainerActivity the send button is hidden and gets no listener. Elsewhere
        // it is wired to onClick, and its parent gets bottom padding sized from the message icon.
        if (getActivity() instanceof ChatContainerActivity)
        {
            sendMessageButton.setVisibility(View.GONE);
        }
        else
        {
            sendMessageButton.setOnClickListener(this);
            setProperBottomPadding( (View)sendMessageButton.getParent() );
        }
        // initPager must run before loadUserImages, because the photo callback uses mPager and
        // mPagerAdapter.
        initPager();

        // The saved Companion is reused only when its id matches the id in the current arguments;
        // otherwise the record is fetched again. Photos are always requested, whichever path is
        // taken.
        if ( (savedInstanceState != null)
                && savedInstanceState.containsKey(Companion.class.getName()) )
        {
            mUser = (Companion) Companion.fromBundle(savedInstanceState,Companion.class);
            if (mUser.id == getUserId())
            {
                updateViewsFromUser(view, mUser);
            }
            else
            {
                loadData();
            }
        }
        else
        {
            loadData();
        }
        loadUserImages();
    }

    /**
     * Bottom padding is the icon's intrinsic height plus twice padding_default_x2. For example, a
     * 48px icon with a 16px dimen gives 48 + 2 × 16 = 80px of room below the parent's content.
     */
    private final void setProperBottomPadding(View view)
    {
        int drawableHeigth;
        // On API 21 and later the theme-aware getDrawable overload is used; older versions use the
        // single-argument one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawableHeigth = getAppResources().getDrawable(R.drawable.main_message_on, getActivity().getTheme()).getIntrinsicHeight();
        }
        else
        {
            drawableHeigth = getAppResources().getDrawable(R.drawable.main_message_on).getIntrinsicHeight();
        }
        int sideAppearanceHeigth = getAppResources().getDimensionPixelOffset(R.dimen.padding_default_x2);
        int bottomPadding = drawableHeigth + 2 * sideAppearanceHeigth;
        view.setPadding(0, 0, 0, bottomPadding);
    }

    private final void initPager()
    {
        mPager = (ListView) getView().findViewById(R.id.fragment_another_user_profile_viewpager);
        mPagerAdapter = new VerticalPhotoAdapter();
        mAnimatedView = getView().findViewById(R.id.fragment_another_user_profile_anim);
    }

    /**
     * Shows the loader and hides the content and error views, then GETs the user record. A reply
     * counts as valid only if it is non-null with id > 0; anything else shows the error view, and
     * tapping it retries through onClick. UI work is posted through the views, and the null checks
     * skip it once onDestroy has cleared the fields.
     */
    private final void loadData()
    {
        mLoader.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.INVISIBLE);
        mEmpty.setVisibility(View.INVISIBLE);
        User user = ShoblaApplication.getInstance().getCurrentUser();
        String url = String.format("https://api.example/api/users/%d", getUserId()) + "?access_token=" + user.access_token;
        ShoblaRequest<Companion> userRequest = new ShoblaRequest<>(Method.GET, url, new JacksonRequestListener<Companion>()
        {

            @Override
            public JavaType getReturnType()
            {
                return SimpleType.construct(Companion.class);
            }

            @Override
            public void onResponse(final Companion response, int statusCode, VolleyError error)
            {
                if ( (response != null) && (response.id > 0) )
                {
                    if (mContent != null)
                    {
                        mContent.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // mUser is set here from a copy of the response, and otherwise
                                // only from saved state. Until a load succeeds, the send button
                                // and onSaveInstanceState have nothing to act on.
                                mUser = new Companion(response);
                                updateViewsFromUser(mContent, response);
                            }
                        });
                    }
                }
                else
                {
                    if (mEmpty != null)
                    {
                        mEmpty.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                if (mContent != null)
                                {
                                    mContent.setVisibility(View.INVISIBLE);
                                }

                                if (mLoader != null)
                                {
                                    mLoader.setVisibility(View.INVISIBLE);
                                }

                                if (mEmpty != null)
                                {
                                    mEmpty.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        });
        ShoblaApplication.getInstance().addToRequestQueue(userRequest);
    }

    /**
     * A Post under its class-name key takes precedence; otherwise the arguments must hold a
     * Companion. Each call reads the arguments Bundle again.
     */
    private final long getUserId()
    {
        long result;
        if (getArguments().containsKey(Post.class.getName()))
        {
            Post post = (Post) Post.fromBundle(getArguments(), Post.class);
            result = post.user_id;
        }
        else
        {
            Companion user = (Companion) Companion.fromBundle(getArguments(), Companion.class);
            result = user.id;
        }
        return result;
    }

    /**
     * Switches from loader or error to content and fills the texts. The name is HTML-encoded
     * before it is wrapped in bold, so markup in the name is shown as plain text. String.valueOf
     * turns a null name into "null".
     */
    private final void updateViewsFromUser(View view, Companion user)
    {
        if (view != null)
        {
            if (mLoader != null)
            {
                mLoader.setVisibility(View.INVISIBLE);
            }
            if (mEmpty != null)
            {
                mEmpty.setVisibility(View.INVISIBLE);
            }
            if (mContent != null)
            {
                mContent.setVisibility(View.VISIBLE);
                TextView about = (TextView) view.findViewById(R.id.fragment_another_user_profile_about);
                about.setText(user.about);

                String age;
                if (TextHelper.isEmpty(user.age))
                {
                    age = "";
                }
                else
                {
                    age = DOT + user.age;
                }
                // Example: name "Ann & Bo" with age "30" gives "<b>Ann &amp; Bo</b>, 30"; an empty
                // age adds nothing after the bold name.
                String name = BOLD_START + TextUtils.htmlEncode(String.valueOf(user.name)) + BOLD_END + age;
                TextView nameView = (TextView) view.findViewById(R.id.fragment_another_user_profile_name);
                nameView.setText(Html.fromHtml(name));

                // The listener and the city view are set before geocodeLocation is called, so a
                // result for user.id has a registered listener and a target view. The listener is
                // added on every fill.
                ShoblaApplication.getInstance().getLocationHelper().addGeocodeListener(mGeocodeListener);
                mLocationTextView = ((TextView) view.findViewById(R.id.fragment_another_user_profile_city));
                ShoblaApplication.getInstance().getLocationHelper().geocodeLocation(user.id, user.latitude, user.longitude);
            }
        }
    }

    /**
     * Requests the photos filtered by this user's id. A non-empty result makes the list visible
     * and sets the adapter; an empty or null result hides the list.
     */
    private final void loadUserImages()
    {
        User authorizedUser = ShoblaApplication.getInstance().getCurrentUser();
        String url = String.format("https://api.example/api/photos?by_user_id=%d", getUserId()) + "&access_token=" + authorizedUser.access_token;

        IRestModel request = new UserPhotoItemServerResponse();
        request.requestData(url, null, new IResponseCallback()
        {

            @Override
            public void onResponse(IRestModel response, int status, VolleyError error)
            {
                if ( (response != null)
                        && (((UserPhotoItemServerResponse) response).size() > 0)
                        )
                {
                    if ( (mPager != null) && (mPagerAdapter != null) )
                    {
                        mPager.setVisibility(View.VISIBLE);
                        mPagerAdapter.setPhotos((UserPhotoItemServerResponse) response);
                        mPager.setAdapter(mPagerAdapter);
                    }
                }
                else
                {
                    if (mPager != null)
                    {
                        mPager.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * The error view retries the profile load. The send button passes mUser, which
     * checkAlreadyHasChat ignores while it is still null, before a load succeeds.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fragment_another_user_profile_internet:
            {
                loadData();
            }
            break;
            case R.id.fragment_another_user_send_message:
            {
                checkAlreadyHasChat(mUser);
            }
            break;
        }
    }

    /**
     * Shows a progress dialog and fetches all of the current user's dialogs. The progress dialog
     * is closed first on every reply, including failures. The callback then reads mUser rather
     * than the companion argument, and opens either the existing chat or the write screen.
     */
    private final void checkAlreadyHasChat(Companion companion)
    {
        if (companion != null)
        {
            final Dialog dialog = Utils.showProgressDialog(getActivity());
            User user = ShoblaApplication.getInstance().getCurrentUser();
            String url = "https://api.example/api/private_messages/companions?access_token=" + user.access_token;
            IRestModel request = new DialogsServerResponse();
            request.requestData(url, null, new IResponseCallback()
            {

                @Override
                public void onResponse(IRestModel response, int status, VolleyError error)
                {
                    Utils.closeDialog(getActivity(), dialog);
                    // mUser is null once the screen was closed before the answer.
                    if (mUser == null)
                    {
                        return;
                    }
                    ru.velronex.shobla.model.Dialog dialogModel = getDialogWithUser((DialogsServerResponse) response, mUser);
                    if (dialogModel != null)
                    {
                        openChat(dialogModel);
                    }
                    else
                    {
                        writeMessageToUser();
                    }
                }
            });

        }
    }

    /**
     * A linear scan where the first dialog whose companion_id equals user.id wins. A null response
     * yields null, so a failed request leads to writeMessageToUser.
     */
    private final ru.velronex.shobla.model.Dialog getDialogWithUser(DialogsServerResponse response, Companion user)
    {
        if (response != null)
        {
            for (ru.velronex.shobla.model.Dialog dialog : response)
            {
                if (dialog.companion_id == user.id)
                {
                    return dialog;
                }
            }
        }
        return null;
    }

    /**
     * The dialog's own bundle becomes the chat activity's extras.
     */
    private final void openChat(ru.velronex.shobla.model.Dialog dialog)
    {
        Intent chatIntent = new Intent(getActivity(), ChatContainerActivity.class);
        chatIntent.putExtras(dialog.toBundle());
        startActivity(chatIntent);
    }

    /**
     * Passes the loaded Companion's bundle to the write screen; it does nothing when mUser is
     * null.
     */
    private final void writeMessageToUser()
    {
        if (mUser != null)
        {
            Intent writeMessageIntent = new Intent(getActivity(), WriteToUserActivity.class);
            writeMessageIntent.putExtras(mUser.toBundle());
            startActivity(writeMessageIntent);
        }
    }

    /**
     * onViewCreated looks for Companion.class.getName() in this bundle to decide whether to skip
     * the reload.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mUser != null)
        {
            outState.putAll(mUser.toBundle());
        }
    }

    /**
     * Unregisters the geocode listener from the shared LocationHelper. Nulling the fields makes
     * the pending callbacks' null checks skip their UI updates, and makes the chat callback return
     * early.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ShoblaApplication.getInstance().getLocationHelper().removeGeocodeListener(mGeocodeListener);
        mEmpty = null;
        mContent = null;
        mLoader = null;
        mUser = null;
        mPager = null;
        mPagerAdapter = null;
        mAnimatedView = null;
    }

    /**
     * The analytics screen name comes from a string resource.
     */
    @Override
    public String getTitleForAnalytics()
    {
        return getAppResources().getString(R.string.analytics_screen_profile_another);
    }
}
