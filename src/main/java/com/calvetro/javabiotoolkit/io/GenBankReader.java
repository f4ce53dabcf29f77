package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.AminoAcid;
import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNABase;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.NucleotideSequenceDirectionality;
import com.calvetro.javabiotoolkit.PeptideSequenceDirectionality;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.exceptions.GenBankFeaturesException;
import com.calvetro.javabiotoolkit.exceptions.GenBankOriginException;
import com.calvetro.javabiotoolkit.exceptions.GenBankOriginSequenceTooLongException;
import com.calvetro.javabiotoolkit.exceptions.GenBankPreambleException;
import com.calvetro.javabiotoolkit.exceptions.GenBankSectionException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import com.calvetro.javabiotoolkit.text.UTF8BufferTrimmer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for GenBank records.
 * 
 */
public class GenBankReader {

	private static final int I_byteBufferSize = 524288;
	
	/**
	 * Valid GenBank preamble fields.
	 */
	public final static List<String> preambleFields = new ArrayList<String>();
	
	/**
	 * Valid GenBank standard features.
	 */
	private final static List<String> featureKeys = new ArrayList<String>();
	
	/**
	 * Valid GenBank qualifier keys.
	 */
	private final static List<String> qualifierKeys = new ArrayList<String>();
	
	/**
	 * Path to GenBank file record.
	 */
	private File filePath;
	
	/**
	 * Character encoding of input file.
	 */
	private Charset fileCharset;
	
	/**
	 * Line separator format used by input file.
	 */
	private LineSeparatorFormat fileLineSeparatorFormat;
	
	/**
	 * Flag indicating whether to ignore blank lines.
	 */
	private boolean ignoreBlankLines;
	
	/**
	 * Byte offset to the beginning of the locus field.
	 */
	private long locusByteOffset; 
	
	/**
	 * Character offset to the beginning of the locus field.
	 */
	private long locusCharOffset; 
	
	/**
	 * Byte offset to the beginning of the features section.
	 */
	private long featuresByteOffset;
	
	/**
	 * Character offset to the beginning of the features section.
	 */
	private long featuresCharOffset;
	
	/**
	 * Byte offset to the beginning of the origin sequence.
	 */
	private long originByteOffset;
	
	/**
	 * Character offset to the beginning of the origin sequence.
	 */
	private long originCharOffset;
	
	/**
	 * Flag indicating whether the locus field has been found.
	 */
	private boolean locusFound;
	
	/**
	 * Flag indicating whether the features section has been found.
	 */
	private boolean featuresFound;
	
	/**
	 * Flag indicating whether the origin section has been found.
	 */
	private boolean originFound;
	
	/**
	 * Flag indicating whether the preamble has been successfully parsed.
	 */
	private boolean preambleParsed;
	
	/**
	 * Flag indicating whether the features have been successfully parsed.
	 */
	private boolean featuresParsed;
	
	/**
	 * Flag indicating whether the origin has been successfully parsed.
	 */
	private boolean originParsed;
	
	/**
	 * Byte offsets to each occurrence of each valid preamble field.
	 */
	private List<Long> preambleFieldsByteOffsets;
	
	/**
	 * Character offsets to each occurrence of each valid preamble field.
	 */
	private List<Long> preambleFieldsCharOffsets;
	
	/**
	 * Maps of byte offsets to each occurrence of each valid preamble field.
	 */
	private Map<String, List<Long>> preambleFieldsByteOffsetsMap;
	
	/**
	 * Maps of character offsets to each occurrence of each valid preamble field.
	 */
	private Map<String, List<Long>> preambleFieldsCharOffsetsMap;
	
	/**
	 * Byte offsets to each occurrence of each standard feature.
	 */
	private List<Long> featureKeysByteOffsets;	
	
	/**
	 * Character offsets to each occurrence of each standard feature.
	 */
	private List<Long> featureKeysCharOffsets;
	
	/**
	 * Maps of byte offsets to each occurrence of each standard feature.
	 */
	private Map<String, List<Long>> featureKeysByteOffsetsMap;
	
	/**
	 * Maps of character offsets to each occurrence of each standard feature.
	 */
	private Map<String, List<Long>> featureKeysCharOffsetsMap;	
	
	/**
	 * The length of the origin sequence.
	 */
	private long originSequenceLength;
	
	/**
	 * Class for storing entries of the GenBank preamble.
	 *
	 */
	public class GenBankPreambleEntry {

		/**
		 * The name of the field
		 */
		private String name;
		
		/**
		 * The content of the field. 
		 */
		private List<String> fieldData;
		
		/**
		 * Constructs a GenBankPreambleEntry from a Genbank preamble field.
		 * 
		 * @param name						The name of the field in the record.
		 * @param dataString				The field record.
		 */
		private GenBankPreambleEntry(String name, String dataString) throws GenBankPreambleException{

			this.name = name.trim();
			this.fieldData = new ArrayList<String>();
			StringBuilder fieldDataSB = new StringBuilder();

			String[] dataLines = dataString.split("\\n");

			for (String fieldDataLine : dataLines) {

				// The first line has no indent once the caller trims the data, so it always starts
				// the first entry.
				if (!fieldDataLine.startsWith("            ")) {
					if (fieldDataSB.length() > 0) {
						this.fieldData.add(fieldDataSB.toString());
						fieldDataSB.delete(0, fieldDataSB.length());
					}
				}
				if (fieldDataSB.length() > 0) {
					fieldDataSB.append(" ");
				}
				fieldDataSB.append(fieldDataLine.trim());
			}
			if (fieldDataSB.length() > 0) {
				this.fieldData.add(fieldDataSB.toString());
			}
		}
		
		/**
		 * @return The name of a preamble field.
		 */
		public String name() {
			
			return this.name;
		}
		
		/**
		 * @return The lines of data in a GenBank preamble field.
		 */
		public List<String> fieldData() {
			
			return this.fieldData;
		}
	}
	
	/**
	 * Class for storing GenBank feature records.
	 *
	 */
	public class GenBankFeatureRecord {
		
		/**
		 * The feature key.
		 */
		private String featureKey;
		
		/**
		 * The location of the feature as represented inside the record.
		 */
		private String locationString;
		
		/**
		 * The location-start of the feature.
		 */
		private int locationStart;
		
		/**
		 * The location-end of the feature.
		 */
		private int locationEnd;
		
		/**
		 * The list of qualifiers for the Feature
		 */
		private List<String> qualifiers;
		
		/**
		 * Constructs a Genbank Feature Record.
		 * 
		 * @param featureKey						The feature being stored.
		 * @param locationString					The location of the feature.
		 * @param qualifiers						The qualifiers of the feature.
		 * @throws GenBankFeaturesException			If the location is invalid.
		 */
		private GenBankFeatureRecord(String featureKey, String locationString, String qualifiers) throws GenBankFeaturesException {
			
			this.featureKey = featureKey;
			// The raw location string is kept without whitespace; start and end are then taken
			// from its digits alone.
			locationString = locationString.replaceAll("\\s+","");
			this.locationString = locationString;
			locationString = locationString.replaceAll("[^\\d\\.\\,\\^]", "");
			locationString = locationString.replaceAll("\\.\\.|\\,|\\^", "\\.");
			String[] locationStrings = locationString.split("\\.");
			this.locationStart = Integer.parseInt(locationStrings[0]);
			this.locationEnd = Integer.parseInt(locationStrings[locationStrings.length-1]);

			// A start above the end is rejected, so a location reading end-before-start fails here
			// instead of producing a record, unless the location joins parts, as one across the
			// origin of a circular molecule does.
			if (this.locationStart > this.locationEnd && !this.locationString.contains(",") || this.locationStart < 0 || this.locationEnd < 0) {
				throw
				new GenBankFeaturesException(this.locationStart + ".." + this.locationEnd + " is an invalid location");
			}
			this.qualifiers = new ArrayList<String>();
			// Qualifiers are split on a "/" that starts the text or a line; the 21-space
			// continuation indent is removed and each non-empty piece gets its "/" back. A
			// translation is a sequence, so its line breaks leave no space.
			for (String qualifier : qualifiers.split("(^|\\n)\\s*/")) {
				qualifier = qualifier.replaceAll("\\s{21}", "");
				qualifier = qualifier.trim();
				if (qualifier.startsWith("translation=")) qualifier = qualifier.replaceAll("\\s", "");
				if (!qualifier.equals("")) {
					this.qualifiers.add("/" + qualifier);
				}
			}
		}
		
		/**
		 * @return GenBank feature key such as CDS, gene etc.
		 */
		public String featureKey() {
			
			return this.featureKey;
		}
		
		/**
		 * @return Start location of the feature.
		 */
		public int locationStart() {
			
			return this.locationStart;
		}

		/**
		 * @return End location of the feature.
		 */
		public int locationEnd() {
			
			return this.locationEnd;
		}
		
		/**
		 * @return Location string of the feature.
		 */
		public String location() {
			
			return this.locationString;
		}

		/**
		 * @return A list of strings containing qualifiers.
		 */
		public  List<String> qualifiers() {
			
			return this.qualifiers;
		}
		
