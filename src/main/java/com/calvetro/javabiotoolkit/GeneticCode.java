package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.exceptions.GeneticCodeIncorrectSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
Maps DNA and RNA codons to their encoded amino acid (amino acids are coded
using the IUPAC 1 letter symbols).

<p>New genetic codes can be created by manually adding codon->amino acid mappings
one by one or using the {@link
#GeneticCode(String, String, List, List) code constructor}
which accepts a string written following the syntax from
{@link #GeneticCode(String, String, String, String)}. The standard
genetic code is pre-defined.
*/
public class GeneticCode implements Cloneable, Serializable {

	private static final long serialVersionUID = -5206751247887450086L;

	// Formats frame numbers in progress messages
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	/**A short text description of this GeneticCode.*/
	private StringBuilder descriptionSB = new StringBuilder();
	/**
	 	HashMap containing all unambiguous DNA and RNA codons mapped to the
	 	coded {@link AminoAcid} for this {@link GeneticCode}.
	 	For ambiguous codons see {@link #translateCodon}.
	*/
	private Map<BioSequence, AminoAcid> codonMap = new HashMap<BioSequence, AminoAcid>(128);
	/**
	 	Contains all DNA and RNA codons that can start a coding region.
	*/
	private Set<BioSequence> startCodons;
	/**
	 	Contains all DNA and RNA codons that can end a coding region.
	*/
	private Set<BioSequence> stopCodons = new HashSet<BioSequence>(6);
	/**
	 	Each codon will be codonLength long, independently of the
	 	number of different codons coded in this genetic code.
	*/
	private static int codonLength = 3;

	/**
		Creates the standard genetic code.
	*/
	public static GeneticCode standardGeneticCode() {
		GeneticCode standardCode = new GeneticCode();
		standardCode.descriptionSB.append("Standard genetic code");

		standardCode.addCodon(new RNASequence("UUU"), AminoAcid.F);
		standardCode.addCodon(new RNASequence("UUC"), AminoAcid.F);
		standardCode.addCodon(new RNASequence("UUA"), AminoAcid.L);
		standardCode.addCodon(new RNASequence("UUG"), AminoAcid.L);

		standardCode.addCodon(new RNASequence("UCU"), AminoAcid.S);
		standardCode.addCodon(new RNASequence("UCC"), AminoAcid.S);
		standardCode.addCodon(new RNASequence("UCA"), AminoAcid.S);
		standardCode.addCodon(new RNASequence("UCG"), AminoAcid.S);

		standardCode.addCodon(new RNASequence("UAU"), AminoAcid.Y);
		standardCode.addCodon(new RNASequence("UAC"), AminoAcid.Y);
		standardCode.addCodon(new RNASequence("UAA"), AminoAcid.$);
		standardCode.addCodon(new RNASequence("UAG"), AminoAcid.$);

		standardCode.addCodon(new RNASequence("UGU"), AminoAcid.C);
		standardCode.addCodon(new RNASequence("UGC"), AminoAcid.C);
		standardCode.addCodon(new RNASequence("UGA"), AminoAcid.$);
		standardCode.addCodon(new RNASequence("UGG"), AminoAcid.W);

		standardCode.addCodon(new RNASequence("CUU"), AminoAcid.L);
		standardCode.addCodon(new RNASequence("CUC"), AminoAcid.L);
		standardCode.addCodon(new RNASequence("CUA"), AminoAcid.L);
		standardCode.addCodon(new RNASequence("CUG"), AminoAcid.L);

		standardCode.addCodon(new RNASequence("CCU"), AminoAcid.P);
		standardCode.addCodon(new RNASequence("CCC"), AminoAcid.P);
		standardCode.addCodon(new RNASequence("CCA"), AminoAcid.P);
		standardCode.addCodon(new RNASequence("CCG"), AminoAcid.P);

		standardCode.addCodon(new RNASequence("CAU"), AminoAcid.H);
		standardCode.addCodon(new RNASequence("CAC"), AminoAcid.H);
		standardCode.addCodon(new RNASequence("CAA"), AminoAcid.Q);
		standardCode.addCodon(new RNASequence("CAG"), AminoAcid.Q);

		standardCode.addCodon(new RNASequence("CGU"), AminoAcid.R);
		standardCode.addCodon(new RNASequence("CGC"), AminoAcid.R);
		standardCode.addCodon(new RNASequence("CGA"), AminoAcid.R);
		standardCode.addCodon(new RNASequence("CGG"), AminoAcid.R);

		standardCode.addCodon(new RNASequence("AUU"), AminoAcid.I);
		standardCode.addCodon(new RNASequence("AUC"), AminoAcid.I);
		standardCode.addCodon(new RNASequence("AUA"), AminoAcid.I);
		standardCode.addCodon(new RNASequence("AUG"), AminoAcid.M);

		standardCode.addCodon(new RNASequence("ACU"), AminoAcid.T);
		standardCode.addCodon(new RNASequence("ACC"), AminoAcid.T);
		standardCode.addCodon(new RNASequence("ACA"), AminoAcid.T);
		standardCode.addCodon(new RNASequence("ACG"), AminoAcid.T);

		standardCode.addCodon(new RNASequence("AAU"), AminoAcid.N);
		standardCode.addCodon(new RNASequence("AAC"), AminoAcid.N);
		standardCode.addCodon(new RNASequence("AAA"), AminoAcid.K);
		standardCode.addCodon(new RNASequence("AAG"), AminoAcid.K);

		standardCode.addCodon(new RNASequence("AGU"), AminoAcid.S);
		standardCode.addCodon(new RNASequence("AGC"), AminoAcid.S);
		standardCode.addCodon(new RNASequence("AGA"), AminoAcid.R);
		standardCode.addCodon(new RNASequence("AGG"), AminoAcid.R);

		standardCode.addCodon(new RNASequence("GUU"), AminoAcid.V);
		standardCode.addCodon(new RNASequence("GUC"), AminoAcid.V);
		standardCode.addCodon(new RNASequence("GUA"), AminoAcid.V);
		standardCode.addCodon(new RNASequence("GUG"), AminoAcid.V);

		standardCode.addCodon(new RNASequence("GCU"), AminoAcid.A);
		standardCode.addCodon(new RNASequence("GCC"), AminoAcid.A);
		standardCode.addCodon(new RNASequence("GCA"), AminoAcid.A);
		standardCode.addCodon(new RNASequence("GCG"), AminoAcid.A);

		standardCode.addCodon(new RNASequence("GAU"), AminoAcid.D);
		standardCode.addCodon(new RNASequence("GAC"), AminoAcid.D);
		standardCode.addCodon(new RNASequence("GAA"), AminoAcid.E);
		standardCode.addCodon(new RNASequence("GAG"), AminoAcid.E);

		standardCode.addCodon(new RNASequence("GGU"), AminoAcid.G);
		standardCode.addCodon(new RNASequence("GGC"), AminoAcid.G);
		standardCode.addCodon(new RNASequence("GGA"), AminoAcid.G);
		standardCode.addCodon(new RNASequence("GGG"), AminoAcid.G);

		standardCode.addStartCodon(new RNASequence("AUG"));
		standardCode.addStopCodon(new RNASequence("UAA"));
		standardCode.addStopCodon(new RNASequence("UAG"));
		standardCode.addStopCodon(new RNASequence("UGA"));

		return standardCode;
	}

	/**
		Creates a new, empty GeneticCode.
	*/
	public GeneticCode() {
		// The start set is created here, unlike the other fields, so every constructor delegates
		// to this one first.
		startCodons = new HashSet<BioSequence>(2);
	}

	/**
		Creates a GeneticCode from the given code string. Blank lines and lines
		starting with # sign are ignored. Any line with something else should
		follow this syntax (NOT case sensitive):
<pre>
&nbsp;UUU -> F
&nbsp;UUA -> L
&nbsp;GCU ->A
&nbsp;...
</pre>
		and so on for all the {@link AminoAcid}s and their codons.
		Spaces around the '->' sign are optional but highly recommended for
		readability.
		@param description	A short description for this GeneticCode.
		@param startStringCodons	RNA start codons.
		@param stopStringCodons	RNA stop codons.
	*/
	public GeneticCode(String description, String codeString, List<String> startStringCodons, List<String> stopStringCodons) throws GeneticCodeIncorrectSyntaxException, IOException {
		this();

		descriptionSB = new StringBuilder(description);

		// Builds a pattern for exactly codonLength bases, for example "([ACGU...]{3})", from the
		// base regexes.
		String rnaCodonRegex = new StringBuilder("([")
			.append(RNABase.getRegexes())
			.append("]{")
			.append(codonLength)
			.append("})")
			.toString();
		String dnaCodonRegex = new StringBuilder("([")
			.append(DNABase.getRegexes())
			.append("]{")
			.append(codonLength)
			.append("})")
			.toString();
		String aminoRegex = new StringBuilder("([")
			.append(AminoAcid.getRegexes())
			.append("]{1})")
			.toString();
		// Allows any spaces around "->", so "GCU->A" and "GCU -> A" both match.
		String separatorRegex = "(\\s*\\-\\>\\s*)";
		// Line groups are 1 codon, 2 separator and 3 amino acid; the indices used below depend on
		// this order.
		String rnaRuleRegex = new StringBuilder("^\\s*")
			.append(rnaCodonRegex)
			.append(separatorRegex)
			.append(aminoRegex)
			.append("\\s*$")
			.toString();
		String dnaRuleRegex = new StringBuilder("^\\s*")
			.append(dnaCodonRegex)
			.append(separatorRegex)
			.append(aminoRegex)
			.append("\\s*$")
			.toString();
		Pattern rnaRulePattern = Pattern.compile(rnaRuleRegex);
		Pattern dnaRulePattern = Pattern.compile(dnaRuleRegex);
		
		// Start and stop codons are RNA strings; each is also stored in its DNA form so both kinds
		// of sequence are found by contains.
		for(String startStringCodon : startStringCodons) {
			RNASequence rnaCodon = new RNASequence(startStringCodon);
			validateCodon(rnaCodon);
			// Store both the RNA codon and its DNA form
			startCodons.add(rnaCodon);
			startCodons.add(rnaCodon.reverseTranscribe(new NullProgressMonitor()));
		}
		for(String stopStringCodon : stopStringCodons) {
			RNASequence rnaCodon = new RNASequence(stopStringCodon);
			validateCodon(rnaCodon);
			// Store both the RNA codon and its DNA form
			stopCodons.add(rnaCodon);
			stopCodons.add(rnaCodon.reverseTranscribe(new NullProgressMonitor()));
		}

		BufferedReader bReader = new BufferedReader(new StringReader(codeString));
		String line;
		while((line = bReader.readLine()) != null) {

			// Lines are trimmed and upper-cased before matching, which makes the syntax
			// case-insensitive.
			line = line.trim();
			line = line.toUpperCase();

			// If empty line or comment, go to the next one
			if(line.equals("") || line.startsWith("#")) {
				continue;
			}

			// Check if this is a rule
			Matcher rnaMatcher = rnaRulePattern.matcher(line);
			Matcher dnaMatcher = dnaRulePattern.matcher(line);
			// RNA is tried first; a codon with only bases common to both forms matches as RNA, and
			// both forms are stored either way.
			if(rnaMatcher.matches()) {
				BioSequence codon = new RNASequence(rnaMatcher.group(1));
				AminoAcid transAmino = AminoAcid.valueOf(rnaMatcher.group(3).charAt(0));
				validateCodon(codon);
				// addCodon also adds the reverse transcribed codon
				addCodon(codon, transAmino);
				// addCodon already stores the other form, so this adds the same pair again.
				addCodon(((RNASequence)codon).reverseTranscribe(new NullProgressMonitor()), transAmino);
			}
			else if(dnaMatcher.matches()) {
				BioSequence codon = new DNASequence(dnaMatcher.group(1));
				AminoAcid transAmino = AminoAcid.valueOf(dnaMatcher.group(3).charAt(0));
				validateCodon(codon);
				// addCodon also adds the transcribed codon
				addCodon(codon, transAmino);
				addCodon(((DNASequence)codon).transcribe(new NullProgressMonitor()), transAmino);
			}
			else
				throw new GeneticCodeIncorrectSyntaxException(line + ": incorrect syntax in this line when creating a new instance of GeneticCode.");
		}
	}

/**
	Creates a new GeneticCode from the <code>codeString</code>, a string made of
	lines with this syntax (NOT case sensitive):
<pre>
&nbsp;UUU -> F
&nbsp;UUA -> L
&nbsp;GCU->A
&nbsp;...
</pre>
	and so on for all the {@link AminoAcid}s and their codons.
	Spaces around the '->' sign are optional but highly recommended for
	readability. Blank lines and lines starting with # are ignored.
	@param description	A short description for this GeneticCode.
	@param startAminos	A string with the IUPAC symbols of all possible start
							amino acids.
	@param stopAminos	A string with the IUPAC symbols of all possible stop
							amino acids.
*/
public GeneticCode(String description, String codeString, String startAminos, String stopAminos) throws IOException, GeneticCodeIncorrectSyntaxException {
	this();

	descriptionSB = new StringBuilder(description);

	String rnaCodonRegex = new StringBuilder("([")
		.append(RNABase.getRegexes())
		.append("]{")
		.append(codonLength)
		.append("})")
		.toString();
	String dnaCodonRegex = new StringBuilder("([")
		.append(DNABase.getRegexes())
		.append("]{")
		.append(codonLength)
		.append("})")
		.toString();
	String aminoRegex = new StringBuilder("([")
		.append(AminoAcid.getRegexes())
		.append("]{1})")
		.toString();
	String separatorRegex = "(\\s*\\-\\>\\s*)";
	// Here leading and trailing spaces are not matched by the pattern, but lines are trimmed
	// first, so the result is the same.
	String rnaRuleRegex = new StringBuilder("^")
		.append(rnaCodonRegex)
		.append(separatorRegex)
		.append(aminoRegex)
		.append("$")
		.toString();
	String dnaRuleRegex = new StringBuilder("^")
		.append(dnaCodonRegex)
		.append(separatorRegex)
		.append(aminoRegex)
		.append("$")
		.toString();
	Pattern rnaRulePattern = Pattern.compile(rnaRuleRegex);
	Pattern dnaRulePattern = Pattern.compile(dnaRuleRegex);
	
	// After the rules are read, every codon coding for one of these becomes a start or stop codon.
	Set<AminoAcid> startAminoAcids = new HashSet<AminoAcid>();
	Set<AminoAcid> stopAminoAcids = new HashSet<AminoAcid>();
	// Each character must be a known amino acid symbol; an empty string gives no start aminos.
	for(int i = 0; i < startAminos.length(); i++) {
		if(AminoAcid.valueOf(startAminos.charAt(i)) == null) {
			throw new GeneticCodeIncorrectSyntaxException(
				startAminos.charAt(i) + ": invalid start amino acid symbol when "
				+ "creating a new instance of GeneticCode."
			);
		} else
			startAminoAcids.add(AminoAcid.valueOf(startAminos.charAt(i)));
	}
	for(int i = 0; i < stopAminos.length(); i++) {
		if(AminoAcid.valueOf(stopAminos.charAt(i)) == null) {
			throw new GeneticCodeIncorrectSyntaxException(
				stopAminos.charAt(i) + ": invalid stop amino acid symbol when "
				+ "creating a new instance of GeneticCode."
			);
		} else
			stopAminoAcids.add(AminoAcid.valueOf(stopAminos.charAt(i)));
	}

	BufferedReader bReader = new BufferedReader(new StringReader(codeString));
	String line;
	while((line = bReader.readLine()) != null) {

		line = line.trim();
		line = line.toUpperCase();

		// If empty line or comment, go to the next one
		if(line.equals("") || line.startsWith("#")) {
			continue;
		}

		// Check if this is a rule
		Matcher rnaMatcher = rnaRulePattern.matcher(line);
		Matcher dnaMatcher = dnaRulePattern.matcher(line);
		if(rnaMatcher.matches()) {
			BioSequence codon = new RNASequence(rnaMatcher.group(1));
			AminoAcid transAmino = AminoAcid.valueOf(rnaMatcher.group(3).charAt(0));
			validateCodon(codon);
			// addCodon also adds the reverse transcribed codon
			addCodon(codon, transAmino);
			addCodon(((RNASequence)codon).reverseTranscribe(new NullProgressMonitor()), transAmino);
		}
		else if(dnaMatcher.matches()) {
			BioSequence codon = new DNASequence(dnaMatcher.group(1));
			AminoAcid transAmino = AminoAcid.valueOf(dnaMatcher.group(3).charAt(0));
			validateCodon(codon);
			// addCodon also adds the transcribed codon
			addCodon(codon, transAmino);
			addCodon(((DNASequence)codon).transcribe(new NullProgressMonitor()), transAmino);
		}
		else
			throw new GeneticCodeIncorrectSyntaxException(line + ": incorrect syntax in this line when creating a new instance of GeneticCode.");
	}
	for(BioSequence codon : codonMap.keySet()) {
		if(startAminoAcids.contains(codonMap.get(codon)))
			addStartCodon(codon);
		if(stopAminoAcids.contains(codonMap.get(codon)))
			addStopCodon(codon);
	}
}

/**
	Creates a new GeneticCode from the <code>codeString</code>, a string made of
	lines with this syntax (NOT case sensitive):
<pre>
&nbsp;UUU -> F
&nbsp;UUA -> L
&nbsp;GCU->A
&nbsp;...
</pre>
	and so on for all the {@link AminoAcid}s and their codons.
	Spaces around the '->' sign are optional but highly recommended for
	readability. Blank lines and lines starting with # are ignored.
	@param description	A short description for this GeneticCode.
*/
public GeneticCode(String description, String codeString) throws IOException, GeneticCodeIncorrectSyntaxException {
	// Uses M as the start and $ as the stop symbol.
	this(description, codeString, "M", "$");
}

/**
	Returns a deep copy of this GeneticCode object.
*/
@Override
public GeneticCode clone() throws CloneNotSupportedException {
	// The no-argument constructor supplies the empty start set that is filled below.
	GeneticCode gc = new GeneticCode();

	gc.descriptionSB = new StringBuilder(descriptionSB);

	for(BioSequence codon : codonMap.keySet()) {
		// Keys are cloned, but the AminoAcid values are shared.
		gc.codonMap.put((BioSequence) codon.clone(), codonMap.get(codon));
	}
	for(BioSequence codon : startCodons) {
		gc.startCodons.add((BioSequence) codon.clone());
	}
	for(BioSequence codon : stopCodons) {
		gc.stopCodons.add((BioSequence) codon.clone());
	}

	// Repeats the copy above into the same map and sets; the result is the same.
	for(BioSequence codon : codonMap.keySet()) {
		gc.codonMap.put((BioSequence) codon.clone(), codonMap.get(codon));
	}
	for(BioSequence codon : startCodons) {
		gc.startCodons.add((BioSequence) codon.clone());
	}
	for(BioSequence codon : stopCodons) {
		gc.stopCodons.add((BioSequence) codon.clone());
	}

	return gc;
}

public String getDescription() {
	return descriptionSB.toString();
}

/**
	Checks if this genetic code is the Standard Genetic Code
	(see <a href=http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi?mode=c target=_blank>http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi?mode=c</a>)<br>

*/
public boolean isStandard() {
	GeneticCode standardCode = GeneticCode.standardGeneticCode();
	// Compares every one of the 64 unambiguous RNA codons; == is used because AminoAcid values are
	// compared by identity, and an unmapped codon gives X on both sides.
	for(BioSequence codon : new RNASequence("NNN").expandToUnambiguous()) {
		// The start and stop sets must match exactly in both directions, including the DNA forms.
		if(standardCode.translateCodon(codon) != this.translateCodon(codon) || !startCodons.containsAll(standardCode.startCodons) || !standardCode.startCodons.containsAll(startCodons) || !stopCodons.containsAll(standardCode.stopCodons) || !standardCode.stopCodons.containsAll(stopCodons))
			return false;
	}
	return true;
}

/**
	Adds this codon->amino acid to this GeneticCode, together with the
	transcribed or reverse transcribed form of the codon.
	@param codon	A DNA or RNA codon.
	@param aminoAcid	Its coded AminoAcid.
	@return	The AminoAcid previously mapped to this codon, or null.
*/
public AminoAcid addCodon(BioSequence codon, AminoAcid aminoAcid) throws IllegalArgumentException {
	// Both the RNA and DNA forms go into the map, so a lookup works for either kind of sequence;
	// the return value reflects only the form passed in.
	validateCodon(codon);
	if(codon instanceof RNASequence)
		codonMap.put(((RNASequence)codon).reverseTranscribe(new NullProgressMonitor()), aminoAcid);
	else if(codon instanceof DNASequence)
		codonMap.put(((DNASequence)codon).transcribe(new NullProgressMonitor()), aminoAcid);
	return codonMap.put(codon, aminoAcid);
}

/**
	Removes this codon, and its transcribed or reverse transcribed form,
	from the codons that may start a coding region.
	@param codon	A DNA or RNA codon.
	@return	true if the codon was a start codon.
*/
public boolean removeStartCodon(BioSequence codon) {
	if(codon instanceof RNASequence)
		startCodons.remove(((RNASequence)codon).reverseTranscribe(new NullProgressMonitor()));
	else if(codon instanceof DNASequence)
		startCodons.remove(((DNASequence)codon).transcribe(new NullProgressMonitor()));
	return startCodons.remove(codon);
}

/**
	Removes this codon, and its transcribed or reverse transcribed form,
	from the codons that may end a coding region.
	@param codon	A DNA or RNA codon.
	@return	true if the codon was a stop codon.
*/
public boolean removeStopCodon(BioSequence codon) {
	if(codon instanceof RNASequence)
		stopCodons.remove(((RNASequence)codon).reverseTranscribe(new NullProgressMonitor()));
	else if(codon instanceof DNASequence)
		stopCodons.remove(((DNASequence)codon).transcribe(new NullProgressMonitor()));
	return stopCodons.remove(codon);
}

/**
	Sets this codon, and its transcribed or reverse transcribed form,
	as a stop codon. Its mapping in codonMap is not changed.
	@param	codon	The BioSequence to be set as a stop codon. Codon length
						has to match <code>codonLength</code>.
	@return	True if codon was not already in the stop codon set.
	@throws	IllegalArgumentException	If codon is not a valid codon
*/
public boolean addStopCodon(BioSequence codon) throws IllegalArgumentException {
	validateCodon(codon);
	if(codon instanceof RNASequence)
		stopCodons.add(((RNASequence)codon).reverseTranscribe(new NullProgressMonitor()));
	else if(codon instanceof DNASequence)
		stopCodons.add(((DNASequence)codon).transcribe(new NullProgressMonitor()));
	return stopCodons.add(codon);
}

/**
	Sets this codon, and its transcribed or reverse transcribed form,
	as a start codon. Its mapping in codonMap is not changed.
	@param	codon	The BioSequence to be set as a start codon. Codon length
						has to match <code>codonLength</code>.
	@return	True if codon was not already in the start codon set.
	@throws	IllegalArgumentException	If codon is not a valid codon
*/
public boolean addStartCodon(BioSequence codon) {
	validateCodon(codon);
	if(codon instanceof RNASequence)
		startCodons.add(((RNASequence)codon).reverseTranscribe(new NullProgressMonitor()));
	else if(codon instanceof DNASequence)
		startCodons.add(((DNASequence)codon).transcribe(new NullProgressMonitor()));
	return startCodons.add(codon);
}

public void setDescription(String description) {
	// Clears the builder and refills it, so the StringBuilder object is kept.
	descriptionSB.delete(0, descriptionSB.length());
	descriptionSB.append(description);
}

/**
	Returns a {@link Set} with every codon that may be a start codon.
*/
public Set<BioSequence> getStartCodons() {
	// Returns the live set; changes by the caller alter this code.
	return startCodons;
}

/**
	Returns a {@link Set} with every codon that may be a stop codon.
*/
public Set<BioSequence> getStopCodons() {
	return stopCodons;
}

/**
	Creates a Set with the {@link AminoAcid} associated to this
	GeneticCode's start codons in its codonMap.
*/
public Set<AminoAcid> startAminoAcids() {
	Set<AminoAcid> startAminoAcids = new HashSet<AminoAcid>();
	for(BioSequence startCodon : startCodons)
		startAminoAcids.add(codonMap.get(startCodon));
	return startAminoAcids;
}

/**
	Creates a Set with the {@link AminoAcid} associated to this
	GeneticCode's stop codons in its codonMap.
*/
public Set<AminoAcid> stopAminoAcids() {
	Set<AminoAcid> stopAminoAcids = new HashSet<AminoAcid>();
	for(BioSequence stopCodon : stopCodons)
		stopAminoAcids.add(codonMap.get(stopCodon));
	return stopAminoAcids;
}

/**
	Returns the {@link AminoAcid} that <code>codon</code> codes for using this
	GeneticCode.<br>
	If <code>codon</code> is ambiguous then every non ambiguous BioSequence is
	translated to its corresponding AminoAcid. If all the translated AminoAcids
	are the same, then that AminoAcid is returned, if not
	then 'X' is returned except if they are 'D' and 'N' ({@link AminoAcid#B}),
	'E' and 'Q' (Z) or 'I' and 'L' (J), when these IUPAC AminoAcids are
	returned instead of 'X'.

	@param	codon	The BioSequence to translate. Its length must be
						<code>codonLength</code>.
	@return	null if codon length is not <code>codonLength</code> or
				{@link AminoAcid#GAP} if it has any gap.
*/
public AminoAcid translateCodon(BioSequence codon) {
	if(codon.getLength() != codonLength)
		return null;
	// A codon with any gap translates to GAP before expansion, so gaps never reach the codon map.
	if(codon.sequence.contains(RNABase.GAP) || codon.sequence.contains(DNABase.GAP))
		return AminoAcid.GAP;

	// An ambiguous codon stands for every unambiguous codon it covers, for example a codon ending
	// in N covers four codons; each is looked up.
	List< BioSequence > expandedCodons = codon.expandToUnambiguous();
	Set< AminoAcid > transAminos = new HashSet< AminoAcid >();

	// Codons missing from the map are ignored, so an ambiguous codon whose known forms all agree
	// still gets that amino acid.
	for(BioSequence bs : expandedCodons)
		if(codonMap.get(bs) != null)
			transAminos.add(codonMap.get(bs));

	// When none of the codons are mapped the set is empty and X is returned.
	if(transAminos.size() == 1)
		return transAminos.iterator().next();
	else if(transAminos.size() == 2) {
		// Two amino acids that share an IUPAC ambiguity code collapse to that code; any other
		// pair, or three or more, becomes X.
		if(transAminos.contains(AminoAcid.N) && transAminos.contains(AminoAcid.D))
			return AminoAcid.B;
		else if(transAminos.contains(AminoAcid.E) && transAminos.contains(AminoAcid.Q))
			return AminoAcid.Z;
		else if(transAminos.contains(AminoAcid.I) && transAminos.contains(AminoAcid.L))
			return AminoAcid.J;
	}

	// No single or IUPAC-ambiguous match: "Xaa"
	return AminoAcid.X;
}

/**
	Finds and returns in a List all different codons that translate to
	the supplied AminoAcid. Stop codons may also be returned.
*/
public List< BioSequence > codonsForAminoAcid(AminoAcid translatedAmino) {
	List< BioSequence > codons = new ArrayList<BioSequence>();
	for(BioSequence codon : codonMap.keySet())
		if(translateCodon(codon) == translatedAmino)
			codons.add(codon);
	return codons;
}

/**
	Translates <code>bs</code> codon by codon using this GeneticCode,
	starting at its first residue.<br>
	If <code>bs.getLength() % getCodonLength()</code> != 0, then the last
	bases are not taken into account.
	@deprecated	Use
	{@link #translateSequence(DNASequence, int, int, IProgressMonitor)}
	instead.
*/
@Deprecated 
public ProteinSequence translateSequence(BioSequence bs) throws IllegalArgumentException {
	if(!(bs instanceof DNASequence) && !(bs instanceof RNASequence))
		throw new IllegalArgumentException(bs.getClass().getName() + " is not a valid BioSequence class for translation.");
	List< BioResidue > translatedAminos = new ArrayList< BioResidue >();
	// The loop stops while a whole codon still fits, so the last bs.getLength() % 3 bases are
	// dropped.
	for(int i = 0 ; i <= bs.getLength() - codonLength ; i += codonLength)
		translatedAminos.add(translateCodon(bs.getSubsequence(i, i+codonLength)));
	PeptideSequenceDirectionality direction;
	if(bs.direction == NucleotideSequenceDirectionality.C5_C3)
		direction = PeptideSequenceDirectionality.N_C;
	else direction = PeptideSequenceDirectionality.C_N;
	return new ProteinSequence(bs.getDescription(), direction, translatedAminos);
}

/**
	Translates <code>bs</code> using this GeneticCode in ONE READING FRAME
	ONLY. A codon containing a gap is translated to {@link AminoAcid#GAP}.<br>
	If <code>bs</code> is shorter than <code>readingFrame</code> then an empty
	AminoAcid sequence is returned.
	<p>
	@deprecated	Use
			{@link #translateSequence(DNASequence, int, int, IProgressMonitor)}
			instead.
	@param	readingFrame	Must be different than zero and <= |3|.
									Frame +1 will start in bs[0].<br>
									Frame +2 will start in bs[1].<br>
									Frame -1 will start in bs[bs.length()-1].<br>
									Frame -2 will start in bs[bs.length()-2].
*/
@Deprecated
public ProteinSequence translateSequence(BioSequence bs, int readingFrame) throws IllegalArgumentException {
	// Valid frames are -3..-1 and 1..3.
	if(readingFrame < -codonLength || readingFrame > codonLength || readingFrame == 0)
		throw new IllegalArgumentException(Integer.toString(readingFrame));
	if(!(bs instanceof DNASequence) && !(bs instanceof RNASequence))
		throw new IllegalArgumentException(bs.getClass().getName() + " is not a valid BioSequence class for translation.");
	ArrayList< BioResidue > translatedAminos = new ArrayList< BioResidue >(bs.getLength() / codonLength + 1);
	AminoAcid newAA = null;
	if(readingFrame > 0) {
		for(int i = readingFrame-1 ; i < bs.getLength() - (codonLength-1) ; i += codonLength) {
			if((newAA = translateCodon(bs.getSubsequence(i, i+codonLength)))!= null)
				translatedAminos.add(newAA);
		}
		PeptideSequenceDirectionality direction;
		if(bs.direction == NucleotideSequenceDirectionality.C5_C3)
			direction = PeptideSequenceDirectionality.N_C;
		else direction = PeptideSequenceDirectionality.C_N;
		return new ProteinSequence(bs.getDescription(), direction, translatedAminos);
	}
	else if(readingFrame < 0) {
		// The sequence is reversed in place to read the negative frame and reversed back
		// afterwards, so bs is changed during the call; an exception in between would leave it
		// reversed.
		bs.reverse(new NullProgressMonitor());
		// Frame -1 begins at the last base, which after reversing is index 0.
		for(int i = -readingFrame-1 ; i < bs.getLength() - (codonLength-1) ; i += codonLength) {
			if((newAA = translateCodon(bs.getSubsequence(i, i+codonLength)))!= null)
				translatedAminos.add(newAA);
		}
		// Restores the residue order to match the forward order of bs.
		Collections.reverse(translatedAminos);
		bs.reverse(new NullProgressMonitor());
		PeptideSequenceDirectionality direction;
		if(bs.direction == NucleotideSequenceDirectionality.C5_C3)
			direction = PeptideSequenceDirectionality.N_C;
		else direction = PeptideSequenceDirectionality.C_N;
		return new ProteinSequence(bs.getDescription(), direction, translatedAminos);
	}
	// Will never be reached.
	return null;
}

/**
	Translates <code>ds</code> from <code>fromIndex</code> to its end
	(<code>forward</code>) or, on the complementary strand, to its beginning.
	@deprecated	Use {@link #translateSequence(DNASequence, int, int, IProgressMonitor)}
	instead.
*/
@Deprecated
public ProteinSequence translateSequence(DNASequence ds, int fromIndex, boolean forward, IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
	if(fromIndex < 0 || fromIndex > (ds.sequence.size()-1))
		throw new IndexOutOfBoundsException(fromIndex + " index out of bounds when translating " + ds.getDescription() + ".");
	int frame = 0;
	// The frame number here is used only for the progress message.
	if(forward)
		frame = (fromIndex % codonLength) + 1;
	else
		frame = ((fromIndex - ds.sequence.size() + 1) % codonLength) - 1;
	progressMonitor.subTask("Translating frame " + numberFormat.format(frame) + ".");
	StringBuilder sequenceSB = new StringBuilder();
	for(int i = 0 ; i < codonLength ; i++)
		sequenceSB.append('-');
	DNASequence codon = new DNASequence(sequenceSB.toString());
	ArrayList< BioResidue > translatedAminos = new ArrayList< BioResidue >(ds.sequence.size() / codonLength + 1);
	AminoAcid newAA = null;
	if(forward) {
		for(int i = fromIndex ; i < ds.sequence.size() - (codonLength-1) ; i += codonLength) {
			for(int j = 0 ; j < codonLength ; j++)
				codon.sequence.set(j, ds.sequence.get(i+j));
			if((newAA = translateCodon(codon))!= null)
				translatedAminos.add(newAA);
			if(progressMonitor.isCanceled())
				throw new OperationCanceledException();
			progressMonitor.worked(codonLength);
		}
		PeptideSequenceDirectionality direction;
		if(ds.direction == NucleotideSequenceDirectionality.C5_C3)
			direction = PeptideSequenceDirectionality.N_C;
		else direction = PeptideSequenceDirectionality.C_N;
		return new ProteinSequence(ds.getDescription(), direction, translatedAminos);
	}
	else {
		// Goes down while a full codon fits below i, so the backward scan may reach base 0.
		for(int i = fromIndex ; i >= codonLength - 1 ; i -= codonLength) {
				for(int j = 0 ; j < codonLength ; j++)
					codon.sequence.set(j, ((DNABase) ds.sequence.get(i-j)).getComplementary());
			if((newAA = translateCodon(codon))!= null)
				translatedAminos.add(newAA);
			if(progressMonitor.isCanceled())
				throw new OperationCanceledException();
			progressMonitor.worked(codonLength);
		}
		Collections.reverse(translatedAminos);
		PeptideSequenceDirectionality direction;
		if(ds.direction == NucleotideSequenceDirectionality.C5_C3)
			direction = PeptideSequenceDirectionality.N_C;
		else direction = PeptideSequenceDirectionality.C_N;
		return new ProteinSequence(ds.getDescription(), direction, translatedAminos);
	}
}

/**
	Returns the {@link AminoAcid}s that <code>ds</code> encodes for using
	this GeneticCode, translating codons from <code>fromIndex</code> to
	<code>toIndex</code>. Indexing is zero-based; if <code>fromIndex</code> is
	greater than <code>toIndex</code> the complementary strand is translated
	backwards. For instance, to translate a whole {@link DNASequence} you'd call
	<code>translateSequence(dnaSequence, 0, dnaSequence.getLength(), progressMonitor);
	</code>.

	<br>If <code>ds.getLength()</code> is < 3 then an empty {@link ProteinSequence}
	is returned.

	@throws	IndexOutOfBoundsException	if the range is out of bounds.
*/
public ProteinSequence translateSequence(DNASequence ds, int fromIndex, int toIndex, IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
	// A sequence shorter than one codon gives an empty protein before the range is checked, so
	// out-of-range indices are not reported for it.
	if(ds.getLength() < codonLength)
		return new ProteinSequence("");

	// For a forward range toIndex is exclusive and may equal the length; for a backward range
	// fromIndex is the first base read and toIndex may be -1 so that base 0 can be included.
	if((fromIndex <= toIndex) && (fromIndex < 0 || toIndex > ds.sequence.size()))
		throw new IndexOutOfBoundsException(fromIndex + ".." + toIndex + ": range out of bounds when translating " + ds.getDescription() + ".");
	else if((fromIndex > toIndex) && (fromIndex > (ds.sequence.size()-1) || toIndex < -1))
		throw new IndexOutOfBoundsException(fromIndex + ".." + toIndex + ": range out of bounds when translating " + ds.getDescription() + ".");

	int frame = 0;
	// Forward frames are 1 to 3 from fromIndex % 3 + 1; backward frames come from the distance to
	// the last base, for example length 10 and fromIndex 9 give (9-10+1) % 3 - 1 = -1, and
	// fromIndex 8 gives -2.
	if(fromIndex <= toIndex)
		frame = (fromIndex % codonLength) + 1;
	else
		frame = ((fromIndex - ds.sequence.size() + 1) % codonLength) - 1;
	progressMonitor.subTask("Translating frame " + numberFormat.format(frame) + ".");
	StringBuilder sequenceSB = new StringBuilder();
	for(int i = 0 ; i < codonLength ; i++)
		sequenceSB.append('-');
	// The buffer is always a DNASequence because ds is one; its bases are overwritten for each
	// codon.
	DNASequence codon = new DNASequence(sequenceSB.toString());
	ArrayList< BioResidue > translatedAminos = new ArrayList< BioResidue >(ds.sequence.size() / codonLength + 1);
	AminoAcid newAA = null;
	if(fromIndex <= toIndex) {
		// Only whole codons fit: i + codonLength must not pass toIndex, so for 0..10 the codons
		// start at 0, 3 and 6 and the last base is left out.
		for(int i = fromIndex ; i <= toIndex - codonLength ; i += codonLength) {
			for(int j = 0 ; j < codonLength ; j++)
				codon.sequence.set(j, ds.sequence.get(i+j));
			// translateCodon returns null only when the codon length differs from codonLength,
			// which the fixed buffer prevents, so every codon adds a residue.
			if((newAA = translateCodon(codon))!= null)
				translatedAminos.add(newAA);
			if(progressMonitor.isCanceled())
				throw new OperationCanceledException();
			// Progress is counted in bases, three per codon.
			progressMonitor.worked(codonLength);
		}
		PeptideSequenceDirectionality direction;
		if(ds.direction == NucleotideSequenceDirectionality.C5_C3)
			direction = PeptideSequenceDirectionality.N_C;
		else direction = PeptideSequenceDirectionality.C_N;
		return new ProteinSequence(ds.getDescription(), direction, translatedAminos);
	}
	else {
		// Backward codons are read from i down to i-2, each base complemented, so they are codons
		// of the complementary strand read 5' to 3'.
		for(int i = fromIndex ; i >= toIndex + codonLength ; i -= codonLength) {
				for(int j = 0 ; j < codonLength ; j++)
					codon.sequence.set(j, ((DNABase) ds.sequence.get(i-j)).getComplementary());
			if((newAA = translateCodon(codon))!= null)
				translatedAminos.add(newAA);
			if(progressMonitor.isCanceled())
				throw new OperationCanceledException();
			progressMonitor.worked(codonLength);
		}
		// Aminos were collected from the high end downward, so they are reversed to keep the
		// protein in the same left-to-right order as ds.
		Collections.reverse(translatedAminos);
		PeptideSequenceDirectionality direction;
		if(ds.direction == NucleotideSequenceDirectionality.C5_C3)
			direction = PeptideSequenceDirectionality.N_C;
		else direction = PeptideSequenceDirectionality.C_N;
		return new ProteinSequence(ds.getDescription(), direction, translatedAminos);
	}
}

public List< Annotation > findNextEncodedMotif(boolean complementAnnotate, ProteinSequence motif, BioSequence bs, int fromIndex, boolean matchAmbiguous, boolean reverse, IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
	if(!(bs instanceof DNASequence) && !(bs instanceof RNASequence))
		throw new IllegalArgumentException("Find error:\n" + bs.getDescription() + " is not a nucleotide sequence.");
	if(fromIndex < 0 || fromIndex > (bs.sequence.size()-1))
		throw new IndexOutOfBoundsException("Find error:\n" + fromIndex + " index out of bounds (" + bs.sequence.size() + ").");

	// Protects against ambiguous motifs - create a List of List<BioResidue>, when
	// a residue has such variability, else a List with that residue
	List< List< BioResidue > > explodedMotif = new ArrayList< List< BioResidue > >(motif.sequence.size());
	for(BioResidue b : motif.sequence) {
		List< BioResidue > explodedResidue = new ArrayList< BioResidue>();
		// With matchAmbiguous each motif residue also accepts the ambiguous codes that cover it;
		// otherwise only the unambiguous residues it stands for.
		if(matchAmbiguous)
			explodedResidue.addAll(Arrays.asList(b.expandToAll()));
		else
			explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
		explodedMotif.add(explodedResidue);
	}

	progressMonitor.subTask("Translating and matching protein products.");
	StringBuilder sequenceSB = new StringBuilder();
	for(int i = 0 ; i < codonLength ; i++)
		sequenceSB.append('-');
	BioSequence codon;
	if(bs instanceof DNASequence)
		codon = new DNASequence(sequenceSB.toString());
	else
		codon = new RNASequence(sequenceSB.toString());
	AminoAcid newAA = null;

	// The last tested position leaves room for the whole motif, so for a motif of 2 residues in 10
	// bases the last start is 4 and no read passes the end.
	for(int i = fromIndex ; i <= bs.sequence.size()-(motif.sequence.size()*codonLength) ; i++) {
		for(int j = 0 ; j < codonLength ; j++)
			codon.sequence.set(j, bs.sequence.get(i+j));
		newAA = translateCodon(codon);
		// A cheap test on the first residue only, before translating the rest of the motif.
		if(explodedMotif.get(0).contains(newAA)) {
			boolean match = true;
			for(int j = 1 ; j < explodedMotif.size() ; j++) {
				for(int k = 0 ; k < codonLength ; k++)
					codon.sequence.set(k, bs.sequence.get(i+(j*codonLength)+k));
				newAA = translateCodon(codon);
				if(!explodedMotif.get(j).contains(newAA)) {
					match = false;
					break;
				}
			}
			if(match) {
				List< Annotation > annotationInList = new ArrayList< Annotation >();
				annotationInList.add(new Annotation(motif.descriptionSB.toString(),
					i, i + (motif.getLength()*codonLength),
					complementAnnotate, true));
				return annotationInList;
			}
		}
		if(progressMonitor.isCanceled())
			throw new OperationCanceledException();
		progressMonitor.worked(1);
	}
	// Reached here if not found
	if(reverse) {
		// The reverse pass reads codons backward from i, down to base 0.
		for(int i = fromIndex ; i - motif.sequence.size()*codonLength + 1 >= 0 ; i--) {
			for(int j = 0 ; j < codonLength ; j++)
				codon.sequence.set(j, bs.sequence.get(i-j));
			newAA = translateCodon(codon);

			if(explodedMotif.get(0).contains(newAA)) {
				boolean match = true;
				for(int j = 1 ; j < explodedMotif.size() ; j++) {
					for(int k = 0 ; k < codonLength ; k++)
						codon.sequence.set(k, bs.sequence.get(i-(j*codonLength)-k));
					newAA = translateCodon(codon);
					if(!explodedMotif.get(j).contains(newAA)) {
						match = false;
						break;
					}
				}
				if(match) {
					List< Annotation > annotationInList = new ArrayList< Annotation >();
					annotationInList.add(new Annotation(motif.descriptionSB.toString(),
						i, i - (motif.getLength()*codonLength),
						complementAnnotate, true));
					return annotationInList;
				}
			}
			if(progressMonitor.isCanceled())
				throw new OperationCanceledException();
			progressMonitor.worked(1);
		}
	}
	return null;
}

public List< Annotation > findPreviousEncodedMotif(boolean complementAnnotate, ProteinSequence motif, BioSequence bs, int fromIndex, boolean matchAmbiguous, boolean reverse, IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
	if(!(bs instanceof DNASequence) && !(bs instanceof RNASequence))
		throw new IllegalArgumentException("Find error:\n" + bs.getDescription() + " is not a nucleotide sequence.");
	if(fromIndex < 0 || fromIndex > (bs.sequence.size()-1))
		throw new IndexOutOfBoundsException("Find error:\n" + fromIndex + " index out of bounds (" + bs.sequence.size() + ").");

	// Protects against ambiguous motifs - create a List of List<BioResidue>, when
	// a residue has such variability, else a List with that residue
	List< List< BioResidue > > explodedMotif = new ArrayList< List< BioResidue > >(motif.sequence.size());
	for(BioResidue b : motif.sequence) {
		List< BioResidue > explodedResidue = new ArrayList< BioResidue>();
		if(matchAmbiguous)
			explodedResidue.addAll(Arrays.asList(b.expandToAll()));
		else
			explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
		explodedMotif.add(explodedResidue);
	}

	progressMonitor.subTask("Translating and matching protein products.");
	StringBuilder sequenceSB = new StringBuilder();
	for(int i = 0 ; i < codonLength ; i++)
		sequenceSB.append('-');
	BioSequence codon;
	if(bs instanceof DNASequence)
		codon = new DNASequence(sequenceSB.toString());
	else
		codon = new RNASequence(sequenceSB.toString());
	AminoAcid newAA = null;

	// Stops once the whole motif would start before base 0, so the reads here stay in bounds.
	for(int i = fromIndex ; i - motif.sequence.size()*codonLength + 1 >= 0 ; i--) {
		for(int j = 0 ; j < codonLength ; j++)
			codon.sequence.set(j, bs.sequence.get(i-codonLength+1+j));
		newAA = translateCodon(codon);
		if(explodedMotif.get(explodedMotif.size()-1).contains(newAA)) {
			boolean match = true;
			for(int j = 1 ; j < explodedMotif.size() ; j++) {
				for(int k = 0 ; k < codonLength ; k++)
					codon.sequence.set(k, bs.sequence.get(i-(j+1)*codonLength+1+k));
				newAA = translateCodon(codon);
				if(!explodedMotif.get(explodedMotif.size()-1-j).contains(newAA)) {
					match = false;
					break;
				}
			}
			if(match) {
				List< Annotation > annotationInList = new ArrayList< Annotation >();
				annotationInList.add(new Annotation(motif.descriptionSB.toString(),
					(i - motif.getLength()*codonLength + 1), (i + 1),
					complementAnnotate, true));
				return annotationInList;
			}
		}
		if(progressMonitor.isCanceled())
			throw new OperationCanceledException();
		progressMonitor.worked(1);
	}

	// Reached here if not found
	if(reverse) {
		// This fallback reads codons backward from i, the other strand direction.
		for(int i = fromIndex ; i - motif.sequence.size()*codonLength + 1 >= 0 ; i--) {
			for(int j = 0 ; j < codonLength ; j++)
				codon.sequence.set(j, bs.sequence.get(i-j));
			newAA = translateCodon(codon);

			if(explodedMotif.get(0).contains(newAA)) {
				boolean match = true;
				for(int j = 1 ; j < explodedMotif.size() ; j++) {
					for(int k = 0 ; k < codonLength ; k++)
						codon.sequence.set(k, bs.sequence.get(i-(j*codonLength)-k));
					newAA = translateCodon(codon);
					if(!explodedMotif.get(j).contains(newAA)) {
						match = false;
						break;
					}
				}
				if(match) {
					List< Annotation > annotationInList = new ArrayList< Annotation >();
					annotationInList.add(new Annotation(motif.descriptionSB.toString(),
						i, i - (motif.getLength()*codonLength),
						complementAnnotate, true));
					return annotationInList;
				}
			}
			if(progressMonitor.isCanceled())
				throw new OperationCanceledException();
			progressMonitor.worked(1);
		}
	}
	return null;
}

public int getCodonLength() {
	return codonLength;
}

public List<List<Annotation>> findEncodedMotifsList(boolean complementAnnotate, ProteinSequence motif, BioSequence bs, int fromIndex, boolean matchAmbiguous, boolean reverse, IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
	if(!(bs instanceof DNASequence) && !(bs instanceof RNASequence))
		throw new IllegalArgumentException("Find error:\n" + bs.getDescription() + " is not a nucleotide sequence.");
	if(fromIndex < 0 || fromIndex > (bs.sequence.size()-1))
		throw new IndexOutOfBoundsException("Find error:\n" + fromIndex + " index out of bounds (" + bs.sequence.size() + ").");

	// Protects against ambiguous motifs - create a List of List<BioResidue>, when
	// a residue has such variability, else a List with that residue
	List< List< BioResidue > > explodedMotif = new ArrayList< List< BioResidue > >(motif.sequence.size());
	for(BioResidue b : motif.sequence) {
		List< BioResidue > explodedResidue = new ArrayList< BioResidue>();
		if(matchAmbiguous)
			explodedResidue.addAll(Arrays.asList(b.expandToAll()));
		else
			explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
		explodedMotif.add(explodedResidue);
	}

	List< List< Annotation > > hits = new ArrayList< List< Annotation > >();

	progressMonitor.subTask("Translating and matching protein products.");
	StringBuilder sequenceSB = new StringBuilder();
	for(int i = 0 ; i < codonLength ; i++)
		sequenceSB.append('-');
	BioSequence codon;
	if(bs instanceof DNASequence)
		codon = new DNASequence(sequenceSB.toString());
	else
		codon = new RNASequence(sequenceSB.toString());
	AminoAcid newAA = null;

	// Unlike findNextEncodedMotif this keeps scanning after a hit, so overlapping hits and hits in
	// every frame are all collected.
	for(int i = fromIndex ; i <= bs.sequence.size()-(motif.sequence.size()*codonLength) ; i++) {
		for(int j = 0 ; j < codonLength ; j++)
			codon.sequence.set(j, bs.sequence.get(i+j));
		newAA = translateCodon(codon);
		if(explodedMotif.get(0).contains(newAA)) {
			boolean match = true;
			for(int j = 1 ; j < explodedMotif.size() ; j++) {
				for(int k = 0 ; k < codonLength ; k++)
					codon.sequence.set(k, bs.sequence.get(i+(j*codonLength)+k));
				newAA = translateCodon(codon);
				if(!explodedMotif.get(j).contains(newAA)) {
					match = false;
					break;
				}
			}
			if(match) {
				List< Annotation > annotationInList = new ArrayList< Annotation >();
				annotationInList.add(new Annotation(motif.descriptionSB.toString(),
					i, i + (motif.getLength()*codonLength),
					complementAnnotate, true));
				// Each hit gets its own single-element list.
				hits.add(annotationInList);
			}
		}
		if(progressMonitor.isCanceled())
			throw new OperationCanceledException();
		progressMonitor.worked(1);
	}
	// Forward scan finished
	if(reverse) {
		// The reverse pass scans from fromIndex down, reading codons backward from each i.
		for(int i = fromIndex ; i - motif.sequence.size()*codonLength + 1 >= 0 ; i--) {
			for(int j = 0 ; j < codonLength ; j++)
				codon.sequence.set(j, bs.sequence.get(i-j));
			newAA = translateCodon(codon);

			if(explodedMotif.get(0).contains(newAA)) {
				boolean match = true;
				for(int j = 1 ; j < explodedMotif.size() ; j++) {
					for(int k = 0 ; k < codonLength ; k++)
						codon.sequence.set(k, bs.sequence.get(i-(j*codonLength)-k));
					newAA = translateCodon(codon);
					if(!explodedMotif.get(j).contains(newAA)) {
						match = false;
						break;
					}
				}
				if(match) {
					List< Annotation > annotationInList = new ArrayList< Annotation >();
					annotationInList.add(new Annotation(motif.descriptionSB.toString(),
						i, i - (motif.getLength()*codonLength),
						complementAnnotate, true));
					hits.add(annotationInList);
				}
			}
			if(progressMonitor.isCanceled())
				throw new OperationCanceledException();
			progressMonitor.worked(1);
		}
	}
	// Returns an empty list, not null, when nothing matches, unlike the single-hit searches.
	return hits;
}

	/**
		Finds all the ORFs of <code>bs</code> in the reading frame
		<code>frame</code>.
		Only ORFs at least <i>minLength</i> long (stop codon included) are
		returned.
		@throws	IllegalArgumentException	if an invalid frame is sent
		@throws	IllegalArgumentException	if bs is not Nucleotide Sequence
	*/
	public List< List< Annotation > > findORFs(boolean complementAnnotate, BioSequence bs, int frame, int minLength) throws IllegalArgumentException {
		return findORFs(complementAnnotate, bs, frame, minLength, new NullProgressMonitor());
	}

	/**
		Finds all the ORFs of <code>bs</code> in the reading frame
		<code>frame</code>.
		Only ORFs at least <i>minLength</i> long (stop codon included) are
		returned.
		@throws	IllegalArgumentException	if an invalid frame is sent
		@throws	IllegalArgumentException	if bs is not Nucleotide Sequence
	*/
	public List< List< Annotation > > findORFs(boolean complementAnnotate, BioSequence bs, int frame, int minLength, IProgressMonitor progressMonitor) throws IllegalArgumentException, OperationCanceledException {
		// Only the three forward frames are accepted here; frame 1 starts at bs[0], frame 3 at
		// bs[2].
		if (frame < 1 || frame > codonLength)
			throw new IllegalArgumentException(Integer.toString(frame));
		if(!(bs instanceof DNASequence) && !(bs instanceof RNASequence)) {
			throw new IllegalArgumentException(bs + " is not a nucleotide sequence");
		}

		int start = frame-1;

		List< Integer > startCodonsPositions = new ArrayList< Integer >();
		List< Integer > stopCodonsPositions = new ArrayList< Integer >();

		BioSequence codon;
		// Only codons fully inside bs in this frame are checked; a codon found in both sets counts
		// only as a start.
		for (int i = start ; i <= bs.getLength()-codonLength ; i+=codonLength){
			codon = bs.getSubsequence(i, i+codonLength);
			if (startCodons.contains(codon)) {
				startCodonsPositions.add(i);
			}
			else if (stopCodons.contains(codon)) {
				// Recorded as the position of the last base, for example a stop codon at 9 is
				// stored as 11, so it can be compared directly with start positions.
				stopCodonsPositions.add(i+codonLength-1);
			}
		}

		List< List< Annotation > > orfAnnotations = new ArrayList< List< Annotation > >();

		Iterator< Integer > startCodonsIterator = startCodonsPositions.iterator();
		Iterator< Integer > stopCodonsIterator = stopCodonsPositions.iterator();
		int currentStart;
		int currentStop;
		if (startCodonsIterator.hasNext()) {
			currentStart = startCodonsIterator.next().intValue();
			// Stops before the current start are skipped by the inner test; each stop is consumed
			// once, so a start after the last stop yields no ORF.
			while (stopCodonsIterator.hasNext()) {
				currentStop = stopCodonsIterator.next().intValue();
				// Stop positions hold the last base of the stop codon, so for a start at 0 and a
				// stop codon at 9..11 currentStop is 11 and the ORF length with the stop is 11-0+1
				// = 12.
				if (currentStart < currentStop) {
					// currentStop is the last base of the stop codon, so the
					// ORF length includes the stop codon (hence the +1).
					if (currentStop-currentStart+1 >= minLength) {
						List< Annotation > orfAnnotation = new ArrayList< Annotation >();
						// The annotation ends at currentStop-2, the first base of the stop codon,
						// so the stop codon is counted in minLength but not covered by the
						// annotation.
						orfAnnotation.add(new Annotation("ORF", currentStart, currentStop-2, complementAnnotate, true));
						orfAnnotations.add(orfAnnotation);
					}
					// Skip start codons until one lies after currentStop.
					if (startCodonsIterator.hasNext()) {
						while (startCodonsIterator.hasNext()) {
							currentStart = startCodonsIterator.next().intValue();
							if(currentStart > currentStop)
								break;
						}
					}
					else return orfAnnotations;
					// No start lies after this stop, so no later ORF can open.
					if (currentStart < currentStop)
						return orfAnnotations;
				}
				if(progressMonitor.isCanceled())
					throw new OperationCanceledException();
			}
		}
		return orfAnnotations;
	}

	/**
		Finds all the ORFs in <code>bs</code> starting at or after
		<code>fromIndex</code>, in any reading frame.
		Only ORFs where the stop codon begins at least <i>minLength</i> (and 6)
		bases after the start codon are returned.
		<p>The algorithm scans for start codons and continues scanning
		to discover if a stop codon in the same frame can be found. If a stop
		codon is found, the search in that frame starts again after it.
		</p>
		Each returned list holds a single ORF annotation.

		@throws	IllegalArgumentException	if bs is not Nucleotide Sequence.
		@throws	IndexOutOfBoundsException	if an invalid position is sent.
	*/
	public List< List< Annotation > > findORFs2(BioSequence bs, int fromIndex, int minLength) throws IllegalArgumentException, IndexOutOfBoundsException {
		return findORFs2(bs, fromIndex, minLength, new NullProgressMonitor());
	}

	/**
		Finds all the ORFs in <code>bs</code> starting at or after
		<code>fromIndex</code>, in any reading frame.
		Only ORFs where the stop codon begins at least <i>minLength</i> (and 6)
		bases after the start codon are returned.
		<p>The algorithm scans for start codons and continues scanning
		to discover if a stop codon in the same frame can be found. If a stop
		codon is found, the search in that frame starts again after it.
		</p>
		Each returned list holds a single ORF annotation.

		@throws	IllegalArgumentException	if bs is not Nucleotide Sequence.
		@throws	IndexOutOfBoundsException	if an invalid position is sent.
	*/
	public List< List< Annotation > > findORFs2(BioSequence bs, int fromIndex, int minLength, IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
		if(!(bs instanceof DNASequence) && !(bs instanceof RNASequence))
			throw new IllegalArgumentException("Find error:\n" + bs.getDescription() + " is not a nucleotide sequence.");
		if(fromIndex < 0 || fromIndex > (bs.sequence.size()-1))
			throw new IndexOutOfBoundsException("Find error:\n" + fromIndex + " index out of bounds (" + bs.sequence.size() + ").");

		progressMonitor.subTask("Translating and matching protein products.");
		// Builds a placeholder codon of codonLength gaps whose bases are overwritten in place for
		// each window, avoiding one new sequence per position.
		StringBuilder sequenceSB = new StringBuilder();
		for(int i = 0 ; i < codonLength ; i++)
			sequenceSB.append('-');
		// Per frame, the position from which start codons are searched again
		int[] startPositions = new int[codonLength];
		BioSequence codon;
		if(bs instanceof DNASequence)
			codon = new DNASequence(sequenceSB.toString());
		else
			codon = new RNASequence(sequenceSB.toString());

		boolean hasStopCodon;
		boolean hasMinLength;
		List< List< Annotation > > orfAnnotations = new ArrayList< List< Annotation > >();

		// Each position is a possible start codon, so all three frames are scanned in one pass,
		// beginning at fromIndex.
		for(int i = fromIndex ; i <= bs.getLength()-codonLength ; i++) {
			// startPositions is indexed by i % codonLength, so each of the three frames keeps its
			// own resume point; for example after an ORF in frame 0 ending with a stop at 30,
			// positions 0 mod 3 are skipped until 33.
			if(i < startPositions[i%codonLength]) {
				progressMonitor.worked(1);
				continue;
			}

			for(int j = 0 ; j < codonLength ; j++)
				codon.sequence.set(j, bs.sequence.get(i+j));

			hasStopCodon = false;
			hasMinLength = false;
			if(startCodons.contains(codon)) { //Then search for a stop codon in the same frame
				// The stop search steps by codonLength from the codon after the start, so it stays
				// in the start codon's frame.
				for(int j = i+codonLength ; j <= bs.getLength()-codonLength ; j += codonLength) {
					for(int k = 0 ; k < codonLength ; k++)
						codon.sequence.set(k, bs.sequence.get(j+k));
					if(stopCodons.contains(codon)) {
						// j - i is the distance from the start of the start codon to the start of
						// the stop codon; for a start at 0 and a stop at 6 it is 6, the smallest
						// accepted, and minLength only raises that bound.
						if(((j - i) >= minLength) && ((j - i) >= 6)) {
							List< Annotation > orfAnnotation = new ArrayList< Annotation >();
							// The annotation runs from the start codon to the first base of the
							// stop codon, and this overload always passes false for the complement
							// flag.
							orfAnnotation.add(new Annotation("ORF", i, j, false, true));
							orfAnnotations.add(orfAnnotation);
							hasStopCodon = true;
							hasMinLength = true;
						}
						// The frame resumes after the stop codon even when the ORF was too short,
						// so a later start codon inside that ORF is never reported on its own.
						startPositions[i%codonLength] = j+codonLength;
						break;
					}
				}
				// hasMinLength is set only together with hasStopCodon, so this condition is never
				// true and a start without a stop never yields an ORF.
				if(!hasStopCodon && hasMinLength) {
					List< Annotation > orfAnnotation = new ArrayList< Annotation >();
					orfAnnotation.add(new Annotation("ORF", i, bs.getLength(), false, true));
					orfAnnotations.add(orfAnnotation);
				}
				if(progressMonitor.isCanceled())
					throw new OperationCanceledException();
			}
			progressMonitor.worked(1);
		}
		return orfAnnotations;
	}

	/**
		Checks that <code>codon</code> is a valid codon: a {@link DNASequence}
		or {@link RNASequence} of {@link #getCodonLength} length.
		@throws	IllegalArgumentException	if not valid.
	*/
	private static void validateCodon(BioSequence codon) throws IllegalArgumentException {
		// Accepts only DNA or RNA sequences of length codonLength, three here.
		if(!(codon instanceof DNASequence) && !(codon instanceof RNASequence) || codon.getLength() != codonLength)
			throw new IllegalArgumentException(codon.toString() + " is not a valid codon.");
	}


/**
	Returns this GeneticCode as text: a comment line with the description
	followed by one 'codon -> amino acid' line per codon, with start and stop
	codons marked.
*/
@Override
public String toString() {
	StringBuilder codeSB = new StringBuilder();
	codeSB.append("# " + descriptionSB.toString() + "\n"); // 1st line with comments
	// The map holds DNA and RNA forms, so each codon appears twice, in HashMap order.
	for(BioSequence codon : codonMap.keySet()){
		if(startCodons.contains(codon))
			codeSB.append("# Start codon\n");
		else if(stopCodons.contains(codon))
			codeSB.append("# Stop codon\n");
		codeSB.append(codon + " -> " + codonMap.get(codon));
		if(startCodons.contains(codon))
			codeSB.append("  start\n");
		else if(stopCodons.contains(codon))
			codeSB.append("  stop\n");
		else
			codeSB.append("\n");
	}
	return codeSB.toString();
}

/**
 * Checks whether two GeneticCodes codify in the same way; that is to say,
 * translate DNA or RNA sequences to the same AminoAcid sequences. It compares
 * only the associations in each codonMap map without checking the descriptions
 * or the start or stop codons.
 * @return True if GeneticCodes encode the same way (allow for differences in
 * descriptions).
 */
public boolean translateEquals(GeneticCode gc) {
	// Equal sizes and equal values for every key of this code mean the same mappings both ways.
	if (codonMap.size() != gc.codonMap.size())
		return false;
	for (BioSequence bs : codonMap.keySet())
		if(codonMap.get(bs) != gc.codonMap.get(bs))
			return false;
	return true;
}

	@Override
	public boolean equals(Object obj) {
		// Equality also needs the same start and stop sets.
		if ((obj instanceof GeneticCode) && (translateEquals((GeneticCode)obj)) && (startCodons.equals(((GeneticCode) obj).startCodons)) && (stopCodons.equals(((GeneticCode) obj).stopCodons)))
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// Equal codes have the same codon mappings, so their maps hash alike.
		return codonMap.hashCode();
	}
}
