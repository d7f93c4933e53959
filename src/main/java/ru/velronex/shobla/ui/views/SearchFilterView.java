/*
 * Presents the search filter form: a gender picker and an age range bar, filled from the saved
 * LastSearchRequest when the view is built. Each constructor runs init, which inflates the layout,
 * caches the child views, ties the range label to the bar and then restores the saved request into
 * the widgets. The host reads the form through getRequestParams for the query and
 * getLastSearchRequest for saving, and switches between the form and an empty placeholder with
 * setChildrenVisibility. onDestroy ends the view's use.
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

import java.util.HashMap;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.LastSearchRequest;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;
import ru.velronex.shobla.utils.Logger;

public class SearchFilterView extends RelativeLayout {
	
	public static final String PARAM_BODY = "by_about";
	public static final String PARAM_GENDER = "by_gender";
	public static final String PARAM_AGE_MIN = "by_age_min";
	public static final String PARAM_AGE_MAX = "by_age_max";
	
	/**
	 * Label text for the selected ages; for 18 and 35 it gives "18 - 35".
	 */
	private static final String RANGE_FORMAT = "%d - %d";

	private View mRangeContainer;
	private View mBtnApply;
	private View mEmptyView;

	private SexView mSexView;
	private TextView mRangeTextView;

	private RangeSeekBar<Integer> mRangeSeekBar;

	/**
	 * Bounds of the age range, read from integer resources and used only to decide whether saved
	 * ages can be put on the bar.
	 */
	private int mRangeMinValue;
	private int mRangeMaxValue;

	/**
	 * The request restored at init and after a reset; getLastSearchRequest writes the current
	 * widget values back into this same object.
	 */
	private LastSearchRequest mLastSearchRequest;
	
	public SearchFilterView(Context context) {
		super(context);
		init();
	}

	public SearchFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SearchFilterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * The restore at the end needs every view found above, so it has to stay the last step.
	 */
	private final void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_search_filter, this, true);

		mRangeMinValue = getResources().getInteger(R.integer.search_range_min);
		mRangeMaxValue = getResources().getInteger(R.integer.search_range_max);

		mBtnApply = findViewById(R.id.fragment_search_apply_filter);
		setProperBottomPadding((View) mBtnApply.getParent());
		
		mEmptyView = findViewById(R.id.view_search_filter_empty);
		
		// The shared empty layout is reused as a picture-only placeholder: its button is hidden
		// and its text cleared, leaving only the top drawable.
		mEmptyView.findViewById(android.R.id.button1).setVisibility(GONE);
		
		TextView text1 = ((TextView) mEmptyView.findViewById(android.R.id.text1));
		text1.setText("");
		text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search_no_content, 0, 0);

		mRangeContainer = findViewById(R.id.view_search_filter_age_container);

		mSexView = (SexView) findViewById(R.id.view_search_filter_sex);
		mRangeTextView = (TextView) findViewById(R.id.view_search_filter_age_range);

		mRangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.view_search_filter_range_seek_bar);
		// Notifying while dragging keeps the label in step with the thumbs instead of updating
		// only on release.
		mRangeSeekBar.setNotifyWhileDragging(true);
		mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				mRangeTextView.setText(String.format(RANGE_FORMAT, minValue, maxValue));
			}
		});

		loadLastRequestdata();
	}

	/**
	 * Sets the bottom padding to the drawable's intrinsic height plus twice the dimension, so 48
	 * px and 16 px give 80 px; the other three paddings become zero.
	 */
	private final void setProperBottomPadding(View view) {
		int height;
		// From Lollipop the drawable is resolved with the application theme; older versions use
		// the overload without a theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			height = getResources().getDrawable(R.drawable.main_message_on, ShoblaApplication.getInstance().getTheme()).getIntrinsicHeight();
		} else {
			height = getResources().getDrawable(R.drawable.main_message_on).getIntrinsicHeight();
		}
		height += getResources().getDimensionPixelOffset(R.dimen.padding_default_x2) * 2;
		view.setPadding(0, 0, 0, height);
	}
	
	private final void loadLastRequestdata() {
		Logger.e("load init last search query with data");
		mLastSearchRequest = LastSearchRequest.restore();
		initWithLastSearchData();
	}

	/**
	 * A saved age outside the resource bounds is skipped, and that thumb keeps its current value;
	 * with a minimum of 18 and a saved age_from of 16, the minimum thumb does not move.
	 */
	private final void initWithLastSearchData() {
		// An empty gender, or one equal to the current choice, leaves the picker as it is.
		mSexView.setSex(mLastSearchRequest.gender);

		if (mLastSearchRequest.age_from >= mRangeMinValue) {
			mRangeSeekBar.setSelectedMinValue(mLastSearchRequest.age_from);
		}

		if (mLastSearchRequest.age_to <= mRangeMaxValue) {
			mRangeSeekBar.setSelectedMaxValue(mLastSearchRequest.age_to);
		}

		// The label shows the bar's ages, which are the ones the search sends.
		mRangeTextView.setText(String.format(RANGE_FORMAT, mRangeSeekBar.getSelectedMinValue(), mRangeSeekBar.getSelectedMaxValue()));
	}

	public final void setApplyButtonEnabled(boolean enabled) {
		mBtnApply.setEnabled(enabled);
	}

	public final void setOnfilterApplyListener(View.OnClickListener listener) {
		mBtnApply.setOnClickListener(listener);
	}

	/**
	 * Gender goes out as "" until a choice is made; the ages are the bar's current selection as
	 * decimal strings.
	 */
	public final HashMap<String, String> getRequestParams() {
		HashMap<String, String> mapParams = new HashMap<String, String>();

		mapParams.put(PARAM_GENDER, mSexView.getSex());
		mapParams.put(PARAM_AGE_MIN, String.valueOf(mRangeSeekBar.getSelectedMinValue()));
		mapParams.put(PARAM_AGE_MAX, String.valueOf(mRangeSeekBar.getSelectedMaxValue()));
		return mapParams;
	}

	/**
	 * Any value other than VISIBLE, GONE included, hides the form with INVISIBLE, so it keeps its
	 * layout space; the empty placeholder always gets the opposite state.
	 */
	public final void setChildrenVisibility(int visibility) {

		if (visibility == View.VISIBLE) {
			mSexView.setVisibility(View.VISIBLE);
			mRangeTextView.setVisibility(View.VISIBLE);
			mRangeContainer.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
		} else {
			mSexView.setVisibility(View.INVISIBLE);
			mRangeTextView.setVisibility(View.INVISIBLE);
			mRangeContainer.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the bar's ages and the gender into the held request and returns it, so callers get
	 * the same instance each time.
	 */
	public final LastSearchRequest getLastSearchRequest() {
		if (mRangeSeekBar != null) {
			mLastSearchRequest.age_from = mRangeSeekBar.getSelectedMinValue();
			mLastSearchRequest.age_to = mRangeSeekBar.getSelectedMaxValue();
		}
		if (mSexView != null) {
			mLastSearchRequest.gender = mSexView.getSex();
		}
		return mLastSearchRequest;
	}

	/**
	 * Resets the held request, then reloads through restore and reapplies it to the widgets; the
	 * picker keeps its gender if the reloaded one is empty.
	 */
	public final void dropSearchToBaseValues() {
		mLastSearchRequest.reset();
		loadLastRequestdata();
	}

	/**
	 * After this, every method that touches a view or the request throws NullPointerException,
	 * except getLastSearchRequest, which returns null.
	 */
	public final void onDestroy() {
		mLastSearchRequest = null;
		mBtnApply = null;
		mRangeTextView = null;
		mSexView = null;
		mRangeSeekBar = null;
		mEmptyView = null;
		mRangeContainer = null;
	}
}
