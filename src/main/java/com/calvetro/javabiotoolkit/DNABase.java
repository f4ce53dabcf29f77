/*
 * Defines the DNA residue codes: the four bases, the two- and three-base ambiguity codes, N for
 * any base, and a gap. Each constant carries a display character, a regex fragment and a readable
 * name. Character lookup, complement, both expansions and RNA transcription each read a static
 * map. Each map is built on the first call of its method, inside a block synchronized on the class
 * object, so the methods can be called in any order.
 */
package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * It's used to name DNA bases.
 * 
 */
public enum DNABase implements BioResidue, Serializable {
	/**
	 * Adenine.
	 */
	A('A', "aA", "Adenine"), 
	/**
	 * Cytosine.
	 */
	C('C', "cC", "Cytosine"), 
	/**
	 * Guanine.
	 */
	G('G', "gG", "Guanine"), 
	/**
	 * Thymine.
	 */
	T('T', "tT", "Thymine"),
	/**
	 * Guanine or adenine.
	 */
	R('R', "rR", "Guanine or adenine"), 
	/**
	 * Thymine or cytosine.
	 */
	Y('Y', "yY", "Thymine or cytosine"), 
	/**
	 * Guanine or thymine.
	 */
	K('K', "kK", "Guanine or thymine"), 
	/**
	 * Adenine or cytosine.
	 */
	M('M', "mM", "Adenine or cytosine"), 
	/**
	 * Guanine or cytosine.
	 */
	S('S', "sS", "Guanine or cytosine"), 
	/**
	 * Adenine or thymine.
	 */
	W('W', "wW", "Adenine or thymine"), 
	/**
	 * Guanine, thymine or cytosine.
	 */
	B('B', "bB", "Guanine, thymine or cytosine"), 
	/**
	 * Guanine, cytosine or adenine.
	 */
	V('V', "vV", "Guanine, cytosine or adenine"), 
	/**
	 * Guanine, adenine or thymine.
	 */
	D('D', "dD", "Guanine, adenine or thymine"), 
	/**
	 * Adenine, cytosine or thymine.
	 */
	H('H', "hH", "Adenine, cytosine or thymine"), 
	/**
	 * Any base, also used for sequences in which only some of the bases are known.
	 */
	N('N', "nN", "Any"),
	/**
	 * Gap.
	 */
	GAP('-', "\\_\\-\\.\\*", "Gap");
	
	/**
	 * Holds an uppercase letter for every constant except GAP, which holds '-'; toString and both
	 * case getters derive their result from it.
	 */
	private char baseChar;
	/**
	 * A set of regex character-class members rather than a full pattern: "aA" matches either case
	 * of A, and GAP's fragment escapes underscore, hyphen, dot and asterisk.
	 */
	private String regex;
	private String fullName;

	private DNABase(final char name, final String regex, final String fullName) {
		this.baseChar = name;
		this.regex = regex;
		this.fullName = fullName;
	}
	
	/*
	 * maps
	 */
	private static Map<Character, DNABase> charToBaseMap;
	/**
	 * Each of these maps stays null until its method first runs; the null check under the class
	 * lock makes sure only one thread fills it.
	 */
	private static Map<DNABase, DNABase> baseToComplementaryBaseMap;
	private static Map<DNABase, DNABase[]> baseToUnambiguousBasesMap;
	private static Map<DNABase, DNABase[]> baseToAmbiguousBasesMap;
	private static Map<DNABase, RNABase> baseToRNABaseMap;
	
	/**
	 * Gets the regular expressions of {@link DNABase} regroup.
	 * @return {@link String}
	 */
	public static String getRegexes() {
		// Joins the fragments in declaration order with no brackets added, so the result for A and
		// C alone would be "aAcC"; it only works as a pattern once placed inside a character
		// class.
		final StringBuilder allowed = new StringBuilder();
		for (final DNABase b : values()) {
			allowed.append(b.regex);
		}
		return allowed.toString();
	}

