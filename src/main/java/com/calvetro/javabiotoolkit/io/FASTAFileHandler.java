/*
 * Represents one FASTA file as a collection of records, serves their sequences by index or through
 * a cursor, and rewrites the file. The factories build a handler with an empty
 * FastaRecordCollection, hand it to FASTAReader2 to parse, and then set recordsType from the
 * reader's DNA, RNA or protein test. Each record's sequenceByteOffset and sequenceBytes are
 * flattened into start/end pairs, which the byte helpers use to map file offsets and byte counts
 * onto sequence bytes only, skipping whatever lies between sequences. Both write methods build the
 * new file in a temp file, rename it over the original, and only then replace fastaRecords.
 */
package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.RNASequence;
import com.calvetro.javabiotoolkit.exceptions.FastaWriterMultipleSequenceException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class FASTAFileHandler {

	public enum FastaRecordType {DNA, RNA, PROTEIN, Mixed, Unknown};
	/**
	 * Set only by createFastaFileHandler; stays null when the reader reports none of DNA, RNA or
	 * protein.
	 */
	FastaRecordType recordsType = null;
	private File filePath;
	FastaRecordCollection fastaRecords;
	Charset fileCharset;
	LineSeparatorFormat fileLineSeparatorFormat;
	boolean ignoreBlankLines;
	int sortMethod = FASTAReader.SORT_NO;
	/**
	 * Cursor for the next*Sequence methods: the index of the record they return next, kept between
	 * 0 and the record count, where the count means the end is reached.
	 */
	int position;
	
	/**
	 * Private, so each instance comes from createFastaFileHandler and has been through the
	 * reader's parse before any caller sees it.
	 */
	private FASTAFileHandler(File filePath, Charset fileCharset, LineSeparatorFormat fileLineSeparatorFormat,
			boolean ignoreBlankLines) {
		super();
		this.fileCharset = fileCharset;
		this.fileLineSeparatorFormat = fileLineSeparatorFormat;
		this.ignoreBlankLines = ignoreBlankLines;
		fastaRecords = new FastaRecordCollection();
		this.filePath = filePath;
	}
	
	/**
	 * @return the filePath
	 */
	public File getFilePath() {
		return filePath;
	}

	/**
	 * @return the fileCharset
	 */
	public Charset getFileCharset() {
		return fileCharset;
	}

	/**
	 * @return the fileLineSeparatorFormat
	 */
	public LineSeparatorFormat getFileLineSeparatorFormat() {
		return fileLineSeparatorFormat;
	}

	/**
	 * @return the ignoreBlankLines
	 */
	public boolean getIgnoreBlankLines() {
		return ignoreBlankLines;
	}

	/**
	 * @param sortMethod the sortMethod to set
	 */
	public void setSortMethod(int sortMethod) {
		this.sortMethod = sortMethod;
	}

	/**
	 * Returns the handler's own collection rather than a copy, so changes made through it affect
	 * later lookups, byte-range maths and writes.
	 */
	public FastaRecordCollection getFastaRecords() {
		return fastaRecords;
	}

	/**
	 * @return the recordsType
	 */
	public FastaRecordType getRecordType() {
		return recordsType;
	}

	/**
	 * The first reader test that answers true decides recordsType, checked in DNA, RNA, protein
	 * order; the shorter overloads pass null as the monitor.
	 */
	public static FASTAFileHandler createFastaFileHandler(File filePath, Charset fileCharset,
			LineSeparatorFormat fileLineSeparatorFormat,
			boolean ignoreBlankLines, IProgressMonitor progressMonitor) throws FileNotFoundException, OperationCanceledException, IOException {
		FASTAFileHandler fileHandler = new FASTAFileHandler(filePath, fileCharset,
				fileLineSeparatorFormat, ignoreBlankLines);
		FASTAReader2 reader = new FASTAReader2(fileHandler);
		reader.parse(progressMonitor);
		if (reader.isDnaFile()) {
			fileHandler.recordsType = FastaRecordType.DNA;
		}
		else if (reader.isRnaFile()) {			
			fileHandler.recordsType = FastaRecordType.RNA;
		}
		else if (reader.isProteinFile()) {			
			fileHandler.recordsType = FastaRecordType.PROTEIN;
		}
		return fileHandler;
	}
	
	public static FASTAFileHandler createFastaFileHandler(File filePath, Charset fileCharset,
			LineSeparatorFormat fileLineSeparatorFormat,
			boolean ignoreBlankLines) throws FileNotFoundException, OperationCanceledException, IOException {
		return FASTAFileHandler.createFastaFileHandler(filePath, fileCharset,
				fileLineSeparatorFormat, ignoreBlankLines, null);
	}
	
	/**
	 * Defaults to the system line separator format and to ignoring blank lines.
	 */
	public static FASTAFileHandler createFastaFileHandler(File filePath, Charset fileCharset)
			throws FileNotFoundException, OperationCanceledException, IOException {
		return createFastaFileHandler(filePath, fileCharset, LineSeparatorFormat.SYSTEM_DEFAULT, true, null);
	}
	
	public static FASTAFileHandler createFastaFileHandler(File filePath, Charset fileCharset,
			IProgressMonitor progressMonitor)
			throws FileNotFoundException, OperationCanceledException, IOException {
		return createFastaFileHandler(filePath, fileCharset, LineSeparatorFormat.SYSTEM_DEFAULT, true, progressMonitor);
	}
	
	/**
	 * Like the charset overload but with the platform default charset.
	 */
	public static FASTAFileHandler createFastaFileHandler(File filePath)
			throws FileNotFoundException, OperationCanceledException, IOException {
		return createFastaFileHandler(filePath, Charset.defaultCharset(), LineSeparatorFormat.SYSTEM_DEFAULT, true, null);
	}

	/**
	 * Lays each record out as a start and an exclusive end: records at offset 10 with 50 bytes and
	 * offset 70 with 30 bytes give [10, 60, 70, 100], with starts at even indices.
	 */
	private List<Long> getSequenceByteRanges() {
		List<Long> sequenceRanges = new ArrayList<Long>(2 * fastaRecords.size());
		for (int i = 0; i < fastaRecords.size(); i++) {
			sequenceRanges.add(fastaRecords.get(i).sequenceByteOffset);
			sequenceRanges.add(fastaRecords.get(i).sequenceByteOffset + fastaRecords.get(i).sequenceBytes);
		}
		return sequenceRanges;
	}
	
	long getTotalSequenceBytes() {
		List<Long> byteRanges = getSequenceByteRanges();
		return getTotalSequenceBytes(byteRanges);
	}
	
	/**
	 * Sums end minus start per pair, 80 for [10, 60, 70, 100]; a trailing unpaired value is
	 * ignored by the size - 1 bound.
	 */
	long getTotalSequenceBytes(List<Long> byteRanges) {
		long sequenceByteCount = 0;
		
		for (int i = 0; i < byteRanges.size() - 1; i += 2) {
			sequenceByteCount += (byteRanges.get(i + 1) - byteRanges.get(i));
		}
		return sequenceByteCount;
	}
	
	/**
	 * Returns start/end pairs covering nBytes of sequence bytes from byteOffsetStart on, jumping
	 * over the gaps between records. With ranges [10, 60, 70, 100], start 40 and 30 bytes it
	 * yields [40, 60, 70, 80]. A zero or negative nBytes skips the loop and returns an empty list.
	 */
	List<Long> getSequenceByteRanges(long byteOffsetStart, int nBytes) throws IllegalArgumentException {
		// record separators are not counted
		List<Long> toReadByteRanges = new ArrayList<Long>();
		
		// empty file
		if (fastaRecords.size() == 0) {
			// empty range
			toReadByteRanges.add(0L);
			// An empty collection gives the single pair [0, 0], while the all-empty-ranges case
			// below returns an empty list.
			toReadByteRanges.add(0L);
			return toReadByteRanges;
		}
		
		// The start is checked against the file length, not the sequence bytes, so it may fall
		// between ranges and is snapped below.
		if ((byteOffsetStart < 0) || (byteOffsetStart > filePath.length() - 1)) {
			throw new IllegalArgumentException(byteOffsetStart + ": the " +
					"starting offset must be a value between 0 and (file size - 1)");
		}
		else if (nBytes > getTotalSequenceBytes()) {
			throw new IllegalArgumentException(nBytes + ": the number of " +
					"bytes to read is larger than the file size");
		}
		List<Long> sequenceByteRanges = getSequenceByteRanges();
		
		// only whitespaces
		boolean somethingToRead = false;
		// Records with no sequence bytes give pairs of zero length; if every pair is so, there is
		// nothing to read.
		for (int i = 0; i < sequenceByteRanges.size() - 1; i += 2) {
			if (sequenceByteRanges.get(i + 1) - sequenceByteRanges.get(i) > 0) {
				somethingToRead = true;
				break;
			}
		}
		if (!somethingToRead) {
			// empty range
			return toReadByteRanges;
		}
		
		// Binary search needs the flattened list in ascending order, which holds while records are
		// kept in file order.
		int byteOffsetStartPosition = Collections.binarySearch(sequenceByteRanges, byteOffsetStart);
		if (byteOffsetStartPosition < 0) {
			/* insertion point = (-(return value of binarySearch) - 1)
			   accordingly the range where the offset is located:
			   index = (-(binarySearch(...) + 1))
			   byteOffsetStartPosition is odd -> inside a boundary, step back to the start of that range
			   if even -> out of a boundary, take the closest boundary as the starting one
			*/
			byteOffsetStartPosition = -(byteOffsetStartPosition + 1);
			// An odd insertion point lies inside a range: 40 in [10, 60, 70, 100] gives point 1
			// and steps back to index 0, keeping 40; an even point lies in a gap, so 65 gives
			// point 2 and the start moves to 70.
			if (byteOffsetStartPosition % 2 != 0) {
				byteOffsetStartPosition--;
			}
			else if (byteOffsetStartPosition < sequenceByteRanges.size()) {
				byteOffsetStart = sequenceByteRanges.get(byteOffsetStartPosition);
			}
		}
		else if (byteOffsetStartPosition % 2 != 0) {
			// An exact hit on an odd index is an exclusive end, so 60 moves on to the next range
			// and starts at 70; a hit on a start is used as it is.
			byteOffsetStartPosition++;
			if (byteOffsetStartPosition < sequenceByteRanges.size()) {
				byteOffsetStart = sequenceByteRanges.get(byteOffsetStartPosition);
			}
		}
		// A start at or after the end of the last range leaves nothing to read.
		if (byteOffsetStartPosition >= sequenceByteRanges.size()) {
			return toReadByteRanges;
		}
		
		long currentBlockStartOffset = byteOffsetStart;
		long currentBlockEndOffset = sequenceByteRanges.get(byteOffsetStartPosition + 1);
		while (nBytes > 0) {
			toReadByteRanges.add(currentBlockStartOffset);
			// Strictly less: when nBytes exactly fills the block, the whole-block branch takes it
			// and nBytes drops to 0, ending the loop.
			if ((currentBlockStartOffset + nBytes) < currentBlockEndOffset) {
				// read part of current block and end reading 
				toReadByteRanges.add(currentBlockStartOffset + nBytes);
				break;
			}
			else {
				// read the whole block
				toReadByteRanges.add(currentBlockEndOffset);
				nBytes -= (currentBlockEndOffset - currentBlockStartOffset);
				// After the last block there is nothing more to read.
				if (byteOffsetStartPosition + 2 < sequenceByteRanges.size()) {
					byteOffsetStartPosition = byteOffsetStartPosition + 2;
					currentBlockStartOffset = sequenceByteRanges.get(byteOffsetStartPosition);
					currentBlockEndOffset = sequenceByteRanges.get(byteOffsetStartPosition + 1);
				}
				else {
					// Bytes still owed after the last range are dropped, so the pairs can cover
					// fewer than nBytes when the start is late in the file.
					break;
				}
			}
		}
		
		return toReadByteRanges;
	}
	
	// counting from the end of the file
	long countSequenceBytesBackwards(long byteCount) throws IllegalArgumentException {
		if ((byteCount < 0) || (byteCount > getTotalSequenceBytes())) {
			throw new IllegalArgumentException(byteCount + ": the " +
					"amount of bytes to read must be between 0 and " + getTotalSequenceBytes());
		}
		
		List<Long> byteRanges = getSequenceByteRanges();
		
		int i = byteRanges.size() - 1; 
		if (byteCount == 0) {
			// Zero bytes gives the last byte offset of the file rather than a sequence position.
			return filePath.length() - 1;
		}
		else {
			// Walks pairs from the last, subtracting whole range lengths until the count reaches
			// zero or below; the result is one byte before the first counted byte. With [10, 60,
			// 70, 100] and 40: 40-30=10, 10-50=-40, giving 10+40-1=49, so bytes 50..59 and 70..99
			// make up the 40.
			while (byteCount > 0 && i >= 0) {
				byteCount -= (byteRanges.get(i) - byteRanges.get(i - 1));
				i -= 2;
			}
			return byteRanges.get(i + 1) - byteCount - 1;
		}
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) throws IllegalArgumentException {
		// The record count itself is allowed and means the cursor is past the last record.
		if (position >= 0 && position <= fastaRecords.size()) {
			this.position = position;
		}
		else {
			throw new IllegalArgumentException(position + ": position must "
					+ "be a value between 0 and the number of FASTA records");
		}
	}

	public DNASequence getDnaSequence(int index) throws FileNotFoundException,
			IOException, InvalidSequenceCharacterException,
			SequenceTooLongException {
		// Indices run 0 to size - 1; anything else throws IndexOutOfBoundsException, not the
		// IllegalArgumentException used by setPosition.
		if (index >= 0 && index <= fastaRecords.size() - 1) {
			return fastaRecords.get(index).retrieveDnaSequence(true);
		}
		else {
			throw new IndexOutOfBoundsException(index + ": index must be a"
					+ " positive value smaller than fastaRecords.size()");
		}
	}

	public RNASequence getRnaSequence(int index) throws FileNotFoundException,
			IOException, InvalidSequenceCharacterException,
			SequenceTooLongException {
		if (index >= 0 && index <= fastaRecords.size() - 1) {
			return fastaRecords.get(index).retrieveRnaSequence(true);
		}
		else {
			throw new IndexOutOfBoundsException(index + ": index must be a"
					+ " positive value smaller than fastaRecords.size()");
		}
	}

	public ProteinSequence getProteinSequence(int index)
			throws FileNotFoundException, IOException,
			InvalidSequenceCharacterException {
		if (index >= 0 && index <= fastaRecords.size() - 1) {
			return fastaRecords.get(index).retrieveProteinSequence(true);
		}
		else {
			throw new IndexOutOfBoundsException(index + ": index must be a"
					+ " positive value smaller than fastaRecords.size()");
		}
	}
	
	public DNASequence nextDnaSequence(boolean removeGaps) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException {
		if (position < fastaRecords.size()) {
			// The cursor moves before retrieval, so a record whose retrieval throws is still
			// passed over by the next call.
			position++;
			return fastaRecords.get(position - 1).retrieveDnaSequence(true);
		}
		else {
			// null marks the end; setPosition(0) starts over.
			return null;
		}
	}
	
	public RNASequence nextRnaSequence(boolean removeGaps) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException {
		if (position < fastaRecords.size()) {
			position++;
			return fastaRecords.get(position - 1).retrieveRnaSequence(true);
		}
		else {
			return null;
		}
	}
	
	public ProteinSequence nextProteinSequence() throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException {
		if (position < fastaRecords.size()) {
			position++;
			return fastaRecords.get(position - 1).retrieveProteinSequence(true);
		}
		else {
			return null;
		}
	}

	public BioSequence getSequence(int index) throws FileNotFoundException,
			IOException, InvalidSequenceCharacterException,
			SequenceTooLongException {
		if (index >= 0 && index <= fastaRecords.size() - 1) {
			return fastaRecords.get(index).retrieveBioSequence();
		}
		else {
			throw new IndexOutOfBoundsException(index + ": index must be a"
					+ " positive value smaller than fastaRecords.size()");
		}
	}
	
	public void write(List<String> seqsDescLine, List<BioSequence> seqsToSave, List<FASTAFileRecord> records, IProgressMonitor progressMonitor) throws FileNotFoundException, IOException, SequenceTooLongException, InvalidSequenceCharacterException {
		// Without records, one null per sequence is used, so records.get(i) stays valid for each
		// index.
		if (records == null) {
			records = new ArrayList<FASTAFileRecord>();
			for(BioSequence seq : seqsToSave) {
				records.add(null);
			}
		}
		FastaRecordCollection newFastaRecords = new FastaRecordCollection();
		FASTAFileRecord newRec;
		// The monitor is used without a null check, so callers must pass one.
		progressMonitor.beginTask("Saving file ... ", seqsToSave.size());
		// Created beside the target file; a file path with no parent directory gives null here,
		// and createTempFile then uses the system temp directory.
		File tmpFile = File.createTempFile("tmp.", "", filePath.getParentFile());
		FASTAWriter2 faw = new FASTAWriter2(tmpFile, this);
		try {
			for(int i = 0; i < seqsToSave.size(); i++) {
				BioSequence seq = seqsToSave.get(i);
				// A new sequence is written with its record; a null entry copies the old record
				// under seqsDescLine's line at the same index, so that list must reach every such
				// index.
				if (seq != null) {
					newRec = faw.append(records.get(i), seq, progressMonitor);
				}
				else {
					newRec = faw.copy(seqsDescLine.get(i), records.get(i), progressMonitor);
				}
				newFastaRecords.add(newRec);
			}
		}
		catch (Exception e) {
			// Any failure deletes the partial temp file and rethrows, leaving fastaRecords
			// unchanged.
			tmpFile.delete();
			throw e;
		}
		if (!tmpFile.renameTo(filePath)) {
			tmpFile.delete();
			throw new IOException(tmpFile + " could not replace " + filePath);
		}
		// Swapped in only after the rename succeeds, so the collection is replaced only once the
		// new file is in place.
		fastaRecords = newFastaRecords;
		progressMonitor.done();
	}
	
	/**
	 * Unlike the other write, it never calls done on the monitor.
	 */
	public void write(List<BioSequence> seqsToSave, List<FASTAFileRecord> records,
			IProgressMonitor progressMonitor) throws IOException,
			IllegalArgumentException, SequenceTooLongException,
			InvalidSequenceCharacterException {
		
		if (records == null) {
			records = new ArrayList<FASTAFileRecord>();
			for(BioSequence seq : seqsToSave) {
				records.add(null);
			}
		}
		File tmpFile = File.createTempFile("tmp.", "", filePath.getParentFile());
		FastaRecordCollection newFastaRecords = new FastaRecordCollection();
		FASTAFileRecord rec;
		progressMonitor.beginTask("Saving file ... ", seqsToSave.size());
		FASTAWriter2 faw = new FASTAWriter2(tmpFile, this);
		try {
			for(int i = 0; i < seqsToSave.size(); i++) {
				BioSequence seq = seqsToSave.get(i);
				rec = records.get(i);
				if (seq != null) {
					rec = faw.append(rec, seq, progressMonitor);
				}
				else if (rec != null) {
					// A record without a new sequence is copied as it is.
					rec = faw.copy(rec.getDescriptionSB().toString(), rec, progressMonitor);
				}
				// A slot with neither a sequence nor a record is skipped, so the new collection
				// can hold fewer records than seqsToSave has entries.
				if (rec != null) {
					newFastaRecords.add(rec);
				}
			}
		}
		catch (Exception e) {
			tmpFile.delete();
			throw e;
		}
		if (!tmpFile.renameTo(filePath)) {
			tmpFile.delete();
			throw new IOException(tmpFile + " could not replace " + filePath);
		}
		fastaRecords = newFastaRecords;
	}
	
	public void replace(BioSequence bioSequence, FASTAFileRecord fastaRecord,
			IProgressMonitor progressMonitor) throws IOException,
			IllegalArgumentException, FastaWriterMultipleSequenceException,
			SequenceTooLongException, InvalidSequenceCharacterException { 
		FASTAWriter2 faw = new FASTAWriter2(this);
		// The record is looked up in fastaRecords, so it must be one of this handler's records;
		// the writer's returned record takes its slot.
		fastaRecords.set(fastaRecords.indexOf(fastaRecord), faw.replace(fastaRecord, bioSequence, progressMonitor));
	}
	
}
