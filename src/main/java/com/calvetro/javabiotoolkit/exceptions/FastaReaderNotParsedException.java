/*
 * Checked exception offering an empty constructor and a message constructor that hands the text to
 * Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class FastaReaderNotParsedException extends Exception {

	private static final long serialVersionUID = -7722738157155777431L;

	public FastaReaderNotParsedException() {}

	/**
	 * @param message
	 */
	public FastaReaderNotParsedException(String message) {
		super(message);
	}
}
