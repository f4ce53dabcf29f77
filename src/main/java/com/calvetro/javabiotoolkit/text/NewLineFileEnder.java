package com.calvetro.javabiotoolkit.text;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Makes sure a text file ends with a line separator, so text appended to it starts on a new line.
 */
public class NewLineFileEnder {
    /**
     * Appends the line separator of lineSeparatorFormat, encoded in fileCharset, to a non-empty file
     * whose last character is neither '\n' nor '\r'. An empty file is left as it is.
     * @param filePath file to check
     * @param fileCharset {@link Charset} that file is encoded
     * @param lineSeparatorFormat {@link LineSeparatorFormat} of file
     * @throws IOException
     */
    public static void ensureLastLineNewLine(File filePath, Charset fileCharset, LineSeparatorFormat lineSeparatorFormat) throws IOException {
        byte[] newLineBytes = "\n".getBytes(fileCharset);
        byte[] carriageReturnBytes = "\r".getBytes(fileCharset);
        // The finally block below closes the channel on every path, the early return for an empty
        // file included.
        FileChannel fileFC = new RandomAccessFile(filePath, "rw").getChannel();
        try {
            if (fileFC.size() == 0) {
                return;
            }
            // read as many bytes from the end as one encoded separator character takes
            ByteBuffer lastBytes = ByteBuffer.allocate((int) Math.min(fileFC.size(), newLineBytes.length));
            // Math.min keeps this position at 0 or more when the file is shorter than one encoded
            // separator.
            fileFC.read(lastBytes, fileFC.size() - lastBytes.capacity());
            // Only a lone "\n" or "\r" at the end is looked at, so a file ending in "\r\n" counts
            // as ended.
            if (!Arrays.equals(lastBytes.array(), newLineBytes) && !Arrays.equals(lastBytes.array(), carriageReturnBytes)) {
                fileFC.write(ByteBuffer.wrap(lineSeparatorFormat.lineSeparator().getBytes(fileCharset)), fileFC.size());
            }
        } finally {
            fileFC.close();
        }
    }
}
