package com.calvetro.javabiotoolkit;

/**
 * The directionality interface represents enums that provide the framework for
 * easily representing and manipulating directionalities throughout this API.  
 * Directionality is an important requirement of this API since this provides
 * the notion of orientation of biological sequences.  In principle, this notion
 * may be applied to any sequence type.
 * 
 */
public interface BioSequenceDirectionality {
	/**
	 * interface getFullName() method definition.
	 * 
	 * @return A String representing this BioSequenceDirectionality by a descriptive name.  
	 * For example: C5-C3, 5' to 3' direction for a nucleotide sequence.
	 */
	public String getFullName();
	
	/**
	 * interface reverse() method definition.
	 * 
	 * @return This directionality as seen from the other end of the sequence chain. 
	 * For example; the reverse of a C5-C3, 5' to 3' direction is a C3-C5, 3' to 5' direction.
	 */
	public BioSequenceDirectionality reverse();
	
	/**
	 * interface toString() method definition.
	 * 
	 * @return A String representing this BioSequenceDirectionality.  For example: 5'->3'.
	 */
	public String toString();
}
