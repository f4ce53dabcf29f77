/*
 * Gives nucleotide sequences one of two orientations. toString returns the short label, not the
 * constant name, and getFullName returns the long one.
 */
package com.calvetro.javabiotoolkit;

/**
 * Directionality of nucleotide sequences (5' to 3' or 3' to 5').
 */
public enum NucleotideSequenceDirectionality implements BioSequenceDirectionality {
	C5_C3("5-3", "5' to 3'"), C3_C5("3-5", "3' to 5'");

	private String name;
	private String fullName;

	private NucleotideSequenceDirectionality(String name, String fullName) {
		this.name = name;
		this.fullName = fullName;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public NucleotideSequenceDirectionality reverse() {
		// There are only two constants, so any value other than C5_C3 is C3_C5, and this swaps
		// them.
		if (this == C5_C3)
			return C3_C5;
		return C5_C3;
	}

	@Override
	public String toString() {
		return name;
	}
}
