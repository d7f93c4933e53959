/*
 * Supplies the main screen's pages: dialogs, own profile, search, and an optional profile of
 * another user at the last position. setData fills that last page's arguments and grows the count
 * from 3 to 4; a null bundle drops the page again.
 */
package ru.velronex.shobla.ui.utils.adapters.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ru.velronex.shobla.ui.Fragment_Base;
import ru.velronex.shobla.ui.fragments.AnotherUserProfileFragment;
import ru.velronex.shobla.ui.fragments.DialogsFragment;
import ru.velronex.shobla.ui.fragments.ProfileFragment;
import ru.velronex.shobla.ui.fragments.SearchFragment;

public class MainScreenPagerAdapter extends FragmentStatePagerAdapter {
	public static final int POSITION_DIALOGS = 0;
	public static final int POSITION_PROFILE = 1;
	public static final int POSITION_SEARCH = 2;
	public static final int POSITION_ANOTHER_PROFILE = 3;

	public static final int SIZE = 4;

	private Bundle mData;

	public MainScreenPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Returning POSITION_NONE for the other-user profile makes the pager drop and rebuild it after
	 * setData, so new arguments take effect while the other pages stay in place.
	 */
	@Override
	public int getItemPosition(Object object) {
		if (object instanceof AnotherUserProfileFragment) {
			return POSITION_NONE;
		}
		return super.getItemPosition(object);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment_Base fr = null;
		if (position == POSITION_SEARCH) {
			fr = new SearchFragment();
		} else {
			if (position == POSITION_DIALOGS) {
				fr = new DialogsFragment();
			} else {
				if (position == POSITION_ANOTHER_PROFILE) {
					fr = new AnotherUserProfileFragment();
					fr.setArguments(mData);
				} else {
					fr = new ProfileFragment();
				}
			}
		}
		return fr;
	}

	public final void setData(Bundle data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData != null ? SIZE : SIZE - 1;
	}
}
