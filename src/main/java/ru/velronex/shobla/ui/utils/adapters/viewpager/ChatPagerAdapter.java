/*
 * Supplies a two-page pager for one conversation: the chat at position 0 and the companion's
 * profile at position 1, both built from the Dialog given to the constructor. Without a dialog
 * only the chat page exists.
 */
package ru.velronex.shobla.ui.utils.adapters.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.ui.TrackedFragment;
import ru.velronex.shobla.ui.fragments.AnotherUserProfileFragment;
import ru.velronex.shobla.ui.fragments.ChatFragment;

public class ChatPagerAdapter extends FragmentStatePagerAdapter {
	public static final int POSITION_CHAT = 0;
	public static final int POSITION_PROFILE = 1;
	public static final int SIZE = 2;

	private Dialog mData;

	public ChatPagerAdapter(FragmentManager fm, Dialog data) {
		super(fm);
		mData = data;
	}

	@Override
	public Fragment getItem(int position) {
		TrackedFragment fr;
		if (position == POSITION_PROFILE) {
			fr = new AnotherUserProfileFragment();
			fr.setArguments(convertDialogToCompanion());
		} else {
			fr = new ChatFragment();
			// Without a dialog the chat page gets no arguments and closes itself.
			if (mData != null)
				fr.setArguments(mData.toBundle());
		}
		return fr;
	}

	/**
	 * Builds profile arguments that hold only the companion id. It is reached only when getCount
	 * is 2, which needs mData to be non-null.
	 */
	private final Bundle convertDialogToCompanion() {
		Companion comp = new Companion();
		comp.id = mData.companion_id;
		return comp.toBundle();
	}

	@Override
	public int getCount() {
		return mData != null ? SIZE : 1;
	}
}
