/*
 * Manages the current user's profile photos in three slots: a main slot for the photo flagged
 * current and two square side slots for the others. Creating the view starts a server load that
 * shows a loader, then either fills the slots or shows a retry panel. Tapping a filled slot
 * deletes its photo on the server; tapping an empty one opens a PhotoPicker, whose successful
 * result triggers a reload. The host must call restoreState, which creates the picker, before an
 * empty slot is tapped, and must forward onActivityResult and saveInstanceState.
 */
package ru.velronex.shobla.ui.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.SimpleType;

import java.util.HashMap;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.model.serverresponse.impl.BaseServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.UserPhotoItemServerResponse;
import ru.velronex.shobla.ui.utils.PhotoPicker;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class ProfilePhotoView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Maps a slot's view id (icon, icon1 or icon2) to the photo it shows; a slot with no entry
	 * counts as empty in onClick. Nulled on detach, which pending callbacks check.
	 */
	private HashMap<Integer, UserPhotoListItem> mPhotoes;
	private View mLoader;
	private View mInternetView;
	private boolean mWasrequestCompleted;
	private PhotoPicker mPhotoPicker;
	private int mCurrentPhotoId;
	private int mCropCategory = PhotoPicker.CATEGORY_OTHER_PHOTO;
	/**
	 * Set by a successful delete or by any result forwarded to the picker; the host reads it
	 * through wasDataChanged.
	 */
	private boolean mWasDataChanged = false;

	private static final String PARAM_INDEX = "index";
	private static final String PARAM_PHOTOES = "photoes";
	private static final String PARAM_CATEGORY = "category";
	private static final String PARAM_DATA_CHANGED = "dataChanged";

	public ProfilePhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProfilePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProfilePhotoView(Context context) {
		super(context);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ProfilePhotoView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * The map must exist before loadData so the response can fill it; the retry button sits inside
	 * the error panel.
	 */
	private final void init() {
		mPhotoes = new HashMap<Integer, UserPhotoListItem>();
		LayoutInflater.from(getContext()).inflate(R.layout.view_profile_photoview, this, true);
		findViewById(android.R.id.icon).setOnClickListener(this);
		findViewById(android.R.id.icon1).setOnClickListener(this);
		findViewById(android.R.id.icon2).setOnClickListener(this);
		mLoader = findViewById(R.id.view_photoview_loader);
		mInternetView = findViewById(R.id.view_photoview_empty);
		mInternetView.findViewById(android.R.id.button1).setOnClickListener(this);
		((TextView) findViewById(android.R.id.text1)).setText(R.string.error_internet_connection);
		loadData(false);
	}

	/**
	 * A refreshed load leaves the current slots visible instead of switching to the loader.
	 */
	protected void loadData(boolean refreshed) {
		if (!refreshed) {
			showLoader();
		}

		mWasrequestCompleted = false;
		loadFromServer();
	}

	private final void showLoader() {
		if (mLoader != null) {
			mLoader.setVisibility(VISIBLE);
		}

		if (mInternetView != null) {
			mInternetView.setVisibility(INVISIBLE);
		}

		// The slots stay hidden while loading, so they take no taps while their map entries may be
		// stale.
		findViewById(android.R.id.icon).setVisibility(INVISIBLE);
		findViewById(android.R.id.icon1).setVisibility(INVISIBLE);
		findViewById(android.R.id.icon2).setVisibility(INVISIBLE);
	}

	/**
	 * Requests all photos of the current user, with the id and access token as query parameters,
	 * and reads the reply as a collection of UserPhotoListItem.
	 */
	private final void loadFromServer() {
		User user = ShoblaApplication.getInstance().getCurrentUser();
		String url = String.format("https://api.example/api/photos?by_user_id=%d",
				user.id) + "&access_token=" + user.access_token;

		ShoblaApplication.getInstance().addToRequestQueue(
				new ShoblaRequest<UserPhotoItemServerResponse>(Method.GET, url, null,
						new JacksonRequestListener<UserPhotoItemServerResponse>() {

					@Override
					public void onResponse(UserPhotoItemServerResponse r, int statusCode,
							VolleyError error) {
						// Any other outcome, including a network error, ends on the retry panel.
						if (r != null && statusCode == 200) {
							setPhotos(r);
							showPhotos();
						} else {
							showInternetView();
						}
					}

					@Override
					public JavaType getReturnType() {
						return CollectionType.construct(UserPhotoItemServerResponse.class,
								SimpleType.construct(UserPhotoListItem.class));
					}
				}));
	}

	/**
	 * Rebuilds the map from scratch: the photo flagged is_current goes to the main slot with its
	 * main image, the first two others take icon1 and then icon2 with their square image, and any
	 * further photos are dropped. Example: four photos with none flagged fill both side slots and
	 * leave the main slot with no entry. After detach the null map turns this into a no-op.
	 */
	private final void setPhotos(UserPhotoItemServerResponse response) {
		if (response != null && mPhotoes != null) {
			mPhotoes.clear();

			for (UserPhotoListItem photo : response) {
				if (photo.is_current) {
					mPhotoes.put(android.R.id.icon, photo);
					ProfilePhotoItemView photoItemView = (ProfilePhotoItemView) findViewById(android.R.id.icon);
					photoItemView.displayImage(photo.main);
				} else {
					if (!mPhotoes.containsKey(android.R.id.icon1)) {
						mPhotoes.put(android.R.id.icon1, photo);
						ProfilePhotoItemView photoItemView = (ProfilePhotoItemView) findViewById(android.R.id.icon1);
						photoItemView.displayImage(photo.getSquarePhoto());
					} else if (!mPhotoes.containsKey(android.R.id.icon2)) {
						mPhotoes.put(android.R.id.icon2, photo);
						ProfilePhotoItemView photoItemView = (ProfilePhotoItemView) findViewById(android.R.id.icon2);
						photoItemView.displayImage(photo.getSquarePhoto());
					}
				}
			}
		}

	}

	/**
	 * Guarded by mLoader because detach nulls it together with mInternetView.
	 */
	private final void showPhotos() {
		if (mLoader != null) {
			mLoader.setVisibility(INVISIBLE);
			mInternetView.setVisibility(INVISIBLE);
			findViewById(android.R.id.icon).setVisibility(VISIBLE);
			findViewById(android.R.id.icon1).setVisibility(VISIBLE);
			findViewById(android.R.id.icon2).setVisibility(VISIBLE);
		}
	}

	private final void showInternetView() {
		if (mLoader != null) {
			mLoader.setVisibility(INVISIBLE);
			mInternetView.setVisibility(VISIBLE);
			findViewById(android.R.id.icon).setVisibility(INVISIBLE);
			findViewById(android.R.id.icon1).setVisibility(INVISIBLE);
			findViewById(android.R.id.icon2).setVisibility(INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// button1 is the retry button in the error panel; every other id that reaches this
		// listener belongs to one of the three slots.
		switch (v.getId()) {
			case android.R.id.button1:
				loadData(false);
			break;

			default:
				mCurrentPhotoId = v.getId();
				ProfilePhotoItemView view = (ProfilePhotoItemView) v;

				if (mPhotoes.containsKey(mCurrentPhotoId)) {
					deletePhoto(view);
				} else {
					// the main photo and the side photos are cropped differently
					if (v.getId() == android.R.id.icon) {
						// The main slot and the side slots use their own crop categories. The
						// value reaches the picker in onActivityResult.
						mCropCategory = PhotoPicker.CATEGORY_MAIN_PHOTO;
					} else {
						mCropCategory = PhotoPicker.CATEGORY_OTHER_PHOTO;
					}

					mPhotoPicker.showPickImageDialog((Activity) getContext());
				}
			break;
		}

	}

	/**
	 * Shows a progress dialog and sends a DELETE for the slot's photo. The dialog closes on every
	 * outcome, but only status 204 clears the slot and marks the data changed.
	 */
	private final void deletePhoto(final ProfilePhotoItemView view) {
		final Dialog dialog = Utils.showProgressDialog((Activity) getContext());
		final UserPhotoListItem photo = mPhotoes.get(view.getId());
		User user = ShoblaApplication.getInstance().getCurrentUser();

		String url = "https://api.example/api/photos/" + photo.id
				+ "?access_token=" + user.access_token;

		ShoblaApplication.getInstance().addToRequestQueue(new ShoblaRequest<BaseServerResponse>(
				Method.DELETE, url, new JacksonRequestListener<BaseServerResponse>() {

					@Override
					public void onResponse(BaseServerResponse response, int statusCode,
							VolleyError error) {
						Utils.closeDialog((Activity) getContext(), dialog);

						// After detach the map is null and the slots are gone.
						if (statusCode == 204 && mPhotoes != null) {
							mWasDataChanged = true;
							// The deleted slot's own id, even if another slot was clicked meanwhile.
							mPhotoes.remove(view.getId());
							view.deletePhoto();
						}
					}

					@Override
					public JavaType getReturnType() {
						return SimpleType.construct(BaseServerResponse.class);
					}
				}));
	}

	/**
	 * Sizes the slots from the width given here and treats params.width as an exact pixel count.
	 * Each side slot becomes a square of half that width minus the padding, pinned to the right
	 * edge at the top and at the bottom; the main slot gets the same width and keeps its inflated
	 * height. Example: a width of 720 and a padding of 8 give 352-pixel squares.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		int padding = getResources().getDimensionPixelSize(R.dimen.padding_default_division_by_2);
		int width = params.width / 2 - padding;
		View view = findViewById(android.R.id.icon);
		RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		childParams.width = width;
		view.setLayoutParams(childParams);

		view = findViewById(android.R.id.icon1);
		childParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		childParams.height = width;
		childParams.width = width;
		childParams.addRule(ALIGN_PARENT_RIGHT);
		childParams.addRule(ALIGN_PARENT_TOP);
		view.setLayoutParams(childParams);

		view = findViewById(android.R.id.icon2);
		childParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		childParams.height = width;
		childParams.width = width;
		childParams.addRule(ALIGN_PARENT_RIGHT);
		childParams.addRule(ALIGN_PARENT_BOTTOM);
		view.setLayoutParams(childParams);
	}

	/**
	 * Stores the clicked slot, the photo map, the crop category and the changed flag, then lets
	 * the picker add its own state if it exists.
	 */
	public final void saveInstanceState(Bundle out) {
		out.putInt(PARAM_INDEX, mCurrentPhotoId);
		// A copy, because detaching clears this map while the saved state may still be in memory.
		out.putSerializable(PARAM_PHOTOES, new HashMap<Integer, UserPhotoListItem>(mPhotoes));
		out.putInt(PARAM_CATEGORY, mCropCategory);
		out.putBoolean(PARAM_DATA_CHANGED, mWasDataChanged);

		if (mPhotoPicker != null) {
			mPhotoPicker.saveState(out);
		}
	}

	@SuppressWarnings("unchecked")
	public final void restoreState(Bundle in) {
		initPhotoPicker(in);

		if (in != null) {
			if (in.containsKey(PARAM_INDEX)) {
				mCurrentPhotoId = in.getInt(PARAM_INDEX);
			}

			if (in.containsKey(PARAM_PHOTOES)) {
				mPhotoes = (HashMap<Integer, UserPhotoListItem>) in
						.getSerializable(PARAM_PHOTOES);
			}

			if (in.containsKey(PARAM_CATEGORY)) {
				mCropCategory = in.getInt(PARAM_CATEGORY);
			}

			if (in.containsKey(PARAM_DATA_CHANGED)) {
				mWasDataChanged = in.getBoolean(PARAM_DATA_CHANGED);
			}
		}
	}

	/**
	 * Replaces any earlier picker; its listener reloads the slots, with the loader shown, when it
	 * gets status 200 and a photo with a positive id.
	 */
	private final void initPhotoPicker(Bundle savedInstanceState) {
		mPhotoPicker = new PhotoPicker();
		mPhotoPicker.restoreState(savedInstanceState);
		mPhotoPicker.setListener(new JacksonRequestListener<UserPhotoListItem>() {

			@Override
			public void onResponse(UserPhotoListItem r, int statusCode, VolleyError error) {
				if (statusCode == 200) {
					if (r != null && r.id > 0) {
						loadData(false);
					}
				}
			}

			@Override
			public JavaType getReturnType() {
				return SimpleType.construct(UserPhotoListItem.class);
			}
		});
	}

	/**
	 * Passes the crop category of the last clicked empty slot before the result, and marks the
	 * data changed for every forwarded result, whatever its code.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (mPhotoPicker != null) {
			mPhotoPicker.setCategory(mCropCategory);
			mPhotoPicker.onActivityResult(activity, requestCode, resultCode, data);
			mWasDataChanged = true;
		}
	}

	public final boolean wasDataChanged() {
		return mWasDataChanged;
	}

	/**
	 * Drops the map and both status views; the response callbacks test these before they touch the
	 * layout.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mPhotoes.clear();
		mPhotoes = null;
		mLoader = null;
		mInternetView = null;
	}
}
