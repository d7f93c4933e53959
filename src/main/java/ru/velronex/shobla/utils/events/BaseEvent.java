package ru.velronex.shobla.utils.events;

/**
 * Empty. None of the events shown here extend it.
 */
public class BaseEvent {

}
