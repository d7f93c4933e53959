/*
 * Hosts the app's screens as fragments in one container and switches between them by fully
 * qualified class name, which serves as both the fragment tag and the back stack entry name. On a
 * fresh start it shows the first-login profile editor or the main screen; after a restore it hides
 * the restored fragments and re-shows the top back stack entry. Other code drives it through
 * EventBus events that show fragments, log out, go back and start or stop loaders. The switching
 * code, the back stack listener and back handling share mCurrentVisibleFragment,
 * mPrevVisibleFragment and mWasBackPressed.
 */
package ru.velronex.shobla.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;

import de.greenrobot.event.EventBus;

import java.util.List;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.ui.BaseActivity;
import ru.velronex.shobla.ui.Fragment_Base;
import ru.velronex.shobla.ui.activities.auth.AuthActivity;
import ru.velronex.shobla.ui.fragments.MainScreenContainerFragment;
import ru.velronex.shobla.ui.fragments.ProfileFirstEditFragment;
import ru.velronex.shobla.utils.events.BackPressedEvent;
import ru.velronex.shobla.utils.events.CursorEvent;
import ru.velronex.shobla.utils.events.ShowFragmentEvent;
import ru.velronex.shobla.utils.events.UserLogoutEvent;

public class FragmentManagerActivity extends BaseActivity {

