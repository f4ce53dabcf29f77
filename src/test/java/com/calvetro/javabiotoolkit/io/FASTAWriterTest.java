/*
 * Checks that FASTAWriter appends records to an existing FASTA file, wrapping residues at a given
 * line width, and rewrites a single record in place by its name. The FASTAReader from
 * getFastaReader is shared with the writer, so the checks show it picking up each append and
 * replace. Each call reports progress to an Eclipse progress monitor. The two methods check the
 * output text, the separator format, the allowed widths, and the error raised when a name is not
 * unique.
 */
package com.calvetro.javabiotoolkit.io;

import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.NucleotideSequenceDirectionality;
import com.calvetro.javabiotoolkit.PeptideSequenceDirectionality;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.exceptions.FastaWriterMultipleSequenceException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FASTAWriterTest {

	@TempDir
	Path dir;

	@Test
	void appendsWrappedSequencesAfterAnUnterminatedLastLineAndReplacesOne() throws Exception {
		// The seed record ends with "TTTT" and no newline, so the expected text shows the writer
		// adding "\n" before ">s1" rather than joining it onto that line.
		File file = Files.writeString(dir.resolve("out.fa"), ">d0\nTTTT").toFile();
		FASTAWriter writer = new FASTAWriter(file, StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, false);
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Width 5 over 12 residues gives lines of 5, 5 and 2: ACGTA, CGTAC, GT.
		writer.append(new DNASequence("s1", NucleotideSequenceDirectionality.C5_C3, "ACGTACGTACGT"), 5, false, monitor);
		// The header keeps the space in "s2 protein", and 7 residues at width 5 split as MKLVE and
		// EQ.
		writer.append(new ProteinSequence("s2 protein", PeptideSequenceDirectionality.N_C, "MKLVEEQ"), 5, true, monitor);
		assertEquals(">d0\nTTTT\n>s1\nACGTA\nCGTAC\nGT\n>s2 protein\nMKLVE\nEQ", Files.readString(file.toPath()));

		// Indexes count every record in the file, so the seed record d0 is 0 and the appended ones
		// are 1 and 2.
		FASTAReader far = writer.getFastaReader();
		assertEquals(3, far.getFastaRecords().size());
		assertEquals("TTTT", far.getSequence(0).toString());
		assertEquals("ACGTACGTACGT", far.getSequence(1).toString());
		assertEquals("s2 protein", far.getSequence(2).getDescription());
		assertEquals("MKLVEEQ", far.getSequence(2).toString());

		// Only the record named s1 is rewritten: 6 residues at width 5 become GGGGG and G, and d0
		// and s2 keep their exact bytes.
		writer.replace(new DNASequence("s1", NucleotideSequenceDirectionality.C5_C3, "GGGGGG"), 5, monitor);
		assertEquals(">d0\nTTTT\n>s1\nGGGGG\nG\n>s2 protein\nMKLVE\nEQ", Files.readString(file.toPath()));
		// The reader was taken before the replace, yet it returns the new residues, so it is
		// updated rather than a snapshot.
		assertEquals("GGGGGG", far.getSequence(1).toString());
		assertEquals("MKLVEEQ", far.getSequence(2).toString());

		// A width of 161 is refused, while 0, 4 and 5 are accepted elsewhere in these checks.
		assertThrows(IllegalArgumentException.class, () -> writer.append(new DNASequence("ACGT"), 161, false, monitor));
	}

	@Test
	void noWrapKeepsOneLineAndReplaceUsesTheFilesSeparator() throws Exception {
		// With the constructor's last argument true, "old content" does not appear in the output
		// at all.
		File file = Files.writeString(dir.resolve("crlf.fa"), "old content").toFile();
		FASTAWriter writer = new FASTAWriter(file, StandardCharsets.UTF_8, LineSeparatorFormat.WINDOWS, true);
		// A one-element array lets the anonymous monitor add to a total that the test method can
		// still read.
		int[] worked = new int[1];
		NullProgressMonitor counting = new NullProgressMonitor() {
			@Override
			public void worked(int work) {
				worked[0] += work;
			}
		};
		// Width 0 leaves all residues on one line.
		writer.append(new DNASequence("a", NucleotideSequenceDirectionality.C5_C3, "ACGTACGT"), 0, false, counting);
		// The monitor is expected to report 11 units of work in total for this single append.
		assertEquals(11, worked[0]);
		writer.append(new DNASequence("b", NucleotideSequenceDirectionality.C5_C3, "ACGTACGT"), 0, true, counting);
		assertEquals(">a\r\nACGTACGT\r\n>b\r\nACGTACGT", Files.readString(file.toPath()));

		// The replaced record is written with the file's "\r\n" separator: 6 residues at width 4
		// give GGGG and GG.
		writer.replace(new DNASequence("a", NucleotideSequenceDirectionality.C5_C3, "GGGGGG"), 4, new NullProgressMonitor());
		assertEquals(">a\r\nGGGG\r\nGG\r\n>b\r\nACGTACGT", Files.readString(file.toPath()));
		writer.replace(new DNASequence("b", NucleotideSequenceDirectionality.C5_C3, "TTTTTT"), 0, new NullProgressMonitor());
		// Replacing the last record leaves a trailing "\r\n" that the appended version did not
		// have.
		assertEquals(">a\r\nGGGG\r\nGG\r\n>b\r\nTTTTTT\r\n", Files.readString(file.toPath()));

		// Adding a second record named "a" makes the name ambiguous for the next replace.
		writer.append(new DNASequence("a", NucleotideSequenceDirectionality.C5_C3, "CC"), 0, true, new NullProgressMonitor());
		DNASequence renamed = new DNASequence("a", NucleotideSequenceDirectionality.C5_C3, "AA");
		renamed.addRenameEvent("renamed");
		Exception twice = assertThrows(FastaWriterMultipleSequenceException.class, () -> writer.replace(renamed, 4, new NullProgressMonitor()));
		// Even though the sequence carries a rename event, the error quotes "a" and counts both
		// copies.
		assertEquals("\"a\" has 2 copies in the destination file", twice.getMessage());
	}
}
