/*
 * Event asking for a cursor, chosen by integer id, to start, restart or be destroyed, optionally
 * tagged with a handler class name that the two-argument constructor leaves null.
 */
package ru.velronex.shobla.utils.events;

public class CursorEvent {

	private ACTION mAction;
	private String mHandlerClass;
	private int mCursorId;

	public CursorEvent(ACTION action, int cursorId) {
		this(action, cursorId, null);
	}

	public CursorEvent(ACTION action, int cursorId, String hadler) {
		mAction = action;
		mCursorId = cursorId;
		mHandlerClass = hadler;
	}

	public String getHandler() {
		return mHandlerClass;
	}

	public int getCursorId() {
		return mCursorId;
	}

	public ACTION getAction() {
		return mAction;
	}

	public enum ACTION {START, RESTART, DESTROY}

}
