package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.AminoAcid;
import com.calvetro.javabiotoolkit.DNABase;
import com.calvetro.javabiotoolkit.RNABase;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import com.calvetro.javabiotoolkit.text.StringBuilderTrimmer;
import com.calvetro.javabiotoolkit.text.UTF8BufferTrimmer;
import com.calvetro.javabiotoolkit.utils.FASTAFileRecordNaturalOrderComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * FASTA file reader and validating scanner
 */
public class FASTAReader2{
	
	/**
	 * The buffer size is static and public. Changing it affects every reader, including the sample
	 * sizes of the content checks.
	 */
	public static int I_byteBufferSize = 2 * 1024 * 1024; //2MB as default
	private static final NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * 0 keeps insertion order, 1 sorts headers alphabetically, and 2 sorts them in natural
	 * (numeric-aware) order. Only the no-argument parse reads it, from the handler.
	 */
	private int sortMethod = FASTAReader.SORT_NO;
	private long invalidCharacters;
	FASTAFileHandler fileHandler;
	
	
	public FASTAReader2(FASTAFileHandler fileHandler) {
		this.fileHandler=fileHandler;
		this.invalidCharacters=0;
		
	}
	/**
	 * Read the records contained (if any) and return the number of invalid alphabet characters
	 * 
	 * @return the number of invalid alphabet characters
	 * @throws FileNotFoundException if there are issues with the source file
	 * @throws IOException if there are issues with the source file
	 */
	
