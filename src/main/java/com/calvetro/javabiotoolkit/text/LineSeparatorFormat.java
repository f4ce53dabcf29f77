package com.calvetro.javabiotoolkit.text;

/**
 * Enumeration of possible line separations in general computer text files
 *
 */
public enum LineSeparatorFormat {
    /**
     * Each constant stores the exact characters that trimming code removes or searches for at the
     * end of text.
     */
    WINDOWS("\r\n"),
    UNIX("\n"),
    MAC("\r"),
    /**
     * Mixed line separators was present in the file and there is no
     * significance of using line.separator for it (which reading was at
     * application run). So no last section of file data is trimmed.
     */
    MIXED(""),
    /** Default line separator in current run */
    SYSTEM_DEFAULT(System.getProperty("line.separator"));

    /**
     * MIXED holds an empty string, which the trimmers treat as "never trim".
     */
    private String lineSeparatorString;

    LineSeparatorFormat(String lineSeparatorString) {
        this.lineSeparatorString = lineSeparatorString;
    }

    public String lineSeparator() {
        return lineSeparatorString;
    }   
}
