/*
 * Tests FASTAFileHandler on files written to a temporary directory: detecting the record type,
 * reading by index and in turn, replacing and rewriting records, re-sorting on parse, sequence
 * byte ranges and lookup in the record collection. After each write, assertInStep parses the file
 * again from scratch and checks that the handler's records still give the same descriptions and
 * sequences, so stale offsets would show up.
 */
package com.calvetro.javabiotoolkit.io;

import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNABase;
import com.calvetro.javabiotoolkit.io.FASTAFileHandler.FastaRecordType;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FASTAFileHandlerTest {

	@TempDir
	Path dir;

	private final NullProgressMonitor monitor = new NullProgressMonitor();

	private FASTAFileHandler handler(String name, String text) throws Exception {
		// Each file is written as UTF-8 with '\n' separators, matching the charset and format
		// passed to the handler.
		File file = Files.writeString(dir.resolve(name), text).toFile();
		return FASTAFileHandler.createFastaFileHandler(file, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
	}

	private FASTAFileHandler threeRecords() throws Exception {
		// The d1 sequence is split over two lines, so it reads as ACGTACGTACGG.
		return handler("three.fa", ">d1 first\nACGTACGTAC\nGG\n>d2 second\nTTTTAAAA\n>d3 third\nCCCCGGGG\n");
	}

	/** Every record of the handler reads as the same record of a handler made anew on its file. */
	private static void assertInStep(FASTAFileHandler handler) throws Exception {
		// The fresh handler uses the same charset, format and flag as the helper, so any
		// difference can only come from the tested handler's records.
		FASTAFileHandler fresh = FASTAFileHandler.createFastaFileHandler(handler.getFilePath(), StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
		assertEquals(fresh.getFastaRecords().size(), handler.getFastaRecords().size());
		for (int i = 0; i < fresh.getFastaRecords().size(); i++) {
			assertEquals(fresh.getSequence(i).getDescription(), handler.getSequence(i).getDescription());
			assertEquals(fresh.getSequence(i).toString(), handler.getSequence(i).toString());
		}
	}

	private static List<String> descriptions(FASTAFileHandler handler) throws Exception {
		List<String> descriptions = new ArrayList<String>();
		for (int i = 0; i < handler.getFastaRecords().size(); i++)
			descriptions.add(handler.getSequence(i).getDescription());
		return descriptions;
	}

	@Test
	void opensFileAndReadsRecordsByIndexAndInTurn() throws Exception {
		FASTAFileHandler handler = threeRecords();
		assertEquals(FastaRecordType.DNA, handler.getRecordType());
		assertEquals(List.of("d1 first", "d2 second", "d3 third"), descriptions(handler));
		assertEquals("ACGTACGTACGG", handler.getDnaSequence(0).toString());
		// A record in a DNA file can still be read as a protein, and the same letters come back.
		assertEquals("CCCCGGGG", handler.getProteinSequence(2).toString());
		// setPosition moves the cursor used by the next reads; past the last record, next returns
		// null.
		handler.setPosition(1);
		assertEquals("TTTTAAAA", handler.nextDnaSequence(true).toString());
		assertEquals("CCCCGGGG", handler.nextDnaSequence(true).toString());
		assertNull(handler.nextDnaSequence(true));
		// With three records, position 4 is refused and index 3 is out of bounds.
		assertThrows(IllegalArgumentException.class, () -> handler.setPosition(4));
		assertThrows(IndexOutOfBoundsException.class, () -> handler.getSequence(3));
	}

	@Test
	void detectsTheRecordType() throws Exception {
		FASTAFileHandler rna = handler("rna.fa", ">r\nACGUUAGC\n>r2\nUUUAAAGGG\n");
		assertEquals(FastaRecordType.RNA, rna.getRecordType());
		assertEquals("UUUAAAGGG", rna.getRnaSequence(1).toString());
		assertEquals(FastaRecordType.PROTEIN, handler("protein.fa", ">p\nMKLVEEQRSTWYF\n").getRecordType());
		FASTAFileHandler xs = handler("xs.fa", ">x\nMKLXXXXXXX\n");
		// The third flag is what lets a record made mostly of X count as protein.
		assertFalse(new FASTAReader2(xs).isProteinFile(1.0, 0.9, false, false, false, false));
		assertTrue(new FASTAReader2(xs).isProteinFile(1.0, 0.9, true, false, false, false));
	}

	@Test
	void replaceKeepsTheRecordsInStep() throws Exception {
		FASTAFileHandler handler = threeRecords();
		BioSequence bs = handler.getSequence(1);
		// The sequence is renamed and lengthened before replace writes it over record 1.
		bs.addRenameEvent("d2 renamed");
		bs.add(DNABase.G);
		handler.replace(bs, handler.getFastaRecords().get(1), monitor);
		assertEquals("d2 renamed", handler.getSequence(1).getDescription());
		assertEquals("TTTTAAAAG", handler.getSequence(1).toString());
		assertInStep(handler);
	}

	@Test
	void bothWritesLeaveRecordsDescribingTheWrittenFile() throws Exception {
		FASTAFileHandler handler = threeRecords();
		BioSequence changed = handler.getSequence(1);
		changed.add(DNABase.C);
		// In the first two lists, null keeps the record's description or sequence as it was: d1
		// gets a new name, d2 a new sequence and d3 neither.
		handler.write(Arrays.asList("d1 copied", null, "d3 third"), Arrays.asList(null, changed, null),
				new ArrayList<FASTAFileRecord>(handler.getFastaRecords()), monitor);
		assertEquals(List.of("d1 copied", "d2 second", "d3 third"), descriptions(handler));
		assertEquals("TTTTAAAAC", handler.getSequence(1).toString());
		assertInStep(handler);

		List<BioSequence> sequences = new ArrayList<BioSequence>();
		for (int i = 0; i < 3; i++)
			sequences.add(handler.getSequence(i).add(DNABase.A));
		// With no record list, the sequences are written in order.
		handler.write(sequences, null, monitor);
		assertEquals("CCCCGGGGA", handler.getSequence(2).toString());
		assertInStep(handler);

		// Writing two sequences over the first two records leaves a file of two records, so d3 is
		// gone.
		handler.write(sequences.subList(0, 2), new ArrayList<FASTAFileRecord>(handler.getFastaRecords().subList(0, 2)), monitor);
		assertEquals(List.of("d1 copied", "d2 second"), descriptions(handler));
		assertInStep(handler);

		// a record given without a new sequence is kept as it was
		handler.write(Arrays.asList(null, sequences.get(1)), new ArrayList<FASTAFileRecord>(handler.getFastaRecords()), monitor);
		assertEquals(List.of("d1 copied", "d2 second"), descriptions(handler));
		assertEquals("ACGTACGTACGGA", handler.getSequence(0).toString());
		assertInStep(handler);

		// A line wrap of 0 writes the sequence on one line, and a null description takes the
		// sequence's own, here "d2 second".
		FASTAWriter2 unwrapped = new FASTAWriter2(handler);
		unwrapped.setLineWrap(0);
		unwrapped.append(null, changed, monitor);
		assertTrue(Files.readString(handler.getFilePath().toPath()).endsWith(">d2 second\nTTTTAAAAC\n"));
	}

	@Test
	void reparseSortsByTheHandlersSortMethod() throws Exception {
		FASTAFileHandler handler = handler("sort.fa", ">seq10\nAAAA\n>seq2\nCCCC\n>seq1\nGGGG\n");
		// fresh stays in file order, so it serves as the reference for each sequence after
		// sorting.
		FASTAFileHandler fresh = FASTAFileHandler.createFastaFileHandler(handler.getFilePath(), StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
		// Sort method 2 gives natural order, 1 gives plain character order, and 0 leaves file
		// order.
		handler.setSortMethod(2);
		new FASTAReader2(handler).parse();
		assertEquals(List.of("seq1", "seq2", "seq10"), descriptions(handler));
		for (int i = 0; i < 3; i++) {
			BioSequence sorted = handler.getSequence(i);
			// Each sorted record's sequence matches the record with the same description in file
			// order, so sorting carries the offsets along with the records.
			assertEquals(sorted.toString(), fresh.getSequence(fresh.getFastaRecords().indexOf(fresh.getFastaRecords().findRecord(sorted.getDescription()))).toString());
		}
		handler.setSortMethod(1);
		new FASTAReader2(handler).parse();
		assertEquals(List.of("seq1", "seq10", "seq2"), descriptions(handler));
		handler.setSortMethod(0);
		new FASTAReader2(handler).parse();
		assertEquals(List.of("seq10", "seq2", "seq1"), descriptions(handler));
		// every record, the last one too, keeps the header read by the parse
		Files.delete(handler.getFilePath().toPath());
		assertEquals("seq1", handler.getFastaRecords().lastRecord().getSequenceName());
	}

	@Test
	void sequenceByteRangesStopAtTheLastRecord() throws Exception {
		FASTAFileHandler handler = threeRecords();
		// The last record's sequence runs from its sequence offset for sequenceBytes bytes.
		long lastStart = handler.getFastaRecords().get(2).sequenceOffset();
		long lastEnd = lastStart + handler.getFastaRecords().get(2).sequenceBytes();
		// Asking from that offset for every sequence byte returns just that one range, cut off at
		// the end of the last record.
		assertEquals(List.of(lastStart, lastEnd), handler.getSequenceByteRanges(lastStart, (int) handler.getTotalSequenceBytes()));

		File blankEnded = Files.writeString(dir.resolve("blank.fa"), ">a\nACGT\n>b\nGG\n\n").toFile();
		// Here blank lines are not ignored.
		FASTAFileHandler stopping = FASTAFileHandler.createFastaFileHandler(blankEnded, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, false);
		// The last byte is the '\n' of the trailing blank line, which lies in no sequence, so no
		// range comes back.
		assertEquals(List.of(), stopping.getSequenceByteRanges(blankEnded.length() - 1, 1));
	}

	@Test
	void recordCollectionFindsRecordsByDescription() throws Exception {
		FastaRecordCollection records = threeRecords().getFastaRecords();
		// findRecord needs the whole description, so "d2" alone finds nothing.
		assertSame(records.get(1), records.findRecord("d2 second"));
		assertNull(records.findRecord("d2"));
		// With these flags the upper-case query still finds d3, so the match ignores case.
		assertEquals(1, records.findRecords("D3 THIRD", true, false).size());
		// matchRecords matches a regular expression against each description.
		assertEquals(2, records.matchRecords("d[12] .*").size());
		assertEquals(1, records.findSortedRecords("d3 third", false, true).size());
		assertSame(records.get(2), records.lastRecord());
	}
}
