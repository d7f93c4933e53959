/*
 * Event reporting a back stack size, fixed at construction and read back through getSize.
 */
package ru.velronex.shobla.utils.events;

public class BackStackChangeEvent {
	private int mSize;
	public BackStackChangeEvent(int size) {
		mSize = size;
	}
	public final int getSize() {
		return mSize;
	}
}
