/*
 * Shows an age in a text view between minus and plus controls that step it by one. Both the
 * controls and outside callers go through setAge, which keeps the current text when a number falls
 * outside 18..80; getAge returns the shown text as it stands.
 */
package ru.velronex.shobla.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.velronex.shobla.R;
import ru.velronex.shobla.utils.TextHelper;

public class AgeSelectorView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Inclusive bounds checked by setAge; MIN_AGE also stands in for text that cannot be parsed.
	 */
	private static final int MIN_AGE = 18;
	private static final int MAX_AGE = 80;
	private static final String DEFAULT_AGE = "18";

	private TextView mAgeView;

	public AgeSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AgeSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AgeSelectorView(Context context) {
		super(context);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AgeSelectorView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Inflates the layout into this view; the minus and plus ids and android.R.id.text1 must exist
	 * in it, or these lookups return null.
	 */
	private final void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_age_selector, this, true);
		findViewById(R.id.view_age_selector_minus).setOnClickListener(this);
		findViewById(R.id.view_age_selector_plus).setOnClickListener(this);
		mAgeView = (TextView) findViewById(android.R.id.text1);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Reads the shown text back instead of keeping a counter: at 18 a minus gives 17,
			// which setAge drops, so the value stops at the bound; at 80 a plus gives 81 and stops
			// the same way.
			case R.id.view_age_selector_minus:
				setAge("" + (convertAgeToInt(mAgeView.getText().toString()) - 1));
			break;
			
			case R.id.view_age_selector_plus:
				setAge("" + (convertAgeToInt(mAgeView.getText().toString()) + 1));
			break;
		}		
	}

	/**
	 * Empty input resets to DEFAULT_AGE; other input is shown only when it parses inside 18..80.
	 * Does nothing once detached, because mAgeView is then null.
	 */
	public final void setAge(String age) {
		if (mAgeView != null) {
			if (!TextHelper.isEmpty(age)) {
				int integerAge = convertAgeToInt(age);

				if (MIN_AGE <= integerAge && integerAge <= MAX_AGE) {
					mAgeView.setText(age);
				}
			} else {
				mAgeView.setText(DEFAULT_AGE);
			}
		}
	}

	/**
	 * Any parse failure, such as "abc", yields MIN_AGE, so a minus from such text becomes 17 and
	 * is ignored, while a plus becomes 19.
	 */
	private final int convertAgeToInt(String age) {
		int integerAge;
		try {
			integerAge = Integer.valueOf(age);
		} catch (Throwable e) {
			integerAge = MIN_AGE;
		}

		return integerAge;
	}

	public final String getAge() {
		return mAgeView.getText().toString();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAgeView = null;
	}

}
