package ru.velronex.shobla.utils.events;

/**
 * Carries no data. Its type alone announces a new dialog.
 */
public class NewDialogEvent {
	/**
	 * The default constructor
	 */
	public NewDialogEvent() {
	}
}
