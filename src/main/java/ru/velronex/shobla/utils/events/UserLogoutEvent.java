package ru.velronex.shobla.utils.events;

/**
 * Carries no data. Its type alone signals that the user logged out.
 */
public class UserLogoutEvent {
	/**
	 * The default constructor
	 */
	public UserLogoutEvent() {
	}
}
