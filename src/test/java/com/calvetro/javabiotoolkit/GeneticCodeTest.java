/*
 * Checks GeneticCode in several ways: translating a 24-base gene in each frame and direction,
 * looking up codons with ambiguity codes, and the start and stop codon sets. It also builds codes
 * from "codon -> amino acid" rule text, with or without explicit start and stop lists, and
 * searches DNA for encoded protein motifs and open reading frames. The shared gene and no-op
 * monitor serve every test.
 */
package com.calvetro.javabiotoolkit;

import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.javabiotoolkit.exceptions.GeneticCodeIncorrectSyntaxException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class GeneticCodeTest {

	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private final DNASequence gene = new DNASequence("ATGGCCATTGTAATGGGCCGCTGA");

	/** The standard table as rule text, one "codon -> amino acid" line a codon, stops as "*". */
	private static String standardRules() {
		// Letter i is the amino acid for codon i, whose bases come from "UCAG" at i/16, i/4%4 and
		// i%4; for i = 10 that is U, A, A, and aminos[10] is '*', a stop.
		String aminos = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";
		String bases = "UCAG";
		// The comment line and blank line are part of the text that the tests below parse
		// successfully.
		StringBuilder rules = new StringBuilder("# standard\n\n");
		for (int i = 0; i < 64; i++)
			rules.append(bases.charAt(i / 16)).append(bases.charAt(i / 4 % 4)).append(bases.charAt(i % 4))
					.append(" -> ").append(aminos.charAt(i)).append('\n');
		return rules.toString();
	}

	@Test
	void standardCodeTranslatesSequencesAndCodons() throws Exception {
		GeneticCode code = GeneticCode.standardGeneticCode();
		assertEquals("MAIVMGR*", code.translateSequence(gene, 0, gene.getLength(), monitor).toString());
		// From the last index back to -1 the reverse complement TCA GCG GCC ... is translated,
		// giving SAAHYNGH, and it comes out back to front.
		assertEquals("HGNYHAAS", code.translateSequence(gene, gene.getLength() - 1, -1, monitor).toString());
		// Frame 2 starts at index 1: TGG CCA TTG TAA TGG GCC GCT gives W P L * W A A, and the last
		// two bases are dropped.
		assertEquals("WPL*WAA", code.translateSequence(gene, 2).toString());
		// Frame -1 reads the gene reversed, AGT CGC CGG ..., giving SRRVMLPV back to front; no
		// complement is taken here.
		assertEquals("VPLMVRRS", code.translateSequence(gene, -1).toString());
		// None of the translations above change the gene itself.
		assertEquals("ATGGCCATTGTAATGGGCCGCTGA", gene.toString());
		assertEquals("MAIVMGR*", code.translateSequence(gene.transcribe(monitor)).toString());
		// Frame 0 is refused, and an end of 25 passes the length of 24.
		assertThrows(IllegalArgumentException.class, () -> code.translateSequence(gene, 0));
		assertThrows(IndexOutOfBoundsException.class, () -> code.translateSequence(gene, 0, 25, monitor));

		assertEquals(AminoAcid.D, code.translateCodon(new DNASequence("GAY")));
		assertEquals(AminoAcid.B, code.translateCodon(new DNASequence("RAY")));
		assertEquals(AminoAcid.Z, code.translateCodon(new RNASequence("SAR")));
		assertEquals(AminoAcid.J, code.translateCodon(new DNASequence("MTT")));
		assertEquals(AminoAcid.X, code.translateCodon(new DNASequence("NNN")));
		assertEquals(AminoAcid.GAP, code.translateCodon(new DNASequence("A-G")));
		// Fewer than three bases give null rather than an exception.
		assertNull(code.translateCodon(new DNASequence("AT")));

		// Each start and stop codon is held in both an RNA and a DNA form, so the three standard
		// stops count as six.
		assertEquals(Set.of(new RNASequence("AUG"), new DNASequence("ATG")), code.getStartCodons());
		assertEquals(6, code.getStopCodons().size());
		assertTrue(code.isStandard());
		GeneticCode copy = code.clone();
		// The clone is independent: an RNA codon added to it also governs the DNA codon TGA, and
		// the original stays standard.
		copy.addCodon(new RNASequence("UGA"), AminoAcid.W);
		assertTrue(code.isStandard());
		assertFalse(copy.isStandard());
		assertFalse(copy.translateEquals(code));
		assertEquals(AminoAcid.W, copy.translateCodon(new DNASequence("TGA")));
	}

	@Test
	void codeFromRuleTextTakesStartAndStopCodonsFromItsAminoAcids() throws Exception {
		GeneticCode code = new GeneticCode("from text", standardRules());
		assertEquals(Set.of(new RNASequence("AUG"), new DNASequence("ATG")), code.getStartCodons());
		assertEquals(Set.of(new RNASequence("UAA"), new RNASequence("UAG"), new RNASequence("UGA"),
				new DNASequence("TAA"), new DNASequence("TAG"), new DNASequence("TGA")), code.getStopCodons());
		assertTrue(code.isStandard());
		assertTrue(code.translateEquals(GeneticCode.standardGeneticCode()));
		assertEquals("from text", code.getDescription());

		// Lower-case codons are accepted, and with an empty stop string no codon is a stop, though
		// "*" still maps to AminoAcid.$.
		GeneticCode noStops = new GeneticCode("no stops", "ATG -> M\ntaa -> *", "M", "");
		assertEquals(AminoAcid.$, noStops.translateCodon(new RNASequence("UAA")));
		assertTrue(noStops.getStopCodons().isEmpty());
		assertEquals(2, noStops.getStartCodons().size());

		GeneticCode more = new GeneticCode("more", "ATG -> M\ntaa -> *\nTGG -> W", "M", "");
		// translateEquals fails in both directions when one code has a codon the other lacks.
		assertFalse(noStops.translateEquals(more));
		assertFalse(more.translateEquals(noStops));
		// The code built from text and the standard one are equal and hash alike, so the set keeps
		// only one of them.
		assertEquals(1, new HashSet<GeneticCode>(List.of(code, GeneticCode.standardGeneticCode())).size());

		// A start string "1", an arrow other than "->" and a two-base codon each raise a syntax
		// error.
		assertThrows(GeneticCodeIncorrectSyntaxException.class, () -> new GeneticCode("bad", standardRules(), "1", "*"));
		assertThrows(GeneticCodeIncorrectSyntaxException.class, () -> new GeneticCode("bad", "UUU => F"));
		assertThrows(GeneticCodeIncorrectSyntaxException.class, () -> new GeneticCode("bad", "UU -> F"));
	}

	@Test
	void codeFromCodonListsKeepsTheGivenStartAndStopCodons() throws Exception {
		GeneticCode code = new GeneticCode("lists", standardRules(), List.of("AUG", "GUG"), List.of("UAA"));
		// The two listed start codons give four entries, one RNA and one DNA form each, while
		// translation still matches the standard code.
		assertEquals(4, code.getStartCodons().size());
		assertTrue(code.getStartCodons().contains(new DNASequence("GTG")));
		assertEquals(Set.of(new RNASequence("UAA"), new DNASequence("TAA")), code.getStopCodons());
		assertTrue(code.translateEquals(GeneticCode.standardGeneticCode()));
	}

	@Test
	void findsEncodedMotifsForwardAndBackward() {
		GeneticCode code = GeneticCode.standardGeneticCode();
		ProteinSequence methionine = new ProteinSequence("M");
		assertEquals(0, code.findNextEncodedMotif(false, methionine, gene, 0, false, false, monitor).get(0).getStart());
		// Searching from 1 passes over the ATG at 0 and finds the one at 12.
		assertEquals(12, code.findNextEncodedMotif(false, methionine, gene, 1, false, false, monitor).get(0).getStart());
		// With the first flag true, the ATG at 12 to 15 comes back with both its complement and
		// protein-product flags set.
		Annotation previous = code.findPreviousEncodedMotif(true, methionine, gene, 23, false, false, monitor).get(0);
		assertEquals(12, previous.getStart());
		assertEquals(15, previous.getEnd());
		assertTrue(previous.getComplement() && previous.getProteinProduct());
		assertEquals(6, code.findNextEncodedMotif(false, new ProteinSequence("IVM"), gene, 0, false, false, monitor).get(0).getStart());
		assertNull(code.findNextEncodedMotif(false, new ProteinSequence("WW"), gene, 0, false, false, monitor));
		assertEquals(2, code.findEncodedMotifsList(false, methionine, gene, 0, false, false, monitor).size());
		// Searching a protein in place of a nucleotide sequence is refused with a message
		// beginning "Find error:".
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> code.findEncodedMotifsList(false, methionine, methionine, 0, false, false, monitor));
		assertTrue(refused.getMessage().startsWith("Find error:\n"));

		// Read backward, bases 11, 10 and 9 (A, T, G) code for M.
		Annotation backward = code.findNextEncodedMotif(false, methionine, gene, 23, false, true, monitor).get(0);
		assertEquals(List.of(11, 8), List.of(backward.getStart(), backward.getEnd()));
		// Reading backward from 23 finds only that one M.
		assertEquals(1, code.findEncodedMotifsList(false, methionine, gene, 23, false, true, monitor).size());
		// Going backward from 5 in AAAGGT, bases 5, 4 and 3 read T, G, G, which is TGG, the codon
		// for W.
		assertEquals(5, code.findPreviousEncodedMotif(false, new ProteinSequence("W"), new DNASequence("AAAGGT"), 5, false, true, monitor).get(0).getStart());
	}

	@Test
	void findsOpenReadingFramesUpToTheFirstStop() {
		GeneticCode code = GeneticCode.standardGeneticCode();
		// The ORF from the ATG at 0 ends at 6, where the stop TAA begins, and the in-frame ATG at
		// 3 yields no second ORF.
		List<List<Annotation>> orfs = code.findORFs(false, new DNASequence("ATGATGTAATAA"), 1, 0);
		assertEquals(1, orfs.size());
		assertEquals(List.of(0, 6), List.of(orfs.get(0).get(0).getStart(), orfs.get(0).get(0).getEnd()));
	}
}
