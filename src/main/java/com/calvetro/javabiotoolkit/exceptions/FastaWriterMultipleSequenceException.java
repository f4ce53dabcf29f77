/*
 * Checked exception with a no-argument constructor and a constructor that forwards its message
 * string to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class FastaWriterMultipleSequenceException extends Exception {

	private static final long serialVersionUID = 8239920764654914353L;

	public FastaWriterMultipleSequenceException() {}
	
	/**
	 * 
	 * @param msg
	 */
	public FastaWriterMultipleSequenceException(String msg) {
		super(msg);
	}
}