		/**
		 * Searches and returns any qualifiers found.
		 * 
		 * @param qualifierKey	The qualifier to search for.
		 * @return				A list of strings containing qualifiers.
		 * @throws GenBankFeaturesException	If the input qualifier key is invalid.
		 */
		public 	List<String> findQualifiers(String qualifierKey) throws GenBankFeaturesException {

			boolean goodQualifier = false;

			// The key must match one of the known qualifier keys, ignoring case, and is replaced
			// by that key's stored spelling. The key includes its leading "/" and, where it takes
			// a value, its trailing "=".
			for (String qualifier : qualifierKeys) {
				if (qualifierKey.equalsIgnoreCase(qualifier)) {
					goodQualifier = true;
					qualifierKey = qualifier;
					break;
				}
			}

			if (!goodQualifier) {
				throw new GenBankFeaturesException(qualifierKey + " is an invalid GenBank qualifier");
			}
			
			// The key is placed into the regex unquoted; group 1 is whatever follows the key in
			// each stored qualifier.
			Matcher qualifierKeyMatcher = Pattern.compile("^" + qualifierKey + "(.*)$").matcher("");
			List<String> qualifierValues = new ArrayList<String>();

			for (String qualifier : qualifiers) {

				qualifierKeyMatcher.reset(qualifier);

				if (qualifierKeyMatcher.matches()) {
					qualifierValues.add(qualifierKeyMatcher.group(1));
				}
			}
			return qualifierValues;
		}
	}
	
	/**
	 * Constructs a GenBankReader for the provided GenBank record file.
	 * 
	 * @param filePath								File path to GenBank record.
	 * @param fileCharset							Character encoding of GenBank record. 
	 * @param lineSeparatorFormat					Line separator format used by GenBank input file.
	 * @param ignoreBlankLines						Flag indicating whether to ignore empty whitespace lines.
	 */
	public GenBankReader(File filePath, Charset fileCharset, LineSeparatorFormat lineSeparatorFormat, boolean ignoreBlankLines) {
		
		// fill the shared static lists on first use
		
		if(GenBankReader.preambleFields.size() == 0) {

			GenBankReader.preambleFields.add("LOCUS");
			GenBankReader.preambleFields.add("DEFINITION");
			GenBankReader.preambleFields.add("ACCESSION");
			GenBankReader.preambleFields.add("VERSION");
			GenBankReader.preambleFields.add("KEYWORDS");
			GenBankReader.preambleFields.add("DBSOURCE");
			GenBankReader.preambleFields.add("SOURCE");
			GenBankReader.preambleFields.add("REFERENCE");
			GenBankReader.preambleFields.add("COMMENT");
		}
		if(GenBankReader.featureKeys.size() == 0) {

			GenBankReader.featureKeys.add("attenuator");
			GenBankReader.featureKeys.add("C_region");
			GenBankReader.featureKeys.add("CAAT_signal");
			GenBankReader.featureKeys.add("CDS");
			GenBankReader.featureKeys.add("conflict");
			GenBankReader.featureKeys.add("D-loop");
			GenBankReader.featureKeys.add("D_segment");
			GenBankReader.featureKeys.add("enhancer");
			GenBankReader.featureKeys.add("exon");
			GenBankReader.featureKeys.add("gap");
			GenBankReader.featureKeys.add("GC_signal");
			GenBankReader.featureKeys.add("gene");
			GenBankReader.featureKeys.add("iDNA");
			GenBankReader.featureKeys.add("intron");
			GenBankReader.featureKeys.add("J_segment");
			GenBankReader.featureKeys.add("LTR");
			GenBankReader.featureKeys.add("mat_peptide");
			GenBankReader.featureKeys.add("misc_binding");
			GenBankReader.featureKeys.add("misc_difference");
			GenBankReader.featureKeys.add("misc_feature");
			GenBankReader.featureKeys.add("misc_recomb");
			GenBankReader.featureKeys.add("misc_RNA");
			GenBankReader.featureKeys.add("misc_signal");
			GenBankReader.featureKeys.add("misc_structure");
			GenBankReader.featureKeys.add("mobile_element");
			GenBankReader.featureKeys.add("modified_base");
			GenBankReader.featureKeys.add("mRNA");
			GenBankReader.featureKeys.add("ncRNA");
			GenBankReader.featureKeys.add("N_region");
			GenBankReader.featureKeys.add("old_sequence");
			GenBankReader.featureKeys.add("operon");
			GenBankReader.featureKeys.add("oriT");
			GenBankReader.featureKeys.add("polyA_signal");
			GenBankReader.featureKeys.add("polyA_site");
			GenBankReader.featureKeys.add("precursor_RNA");
			GenBankReader.featureKeys.add("prim_transcript");
			GenBankReader.featureKeys.add("primer_bind");
			GenBankReader.featureKeys.add("promoter");
			GenBankReader.featureKeys.add("protein_bind");
			GenBankReader.featureKeys.add("RBS");
			GenBankReader.featureKeys.add("repeat_region");
			GenBankReader.featureKeys.add("rep_origin");
			GenBankReader.featureKeys.add("rRNA");
			GenBankReader.featureKeys.add("S_region");
			GenBankReader.featureKeys.add("sig_peptide");
			GenBankReader.featureKeys.add("source");
			GenBankReader.featureKeys.add("stem_loop");
			GenBankReader.featureKeys.add("STS");
			GenBankReader.featureKeys.add("TATA_signal");
			GenBankReader.featureKeys.add("terminator");
			GenBankReader.featureKeys.add("tmRNA");
			GenBankReader.featureKeys.add("transit_peptide");
			GenBankReader.featureKeys.add("tRNA");
			GenBankReader.featureKeys.add("unsure");
			GenBankReader.featureKeys.add("V_region");
			GenBankReader.featureKeys.add("V_segment");
			GenBankReader.featureKeys.add("variation");
			GenBankReader.featureKeys.add("3'UTR");
			GenBankReader.featureKeys.add("5'UTR");
			// The maps below get one empty list per known key, so a key missing from these lists
			// has no map entry. The parsers use that absence to reject unknown fields and
			// features.
			GenBankReader.featureKeys.add("-10_signal");
			GenBankReader.featureKeys.add("-35_signal");
		}
		
		if(GenBankReader.qualifierKeys.size() == 0) {

			GenBankReader.qualifierKeys.add("/allele=");
			GenBankReader.qualifierKeys.add("/anticodon=");
			GenBankReader.qualifierKeys.add("/artificial_location");
			GenBankReader.qualifierKeys.add("/bio_material=");
			GenBankReader.qualifierKeys.add("/bound_moiety=");
			GenBankReader.qualifierKeys.add("/cell_line=");
			GenBankReader.qualifierKeys.add("/cell_type=");
			GenBankReader.qualifierKeys.add("/chromosome=");
			GenBankReader.qualifierKeys.add("/citation=");
			GenBankReader.qualifierKeys.add("/clone=");
			GenBankReader.qualifierKeys.add("/clone_lib=");
			GenBankReader.qualifierKeys.add("/codon=");
			GenBankReader.qualifierKeys.add("/codon_start=");
			GenBankReader.qualifierKeys.add("/collected_by=");
			GenBankReader.qualifierKeys.add("/collection_date=");
			GenBankReader.qualifierKeys.add("/compare=");
			GenBankReader.qualifierKeys.add("/country=");
			GenBankReader.qualifierKeys.add("/cultivar=");
			GenBankReader.qualifierKeys.add("/culture_collection=");
			GenBankReader.qualifierKeys.add("/db_xref=");
			GenBankReader.qualifierKeys.add("/dev_stage=");
			GenBankReader.qualifierKeys.add("/direction=");
			GenBankReader.qualifierKeys.add("/EC_number=");
			GenBankReader.qualifierKeys.add("/ecotype=");
			GenBankReader.qualifierKeys.add("/environmental_sample=");
			GenBankReader.qualifierKeys.add("/estimated_length=");
			GenBankReader.qualifierKeys.add("/exception=");
			GenBankReader.qualifierKeys.add("/experiment=");
			GenBankReader.qualifierKeys.add("/focus=");
			GenBankReader.qualifierKeys.add("/frequency=");
			GenBankReader.qualifierKeys.add("/function=");
			GenBankReader.qualifierKeys.add("/gene=");
			GenBankReader.qualifierKeys.add("/gene_synonym=");
			GenBankReader.qualifierKeys.add("/germline=");
			GenBankReader.qualifierKeys.add("/haplogroup=");
			GenBankReader.qualifierKeys.add("/haplotype=");
			GenBankReader.qualifierKeys.add("/host=");
			GenBankReader.qualifierKeys.add("/identified_by=");
			GenBankReader.qualifierKeys.add("/inference=");
			GenBankReader.qualifierKeys.add("/isolate=");
			GenBankReader.qualifierKeys.add("/isolation_source=");
			GenBankReader.qualifierKeys.add("/label=");
			GenBankReader.qualifierKeys.add("/lab_host=");
			GenBankReader.qualifierKeys.add("/lat_lon=");
			GenBankReader.qualifierKeys.add("/locus_tag=");
			GenBankReader.qualifierKeys.add("/map=");
			GenBankReader.qualifierKeys.add("/macronuclear");
			GenBankReader.qualifierKeys.add("/mating_type=");
			GenBankReader.qualifierKeys.add("/mobile_element=");
			GenBankReader.qualifierKeys.add("/mobile_element_type=");
			GenBankReader.qualifierKeys.add("/mod_base=");
			GenBankReader.qualifierKeys.add("/mol_type=");
			GenBankReader.qualifierKeys.add("/ncRNA_class=");
			GenBankReader.qualifierKeys.add("/note=");
			GenBankReader.qualifierKeys.add("/number=");
			GenBankReader.qualifierKeys.add("/old_locus_tag=");
			GenBankReader.qualifierKeys.add("/operon=");
			GenBankReader.qualifierKeys.add("/organelle=");
			GenBankReader.qualifierKeys.add("/organism=");
			GenBankReader.qualifierKeys.add("/partial");
			GenBankReader.qualifierKeys.add("/PCR_conditions=");
			GenBankReader.qualifierKeys.add("/PCR_primers=");
			GenBankReader.qualifierKeys.add("/phenotype=");
			GenBankReader.qualifierKeys.add("/pop_variant=");
			GenBankReader.qualifierKeys.add("/plasmid=");
			GenBankReader.qualifierKeys.add("/product=");
			GenBankReader.qualifierKeys.add("/protein_id=");
			GenBankReader.qualifierKeys.add("/proviral");
			GenBankReader.qualifierKeys.add("/pseudo");
			GenBankReader.qualifierKeys.add("/rearranged");
			GenBankReader.qualifierKeys.add("/replace=");
			GenBankReader.qualifierKeys.add("/ribosomal_slippage");
			GenBankReader.qualifierKeys.add("/rpt_family=");
			GenBankReader.qualifierKeys.add("/rpt_type=");
			GenBankReader.qualifierKeys.add("/rpt_unit_range=");
			GenBankReader.qualifierKeys.add("/rpt_unit_seq=");
			GenBankReader.qualifierKeys.add("/satellite=");
			GenBankReader.qualifierKeys.add("/segment=");
			GenBankReader.qualifierKeys.add("/serotype=");
			GenBankReader.qualifierKeys.add("/serovar=");
			GenBankReader.qualifierKeys.add("/sex=");
			GenBankReader.qualifierKeys.add("/specimen_voucher=");
			GenBankReader.qualifierKeys.add("/standard_name=");
			GenBankReader.qualifierKeys.add("/strain=");
			GenBankReader.qualifierKeys.add("/sub_clone=");
			GenBankReader.qualifierKeys.add("/sub_species=");
			GenBankReader.qualifierKeys.add("/sub_strain=");
			GenBankReader.qualifierKeys.add("/tag_peptide=");
			GenBankReader.qualifierKeys.add("/tissue_lib=");
			GenBankReader.qualifierKeys.add("/tissue_type=");
			GenBankReader.qualifierKeys.add("/transgenic=");
			GenBankReader.qualifierKeys.add("/translation=");
			GenBankReader.qualifierKeys.add("/transl_except=");
			GenBankReader.qualifierKeys.add("/transl_table=");
			GenBankReader.qualifierKeys.add("/trans_splicing");
			GenBankReader.qualifierKeys.add("/variety=");
			GenBankReader.qualifierKeys.add("/whole_replicon=");
		}
		
		this.locusFound = false;
		this.featuresFound = false;
		this.originFound = false;
		this.preambleParsed = false;
		this.featuresParsed = false;
		this.originParsed = false;
		
		this.filePath = filePath;
		this.fileCharset = fileCharset;
		this.fileLineSeparatorFormat = lineSeparatorFormat;
		this.ignoreBlankLines = ignoreBlankLines;
		
		this.preambleFieldsByteOffsets = new ArrayList<Long>();
		this.preambleFieldsCharOffsets = new ArrayList<Long>();
		this.preambleFieldsByteOffsetsMap = new HashMap<String, List<Long>>();
		this.preambleFieldsCharOffsetsMap = new HashMap<String, List<Long>>();
		
		for(String pf : GenBankReader.preambleFields) {
			this.preambleFieldsByteOffsetsMap.put(pf, new ArrayList<Long>());
			this.preambleFieldsCharOffsetsMap.put(pf, new ArrayList<Long>());
		}
		this.featureKeysByteOffsets = new ArrayList<Long>();
		this.featureKeysCharOffsets = new ArrayList<Long>();
		this.featureKeysByteOffsetsMap = new HashMap<String, List<Long>>();
		this.featureKeysCharOffsetsMap = new HashMap<String, List<Long>>();
		
		for(String fk : GenBankReader.featureKeys) {
			featureKeysByteOffsetsMap.put(fk, new ArrayList<Long>());
			this.featureKeysCharOffsetsMap.put(fk, new ArrayList<Long>());
		}
			
		
		this.originSequenceLength = 0;
	}
	
