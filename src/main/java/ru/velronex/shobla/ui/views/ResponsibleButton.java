/*
 * Darkens the button's background while it is pressed. Touch-down applies a multiplying colour
 * filter, and release, cancel or an outside touch removes it. Every event still goes to Button
 * afterwards, so clicks behave as usual.
 */
package ru.velronex.shobla.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class ResponsibleButton extends Button {

	/**
	 * Multiplies each colour channel by 0x88/0xFF and adds nothing, so a channel at 255 draws as
	 * 136.
	 */
	private final LightingColorFilter mColorFilter = new LightingColorFilter(0x888888, 0);

	public ResponsibleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResponsibleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResponsibleButton(Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ResponsibleButton(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				getBackground().setColorFilter(mColorFilter);
			break;

			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				getBackground().clearColorFilter();
			break;
		}

		// Runs on every event, so the background redraws with the filter just set or cleared.
		getBackground().invalidateSelf();

		return super.onTouchEvent(event);
	}
}
