/*
 * Event requesting a fragment by name, with a flag saying whether to clear the back stack and an
 * optional argument Bundle.
 */
package ru.velronex.shobla.utils.events;

import android.os.Bundle;

public class ShowFragmentEvent {
	private final String mFragmentName;
	private final boolean mClearStack;
	private final Bundle mParams;
	public ShowFragmentEvent(String fragmentName) {
		// Defaults to clearing the stack and passing no arguments.
		this(fragmentName, true, null);
	}
	public ShowFragmentEvent(String fragmentName, boolean clearStack, Bundle params) {
		mFragmentName = fragmentName;
		mClearStack = clearStack;
		mParams = params;
	}
	public final boolean needClearStack() {
		return mClearStack;
	}
	public final String getFragmentName() {
		return mFragmentName;
	}
	public final Bundle getParams() {
		return mParams;
	}
}
