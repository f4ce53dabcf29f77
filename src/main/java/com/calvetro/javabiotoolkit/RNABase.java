/*
 * RNABase enumerates the RNA base symbols: A, C, G, U, the two-, three- and four-base ambiguity
 * codes, and a gap. Each constant carries a display character, a regex fragment and a full name.
 * Four lookup tables (complement, the two expansions and the DNA counterpart) stay null until
 * their accessor's first call. That call fills the table inside a block synchronized on the class,
 * and the character table is built the same way. Expansions tell which bases a symbol may stand
 * for, and valueOf(char) turns text into constants, with null meaning the character is not a base.
 */
package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * RNA base object reference.
 */
public enum RNABase implements BioResidue, Serializable {
	A('A', "aA", "Adenine"), C('C', "cC", "Cytosine"), G('G', "gG", "Guanine"), U('U', "uU", "Uracil"),
	R('R', "rR", "Guanine or adenine"), Y('Y', "yY", "Uracil or cytosine"), K('K', "kK", "Guanine or uracil"),
	M('M', "mM", "Adenine or cytosine"), S('S', "sS", "Guanine or cytosine"), W('W', "wW", "Adenine or uracil"),
	B('B', "bB", "Guanine, uracil or cytosine"), V('V', "vV", "Guanine, cytosine or adenine"),
	D('D', "dD", "Guanine, adenine or uracil"), H('H', "hH", "Adenine, cytosine or uracil"),
	/**
	 * GAP's regex escapes '_', '-', '.' and '*' so they stay literal inside a character class, and
	 * valueOf maps exactly these four characters to GAP.
	 */
	N('N', "nN", "Any"), GAP('-', "\\_\\-\\.\\*", "Gap");

	// Improves the speed of base searching by turning it to O(1)
	private static Map<Character, RNABase> charToBaseMap;
	/**
	 * Each table stays null until its accessor first runs, and later calls reuse it.
	 */
	private static Map<RNABase, RNABase> baseToComplementaryBaseMap;
	private static Map<RNABase, RNABase[]> baseToUnambiguousBasesMap;
	private static Map<RNABase, RNABase[]> baseToAmbiguousBasesMap;
	private static Map<RNABase, DNABase> baseToDNABaseMap;

	// Class parameters
	private char baseChar;
	private String regex;
	private String fullName;

	RNABase(final char name, final String regex, final String fullName) {
		baseChar = name;
		this.regex = regex;
		this.fullName = fullName;
	}

	/**
	 * Concatenates every constant's regex in declaration order, giving "aAcCgGuU..." and ending
	 * with the escaped gap symbols. The result has no enclosing brackets.
	 */
	public static String getRegexes() {
		StringBuilder allowed = new StringBuilder();

		for (RNABase r : values()) {
			allowed.append(r.regex);
		}

		return allowed.toString();
	}