	/**
	 * Constructs a GenBank reader for the provided GenBank record file, 
	 * assuming blank lines are ignored in the record.
	 * 
	 * @param filePath		The path to the GenBank record file..
	 * @param fileCharset	Character encoding of GenBank input file.
	 */
	public GenBankReader(File filePath, Charset fileCharset) {
		
		this(filePath, fileCharset, LineSeparatorFormat.SYSTEM_DEFAULT, true);
	}
	
	/**
	 * Constructs a GenBank reader for the provided GenBank record file, 
	 * using the system's default character encoding, 
	 * using the system's default line separator format, 
	 * assuming blank lines are ignored in the record.
	 * 
	 * @param filePath	The path to the GenBank record file.
	 */
	public GenBankReader(File filePath) {
		
		this(filePath, Charset.defaultCharset(), LineSeparatorFormat.SYSTEM_DEFAULT, true);
	}
	
	/**
	 * Returns the GenBank record file.
	 * 
	 * @return	A file object representing the GenBank record.
	 */
	public File filePath() {
		
		return this.filePath;
	}
	
	/**
	 * Detects the LOCUS, FEATURES and ORIGIN sections and stores their byte offsets. 
	 * If they had already been detected, this method is ignored, unless overridden.
	 * 
	 * @param forceParse								Set to true to force detection, even if previously detected.
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankSectionException	If a section is missing or the sections are out of order.
	 */
	public void parseSections(boolean forceParse) throws FileNotFoundException, IOException, GenBankSectionException {
		
		// Detection is skipped only when all three sections were found before; a run that failed
		// partway is rerun because at least one flag is still false.
		if(forceParse == false && this.locusFound == true && this.featuresFound == true && this.originFound == true) {
			
			return;
		}
		
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
		
	    long fileByteOffset = 0;
	    long fileCharOffset = 0;
	    long cBytes = 0;
	    
	    Matcher locusMatcher = Pattern.compile("^LOCUS\\s+", Pattern.MULTILINE).matcher("");
	    Matcher featuresMatcher = Pattern.compile("^FEATURES\\s+", Pattern.MULTILINE).matcher("");
	    Matcher originMatcher = Pattern.compile("^ORIGIN\\s+", Pattern.MULTILINE).matcher("");
	    
	    try {
	    	
	    	while (inFC.read(bBuffer) != -1) {
	    		
	    		bBuffer.flip();

	    		// This compares Charset instances by identity, so the UTF-8 trimming runs only
	    		// when the stored charset is the same object the lookup returns.
	    		if(this.fileCharset == Charset.forName("UTF-8")) {
					// Trimming happens only when bytes remain after this read; on the final chunk
					// the whole buffer is kept.
					if(inFC.size() - inFC.position() > 0) {
						// For UTF-8, a multi-byte character cut at the buffer's end is dropped and
						// the position stepped back so the next read starts at a character
						// boundary and decoding stays aligned.
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					}
				}

				if(inFC.size() - inFC.position() > 0) {
		    		// Cutting the buffer back to the last full line and stepping the channel
		    		// position back by the discarded bytes means no line, and so no section
		    		// header, is split across two reads.
		    		int discard = UTF8BufferTrimmer.endTrimNewLine(bBuffer, this.fileCharset, this.fileLineSeparatorFormat);
		    		inFC.position(inFC.position() - discard);
				}
	    		
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
	    		bBuffer.clear();
	    		
	    		// The sections are searched strictly in order: FEATURES is sought only once LOCUS
	    		// is found, and ORIGIN only once FEATURES is found. A later header in the same
	    		// buffer is found because the conditions are checked one after another within one
	    		// pass.
	    		if(this.locusFound == false && this.featuresFound == false && this.originFound == false) {

	    			locusMatcher.reset(cBuffer);
	    			
	    			if(locusMatcher.find()) {

	    				this.locusFound = true;
	    				this.locusCharOffset = fileCharOffset + locusMatcher.start();
	    			}
	    		}
	    		if(this.locusFound == true && this.featuresFound == false && this.originFound == false) {

	    			featuresMatcher.reset(cBuffer);
	    			
	    			if(featuresMatcher.find()) {

	    				this.featuresFound = true;
	    				this.featuresCharOffset = fileCharOffset + featuresMatcher.start();
	    			}
	    		}
	    		if(this.locusFound == true && this.featuresFound == true && this.originFound == false) {

	    			originMatcher.reset(cBuffer);
	    			
	    			if(originMatcher.find()) {

	    				this.originFound = true;
	    				this.originCharOffset = fileCharOffset + originMatcher.start();
	    			}
	    		}

		    		while (cBuffer.hasRemaining()) {
		    			char c = cBuffer.get();
		    			// Each character is re-encoded on its own to learn its byte width, so byte
		    			// offsets stay correct for variable-width encodings; e.g. a character that
		    			// encodes to two bytes advances fileByteOffset by 2 but fileCharOffset by
		    			// 1.
		    			cBytes = fileCharset.encode(String.valueOf(c)).limit();
	
		    			// Char offsets are set by the pattern matches above; this walk turns each
		    			// into the matching byte offset. A section never found keeps offset 0, so
		    			// at offset 0 every unfound section takes byte offset 0.
		    			if(fileCharOffset == this.locusCharOffset) {
		    				this.locusByteOffset = fileByteOffset;
		    			}
		    			if(fileCharOffset == this.featuresCharOffset) {
		    				this.featuresByteOffset = fileByteOffset;
		    			}
		    			if(fileCharOffset == this.originCharOffset) {
		    				this.originByteOffset = fileByteOffset;
		    			}
		
		    			fileByteOffset += cBytes;
		    			fileCharOffset += 1;
	    		}
	    	}
	    }
	    finally {
	    	
	    	inFC.close();
	    	
	    }
	    
	    if(this.locusFound == false) {
	    	
	    	throw new GenBankSectionException("LOCUS field not found");
	    }
	    if(this.featuresFound == false) {
	    	
	    	throw new GenBankSectionException("FEATURES field not found");
	    }
	    if(this.originFound == false) {
	    	
	    	throw new GenBankSectionException("ORIGIN field not found");
	    }
	    // Byte offsets must strictly increase LOCUS < FEATURES < ORIGIN, otherwise the other parse
	    // steps cannot bound their ranges.
	    if(this.locusByteOffset >= this.featuresByteOffset || this.featuresByteOffset >= this.originByteOffset) {
	    	
	    	throw new GenBankSectionException("The sections LOCUS, FEATURES and ORIGIN are not in the correct order");
	    }
	}
	