	/**
	 * Gets the {@link DNABase} from a given {@link Character}.
	 * @param c {@link Character} to get the {@link DNABase}
	 * @return {@link DNABase}
	 */
	public static DNABase valueOf(final char c) {
		synchronized (DNABase.class) {
			if (charToBaseMap == null) {
				charToBaseMap = new HashMap<Character, DNABase>(33);
				for (DNABase b : values()) {
					// GAP's '-' is not an uppercase letter, so this test leaves the gap out here;
					// its four accepted characters are added one by one below.
					if (Character.isUpperCase(b.baseChar)) {
						charToBaseMap.put(Character.toUpperCase(b.baseChar), b);
						charToBaseMap.put(Character.toLowerCase(b.baseChar), b);
					}
				}
				charToBaseMap.put('_', GAP);
				charToBaseMap.put('-', GAP);
				charToBaseMap.put('*', GAP);
				charToBaseMap.put('.', GAP);
			}
		}
		// Both cases of every letter map to the same constant, so 'r' and 'R' both give R. Any
		// character not added above, such as 'X' or a digit, gives null.
		return charToBaseMap.get(c);
	}

	/* (non-Javadoc)
	 * @see BioResidue#getFullName()
	 */
	@Override
	public String getFullName() {
		return fullName;
	}

	/* (non-Javadoc)
	 * @see BioResidue#getLowerCaseChar()
	 */
	@Override
	public char getLowerCaseChar() {
		// For GAP, toLowerCase leaves '-' unchanged, so both case getters return '-'.
		return Character.toLowerCase(baseChar); 
	}

	/* (non-Javadoc)
	 * @see BioResidue#getUpperCaseChar()
	 */
	@Override
	public char getUpperCaseChar() {
		return Character.toUpperCase(baseChar);
	}

	/* (non-Javadoc)
	 * @see BioResidue#getRegex()
	 */
	@Override
	public String getRegex() {
		return regex;
	}
	
	/*
	 * (non-Javadoc)
	 * @see BioResidue#expandToAll()
	 */
	@Override
	public DNABase[] expandToAll() {
		// Each entry lists the code itself, its concrete bases, and each two-base code whose bases
		// are a subset of it. For B (G, T or C) that is B, G, T, C plus S {G,C}, K {G,T} and Y
		// {T,C}; N lists all fifteen non-gap codes.
		synchronized (DNABase.class) {
			if (baseToAmbiguousBasesMap == null) {
				baseToAmbiguousBasesMap = new HashMap<DNABase, DNABase[]>(
						values().length);
				baseToAmbiguousBasesMap.put(A, new DNABase[] { A });
				baseToAmbiguousBasesMap.put(C, new DNABase[] { C });
				baseToAmbiguousBasesMap.put(G, new DNABase[] { G });
				baseToAmbiguousBasesMap.put(T, new DNABase[] { T });
				baseToAmbiguousBasesMap.put(R, new DNABase[] { R, G, A });
				baseToAmbiguousBasesMap.put(Y, new DNABase[] { Y, T, C });
				baseToAmbiguousBasesMap.put(K, new DNABase[] { K, G, T });
				baseToAmbiguousBasesMap.put(M, new DNABase[] { M, A, C });
				baseToAmbiguousBasesMap.put(S, new DNABase[] { S, G, C });
				baseToAmbiguousBasesMap.put(W, new DNABase[] { W, A, T });
				baseToAmbiguousBasesMap.put(B, new DNABase[] { B, G, T, C, S, K, Y });
				baseToAmbiguousBasesMap.put(V, new DNABase[] { V, G, C, A, R, S, M });
				baseToAmbiguousBasesMap.put(D, new DNABase[] { D, G, A, T, K, R, W });
				baseToAmbiguousBasesMap.put(H, new DNABase[] { H, A, C, T, W, M, Y });
				baseToAmbiguousBasesMap.put(N, new DNABase[] { N, G, T, C, A, R, Y, K,
						M, S, W, B, V, D, H });
				baseToAmbiguousBasesMap.put(GAP, new DNABase[] { GAP });
			}
		}
		// Every call returns the same array instance held in the map, so writing into the returned
		// array changes what later calls return.
		return baseToAmbiguousBasesMap.get(this);
	}

