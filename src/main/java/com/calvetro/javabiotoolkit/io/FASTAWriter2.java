package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.exceptions.FastaWriterMultipleSequenceException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import com.calvetro.javabiotoolkit.text.NewLineFileEnder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * This class is responsible for appending a sequence to the end of a FASTA
 * file, replacing a sequence record, or copying a record to the end of a file.
 * 
 * @see FASTAWriter
 * @see java.nio.channels.FileChannel
 */

public class FASTAWriter2 {

	/**
	 * Number of sequence characters per line; a line separator is written before every character
	 * whose index is a multiple of this value.
	 */
	int lineWrap = 72;

	FASTAFileHandler fastaFileHandler;
	File filePath;

	/**
	 * Sets the line wrap to use for the file that is being written. Must be
	 * between 0 and 160 inclusive.
	 * 
	 * @param lineWrap
	 *            number of sequence characters per line
	 */
	public void setLineWrap(int lineWrap) {
		// Rejects values outside 0..160. A wrap of 0 writes each sequence on one line.
		if (lineWrap < 0 || lineWrap > FASTAWriter.I_maxWrap) {
			throw new IllegalArgumentException(lineWrap
					+ " illegal wrap value. Must be in the range 0.."
					+ FASTAWriter.I_maxWrap);
		}
		this.lineWrap = lineWrap;
	}

	/**
	 * Specify a new filePath which will be supplied with charset and line ender
	 * characteristics from fastaFileHandler.
	 * 
	 * @param filePath
	 * @param fastaFileHandler
	 * @see FASTAFileHandler
	 * @see java.io.File
	 */
	public FASTAWriter2(File filePath, FASTAFileHandler fastaFileHandler) {
		this.fastaFileHandler = fastaFileHandler;
		this.filePath = filePath;
	}

	/**
	 * Writes to the file of the supplied FASTAFileHandler.
	 * 
	 * @param fastaFileHandler
	 * @see FASTAFileHandler
	 */
	public FASTAWriter2(FASTAFileHandler fastaFileHandler) {
		this.fastaFileHandler = fastaFileHandler;
		this.filePath = fastaFileHandler.getFilePath();
	}

