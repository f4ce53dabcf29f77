/*
 * Checked exception holding only a serial version and two constructors, one forwarding a message
 * to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class FastaWriterIllegalWrapException extends Exception {

	private static final long serialVersionUID = 3702591636717250232L;

	public FastaWriterIllegalWrapException() {
	}

	/**
	 * 
	 * @param message
	 */
	public FastaWriterIllegalWrapException(String message) {
		super(message);
	}

}