	/* (non-Javadoc)
	 * @see BioResidue#expandToUnambiguous()
	 */
	@Override
	public DNABase[] expandToUnambiguous() {
		synchronized (DNABase.class) {
			if (baseToUnambiguousBasesMap == null) {
				baseToUnambiguousBasesMap = new HashMap<DNABase, DNABase[]>(
						values().length);
				baseToUnambiguousBasesMap.put(A, new DNABase[] { A });
				baseToUnambiguousBasesMap.put(C, new DNABase[] { C });
				baseToUnambiguousBasesMap.put(G, new DNABase[] { G });
				baseToUnambiguousBasesMap.put(T, new DNABase[] { T });
				baseToUnambiguousBasesMap.put(R, new DNABase[] { G, A });
				baseToUnambiguousBasesMap.put(Y, new DNABase[] { T, C });
				baseToUnambiguousBasesMap.put(K, new DNABase[] { G, T });
				baseToUnambiguousBasesMap.put(M, new DNABase[] { A, C });
				baseToUnambiguousBasesMap.put(S, new DNABase[] { G, C });
				baseToUnambiguousBasesMap.put(W, new DNABase[] { A, T });
				baseToUnambiguousBasesMap.put(B, new DNABase[] { G, T, C });
				baseToUnambiguousBasesMap.put(V, new DNABase[] { G, C, A });
				baseToUnambiguousBasesMap.put(D, new DNABase[] { G, A, T });
				baseToUnambiguousBasesMap.put(H, new DNABase[] { A, C, T });
				// N expands to the four concrete bases; ambiguous codes never appear in these
				// arrays, so callers can treat every element as A, C, G, T or GAP.
				baseToUnambiguousBasesMap.put(N, new DNABase[] { A, C, G, T });
				baseToUnambiguousBasesMap.put(GAP, new DNABase[] { GAP });
			}
		}
		return baseToUnambiguousBasesMap.get(this);
	}

	/**
	 * Gets the complementary {@link DNABase}.
	 * @return {@link DNABase}
	 */
	public DNABase getComplementary() {
		// The mapping swaps pairs: R and Y, K and M, B and V, D and H. S, W, N and GAP map to
		// themselves, because complementing their bases gives the same set, for example S {G,C}
		// goes to {C,G}.
		synchronized (DNABase.class) {
			if (baseToComplementaryBaseMap == null) {
				baseToComplementaryBaseMap = new HashMap<DNABase, DNABase>(values().length);
				baseToComplementaryBaseMap.put(A, T);
				baseToComplementaryBaseMap.put(C, G);
				baseToComplementaryBaseMap.put(G, C);
				baseToComplementaryBaseMap.put(T, A);
				baseToComplementaryBaseMap.put(R, Y);
				baseToComplementaryBaseMap.put(Y, R);
				baseToComplementaryBaseMap.put(K, M);
				baseToComplementaryBaseMap.put(M, K);
				baseToComplementaryBaseMap.put(S, S);
				baseToComplementaryBaseMap.put(W, W);
				baseToComplementaryBaseMap.put(B, V);
				baseToComplementaryBaseMap.put(V, B);
				baseToComplementaryBaseMap.put(D, H);
				baseToComplementaryBaseMap.put(H, D);
				baseToComplementaryBaseMap.put(N, N);
				baseToComplementaryBaseMap.put(GAP, GAP);
			}
		}
		return baseToComplementaryBaseMap.get(this);
	}
	
	/**
	 * Gets a corresponding {@link RNABase}
	 * @return {@link RNABase}
	 */
	public RNABase getTranscript() {
		synchronized (DNABase.class) {
			if (baseToRNABaseMap == null) {
				baseToRNABaseMap = new HashMap<DNABase, RNABase>(values().length);
				baseToRNABaseMap.put(A, RNABase.A);
				baseToRNABaseMap.put(C, RNABase.C);
				baseToRNABaseMap.put(G, RNABase.G);
				// T is the only base whose transcript has a different letter (U); every other
				// code, gap included, maps to the RNABase constant of the same name.
				baseToRNABaseMap.put(T, RNABase.U);
				baseToRNABaseMap.put(R, RNABase.R);
				baseToRNABaseMap.put(Y, RNABase.Y);
				baseToRNABaseMap.put(K, RNABase.K);
				baseToRNABaseMap.put(M, RNABase.M);
				baseToRNABaseMap.put(S, RNABase.S);
				baseToRNABaseMap.put(W, RNABase.W);
				baseToRNABaseMap.put(B, RNABase.B);
				baseToRNABaseMap.put(V, RNABase.V);
				baseToRNABaseMap.put(D, RNABase.D);
				baseToRNABaseMap.put(H, RNABase.H);
				baseToRNABaseMap.put(N, RNABase.N);
				baseToRNABaseMap.put(GAP, RNABase.GAP);
			}
		}
		return baseToRNABaseMap.get(this);
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the one-character code, so GAP prints as "-" while name() still gives "GAP";
		// valueOf(char) on this character returns the same constant.
		return String.valueOf(baseChar);
	}

}
