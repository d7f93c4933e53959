// Stand-in for the Twitter sign-in library's TwitterError (Twitter absent here): an error answered by Twitter.
package com.sugree.twitter;

public class TwitterError extends Exception {

	public TwitterError(String message) {
		super(message);
	}
}
