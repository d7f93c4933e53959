/*
 * Shows the signed-in user's profile: name and about text from the current user, a city name from
 * geocoding, and a list of the user's photos fetched from the backend. onViewCreated registers
 * with EventBus and with the location helper, then starts the last-location geocode, the profile
 * request and the photo request. Their results come back later through the geocode listener,
 * UserProfileReceivedEvent and the photo response callback. onDestroy unregisters both and nulls
 * the view fields, which every late callback checks before use.
 */
package ru.velronex.shobla.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.model.serverresponse.impl.UserPhotoItemServerResponse;
import ru.velronex.shobla.ui.TrackedFragment;
import ru.velronex.shobla.ui.utils.adapters.viewpager.VerticalPhotoAdapter;
import ru.velronex.shobla.utils.LocationHelper;
import ru.velronex.shobla.utils.events.UserPhotoChangedEvent;
import ru.velronex.shobla.utils.events.UserProfileReceivedEvent;

public class ProfileFragment extends TrackedFragment {

    /**
     * The text update is handed to runOnUiThread because a TextView may only be changed on the UI
     * thread. The null check drops a result that arrives after onDestroy cleared the field.
     */
    private LocationHelper.GeocodeCompleteListener mGeocodeListener = new LocationHelper.GeocodeCompleteListener() {
        @Override
        public void onGeocodeComplete(long id, final String locationName) {
            if (LocationHelper.canGeocodeForMe(id)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLocationTextView != null) {
                            mLocationTextView.setText(locationName);
                        }
                    }
                });
            }
        }
    };

    private TextView mLocationTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With a null root, LayoutInflater ignores the attach flag and returns the inflated layout
        // itself, unattached.
        return inflater.inflate(R.layout.fragment_profile, null, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration and the listener come before the requests below, so a reply that arrives
        // quickly is not missed.
        EventBus.getDefault().register(this);
        ShoblaApplication.getInstance().getLocationHelper().addGeocodeListener(mGeocodeListener);
        mLocationTextView = (TextView) view.findViewById(R.id.fragment_profile_city);
        // mLocationTextView is assigned first, so the geocode result has a target when it arrives.
        ShoblaApplication.getInstance().getLocationHelper().geocodeLastLocation();

        // Must run before loadUserImages, which calls setAdapter on mPager.
        initPager();
        final View btn = view.findViewById(R.id.fragment_profile_edit);
        btn.setOnClickListener(this);
        setProperBottomPadding((View) btn.getParent());
        updateViewsFromUser(view);

        ShoblaApplication.getInstance().requestUserProfile();

        loadUserImages();
    }

    private ListView mPager;
    private VerticalPhotoAdapter mPagerAdapter;
    private View mAnimatedView;

    /**
     * The adapter is created here but attached only once photos arrive in loadUserImages.
     */
    private final void initPager() {
        mPager = (ListView) getView().findViewById(R.id.fragment_profile_viewpager);
        mPagerAdapter = new VerticalPhotoAdapter();
        mAnimatedView = getView().findViewById(R.id.fragment_profile_animated_view);
    }

    /**
     * Bottom padding is the drawable's intrinsic height plus twice padding_default_x2, e.g. 48 px
     * + 2 × 16 px = 80 px. The themed getDrawable overload exists only from Lollipop on.
     */
    private final void setProperBottomPadding(View view) {
        final int drawableHeigth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHeigth = getAppResources().getDrawable(R.drawable.main_message_on, getActivity().getTheme()).getIntrinsicHeight();
        } else {
            drawableHeigth = getAppResources().getDrawable(R.drawable.main_message_on).getIntrinsicHeight();
        }
        final int padding = drawableHeigth + getAppResources().getDimensionPixelOffset(R.dimen.padding_default_x2) * 2;
        view.setPadding(0, 0, 0, padding);
    }

    /**
     * The view can be null when the profile event arrives after the view is gone, so the update is
     * skipped then.
     */
    private final void updateViewsFromUser(View view) {
        if (view != null) {
            final User user = ShoblaApplication.getInstance().getCurrentUser();
            final TextView textView = (TextView) view.findViewById(R.id.fragment_profile_about);
            textView.setText(user.about);
            final TextView nameTextView = (TextView) view.findViewById(R.id.fragment_profile_name);
            nameTextView.setText(user.name);
        }
    }

    /**
     * The old adapter is detached first, so stale photos do not stay on screen while the new
     * request runs. The query carries the user id and access token.
     */
    private final void loadUserImages() {
        mPager.setAdapter(null);
        final User user = ShoblaApplication.getInstance().getCurrentUser();
        String url = String.format("https://backend.example/api/photos?by_user_id=%d", user.id);
        url = url + "&access_token=" + user.access_token;
        final UserPhotoItemServerResponse request = new UserPhotoItemServerResponse();
        request.requestData(url, null, new IResponseCallback() {
            @Override
            public void onResponse(IRestModel data, int statusCode, VolleyError error) {
                // Only a non-empty response changes the list. A failed response (null data) or one
                // with zero photos leaves the list with no adapter. The null checks cover a reply
                // arriving after onDestroy.
                if (data != null) {
                    if (((UserPhotoItemServerResponse) data).size() > 0) {
                        if (mPager != null && mPagerAdapter != null) {
                            mPager.setVisibility(View.VISIBLE);
                            mPagerAdapter.setPhotos((UserPhotoItemServerResponse) data);
                            mPager.setAdapter(mPagerAdapter);
                        } else if (mPager != null) {
                            mPager.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_profile_edit:
                goToProfileEdit();
                break;
        }
    }

    /**
     * The false argument is passed straight to showFragment.
     */
    private final void goToProfileEdit() {
        showFragment(ProfileEditFragment.class.getName(),false);
    }

    /**
     * EventBus finds handlers reflectively by the onEvent name and parameter type, hence the
     * unused-warning suppression.
     */
    @SuppressWarnings("unused")
    public final void onEvent(UserProfileReceivedEvent event) {
        updateViewsFromUser(getView());
    }

    @SuppressWarnings("unused")
    public final void onEvent(UserPhotoChangedEvent event) {
        loadUserImages();
    }

    /**
     * Unregistering stops further events and geocode callbacks, and the nulled fields make any
     * callback already in flight skip its work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ShoblaApplication.getInstance().getLocationHelper().removeGeocodeListener(mGeocodeListener);
        mGeocodeListener = null;
        mLocationTextView = null;
        mPager = null;
        mPagerAdapter = null;
        mAnimatedView = null;
    }

    @Override
    public String getTitleForAnalytics() {
        return getAppResources().getString(R.string.analytics_screen_profile_my);
    }
}
