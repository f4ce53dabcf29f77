package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.AminoAcid;
import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNABase;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.NucleotideSequenceDirectionality;
import com.calvetro.javabiotoolkit.PeptideSequenceDirectionality;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.RNABase;
import com.calvetro.javabiotoolkit.RNASequence;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import com.calvetro.javabiotoolkit.text.UTF8BufferTrimmer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;

/**
 * This class represents a record on a FASTA formatted file. It keeps track of the position on storage
 * from which a record can be found and provides methods to load the contents of the record into a
 * BioSequence. This class never stores the sequence as a String or a StringBuilder.
 *
 */
public class FASTAFileRecord {

	private File filePath;
	private Charset fileCharset;
	private LineSeparatorFormat fileLineSeparator;
	
	long descriptionByteOffset;
	long descriptionBytes;
	long sequenceByteOffset;
	long sequenceBytes;
	StringBuilder headerLineSB;
	long sequenceLength;
	SortedMap<Long,Long> componentsByteOffsets; // Values are byte offsets of the components in the file
	
	/**
	 * A comparator to sort FASTAFileRecord(s) based on the byte offset of their sequences.
	 */
	public static Comparator<FASTAFileRecord> sequenceByteOffsetComparator = new Comparator<FASTAFileRecord>() {
					public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {
						// Compares explicitly rather than subtracting, so offsets far apart cannot
						// overflow into a wrong sign.
						if(fr1.sequenceByteOffset<fr2.sequenceByteOffset)
							return -1;
						if(fr1.sequenceByteOffset>fr2.sequenceByteOffset)
							return 1;
						else
							return 0;
					}
				};
	
	/**
	 * A comparator to sort FASTAFileRecord(s) based on the alphanumeric sort of their descriptions.
	 */
	public static Comparator<FASTAFileRecord> descriptionComparator = new Comparator<FASTAFileRecord>() {
					public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {
						// A record built without a header loads it here.
						return fr1.getDescriptionSB().toString().compareTo(fr2.getDescriptionSB().toString());
					}
				};
    
	/**
	 * A comparator to sort FASTAFileRecord(s) based on the alphanumeric sort of their sequence descriptions,
	 * ignoring alphabet case.
	 */
	public static Comparator<FASTAFileRecord> descriptionComparatorCaseInsensitive = new Comparator<FASTAFileRecord>() {
					public int compare(FASTAFileRecord fr1, FASTAFileRecord fr2) {
						return fr1.getDescriptionSB().toString().compareToIgnoreCase(fr2.getDescriptionSB().toString());
					}
				};

	private IContigProvider contigProvider;
	
