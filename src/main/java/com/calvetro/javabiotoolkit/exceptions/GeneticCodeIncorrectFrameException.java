package com.calvetro.javabiotoolkit.exceptions;

/**
 * This exception is thrown when some codon in an ORF is not correctly
 * aligned on the sequence frame
 *
 */
public class GeneticCodeIncorrectFrameException extends Exception
{

	private static final long serialVersionUID = -2446790292647862904L;

	public GeneticCodeIncorrectFrameException()
	{
	}

	public GeneticCodeIncorrectFrameException(String message)
	{
		super(message);
	}
}
