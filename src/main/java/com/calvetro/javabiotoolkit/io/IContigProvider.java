package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a long sequence of a FASTA record in components of at most 100000 residues, so the whole
 * sequence never has to be held at once.
 */
public interface IContigProvider {

	/**
	 * Loads the component at index, from 0 to getNumberOfComponents()-1.
	 * @param ignoreInvalidCharacters If false, a character that is not a base or a line separator
	 * 			throws an InvalidSequenceCharacterException.
	 */
	public DNASequence loadDnaComponent(boolean ignoreInvalidCharacters, int index) throws SequenceTooLongException, FileNotFoundException, InvalidSequenceCharacterException, IOException;

	/**
	 * Loads the component at index, dropping invalid characters.
	 */
	public DNASequence loadDnaComponent(int index) throws SequenceTooLongException, InvalidSequenceCharacterException, FileNotFoundException, IOException;

	/**
	 * Every component holds 100000 residues except the last, which holds the rest. A
	 * 250000-residue record gives 3 components of 100000, 100000 and 50000.
	 */
	public int getNumberOfComponents();

	/**
	 * @return The length of the whole sequence.
	 */
	public int contigLength();
}