	/**
	 * The map is built lazily on first use, under the class lock; unknown characters return
	 * null.
	 */
	public static RNABase valueOf(final char c) {
		synchronized (RNABase.class) {
			if (charToBaseMap == null) {
				charToBaseMap = new HashMap<Character, RNABase>(33);

				for (RNABase b : RNABase.values()) {
					// Letter bases are mapped in both cases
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

		// Characters outside the table, such as 'T' or a digit, return null.
		return charToBaseMap.get(c);
	}

	public String getFullName() {
		return fullName;
	}

	public char getLowerCaseChar() {
		return Character.toLowerCase(baseChar);
	}

	public char getUpperCaseChar() {
		return Character.toUpperCase(baseChar);
	}

	public String getRegex() {
		return regex;
	}
	
	@Override
	public RNABase[] expandToAll() {
		synchronized (RNABase.class) {
			if (baseToAmbiguousBasesMap == null) {
				// Every entry lists the base itself first, then each base it can stand for. B
				// gives B, G, U, C and also S, K, Y, whose sets lie within {G, U, C}. A residue
				// matches a motif position when it is in this list, so a motif B accepts an S in
				// the sequence.
				baseToAmbiguousBasesMap = new HashMap<RNABase, RNABase[]>(RNABase.values().length);

				baseToAmbiguousBasesMap.put(A, new RNABase[] { A });
				baseToAmbiguousBasesMap.put(C, new RNABase[] { C });
				baseToAmbiguousBasesMap.put(G, new RNABase[] { G });
				baseToAmbiguousBasesMap.put(U, new RNABase[] { U });
				baseToAmbiguousBasesMap.put(R, new RNABase[] { R, G, A });
				baseToAmbiguousBasesMap.put(Y, new RNABase[] { Y, U, C });
				baseToAmbiguousBasesMap.put(K, new RNABase[] { K, G, U });
				baseToAmbiguousBasesMap.put(M, new RNABase[] { M, A, C });
				baseToAmbiguousBasesMap.put(S, new RNABase[] { S, G, C });
				baseToAmbiguousBasesMap.put(W, new RNABase[] { W, A, U });
				baseToAmbiguousBasesMap.put(B, new RNABase[] { B, G, U, C, S, K, Y });
				baseToAmbiguousBasesMap.put(V, new RNABase[] { V, G, C, A, R, S, M });
				baseToAmbiguousBasesMap.put(D, new RNABase[] { D, G, A, U, K, R, W });
				baseToAmbiguousBasesMap.put(H, new RNABase[] { H, A, C, U, W, M, Y });
				baseToAmbiguousBasesMap.put(N, new RNABase[] { N, G, U, C, A, R, Y, K, M, S, W, B, V, D, H });
				baseToAmbiguousBasesMap.put(GAP, new RNABase[] { GAP });
			}
		}

		return baseToAmbiguousBasesMap.get(this);
	}

	@Override
	public RNABase[] expandToUnambiguous() {
		synchronized (RNABase.class) {
			if (baseToUnambiguousBasesMap == null) {
				// Only A, C, G, U or GAP appear in these lists, and an ambiguity code is not
				// listed for itself. For example, N gives the four plain bases and R gives A and
				// G, so a sequence holding R would not match a motif R here.
				baseToUnambiguousBasesMap = new HashMap<RNABase, RNABase[]>(RNABase.values().length);

				baseToUnambiguousBasesMap.put(A, new RNABase[] { A });
				baseToUnambiguousBasesMap.put(C, new RNABase[] { C });
				baseToUnambiguousBasesMap.put(G, new RNABase[] { G });
				baseToUnambiguousBasesMap.put(U, new RNABase[] { U });
				baseToUnambiguousBasesMap.put(R, new RNABase[] { A, G });
				baseToUnambiguousBasesMap.put(Y, new RNABase[] { C, U });
				baseToUnambiguousBasesMap.put(K, new RNABase[] { G, U });
				baseToUnambiguousBasesMap.put(M, new RNABase[] { A, C });
				baseToUnambiguousBasesMap.put(S, new RNABase[] { G, C });
				baseToUnambiguousBasesMap.put(W, new RNABase[] { A, U });
				baseToUnambiguousBasesMap.put(B, new RNABase[] { C, G, U });
				baseToUnambiguousBasesMap.put(V, new RNABase[] { A, C, G });
				baseToUnambiguousBasesMap.put(D, new RNABase[] { A, G, U });
				baseToUnambiguousBasesMap.put(H, new RNABase[] { A, C, U });
				baseToUnambiguousBasesMap.put(N, new RNABase[] { A, C, G, U });
				baseToUnambiguousBasesMap.put(GAP, new RNABase[] { GAP });
			}
		}

		return baseToUnambiguousBasesMap.get(this);
	}

	public RNABase getComplementary() {
		synchronized (RNABase.class) {
			if (baseToComplementaryBaseMap == null) {
				// An ambiguity code maps to the code for its complemented set. R = {A, G} becomes
				// {U, C}, which is Y. S, W and N map to themselves because complementing their
				// sets gives the same set.
				baseToComplementaryBaseMap = new HashMap<RNABase, RNABase>(RNABase.values().length);

				// Complementary single base mapping
				baseToComplementaryBaseMap.put(A, U);
				baseToComplementaryBaseMap.put(C, G);
				baseToComplementaryBaseMap.put(G, C);
				baseToComplementaryBaseMap.put(U, A);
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

	public DNABase getReverseTranscript() {
		synchronized (RNABase.class) {
			if (baseToDNABaseMap == null) {
				// Each base maps to the DNABase constant with the same letter, except U, which
				// maps to T.
				baseToDNABaseMap = new HashMap<RNABase, DNABase>(RNABase.values().length);

				// RNA to single DNA base mapping
				baseToDNABaseMap.put(A, DNABase.A);
				baseToDNABaseMap.put(C, DNABase.C);
				baseToDNABaseMap.put(G, DNABase.G);
				baseToDNABaseMap.put(U, DNABase.T);
				baseToDNABaseMap.put(R, DNABase.R);
				baseToDNABaseMap.put(Y, DNABase.Y);
				baseToDNABaseMap.put(K, DNABase.K);
				baseToDNABaseMap.put(M, DNABase.M);
				baseToDNABaseMap.put(S, DNABase.S);
				baseToDNABaseMap.put(W, DNABase.W);
				baseToDNABaseMap.put(B, DNABase.B);
				baseToDNABaseMap.put(V, DNABase.V);
				baseToDNABaseMap.put(D, DNABase.D);
				baseToDNABaseMap.put(H, DNABase.H);
				baseToDNABaseMap.put(N, DNABase.N);
				baseToDNABaseMap.put(GAP, DNABase.GAP);
			}
		}

		return baseToDNABaseMap.get(this);
	}
	
	@Override
	public String toString() {
		// Letters print in the uppercase form they were declared with, and GAP prints as '-'.
		return String.valueOf(baseChar);
	}
}
