/*
 * Event carrying a possibly null Bundle of companion fragment arguments.
 */
package ru.velronex.shobla.utils.events;

import android.os.Bundle;

public class ShowCompanionFragmentEvent {
	private final Bundle mParams;
	public ShowCompanionFragmentEvent(Bundle params) {
		mParams = params;
	}
	public final Bundle getParams() {
		return mParams;
	}
}
