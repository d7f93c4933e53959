/*
 * Marker event without fields; its type alone signals a dialog deletion.
 */
package ru.velronex.shobla.utils.events;

public class DeleteDialogEvent {
	public DeleteDialogEvent() {
	}
}
