/*
 * Defines the amino acid residue alphabet: each constant carries a display character, a set of
 * accepted input characters written as regex text, a three-letter abbreviation and a full name.
 * Character lookup, abbreviation lookup and the two ambiguity expansions each use a static map
 * that is built on first call under the class lock and reused afterwards. valueOf(char) takes its
 * keys from the same regex strings that getRegexes joins, so the characters it recognizes are
 * exactly the non-backslash characters of that combined text.
 */
package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum AminoAcid implements BioResidue, Serializable {
    A('A', "aA", "Ala", "Alanine"), R('R', "rR", "Arg", "Arginine"),
    N('N', "nN", "Asn", "Asparagine"), D('D', "dD", "Asp", "Aspartic acid"),
    C('C', "cC", "Cys", "Cysteine"), E('E', "eE", "Glu", "Glutamic acid"),
    Q('Q', "qQ", "Gln", "Glutamine"), G('G', "gG", "Gly", "Glycine"),
    H('H', "hH", "His", "Histidine"), I('I', "iI", "Ile", "Isoleucine"),
    L('L', "lL", "Leu", "Leucine"), K('K', "kK", "Lys", "Lysine"),
    M('M', "mM", "Met", "Methionine"), F('F', "fF", "Phe", "Phenylalanine"),
    O('O', "oO", "Pyl", "Pyrrolysine"), P('P', "pP", "Pro", "Proline"),
    S('S', "sS", "Ser", "Serine"), T('T', "tT", "Thr", "Threonine"),
    U('U', "uU", "Sec", "Selenocysteine"), V('V', "vV", "Val", "Valine"),
    W('W', "wW", "Trp", "Tryptophan"), Y('Y', "yY", "Tyr", "Tyrosine"),
    // The following are wild cards for many ambiguities
    B('B', "bB", "Asx", "Asparagine or aspartic acid"),
    Z('Z', "zZ", "Glx", "Glutamine or glutamic acid"),
    J('J', "jJ", "Xle", "Leucine or isoleucine"),
    X('X', "xX", "Xaa", "Unspecified or unknown amino acid"),
    /**
     * The stop displays as '*' but also accepts '$', '&', '#' and '@', with all but '$'
     * backslash-escaped; GAP accepts '_', '-' and '.'.
     */
    $('*', "$\\*\\&\\#\\@", "Stp", "Stop"), GAP('-', "\\_\\-\\.", "Gap", "Gap");

    /**
     * Lookup tables stay null until the first call of the method that fills each one.
     */
    private static Map<Character, AminoAcid> charToAminoAcidMap;
    private static Map<String, AminoAcid> abbreviationToAminoAcidMap;
    private static Map<AminoAcid, AminoAcid[]> aminoAcidsToUnambiguousAminoAcidsMap;
    private static HashMap<AminoAcid, AminoAcid[]> aminoAcidsToAmbiguousAminoAcidsMap;

    /**
     * Display character from which toString and both case getters are derived.
     */
    private char aminoChar;
    /**
     * Accepted characters written back to back with no separators, escaped with a backslash where
     * a symbol needs it.
     */
    private String regex;
    private String abbreviation;
    private String fullName;

    AminoAcid(char aminoChar, String regex, String abbreviation, String fullName) {
        this.aminoChar = aminoChar;
        this.regex = regex;
        this.abbreviation = abbreviation;
        this.fullName = fullName;
    }

    /**
     * Joins every constant's regex in declaration order with no separators, so the result starts
     * "aArRnN" and ends with the stop and gap symbols; it contains no '|' alternation.
     */
    public static String getRegexes() {
        StringBuilder allAminoAcidsRegex = new StringBuilder();
        for (AminoAcid acid : AminoAcid.values()) allAminoAcidsRegex.append(acid.regex);
        return allAminoAcidsRegex.toString();
    }

    /**
     * Overloads the enum's built-in valueOf(String) and returns null for a character found in no
     * regex string, such as a digit. Example: 'k' gives K, '@' gives $ and '.' gives GAP.
     */
    public static AminoAcid valueOf(char c) {
        synchronized (AminoAcid.class) {
            if (charToAminoAcidMap == null) {
                charToAminoAcidMap = new HashMap<>();
                for (AminoAcid acid : values()) {
                    // Backslashes are only escapes, so they are skipped; no character appears in
                    // two regex strings, so no key is overwritten.
                    for (int j = 0; j < acid.regex.length(); j++)
                        if (acid.regex.charAt(j) != '\\') charToAminoAcidMap.put(acid.regex.charAt(j), acid);
                }
            }
        }
        // The read happens outside the lock; once filled, the map is never replaced.
        return charToAminoAcidMap.get(c);
    }

    /**
     * Matches the trimmed input exactly, so case matters: " Ala " gives A while "ALA" gives null.
     * A null argument throws NullPointerException from trim.
     */
    public static AminoAcid valueOfAbbreviation(String abbreviation) {
        synchronized (AminoAcid.class) {
            if (abbreviationToAminoAcidMap == null) {
                abbreviationToAminoAcidMap = new HashMap<>();
                for (AminoAcid acid : values()) abbreviationToAminoAcidMap.put(acid.getAbbreviation(), acid);
                // Aliases beyond the constants' own abbreviations: three more names resolve to the
                // stop and "---" resolves to GAP.
                abbreviationToAminoAcidMap.put("Och", $);
                abbreviationToAminoAcidMap.put("Amb", $);
                abbreviationToAminoAcidMap.put("Umb", $);
                abbreviationToAminoAcidMap.put("---", GAP);
            }
        }
        return abbreviationToAminoAcidMap.get(abbreviation.trim());
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    /**
     * The display characters of $ and GAP, '*' and '-', have no case, so both case getters return
     * them unchanged.
     */
    @Override
    public char getLowerCaseChar() {
        return Character.toLowerCase(aminoChar);
    }

    @Override
    public char getUpperCaseChar() {
        return Character.toUpperCase(aminoChar);
    }

    /**
     * Maps each code to the concrete residues it can stand for. Concrete residues, stop and gap
     * map to themselves; B gives N and D, Z gives Q and E, J gives L and I, and X gives all 22
     * concrete residues. The cached array itself is returned, so a caller that writes into it
     * changes later results.
     */
    @Override
    public AminoAcid[] expandToUnambiguous() {
        synchronized (AminoAcid.class) {
            if (aminoAcidsToUnambiguousAminoAcidsMap == null) {
                aminoAcidsToUnambiguousAminoAcidsMap = new HashMap<>();
                aminoAcidsToUnambiguousAminoAcidsMap.put(A, new AminoAcid[]{A});
                aminoAcidsToUnambiguousAminoAcidsMap.put(R, new AminoAcid[]{R});
                aminoAcidsToUnambiguousAminoAcidsMap.put(N, new AminoAcid[]{N});
                aminoAcidsToUnambiguousAminoAcidsMap.put(D, new AminoAcid[]{D});
                aminoAcidsToUnambiguousAminoAcidsMap.put(C, new AminoAcid[]{C});
                aminoAcidsToUnambiguousAminoAcidsMap.put(E, new AminoAcid[]{E});
                aminoAcidsToUnambiguousAminoAcidsMap.put(Q, new AminoAcid[]{Q});
                aminoAcidsToUnambiguousAminoAcidsMap.put(G, new AminoAcid[]{G});
                aminoAcidsToUnambiguousAminoAcidsMap.put(H, new AminoAcid[]{H});
                aminoAcidsToUnambiguousAminoAcidsMap.put(I, new AminoAcid[]{I});
                aminoAcidsToUnambiguousAminoAcidsMap.put(L, new AminoAcid[]{L});
                aminoAcidsToUnambiguousAminoAcidsMap.put(K, new AminoAcid[]{K});
                aminoAcidsToUnambiguousAminoAcidsMap.put(M, new AminoAcid[]{M});
                aminoAcidsToUnambiguousAminoAcidsMap.put(F, new AminoAcid[]{F});
                aminoAcidsToUnambiguousAminoAcidsMap.put(O, new AminoAcid[]{O});
                aminoAcidsToUnambiguousAminoAcidsMap.put(P, new AminoAcid[]{P});
                aminoAcidsToUnambiguousAminoAcidsMap.put(S, new AminoAcid[]{S});
                aminoAcidsToUnambiguousAminoAcidsMap.put(T, new AminoAcid[]{T});
                aminoAcidsToUnambiguousAminoAcidsMap.put(U, new AminoAcid[]{U});
                aminoAcidsToUnambiguousAminoAcidsMap.put(V, new AminoAcid[]{V});
                aminoAcidsToUnambiguousAminoAcidsMap.put(W, new AminoAcid[]{W});
                aminoAcidsToUnambiguousAminoAcidsMap.put(Y, new AminoAcid[]{Y});
                aminoAcidsToUnambiguousAminoAcidsMap.put(B, new AminoAcid[]{N, D});
                aminoAcidsToUnambiguousAminoAcidsMap.put(Z, new AminoAcid[]{Q, E});
                aminoAcidsToUnambiguousAminoAcidsMap.put(J, new AminoAcid[]{L, I});
                aminoAcidsToUnambiguousAminoAcidsMap.put(X, new AminoAcid[]{A, R, N, D, C, E, Q, G, H, I, L, K, M, F, O, P, S, T, U, V, W, Y});
                aminoAcidsToUnambiguousAminoAcidsMap.put($, new AminoAcid[]{$});
                aminoAcidsToUnambiguousAminoAcidsMap.put(GAP, new AminoAcid[]{GAP});
            }
        }
        return aminoAcidsToUnambiguousAminoAcidsMap.get(this);
    }

    /**
     * Like expandToUnambiguous, except that each ambiguity code also lists itself and X adds B, Z
     * and J, for 26 entries. Expansion only goes downward: N's array holds just N and does not
     * include B or X, which cover it.
     */
    @Override
    public AminoAcid[] expandToAll() {
        synchronized (AminoAcid.class) {
            if (aminoAcidsToAmbiguousAminoAcidsMap == null) {
                aminoAcidsToAmbiguousAminoAcidsMap = new HashMap<>();
                aminoAcidsToAmbiguousAminoAcidsMap.put(A, new AminoAcid[]{A});
                aminoAcidsToAmbiguousAminoAcidsMap.put(R, new AminoAcid[]{R});
                aminoAcidsToAmbiguousAminoAcidsMap.put(N, new AminoAcid[]{N});
                aminoAcidsToAmbiguousAminoAcidsMap.put(D, new AminoAcid[]{D});
                aminoAcidsToAmbiguousAminoAcidsMap.put(C, new AminoAcid[]{C});
                aminoAcidsToAmbiguousAminoAcidsMap.put(E, new AminoAcid[]{E});
                aminoAcidsToAmbiguousAminoAcidsMap.put(Q, new AminoAcid[]{Q});
                aminoAcidsToAmbiguousAminoAcidsMap.put(G, new AminoAcid[]{G});
                aminoAcidsToAmbiguousAminoAcidsMap.put(H, new AminoAcid[]{H});
                aminoAcidsToAmbiguousAminoAcidsMap.put(I, new AminoAcid[]{I});
                aminoAcidsToAmbiguousAminoAcidsMap.put(L, new AminoAcid[]{L});
                aminoAcidsToAmbiguousAminoAcidsMap.put(K, new AminoAcid[]{K});
                aminoAcidsToAmbiguousAminoAcidsMap.put(M, new AminoAcid[]{M});
                aminoAcidsToAmbiguousAminoAcidsMap.put(F, new AminoAcid[]{F});
                aminoAcidsToAmbiguousAminoAcidsMap.put(O, new AminoAcid[]{O});
                aminoAcidsToAmbiguousAminoAcidsMap.put(P, new AminoAcid[]{P});
                aminoAcidsToAmbiguousAminoAcidsMap.put(S, new AminoAcid[]{S});
                aminoAcidsToAmbiguousAminoAcidsMap.put(T, new AminoAcid[]{T});
                aminoAcidsToAmbiguousAminoAcidsMap.put(U, new AminoAcid[]{U});
                aminoAcidsToAmbiguousAminoAcidsMap.put(V, new AminoAcid[]{V});
                aminoAcidsToAmbiguousAminoAcidsMap.put(W, new AminoAcid[]{W});
                aminoAcidsToAmbiguousAminoAcidsMap.put(Y, new AminoAcid[]{Y});
                aminoAcidsToAmbiguousAminoAcidsMap.put(B, new AminoAcid[]{B, N, D});
                aminoAcidsToAmbiguousAminoAcidsMap.put(Z, new AminoAcid[]{Z, Q, E});
                aminoAcidsToAmbiguousAminoAcidsMap.put(J, new AminoAcid[]{J, L, I});
                aminoAcidsToAmbiguousAminoAcidsMap.put(X, new AminoAcid[]{X, B, Z, J, A, R, N, D, C, E, Q, G, H, I, L, K, M, F, O, P, S, T, U, V, W, Y});
                aminoAcidsToAmbiguousAminoAcidsMap.put($, new AminoAcid[]{$}); // No ambiguities for this
                aminoAcidsToAmbiguousAminoAcidsMap.put(GAP, new AminoAcid[]{GAP});
            }
        }
        return aminoAcidsToAmbiguousAminoAcidsMap.get(this);
    }

    @Override
    public String getRegex() {
        return regex;
    }

    /**
     * Returns the display character, not the constant name, so $ prints "*" and GAP prints "-".
     * Enum.valueOf(String) cannot parse these back, but valueOf(char) on the character can.
     */
    @Override
    public String toString() {
        return String.valueOf(aminoChar);
    }
}
