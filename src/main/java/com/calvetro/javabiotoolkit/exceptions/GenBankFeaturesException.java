/*
 * Checked exception with an empty constructor and one passing a message to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class GenBankFeaturesException extends Exception
{
	private static final long serialVersionUID = 197210351241204800L;

	public GenBankFeaturesException()
	{
	}

	public GenBankFeaturesException(String message)
	{
		super(message);
	}
}
