/*
 * Five distinct integer cursor ids, numbered zero to four, with no other behaviour.
 */
package ru.velronex.shobla.utils.db;

public class CursorsConstants {

	public static final int CURSOR_POSTS = 0;
	public static final int CURSOR_POSTS_PREMIUM = 1;
	public static final int CURSOR_MY_PHOTO = 2;
	public static final int CURSOR_DIALOGS = 3;
	public static final int CURSOR_MESSAGES = 4;
}
