package ru.velronex.shobla.utils.events;

/**
 * Carries no data. Its type alone signals that the profile arrived.
 */
public class UserProfileReceivedEvent {
	/**
	 * The default constructor
	 */
	public UserProfileReceivedEvent() {
	}
}
