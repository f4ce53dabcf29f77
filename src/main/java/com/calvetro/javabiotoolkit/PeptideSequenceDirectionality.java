/*
 * Marks a peptide sequence as read N-to-C or C-to-N. toString gives the short label, and
 * getFullName gives the spelled-out termini.
 */
package com.calvetro.javabiotoolkit;

public enum PeptideSequenceDirectionality implements BioSequenceDirectionality {
	N_C("N-C", "N-terminus to C-terminus"), C_N("C-N", "C-terminus to N-terminus");

	private String name;
	private String fullName;

	private PeptideSequenceDirectionality(String name, String fullName) {
		this.name = name;
		this.fullName = fullName;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public PeptideSequenceDirectionality reverse() {
		// Swaps the two constants, so reversing twice gives back the original.
		if (this == N_C)
			return C_N;
		return N_C;
	}

	@Override
	public String toString() {
		return name;
	}
}
