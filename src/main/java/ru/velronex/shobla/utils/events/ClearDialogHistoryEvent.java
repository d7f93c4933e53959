package ru.velronex.shobla.utils.events;

/**
 * Carries no data. Its type alone signals clearing dialog history.
 */
public class ClearDialogHistoryEvent {
	/**
	 * The default constructor
	 */
	public ClearDialogHistoryEvent() {
	}
}