	/**
	 * Appends a record to the end of the file, using the charset and line
	 * separator format of the fastaFileHandler.
	 * 
	 * @param oldRecord
	 * @param bs
	 * @param pm
	 * @return the record describing the appended sequence
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SequenceTooLongException
	 * @throws InvalidSequenceCharacterException
	 */
	public FASTAFileRecord append(FASTAFileRecord oldRecord, BioSequence bs,
			IProgressMonitor pm) throws FileNotFoundException, IOException,
			SequenceTooLongException, InvalidSequenceCharacterException {

		// offset to description
		long fileByteOffset = 0;
		long cBytes = 0;

		long descriptionByteOffset = 0;
		long descriptionBytes = 0;
		long sequenceByteOffset = 0;
		long sequenceBytes = 0;
		long sequenceLength = 0;
		SortedMap<Long, Long> componentsByteOffsets = new TreeMap<Long, Long>();

		Charset fileCharset = fastaFileHandler.getFileCharset();
		LineSeparatorFormat fileLineSeparatorFormat = fastaFileHandler
				.getFileLineSeparatorFormat();

		// Makes the file end with a line separator before appending, so the new '>' line starts on
		// its own line.
		NewLineFileEnder.ensureLastLineNewLine(filePath, fileCharset,
				fileLineSeparatorFormat);

		FileChannel outFC = new RandomAccessFile(filePath, "rw").getChannel();
		FileLock outLock = null;

		try {
			pm.subTask("Appending sequence to file : "
					+ bs.getDescription());
			// Moves to the end of the file, so every byte offset computed below is absolute within
			// the file.
			outFC.position(outFC.size());
			fileByteOffset = outFC.position();
			descriptionByteOffset = fileByteOffset;

			// tryLock returns null when another program holds the lock. Nothing is written then,
			// and the append fails.
			outLock = outFC.tryLock();
			if (outLock != null) {

				// Sized at twice the chunk size because a chunk of sequence characters can also
				// carry one or more line separators.
				CharBuffer cBuffer = CharBuffer
						.allocate(FASTAWriter.I_charBufferSize * 2);

				cBytes = outFC.write(ByteBuffer.wrap(">".getBytes(fileCharset)));
				descriptionBytes += cBytes;
				fileByteOffset += cBytes;

				// write sequence record description
				for (int i = 0; i < bs.getDescription().length(); i += FASTAWriter.I_charBufferSize) {
					for (int j = 0; j < FASTAWriter.I_charBufferSize
							&& i + j < bs.getDescription().length(); j++) {
						cBuffer.put(bs.getDescription().charAt(i + j));
					}
					cBuffer.flip();
					cBytes = outFC.write(fileCharset.encode(cBuffer));
					descriptionBytes += cBytes;
					fileByteOffset += cBytes;
					cBuffer.clear();
				}

				if (pm.isCanceled()) {
					throw new OperationCanceledException();
				}

				// Taken before the first line separator is written; it is moved past that
				// separator when the separator turns out to end the description line.
				sequenceByteOffset = outFC.position();

				for (int i = 0; i < bs.getLength(); i += FASTAWriter.I_charBufferSize) {
					for (int j = 0; j < FASTAWriter.I_charBufferSize
							&& i + j < bs.getLength(); j++) {
						cBytes = 0;
						// write a line ending
						if (lineWrap == 0 ? i + j == 0 : (i + j) % lineWrap == 0) {
							cBuffer.put(fileLineSeparatorFormat.lineSeparator());
							cBytes += fileLineSeparatorFormat.lineSeparator()
									.length();
							if (i + j == 0) { // the first line separator ends
												// the description line
								descriptionBytes += cBytes;
								sequenceByteOffset += cBytes;
								fileByteOffset += cBytes;
								// The leading separator is counted in the description, not the
								// sequence, so it is subtracted here. fileByteOffset has already
								// been advanced by it.
								cBytes -= fileLineSeparatorFormat
										.lineSeparator().length(); // avoid
																	// counting
																	// the line
																	// separator
																	// twice
							}
						}
						cBuffer.put(bs.get(i + j).getUpperCaseChar());
						cBytes += 1;
						// Records a checkpoint every 100000 residues, mapping residue index to a
						// byte offset. Index 0 maps to the position just after the first
						// separator. These offsets count chars rather than encoded bytes, so they
						// hold only for single-byte charsets.
						if (sequenceLength % 100000L == 0) {
							componentsByteOffsets
									.put(sequenceLength, fileByteOffset);
						}
						sequenceLength++;
						fileByteOffset += cBytes;
					}
					cBuffer.flip();
					// sequenceBytes counts the encoded bytes actually written, including the
					// separators inside the sequence.
					cBytes = outFC.write(fileCharset.encode(cBuffer));
					sequenceBytes += cBytes;
					cBuffer.clear();
				}

				// always end with an end of line character
				cBuffer.put(fileLineSeparatorFormat.lineSeparator());
				// The trailing separator is written here but counted in neither descriptionBytes
				// nor sequenceBytes.
				cBytes = outFC.write(fileCharset
						.encode(fileLineSeparatorFormat.lineSeparator()));

				fileByteOffset += cBytes;

				if (pm.isCanceled()) {
					throw new OperationCanceledException();
				}
			}
			else {
				throw new IOException(filePath + " is locked by another program");
			}

			// Reports one unit of work for the appended record.
			pm.worked(1);

		} finally {
			// Releases the lock before the channel is closed. Closing the channel also closes the
			// lock.
			if (outLock != null) {
				outLock.release();
			}
			outFC.close();
		}

		// build the record describing the written sequence
		componentsByteOffsets.put(sequenceLength, sequenceByteOffset
				+ sequenceBytes);
		// The record is built with zeros and then filled in field by field, because the offsets
		// are only known after writing.
		FASTAFileRecord newRecord = new FASTAFileRecord(
				fastaFileHandler.getFilePath(),
				fastaFileHandler.getFileCharset(),
				fastaFileHandler.getFileLineSeparatorFormat(), 0, 0, 0, 0,
				new TreeMap<Long, Long>(), 0);
		newRecord.descriptionByteOffset = descriptionByteOffset;
		newRecord.descriptionBytes = descriptionBytes;
		newRecord.sequenceByteOffset = sequenceByteOffset;
		newRecord.sequenceBytes = sequenceBytes;
		newRecord.componentsByteOffsets.clear();
		newRecord.componentsByteOffsets.putAll(componentsByteOffsets);
		newRecord.sequenceLength = sequenceLength;

		newRecord.headerLineSB = new StringBuilder();
		newRecord.headerLineSB.append(bs.getDescription());

		return newRecord;

	}

