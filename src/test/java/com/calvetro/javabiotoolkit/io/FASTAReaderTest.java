/*
 * Tests FASTAReader on small files written to a temporary directory. It covers parsing records of
 * each type, the state left by failed or canceled parses and headers read from the file on demand.
 * It also covers blank-line handling, sort orders, finding and matching records by description,
 * file-type checks, loading a long record in components, and appending an empty record that
 * FASTAWriter later fills. getSequence, getFastaRecords and isDnaFile all raise
 * FastaReaderNotParsedException before a successful parse, and a reparse that fails or is canceled
 * puts the reader back in that state.
 */
package com.calvetro.javabiotoolkit.io;

import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.javabiotoolkit.BioSequenceFactory;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.NucleotideSequenceDirectionality;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.RNASequence;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FASTAReaderTest {

	@TempDir
	Path dir;

	private FASTAReader reader(String name, String text, boolean ignoreBlankLines) throws Exception {
		// Files are written as UTF-8 with '\n' separators to match the reader's charset and
		// format.
		File file = Files.writeString(dir.resolve(name), text).toFile();
		// ignoreBlankLines decides whether a blank line ends a record, as
		// blankLineEndsTheRecordOnlyWhenBlankLinesAreNotIgnored shows.
		return new FASTAReader(file, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, ignoreBlankLines);
	}

	private static List<String> descriptions(List<FASTAFileRecord> records) {
		List<String> descriptions = new ArrayList<String>();
		for (FASTAFileRecord record : records)
			descriptions.add(record.getDescriptionSB().toString());
		return descriptions;
	}

	@Test
	void parsesRecordsOfEachTypeAndReadsThemBack() throws Exception {
		// The file holds three records, DNA, RNA and protein, and d1's sequence spans two lines.
		FASTAReader far = reader("mixed.fa", ">d1 a dna\nACGTAC\nGT\n>r1 an rna\nACGUU\n>p1 a protein\nMKLVEEQ\n", true);
		assertThrows(FastaReaderNotParsedException.class, () -> far.getSequence(0));
		// parse returns 0 for this file.
		assertEquals(0, far.parse());
		assertEquals(3, far.getFastaRecords().size());
		// length counts residues, not bytes: ACGTAC plus GT makes 8, with the line break left out.
		assertEquals(List.of(8L, 5L, 7L), List.of(far.getFastaRecords().get(0).length(), far.getFastaRecords().get(1).length(), far.getFastaRecords().get(2).length()));
		// getSequence picks the class from each record's content.
		assertInstanceOf(DNASequence.class, far.getSequence(0));
		assertInstanceOf(RNASequence.class, far.getSequence(1));
		ProteinSequence protein = (ProteinSequence) far.getSequence(2);
		assertEquals("p1 a protein", protein.getDescription());
		assertEquals("MKLVEEQ", protein.toString());
		assertEquals("ACGTACGT", far.getDnaSequence(0).toString());
		assertEquals("ACGUU", far.getRnaSequence(1).toString());
		assertEquals("MKLVEEQ", far.getProteinSequence(2).toString());
		// The name is the header up to the first space; getSequenceDesc keeps the leading space,
		// while getSeqDescFromDesc drops it.
		assertEquals("p1", far.getFastaRecords().get(2).getSequenceName());
		assertEquals(" a protein", far.getFastaRecords().get(2).getSequenceDesc());
		assertEquals("a protein", FASTAFileRecord.getSeqDescFromDesc("p1 a protein"));

		far.setPosition(1);
		// From position 1 the reads return the RNA record and then the protein record; past the
		// end, next returns null.
		assertEquals("ACGUU", far.nextRnaSequence(true).toString());
		assertEquals("MKLVEEQ", far.nextProteinSequence().toString());
		assertNull(far.nextDnaSequence(true));
		assertThrows(IndexOutOfBoundsException.class, () -> far.getSequence(3));

		// the progress-monitor parse indexes the same records
		FASTAReader monitored = new FASTAReader(far.filePath(), StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
		monitored.parse(true, new NullProgressMonitor());
		assertEquals(descriptions(far.getFastaRecords()), descriptions(monitored.getFastaRecords()));
		assertEquals("MKLVEEQ", monitored.getSequence(2).toString());
	}

	@Test
	void failedOrCanceledReparseLeavesTheReaderUnparsed() throws Exception {
		FASTAReader far = reader("gone.fa", ">a\nACGT\n", true);
		far.parse();
		NullProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		// Canceling a reparse raises OperationCanceledException and leaves no records, even though
		// the earlier parse succeeded.
		assertThrows(OperationCanceledException.class, () -> far.parse(true, canceled));
		assertThrows(FastaReaderNotParsedException.class, () -> far.getFastaRecords());
		// A parse with true succeeds again; once the file is deleted the next parse fails with
		// FileNotFoundException and again leaves the reader unparsed.
		far.parse(true);
		Files.delete(far.filePath().toPath());
		assertThrows(FileNotFoundException.class, () -> far.parse(true));
		assertThrows(FastaReaderNotParsedException.class, () -> far.getSequence(0));
	}

	@Test
	void recordsWithoutCachedHeadersSortAndReportUnreadableFiles() throws Exception {
		FASTAReader far = reader("headers.fa", ">b two\nAC\n>a one\nGG\n", true);
		far.parse();
		List<FASTAFileRecord> records = new ArrayList<FASTAFileRecord>(far.getFastaRecords());
		// descriptionComparator orders records by description, so "a one" comes before "b two".
		records.sort(FASTAFileRecord.descriptionComparator);
		assertEquals(List.of("a one", "b two"), descriptions(records));

		FASTAReader unread = reader("unread.fa", ">c three\nTT\n", true);
		unread.parse();
		FASTAFileRecord record = unread.getFastaRecords().get(0);
		Files.delete(unread.filePath().toPath());
		// Reading the name goes back to the file, so with the file deleted it raises
		// UncheckedIOException.
		assertThrows(UncheckedIOException.class, record::getSequenceName);
		FastaRecordCollection collection = new FastaRecordCollection();
		collection.add(record);
		// Collection searches whose last flag is true read each header from the file in the same
		// way.
		assertThrows(UncheckedIOException.class, () -> collection.findRecords("c three", false, true));
		assertThrows(UncheckedIOException.class, () -> collection.matchRecords("c.*", true));

		// A record built by hand with no contig provider, an offset of 0 and a sequence offset of
		// 9.
		FASTAFileRecord noComponents = new FASTAFileRecord(unread.filePath(), StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, 0, 9, 9, 3, null, 2, null);
		// shiftOffset moves both offsets by the same amount: 0 becomes 5 and 9 becomes 14.
		noComponents.shiftOffset(5);
		assertEquals(List.of(5L, 14L), List.of(noComponents.offset(), noComponents.sequenceOffset()));
	}

	@Test
	void blankLineEndsTheRecordOnlyWhenBlankLinesAreNotIgnored() throws Exception {
		String text = ">a\nACGT\n\nACGT\n>b\nTT\n";
		FASTAReader ignoring = reader("ignoring.fa", text, true);
		ignoring.parse();
		// When blank lines are ignored, the two ACGT lines join into one sequence.
		assertEquals("ACGTACGT", ignoring.getSequence(0).toString());
		FASTAReader stopping = reader("stopping.fa", text, false);
		// Otherwise the blank line ends record a, and the second ACGT line belongs to neither
		// record; a null monitor is accepted.
		stopping.parse(true, null);
		assertEquals("ACGT", stopping.getSequence(0).toString());
		assertEquals("TT", stopping.getSequence(1).toString());
	}

	@Test
	void sortMethodsOrderRecordsByDescription() throws Exception {
		String text = ">seq10\nAC\n>seq2\nGG\n>seq1\nTT\n";
		FASTAReader natural = reader("natural.fa", text, true);
		// Natural order compares runs of digits by value, so seq2 comes before seq10.
		natural.setSortMethod(FASTAReader.SORT_NATURAL);
		natural.parse();
		assertEquals(List.of("seq1", "seq2", "seq10"), descriptions(natural.getFastaRecords()));
		// Sorting moves whole records: index 0 is now seq1, with its TT.
		assertEquals("TT", natural.getSequence(0).toString());

		FASTAReader regular = reader("regular.fa", text, true);
		regular.setSortMethod(FASTAReader.SORT_REGULAR);
		regular.parse();
		// Plain character order puts "seq10" before "seq2", because '1' < '2'.
		assertEquals(List.of("seq1", "seq10", "seq2"), descriptions(regular.getFastaRecords()));

		FASTAReader unsorted = reader("unsorted.fa", text, true);
		unsorted.parse();
		// With no sort method set, the records keep file order.
		assertEquals(List.of("seq10", "seq2", "seq1"), descriptions(unsorted.getFastaRecords()));
	}

	@Test
	void findsAndMatchesRecordsByDescription() throws Exception {
		FASTAReader far = reader("find.fa", ">beta\nAC\n>Alpha\nGG\n>beta\nTT\n>gamma 1\nCC\n", true);
		far.parse();
		// Both records named beta are found; by default the match is case-sensitive, so "alpha"
		// misses "Alpha", but with both flags true it is found.
		assertEquals(2, far.findRecords("beta").size());
		assertEquals(1, far.findRecords("alpha", true, true).size());
		assertEquals(0, far.findRecords("alpha").size());
		assertEquals(List.of("gamma 1"), descriptions(far.matchRecords("gam.*")));
		// Each pattern must match the whole description: ".*a" matches beta, Alpha and beta, but
		// not "gamma 1".
		assertEquals(3, far.matchRecords(List.of("beta", ".*a")).get(".*a").size());

		// findSortedRecords sorts the reader's own list in place, as the next check shows, and
		// upper-case 'A' sorts before lower-case 'b'.
		List<FASTAFileRecord> sorted = far.findSortedRecords("beta", false, false);
		assertEquals(2, sorted.size());
		assertEquals(List.of("Alpha", "beta", "beta", "gamma 1"), descriptions(far.getFastaRecords()));
		far.findSortedRecords("ALPHA", true, true);
		// After this call the list is back in file order.
		assertEquals(List.of("beta", "Alpha", "beta", "gamma 1"), descriptions(far.getFastaRecords()));

		// Clearing the cached header and calling loadDescriptionsIntoRecords reads it back from
		// the file.
		far.getFastaRecords().get(0).headerLineSB = null;
		far.loadDescriptionsIntoRecords(false);
		assertEquals("beta", far.getFastaRecords().get(0).headerLineSB.toString());
	}

	@Test
	void typeChecksTellDnaFromProtein() throws Exception {
		// An N among the bases still counts as a DNA file.
		FASTAReader dna = reader("dna.fa", ">d1\nACGTNACGT\n>d2\nGGGCCCAAAT\n", true);
		assertThrows(FastaReaderNotParsedException.class, () -> dna.isDnaFile());
		dna.parse();
		assertTrue(dna.isDnaFile());
		FASTAReader protein = reader("protein.fa", ">p1\nMKLVEEQRSTWYF\n>p2\nPPLLIIKE\n", true);
		protein.parse();
		assertFalse(protein.isDnaFile());
		assertTrue(protein.isProteinFile());
		assertFalse(protein.isRnaFile());
		FASTAReader xs = reader("xs.fa", ">x\nMKLXXXXXXX\n", true);
		xs.parse();
		// The third flag is what lets a record made mostly of X count as protein.
		assertFalse(xs.isProteinFile(1.0, 0.9, false, false, false, false));
		assertTrue(xs.isProteinFile(1.0, 0.9, true, false, false, false));
	}

	@Test
	void longRecordIsLoadedInComponentsOf100000() throws Exception {
		// Seed 7 gives a fixed 250000-base sequence, which is written in lines of 60 bases.
		DNASequence bases = new BioSequenceFactory(7).generateRandomDnaSequence(250000, 0, 0);
		StringBuilder text = new StringBuilder(">long\n");
		for (int i = 0; i < bases.getLength(); i += 60)
			text.append(bases.toString(), i, Math.min(i + 60, bases.getLength())).append('\n');
		text.append(">short\nACGT\n");
		FASTAReader far = reader("long.fa", text.toString(), true);
		far.parse();

		IContigProvider provider = far.getFastaRecords().get(0).getContigProvider();
		// 250000 bases in components of at most 100000 make three components: 100000, 100000 and
		// 50000.
		assertEquals(3, provider.getNumberOfComponents());
		assertEquals(250000, provider.contigLength());
		StringBuilder joined = new StringBuilder();
		int[] lengths = new int[3];
		for (int i = 0; i < 3; i++) {
			DNASequence component = provider.loadDnaComponent(false, i);
			lengths[i] = component.getLength();
			joined.append(component.toString());
		}
		assertArrayEquals(new int[] {100000, 100000, 50000}, lengths);
		// Joined in order, the components rebuild the sequence exactly, with line breaks removed.
		assertEquals(bases.toString(), joined.toString());
		assertEquals(far.getSequence(0).toString(), joined.toString());
		// A four-base record gets no contig provider at all.
		assertNull(far.getFastaRecords().get(1).getContigProvider());
	}

	@Test
	void emptySequenceAddedAtTheEndIsFilledByReplace() throws Exception {
		String text = ">one\nACGT\n>two\nGGCC\n";
		FASTAReader far = reader("empty.fa", text, true);
		far.parse();
		// addEmptySeq appends a record at the end without touching the file.
		FASTAFileRecord added = far.addEmptySeq("new one");
		assertSame(added, far.getFastaRecords().get(2));
		assertEquals(0, added.length());
		assertEquals("new one", added.getDescriptionSB().toString());
		assertEquals("new one", far.getSequence(2).getDescription());
		assertEquals(0, far.getSequence(2).getLength());
		// The file text is unchanged.
		assertEquals(text, Files.readString(far.filePath().toPath()));

		// replace is given only a sequence, and its description "new one" picks the empty record
		// to fill.
		new FASTAWriter(far).replace(new DNASequence("new one", NucleotideSequenceDirectionality.C5_C3, "TTTAAA"), new NullProgressMonitor());
		FASTAReader reread = new FASTAReader(far.filePath(), StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
		reread.parse();
		assertEquals(List.of("one", "two", "new one"), descriptions(reread.getFastaRecords()));
		assertEquals("TTTAAA", reread.getSequence(2).toString());
		// The record before the new one is read back unchanged.
		assertEquals("GGCC", reread.getSequence(1).toString());
	}
}
