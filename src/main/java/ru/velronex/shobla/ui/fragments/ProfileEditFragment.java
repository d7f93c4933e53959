/*
 * Edits the signed-in user's name, about text and age, along with a profile photo block, and saves
 * them with a PUT to the user's record. onViewCreated sizes and restores the photo block first. It
 * then fills the fields from the cached current user on a fresh start, or from the saved bundle
 * after recreation. The bundle keys are the same strings as the request parameters, which ties
 * onSaveInstanceState, initViewsFromState, saveProfile and updateLocalProfile together. On a 204
 * reply the cached user gets the sent values, a profile event is posted and the screen goes back;
 * the logout button hands off to the application.
 */
package ru.velronex.shobla.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.ui.TrackedFragment;
import ru.velronex.shobla.ui.views.AgeSelectorView;
import ru.velronex.shobla.ui.views.ProfilePhotoView;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.events.UserPhotoChangedEvent;
import ru.velronex.shobla.utils.events.UserProfileReceivedEvent;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class ProfileEditFragment extends TrackedFragment {

    /**
     * Photo editor view. It is set in initPhotoesBlock and cleared in onDestroy, after which
     * onActivityResult stops forwarding.
     */
    private ProfilePhotoView mPhotoesBlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_edit, null, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fragment_profile_edit_done).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_edit_logout).setOnClickListener(this);
        // The photo block is sized and restored before the text fields, from the same bundle. A
        // null bundle marks a fresh start, so the fields come from the cached user.
        initPhotoesBlock(view, savedInstanceState);
        if (savedInstanceState == null) {
            initViewsFromUser();
        } else {
            initViewsFromState(view, savedInstanceState);
        }
    }

    private final void initPhotoesBlock(View parent, Bundle savedInstanceState) {
        // The block is a square as wide as the screen minus the padding on both sides. With a 1080
        // px wide screen and 48 px padding, each side is 1080 - 2 * 48 = 984 px, centred
        // horizontally.
        int padding = getAppResources().getDimensionPixelSize(R.dimen.padding_default_x3);
        int itemSize = getAppResources().getDisplayMetrics().widthPixels - 2 * padding;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemSize, itemSize);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mPhotoesBlock = (ProfilePhotoView) parent.findViewById(R.id.fragment_profile_photo_block);
        mPhotoesBlock.setLayoutParams(params);
        mPhotoesBlock.restoreState(savedInstanceState);
    }

    private final void initViewsFromUser() {
        // Requires a signed-in user. The cached fields are shown as stored.
        User user = ShoblaApplication.getInstance().getCurrentUser();
        AgeSelectorView ageView = (AgeSelectorView) getView().findViewById(R.id.fragment_profile_age);
        ageView.setAge(user.age);

        EditText nameEdit = (EditText) getView().findViewById(R.id.fragment_profile_name);
        nameEdit.setText(user.name);
        // The caret goes after any existing name so typing continues at its end. An empty name
        // leaves the caret at the start.
        if (!TextHelper.isEmpty(user.name)) {
            nameEdit.setSelection(user.name.length());
        }
        // The icon above the name field follows the cached user's gender, which this screen does
        // not edit.
        nameEdit.setCompoundDrawablesWithIntrinsicBounds(0,
                user.isMale() ? R.drawable.profile_male_icon : R.drawable.profile_female_icon,
                0,
                0);

        EditText aboutEdit = (EditText) getView().findViewById(R.id.fragment_profile_about);
        aboutEdit.setText(user.about);
        if (user.about != null) {
            aboutEdit.setSelection(user.about.length());
        }
        // The about field takes focus last, so it is the active field when the screen opens.
        aboutEdit.requestFocus();
    }

    private final void initViewsFromState(View parent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Each field is restored only if its key was saved; a missing key leaves the layout's
            // default.
            if (savedInstanceState.containsKey("user[age]")) {
                AgeSelectorView ageView = (AgeSelectorView) parent.findViewById(R.id.fragment_profile_age);
                ageView.setAge(savedInstanceState.getString("user[age]"));
            }

            if (savedInstanceState.containsKey("user[name]")) {
                EditText nameEdit = (EditText) parent.findViewById(R.id.fragment_profile_name);
                String value = savedInstanceState.getString("user[name]");
                nameEdit.setText(value);
                if (!TextHelper.isEmpty(value)) {
                    nameEdit.setSelection(value.length());
                }
                // The gender icon comes from the cached user, since gender is not part of the
                // saved state.
                User user = ShoblaApplication.getInstance().getCurrentUser();
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(0,
                        user.isMale() ? R.drawable.profile_male_icon : R.drawable.profile_female_icon,
                        0,
                        0);
            }
            if (savedInstanceState.containsKey("user[about]")) {
                EditText aboutEdit = (EditText) parent.findViewById(R.id.fragment_profile_about);
                String value = savedInstanceState.getString("user[about]");
                aboutEdit.setText(value);
                aboutEdit.setSelection(value.length());
                aboutEdit.requestFocus();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_profile_edit_done:
                // saveData only forwards to saveProfile.
                saveData();
                break;
            case R.id.fragment_profile_edit_logout:
                logout();
                break;
        }
    }

    private final void logout() {
        ShoblaApplication.getInstance().logout(true);
    }

    private final void saveData() {
        saveProfile();
    }

    private final void saveProfile() {

        // The progress dialog opens before the request is queued. The listener closes it on every
        // reply, success or not.
        final ProgressDialog dialog = Utils.showProgressDialog(getActivity());

        // The map is final because the listener reads it after the reply. The cached user
        // therefore gets exactly the values that were sent, not whatever the fields hold by then.
        final HashMap<String, String> params = new HashMap<String, String>();

        params.put("user[name]", getName());
        params.put("user[about]", getAbout());
        params.put("user[age]", getAge());

        User user = ShoblaApplication.getInstance().getCurrentUser();

        // The current user's id goes into the path of the PUT.
        String url = String.format("https://api.example/api/users/%d", user.id);

        ShoblaRequest<BaseServerResponse> request = new ShoblaRequest<BaseServerResponse>(Request.Method.PUT, url, params,
                new JacksonRequestListener<BaseServerResponse>() {
                    public void onResponse(BaseServerResponse response, int statusCode, VolleyError error) {
                        Utils.closeDialog(getActivity(), dialog);
                        // Only 204 counts as success. Any other status or error just closes the
                        // dialog, leaving the form open with its edits and the cached user
                        // unchanged.
                        if (statusCode == 204) {
                            updateLocalProfile(params);
                            onBackPressed();
                        }
                    }

                    // Tells the Jackson listener to read any response body as a
                    // BaseServerResponse.
                    public JavaType getReturnType() {
                        return SimpleType.construct(BaseServerResponse.class);
                    }

                }

        );

        ShoblaApplication.getInstance().addToRequestQueue(request);
    }


    /**
     * These getters read the views live, so they only work while the fragment's view exists.
     */
    private final String getName() {
        EditText nameEdit = (EditText) getView().findViewById(R.id.fragment_profile_name);
        return nameEdit.getText().toString();
    }

    private final String getAbout() {
        EditText aboutEdit = (EditText) getView().findViewById(R.id.fragment_profile_about);
        return aboutEdit.getText().toString();
    }

    private final String getAge() {
        AgeSelectorView ageView = (AgeSelectorView) getView().findViewById(R.id.fragment_profile_age);
        return ageView.getAge();
    }

    private final void updateLocalProfile(HashMap<String, String> params) {
        User user = ShoblaApplication.getInstance().getCurrentUser();
        // With no signed-in user nothing is copied and no event is posted. Otherwise the three
        // fields are overwritten and UserProfileReceivedEvent is posted on the default EventBus.
        if(user != null) {
            user.about = params.get("user[about]");
            user.name = params.get("user[name]");
            user.age = params.get("user[age]");
            EventBus.getDefault().post(new UserProfileReceivedEvent());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only while the photo block exists; after onDestroy they stop here.
        if (mPhotoesBlock != null) {
            mPhotoesBlock.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves the current field values under the keys initViewsFromState reads. The photo block
        // then writes its own state into the same bundle, and initPhotoesBlock restores it.
        outState.putString("user[age]", ((AgeSelectorView) getView().findViewById(R.id.fragment_profile_age)).getAge());
        outState.putString("user[name]", ((EditText) getView().findViewById(R.id.fragment_profile_name)).getText().toString());
        outState.putString("user[about]", ((EditText) getView().findViewById(R.id.fragment_profile_about)).getText().toString());
        mPhotoesBlock.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After teardown, a photo change is posted as UserPhotoChangedEvent. The reference is then
        // dropped.
        if (mPhotoesBlock != null && mPhotoesBlock.wasDataChanged()) {
            EventBus.getDefault().post(new UserPhotoChangedEvent());
        }
        mPhotoesBlock = null;
    }

    @Override
    public String getTitleForAnalytics() {
        return getAppResources().getString(R.string.analytics_screen_profile_edit);
    }
}