	public long parse() throws FileNotFoundException, IOException{
		// The charset, line separator format and blank-line rule come from the handler and are
		// fixed for the whole pass.
		Charset fileCharset = fileHandler.getFileCharset();
		LineSeparatorFormat fileLineSeparatorFormat = fileHandler.getFileLineSeparatorFormat();
		boolean ignoreBlankLines = fileHandler.getIgnoreBlankLines();
		File filePath= fileHandler.getFilePath();
		sortMethod = fileHandler.sortMethod;
		/* Temporary record collection, handed to the handler once the whole file is read */
		FastaRecordCollection fastaRecords = new FastaRecordCollection();
		// The channel is closed in the finally block, even on an exception.
		FileChannel inFC = new RandomAccessFile(filePath, "r").getChannel();
		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		/* Every character is counted for the byte offsets */
		long fileByteOffset = 0, cBytes = 0;
		long descriptionByteOffset = 0, descriptionBytes = 0;
		long sequenceByteOffset = 0, sequenceBytes = 0;
		SortedMap<Long, Long> componentsByteOffsets = null;
		boolean lineStart = true, parseDescription = false, parseSequence = false;
		boolean hasParsedRecord = false;
		// Seeding c with '\n' makes the first character of the file count as a line start, so a
		// '>' there opens a record.
		char c = '\n';
		FASTAFileRecord rec;
		FASTAFileRecordNaturalOrderComparator naturalComparator = new FASTAFileRecordNaturalOrderComparator();
		long sequenceLength = 0;
		StringBuilder descLineCache = new StringBuilder();
		/* Parsing a FASTA file requires a single buffered pass on the characters to retrieve byte offsets.
		 * The following loop runs for every character of the file, so performance is critical. */
		try {
			// The count is reset per call, so the result covers only this pass.
			invalidCharacters=0;
			while (inFC.read(bBuffer) != -1) {
				bBuffer.flip();
				/* If the file is encoded in UTF-8 and is not over, we have to make sure that the buffer ends 
				 * with the last byte of a full character, if not adjust the fileChannel position. Other
				 * charsets are byte aligned so there's no such problem. */
				if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0) {
					// This rewinds the channel by the bytes of any partial UTF-8 character at the
					// end of the buffer. The next read then begins on a character boundary, and
					// decode never sees a split character.
					inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
				}
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
				bBuffer.clear();
				while (cBuffer.hasRemaining()) {
					char previousChar = c;
					c = cBuffer.get();
					// Each character's byte width is found by re-encoding it, because offsets are
					// kept in bytes. For example, 'A' adds 1 in UTF-8 and 'é' adds 2.
					cBytes = fileCharset.encode(String.valueOf(c)).limit();
					/* Case chars <'\n\r> : char at beginning of line */
					if (previousChar == '\n' || previousChar == '\r' && c != '\n') { 
						lineStart = true; 
					}
					else { 
						lineStart = false; 
					}
					/* Description line is over, the sequence starts */
					if (lineStart && parseDescription) {
						parseDescription = false;
						parseSequence = true;
						sequenceByteOffset = fileByteOffset;
						/* By this point sequence length should have been reset to 0 */
					}
					/* Cases <(null)\n\r> (...)> : null/\n/\r at beginning of line */
					if (lineStart && (c == '\r' || c == '\n')) { //Blank line
						if (!ignoreBlankLines) { 
							//Stops either from description parsing or sequence parsing
							parseDescription = false;
							parseSequence = false;
						}
					}
					/* Case <(null)\n\r>> */  
					else if (lineStart && c == '>') {
						/* Store the previous record, if any */
						if (hasParsedRecord) {
							// The closing entry maps the full residue count to the byte just past
							// the sequence. The map then holds both the start and end of the last
							// 100000-residue block.
							componentsByteOffsets.put(sequenceLength, sequenceByteOffset + sequenceBytes); 
							
							rec = new FASTAFileRecord(filePath, fileCharset, fileLineSeparatorFormat, 
									descriptionByteOffset, descriptionBytes, sequenceByteOffset, sequenceBytes, 
									componentsByteOffsets, sequenceLength, descLineCache);
							
							if(this.sortMethod == FASTAReader.SORT_NATURAL){
								// Do a binary search using natural comparator
				                int pos = Collections.binarySearch(fastaRecords, rec, naturalComparator);
				                if (pos < 0) {
				                    fastaRecords.add(-pos - 1, rec);  // Use insertion point if not found
				                }
				                else {
				                    // An equal key returns that key's index. The new record goes
				                    // before the existing one with the same key.
				                    fastaRecords.add(pos, rec);  // Insert at the matching position
				                }
							}
							else if (this.sortMethod == FASTAReader.SORT_REGULAR){
				                // Do a binary search using alphabetical comparator
								int pos = Collections.binarySearch(
										fastaRecords, rec, new Comparator<FASTAFileRecord>() {
											
											@Override
											public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
												// The alphabetical order compares the full cached
												// description text, including the leading '>'.
												return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
											}
										});
								if (pos < 0) {
				                    fastaRecords.add(-pos - 1, rec);  // Use insertion point if not found
				                }
				                else {
				                    fastaRecords.add(pos, rec);  // Insert at the matching position
				                }
							}
							else{//if not any of the above cases, just add it by insertion order
								fastaRecords.add(rec);	
							}
							
							// The record keeps a reference to the builder passed in, so a new
							// builder is needed before the next header is appended.
							descLineCache = new StringBuilder(); //reset the cache
						}
						// Counters reset here so each record's offsets and lengths start from its
						// own '>'.
						hasParsedRecord = true;
						descriptionByteOffset = fileByteOffset;
						descriptionBytes = 0;
						sequenceBytes = 0;
						sequenceLength = 0;
						componentsByteOffsets = new TreeMap<Long, Long>();
						parseSequence = false;
						parseDescription = true;
					}
					// The header line, '>' and line separator included, goes into the description
					// bytes and cache.
					if (parseDescription) { 
						descriptionBytes += cBytes; 
						descLineCache.append(c);
					}
					else if (parseSequence){
						sequenceBytes += cBytes;
						// Line separators add to the sequence bytes but not to the residue count.
						if(c == '\n' || c == '\r')
							;
						else { 
							// Only characters accepted by AminoAcid.valueOf count as residues.
							// Everything else is added to invalidCharacters, which parse returns.
							if (AminoAcid.valueOf(c) != null) { /* Valid residue */
								// A checkpoint is stored every 100000 valid residues, mapping
								// residue index to byte offset, e.g. 0, 100000, 200000. Lookups
								// can then seek near a residue without rescanning.
								if (sequenceLength % 100000 == 0) {
									componentsByteOffsets.put(sequenceLength, fileByteOffset); 
								}
								/* Case of valid amino acid */
								sequenceLength++;
							}
							else
								invalidCharacters++;
							}
						}
					// The file offset advances after the character is handled. Offsets stored
					// above therefore point at the current character.
					fileByteOffset += cBytes;						
				} // end inner loop
			} // end outer loop
			/* End of file reached: store the last record, if any */
			if (hasParsedRecord) {
				componentsByteOffsets.put(sequenceLength, sequenceByteOffset + sequenceBytes);
				
				rec = new FASTAFileRecord(filePath, fileCharset, fileLineSeparatorFormat, 
						descriptionByteOffset, descriptionBytes, sequenceByteOffset, sequenceBytes, 
						componentsByteOffsets, sequenceLength, descLineCache);
				
				if(this.sortMethod == FASTAReader.SORT_NATURAL){
					int pos = Collections.binarySearch(fastaRecords, rec, naturalComparator);
					if (pos < 0) {
						fastaRecords.add(-pos - 1, rec);  // Use insertion point if not found
					}
					else {
						fastaRecords.add(pos, rec);  // Insert at the matching position
					}
				}
				else if (this.sortMethod == FASTAReader.SORT_REGULAR){
					int pos = Collections.binarySearch(
							fastaRecords, rec, new Comparator<FASTAFileRecord>() {
								
								@Override
								public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
									return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
								}
							});
					if (pos < 0) {
						fastaRecords.add(-pos - 1, rec);  // Use insertion point if not found
					}
					else {
						fastaRecords.add(pos, rec);  // Insert at the matching position
					}
				}
				else{//if not any of the above cases, just add it by insertion order
					fastaRecords.add(rec);
				}
			}
		}
		
		finally {
			inFC.close();
		}
		fileHandler.fastaRecords = fastaRecords;
		return invalidCharacters;
	}

	/** Read the records contained (if any) and return the number of invalid residues.
	 * Allows progress reporting  and cancellation through IProgressMonitor
	 *
	 * @return the number of invalid alphabet characters found
	 * @throws FileNotFoundException if there are issues with the source file
	 * @throws IOException if there are issues with the source file
	 * @throws OperationCanceledException if cancelled using progressMonitor
	 */
	public long parse(IProgressMonitor progressMonitor) throws FileNotFoundException, IOException, OperationCanceledException {
		// A null monitor is replaced, so the rest of the method can call it unconditionally.
		if (progressMonitor == null) {
			progressMonitor = new NullProgressMonitor();
		}
		Charset fileCharset = fileHandler.getFileCharset();
		LineSeparatorFormat fileLineSeparatorFormat = fileHandler.getFileLineSeparatorFormat();
		boolean ignoreBlankLines = fileHandler.getIgnoreBlankLines();
		File filePath= fileHandler.getFilePath();
		// This overload adds records straight to the handler's collection in file order, ignoring
		// sortMethod.
		FastaRecordCollection fastaRecords =  fileHandler.getFastaRecords();
		progressMonitor.subTask(filePath.getName());
		FileChannel inFC = new RandomAccessFile(filePath, "r").getChannel();
		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		/* Every character is counted for byte and char offsets */
		long fileByteOffset = 0, cBytes = 0;
		long descriptionByteOffset = 0, descriptionBytes = 0;
		long sequenceByteOffset = 0, sequenceBytes = 0;
		SortedMap<Long, Long> componentsByteOffsets = null;
		boolean lineStart = true, parseDescription = false, parseSequence = false;
		boolean hasParsedRecord = false;
		char c = '\n';
		long sequenceLength = 0;
		StringBuilder descLineCache = new StringBuilder();
		try {
			invalidCharacters=0;
			while (inFC.read(bBuffer) != -1) {
				bBuffer.flip();
				/* If the file is encoded in UTF-8 and is not over, we have to make sure that the buffer ends 
				 * with the last byte of a full character, if not adjust the fileChannel position. Other
				 * charsets are byte aligned so there's no such problem. */
				if (fileCharset == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0) {
					inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
				}
				CharBuffer cBuffer = fileCharset.decode(bBuffer);
				bBuffer.clear();
				while (cBuffer.hasRemaining()) {
					char previousChar = c;
					c = cBuffer.get();
					cBytes = fileCharset.encode(String.valueOf(c)).limit();
					/* Case chars <'\n\r> : char at beginning of line */
					if (previousChar == '\n' || previousChar == '\r' && c != '\n') {
						lineStart = true;
					}
					else {
						lineStart = false;
					}
					/* Description line is over, the sequence starts */
					if (lineStart && parseDescription) {
						parseDescription = false;
						parseSequence = true;
						sequenceByteOffset = fileByteOffset;
						/* By this point sequence length should have been reset to 0 */
					}
					/* Cases <(null)\n\r> (...)> : null/\n/\r at beginning of line */
					if (lineStart && (c == '\r' || c == '\n')) { //Blank line
						if (!ignoreBlankLines) {
							//Stops either from description parsing or sequence parsing
							parseDescription = false;
							parseSequence = false;
						}
					}
					/* Case <(null)\n\r>> */
					else if (lineStart && c == '>') {
						/* Store the previous record, if any */
						if (hasParsedRecord) {
							componentsByteOffsets.put(sequenceLength, sequenceByteOffset + sequenceBytes);
							fastaRecords.add(new FASTAFileRecord(filePath, fileCharset, fileLineSeparatorFormat,
									descriptionByteOffset, descriptionBytes, sequenceByteOffset, sequenceBytes, 
									componentsByteOffsets, sequenceLength, descLineCache));
							// Progress text is refreshed every 1000 records to limit UI updates.
							if (fastaRecords.size() % 1000 == 0) {
								progressMonitor.subTask("FASTA records found: " + numberFormat.format(fastaRecords.size()));
							}
						}
						hasParsedRecord = true;
						descriptionByteOffset = fileByteOffset;
						descriptionBytes = 0;
						sequenceBytes = 0;
						componentsByteOffsets = new TreeMap<>();
						sequenceLength = 0;
						parseSequence = false;
						parseDescription = true;
						// The cache is renewed at every header here, including the first.
						descLineCache = new StringBuilder();
					}
					if (parseDescription) {
						descriptionBytes += cBytes;
						descLineCache.append(c);
					}
					else if (parseSequence) 	{
						sequenceBytes += cBytes;
						if(c == '\n' || c == '\r') {
							;
						}
						else {
							if (AminoAcid.valueOf(c) != null) { /* Valid residue */
								if (sequenceLength % 100000 == 0) {
									componentsByteOffsets.put(sequenceLength, fileByteOffset);
								}
								/* Case of valid amino acid */
								sequenceLength++;
							}
							else
								invalidCharacters++;
						}
					}
					fileByteOffset += cBytes;
					// Cancellation is checked once per character. A cancel leaves records already
					// added in the handler's collection, and the channel is still closed by
					// finally.
					if (progressMonitor.isCanceled()) {
						throw new OperationCanceledException();
					}
				} // end inner loop
				// Progress is reported in buffer-capacity units per read, not in bytes actually
				// read.
				progressMonitor.worked(bBuffer.capacity());// one buffer parsed
			} // end outer loop
			/* End of file reached: store the last record, if any */
			if (hasParsedRecord) {
				componentsByteOffsets.put(sequenceLength, sequenceByteOffset + sequenceBytes);
				fastaRecords.add(new FASTAFileRecord(filePath, fileCharset, fileLineSeparatorFormat,
						descriptionByteOffset, descriptionBytes, sequenceByteOffset, sequenceBytes, 
						componentsByteOffsets, sequenceLength, descLineCache));
				progressMonitor.subTask("Number of sequences found: " + fastaRecords.size());
			}
		}
		finally {
			inFC.close();
		}
		return invalidCharacters;
	}

	/** 
	 * Read from the file channel the bytes between each pair of offsets in {@code byteRanges}
	 * ({@code byteRanges.get(i)} to {@code byteRanges.get(i + 1)} for every even {@code i})
	 * and put them into the given buffer.
	 * 
	 * @param bBuffer a correctly sized empty buffer to read into
	 * @param byteRanges A List of even size containing offset positions to read bytes from. e.g.
	 * (1st pair to read) start offset, end offset, (2nd pair to read) start offset, end offset... 
	 * @throws FileNotFoundException if incorrect file is provided
	 * @throws IOException
	 */
	private void readByteRanges(ByteBuffer bBuffer, List<Long> byteRanges) throws FileNotFoundException, IOException {
		if (byteRanges.size() % 2 != 0) {
			throw new IllegalArgumentException("Size of ranges list is odd");
		}
		long nBytesTotal = 0;
		// This check covers every neighbouring pair, so the whole list must be non-decreasing,
		// including between ranges. For [10, 20, 30, 35], 15 bytes are read.
		for (int i = 0; i < byteRanges.size() - 1; i++) {
			if (byteRanges.get(i) > byteRanges.get(i + 1)) {
				throw new IllegalArgumentException("Ranges not valid at " + i);
			}
			if (i % 2 == 0) {
				nBytesTotal += byteRanges.get(i + 1) - byteRanges.get(i);
			}
		}
		// The total must fit the buffer, or the put calls below would overflow it.
		if (nBytesTotal > bBuffer.capacity()) {
			throw new IllegalArgumentException(nBytesTotal + ": the number "
					+ "of bytes to read exceeds the buffer size " + bBuffer.capacity());
		}
		FileChannel inFC = new RandomAccessFile(fileHandler.getFilePath(), "r").getChannel();
		try {
			for (int i = 0; i < byteRanges.size() - 1; i += 2) {
				// A temporary buffer sized to the range limits the read to exactly that range.
				ByteBuffer middleBuffer = ByteBuffer.allocate((int) (byteRanges.get(i + 1) - byteRanges.get(i)));
				middleBuffer.clear();
				inFC.position(byteRanges.get(i));
				inFC.read(middleBuffer);
				middleBuffer.flip();
				bBuffer.put(middleBuffer);
			}
		} finally {
			inFC.close();
		}
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a DNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * number of read bytes matches nBytes.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized.
	 *	 
	 * @param nBytes the number of bytes of sequence data to be read for checking. Must be within
	 * the range of {@code 0 <= nBytes <= getTotalSequenceBytes()}
	 * @param threshold desired ratio of DNABase.isDNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @param includeN if {@true}, will include the ambiguous DNA base N defined in {@link DNABase#N} 
	 * as valid nucleotide
	 * @param includeAmbiguous if {@true}, will include ambiguous bases defined as {@link DNABase#isAmbiguous()} 
	 * @param includeGaps if {@true}, will include {@link DNABase#GAP}
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private boolean isDnaFile(long nBytes, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) 
			throws IllegalArgumentException, FileNotFoundException, IOException {
		if (nBytes < 0 || nBytes > fileHandler.getTotalSequenceBytes()) {
			throw new IllegalArgumentException(nBytes + ": the number of read bytes must be between 0 and file size");
		}
		// Read random chunks of data until the read bytes equal nBytes.
		// Keep track of the amount of recognized characters
		int bytesPerChar = (int) fileHandler.getFileCharset().newEncoder().averageBytesPerChar();
		// Align nBytes to the charset's character width
		while (nBytes % bytesPerChar != 0) {
			nBytes++;
		}
		// readLimit bounds the random start, so a sample of nBytes can still fit inside the
		// sequence data.
		long readLimit = fileHandler.countSequenceBytesBackwards(nBytes);
		Random randomizer = new Random();
		int matchingChars = 0;
		int nonMatchingChars = 0;
		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		// Unambiguous bases are always accepted. The flags only widen the set.
		List<DNABase> goodBases = new ArrayList<DNABase>(Arrays.asList(DNABase.N.expandToUnambiguous()));
		if (includeN) {
			goodBases.add(DNABase.N);
		}
		if (includeAmbiguous) {
			goodBases.add(DNABase.B);
			goodBases.add(DNABase.C);
			goodBases.add(DNABase.D);
			goodBases.add(DNABase.H);
			goodBases.add(DNABase.K);
			goodBases.add(DNABase.M);
			goodBases.add(DNABase.R);
			goodBases.add(DNABase.S);
			goodBases.add(DNABase.V);
			goodBases.add(DNABase.W);
			goodBases.add(DNABase.Y);
		}
		if (includeGaps) {
			goodBases.add(DNABase.GAP);
		}
		// Full buffers are sampled while more than one buffer remains, and the remainder is
		// sampled once below. For example, 5 MB with a 2 MB buffer gives two 2 MB samples and then
		// 1 MB.
		for (; nBytes > I_byteBufferSize; nBytes -= I_byteBufferSize) {
			bBuffer.clear();
			// The random fraction of readLimit is rounded down to a character boundary so decoding
			// starts on a whole character.
			long randomSafeByte = (long)(Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readLimit);
			while (randomSafeByte % bytesPerChar != 0) {
				randomSafeByte--;
			}
			// The handler turns a sequence-relative offset and length into file byte ranges, which
			// can skip header lines.
			readByteRanges(bBuffer, fileHandler.getSequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = fileHandler.getFileCharset().decode(bBuffer);
			while (cBuffer.hasRemaining()) {
				char c = cBuffer.get();
				if (goodBases.contains(DNABase.valueOf(c)) || c == '\n' || c == '\r') {
					matchingChars++;
				}
				else {
					nonMatchingChars++;
				}
			}
		}
		// Read the remaining bytes
		bBuffer.clear();
		long randomSafeByte = (long)(Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readLimit);
		while (randomSafeByte % bytesPerChar != 0) {
			randomSafeByte--;
		}
		readByteRanges(bBuffer, fileHandler.getSequenceByteRanges(randomSafeByte, (int) nBytes));
		bBuffer.flip();
		CharBuffer cBuffer = fileHandler.getFileCharset().decode(bBuffer);
		while (cBuffer.hasRemaining()) {
			char c = cBuffer.get();
			if (goodBases.contains(DNABase.valueOf(c)) || c == '\n' || c == '\r') {
				matchingChars++;
			}
			else {
				nonMatchingChars++;
			}
		}
		// With no characters read, the ratio is NaN and the comparison yields false.
		if ((double) matchingChars / (matchingChars + nonMatchingChars) >= threshold) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a RNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * number of read bytes matches nBytes.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized.
	 *	 
	 * @param nBytes the number of bytes of sequence data to be read for checking. Must be within
	 * the range of {@code 0 <= nBytes <= getTotalSequenceBytes()}
	 * @param threshold desired ratio of RNABase.isRNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @param includeN if {@true}, will include the ambiguous RNA base N defined in {@link RNABase#N} 
	 * as valid nucleotide
	 * @param includeAmbiguous if {@true}, will include ambiguous bases defined as {@link RNABase#isAmbiguous()} 
	 * @param includeGaps if {@true}, will include {@link RNABase#GAP}
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private boolean isRnaFile(long nBytes, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) 
			throws IllegalArgumentException, FileNotFoundException, IOException {
		if (nBytes < 0 || nBytes > fileHandler.getTotalSequenceBytes()) {
			throw new IllegalArgumentException(nBytes + ": the number of read bytes must be between 0 and file size");
		}
		// Read random chunks of data until the read bytes equal nBytes.
		// Keep track of the amount of recognized characters
		int bytesPerChar = (int) fileHandler.getFileCharset().newEncoder().averageBytesPerChar();
		// Align nBytes to the charset's character width
		while (nBytes % bytesPerChar != 0) {
			nBytes++;
		}
		long readableLimit = fileHandler.countSequenceBytesBackwards(nBytes);
		Random randomizer = new Random();
		int matchingChars = 0;
		int nonMatchingChars = 0;
		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		// As in isDnaFile, unambiguous bases are always accepted and the flags add the rest.
		List<RNABase> goodBases = new ArrayList<RNABase>(Arrays.asList(RNABase.N.expandToUnambiguous()));
		if (includeN) {
			goodBases.add(RNABase.N);
		}
		if (includeAmbiguous) {
			goodBases.add(RNABase.B);
			goodBases.add(RNABase.C);
			goodBases.add(RNABase.D);
			goodBases.add(RNABase.H);
			goodBases.add(RNABase.K);
			goodBases.add(RNABase.M);
			goodBases.add(RNABase.R);
			goodBases.add(RNABase.S);
			goodBases.add(RNABase.V);
			goodBases.add(RNABase.W);
			goodBases.add(RNABase.Y);
		}
		if (includeGaps) {
			goodBases.add(RNABase.GAP);
		}
		for (; nBytes > I_byteBufferSize; nBytes -= I_byteBufferSize) {
			bBuffer.clear();
			long randomSafeByte = (long)(Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
			while (randomSafeByte % bytesPerChar != 0) {
				randomSafeByte--;
			}
			readByteRanges(bBuffer, fileHandler.getSequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = fileHandler.getFileCharset().decode(bBuffer);
			while (cBuffer.hasRemaining()) {
				char c = cBuffer.get();
				if (goodBases.contains(RNABase.valueOf(c)) || c == '\n' || c == '\r') {
					matchingChars++;
				}
				else {
					nonMatchingChars++;
				}
			}
		}
		// Read the remaining bytes
		bBuffer.clear();
		long randomSafeByte = (long)(Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
		while (randomSafeByte % bytesPerChar != 0) {
			randomSafeByte--;
		}
		readByteRanges(bBuffer, fileHandler.getSequenceByteRanges(randomSafeByte, (int) nBytes));
		bBuffer.flip();
		CharBuffer cBuffer = fileHandler.getFileCharset().decode(bBuffer);
		while (cBuffer.hasRemaining()) {
			char c = cBuffer.get();
			if (goodBases.contains(RNABase.valueOf(c)) || c == '\n' || c == '\r') {
				matchingChars++;
			}
			else {
				nonMatchingChars++;
			}
		}
		if ((double) matchingChars / (matchingChars + nonMatchingChars) >= threshold) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a Protein file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * number of read bytes matches nBytes.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized.<br>
	 * 
	 * @param nBytes the number of bytes of sequence data to be read for checking. Must be within
	 * the range of {@code 0 <= nBytes <= getTotalSequenceBytes()}
	 * @param threshold desired ratio of AminoAcid.isAmino() values divided by the total number of characters (between 0.0 and 1.0)
	 * @param includeX if {@true}, will include the ambiguous amino acid X defined in {@link AminoAcid#X} 
	 * as valid amino acid
	 * @param includeAmbiguous if {@true}, will include ambiguous bases defined as {@link AminoAcid#isAmbiguous()} 
	 * @param includeGaps if {@true}, will include {@link AminoAcid#GAP}
	 * @param includeStops if {@true}, will include {@link AminoAcid#$}
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private boolean isProteinFile(long nBytes, double threshold, boolean includeX, boolean includeAmbiguous, boolean includeGaps, boolean includeStops) 
			throws IllegalArgumentException, FileNotFoundException, IOException {
		if (nBytes < 0 || nBytes > fileHandler.getTotalSequenceBytes()) {
			throw new IllegalArgumentException(nBytes + ": the number of read bytes must be between 0 and file size");
		}
		// Read random chunks of data until the read bytes equal nBytes.
		// Keep track of the amount of recognized characters
		int bytesPerChar = (int) fileHandler.getFileCharset().newEncoder().averageBytesPerChar();
		// Align nBytes to the charset's character width
		while (nBytes % bytesPerChar != 0) {
			nBytes++;
		}
		long readableLimit = fileHandler.countSequenceBytesBackwards(nBytes);
		Random randomizer = new Random();
		int matchingChars = 0;
		int nonMatchingChars = 0;
		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		// The accepted set follows the flags and serves every chunk, the remainder included.
		List<AminoAcid> goodAminos = new ArrayList<AminoAcid>(Arrays.asList(AminoAcid.X.expandToUnambiguous()));
		if (includeX) {
			goodAminos.add(AminoAcid.X);
		}
		if (includeAmbiguous) {
			goodAminos.add(AminoAcid.B);
			goodAminos.add(AminoAcid.Z);
			goodAminos.add(AminoAcid.J);
		}
		if (includeGaps) {
			goodAminos.add(AminoAcid.GAP);
		}
		if (includeStops) {
			goodAminos.add(AminoAcid.$);
		}
		for (; nBytes > I_byteBufferSize; nBytes -= I_byteBufferSize) {
			bBuffer.clear();
			long randomSafeByte = (long)(Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
			while (randomSafeByte % bytesPerChar != 0) {
				randomSafeByte--;
			}
			readByteRanges(bBuffer, fileHandler.getSequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = fileHandler.getFileCharset().decode(bBuffer);
			while (cBuffer.hasRemaining()) {
				char c = cBuffer.get();
				if (goodAminos.contains(AminoAcid.valueOf(c)) || c == '\n' || c == '\r') {
					matchingChars++;
				}
				else {
					nonMatchingChars++;
				}
			}
		}
		// Read the remaining bytes
		bBuffer.clear();
		long randomSafeByte = (long)(Math.abs(randomizer.nextLong()) / (double) Long.MAX_VALUE * readableLimit);
		while (randomSafeByte % bytesPerChar != 0) {
			randomSafeByte--;
		}
		readByteRanges(bBuffer, fileHandler.getSequenceByteRanges(randomSafeByte, (int) nBytes));
		bBuffer.flip();
		CharBuffer cBuffer = fileHandler.getFileCharset().decode(bBuffer);
		while (cBuffer.hasRemaining()) {
			char c = cBuffer.get();
			if (goodAminos.contains(AminoAcid.valueOf(c)) || c == '\n' || c == '\r') {
				matchingChars++;
			}
			else {
				nonMatchingChars++;
			}
		}
		if ((double) matchingChars / (matchingChars + nonMatchingChars) >= threshold) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a DNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * the contentsRatio of the file is reached.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized.
	 * 	 
	 * @param contentsRatio the proportion of the file to be read for checking. 
	 * can be a value between 0.0 and 1.0
	 * @param threshold desired ratio of DNABase.isDNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @param includeN if {@true}, will include the ambiguous DNA base N defined in {@link DNABase#N} 
	 * as valid nucleotide
	 * @param includeAmbiguous if {@true}, will include ambiguous bases defined as {@link DNABase#isAmbiguous()} 
	 * @param includeGaps if {@true}, will include {@link DNABase#GAP}
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isDnaFile(double contentsRatio, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) 
			throws IllegalArgumentException, FileNotFoundException, IOException {
		if (contentsRatio < 0 || contentsRatio > 1) {
			throw new IllegalArgumentException(contentsRatio + ": the proportion of the file to be read must be a value between 0.0 and 1.0");
		}
		// The ratio is applied to the sequence bytes only, not the file size. For example, 0.5 of
		// 1000 sequence bytes gives 500.
		long nBytes = (long) (fileHandler.getTotalSequenceBytes() * contentsRatio);
		return isDnaFile(nBytes, threshold, includeN, includeAmbiguous, includeGaps);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a DNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * the contentsRatio of the file is reached.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized. N and ambiguous letters are accepted, gaps are not.
	 *
	 * @param contentsRatio the proportion of the file to be read for checking. 
	 * can be a value between 0.0 and 1.0
	 * @param threshold desired ratio of DNABase.isDNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isDnaFile(double contentsRatio, double threshold) throws IllegalArgumentException, FileNotFoundException, IOException {
		// N and ambiguous bases are accepted here, gaps are not.
		return isDnaFile(contentsRatio, threshold, true, true, false);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a DNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized. All DNA characters, including gaps, are accepted.
	 *
	 * @param threshold desired ratio of DNABase.isDNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isDnaFile(double threshold) throws IllegalArgumentException, FileNotFoundException, IOException {
		long nBytes = fileHandler.getTotalSequenceBytes();
		// Files larger than one buffer are judged from a single buffer-sized random sample.
		// Smaller files are read in full.
		if (nBytes > I_byteBufferSize) {
			return isDnaFile(I_byteBufferSize, threshold, true, true, true);
		}
		if (nBytes > I_byteBufferSize / 512) {
			return isDnaFile(nBytes, threshold, true,true, true);
		}
		return isDnaFile(nBytes, threshold, true, true, true);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a DNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to 95%. Line separator 
	 * characters are always recognized.
	 *
	 * @return {@code true} if number of recognized characters equals or is above 95%
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isDnaFile() throws IllegalArgumentException, FileNotFoundException, IOException {
		// 95% of the sampled characters must be recognised.
		return isDnaFile(0.95);
	}	

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a RNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * the contentsRatio of the file is reached.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized. 
	 * 
	 * @param contentsRatio the proportion of the file to be read for checking. 
	 * can be a value between 0.0 and 1.0
	 * @param threshold desired ratio of RNABase.isRNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @param includeN if {@true}, will include the ambiguous RNA base N defined in {@link RNABase#N} 
	 * as valid nucleotide
	 * @param includeAmbiguous if {@true}, will include ambiguous bases defined as {@link RNABase#isAmbiguous()} 
	 * @param includeGaps if {@true}, will include {@link RNABase#GAP}
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isRnaFile(double contentsRatio, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) 
			throws IllegalArgumentException, FileNotFoundException, IOException {
		if (contentsRatio < 0 || contentsRatio > 1) {
			throw new IllegalArgumentException(contentsRatio + ": the proportion of the file to be read must be a value between 0.0 and 1.0");
		}
		long nBytes = (long) (fileHandler.getTotalSequenceBytes() * contentsRatio);
		return isRnaFile(nBytes, threshold, includeN, includeAmbiguous, includeGaps);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a RNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * the contentsRatio of the file is reached.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized. N is accepted, ambiguous letters and gaps are not.
	 * 
	 * @param contentsRatio the proportion of the file to be read for checking. 
	 * can be a value between 0.0 and 1.0
	 * @param threshold desired ratio of RNABase.isRNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isRnaFile(double contentsRatio, double threshold) throws IllegalArgumentException, FileNotFoundException, IOException {
		// Only N is added to the unambiguous bases here.
		return isRnaFile(contentsRatio, threshold, true, false, false);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a RNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized.
	 *
	 * @param threshold desired ratio of RNABase.isRNA() values divided by the total number of characters (between 0.0 and 1.0)
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isRnaFile(double threshold) throws IllegalArgumentException, FileNotFoundException, IOException {
		long nBytes = fileHandler.getTotalSequenceBytes();
		if (nBytes > I_byteBufferSize) {
			return isRnaFile(I_byteBufferSize, threshold, true, false, false);
		}
		if (nBytes > I_byteBufferSize / 512) {
			return isRnaFile(nBytes, threshold, true, false, false);
		}
		// Only sequences of at most I_byteBufferSize / 512 bytes (4096 with the 2 MB default) also
		// accept ambiguous bases and gaps.
		return isRnaFile(nBytes, threshold, true, true, true);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a RNA file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to 95%. Line separator 
	 * characters are always recognized.
	 *
	 * @return {@code true} if number of recognized characters equals or is above 95%
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isRnaFile() throws IllegalArgumentException, FileNotFoundException, IOException {
		// 95% of the sampled characters must be recognised.
		return isRnaFile(0.95);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a Protein file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * the contentsRatio of the file is reached.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized.
	 * 
	 * @param contentsRatio the proportion of the file to be read for checking. 
	 * can be a value between 0.0 and 1.0
	 * @param threshold desired ratio of AminoAcid.isAmino() values divided by the total number of characters (between 0.0 and 1.0)
	 * @param includeX if {@true}, will include the ambiguous AminoAcid X defined in {@link AminoAcid#X} 
	 * as valid amino acid
	 * @param includeAmbiguous if {@true}, will include ambiguous bases defined as {@link AminoAcid#isAmbiguous()} 
	 * @param includeGaps if {@true}, will include {@link AminoAcid#GAP}
	 * @param includeStops if {@true}, will include {@link AminoAcid#$}
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isProteinFile(double contentsRatio, double threshold, boolean includeX, boolean includeAmbiguous, boolean includeGaps, boolean includeStops) 
			throws IllegalArgumentException, FileNotFoundException, IOException {
		if (contentsRatio < 0 || contentsRatio > 1) {
			throw new IllegalArgumentException(contentsRatio + ": the proportion of the file to be read must be a value between 0.0 and 1.0");
		}
		long nBytes = (long) (fileHandler.getTotalSequenceBytes() * contentsRatio);
		return isProteinFile(nBytes, threshold, includeX, includeAmbiguous, includeGaps, includeStops);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a Protein file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters until 
	 * the contentsRatio of the file is reached.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized. X, gaps and stops are accepted, other ambiguous
	 * letters are not.
	 * 
	 * @param contentsRatio the proportion of the file to be read for checking. 
	 * can be a value between 0.0 and 1.0
	 * @param threshold desired ratio of AminoAcid.isProtein() values divided by the total number of characters (between 0.0 and 1.0)
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isProteinFile(double contentsRatio, double threshold) throws IllegalArgumentException, FileNotFoundException, IOException {
		// X, gaps and stops are accepted, other ambiguous letters are not.
		return isProteinFile(contentsRatio, threshold, true, false, true, true);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a Protein file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to the threshold. Line separator 
	 * characters are always recognized.
	 *
	 * @param threshold desired ratio of AminoAcid.isAmino() values divided by the total number of characters (between 0.0 and 1.0)
	 * @return {@code true} if number of recognized characters equals or is above the desired threshold
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isProteinFile(double threshold) throws IllegalArgumentException, FileNotFoundException, IOException {
		long nBytes = fileHandler.getTotalSequenceBytes();
		if (nBytes > I_byteBufferSize) {
			return isProteinFile(I_byteBufferSize, threshold, true, false, true, true);
		}
		if (nBytes > I_byteBufferSize / 512) {
			return isProteinFile(nBytes, threshold, true, false, true, true);
		}
		// As with RNA, ambiguous letters are accepted only for sequences of at most 4096 bytes
		// with the default buffer.
		return isProteinFile(nBytes, threshold, true, true, true, true);
	}

	/**
	 * Check if the file has content that is predominantly consistent
	 * with a Protein file. Sequence data is sampled at random offsets of the file
	 * and counted according to defined valid characters.<br>
	 * To match, the number of recognized characters divided by the total number of read 
	 * characters must be equal or greater to 95%. Line separator 
	 * characters are always recognized.
	 *
	 * @return {@code true} if number of recognized characters equals or is above 95%
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean isProteinFile() throws IllegalArgumentException, FileNotFoundException, IOException {
		// 95% of the sampled characters must be recognised.
		return isProteinFile(0.95);
	}

	/**
	 * Load the file description line into {@link FASTAFileRecord#headerLineSB} for the records that 
	 * have not loaded it yet, or for all records if {@code force} is set.
	 * 
	 * @param force if {@code true}, will always obtain the description from the file again
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void loadDescriptionsIntoRecords(boolean force) throws FileNotFoundException, IOException {
		List<FASTAFileRecord> fastaRecords = fileHandler.getFastaRecords();
		File filePath = fileHandler.getFilePath();
		FileChannel inFC = new FileInputStream(filePath).getChannel();
		ByteBuffer bBuffer = ByteBuffer.allocate(I_byteBufferSize);
		try {
			for (FASTAFileRecord fastaRecord : fastaRecords) {
				// Records that already hold a header are skipped unless force is set.
				if (!(force) && fastaRecord.headerLineSB != null) {
					continue;
				}
				long fileByteOffset = fastaRecord.descriptionByteOffset;
				long cBytes = 0;
				StringBuilder descriptionSB = new StringBuilder();
				// Each record is read with its own positioned read from its description offset.
				inFC.position(fastaRecord.descriptionByteOffset);
				// A single buffer is read per record, so only description bytes within that buffer
				// are collected.
				if (!(inFC.read(bBuffer) == -1) && fileByteOffset < (fastaRecord.descriptionByteOffset + fastaRecord.descriptionBytes)) {
					bBuffer.flip();
					if (fileHandler.getFileCharset() == Charset.forName("UTF-8") && inFC.size() - inFC.position() > 0) {
						inFC.position(inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer));
					}
					CharBuffer cBuffer = fileHandler.getFileCharset().decode(bBuffer);
					// The buffer is cleared before the next record reuses it.
					bBuffer.clear();
					/* Only the description bytes read in a single buffer are used */
					while (cBuffer.hasRemaining() && fileByteOffset < (fastaRecord.descriptionByteOffset + fastaRecord.descriptionBytes)) {
						char c = cBuffer.get();
						cBytes = fileHandler.getFileCharset().encode(String.valueOf(c)).limit();
						descriptionSB.append(c);
						fileByteOffset += cBytes;
					}
				}
				/* Drop the leading '>' of the header line */
				if (descriptionSB.charAt(0) == '>') {
					descriptionSB.deleteCharAt(0);
				}
				// The trailing line separator is removed in the file's own separator format.
				StringBuilderTrimmer.trim(descriptionSB, fileHandler.getFileLineSeparatorFormat());
				fastaRecord.headerLineSB = descriptionSB;
			}
		}
		finally {
			inFC.close();
		}
	}
}
