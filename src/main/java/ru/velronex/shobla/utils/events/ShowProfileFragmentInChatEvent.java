/*
 * Field-less marker event; its type alone requests the in-chat profile.
 */
package ru.velronex.shobla.utils.events;

public class ShowProfileFragmentInChatEvent {
	/**
	 * The default constructor
	 */
	public ShowProfileFragmentInChatEvent() {
	}
}
