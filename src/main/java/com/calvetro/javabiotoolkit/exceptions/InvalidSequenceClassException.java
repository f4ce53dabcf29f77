/*
 * Checked exception with a bare constructor and a constructor forwarding a message to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class InvalidSequenceClassException extends Exception {

	private static final long serialVersionUID = 5330902788142698201L;

	public InvalidSequenceClassException() {
	}

	public InvalidSequenceClassException(String message) {
		super(message);
	}
	
}