	/**
	 * Replaces oldRecord in the file with the sequence bs.
	 * 
	 * @param oldRecord
	 * @param bs
	 * @param pm
	 * @return the record describing the written sequence
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws FastaWriterMultipleSequenceException
	 * @throws SequenceTooLongException
	 * @throws InvalidSequenceCharacterException
	 */
	public FASTAFileRecord replace(FASTAFileRecord oldRecord, BioSequence bs,
			IProgressMonitor pm) throws FileNotFoundException, IOException,
			FastaWriterMultipleSequenceException, SequenceTooLongException,
			InvalidSequenceCharacterException {

		File filePath = fastaFileHandler.getFilePath();
		Charset fileCharset = fastaFileHandler.getFileCharset();
		LineSeparatorFormat fileLineSeparatorFormat = fastaFileHandler
				.getFileLineSeparatorFormat();

		pm.subTask("Locating sequence...");
		// Looks up the record by the sequence's original description, not its current one.
		List<FASTAFileRecord> results = fastaFileHandler.getFastaRecords()
				.findRecords(bs.getOrginalDescription());

		// no record with the original description, so append instead
		if (results.size() == 0) {
			// With no match the sequence is appended, and oldRecord is not used at all.
			return append(oldRecord, bs, pm);
		}

		FileChannel originalFC = null, tempFC = null;

		FileLock originalLock = null, tempLock = null;

		// offset to description
		long fileByteOffset = 0;
		long cBytes = 0;
		long descriptionByteOffset = 0;
		long descriptionBytes = 0;
		long sequenceByteOffset = 0;
		long sequenceBytes = 0;
		long sequenceLength = 0;
		SortedMap<Long, Long> componentsByteOffsets = new TreeMap<Long, Long>();
		File tempFilePath = null;

		try {

			int oldRecordIndex = fastaFileHandler.getFastaRecords().indexOf(
					oldRecord);
			// The old record spans from its own offset to the next record's offset, or to end of
			// file when it is the last record. This relies on the collection being ordered by
			// offset.
			long oldRecordStartByte = oldRecord.offset();
			long oldRecordEndByte = filePath.length();
			if (oldRecordIndex < fastaFileHandler.getFastaRecords().size() - 1) {
				oldRecordEndByte = fastaFileHandler.getFastaRecords().get(
						oldRecordIndex + 1).offset();
			}

			// temp storage during move of sequences
			tempFilePath = File.createTempFile("time.", null);

			originalFC = new RandomAccessFile(filePath, "rw").getChannel();

			// open the temp file
			tempFC = new RandomAccessFile(tempFilePath, "rw").getChannel();

			pm.subTask("Writing temporary file...");
			tempLock = tempFC.tryLock();
			originalLock = originalFC.tryLock();

			// Both locks are required. If either lock fails, nothing is written and the replace
			// fails.
			if ((tempLock != null) & (originalLock != null)) {

				// copy everything before the old record
				originalFC.transferTo(0, oldRecordStartByte, tempFC);
				// The progress unit here is bytes; the cast to int overflows for files over 2 GiB.
				pm.worked((int) (oldRecordStartByte));

				pm.subTask("Adding sequence...");
				// write new sequence record
				tempFC.position(tempFC.size());
				fileByteOffset = tempFC.position();
				descriptionByteOffset = fileByteOffset;
				CharBuffer cBuffer = CharBuffer
						.allocate(FASTAWriter.I_charBufferSize * 2);
				cBytes = tempFC.write(ByteBuffer.wrap(">".getBytes(fileCharset)));
				descriptionBytes += cBytes;
				fileByteOffset += cBytes;
				pm.worked(1);

				// write sequence record description to temp file
				for (int i = 0; i < bs.getDescription().length(); i += FASTAWriter.I_charBufferSize) {
					for (int j = 0; j < FASTAWriter.I_charBufferSize
							&& i + j < bs.getDescription().length(); j++) {
						cBuffer.put(bs.getDescription().charAt(i + j));
					}
					cBuffer.flip();
					cBytes = tempFC.write(fileCharset.encode(cBuffer));
					descriptionBytes += cBytes;
					fileByteOffset += cBytes;
					pm.worked(cBuffer.limit());
					cBuffer.clear();
				}

				sequenceByteOffset = tempFC.position();

				for (int i = 0; i < bs.getLength(); i += FASTAWriter.I_charBufferSize) {
					for (int j = 0; j < FASTAWriter.I_charBufferSize
							&& i + j < bs.getLength(); j++) {
						cBytes = 0;
						if (lineWrap == 0 ? i + j == 0 : (i + j) % lineWrap == 0) {
							cBuffer.put(fileLineSeparatorFormat.lineSeparator());
							cBytes += fileLineSeparatorFormat.lineSeparator()
									.length();
							if (i + j == 0) { // the first line separator ends
												// the description line
								descriptionBytes += cBytes;
								sequenceByteOffset += cBytes;
								fileByteOffset += cBytes;
								cBytes -= fileLineSeparatorFormat
										.lineSeparator().length(); // avoid
																	// counting
																	// the line
																	// separator
																	// twice
							}
						}
						cBuffer.put(bs.get(i + j).getUpperCaseChar());
						cBytes += 1;
						if (sequenceLength % 100000L == 0) {
							componentsByteOffsets
									.put(sequenceLength, fileByteOffset);
						}
						sequenceLength++;
						fileByteOffset += cBytes;
					}
					cBuffer.flip();
					cBytes = tempFC.write(fileCharset.encode(cBuffer));
					sequenceBytes += cBytes;
					pm.worked(cBuffer.limit());
					cBuffer.clear();
				}

				cBytes = tempFC.write(fileCharset
						.encode(fileLineSeparatorFormat.lineSeparator()));
				fileByteOffset += cBytes;
				// Byte position where the records that followed the old record now begin.
				long restOffSet = tempFC.position();
				pm.worked(fileLineSeparatorFormat.lineSeparator().length());

				pm.subTask("Adding remaining sequences...");
				// transferTo takes a count, not an end offset. Passing the channel size copies
				// whatever remains from oldRecordEndByte.
				originalFC.transferTo(oldRecordEndByte, originalFC.size(),
						tempFC);
				pm.worked((int) (originalFC.size() - oldRecordEndByte));
				// The original is emptied and rewritten from the temp file. If the process fails
				// between these two steps, the original content exists only in the temp file.
				originalFC.truncate(0);
				pm.subTask("Rebuilding file...");
				tempFC.transferTo(0, tempFC.size(), originalFC);
				pm.worked((int) (tempFC.size()));

				originalLock.release();
				tempLock.release();

				// The temp file is deleted only after its content has been copied back into the
				// original.
				tempFilePath.delete();

				long shiftOffset = 0;
				// adjust offsets for after current sequence

				for (int restR = oldRecordIndex + 1; restR < fastaFileHandler
						.getFastaRecords().size(); restR++) {
					FASTAFileRecord sRecord = fastaFileHandler
							.getFastaRecords().get(restR);
					// find offsetShift
					if (shiftOffset == 0) {
						// relative shift
						shiftOffset = restOffSet - sRecord.offset();
						if (shiftOffset == 0) {
							break;
						}
					}
					sRecord.shiftOffset(shiftOffset);
				}
			}
			else {
				throw new IOException(filePath + " is locked by another program");
			}
		} finally {
			// Channels that were never opened stay null; the temp file is removed in any case.
			if (originalFC != null) {
				originalFC.close();
			}
			if (tempFC != null) {
				tempFC.close();
			}
			if (tempFilePath != null) {
				tempFilePath.delete();
			}
		}

		// build the record describing the written sequence
		componentsByteOffsets.put(sequenceLength, sequenceByteOffset
				+ sequenceBytes);
		FASTAFileRecord newRecord = new FASTAFileRecord(
				fastaFileHandler.getFilePath(),
				fastaFileHandler.getFileCharset(),
				fastaFileHandler.getFileLineSeparatorFormat(), 0, 0, 0, 0,
				new TreeMap<Long, Long>(), 0);
		newRecord.descriptionByteOffset = descriptionByteOffset;
		newRecord.descriptionBytes = descriptionBytes;
		newRecord.sequenceByteOffset = sequenceByteOffset;
		newRecord.sequenceBytes = sequenceBytes;
		newRecord.componentsByteOffsets.clear();
		newRecord.componentsByteOffsets.putAll(componentsByteOffsets);
		newRecord.sequenceLength = sequenceLength;

		newRecord.headerLineSB = new StringBuilder();
		newRecord.headerLineSB.append(bs.getDescription());

		return newRecord;
	}

