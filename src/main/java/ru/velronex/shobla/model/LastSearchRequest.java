/*
 * Remembers the last search filter (gender, text and age range) in the default SharedPreferences.
 * save writes all four values, and restore builds a new object from them, using defaults for
 * missing keys. reset clears both this object and the stored values.
 */
package ru.velronex.shobla.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;

public class LastSearchRequest {

	
	private static final String KEY_GENDER = "query_gender";
	private static final String KEY_QUERY = "query_query";
	private static final String KEY_FROM = "query_from";
	private static final String KEY_TO = "query_to";
	
	private static final int MAX_VALUE = 80;
	private static final int MIN_VALUE = 18;
	
	public String gender;
	public String query;
	public int age_from;
	public int age_to;
	
	public final void save() {
		Context context = ShoblaApplication.getInstance();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_QUERY, query);
		editor.putString(KEY_GENDER, gender);
		editor.putInt(KEY_FROM, age_from);
		editor.putInt(KEY_TO, age_to);
		editor.commit();
	}
	
	public static final LastSearchRequest restore() {
		LastSearchRequest result = new LastSearchRequest();		
		Context context = ShoblaApplication.getInstance();
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	// With no stored gender, the default is the opposite of the current user's: a male user,
    	// or one with no gender, gets FEMALE.
    	result.gender = settings.getString(KEY_GENDER, ShoblaApplication.getInstance().getCurrentUser().isMale() ? User.FEMALE : User.MALE);
    	result.query = settings.getString(KEY_QUERY, "");
    	// Missing age bounds fall back to these integer resources, not to MIN_VALUE and MAX_VALUE.
    	int defaultMinValue = context.getResources().getInteger(R.integer.search_range_min);
    	int defaultMaxValue = context.getResources().getInteger(R.integer.search_range_max);
    	result.age_from = settings.getInt(KEY_FROM, defaultMinValue);
    	result.age_to = settings.getInt(KEY_TO, defaultMaxValue);
    	return result;
	}
	
	public final void reset() {
		this.query = "";
		this.gender = "";
		this.age_from = MIN_VALUE;
		this.age_to = MAX_VALUE;
		Context context = ShoblaApplication.getInstance();
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = settings.edit();
		// Once these keys are gone, a later restore returns the resource defaults, while this
		// object keeps 18 and 80.
		editor.remove(KEY_FROM);
		editor.remove(KEY_TO);
		// Putting a null string removes the key, so a later restore yields an empty query and the
		// default gender.
		editor.putString(KEY_QUERY, null);
		editor.putString(KEY_GENDER, null);
		editor.commit();
    }
	
}
