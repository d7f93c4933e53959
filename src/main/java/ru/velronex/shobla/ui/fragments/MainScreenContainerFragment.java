package ru.velronex.shobla.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.List;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ui.Fragment_Base;
import ru.velronex.shobla.ui.utils.adapters.viewpager.MainScreenPagerAdapter;
import ru.velronex.shobla.utils.events.ShowCompanionFragmentEvent;

/**
 * The main screen: dialogs, own profile and search as pages of a ViewPager switched by a bottom
 * bar, plus another person's profile once a ShowCompanionFragmentEvent arrives. The pages live in
 * the child fragment manager, where FragmentManagerActivity.getSubfragment finds them for their
 * cursor events.
 */
public class MainScreenContainerFragment extends Fragment_Base {

    private static final String KEY_COMPANION = "companion_data";

    private ViewPager mPager;
    private MainScreenPagerAdapter mAdapter;
    private Bundle mCompanionData;
    private View[] mButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_main_screen_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButtons = new View[] {view.findViewById(R.id.fragment_main_screen_btn_dialogs),
                view.findViewById(R.id.fragment_main_screen_btn_profile),
                view.findViewById(R.id.fragment_main_screen_btn_search)};
        for (final View btn : mButtons)
            btn.setOnClickListener(this);

        mPager = (ViewPager) view.findViewById(R.id.fragment_main_screen_pager);
        mAdapter = new MainScreenPagerAdapter(getChildFragmentManager());
        // The restored companion page must exist before the pager restores its current item.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_COMPANION)) {
            mCompanionData = savedInstanceState.getBundle(KEY_COMPANION);
            mAdapter.setData(mCompanionData);
        }
        // All pages stay alive, so their cursors and loaders are not dropped on page changes.
        mPager.setOffscreenPageLimit(MainScreenPagerAdapter.SIZE - 1);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectButton(position);
            }
        });
        if (savedInstanceState == null)
            mPager.setCurrentItem(MainScreenPagerAdapter.POSITION_SEARCH, false);
        selectButton(mPager.getCurrentItem());
        EventBus.getDefault().register(this);
    }

    private void selectButton(int position) {
        for (int i = 0; i < mButtons.length; i++)
            mButtons[i].setSelected(i == position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_main_screen_btn_dialogs:
                mPager.setCurrentItem(MainScreenPagerAdapter.POSITION_DIALOGS);
                break;
            case R.id.fragment_main_screen_btn_profile:
                mPager.setCurrentItem(MainScreenPagerAdapter.POSITION_PROFILE);
                break;
            case R.id.fragment_main_screen_btn_search:
                mPager.setCurrentItem(MainScreenPagerAdapter.POSITION_SEARCH);
                break;
        }
    }

    /**
     * Posted by SearchFragment with a Companion or Post bundle; the pager may only be touched on
     * the UI thread.
     */
    @SuppressWarnings("unused")
    public final void onEvent(final ShowCompanionFragmentEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPager != null) {
                    mCompanionData = event.getParams();
                    mAdapter.setData(mCompanionData);
                    mPager.setCurrentItem(MainScreenPagerAdapter.POSITION_ANOTHER_PROFILE);
                }
            }
        });
    }

    /**
     * The page fragment now shown, or null before the pager has set one.
     */
    public Fragment getCurrentFragment() {
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null)
            for (final Fragment fragment : fragments)
                if (fragment != null && fragment.getUserVisibleHint())
                    return fragment;
        return null;
    }

    /**
     * FragmentManagerActivity hands results (e.g. of a purchase started by SearchFragment) to this
     * container; the page shown receives them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment fragment = getCurrentFragment();
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCompanionData != null)
            outState.putBundle(KEY_COMPANION, mCompanionData);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        mPager = null;
        mAdapter = null;
        mButtons = null;
    }
}
