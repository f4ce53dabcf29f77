/*
 * Checked exception offering an empty constructor and one that stores a message through Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class GenBankSectionException extends Exception
{
	private static final long serialVersionUID = 197210351241204800L;

	public GenBankSectionException()
	{
	}

	public GenBankSectionException(String message)
	{
		super(message);
	}
}
