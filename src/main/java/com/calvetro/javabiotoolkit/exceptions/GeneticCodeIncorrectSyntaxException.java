/*
 * Checked exception with a no-argument constructor and one that forwards a detail message to
 * Exception.
 */
package com.calvetro.javabiotoolkit.exceptions;

public class GeneticCodeIncorrectSyntaxException extends Exception
{
	private static final long serialVersionUID = -7790747569566297334L;

	public GeneticCodeIncorrectSyntaxException()
	{
	}

	public GeneticCodeIncorrectSyntaxException(String message)
	{
		super(message);
	}
}
