package com.calvetro.javabiotoolkit.text;

/**
 * Strips every trailing copy of a separator, so "a\n\n" with UNIX becomes "a".
 */
public class StringBuilderTrimmer {
    /**
     * Iteratively delete last lineSeparatorFormat.lineSeparator() from stringbuilder
     * @param sb StringBuilder that want to perform the action on
     * @param lineSeparatorFormat style of lines in file
     */
    public static void trim(StringBuilder sb, LineSeparatorFormat lineSeparatorFormat) {
        // repeatedly remove line separators from the end of the StringBuilder
        boolean match = true;
        while (match) {
            // get the index where a trailing line separator would start
            int j = sb.length() - lineSeparatorFormat.lineSeparator().length();
            // An empty separator would match forever and shorten nothing, so MIXED stops here; a
            // buffer shorter than the separator cannot end with it.
            if (j < 0 || lineSeparatorFormat.lineSeparator().isEmpty()) {
                break;
            }
            // check if the last characters of the StringBuilder
            // contain line separator
            for (int i = 0; i < lineSeparatorFormat.lineSeparator().length() && j >= 0; i++) {
                if (sb.charAt(j + i) != lineSeparatorFormat.lineSeparator().charAt(i)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                // Cutting to j drops exactly one separator; the loop then checks the new end for
                // another.
                sb.setLength(j);
            }
        }
    }
}
