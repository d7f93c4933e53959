// Stand-in for the Twitter sign-in library's DialogError (Twitter absent here): the sign-in dialog failed.
package com.sugree.twitter;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
