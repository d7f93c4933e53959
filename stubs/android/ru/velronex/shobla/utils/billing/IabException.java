// Stand-in for the in-app billing helper's IabException (Play Store billing absent here): a billing call that could not be made.
package ru.velronex.shobla.utils.billing;

public class IabException extends Exception {

	IabException(String message) {
		super(message);
	}
}
