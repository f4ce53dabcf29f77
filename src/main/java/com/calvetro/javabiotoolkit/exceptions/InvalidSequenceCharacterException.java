/*
 * Checked exception carrying only a serial version, an empty constructor and a message
 * constructor.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class InvalidSequenceCharacterException extends Exception
{	
	private static final long serialVersionUID = 4852533759601889722L;

	public InvalidSequenceCharacterException()
	{
	}

	public InvalidSequenceCharacterException(String message)
	{
		super(message);
	}
}