	/**
	 * Constructor
	 * @param filePath
	 * @param fileCharset 
	 * @param fileLineSeparator 
	 * @param descriptionByteOffset
	 * @param descriptionBytes
	 * @param sequenceByteOffset
	 * @param sequenceBytes
	 * @param componentsByteOffsets
	 * @param sequenceLength
	 * @param descLineSB Sequence header ">..." line
	 */
	public FASTAFileRecord(
							File filePath, Charset fileCharset, LineSeparatorFormat fileLineSeparator,
							long descriptionByteOffset, long descriptionBytes,
							long sequenceByteOffset, long sequenceBytes,
							SortedMap<Long,Long> componentsByteOffsets,
							long sequenceLength,
							StringBuilder descLineSB ) {
		this.filePath = filePath;
		this.fileCharset = fileCharset;
		this.fileLineSeparator = fileLineSeparator;
		this.descriptionByteOffset = descriptionByteOffset;
		this.descriptionBytes = descriptionBytes;
		this.sequenceByteOffset = sequenceByteOffset;
		this.sequenceBytes = sequenceBytes;
		// Stays null when no header line is given; getDescriptionSB then reads it from the file on
		// first use.
		this.headerLineSB = null;
		this.sequenceLength = sequenceLength;
		this.componentsByteOffsets = componentsByteOffsets;
		// Make contig provider if we have components/annotations
		if((componentsByteOffsets!=null)&&(componentsByteOffsets.size()>2)) {
			this.contigProvider = new IContigProvider() {
					public DNASequence loadDnaComponent(boolean ignoreInvalidCharacters, int index) throws SequenceTooLongException, FileNotFoundException, InvalidSequenceCharacterException, IOException {
						// if the sequence is longer than 2147483647 bases, throw error
						if((FASTAFileRecord.this.sequenceLength)>Integer.MAX_VALUE) {
							throw new SequenceTooLongException();
						} else {
							// Load nucleotide sequence with matched number bases
							FileChannel inFC = (new FileInputStream(FASTAFileRecord.this.filePath)).getChannel();
							ByteBuffer bBuffer = ByteBuffer.allocate(FASTAReader.I_byteBufferSize);
							// Components are delimited by the map values in key order. Component
							// index spans from the value of the index-th key up to, but not
							// including, the value of the next key. Example: values 0, 500, 900
							// give component 0 as bytes 0–499 and component 1 as bytes 500–899.
							long fileByteOffset = componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index]);
							long cBytes = 0;
							char c = '\n';
							DNASequence ds = new DNASequence(
								"",
								NucleotideSequenceDirectionality.C5_C3,""
							);
							try {
								inFC.position(componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index]));
								while((inFC.read(bBuffer)!=-1)&&(fileByteOffset<componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index+1]))) {
									bBuffer.flip();
									// Bytes cut from a split UTF-8 character at the block end are
									// reread by the next block, as in retrieveBioSequence.
									if( (fileCharset==Charset.forName("UTF-8")) && (inFC.size()-inFC.position()>0) ) {
										inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );
									}
									CharBuffer cBuffer = fileCharset.decode(bBuffer);
									bBuffer.clear();
									while( (cBuffer.hasRemaining()) && (fileByteOffset<componentsByteOffsets.get(componentsByteOffsets.keySet().toArray()[index+1])) ) {
										c = cBuffer.get();
										cBytes = fileCharset.encode( String.valueOf(c) ).limit();
										// Newlines are always dropped without error. Other
										// non-base characters are also dropped, unless
										// ignoreInvalidCharacters is false, in which case they
										// throw.
										if(DNABase.valueOf(c)!=null)
											ds.add( DNABase.valueOf(c) );
										else {
											if( ! ignoreInvalidCharacters ) {
												if((c!='\n') && (c!='\r')) {
													throw new InvalidSequenceCharacterException(c+" is not a valid nucleotide IUPAC character.");
												}
											}
										}
										fileByteOffset += cBytes;
									}
								}
							} finally {
								inFC.close();
							}
							return ds;
						}
					}
					public DNASequence loadDnaComponent(int index) throws SequenceTooLongException, InvalidSequenceCharacterException, FileNotFoundException, IOException {
						// The one-argument form always ignores invalid characters.
						return loadDnaComponent(true,index);
					}
					public int getNumberOfComponents() {
						// n+1 boundary offsets delimit n components, so valid indexes for
						// loadDnaComponent run from 0 to size-2.
						return componentsByteOffsets.size()-1;
					}
					public int contigLength() {
						return (int)length();
					}
				};
		} else {
			this.contigProvider = null;
		}
		// Set up other class variables
		if(descLineSB!=null) {
			// The builder is copied, so later edits by the caller do not reach this record. The
			// stripping below also leaves the caller's builder unchanged.
			this.headerLineSB = new StringBuilder(descLineSB); // Copy StringBuilder
			// Delete leading ">" if needed
			if(headerLineSB.charAt(0)=='>') {
				headerLineSB.deleteCharAt(0);
			}
			// Remove trailing newline if needed
			while( (headerLineSB.length()>0) && ( (headerLineSB.charAt(headerLineSB.length()-1)=='\n')||(headerLineSB.charAt(headerLineSB.length()-1)=='\r') ) ) {
				headerLineSB.deleteCharAt(headerLineSB.length()-1);
			}
		}
	}
	/**
	 * Constructor
	 * @param filePath
	 * @param fileCharset 
	 * @param fileLineSeparator 
	 * @param descriptionByteOffset
	 * @param descriptionBytes
	 * @param sequenceByteOffset
	 * @param sequenceBytes
	 * @param componentsByteOffsets
	 * @param sequenceLength
	 */
	public FASTAFileRecord(
							File filePath, Charset fileCharset, LineSeparatorFormat fileLineSeparator,
							long descriptionByteOffset, long descriptionBytes,
							long sequenceByteOffset, long sequenceBytes,
							SortedMap<Long,Long> componentsByteOffsets,
							long sequenceLength ) {
		// A null header defers reading the description until first use.
		this(filePath, fileCharset, fileLineSeparator,
			descriptionByteOffset, descriptionBytes,
			sequenceByteOffset, sequenceBytes,
			componentsByteOffsets,
			sequenceLength,
			null );
	}

	/**
	 * <p>Get the contents of the description line.</p>
	 * @return The association description line.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public StringBuilder retrieveDescriptionSB() throws FileNotFoundException, IOException {
		FileChannel inFC = (new FileInputStream(filePath)).getChannel();
		ByteBuffer bBuffer = ByteBuffer.allocate(FASTAReader.I_byteBufferSize);
		long fileByteOffset = descriptionByteOffset;
		long cBytes = 0;
		StringBuilder descriptionSB = new StringBuilder();
		try {
			inFC.position(descriptionByteOffset);
			// The read happens before the byte budget is checked, so at least one block is always
			// read. Decoded characters past descriptionByteOffset+descriptionBytes are discarded
			// by the inner loop.
			while((inFC.read(bBuffer)!=-1)&&(fileByteOffset<(descriptionByteOffset+descriptionBytes))) {
				bBuffer.flip();
				// Bytes cut from a split UTF-8 character at the block end are reread by the next
				// block.
				if((fileCharset==Charset.forName("UTF-8")) && (inFC.size()-inFC.position()>0)) {
					inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );
				}
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
				bBuffer.clear();
				while( (cBuffer.hasRemaining()) && (fileByteOffset<(descriptionByteOffset+descriptionBytes)) ) {
					char c = cBuffer.get();
					// Same byte counting as for sequences: a 10-byte description holding one
					// 2-byte character yields 9 appended characters.
					cBytes = fileCharset.encode( String.valueOf(c) ).limit();
					descriptionSB.append(c);
					fileByteOffset += cBytes;
				}
			}
			// Delete leading ">" if needed
			if(descriptionSB.charAt(0)=='>') {
				descriptionSB.deleteCharAt(0);
			}
		} finally {
			inFC.close();
		}
		// Remove trailing newline if needed
		while( (descriptionSB.length()>0) && ( (descriptionSB.charAt(descriptionSB.length()-1)=='\n')||(descriptionSB.charAt(descriptionSB.length()-1)=='\r') ) ) {
			descriptionSB.deleteCharAt(descriptionSB.length()-1);
		}
		return descriptionSB;
	}
	
	/**
	 * Gets the bio sequence using the byte offsets and sequence length known by this instance of
	 * FASTAFileRecord.
	 * @return The bio sequence.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws InvalidSequenceCharacterException 
	 * @throws SequenceTooLongException 
	 */
	BioSequence retrieveBioSequence() throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException {
		// if the sequence is longer than 2147483647 bases or amino acids, throw error
		if((this.sequenceLength)>Integer.MAX_VALUE) {
			throw new SequenceTooLongException();
		} else {
			// Load sequence with matched number nucleotides/amino acids
			FileChannel inFC = (new FileInputStream(FASTAFileRecord.this.filePath)).getChannel();
			ByteBuffer bBuffer = ByteBuffer.allocate(FASTAReader.I_byteBufferSize);
			long fileByteOffset = sequenceByteOffset;
			long cBytes = 0;
			char c = '\n'; // Start as if the previous character was a newline
			boolean dnaSequence = true;
			boolean hasThymine = false;
			boolean rnaSequence = false;
			boolean proteinSequence = false;
			DNASequence ds = new DNASequence(
				"",
				NucleotideSequenceDirectionality.C5_C3,""
			);
			RNASequence rs = new RNASequence(
				"",
				NucleotideSequenceDirectionality.C5_C3,""
			);
			ProteinSequence ps = new ProteinSequence(
				"",
				PeptideSequenceDirectionality.N_C,""
			);
			try {
				// The header comes from the cache when present, otherwise from the file through a
				// separate channel. It is set on ds and carried over to rs or ps when the type
				// switches.
				if(headerLineSB==null)
					ds.setDescription(retrieveDescriptionSB());
				else
					ds.setDescription(headerLineSB);
				inFC.position(sequenceByteOffset);
				while((inFC.read(bBuffer)!=-1)&&(fileByteOffset<(sequenceByteOffset+sequenceBytes))) {
					bBuffer.flip();
					// A block can end partway through a multi-byte UTF-8 character. The channel is
					// moved back by the number of bytes the trimmer cuts from the buffer end, so
					// the next read starts on those bytes and decode never sees a split character.
					// The remaining-size check skips this on the last block of the file.
					if( (fileCharset==Charset.forName("UTF-8")) && (inFC.size()-inFC.position()>0) ) {
						inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );
					}
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while( (cBuffer.hasRemaining()) && (fileByteOffset<(sequenceByteOffset+sequenceBytes)) ) {
						char previousChar = c;
						c = cBuffer.get();
						// Each character is re-encoded only to learn how many bytes it took in the
						// file, so fileByteOffset advances in bytes, not characters. In UTF-8 'A'
						// adds 1 and 'é' adds 2. This lets the loop stop exactly at
						// sequenceByteOffset+sequenceBytes even though the decoded block runs past
						// it.
						cBytes = fileCharset.encode( String.valueOf(c) ).limit();
						// Line separators never affect the type decision or the content, but their
						// bytes still count toward the offset below.
						if((c!='\n') && (c!='\r')) {
							// Type detection starts by assuming DNA. The first character that is
							// not a DNA base decides the switch: to RNA if it is an RNA base and
							// no T has been seen, otherwise to protein if it is an amino acid.
							// Bases read so far are copied over as their upper-case letters.
							if(dnaSequence) {
								if( DNABase.valueOf(c) != null ) {
									ds.add( DNABase.valueOf(c) );
									// Once a T has been read, a later non-DNA character can no
									// longer make the sequence RNA; only the protein switch
									// remains.
									if(!hasThymine && ds.get(ds.getLength()-1)==DNABase.T) {
										hasThymine = true;
									}
								} else {
									// If the character is neither an RNA base nor an amino acid,
									// all three flags stay false. The next non-newline character
									// then throws, and if none follows the method returns null.
									dnaSequence = false;
									if(!hasThymine && RNABase.valueOf(c)!=null) {
										rnaSequence = true;
										rs.setDescription(ds.getDescription());
										for(int i=0; i<ds.getLength(); i++) {
											rs.add(
												RNABase.valueOf( ds.get(i).getUpperCaseChar() )
											);
										}
										rs.add( RNABase.valueOf(c) );
										// ds is dropped after the switch. dnaSequence is now
										// false, so ds is never touched again and the final return
										// picks rs.
										ds = null;
									} else {
										if(AminoAcid.valueOf(c)!=null) {
											proteinSequence = true;
											ps.setDescription(ds.getDescription());
											for(int i=0; i<ds.getLength(); i++) {
												ps.add(
													AminoAcid.valueOf( ds.get(i).getUpperCaseChar() )
												);
											}
											ps.add( AminoAcid.valueOf(c) );
											ds = null;
										}
									}
								}
							} else {
								if(rnaSequence) {
									if( RNABase.valueOf(c) != null ) {
										rs.add(
											RNABase.valueOf( c )
										);
									} else {
										// An RNA read switches to protein on the first non-RNA
										// character that is an amino acid, copying the bases over
										// as amino acid letters.
										rnaSequence = false;
										if(AminoAcid.valueOf(c)!=null) {
											proteinSequence = true;
											ps.setDescription(rs.getDescription());
											for(int i=0; i<rs.getLength(); i++) {
												ps.add(
													AminoAcid.valueOf( rs.get(i).getUpperCaseChar() )
												);
											}
											ps.add( AminoAcid.valueOf(c) );
											rs = null;
										}
									}
								} else {
									if(proteinSequence) {
										if(AminoAcid.valueOf(c)!=null) {
											ps.add( AminoAcid.valueOf(c) );
										} else {
											// A character that is not an amino acid is dropped and
											// clears the flag. Any further non-newline character
											// then throws, and a sequence ending here returns
											// null.
											proteinSequence = false;
										}
									} else {
										throw new InvalidSequenceCharacterException(
											previousChar+" is not a nucleotide base or an amino acid."+
											" Sequence type cannot be determined");
									}
								}
							}
						}
						// sequenceBytes covers line separators too, so their bytes must be added
						// here or the read would run past the record's end.
						fileByteOffset += cBytes;
					}
				}
			} finally {
				inFC.close();
			}
			if(dnaSequence)
				return ds;
			else {
				if(rnaSequence)
					return rs;
				else {
					if(proteinSequence)
						return ps;
					else
						return null;
				}
			}
		}
	}

	/**
	 * Gets the DNA sequence using the byte offsets known by this instance of FASTAFileRecord.
	 * @return The DNA sequence.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws InvalidSequenceCharacterException 
	 * @throws SequenceTooLongException 
	 */
	DNASequence retrieveDnaSequence(boolean ignoreInvalidCharacters) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException {
		// if the sequence is longer than 2147483647 bases, throw error
		if((this.sequenceLength)>Integer.MAX_VALUE) {
			throw new SequenceTooLongException();
		} else {
			// Load nucleotide sequence with matched number bases
			FileChannel inFC = (new FileInputStream(FASTAFileRecord.this.filePath)).getChannel();
			ByteBuffer bBuffer = ByteBuffer.allocate(FASTAReader.I_byteBufferSize);
			long fileByteOffset = sequenceByteOffset;
			long cBytes = 0;
			char c = '\n';
			DNASequence ds = new DNASequence(
				"",
				NucleotideSequenceDirectionality.C5_C3,""
			);
			try {
				if(headerLineSB==null)
					ds.setDescription(retrieveDescriptionSB());
				else
					ds.setDescription(headerLineSB);
				inFC.position(sequenceByteOffset);
				while((inFC.read(bBuffer)!=-1)&&(fileByteOffset<(sequenceByteOffset+sequenceBytes))) {
					bBuffer.flip();
					// Bytes cut from a split UTF-8 character at the block end are reread by the
					// next block.
					if( (fileCharset==Charset.forName("UTF-8")) && (inFC.size()-inFC.position()>0) ) {
						inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );
					}
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while( (cBuffer.hasRemaining()) && (fileByteOffset<(sequenceByteOffset+sequenceBytes)) ) {
						c = cBuffer.get();
						cBytes = fileCharset.encode( String.valueOf(c) ).limit();
						if(DNABase.valueOf(c)!=null)
							ds.add( DNABase.valueOf(c) );
						else {
							// Newlines are always skipped. Other invalid characters are dropped
							// unless ignoreInvalidCharacters is false, in which case reading stops
							// with an exception.
							if( ! ignoreInvalidCharacters ) {
								if((c!='\n') && (c!='\r')) {
									throw new InvalidSequenceCharacterException(c+" is not a valid nucleotide IUPAC character.");
								}
							}
						}
						fileByteOffset += cBytes;
					}
				}
			} finally {
				inFC.close();
			}
			return ds;
		}
	}
	/**
	 * Gets the RNA sequence using the byte offsets known by this instance of FASTAFileRecord.
	 * @param ignoreInvalidCharacters If set to true, this method will not throw an InvalidSequenceCharacterException
	 * 			when it encounters an invalid character that is not the a newline.
	 * @return The RNA sequence.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws InvalidSequenceCharacterException 
	 * @throws SequenceTooLongException 
	 */
	RNASequence retrieveRnaSequence(boolean ignoreInvalidCharacters) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException {
		// if the sequence is longer than 2147483647 bases, throw error
		if((this.sequenceLength)>Integer.MAX_VALUE) {
			throw new SequenceTooLongException();
		} else {
			// Load nucleotide sequence with matched number bases
			FileChannel inFC = (new FileInputStream(FASTAFileRecord.this.filePath)).getChannel();
			ByteBuffer bBuffer = ByteBuffer.allocate(FASTAReader.I_byteBufferSize);
			long fileByteOffset = sequenceByteOffset;
			long cBytes = 0;
			char c = '\n';
			RNASequence rs = new RNASequence(
				"",
				NucleotideSequenceDirectionality.C5_C3,""
			);
			try {
				if(headerLineSB==null)
					rs.setDescription(retrieveDescriptionSB());
				else
					rs.setDescription(headerLineSB);
				inFC.position(sequenceByteOffset);
				while((inFC.read(bBuffer)!=-1)&&(fileByteOffset<(sequenceByteOffset+sequenceBytes))) {
					bBuffer.flip();
					// Bytes cut from a split UTF-8 character at the block end are reread by the
					// next block.
					if( (fileCharset==Charset.forName("UTF-8")) && (inFC.size()-inFC.position()>0) ) {
						inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );
					}
					CharBuffer cBuffer = fileCharset.decode(bBuffer);
					bBuffer.clear();
					while( (cBuffer.hasRemaining()) && (fileByteOffset<(sequenceByteOffset+sequenceBytes)) ) {
						c = cBuffer.get();
						cBytes = fileCharset.encode( String.valueOf(c) ).limit();
						if(RNABase.valueOf(c)!=null)
							rs.add( RNABase.valueOf(c) );
						else {
							if( ! ignoreInvalidCharacters ) {
								if((c!='\n') && (c!='\r'))
									throw new InvalidSequenceCharacterException(c+" is not a valid nucleotide IUPAC character.");
							}
						}
						fileByteOffset += cBytes;
					}
				}
			} finally {
				inFC.close();
			}
			return rs;
		}
	}
	/**
	 * Gets the protein sequence using the byte offsets known by this instance of FASTAFileRecord.
	 * @param ignoreInvalidCharacters If set to true, this method will not throw an InvalidSequenceCharacterException
	 * 			when it encounters an invalid character that is not the a newline.
	 * @return The protein sequence.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws InvalidSequenceCharacterException 
	 */
	ProteinSequence retrieveProteinSequence(boolean ignoreInvalidCharacters) throws FileNotFoundException, IOException, InvalidSequenceCharacterException {
		// Load protein sequence with matched number of amino acids
		FileChannel inFC = (new FileInputStream(FASTAFileRecord.this.filePath)).getChannel();
		ByteBuffer bBuffer = ByteBuffer.allocate(FASTAReader.I_byteBufferSize);
		long fileByteOffset = sequenceByteOffset;
		long cBytes = 0;
		char c = '\n';
		ProteinSequence ps = new ProteinSequence(
			"",
			PeptideSequenceDirectionality.N_C,""
		);
		try {
			if(headerLineSB==null)
				ps.setDescription(retrieveDescriptionSB());
			else
				ps.setDescription(headerLineSB);
			inFC.position(sequenceByteOffset);
			while((inFC.read(bBuffer)!=-1)&&(fileByteOffset<(sequenceByteOffset+sequenceBytes))) {
				bBuffer.flip();
				// Bytes cut from a split UTF-8 character at the block end are reread by the next
				// block.
				if( (fileCharset==Charset.forName("UTF-8")) && (inFC.size()-inFC.position()>0) ) {
					inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );
				}
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
				bBuffer.clear();
				while( (cBuffer.hasRemaining()) && (fileByteOffset<(sequenceByteOffset+sequenceBytes)) ) {
					c = cBuffer.get();
					cBytes = fileCharset.encode( String.valueOf(c) ).limit();
					if(AminoAcid.valueOf(c)!=null)
						ps.add( AminoAcid.valueOf(c) );
					else {
						if( ! ignoreInvalidCharacters ) {
							if((c!='\n') && (c!='\r'))
								throw new InvalidSequenceCharacterException(c+" is not a valid amino acid IUPAC character.");
						}
					}
					fileByteOffset += cBytes;
				}
			}
		} finally {
			inFC.close();
		}
		return ps;
	}
	
	private void loadDescriptionSB() throws FileNotFoundException, IOException {
		// Always rereads from the file and replaces the cached header, including one given to the
		// constructor.
		headerLineSB = retrieveDescriptionSB();
	}
	
	/**
	 * <p>Get the contents of the description line.</p>
	 * @return The association description line.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public String loadDescription() throws FileNotFoundException, IOException {
		loadDescriptionSB();
		return headerLineSB.toString();
	}

	/**
	 * Gets the current known description as a StringBuilder, loading it from the file if it has not
	 * been loaded yet.
	 * @return The description.
	 * @throws UncheckedIOException if the description cannot be read from the file.
	 */
	public StringBuilder getDescriptionSB() {
		if(headerLineSB==null) {
			try {
				// On failure headerLineSB stays null, so a later call tries the file again.
				loadDescription();
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
		return headerLineSB;
	}
	
	/**
	 * Gets the byte offset of the start of this FASTA record in the file.
	 * @return The distance in bytes from the beginning of the file to the start of the record that
	 * 			represents this FASTAFileRecord.
	 */
	public long offset() {
		return descriptionByteOffset;
	}
	
	/**
	 * Gets the byte offset of the start of the sequence of this FASTA record in the file.
	 * @return The distance in bytes from the beginning of the file to the start of the sequence
	 * 			portion of the this FASTA record.
	 */
	public long sequenceOffset() {
		return sequenceByteOffset;
	}
	
	/**
	 * Gets the length of the sequence in this FASTA record.
	 * @return The length of the sequence represented by this FASTAFileRecord.
	 */
	public long length() {
		return sequenceLength;
	}

	/**
	 * Gets the provider that loads the sequence of this record in components of 100000 residues.
	 * @return The contig provider, or null when the record has no more than one component.
	 */
	public IContigProvider getContigProvider() {
		return contigProvider;
	}
	
	/**
	 * Gets the character streaming character set used to read this file.
	 * @return The character streaming character set used to read this file.
	 */
	public Charset fileCharset() {
		return fileCharset;
	}
	
	/**
	 * Gets the path of the file storing this record.
	 * @return The path of the file storing this record.
	 */
	public File filePath() {
		return filePath;
	}
	
	/**
	 * Gets the number of bytes on the file that store this sequence.
	 * @return The number of bytes on the file that store this sequence.
	 */
	public long sequenceBytes() {
		return sequenceBytes;
	}

	/**
	 * <p>Get a sequence name from this Fasta record. We consider the sequence name to be
	 * the first word in the sequence header, the one preceding the first space.</p>
	 * @return The name of the sequence associated with this header.
	 */
	public String getSequenceName() {
		String description = getDescriptionSB().toString();
		String allHeadTitle = description.trim();
		// Only a plain space splits the name from the description, so tabs stay in the name. After
		// trim the index cannot be 0. Example: "seq1 human chr1" gives "seq1"; a header with no
		// space is all name.
		int indexOfSpace = allHeadTitle.indexOf(' ');
		if(indexOfSpace>0) {
			return allHeadTitle.substring(0, indexOfSpace);
		} else {
			return allHeadTitle;
		}
	}

	/**
	 * <p>Get the description element from this Fasta record. We consider the sequence description to be
	 * the part of the sequence header from the first space until the end.</p>
	 * @return The description of the sequence associated with this header.
	 */
	public String getSequenceDesc() {
		String description = getDescriptionSB().toString();
		String allHeadTitle = description.trim();
		int indexOfSpace = allHeadTitle.indexOf(' ');
		if(indexOfSpace>0) {
			// The leading space is kept: "seq1 human chr1" gives " human chr1", whereas
			// getSeqDescFromDesc trims it to "human chr1".
			return allHeadTitle.substring(indexOfSpace,allHeadTitle.length());
		} else {
			return "";
		}
	}
	
	/**
	 * <p>Get a sequence name from a Fasta header line. We consider the sequence name to be
	 * the first word in the sequence header, the one preceding the first space.</p>
	 * @return The name of the sequence associated with this record line.
	 */
	public static String getSeqNameFromDesc(String description) {
		String allHeadTitle = description.trim();
		int indexOfSpace = allHeadTitle.indexOf(' ');
		if(indexOfSpace>0) {
			return allHeadTitle.substring(0, indexOfSpace);
		} else {
			return allHeadTitle;
		}
	}
	
	/**
	 * <p>Get the description element from a Fasta header line. We consider the sequence description to be
	 * the part of the sequence header after the first space until the end.</p>
	 * @return The description of the sequence associated with this record line.
	 */
	public static String getSeqDescFromDesc(String description) {
		String allHeadTitle = description.trim();
		int indexOfSpace = allHeadTitle.indexOf(' ');
		if(indexOfSpace>0) {
			return allHeadTitle.substring(indexOfSpace,allHeadTitle.length()).trim();
		} else {
			return "";
		}
	}

	/**
	 * <p>Shift the byte offsets on this file record by a specified amount. It is the responsibility of
	 * the method caller to ensure that the new byte offsets point to the right place in the file as
	 * they are stored on disk. This method blindly shifts the byte offsets.</p>
	 * @param shiftOffset
	 */
	public void shiftOffset(long shiftOffset) {
		// All stored offsets move by the same amount, so byte counts and component spans are
		// unchanged. A null componentsByteOffsets has nothing to shift. Only map values change and
		// keys keep their order; the contig provider reads this same map, so it sees the shifted
		// offsets.
		descriptionByteOffset += shiftOffset;
		sequenceByteOffset += shiftOffset;
		if(componentsByteOffsets != null)
		for(Map.Entry<Long, Long> ent : componentsByteOffsets.entrySet()) {
			ent.setValue( ent.getValue()+shiftOffset );
		}
	}

}
