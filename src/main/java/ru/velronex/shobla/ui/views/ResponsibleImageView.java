/*
 * Dims the image content, not the background, while the view is pressed. A multiplying filter goes
 * on at touch-down and comes off on release, cancel or an outside touch. The event then goes to
 * ImageView, so click handling is unchanged.
 */
package ru.velronex.shobla.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ResponsibleImageView extends ImageView {

	/**
	 * Scales each colour channel by 0x88/0xFF with no offset: a channel at 255 becomes 136.
	 */
	private final LightingColorFilter mColorFilter = new LightingColorFilter(0x888888, 0);

	public ResponsibleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResponsibleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResponsibleImageView(Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ResponsibleImageView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				getDrawable().setColorFilter(mColorFilter);
			break;

			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				getDrawable().clearColorFilter();
			break;
		}

		// Runs on every event, so the image redraws with its current filter state.
		getDrawable().invalidateSelf();

		return super.onTouchEvent(event);
	}

}
