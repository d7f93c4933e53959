package ru.velronex.shobla.utils.events;

/**
 * Carries no data. Its type alone signals that the user photo changed.
 */
public class UserPhotoChangedEvent {
	/**
	 * The default constructor
	 */
	public UserPhotoChangedEvent() {
	}
}
