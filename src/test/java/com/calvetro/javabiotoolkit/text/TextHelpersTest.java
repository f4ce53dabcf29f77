/*
 * Checks StringBuilderTrimmer, which strips trailing separators of one format from a
 * StringBuilder. Also checks UTF8BufferTrimmer, which lowers a ByteBuffer's limit to drop a split
 * UTF-8 character or a trailing partial line and returns how many bytes it dropped.
 */
package com.calvetro.javabiotoolkit.text;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextHelpersTest {

	@Test
	void trimmerStripsTrailingSeparatorsButLeavesMixedAlone() {
		StringBuilder windows = new StringBuilder("seq 1\r\n\r\n");
		StringBuilderTrimmer.trim(windows, LineSeparatorFormat.WINDOWS);
		assertEquals("seq 1", windows.toString());
		StringBuilder unix = new StringBuilder("seq\r\n");
		StringBuilderTrimmer.trim(unix, LineSeparatorFormat.UNIX);
		// UNIX strips only "\n", so the "\r" of a Windows ending stays.
		assertEquals("seq\r", unix.toString());
		StringBuilder mixed = new StringBuilder("seq\n");
		StringBuilderTrimmer.trim(mixed, LineSeparatorFormat.MIXED);
		// MIXED leaves the text unchanged.
		assertEquals("seq\n", mixed.toString());
	}

	@Test
	void utf8TrimmerCutsASplitMultiByteCharacter() {
		byte[] bytes = "ab\u00e9\u20ac".getBytes(StandardCharsets.UTF_8); // a b, 2 bytes, 3 bytes
		for (int cut = 1; cut <= 2; cut++) {
			// The 7 bytes are 1+1+2+3. A cut of 1 leaves 2 of the euro sign's 3 bytes, so 2 are
			// dropped; a cut of 2 leaves 1, so 1 is dropped. Either way the limit becomes 4.
			ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, bytes.length - cut);
			assertEquals(3 - cut, UTF8BufferTrimmer.endTrimUTF8Characters(buffer));
			assertEquals(4, buffer.limit());
		}
		ByteBuffer whole = ByteBuffer.wrap(bytes);
		assertEquals(0, UTF8BufferTrimmer.endTrimUTF8Characters(whole));
		assertEquals(bytes.length, whole.limit());

		ByteBuffer lines = ByteBuffer.wrap("line1\nline2".getBytes(StandardCharsets.UTF_8));
		// The 5 bytes of "line2" after the last "\n" are dropped, and the limit of 6 keeps
		// "line1\n".
		assertEquals(5, UTF8BufferTrimmer.endTrimNewLine(lines, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX));
		assertEquals(6, lines.limit());
	}
}
