/*
 * Checked exception with a bare constructor and one that passes a detail message to Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class AnnotationInvalidRangeException extends Exception
{
	private static final long serialVersionUID = -1045453928587415279L;

	public AnnotationInvalidRangeException()
	{
	}

	public AnnotationInvalidRangeException(String message)
	{
		super(message);
	}
}