	/**
	 * Detects the LOCUS, FEATURES and ORIGIN sections and stores their byte offsets.
	 * 
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankSectionException	If a section is missing or the sections are out of order.
	 */
	public void parseSections() throws FileNotFoundException, IOException, GenBankSectionException {
		
		this.parseSections(false);
	}
	
	/**
	 * Detects the GenBank preamble fields and stores their byte offsets. 
	 * If the preamble had already been parsed, this method is ignored, unless overridden.
	 * 
	 * @param forceParse								Set to true to force parsing, even if previously parsed.
	 * @throws GenBankPreambleException	If a preamble field is not recognized.
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 */
	public void parsePreamble(boolean forceParse) throws GenBankPreambleException, FileNotFoundException, IOException {
		
		if(forceParse == false && this.preambleParsed == true) {
			
			return;
		}
		if(this.locusFound == false || this.featuresFound == false) {
			
			throw new GenBankPreambleException("The file has not been successfully parsed.");
		}
		// The preamble is read from LOCUS up to FEATURES, so LOCUS must come before FEATURES.
		if(this.locusByteOffset < this.originByteOffset && this.originByteOffset < this.featuresByteOffset || this.locusByteOffset > this.featuresByteOffset) {

			throw new GenBankPreambleException("The preamble cannot be found before the FEATURES section.");
		}
		// A new run starts from empty offset lists.
		this.preambleParsed = false;
		for(String pf : GenBankReader.preambleFields) {
			this.preambleFieldsByteOffsetsMap.get(pf).clear();
			this.preambleFieldsCharOffsetsMap.get(pf).clear();
		}
		this.preambleFieldsByteOffsets.clear();
		this.preambleFieldsCharOffsets.clear();
		
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    long fileByteOffset = this.locusByteOffset;
	    long fileCharOffset = this.locusCharOffset;
	    
	    // Scanning starts at LOCUS, so the running offsets start from LOCUS's byte and char
	    // offsets and not from zero.
	    inFC.position(fileByteOffset);
	    
	    long cBytes = 0;
	    boolean localLocusFound = false;
	    
	    Matcher preambleFieldMatcher = Pattern.compile("^(\\S+)\\s+(.*)$", Pattern.MULTILINE).matcher("");
	    
	    try {

	    	while ((inFC.read(bBuffer) != -1) && (fileByteOffset < this.featuresByteOffset)) {
	    		
	    		bBuffer.flip();

	    		if(this.fileCharset == Charset.forName("UTF-8")) {
					if(inFC.size() - inFC.position() > 0) {
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					}
				}

				if(inFC.size() - inFC.position() > 0) {
		    		int discard = UTF8BufferTrimmer.endTrimNewLine(bBuffer, this.fileCharset, this.fileLineSeparatorFormat);
		    		inFC.position(inFC.position() - discard);
				}
	    		
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
	    		bBuffer.clear();
		    		
	    		if(localLocusFound == false) {

	    			// LOCUS must start the first buffer; the search begins at the LOCUS offset, so
	    			// lookingAt checks that.
	    			Matcher preambleHeaderMatcher = Pattern.compile("^\\s*LOCUS\\s+(.*)$", Pattern.MULTILINE).matcher(cBuffer);
	    			
	    			if(preambleHeaderMatcher.lookingAt() == false) {

	    				throw new GenBankPreambleException("LOCUS field is missing.");
	    			}
	    			localLocusFound = true;
	    		}
	    	
	    		List<Long> thisBufferPreambleFieldCharOffsets = new ArrayList<Long>(); 
	    		List<String> thisBufferPreambleFieldStrings = new ArrayList<String>();

	    		preambleFieldMatcher.reset(cBuffer);

	    		// Every non-blank line start in the buffer is a candidate field; the character
	    		// walk below records those that begin before FEATURES.
	    		while(preambleFieldMatcher.find()) {

	    			thisBufferPreambleFieldStrings.add(preambleFieldMatcher.group(1).trim());
	    			// Offsets are added in match order, so the list stays ascending as
	    			// binarySearch requires.
	    			thisBufferPreambleFieldCharOffsets.add(fileCharOffset + preambleFieldMatcher.start());
	    		}
	    		
	    		while (cBuffer.hasRemaining() && fileByteOffset < this.featuresByteOffset) {

	    			char c = cBuffer.get();
	    			cBytes = fileCharset.encode(String.valueOf(c)).limit();
	    			
	    			int preambleFieldIndex = Collections.binarySearch(thisBufferPreambleFieldCharOffsets, fileCharOffset);
	    			
	    			if(preambleFieldIndex > -1) {
	    				
	    				// Both parallel lists have the found index removed, so they stay aligned
	    				// and later indexes still match.
	    				String preambleField = thisBufferPreambleFieldStrings.remove(preambleFieldIndex);
	    				
	    				// A candidate that is not a known preamble field name, such as an indented
	    				// continuation line, fails the whole parse here.
	    				if(this.preambleFieldsByteOffsetsMap.get(preambleField) == null) {

	    					throw new GenBankPreambleException(preambleField + " is not a GenBank 181.0 field");
	    				}
		    			long preambleFieldCharOffset = thisBufferPreambleFieldCharOffsets.remove(preambleFieldIndex);

		    			for(String pf : GenBankReader.preambleFields) {
		    				if(preambleField.equalsIgnoreCase(pf)) {

		    					preambleField = pf;
		    					break;
		    				}	
		    			}
		    			
		    			this.preambleFieldsCharOffsetsMap.get(preambleField).add(preambleFieldCharOffset);
		    			this.preambleFieldsByteOffsetsMap.get(preambleField).add(fileByteOffset);
	    			}
	    			
	    			fileByteOffset += cBytes;
	    			fileCharOffset += 1;
	    		}
	    	}
	    	this.preambleParsed = true;
	    }
	    finally {
	    	
	    	// Per-field offsets are sorted and merged into one ascending list in the finally
	    	// block, so a partial list still results if parsing failed.
	    	inFC.close();
	    	
	    	for(String pf : GenBankReader.preambleFields) {
	    		Collections.sort(this.preambleFieldsByteOffsetsMap.get(pf));
	    		Collections.sort(this.preambleFieldsCharOffsetsMap.get(pf));
	    		
	    		this.preambleFieldsByteOffsets.addAll(this.preambleFieldsByteOffsetsMap.get(pf));
	    		this.preambleFieldsCharOffsets.addAll(this.preambleFieldsCharOffsetsMap.get(pf));
	    	}
	    	Collections.sort(this.preambleFieldsByteOffsets);
	    	// One sentinel is appended so each entry's length is the gap to the next offset; e.g.
	    	// offsets [0, 80] with FEATURES at 500 give [0, 80, 499], so entry sizes are 80 and
	    	// 419.
	    	this.preambleFieldsByteOffsets.add(this.featuresByteOffset - 1);
	    	
	    	Collections.sort(this.preambleFieldsCharOffsets);
	    	// The char-offset list is closed with the FEATURES char offset.
	    	this.preambleFieldsCharOffsets.add(this.featuresCharOffset - 1);
	    }
	}
	
	/**
	 * Detects the GenBank preamble fields and stores their byte offsets.
	 * 
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws GenBankPreambleException	If a preamble field is not recognized.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 */
	public void parsePreamble() throws FileNotFoundException, GenBankPreambleException, IOException {
		
		this.parsePreamble(false);
	}
	
