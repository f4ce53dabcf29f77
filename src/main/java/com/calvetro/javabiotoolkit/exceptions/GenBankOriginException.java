/*
 * Checked exception that adds nothing beyond an empty and a message-taking constructor.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class GenBankOriginException extends Exception
{
	private static final long serialVersionUID = 197210351241204800L;

	public GenBankOriginException()
	{
	}

	public GenBankOriginException(String message)
	{
		super(message);
	}
}
