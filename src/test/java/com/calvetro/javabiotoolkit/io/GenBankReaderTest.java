/*
 * Checks GenBankReader on small GenBank files written to a temporary directory. Parsing runs in
 * steps: parseSections first, then parsePreamble, parseFeatures and parseOrigin. The getters then
 * return preamble entries, feature records and the origin as a BioSequence. The origin type
 * follows the LOCUS unit, with bp giving DNASequence and aa giving ProteinSequence. The last
 * method covers the refusals: a missing section, a declared length that differs from the residues,
 * an origin that is too long, and an unknown feature key.
 */
package com.calvetro.javabiotoolkit.io;

import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.exceptions.GenBankFeaturesException;
import com.calvetro.javabiotoolkit.exceptions.GenBankOriginException;
import com.calvetro.javabiotoolkit.exceptions.GenBankOriginSequenceTooLongException;
import com.calvetro.javabiotoolkit.exceptions.GenBankSectionException;
import com.calvetro.javabiotoolkit.io.GenBankReader.GenBankFeatureRecord;
import com.calvetro.javabiotoolkit.io.GenBankReader.GenBankPreambleEntry;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenBankReaderTest {

	@TempDir
	Path dir;

	/**
	 * LOCUS declares 24 bp to match the ORIGIN residues. DEFINITION continues on an indented line,
	 * and ORGANISM is indented under SOURCE.
	 */
	private static final String PREAMBLE =
			"LOCUS       TEST1                     24 bp    DNA     linear   SYN 01-JAN-2026\n" +
			"DEFINITION  Test gene,\n" +
			"            two lines.\n" +
			"ACCESSION   TEST1\n" +
			"SOURCE      synthetic construct\n" +
			"  ORGANISM  synthetic construct\n";

	/**
	 * Keys start in column 6 and qualifiers in column 22; the CDS uses a complement() location.
	 */
	private static final String FEATURES =
			"FEATURES             Location/Qualifiers\n" +
			"     source          1..24\n" +
			"                     /organism=\"synthetic construct\"\n" +
			"     gene            1..24\n" +
			"                     /gene=\"tst\"\n" +
			"     CDS             complement(4..21)\n" +
			"                     /gene=\"tst\"\n" +
			"                     /product=\"test protein\"\n";

	/**
	 * The numbered line holds 10 + 10 + 4 = 24 residues in groups, and "//" closes the record.
	 */
	private static final String ORIGIN =
			"ORIGIN      \n" +
			"        1 atggccattg taatgggccg ctga\n" +
			"//\n";

	/**
	 * Each case writes its text to its own temporary file and opens it as UTF-8 with UNIX
	 * separators.
	 */
	private GenBankReader reader(String name, String text) throws Exception {
		return new GenBankReader(Files.writeString(dir.resolve(name), text).toFile(), StandardCharsets.UTF_8, LineSeparatorFormat.UNIX, true);
	}

	@Test
	void readsPreambleFeaturesAndOrigin() throws Exception {
		GenBankReader gbr = reader("test.gb", PREAMBLE + FEATURES + ORIGIN);
		// Before any parsing, asking for the origin fails instead of returning null.
		assertThrows(GenBankOriginException.class, () -> gbr.getOriginSequence());
		gbr.parseSections();
		gbr.parsePreamble();
		List<GenBankPreambleEntry> entries = gbr.getPreambleEntries();
		assertEquals(List.of("LOCUS", "DEFINITION", "ACCESSION", "SOURCE"), entries.stream().map(GenBankPreambleEntry::name).toList());
		// The two DEFINITION lines are joined with one space into a single field value.
		assertEquals(List.of("Test gene, two lines."), gbr.getPreambleEntries("DEFINITION").get(0).fieldData());
		// The indented ORGANISM line is kept as a second field of SOURCE, with its keyword and
		// inner spacing intact.
		assertEquals(List.of("synthetic construct", "ORGANISM  synthetic construct"), gbr.getPreambleEntry(3).fieldData());

		gbr.parseFeatures();
		List<GenBankFeatureRecord> features = gbr.getFeatures();
		assertEquals(List.of("source", "gene", "CDS"), features.stream().map(GenBankFeatureRecord::featureKey).toList());
		GenBankFeatureRecord cds = gbr.getFeatures("CDS").get(0);
		assertEquals("complement(4..21)", cds.location());
		// The bounds come from inside complement(): 4 and 21.
		assertEquals(List.of(4, 21), List.of(cds.locationStart(), cds.locationEnd()));
		// Qualifier values keep their quotes.
		assertEquals(List.of("\"tst\""), cds.findQualifiers("/gene="));
		// Qualifier lookup ignores case: "/PRODUCT=" finds "/product=".
		assertEquals(List.of("\"test protein\""), cds.findQualifiers("/PRODUCT="));
		assertEquals(2, cds.qualifiers().size());
		// An unknown qualifier name throws rather than returning an empty list.
		assertThrows(GenBankFeaturesException.class, () -> cds.findQualifiers("/nonsense="));

		// a second forced run gives the same entries and features, not doubled ones
		gbr.parsePreamble(true);
		gbr.parseFeatures(true);
		assertEquals(4, gbr.getPreambleEntries().size());
		assertEquals(3, gbr.getFeatures().size());

		gbr.parseOrigin();
		BioSequence origin = gbr.getOriginSequence();
		assertInstanceOf(DNASequence.class, origin);
		// The position number and spaces are dropped and the lower-case residues are upper-cased.
		assertEquals("ATGGCCATTGTAATGGGCCGCTGA", origin.toString());
		// The sequence description comes from the joined DEFINITION text.
		assertEquals("Test gene, two lines.", origin.getDescription());
	}

	@Test
	void readsJoinedLocationsAndQualifierValuesAsWritten() throws Exception {
		// In join(19..24,1..3) the start comes from the first range and the end from the last, so
		// start 19 is greater than end 3. The "/" inside the quoted note must not start a new
		// qualifier.
		String features = FEATURES.replace("complement(4..21)", "join(19..24,1..3)") +
				"                     /note=\"see a/b\"\n" +
				"                     /translation=\"MAIV\n" +
				"                     MGR\"\n";
		// An ORIGIN line with no trailing spaces is also accepted.
		GenBankReader gbr = reader("joined.gb", PREAMBLE + features + ORIGIN.replace("ORIGIN      ", "ORIGIN"));
		gbr.parseSections();
		gbr.parsePreamble();
		gbr.parseFeatures();
		GenBankFeatureRecord cds = gbr.getFeatures("CDS").get(0);
		assertEquals(List.of(19, 3), List.of(cds.locationStart(), cds.locationEnd()));
		assertEquals(List.of("\"see a/b\""), cds.findQualifiers("/note="));
		// The translation's continuation line is joined with no space, unlike DEFINITION.
		assertEquals(List.of("\"MAIVMGR\""), cds.findQualifiers("/translation="));
		gbr.parseOrigin();
		assertEquals("ATGGCCATTGTAATGGGCCGCTGA", gbr.getOriginSequence().toString());
	}

	@Test
	void aminoAcidLocusGivesProtein() throws Exception {
		// "8 aa" replaces both the length and the molecule type, and the origin holds 8 residues.
		GenBankReader gbr = reader("protein.gb", PREAMBLE.replace("24 bp    DNA", "8 aa") + FEATURES + "ORIGIN\n        1 maivmgrk\n//\n");
		gbr.parseSections();
		gbr.parsePreamble();
		gbr.parseOrigin();
		BioSequence origin = gbr.getOriginSequence();
		assertInstanceOf(ProteinSequence.class, origin);
		assertEquals("MAIVMGRK", origin.toString());
	}

	@Test
	void refusesMissingSectionsAndWrongLengths() throws Exception {
		// A missing ORIGIN or FEATURES section is caught as early as parseSections.
		assertThrows(GenBankSectionException.class, () -> reader("no-origin.gb", PREAMBLE + FEATURES).parseSections());
		assertThrows(GenBankSectionException.class, () -> reader("no-features.gb", PREAMBLE + ORIGIN).parseSections());
		// 30 bp declared against 24 residues makes parseOrigin throw.
		GenBankReader wrongLength = reader("length.gb", PREAMBLE.replace("24 bp", "30 bp") + FEATURES + ORIGIN);
		wrongLength.parseSections();
		wrongLength.parsePreamble();
		assertThrows(GenBankOriginException.class, () -> wrongLength.parseOrigin());
		// parseOrigin accepts this file, and the too-long error appears only when the sequence is
		// requested.
		GenBankReader tooLong = reader("long.gb", PREAMBLE.replace("24 bp", "100001 bp") + FEATURES + ORIGIN.replace("ctga\n", "ctga\n   100001 a\n"));
		tooLong.parseSections();
		tooLong.parsePreamble();
		tooLong.parseOrigin();
		assertThrows(GenBankOriginSequenceTooLongException.class, () -> tooLong.getOriginSequence());
		// "nonsense  " has the same 10 characters as "gene      ", so the columns stay aligned and
		// only the key is unknown.
		GenBankReader badFeature = reader("feature.gb", PREAMBLE + FEATURES.replace("gene      ", "nonsense  ") + ORIGIN);
		badFeature.parseSections();
		assertThrows(GenBankFeaturesException.class, () -> badFeature.parseFeatures());
	}
}