	/**
	 * Retrieves the list of all GenBank preamble entries from the GenBank record.
	 * The parsePreamble() method needs to be executed first.
	 * 
	 * @return											The list of preamble entries.
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankPreambleException	If the preamble is not parsed or an entry is malformed.
	 */
	public List<GenBankPreambleEntry> getPreambleEntries() throws FileNotFoundException, IOException, GenBankPreambleException {
		
		if(this.preambleParsed == false) {

			throw new GenBankPreambleException("The preamble has not been parsed yet.");
		}
		
		List<GenBankPreambleEntry> preambleEntries = new ArrayList<GenBankPreambleEntry>();
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    Matcher preambleFieldEntryMatcher = Pattern.compile("^(\\S+)\\s+(.*)$", Pattern.DOTALL).matcher("");
	    
	    try {
	    	
	    	// The last offset is only the sentinel closing the final entry, so the loop stops one
	    	// short of it.
	    	for(int i = 0; i < this.preambleFieldsByteOffsets.size() - 1; i++) {
	    		

	    		long pfbo = this.preambleFieldsByteOffsets.get(i);
		    	inFC.position(pfbo);
	    		
	    		int fieldIndex = this.preambleFieldsByteOffsets.indexOf(pfbo);
	    		// Entry size in bytes is the gap to the next offset; values over int range are
	    		// truncated by the cast.
	    		int fieldEntryByteSize = (int) (this.preambleFieldsByteOffsets.get(fieldIndex + 1) - this.preambleFieldsByteOffsets.get(fieldIndex));
	    		StringBuilder fieldEntrySB = new StringBuilder();
	    		
	    		// Entries larger than one buffer are read in whole-buffer chunks plus a remainder
	    		// trimmed by limit; e.g. 1,200,000 bytes with a 524,288-byte buffer is 2 full
	    		// reads plus 151,424 bytes.
	    		if(fieldEntryByteSize > GenBankReader.I_byteBufferSize) {

					for(int j = 0; j < fieldEntryByteSize/GenBankReader.I_byteBufferSize; j++) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		fieldEntrySB.append(cBuffer);
					}
					if(fieldEntryByteSize % GenBankReader.I_byteBufferSize > 0) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						bBuffer.limit(fieldEntryByteSize % GenBankReader.I_byteBufferSize);
						CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		fieldEntrySB.append(cBuffer);
					}
				}
				else {
					inFC.read(bBuffer);
					bBuffer.flip();
					bBuffer.limit(fieldEntryByteSize);
					CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
				    bBuffer.clear();
				    
				    fieldEntrySB.append(cBuffer);
				}
				
				preambleFieldEntryMatcher.reset(fieldEntrySB);
				
				// Only the exact, case-sensitive names in preambleFields are accepted here.
				if(preambleFieldEntryMatcher.matches() == true && GenBankReader.preambleFields.contains(preambleFieldEntryMatcher.group(1).trim())) {
					
					GenBankPreambleEntry gbpf = new GenBankPreambleEntry(preambleFieldEntryMatcher.group(1).trim(), preambleFieldEntryMatcher.group(2).trim());
					preambleEntries.add(gbpf);
				}
				else {
					
					throw new GenBankPreambleException(fieldEntrySB + " does not look like a GenBank preamble entry.");
				}
		    }
	    }
	    finally {
	    	
	    	inFC.close();
	    }
	    return preambleEntries;
	}
	
	/**
	 * Retrieves a list of all GenBank preamble entries of the same name in the GenBank record.
	 * The parsePreamble() method needs to be executed first.
	 * 
	 * @param preambleField								The field from which to search.
	 * @return											The list of preamble entries.
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankPreambleException	If the input preamble field is not parsed or does not exist.
	 */
	public List<GenBankPreambleEntry> getPreambleEntries(String preambleField) throws IOException, GenBankPreambleException {
		
		if(this.preambleParsed == false) {

			throw new GenBankPreambleException("The preamble has not been parsed yet.");
		}
		if(GenBankReader.preambleFields.contains(preambleField) == false) {
			
			throw new GenBankPreambleException(preambleField + " is not a GenBank field");
		}
		
		List<GenBankPreambleEntry> preambleEntries = new ArrayList<GenBankPreambleEntry>();
				
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);

	    // The field name goes into the pattern unquoted and matches case-insensitively; DOTALL
	    // lets group 2 span every line of the entry.
	    Matcher preambleFieldEntryMatcher = Pattern.compile("^(" + preambleField + ")\\s+(.*)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher("");
	    
	    try {
	    	
	    	for(long pfbo : this.preambleFieldsByteOffsetsMap.get(preambleField)) {

		    	inFC.position(pfbo);
	    		
	    		// indexOf finds the first equal offset in the merged list, and the next element
	    		// gives the entry's end.
	    		int fieldIndex = this.preambleFieldsByteOffsets.indexOf(pfbo);
	    		int fieldEntryByteSize = (int) (this.preambleFieldsByteOffsets.get(fieldIndex + 1) - this.preambleFieldsByteOffsets.get(fieldIndex));
	    		StringBuilder fieldEntrySB = new StringBuilder();
	    		
	    		if(fieldEntryByteSize > GenBankReader.I_byteBufferSize) {
	    			
					for(int i = 0; i < fieldEntryByteSize/GenBankReader.I_byteBufferSize; i++) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		fieldEntrySB.append(cBuffer);
					}
					if(fieldEntryByteSize % GenBankReader.I_byteBufferSize > 0) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						bBuffer.limit(fieldEntryByteSize % GenBankReader.I_byteBufferSize);
						CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		fieldEntrySB.append(cBuffer);
					}				
				}
	    		else {
	    			bBuffer.clear();
	    			inFC.read(bBuffer);
	    			bBuffer.flip();
	    			bBuffer.limit(fieldEntryByteSize);
	    			CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
	    			
	    			fieldEntrySB.append(cBuffer);
	    		}
	    		preambleFieldEntryMatcher.reset(fieldEntrySB);

	    		if(preambleFieldEntryMatcher.matches() == true) {

	    			GenBankPreambleEntry gbpf = new GenBankPreambleEntry(preambleFieldEntryMatcher.group(1).trim(), preambleFieldEntryMatcher.group(2).trim());
	    			
	    			preambleEntries.add(gbpf);
	    		}
	    		else {

		    		throw new GenBankPreambleException(fieldEntrySB + " does not look like a GenBank field");
	    		}
	    	}
	    }
	    finally {
	    	
	    	inFC.close();
	    }
		return preambleEntries;
	}
	
	/**
	 * Retrieves the indexed preamble entry from the GenBank record.
	 * The parsePreamble() method needs to be executed first.
	 * 
	 * @param fieldIndex								The index of the preamble entry to retrieve.
	 * @return											The preamble entry.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankPreambleException	If the preamble is not parsed or the index is invalid.
	 */
	public GenBankPreambleEntry getPreambleEntry(int fieldIndex) throws IOException, GenBankPreambleException {
		
		if(this.preambleParsed == false) {

			throw new GenBankPreambleException("The preamble has not been parsed yet.");
		}
		
		// The highest valid index is size - 2 because the last element is the sentinel, not an
		// entry.
		if(fieldIndex < 0 || fieldIndex > this.preambleFieldsByteOffsets.size() - 2) {
			
			throw new GenBankPreambleException(fieldIndex + " is not a valid field index");
		}
		
		GenBankPreambleEntry gbpf = null;
		
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    inFC.position(this.preambleFieldsByteOffsets.get(fieldIndex));
	    
	    int fieldEntryByteSize = (int) (this.preambleFieldsByteOffsets.get(fieldIndex + 1) - this.preambleFieldsByteOffsets.get(fieldIndex));
	    
	    try {
	    	
	    	StringBuilder fieldEntrySB = new StringBuilder();
	    				
			if(fieldEntryByteSize > GenBankReader.I_byteBufferSize) {

				for(int i = 0; i < fieldEntryByteSize/GenBankReader.I_byteBufferSize; i++) {

					inFC.read(bBuffer);

					bBuffer.flip();
					CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
		    		bBuffer.clear();

		    		fieldEntrySB.append(cBuffer);
				}
				if(fieldEntryByteSize % GenBankReader.I_byteBufferSize > 0) {

					inFC.read(bBuffer);

					bBuffer.flip();
					bBuffer.limit(fieldEntryByteSize % GenBankReader.I_byteBufferSize);
					CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
		    		bBuffer.clear();
		    		
		    		fieldEntrySB.append(cBuffer);
				}
	    	}
	    	else {
	    		inFC.read(bBuffer);

	    		bBuffer.flip();
	    		bBuffer.limit(fieldEntryByteSize);
	    		CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
	    		bBuffer.clear();
	    		
	    		fieldEntrySB.append(cBuffer);
	    	}
			Matcher preambleFieldEntryMatcher = Pattern.compile("^(\\S+)\\s+(.*)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(fieldEntrySB);
			if(preambleFieldEntryMatcher.matches() == true) {
				
				gbpf = new GenBankPreambleEntry(preambleFieldEntryMatcher.group(1).trim(), preambleFieldEntryMatcher.group(2).trim());
			}
			else {

	    		throw new GenBankPreambleException(fieldEntrySB + " does not look like a GenBank field");
			}
	    }
	    finally {
	    	inFC.close();
	    }
		return gbpf;
	}
	
	/**
	 * Detects all the GenBank features in a GenBank record and stores their byte offsets. 
	 * If the features had already been parsed, this method is ignored, unless overridden.
	 * 
	 * @param forceReparse								Set to true to force parsing, even if previously parsed.
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankFeaturesException	If the sections are not found or a feature is not recognized.
	 */
	public void parseFeatures(boolean forceReparse) throws GenBankFeaturesException, FileNotFoundException, IOException {

		if(forceReparse == false && this.featuresParsed == true) {
			
			return;
		}
		if(this.featuresFound == false || this.originFound == false) {
			
			throw new GenBankFeaturesException("The file has not been successfully parsed.");
		}
		// Features are read from FEATURES up to ORIGIN, so ORIGIN must come after FEATURES.
		if(this.locusByteOffset > this.featuresByteOffset && this.locusByteOffset < this.originByteOffset || this.originByteOffset < this.featuresByteOffset) {

			throw new GenBankFeaturesException("The FEATURES cannot be found before the ORIGIN section.");
		}
		// A new run starts from empty offset lists.
		this.featuresParsed = false;
		for(String fk : GenBankReader.featureKeys) {
			this.featureKeysByteOffsetsMap.get(fk).clear();
			this.featureKeysCharOffsetsMap.get(fk).clear();
		}
		this.featureKeysByteOffsets.clear();
		this.featureKeysCharOffsets.clear();
		
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    long fileByteOffset = this.featuresByteOffset;
	    long fileCharOffset = this.featuresCharOffset;
	    
	    inFC.position(fileByteOffset);
	    
	    long cBytes = 0;
	    // This local flag shadows the field of the same name; it tracks only whether the FEATURES
	    // header line was checked in this run.
	    boolean featuresFound = false;
	    
	    try {
	    	
	    	while ((inFC.read(bBuffer) != -1) && (fileByteOffset < this.originByteOffset)) {
	    		
	    		bBuffer.flip();

	    		if(this.fileCharset == Charset.forName("UTF-8")) {
					if(inFC.size() - inFC.position() > 0) {
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					}
				}

				if(inFC.size() - inFC.position() > 0) {
		    		int discard = UTF8BufferTrimmer.endTrimNewLine(bBuffer, this.fileCharset, this.fileLineSeparatorFormat);
		    		inFC.position(inFC.position() - discard);
				}
	    		
	    		CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
	    		bBuffer.clear();
	    		
	    		if(featuresFound == false) {
	    
	    			// The FEATURES line must be the first line read and must end with
	    			// "Location/Qualifiers".
	    			Matcher featuresHeaderMatcher = Pattern.compile("^\\s*FEATURES\\s+Location/Qualifiers\\s*$", Pattern.MULTILINE).matcher(cBuffer);
	    			if(featuresHeaderMatcher.lookingAt() == false) {
	    				
	    				throw new GenBankFeaturesException("FEATURES header is missing.");
	    			}
	    			featuresFound = true;
	    		}
	    		
	    		List<Long> thisBufferFeatureKeyCharOffsets = new ArrayList<Long>(); 
	    		List<String> thisBufferFeatureKeyStrings = new ArrayList<String>();

	    		// Feature keys are matched as lines whose first non-space text follows exactly
	    		// five whitespace characters; deeper-indented qualifier lines do not match, since
	    		// \S must follow at position five.
	    		Pattern featureKeyPattern = Pattern.compile("(^\\s{5}\\S+)\\s+(.*)$", Pattern.MULTILINE);
	    		Matcher featureKeyMatcher = featureKeyPattern.matcher(cBuffer);
	    		
	    		while(featureKeyMatcher.find()) {

	    			thisBufferFeatureKeyStrings.add(featureKeyMatcher.group(1).trim());
	    			thisBufferFeatureKeyCharOffsets.add(fileCharOffset + featureKeyMatcher.start());
	    		}
	    		
	    		while (cBuffer.hasRemaining() && fileByteOffset < this.originByteOffset) {

	    			char c = cBuffer.get();
	    			cBytes = fileCharset.encode(String.valueOf(c)).limit();
	    			
	    			int featureKeyIndex = Collections.binarySearch(thisBufferFeatureKeyCharOffsets, fileCharOffset);
	    			
	    			if(featureKeyIndex > -1) {
	    				
	    				String feature = thisBufferFeatureKeyStrings.remove(featureKeyIndex);

	    				// A candidate key missing from the known feature list fails the whole
	    				// parse.
	    				if(this.featureKeysByteOffsetsMap.get(feature) == null) {

	    					throw new GenBankFeaturesException(feature + " is not a GenBank 181.0 standard feature");
	    				}
		    			long featureCharOffset = thisBufferFeatureKeyCharOffsets.remove(featureKeyIndex);

		    			for(String fk : GenBankReader.featureKeys) {
		    				if(feature.equalsIgnoreCase(fk)) {

		    					feature = fk;
		    					break;
		    				}	
		    			}
		    			
		    			this.featureKeysCharOffsetsMap.get(feature).add(featureCharOffset);
		    			this.featureKeysByteOffsetsMap.get(feature).add(fileByteOffset);
	    			}
	    			
	    			fileByteOffset += cBytes;
	    			fileCharOffset += 1;
	    		}
	    	}
	    	this.featuresParsed = true;
	    }
	    finally {
	    	
	    	inFC.close();
	    	
	    	for(String fk : GenBankReader.featureKeys) {

	    		Collections.sort(this.featureKeysByteOffsetsMap.get(fk));
	    		Collections.sort(this.featureKeysCharOffsetsMap.get(fk));
	    		
	    		this.featureKeysByteOffsets.addAll(this.featureKeysByteOffsetsMap.get(fk));
	    		this.featureKeysCharOffsets.addAll(this.featureKeysCharOffsetsMap.get(fk));
	    	}
	    	
	    	Collections.sort(this.featureKeysByteOffsets);
	    	// The sentinel closes the last feature one byte before ORIGIN, so each feature's size
	    	// is the gap to the next offset.
	    	this.featureKeysByteOffsets.add(this.originByteOffset - 1);
	    	
	    	Collections.sort(this.featureKeysCharOffsets);
	    	this.featureKeysCharOffsets.add(this.originCharOffset - 1);
	    }
	}
	
	/**
	 * Detects all the GenBank features in a GenBank record and stores their byte offsets. 
	 * 
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankFeaturesException	If the sections are not found or a feature is not recognized.
	 */
	public void parseFeatures() throws FileNotFoundException, GenBankFeaturesException, IOException {
		
		this.parseFeatures(false);
	}
	
	/**
	 * Retrieves a recordd of all the GenBank feature entries in a GenBank record.
	 * The parseFeatures() method must have been executed first.
	 * 
	 * @return											The list of features.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankFeaturesException	If the features are not parsed or a feature is malformed.
	 */
	public List<GenBankFeatureRecord> getFeatures() throws IOException, GenBankFeaturesException {

		if(this.featuresParsed == false) {

			throw new GenBankFeaturesException("The features have not been parsed yet.");
		}
		
		List<GenBankFeatureRecord> featureRecords = new ArrayList<GenBankFeatureRecord> ();
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    // Group 2 is the location, up to the first "/"; group 3 is all qualifiers. DOTALL lets a
	    // location or qualifiers span several lines.
	    Matcher featureMatcher =  Pattern.compile("^\\s{5}(\\S+)\\s+([^/]+)(.*)$", Pattern.DOTALL).matcher("");

	    try {
	    	
	    	for(int i = 0; i < this.featureKeysByteOffsets.size() - 1; i++) {

	    		
	    		long fkbo = this.featureKeysByteOffsets.get(i);
	    		inFC.position(fkbo);
	    		
	    		int featureIndex = this.featureKeysByteOffsets.indexOf(fkbo);
	    		int featureByteSize = (int) (this.featureKeysByteOffsets.get(featureIndex + 1) - this.featureKeysByteOffsets.get(featureIndex));
		    	StringBuilder featureSB = new StringBuilder();
	    		
	    		if(featureByteSize > GenBankReader.I_byteBufferSize) {
	    			
					for(int j = 0; j < featureByteSize/GenBankReader.I_byteBufferSize; j++) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		featureSB.append(cBuffer);
					}
					if(featureByteSize % GenBankReader.I_byteBufferSize > 0) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						bBuffer.limit(featureByteSize % GenBankReader.I_byteBufferSize);
						CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		featureSB.append(cBuffer);
					}				
				}
	    		else {
	    			inFC.read(bBuffer);
	    			bBuffer.flip();
	    			bBuffer.limit(featureByteSize);
	    			CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
	    			bBuffer.clear();
	    			
	    			featureSB.append(cBuffer);
	    		}
	    		featureMatcher.reset(featureSB);

	    		// The matched key must be exactly one of the known feature keys, case included.
	    		if(featureMatcher.matches() == true && GenBankReader.featureKeys.contains(featureMatcher.group(1).trim())) {

	    			GenBankFeatureRecord gbfr = new GenBankFeatureRecord(featureMatcher.group(1).trim(), featureMatcher.group(2).trim(), featureMatcher.group(3).trim());
	    			featureRecords.add(gbfr);
	    		}
	    		else {

		    		throw new GenBankFeaturesException(featureSB + " does not look like a GenBank feature");
	    		}
	    	}
	    }
	    finally {
	    	
	    	inFC.close();
	    }
		return featureRecords;
	}

	/**
	 * Retrieves a list of all the GenBank feature entries of a certain key in a GenBank record.
	 * The parseFeatures() method must have been executed first.
	 * 
	 * @param featureKey								The feature from which to search.
	 * @return											The list of features.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankFeaturesException	If the features are not parsed or the feature key does not exist.
	 */
	//	TODO: Qualifiers and feature locations are returned as strings, which is a major limitation. Convert to an object. 
	public List<GenBankFeatureRecord> getFeatures(String featureKey) throws IOException, GenBankFeaturesException {
		
		if(this.featuresParsed == false) {

			throw new GenBankFeaturesException("The features have not been parsed yet.");
		}
		if(GenBankReader.featureKeys.contains(featureKey) == false) {
			
			throw new GenBankFeaturesException(featureKey + " is not a GenBank feature");
		}
		
		List<GenBankFeatureRecord> featureRecords = new ArrayList<GenBankFeatureRecord>();
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    // The key is placed into the pattern unquoted and matched case-insensitively.
	    Matcher featureMatcher = Pattern.compile("^\\s{5}(" + featureKey + ")\\s+([^/]+)(.*)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher("");

	    try {
	    	
	    	for(long fkbo : this.featureKeysByteOffsetsMap.get(featureKey)) {

		    	inFC.position(fkbo);
	    		
	    		int featureIndex = this.featureKeysByteOffsets.indexOf(fkbo);
	    		int featureByteSize = (int) (this.featureKeysByteOffsets.get(featureIndex + 1) - this.featureKeysByteOffsets.get(featureIndex));
	    		StringBuilder featureSB = new StringBuilder();
	    		
	    		if(featureByteSize > GenBankReader.I_byteBufferSize) {
	    			
					for(int i = 0; i < featureByteSize/GenBankReader.I_byteBufferSize; i++) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						CharBuffer cBuffer = fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		featureSB.append(cBuffer);
					}
					if(featureByteSize % GenBankReader.I_byteBufferSize > 0) {
						
						inFC.read(bBuffer);
						bBuffer.flip();
						bBuffer.limit(featureByteSize % GenBankReader.I_byteBufferSize);
						CharBuffer cBuffer = fileCharset.decode(bBuffer);
			    		bBuffer.clear();
			    		
			    		featureSB.append(cBuffer);
					}				
				}
	    		else {
	    			inFC.read(bBuffer);
	    			bBuffer.flip();
	    			bBuffer.limit(featureByteSize);
	    			CharBuffer cBuffer = fileCharset.decode(bBuffer);
	    			bBuffer.clear();
	    			
	    			featureSB.append(cBuffer);
	    		}
	    		featureMatcher.reset(featureSB);

	    		if(featureMatcher.matches() == true) {

	    			GenBankFeatureRecord gbfr = new GenBankFeatureRecord(featureMatcher.group(1).trim(), featureMatcher.group(2).trim(), featureMatcher.group(3).trim());
	    			
	    			featureRecords.add(gbfr);
	    		}
	    		else {

		    		throw new GenBankFeaturesException(featureSB + " does not look like a GenBank feature");
	    		}
	    	}
	    }
	    finally {
	    	
	    	inFC.close();
	    }
		return featureRecords;
	}
	
	/**
	 * Retrieves the indexed feature entry from the GenBank record.
	 * The parseFeatures() method must have been executed first.
	 * 
	 * @param featureIndex								The index of the feature entry to retrieve.
	 * @return											The feature entry.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankFeaturesException	If the features are not parsed or the index is invalid.
	 */
	public GenBankFeatureRecord getFeature(int featureIndex) throws FileNotFoundException, IOException, GenBankFeaturesException {

		if(this.featuresParsed == false) {

			throw new GenBankFeaturesException("The features have not been parsed yet.");
		}
		
		// The highest valid index is size - 2 because the last element is the ORIGIN sentinel.
		if(featureIndex < 0 || featureIndex > this.featureKeysByteOffsets.size() - 2) {
			
			throw new GenBankFeaturesException(featureIndex + " is not a valid feature index");
		}
		
		GenBankFeatureRecord gbfr = null;
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
		
	    inFC.position(this.featureKeysByteOffsets.get(featureIndex));
	    
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    Matcher featureMatcher = Pattern.compile("^\\s{5}(\\S+)\\s+([^/]+)(.*)$", Pattern.DOTALL).matcher("");

	    try {
	    	int featureByteSize = (int) (this.featureKeysByteOffsets.get(featureIndex + 1) - this.featureKeysByteOffsets.get(featureIndex));
	    	StringBuilder featureSB = new StringBuilder();
	    	
	    	
			if(featureByteSize > GenBankReader.I_byteBufferSize) {
				
				for(int i = 0; i < featureByteSize/GenBankReader.I_byteBufferSize; i++) {
					
					inFC.read(bBuffer);
					bBuffer.flip();
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
		    		bBuffer.clear();
		    		
		    		featureSB.append(cBuffer);
				}
				if(featureByteSize % GenBankReader.I_byteBufferSize > 0) {
					
					inFC.read(bBuffer);
					bBuffer.flip();
					bBuffer.limit(featureByteSize % GenBankReader.I_byteBufferSize);
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
		    		bBuffer.clear();
		    		
		    		featureSB.append(cBuffer);
				}				
			}
    		else {
    			inFC.read(bBuffer);
    			bBuffer.flip();
    			bBuffer.limit(featureByteSize);
    			CharBuffer cBuffer = fileCharset.decode(bBuffer);
    			bBuffer.clear();
    			
    			featureSB.append(cBuffer);
    		}
    		featureMatcher.reset(featureSB);

    		if(featureMatcher.matches() == true && GenBankReader.featureKeys.contains(featureMatcher.group(1).trim())) {

    			gbfr = new GenBankFeatureRecord(featureMatcher.group(1).trim(), featureMatcher.group(2).trim(), featureMatcher.group(3).trim());
    		}
    		else {

	    		throw new GenBankFeaturesException(featureSB + " does not look like a GenBank feature");
    		}
	    	
	    }
	    finally {
	    	
	    	inFC.close();
	    }
		return gbfr;
	}

	/**
	 * Detects the ORIGIN section and parses it. It should calculate the length of 
	 * the origin sequence to extract a sequence object in later operations.
	 * 
	 * @param forceReparse								Set to true to force parsing, even if previously parsed.
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankOriginException	If the file is in the wrong format.
	 */
	public void parseOrigin(boolean forceReparse) throws GenBankOriginException, FileNotFoundException, IOException {

		if(forceReparse == false && this.originParsed == true) {
			
			return;
		}
		
		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    inFC.position(this.originByteOffset);
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    boolean originHeaderFound = false;
	    boolean endFound = false;
	    String[] lines;
	    String lastLine = "";
	    
	    // Group 1 is the first residue number on the line and group 2 the residues, spaces
	    // included.
	    Matcher originSequenceMatcher = Pattern.compile("^\\s*(\\d+)\\s(.*$)").matcher("");
	    
	    try {
	    	while((inFC.position() < inFC.size() && inFC.read(bBuffer) != -1)) {

	    		bBuffer.flip();

	    		if(this.fileCharset == Charset.forName("UTF-8")) {
					if(inFC.size() - inFC.position() > 0) {
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					}
				}

				if(inFC.size() - inFC.position() > 0) {
		    		int discard = UTF8BufferTrimmer.endTrimNewLine(bBuffer, this.fileCharset, this.fileLineSeparatorFormat);
		    		inFC.position(inFC.position() - discard);
				}
	    		
				CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
	    		bBuffer.clear();

				// Splitting on "(?m)$" keeps each line separator at the start of the following
				// piece, so every line after the first begins with whitespace; the patterns below
				// allow leading whitespace for that reason.
				lines = cBuffer.toString().split("(?m)$");
				for(String line : lines) {
					
					if(originHeaderFound == false) {

						// The first piece read from the ORIGIN offset must be the ORIGIN header
						// itself.
						if(line.matches("^\\s*ORIGIN\\s*(.*)$")) {
							
							originHeaderFound = true;
						}
						else {
							
							throw new GenBankOriginException("ORIGIN header is missing. Did you remember to call scanFields() first?");
						}
					}
					else {

						originSequenceMatcher.reset(line);

						if(originSequenceMatcher.matches()) {
							
							lastLine = line;
						}
						else if(line.trim().length() == 0) { // for blank lines at the end
							
							continue;
						}
						else if(!endFound && line.matches("^\\s*//\\s*$")) {
	
							endFound = true;
						}
						else {
	
							throw new GenBankOriginException(line + " is not a correct GenBank ORIGIN sequence line");
						}
					}
				}
	    	}
	    	
	    	// the length is the starting number of the last line plus its residue count, minus one
	    	
	    	originSequenceMatcher.reset(lastLine);
	    	if(originSequenceMatcher.matches()) {

		    	// Length is the first residue number on the last sequence line plus that line's
		    	// residue count, minus one; e.g. a last line numbered 61 holding 40 residues gives
		    	// 61 + 40 - 1 = 100.
		    	this.originSequenceLength = Integer.parseInt(originSequenceMatcher.group(1)) + originSequenceMatcher.group(2).replaceAll("\\s", "").trim().length() - 1;
	    	}
	    	else {
	    		throw new GenBankOriginException("Last line in ORIGIN is not a valid GenBank sequence line");
	    	}
	    	
	    	// compare the sequence length against sequence length in the LOCUS field

	    	int locusSequenceLength = 0;
	    	// The computed length must equal the "bp" or "aa" count from the first LOCUS entry; if
	    	// neither pattern matches the count stays 0 and any non-empty ORIGIN fails.
	    	String locusData = this.getPreambleEntries("LOCUS").get(0).fieldData.get(0);
	    	Matcher locusBPLengthMatcher = Pattern.compile("^.*\\s+(\\d+)\\s+bp\\s+.*$").matcher(locusData);
	    	Matcher locusAALengthMatcher = Pattern.compile("^.*\\s+(\\d+)\\s+aa\\s+.*$").matcher(locusData);

	    	// TODO: Assuming amino acid sequence would be in "aa", which seems to work fine anyway.
	    	if(locusBPLengthMatcher.matches()) {

	    		locusSequenceLength = Integer.parseInt(locusBPLengthMatcher.group(1));
	    	}
	    	else if(locusAALengthMatcher.matches()){
	    		
	    		locusSequenceLength = Integer.parseInt(locusAALengthMatcher.group(1));
	    	}
	    	if(this.originSequenceLength == locusSequenceLength) {

	    		this.originParsed = true;
	    	}
	    	else {

	    		throw new GenBankOriginException("Sequence length in LOCUS and length in ORIGIN do not match");
	    	}
	    }
	    catch (GenBankPreambleException exception) {
	    	
	 	    // A preamble error from the LOCUS lookup is rethrown as an origin error.
	 	    throw new GenBankOriginException("From GenBankPreambleException: " + exception.getMessage());
	    }
	    finally {
	    	
	    	inFC.close();
	    }
	}

	/**
	 * Detects the ORIGIN section and parses it. It should calculate the length of 
	 * the origin sequence to extract a sequence object in later operations.
	 * 
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankOriginException	If the file is in the wrong format.
	 */
	public void parseOrigin() throws FileNotFoundException, GenBankOriginException, IOException {
		
		this.parseOrigin(false);
	}

	/**
	 * retrieves the parsed ORIGIN sequence and returns it as a BioSequence object.
	 * @return 	BioSequence, either a DNASequence  or a ProteinSequence object, depending on 
	 * 			the type of the sequence.
	 * @throws InvalidSequenceCharacterException		If there's an error in the sequence.
	 * @throws FileNotFoundException					If the GenBank record file cannot be retrieved.
	 * @throws IOException								If data cannot be read from the GenBank record file.
	 * @throws GenBankOriginException					If there's an error in the sequence.
	 * @throws GenBankPreambleException					If there's an error querying the preamble entries for the sequence type.
	 * @throws GenBankOriginSequenceTooLongException	If the sequence is too long to be read into memory.
	 */
	public BioSequence getOriginSequence() throws InvalidSequenceCharacterException, FileNotFoundException, IOException, GenBankOriginException, GenBankPreambleException, GenBankOriginSequenceTooLongException {
		
		if(this.originParsed == false) {
			
			throw new GenBankOriginException("ORIGIN has not been parsed yet");
		}
		// Sequences longer than int range are refused before any data is read into memory.
		if(this.originSequenceLength > Integer.MAX_VALUE) {
			
			throw new GenBankOriginSequenceTooLongException(this.originSequenceLength + " ORIGIN sequence too long.");
		}
		
		BioSequence sequence = null;
		String description = this.getPreambleEntries("DEFINITION").get(0).fieldData.get(0);
    	String locusData = this.getPreambleEntries("LOCUS").get(0).fieldData.get(0);
    	Matcher locusBPLengthMatcher = Pattern.compile("^.*\\s+(\\d+)\\s+bp\\s+.*$").matcher(locusData);
    	Matcher locusAALengthMatcher = Pattern.compile("^.*\\s+(\\d+)\\s+aa\\s+.*$").matcher(locusData);

    	// The LOCUS unit chooses the sequence type: "bp" means DNA, "aa" means protein.
    	if(locusBPLengthMatcher.matches()) {

    		// Over 100000 residues the sequence is refused.
    		if(this.originSequenceLength > 100000) {
    			
    			throw new GenBankOriginSequenceTooLongException("Too long! " + this.originSequenceLength + " > " + 100000);
    		}
    		else {
    			//	TODO: check direction, strand, topology.
    	    	sequence = this.originToDnaSequence();
    		}
	    	sequence.setDescription(new StringBuilder(description));
    	}
    	else if(locusAALengthMatcher.matches()){
    		
    		if(this.originSequenceLength > 100000) {

        		throw new GenBankOriginSequenceTooLongException("Too long! " + this.originSequenceLength + " > " + 100000);
    		}
    		else {
    			//	TODO: check direction, check topology.
    	    	sequence = this.originToPeptideSequence();
    		}
    		sequence.setDescription(new StringBuilder(description));
    	}
    	else {
    		throw new GenBankPreambleException("The sequence type is not featured in the preamble following its length");
    	}
    	
		return sequence;
	}
	
	/**
	 * Extracts a DNA sequence from the ORIGIN section of a GenBank record.
	 * 
	 * @return 															A DNASequence storing the ORIGIN sequence.
	 * @throws FileNotFoundException									If the GenBank record file cannot be retrieved.
	 * @throws IOException												If data cannot be read from the GenBank record file.
	 * @throws InvalidSequenceCharacterException 						If the sequence contains characters that are not DNA bases.
	 * @throws GenBankOriginException									If there's an error in the sequence.
	 */
	private DNASequence originToDnaSequence() throws FileNotFoundException, IOException, InvalidSequenceCharacterException, GenBankOriginException {

		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    inFC.position(this.originByteOffset);
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    String[] lines;
	    Matcher originSequenceMatcher = Pattern.compile("^\\s*(\\d+)\\s(.*)$").matcher("");

	    Matcher originMatcher = Pattern.compile("^\\s*ORIGIN\\s*(.*)$", Pattern.MULTILINE).matcher("");
	    boolean originFound = false;
	    boolean endFound = false;
	    String compactedOriginSequenceString;

	    // The sequence is built one base at a time from every ORIGIN line, following the same line
	    // rules as parseOrigin.
	    DNASequence ds = new DNASequence("",NucleotideSequenceDirectionality.C5_C3, "");
	    try {
		while(inFC.position() < inFC.size() && inFC.read(bBuffer) != -1) {
    		bBuffer.flip();

    		if(this.fileCharset == Charset.forName("UTF-8")) {
				if(inFC.size() - inFC.position() > 0) {
					inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
				}
			}

			if(inFC.size() - inFC.position() > 0) {
	    		int discard = UTF8BufferTrimmer.endTrimNewLine(bBuffer, this.fileCharset, this.fileLineSeparatorFormat);
	    		inFC.position(inFC.position() - discard);
			}
			
    		CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
    		lines = cBuffer.toString().split("(?m)$");
    		bBuffer.clear();
    		
    		for(String line : lines) {

    			if(!originFound) {
    				originMatcher.reset(line);

				    if(!originMatcher.matches()) {

				    	if(line.trim().equals("")) {
				    		continue;
				    	}
				    	else {
				    		throw new GenBankOriginException(line + " is not a correct GenBank ORIGIN sequence line");
				    	}
				    }
				    else {
			    		originFound = true;
			    	}
    			}
    			else {
    				originSequenceMatcher.reset(line);

				    if(originSequenceMatcher.matches()) {

			    		compactedOriginSequenceString = originSequenceMatcher.group(2).replaceAll("\\s+", "");

			    		for(int k = 0; k < compactedOriginSequenceString.length(); k++) {
			    			// A character that is not a DNA base fails in DNABase.valueOf, as the
			    			// method's throws clause declares.
			    			ds.add(DNABase.valueOf(compactedOriginSequenceString.charAt(k)));
			    		}
			    	}
				    else if(line.trim().length() == 0) {
					    continue;
				    }
				    else if(!endFound && line.matches("^\\s*//\\s*$")) {
			    		endFound = true;
			    	}
				    else {
			    		throw new GenBankOriginException(line + " is not a correct GenBank ORIGIN sequence line");
			    	}
    			}
    		}
    	}
	    }
	    finally {
	    	inFC.close();
	    }
		
		return ds;
	}

	/**
	 * Extracts a protein sequence from the ORIGIN section of a GenBank record.
	 * 
	 * @return 															A ProteinSequence storing the ORIGIN sequence.
	 * @throws FileNotFoundException									If the GenBank record file cannot be retrieved.
	 * @throws IOException												If data cannot be read from the GenBank record file.
	 * @throws InvalidSequenceCharacterException 						If the sequence contains characters that are not valid amino acids.
	 * @throws GenBankOriginException									If there's an error in the sequence.
	 */
	private ProteinSequence originToPeptideSequence() throws FileNotFoundException, IOException, InvalidSequenceCharacterException, GenBankOriginException {

		FileChannel inFC = (new RandomAccessFile(this.filePath, "r")).getChannel();
	    inFC.position(this.originByteOffset);
	    ByteBuffer bBuffer = ByteBuffer.allocate(GenBankReader.I_byteBufferSize);
	    
	    String[] lines;
	    Matcher originSequenceMatcher = Pattern.compile("^\\s*(\\d+)\\s(.*)$").matcher("");

	    Matcher originMatcher = Pattern.compile("^\\s*ORIGIN\\s*(.*)$", Pattern.MULTILINE).matcher("");
	    boolean originFound = false;
	    boolean endFound = false;
	    String compactedOriginSequenceString;

	    // Residues are appended at the current end, so they keep file order.
	    ProteinSequence ps = new ProteinSequence("",PeptideSequenceDirectionality.N_C, "");
	    try {
		while(inFC.position() < inFC.size() && inFC.read(bBuffer) != -1) {
    		bBuffer.flip();

    		if(this.fileCharset == Charset.forName("UTF-8")) {
				if(inFC.size() - inFC.position() > 0) {
					inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
				}
			}

			if(inFC.size() - inFC.position() > 0) {
	    		int discard = UTF8BufferTrimmer.endTrimNewLine(bBuffer, this.fileCharset, this.fileLineSeparatorFormat);
	    		inFC.position(inFC.position() - discard);
			}
			
    		CharBuffer cBuffer = this.fileCharset.decode(bBuffer);
    		lines = cBuffer.toString().split("(?m)$");
    		bBuffer.clear();
    		
    		for(String line : lines) {

    			if(!originFound) {
    				originMatcher.reset(line);

				    if(!originMatcher.matches()) {
				    	if(line.trim().equals("")) {

				    		continue;
				    	}
				    	else {
				    		throw new GenBankOriginException(line + " is not a correct GenBank ORIGIN sequence line");
				    	}
				    }
				    else {
			    		originFound = true;
			    	}
    			}
    			else {
    				originSequenceMatcher.reset(line);

				    if(originSequenceMatcher.matches()) {

			    		compactedOriginSequenceString = originSequenceMatcher.group(2).replaceAll("\\s+", "");

			    		for(int k = 0; k < compactedOriginSequenceString.length(); k++) {
			    			ps.add(ps.getLength(), AminoAcid.valueOf(compactedOriginSequenceString.charAt(k)));
			    		}
			    	}
				    else if(line.trim().length() == 0){
				    	
				    	continue;
				    }
				    else if(!endFound && line.matches("^\\s*//\\s*$")) {

			    		endFound = true;
			    	}
				    else {

			    		throw new GenBankOriginException(line + " is not a correct GenBank ORIGIN sequence line");
			    	}
    			}
    		}
    	}
	    }
	    finally {
	    	inFC.close();
	    }
		return ps;
	}
}
