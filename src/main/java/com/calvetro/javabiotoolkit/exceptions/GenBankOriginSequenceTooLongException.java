/*
 * Checked exception with two constructors, the second forwarding a detail message to the Exception
 * superclass.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class GenBankOriginSequenceTooLongException extends Exception
{
	private static final long serialVersionUID = -8737188886498830453L;

	public GenBankOriginSequenceTooLongException()
	{
	}

	public GenBankOriginSequenceTooLongException(String message)
	{
		super(message);
	}
}
