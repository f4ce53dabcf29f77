/*
 * Checked exception with an empty constructor and one handing a message to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class SequenceTooLongException extends Exception {

	private static final long serialVersionUID = -8563428757172340284L;

	public SequenceTooLongException() {
	}

	public SequenceTooLongException(String message) {
		super(message);
	}
	
}
