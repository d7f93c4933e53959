/*
 * Marker event with no data; its type alone signals a back press.
 */
package ru.velronex.shobla.utils.events;

public class BackPressedEvent {
}
