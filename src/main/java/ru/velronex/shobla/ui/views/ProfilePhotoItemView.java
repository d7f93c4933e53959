/*
 * Holds one photo slot of ProfilePhotoView: an image and an action button whose background marks
 * whether the slot holds a photo to delete or is free for adding. displayImage and deletePhoto
 * switch between those two states and pass the image work to the shared ImageLoader. The hosting
 * view decides what a tap on the slot means.
 */
package ru.velronex.shobla.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.velronex.shobla.R;

public class ProfilePhotoItemView extends RelativeLayout {

	/**
	 * Found in the item layout under the platform ids button1 and button2, and nulled on detach,
	 * so neither display method can run after that.
	 */
	private ImageView mImageView;
	private View mActionBtn;
	private boolean mHasPhoto;

	public ProfilePhotoItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProfilePhotoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProfilePhotoItemView(Context context) {
		super(context);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ProfilePhotoItemView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private final void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_profile_photoview_item, this, true);
		mImageView = (ImageView) findViewById(android.R.id.button1);
		mActionBtn = findViewById(android.R.id.button2);
	}

	/**
	 * Marks the slot filled, shows the delete background and starts an asynchronous load of url
	 * into the image view.
	 */
	public final void displayImage(String url) {
		mHasPhoto = true;
		mActionBtn.setBackgroundResource(R.drawable.profile_photo_delete);
		ImageLoader.getInstance().displayImage(url, mImageView);
	}

	/**
	 * Reverts the slot to the add state and passes an empty address to the loader in place of the
	 * old photo.
	 */
	public final void deletePhoto() {
		mHasPhoto = false;
		mActionBtn.setBackgroundResource(R.drawable.profile_photo_add);
		ImageLoader.getInstance().displayImage("", mImageView);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mImageView = null;
		mActionBtn = null;
	}
}
