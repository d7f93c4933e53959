/*
 * Event carrying a new title string, set once at construction.
 */
package ru.velronex.shobla.utils.events;

public class TitleChangeEvent {
	private final String mTitle;
	public TitleChangeEvent(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}
}
