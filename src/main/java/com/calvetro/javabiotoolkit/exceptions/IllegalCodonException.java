/*
 * Checked exception with an empty constructor and one passing its message to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class IllegalCodonException extends Exception {
	
	private static final long serialVersionUID = 4682583874226475739L;

	public IllegalCodonException() {
	}

	public IllegalCodonException(String message) {
		super(message);
	}

}