    /**
     * Class name of the fragment treated as visible; it is set when switching and reset to the top
     * back stack entry whenever the stack changes.
     */
    private String mCurrentVisibleFragment;
    /**
     * Class name of the fragment to hide on the next switch; the back stack listener never updates
     * it.
     */
    private String mPrevVisibleFragment;
    /**
     * Set on every back press so that an emptied back stack finishes the activity; cleared before
     * a stack-clearing ShowFragmentEvent so that this emptying does not.
     */
    private boolean mWasBackPressed = false;
    public final static String KEY_CLEAR_STACK = "clear_stack";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_fragment_manager);
        // The listener is attached before the first fragment is added, so even the first back
        // stack entry updates mCurrentVisibleFragment.
        initBackStackListener();
        addFirstFragment(savedInstanceState);
    }

    private final void initBackStackListener() {
        final FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final int count = fm.getBackStackEntryCount();
                // If back popped the last entry, the activity finishes instead of showing an empty
                // container; otherwise the top entry's name, which is the class name given to
                // addToBackStack, becomes current.
                if (count == 0 && mWasBackPressed)
                    finish();
                else if (count > 0)
                    mCurrentVisibleFragment = (fm.getBackStackEntryAt(count - 1)).getName();
            }
        });
    }

    private void addFirstFragment(final Bundle savedState) {
        if (savedState == null)
                handleUserExist();
        else {
            // After a restore mCurrentVisibleFragment is null, so the top entry is re-shown
            // through the normal switch path, which finds the restored fragment by its tag.
            Fragment_Base.hideAllFragments(this);
            final FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                final FragmentManager.BackStackEntry e = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                setCurrentFragmentByClassName(e.getName());
            } else
                handleUserExist();
        }
    }

    //если это первый запуск после авторизации, редиректим на страницу редактирования
    private final void handleUserExist() {
        if (ShoblaApplication.getInstance().isFirstLogin() ) {
            setCurrentFragmentByClassName(ProfileFirstEditFragment.class.getName());
            ShoblaApplication.getInstance().setFirstLaunch(false);
        } else
            setCurrentFragmentByClassName(MainScreenContainerFragment.class.getName());
    }


    /**
     * Устанавливает текущий фрагмент и добавляет его в бэкстэк
     */
    public void setCurrentFragmentByClassName(final String className) {
        setCurrentFragmentByClassName(className,null, true);
    }

    /**
     * Устанавливает текущий фрагмент и добавляет его в бэкстэк
     */
    public void setCurrentFragmentByClassName(final String className,final Bundle params) {
        setCurrentFragmentByClassName(className,params, true);
    }
    /**
     * Устанавливает текущий фрагмент с параметром addToBackStack
     */
    public void setCurrentFragmentByClassName(final String className,final Bundle params, final boolean addToBackStack) {
        // Example: with A current, a switch to B makes A previous and B current; asking for B
        // again leaves both fields unchanged. After this block mCurrentVisibleFragment always
        // equals className.
        if (mCurrentVisibleFragment == null || !mCurrentVisibleFragment.equals(className)) {
            if (mCurrentVisibleFragment!= null)
                mPrevVisibleFragment = mCurrentVisibleFragment;
            mCurrentVisibleFragment = className;
        }

        final FragmentManager fm = getSupportFragmentManager();
        if (fm  != null && (mPrevVisibleFragment == null || !mPrevVisibleFragment.equals(className) ||  mPrevVisibleFragment.equals(mCurrentVisibleFragment) )) {
            final FragmentTransaction ft =  fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag(mPrevVisibleFragment);
            if (fragment!= null)
                ft.hide(fragment);
            // Only a newly created fragment is added to the back stack; an existing one is
            // re-shown with the new params, so repeated switches to the same class add no extra
            // entries.
            if ((fragment = fm.findFragmentByTag(className)) == null) {
                fragment = instantinateFragment(className, params);
                if (fragment != null) {
                    // Tagging with the class name lets findFragmentByTag, getFragment and the back
                    // stack listener find this fragment again.
                    ft.add(R.id.activity_fragment_manager_frame_content, fragment, className);
                    ft.show(fragment);
                    if (addToBackStack)
                        ft.addToBackStack(className);
                    // commitAllowingStateLoss lets the switch happen even after state has been
                    // saved, for instance from a late event, at the cost of the change being lost
                    // on restore.
                    ft.commitAllowingStateLoss();
                }
            } else {
                if (fragment instanceof Fragment_Base)
                    ((Fragment_Base)fragment).setParams(params);
                ft.show(fragment);
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Loads the class by reflection and lets Fragment_Base.getInstance build it with params; an
     * unknown class name yields null, and the caller then commits nothing.
     */
    private Fragment instantinateFragment(final String className, final Bundle params) {
        Class c;
        try {
            c  = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return Fragment_Base.getInstance(c, params);
    }
    public final void onEvent(final UserLogoutEvent event) {
        final Intent intent = new Intent(this, AuthActivity.class);
        startActivity(intent);
        finish();
    }

     public final void onEvent(final ShowFragmentEvent event) {
        // mWasBackPressed is reset first, so the back stack emptying during clearBackStack does
        // not finish the activity before the requested fragment is shown.
        if (event.needClearStack()) {
            mWasBackPressed = false;
            clearBackStack();
        }
        setCurrentFragmentByClassName(event.getFragmentName(), event.getParams());
    }

    /**
     * Routing through onBackPressed sets the back flag exactly as the hardware key does.
     */
    public final void onEvent(final BackPressedEvent event) {
        onBackPressed();
    }

    /**
     * Loader work is posted to the UI thread. START and RESTART look up the handler fragment by
     * name and cast it to LoaderCallbacks, so that fragment must implement the interface. All
     * loaders live in this activity's LoaderManager, so cursor ids must be unique across all
     * handler fragments.
     */
    public final void onEvent(final CursorEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getAction() == CursorEvent.ACTION.START) {
                    final LoaderManager.LoaderCallbacks callback = (LoaderManager.LoaderCallbacks) getFragment(event.getHandler());
                    getSupportLoaderManager().initLoader(event.getCursorId(), null, callback);
                } else if (event.getAction() == CursorEvent.ACTION.RESTART) {
                    final LoaderManager.LoaderCallbacks callback = (LoaderManager.LoaderCallbacks) getFragment(event.getHandler());
                    getSupportLoaderManager().restartLoader(event.getCursorId(), null, callback);
                } else if (event.getAction() == CursorEvent.ACTION.DESTROY)
                    getSupportLoaderManager().destroyLoader(event.getCursorId());
            }
        });
    }

    /**
     * Searches by tag first, then for a top-level fragment whose class name equals fragmentName,
     * then among each top-level fragment's children; returns null when nothing matches.
     */
    public final Fragment getFragment(final String fragmentName) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fr =  fm.findFragmentByTag(fragmentName);

        if (fr == null) {
            final List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                for (final Fragment fragment : fragments)
                    if (fragment != null) {
                        if (fragment.getClass().getName().equals(fragmentName))
                            return fragment;
                        else if ((fr = getSubfragment(fragment.getClass().getName(), fragmentName)) != null)
                            return fr;
                    }

            }
        }
        return fr;
    }

    /**
     * Finds the base fragment by tag, which equals its class name for fragments added here, then
     * scans its child FragmentManager for a matching class name.
     */
    private Fragment getSubfragment(final String baseFragmentTag, final String subfragmentTag) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm != null ) {
            final Fragment fr =  fm.findFragmentByTag(baseFragmentTag);
            if (fr != null) {
                final List<Fragment> fragments = fr.getChildFragmentManager().getFragments();
                if (fragments != null)
                    for (final Fragment fragment : fragments) {
                        if (fragment != null && fragment.getClass().getName().equals(subfragmentTag))
                            return fragment;
                    }
            }
        }
        return null;
    }



    @Override
    public void onBackPressed() {
        // The flag must be set before super pops the stack, because the back stack listener reads
        // it on that change.
        mWasBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the fragment named by mCurrentVisibleFragment, and child
        // fragments are searched too.
        final Fragment fragment = getFragment(mCurrentVisibleFragment);

        if (fragment != null )
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getPhoneOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected int getTabletOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ShoblaApplication.getInstance().onDestroy();
    }
}
