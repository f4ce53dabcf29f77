package com.calvetro.javabiotoolkit.text;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Trim incomplete UTF-8 encoded multi-byte characters to fill {@link CharBuffer}
 * that may be created at the end of previous sub-sequence in memory mapping
 *
 */
public class UTF8BufferTrimmer {
    /**
     * Beginning bytes of multi-byte UTF-8 characters is always between -62 and -12 in signed form
     * Second and higher bytes of multi-byte UTF-8 characters is always smaller than -64
     * @param bBuffer the {@link Charset#forName(String)}.decode() method parameter
     * @return number of bytes trimmed from the end of the buffer that belong to an incomplete last multi-byte character
     */
    public static int endTrimUTF8Characters(ByteBuffer bBuffer) {
        int incompleteBytes = 0;
        // A lead byte as the last byte means its character is cut off, so that byte alone is
        // dropped. The buffer must hold at least three bytes, or the later reads go below index 0.
        if (bBuffer.get(bBuffer.limit() - 1) >= -62 && bBuffer.get(bBuffer.limit() - 1) <= -12) {
            incompleteBytes = 1;
        }
        else if (bBuffer.get(bBuffer.limit() - 2) >= -32 && bBuffer.get(bBuffer.limit() - 2) <= -12) {
            incompleteBytes = 2;
        }
        else if (bBuffer.get(bBuffer.limit() - 3) >= -16 && bBuffer.get(bBuffer.limit() - 3) <= -12) {
            incompleteBytes = 3;
        }
        // Shrinking the limit hides the partial character from decode; the count returned tells
        // the caller how many bytes to carry into the next chunk.
        bBuffer.limit(bBuffer.limit() - incompleteBytes);
        return incompleteBytes;
    }

    /**
     * Trim the end of buffer to the end of last new line
     * @param bBuffer last bytes of buffer
     * @param fileCharset a {@link Charset} that file is encoded
     * @param lineSeparatorFormat {@link LineSeparatorFormat} of file
     * @return number of trimmed bytes
     */
    public static int endTrimNewLine(ByteBuffer bBuffer, Charset fileCharset, LineSeparatorFormat lineSeparatorFormat) {
        String lineSeparator = lineSeparatorFormat.lineSeparator();
        byte[] lineSeparatorBytes = lineSeparator.getBytes(fileCharset);
        // Mixed separators have no single byte to search for, so nothing is trimmed.
        if (lineSeparatorFormat == LineSeparatorFormat.MIXED) {
            return 0;
        }
        // WINDOWS in a single byte charset encodes to two bytes and is therefore never trimmed
        // here.
        if (lineSeparatorBytes.length > 1) { // multi-byte line separators are not handled
            return 0;
        }
        for (int i = bBuffer.limit() - 1; i >= 0; i--) {
            if (bBuffer.get(i) == lineSeparatorBytes[0]) {
                int bytesAfterLastNewLine = bBuffer.limit() - i - 1;
                // The limit stays just past the separator byte, so the kept data ends on a full
                // line.
                bBuffer.limit(i + 1);
                return bytesAfterLastNewLine;
            }
        }

        // With no separator found the whole buffer counts as trimmed bytes, but the limit is left
        // unchanged.
        return bBuffer.limit();
    }


}
