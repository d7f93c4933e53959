package ru.velronex.shobla.utils.events;

/**
 * Empty. No event class extends it.
 */
public class BaseEvent {

}
