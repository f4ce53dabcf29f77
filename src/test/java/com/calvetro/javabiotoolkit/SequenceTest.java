/*
 * Exercises the sequence classes directly: editing, cloning and renaming, refusal of residues of
 * another kind, transcription and complement, expansion of ambiguity codes, motif search over four
 * strand readings, cluster search and seeded random generation. Motif hits are checked through
 * ranges, which flattens the nested hit lists into text.
 */
package com.calvetro.javabiotoolkit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class SequenceTest {

	private final NullProgressMonitor monitor = new NullProgressMonitor();

	/**
	 * Writes each annotation as "start-end " and closes each cluster with '|', so an empty result
	 * is "" and two single-hit clusters read "0-3 |4-7 |".
	 */
	private static String ranges(List<List<Annotation>> clusters) {
		StringBuilder sb = new StringBuilder();
		for (List<Annotation> cluster : clusters) {
			for (Annotation a : cluster)
				sb.append(a.getStart()).append('-').append(a.getEnd()).append(' ');
			sb.append('|');
		}
		return sb.toString();
	}

	@Test
	void buildsEditsAndReversesSequences() throws Exception {
		DNASequence ds = new DNASequence("d", NucleotideSequenceDirectionality.C5_C3, "ACGT");
		// The edits trace as ACGTG, then TACGTG, then TCCGTG; removing index 0 then returns T and
		// leaves CCGTG.
		ds.add(DNABase.G);
		ds.add(0, DNABase.T);
		ds.set(1, DNABase.C);
		assertEquals(DNABase.T, ds.remove(0));
		ds.add(new DNASequence("AA"));
		assertEquals("CCGTGAA", ds.toString());
		// removeRange excludes its end: dropping indices 0 and 1 leaves GTGAA.
		ds.removeRange(0, 2);
		assertEquals("GTGAA", ds.toString());
		assertEquals("TG", ds.getSubsequence(1, 3).toString());
		assertEquals("AAGTG", ds.reverse().toString());

		DNASequence copy = (DNASequence) ds.clone();
		copy.setDescription("other");
		// Equality ignores the description, but as the next lines show it does not ignore the
		// directionality.
		assertEquals(ds, copy);
		copy.switchDirectionality();
		assertEquals(NucleotideSequenceDirectionality.C3_C5, copy.getDirectionality());
		assertNotEquals(ds, copy);

		ds.addRenameEvent("renamed");
		ds.addRenameEvent("renamed again");
		assertEquals("renamed again", ds.getDescription());
		assertEquals("d", ds.getOrginalDescription());
		// After a rename event is removed, the original description reads as the latest name
		// instead of "d".
		ds.removeRenameEvent();
		assertEquals("renamed again", ds.getOrginalDescription());

		List<BioResidue> residues = new ArrayList<BioResidue>(List.of(AminoAcid.M, AminoAcid.K));
		// add returns the sequence, so calls chain, and AminoAcid.$ prints as '*'.
		assertEquals("MK*", new ProteinSequence("p", PeptideSequenceDirectionality.N_C, residues).add(AminoAcid.$).toString());
		// The gap '-' is allowed in an RNA sequence.
		assertEquals("ACGU-", new RNASequence("ACGU-").toString());
	}

	@Test
	void refusesCharactersAndResiduesOfAnotherKind() {
		// Each sequence type refuses the letters, residues, sequences and motifs of another type
		// with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new DNASequence("ACGU"));
		assertThrows(IllegalArgumentException.class, () -> new RNASequence("ACGT"));
		assertThrows(IllegalArgumentException.class, () -> new ProteinSequence("MK1"));
		assertThrows(IllegalArgumentException.class, () -> new DNASequence("ACG").add(RNABase.U));
		assertThrows(IllegalArgumentException.class, () -> new DNASequence("ACG").add(new RNASequence("ACG")));
		assertThrows(IllegalArgumentException.class, () -> new DNASequence("ACG").findNextMotif(0, new RNASequence("A"), false, monitor));
	}

	@Test
	void convertsBetweenNucleotideForms() {
		DNASequence ds = new DNASequence("ATGCN");
		assertEquals("AUGCN", ds.transcribe(monitor).toString());
		// The range 1 to 3 covers T and G, and an end of 6 passes the length of 5.
		assertEquals("UG", ds.transcribe(1, 3).toString());
		assertThrows(IndexOutOfBoundsException.class, () -> ds.transcribe(1, 6));
		assertEquals("ATGCN", ds.transcribe(monitor).reverseTranscribe(monitor).toString());
		// complement swaps each base in place without reversing the order, and N stays N.
		assertEquals("TACGN", ds.complement().toString());
		assertEquals("UACGN", new RNASequence("AUGCN").complement(monitor).toString());
	}

	@Test
	void expandsAmbiguousResidues() {
		// A gives one choice, W gives two and N gives four, so 1 × 2 × 4 = 8 sequences.
		List<BioSequence> expanded = new DNASequence("AWN").expandToUnambiguous();
		assertEquals(8, expanded.size());
		List<String> strings = new ArrayList<String>();
		for (BioSequence bs : expanded)
			strings.add(bs.toString());
		assertTrue(strings.containsAll(List.of("AAA", "AAT", "ATC", "ATG")));
		// expandToAll gives 3 for AW, one more than the two plain choices for W.
		assertEquals(3, new DNASequence("AW").expandToAll().size());
		// B expands to its two amino acids.
		assertEquals(2, new ProteinSequence("B").expandToUnambiguous().size());
	}

	@Test
	void findsMotifsOnEachStrand() {
		DNASequence ds = new DNASequence("AACGCAAGCTTGCGTT");
		DNASequence motif = new DNASequence("AAC");
		// With all four strand flags set, each strand reading gives one hit, and each hit comes
		// back in its own list.
		List<List<Annotation>> hits = ds.findMotifsList(0, motif, false, true, true, true, true, monitor);
		// 0-3 is AAC itself; 6-3 reads indices 6, 5 and 4 as A, A, C; 9-12 is TTG, which
		// complements to AAC; 15-12 reads 15, 14 and 13 as TTG and complements it.
		assertEquals("0-3 |6-3 |9-12 |15-12 |", ranges(hits));
		assertEquals("AAC [cr]", hits.get(3).get(0).getDescription());
		assertTrue(hits.get(3).get(0).getComplement());
		// From index 1, with only the first strand flag set, no AAC is left to find.
		assertEquals("", ranges(ds.findMotifsList(1, motif, false, true, false, false, false, monitor)));

		DNASequence repeats = new DNASequence("ACGTACGT");
		DNASequence acg = new DNASequence("ACG");
		// From 1 the next ACG is at 4, and from 5 none is left.
		assertEquals(4, repeats.findNextMotif(1, acg, false, monitor).get(0).getStart());
		assertNull(repeats.findNextMotif(5, acg, false, monitor));
		// Backward from 7 the hit at 4, which ends at 7, is found; from 5 it is passed over and
		// the one at 0 comes back.
		assertEquals(4, repeats.findPreviousMotif(7, acg, false, monitor).get(0).getStart());
		assertEquals(0, repeats.findPreviousMotif(5, acg, false, monitor).get(0).getStart());
		// The ambiguous S in the motif matches the C at index 1.
		assertEquals(0, repeats.findNextMotif(0, new DNASequence("ASG"), false, monitor).get(0).getStart());
		// With the flag false, a W in the searched sequence matches nothing, not even a W in the
		// motif; with the flag true the match is made.
		assertNull(new DNASequence("AWG").findNextMotif(0, new DNASequence("AWG"), false, monitor));
		assertNotNull(new DNASequence("AWG").findNextMotif(0, new DNASequence("AWG"), true, monitor));

		RNASequence rs = new RNASequence("AACGCAAGCUUGCGUU");
		assertEquals("0-3 |6-3 |9-12 |15-12 |", ranges(rs.findMotifsList(0, new RNASequence("AAC"), false, true, true, true, true, monitor)));
		ProteinSequence ps = new ProteinSequence("MKLAKMW");
		// In MKLAKMW, MK is found at 0 and again, read backward, at indices 5 and 4.
		assertEquals("0-2 |5-3 |", ranges(ps.findMotifsList(0, new ProteinSequence("MK"), false, true, true, monitor)));
	}

	@Test
	void disjointClustersShareNoHitWhereOverlappingOnesDo() {
		// yes and no are one-element flag lists, one entry for the single motif.
		List<Boolean> yes = List.of(true), no = List.of(false);
		List<BioSequence> dnaMotif = List.of(new DNASequence("ACG"));
		DNASequence ds = new DNASequence("ACGTACGTACGT");
		// ACG occurs at 0, 4 and 8; with the arguments 10 and 2, the disjoint search gives one
		// cluster of the first two hits and leaves the hit at 8 out.
		assertEquals("0-3 4-7 |", ranges(ds.findDisjointClusters(0, dnaMotif, no, yes, no, no, no, 10, 2, monitor)));
		// Lowering 10 to 7 gives the same cluster, which spans exactly 0 to 7.
		assertEquals("0-3 4-7 |", ranges(ds.findDisjointClusters(0, dnaMotif, no, yes, no, no, no, 7, 2, monitor)));
		// Overlapping clusters may share the hit at 4.
		assertEquals("0-3 4-7 |4-7 8-11 |", ranges(ds.findOverlappingClusters(0, dnaMotif, no, yes, no, no, no, 10, 2, monitor)));
		// With 4 in place of 2, no cluster is found among the three hits.
		assertEquals("", ranges(ds.findDisjointClusters(0, dnaMotif, no, yes, no, no, no, 10, 4, monitor)));
		// An empty first flag list is refused.
		assertThrows(IllegalArgumentException.class, () -> ds.findDisjointClusters(0, dnaMotif, List.of(), yes, no, no, no, 10, 2, monitor));
		// With 3 and 1, each hit forms its own cluster in both kinds of search.
		assertEquals("0-3 |4-7 |8-11 |", ranges(ds.findDisjointClusters(0, dnaMotif, no, yes, no, no, no, 3, 1, monitor)));
		assertEquals("0-3 |4-7 |8-11 |", ranges(ds.findOverlappingClusters(0, dnaMotif, no, yes, no, no, no, 3, 1, monitor)));
		StringBuilder shown = new StringBuilder();
		// The anonymous monitor records every subTask name, so the progress text can be checked.
		ds.findOverlappingClusters(0, dnaMotif, no, yes, no, no, no, 10, 2, new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				shown.append(name);
			}
		});
		assertTrue(shown.toString().contains("Hits : 1"));

		List<BioSequence> rnaMotif = List.of(new RNASequence("ACG"));
		RNASequence rs = new RNASequence("ACGUACGUACGU");
		assertEquals("0-3 4-7 |", ranges(rs.findDisjointClusters(0, rnaMotif, no, yes, no, no, no, 10, 2, monitor)));
		assertEquals("0-3 4-7 |", ranges(rs.findDisjointClusters(0, rnaMotif, no, yes, no, no, no, 7, 2, monitor)));
		assertEquals("0-3 4-7 |4-7 8-11 |", ranges(rs.findOverlappingClusters(0, rnaMotif, no, yes, no, no, no, 10, 2, monitor)));
		assertEquals("0-3 |4-7 |8-11 |", ranges(rs.findDisjointClusters(0, rnaMotif, no, yes, no, no, no, 3, 1, monitor)));
		assertEquals("0-3 |4-7 |8-11 |", ranges(rs.findOverlappingClusters(0, rnaMotif, no, yes, no, no, no, 3, 1, monitor)));

		List<BioSequence> proteinMotif = List.of(new ProteinSequence("MK"));
		ProteinSequence ps = new ProteinSequence("MKLMKLMKL");
		// The protein search takes one flag list fewer; MK occurs at 0, 3 and 6, and a limit of 5
		// still holds the cluster from 0 to 5.
		assertEquals("0-2 3-5 |", ranges(ps.findDisjointClusters(0, proteinMotif, no, yes, no, 6, 2, monitor)));
		assertEquals("0-2 3-5 |", ranges(ps.findDisjointClusters(0, proteinMotif, no, yes, no, 5, 2, monitor)));
		// The protein overlapping search takes an extra leading boolean.
		assertEquals("0-2 3-5 |3-5 6-8 |", ranges(ps.findOverlappingClusters(false, 0, proteinMotif, no, yes, no, 6, 2, monitor)));
		assertEquals("0-2 |3-5 |6-8 |", ranges(ps.findDisjointClusters(0, proteinMotif, no, yes, no, 2, 1, monitor)));
		assertEquals("0-2 |3-5 |6-8 |", ranges(ps.findOverlappingClusters(false, 0, proteinMotif, no, yes, no, 2, 1, monitor)));
	}

	@Test
	void seededFactoriesRepeatTheirSequences() {
		// Two factories built with the same seed produce the same sequences, call for call.
		BioSequenceFactory first = new BioSequenceFactory(42), second = new BioSequenceFactory(42);
		DNASequence dna = first.generateRandomDnaSequence(200, 0.1, 0.05);
		assertEquals(200, dna.getLength());
		assertEquals(dna.toString(), second.generateRandomDnaSequence(200, 0.1, 0.05).toString());
		assertEquals(first.generateRandomRnaSequence(50, 0, 0).toString(), second.generateRandomRnaSequence(50, 0, 0).toString());
		assertEquals(first.generateRandomProteinSequence(50, 0.1, 0, 0.1).toString(), second.generateRandomProteinSequence(50, 0.1, 0, 0.1).toString());
		// With both rates set to zero, only A, C, G and T appear.
		assertFalse(new BioSequenceFactory(1).generateRandomDnaSequence(50, 0, 0).toString().matches(".*[^ACGT].*"));
	}
}
