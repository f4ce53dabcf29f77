/*
 * Checked exception with a no-argument constructor and one that forwards its message to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class UnknownSequenceClassException extends Exception {

	private static final long serialVersionUID = -5379591274840324503L;

	public UnknownSequenceClassException() {
	}

	public UnknownSequenceClassException(String message) {
		super(message);
	}
	
}
