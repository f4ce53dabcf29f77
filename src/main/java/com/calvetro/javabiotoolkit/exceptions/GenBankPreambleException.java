/*
 * Checked exception with a bare constructor and one handing its message to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class GenBankPreambleException extends Exception
{
	private static final long serialVersionUID = -8598760812591492524L;

	public GenBankPreambleException()
	{
	}

	public GenBankPreambleException(String message)
	{
		super(message);
	}
}
