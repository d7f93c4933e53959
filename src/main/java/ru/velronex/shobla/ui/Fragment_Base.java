/*
 * Base for the app's fragments, which reach their host mostly through the default EventBus.
 * Titles, cursor start, restart and destroy requests, and fragment switches are posted as events
 * rather than applied directly. getInstance builds a subclass by reflection and attaches its
 * arguments; onCreateView then copies those arguments into mParams and reads the phone/tablet
 * flag. Static helpers hide or remove every fragment of an activity in one transaction. Broadcast
 * receivers are registered on the application object, so each must be released through
 * destroyReceiver.
 */
package ru.velronex.shobla.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Constructor;
import java.util.List;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.Logger;
import ru.velronex.shobla.utils.events.CursorEvent;
import ru.velronex.shobla.utils.events.ShowFragmentEvent;
import ru.velronex.shobla.utils.events.TitleChangeEvent;

public abstract class Fragment_Base extends DialogFragment implements View.OnClickListener {

	public static final String APP_RECREATES = "app_recreates";
	protected Bundle mParams;
	private boolean isPhone;

	/**
	 * Needs a declared no-argument constructor on a Fragment_Base subclass. Any failure, such as a
	 * missing constructor or the wrong type, is printed and null is returned. Arguments are
	 * attached only when params is non-null.
	 */
	public static Fragment_Base getInstance(final Class<?> classToCreate,
			final Bundle params) {
		Fragment_Base newFragment = null;
		try {
			final Class<?>[] argTypes = new Class[] {};
			final Constructor<?> constructor = classToCreate.getDeclaredConstructor(argTypes);
			newFragment = (Fragment_Base) constructor.newInstance();

			if (params != null) {
				newFragment.setArguments(params);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			newFragment = null;
		}
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Until this runs, isPhone() returns false and mParams holds only what setParams gave it;
		// here mParams is replaced by the arguments.
		isPhone = getAppResources().getBoolean(R.bool.device_type);
		mParams = getArguments();
		if (savedInstanceState != null) {
			Logger.i(savedInstanceState.keySet().toString());
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e("ondestroy() - " + this.getClass().getSimpleName());
	}

	@Override
	public void onClick(View v) {

	}

	public Resources getAppResources() {
		return ShoblaApplication.getInstance().getResources();
	}

	public static void hideAllFragments(FragmentActivity activity) {
		final FragmentManager fm = activity.getSupportFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();

			// The list may hold null slots, which are skipped; all hides go into a single commit.
			final List<Fragment> fragments = fm.getFragments();
			if (fragments != null) {
				for (final Fragment fr : fragments) {
					if (fr != null) {
						ft.hide(fr);
					}
				}
			}
			ft.commit();
		}

	}

	public static void deleteAllfragments(FragmentActivity activity) {
		final FragmentManager fm = activity.getSupportFragmentManager();
		if (fm != null) {
			final FragmentTransaction ft = fm.beginTransaction();

			final List<Fragment> fms = fm.getFragments();
			if (fms != null) {
				for (final Fragment f : fms) {
					if (f != null) {
						ft.remove(f);
					}
				}
			}
			ft.commit();
		}
	}

	/**
	 * When the fragment is detached, the runnable is dropped without running.
	 */
	public void runOnUiThread(Runnable r) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(r);
		}
	}

	public void setParams(Bundle params) {
		this.mParams = params;
	}

	public boolean isPhone() {
		return isPhone;
	}

	protected void setTitle(int res_id) {
		setTitle(getAppResources().getString(res_id));
	}

	/**
	 * The title is not set here; a subscriber to TitleChangeEvent applies it.
	 */
	protected void setTitle(String title) {
        EventBus.getDefault().post(new TitleChangeEvent(title));
	}

	protected void registerReceiver(BroadcastReceiver r, IntentFilter f) {
		// Registered on the application, so the receiver outlives this fragment until
		// destroyReceiver unregisters it.
		ShoblaApplication.getInstance().registerReceiver(r, f);
	}

	protected void destroyReceiver(BroadcastReceiver r) {
		try {
            // Unregistering a receiver that is not registered throws; the exception is printed and
            // ignored, so a second call only prints a stack trace.
            ShoblaApplication.getInstance().unregisterReceiver(r);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void startCursor(int cursorId, String tag) {
        makeActionOnCursor(CursorEvent.ACTION.START, cursorId, tag);
    }

    public void restartCursor(int cursorId, String tag) {
        makeActionOnCursor(CursorEvent.ACTION.RESTART, cursorId, tag);
    }

    public void destroyCursor(int cursorId) {
        makeActionOnCursor(CursorEvent.ACTION.DESTROY, cursorId);
    }

    /**
     * Requests without a tag carry null; the CursorEvent subscriber acts on them.
     */
    protected void makeActionOnCursor(CursorEvent.ACTION action, int cursorId){
        makeActionOnCursor(action, cursorId, null);
    }

    private void makeActionOnCursor(CursorEvent.ACTION action, int cursorId, String tag){
        EventBus.getDefault().post(new CursorEvent(action, cursorId, tag));
    }

    public final void showFragment(final String name, final boolean clearStack) {
        showFragment(name, clearStack, null);
    }

    /**
     * Sends the fragment name, whether to clear the back stack and the optional params to whatever
     * handles ShowFragmentEvent.
     */
    public final void showFragment(final String name, final boolean clearStack, Bundle params) {
        EventBus.getDefault().post(new ShowFragmentEvent(name, clearStack, params));
    }

    public void onBackPressed() {
        if(getActivity()!=null){
            getActivity().onBackPressed();
        }
    }
}
