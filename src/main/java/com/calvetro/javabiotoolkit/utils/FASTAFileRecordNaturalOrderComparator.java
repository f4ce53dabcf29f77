package com.calvetro.javabiotoolkit.utils;

import com.calvetro.javabiotoolkit.io.FASTAFileRecord;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Sorts FASTAFileRecord(s) by description in natural order: runs of digits are compared by their
 * value, so "seq1", "seq2", "seq10" come in that order. Everything else is compared by character.
 */
public class FASTAFileRecordNaturalOrderComparator implements Comparator<FASTAFileRecord> {

    public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {
        String s1 = fr1.getDescriptionSB().toString();
        String s2 = fr2.getDescriptionSB().toString();
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            // Both sides start a digit run here. Each run is read to its end and compared by
            // value, so "seq2" sorts before "seq10".
            if (Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
                int start1 = i, start2 = j;
                while (i < s1.length() && Character.isDigit(s1.charAt(i))) {
                    i++;
                }
                while (j < s2.length() && Character.isDigit(s2.charAt(j))) {
                    j++;
                }
                // BigInteger takes runs of any length without overflow. Equal values such as "07"
                // and "7" tie, and the scan goes on.
                int numberCompare = new BigInteger(s1.substring(start1, i)).compareTo(new BigInteger(s2.substring(start2, j)));
                if (numberCompare != 0) {
                    return numberCompare;
                }
            }
            else {
                if (s1.charAt(i) != s2.charAt(j)) {
                    // Plain char difference, so the order is case-sensitive: 'Z' comes before 'a'.
                    return s1.charAt(i) - s2.charAt(j);
                }
                i++;
                j++;
            }
        }
        // the description with characters left over comes last
        return (s1.length() - i) - (s2.length() - j);
    }
}