	/**
	 * Appends a copy of the sequence of oldRec to the end of the file, under
	 * the description descLine.
	 * 
	 * @param descLine
	 * @param oldRec
	 * @param pm
	 * @return the record describing the copied sequence
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SequenceTooLongException
	 * @throws InvalidSequenceCharacterException
	 */
	public FASTAFileRecord copy(String descLine, FASTAFileRecord oldRec,
			IProgressMonitor pm) throws FileNotFoundException, IOException,
			SequenceTooLongException, InvalidSequenceCharacterException {

		// offset to description
		long fileByteOffset = 0;
		long cBytes = 0;

		long descriptionByteOffset = 0;
		long descriptionBytes = 0;
		long sequenceByteOffset = 0;
		long sequenceBytes = 0;
		long sequenceLength = 0;
		SortedMap<Long, Long> componentsByteOffsets = new TreeMap<Long, Long>();

		Charset fileCharset = fastaFileHandler.getFileCharset();
		LineSeparatorFormat fileLineSeparatorFormat = fastaFileHandler
				.getFileLineSeparatorFormat();

		NewLineFileEnder.ensureLastLineNewLine(filePath, fileCharset,
				fileLineSeparatorFormat);

		FileChannel outFC = new RandomAccessFile(filePath, "rw").getChannel();
		FileLock outLock = null;

		try {
			pm.subTask("Appending sequence to file : " + descLine);
			outFC.position(outFC.size());
			fileByteOffset = outFC.position();
			descriptionByteOffset = fileByteOffset;

			outLock = outFC.tryLock();
			if (outLock != null) {

				CharBuffer cBuffer = CharBuffer
						.allocate(FASTAWriter.I_charBufferSize * 2);

				cBytes = outFC.write(ByteBuffer.wrap(">".getBytes(fileCharset)));
				descriptionBytes += cBytes;
				fileByteOffset += cBytes;

				// write sequence record description
				for (int i = 0; i < descLine.length(); i += FASTAWriter.I_charBufferSize) {
					for (int j = 0; j < FASTAWriter.I_charBufferSize
							&& i + j < descLine.length(); j++) {
						cBuffer.put(descLine.charAt(i + j));
					}
					cBuffer.flip();
					cBytes = outFC.write(fileCharset.encode(cBuffer));
					descriptionBytes += cBytes;
					fileByteOffset += cBytes;
					cBuffer.clear();
				}

				if (pm.isCanceled()) {
					throw new OperationCanceledException();
				}

				// write a line end
				cBytes = outFC.write(fileCharset
						.encode(fileLineSeparatorFormat.lineSeparator()));
				// fileByteOffset is not advanced here, so it is not used after this point.
				descriptionBytes += cBytes;

				// copy sequence directly
				sequenceByteOffset = outFC.position();
				// The sequence bytes are copied verbatim, keeping the source record's line wrap
				// and charset encoding instead of this writer's.
				sequenceBytes = oldRec.sequenceBytes;
				sequenceLength = oldRec.sequenceLength;

				FileChannel originalFC = new RandomAccessFile(
						oldRec.filePath(), "r").getChannel();

				try {
					originalFC.transferTo(oldRec.sequenceByteOffset,
							oldRec.sequenceBytes, outFC);
				}
				finally {
					originalFC.close();
				}

				// Checkpoint offsets move by the distance between the old and new sequence starts.
				// Example: a source at 500 copied to 9000 adds 8500 to every offset.
				long shiftOffset = sequenceByteOffset - oldRec.sequenceByteOffset;

				for (Map.Entry<Long, Long> ent : oldRec.componentsByteOffsets
						.entrySet()) {
					componentsByteOffsets.put(ent.getKey(), ent.getValue()
							+ shiftOffset);
				}

				if (pm.isCanceled()) {
					throw new OperationCanceledException();
				}
			}
			else {
				throw new IOException(filePath + " is locked by another program");
			}

			pm.worked(1);

		} finally {
			if (outLock != null) {
				outLock.release();
			}
			outFC.close();
		}

		// build the record describing the written sequence
		componentsByteOffsets.put(sequenceLength, sequenceByteOffset
				+ sequenceBytes);
		FASTAFileRecord newRecord = new FASTAFileRecord(
				fastaFileHandler.getFilePath(),
				fastaFileHandler.getFileCharset(),
				fastaFileHandler.getFileLineSeparatorFormat(), 0, 0, 0, 0,
				new TreeMap<Long, Long>(), 0);
		newRecord.descriptionByteOffset = descriptionByteOffset;
		newRecord.descriptionBytes = descriptionBytes;
		newRecord.sequenceByteOffset = sequenceByteOffset;
		newRecord.sequenceBytes = sequenceBytes;
		newRecord.componentsByteOffsets.clear();
		newRecord.componentsByteOffsets.putAll(componentsByteOffsets);
		newRecord.sequenceLength = sequenceLength;

		newRecord.headerLineSB = new StringBuilder();
		newRecord.headerLineSB.append(descLine);

		return newRecord;

	}

}
