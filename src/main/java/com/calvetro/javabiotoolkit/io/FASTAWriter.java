package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.FastaWriterIllegalWrapException;
import com.calvetro.javabiotoolkit.exceptions.FastaWriterMultipleSequenceException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.text.LineSeparatorFormat;
import com.calvetro.javabiotoolkit.text.NewLineFileEnder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Writes FASTA-formatted sequences to sequence files.
 * 
 */
public class FASTAWriter {

	/**
	 * Size (in characters) of the chunks in which data is encoded before
	 * being written to disk.
	 */
	static final int I_charBufferSize = FASTAReader.I_byteBufferSize;
	private static final int I_byteBufferSize = 256 * 1024 * (Character.SIZE / 8);

	/**
	 * Maximum length of a wrapped line.
	 */
	static final int I_maxWrap = 160;

	private File filePath;

	private Charset fileCharset;

	private LineSeparatorFormat fileLineSeparatorFormat;

	private FASTAReader far;

	/**
	 * Creates a new writer that can write to the specified file using the
	 * given charset and line separator format. If no file exists, an empty
	 * file will be created. An existing file is kept and will be appended to.
	 * 
	 * @param filePath
	 * @param fileCharset
	 * @param fileLineSeparatorFormat
	 * @param overwrite
	 * @throws IOException
	 */
	public FASTAWriter(File filePath, Charset fileCharset,
			LineSeparatorFormat fileLineSeparatorFormat, boolean overwrite)
			throws IOException {

		this.filePath = filePath;
		this.fileCharset = fileCharset;
		this.fileLineSeparatorFormat = fileLineSeparatorFormat;
		if (overwrite || (!filePath.exists())) {
			filePath.createNewFile();
			// Opening for output empties a file that already exists.
			new FileOutputStream(filePath).close();
		}

		far = new FASTAReader(this.filePath, this.fileCharset,
				this.fileLineSeparatorFormat, true);

	}

	/**
	 * Creates a new writer for a loaded FASTA sequence file.
	 * 
	 * @param far
	 */
	public FASTAWriter(FASTAReader far) {
		this.filePath = far.filePath();
		this.fileCharset = far.charset();
		this.fileLineSeparatorFormat = far.fileLineSeparatorFormat();
		this.far = far;
	}

	/**
	 * Appends a sequence to the destination file wrapping the sequence at the
	 * specified index. Append operations attempt to obtain file lock, but no
	 * indication will be given in case the operation was not done (see
	 * FileChannel.tryLock())
	 * 
	 * <p>
	 * If updateReader == false, the file that was updated might be out of sync
	 * with the contents loaded onto the FASTAReader.
	 * </p>
	 * 
	 * @param bs
	 *            sequence to be appended.
	 * @param lineWrap
	 *            sequence wrap in the destination file.
	 * @param updateReader
	 *            flag to indicate whether the FASTAReader that reads the
	 *            destination file should update its internal reference or not.
	 * @param progressMonitor
	 *            class that implements IProgressMonitor or is derived from
	 *            IProgressMonitor to monitor long write jobs.
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws SequenceTooLongException
	 */
	public void append(BioSequence bs, int lineWrap, boolean updateReader,
			IProgressMonitor progressMonitor) throws IllegalArgumentException,
			FileNotFoundException, IOException, SequenceTooLongException,
			InvalidSequenceCharacterException {
		if (lineWrap < 0 || lineWrap > I_maxWrap) {
			throw new IllegalArgumentException(lineWrap
					+ " illegal wrap value. Must be in the range 0.." + I_maxWrap);
		}

		// Ensure last line is new-line terminated.
		NewLineFileEnder.ensureLastLineNewLine(this.filePath, this.fileCharset,
				this.fileLineSeparatorFormat);

		FileChannel outFC = new RandomAccessFile(this.filePath, "rw").getChannel();
		FileLock outLock = null;

		try {

			progressMonitor.subTask("Appending sequence to file...");

			// Writes start at the current end of the file, so the new record follows everything
			// already there, including the line ending just ensured above.
			outFC.position(outFC.size());

			// tryLock returns null when another program holds an overlapping lock. In that case
			// nothing is written and the method returns normally, so the caller gets no sign that
			// the append was skipped.
			outLock = outFC.tryLock();

			if (outLock != null) {
				// Each chunk holds up to I_charBufferSize sequence characters plus the line
				// separators inserted before them. The doubled capacity leaves room for those
				// extra characters.
				CharBuffer cBuffer = CharBuffer.allocate(I_charBufferSize * 2);

				// No line separator follows the description. Index 0 always satisfies the wrap
				// test below, so the first separator written by the sequence loop ends the header
				// line. For example, with lineWrap 72 and a 150-residue sequence, separators go
				// before indexes 0, 72 and 144, giving lines of 72, 72 and 6 residues. A lineWrap of
				// 0 writes the whole sequence on one line.
				outFC.write(ByteBuffer.wrap(">".getBytes(this.fileCharset)));

				for (int i = 0; i < bs.getDescription().length(); i += I_charBufferSize) {
					for (int j = 0; j < I_charBufferSize
							&& i + j < bs.getDescription().length(); j++) {
						cBuffer.put(bs.getDescription().charAt(i + j));
					}
					cBuffer.flip();
					outFC.write(this.fileCharset.encode(cBuffer));
					progressMonitor.worked(cBuffer.limit());
					cBuffer.clear();
				}

				// If the job is cancelled here, the ">" and the description have already been
				// written and stay in the file.
				if (progressMonitor.isCanceled()) {
					throw new OperationCanceledException();
				}

				// The wrap position is computed from the absolute index i + j, so lines keep their
				// length across chunk boundaries.
				for (int i = 0; i < bs.getLength(); i = i + I_charBufferSize) {
					for (int j = 0; j < I_charBufferSize
							&& (i + j) < bs.getLength(); j++) {
						if (lineWrap == 0 ? i + j == 0 : (i + j) % lineWrap == 0) {
							cBuffer.put(this.fileLineSeparatorFormat
									.lineSeparator());
						}
						cBuffer.put(bs.get(i + j).getUpperCaseChar());
					}
					cBuffer.flip();
					outFC.write(this.fileCharset.encode(cBuffer));
					progressMonitor.worked(cBuffer.limit());
					cBuffer.clear();

				}

				if (progressMonitor.isCanceled()) {
					throw new OperationCanceledException();
				}

			}

		} finally {
			// This cleanup runs even after an exception or a cancellation. When updateReader is
			// set, the reader is re-parsed against whatever was actually written.
			if (outLock != null) {
				outLock.release();
			}
			outFC.close();
			if (updateReader) {
				this.far.parse(true, progressMonitor);
			}
		}
	}

	/**
	 * <p>
	 * Version of append(BioSequence bs, int lineWrap, boolean updateReader,
	 * IProgressMonitor progressMonitor) that sets the wrapping at 72
	 * characters per line.
	 * </p>
	 * 
	 * <p>
	 * If updateReader == false, the file that was updated might be out of sync
	 * with the contents loaded onto the FASTAReader.
	 * </p>
	 * 
	 * @param bs
	 *            sequence to be appended.
	 * @param updateReader
	 *            flag to indicate whether the FASTAReader that reads the
	 *            destination file should update its internal reference or not.
	 * @param progressMonitor
	 *            class that implements IProgressMonitor or is derived from
	 *            IProgressMonitor to monitor long write jobs.
	 * @throws FastaWriterIllegalWrapException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidSequenceCharacterException
	 * @throws SequenceTooLongException
	 */
	public void append(BioSequence bs, boolean updateReader,
			IProgressMonitor progressMonitor)
			throws FastaWriterIllegalWrapException, FileNotFoundException,
			IOException, SequenceTooLongException,
			InvalidSequenceCharacterException {
		// 72 characters per line is the default wrap for this overload.
		this.append(bs, 72, updateReader, progressMonitor);
	}

	/**
	 * <p>
	 * Replaces the record matching the sequence's original description with
	 * the given sequence, or appends the sequence if no such record exists.
	 * File locks will be obtained, but an indication of locking failure will
	 * not be given (see FileChannel.tryLock())
	 * </p>
	 * 
	 * @param bs
	 *            A BioSequence to write.
	 * @param lineWrap
	 *            Number of characters per line.
	 * @param progressMonitor
	 *            An IProgressMonitor for long write jobs.
	 * @throws IllegalArgumentException
	 * @throws FastaReaderNotParsedException
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws FastaWriterMultipleSequenceException
	 * @throws InvalidSequenceCharacterException
	 * @throws SequenceTooLongException
	 */
	public void replace(BioSequence bs, int lineWrap,
			IProgressMonitor progressMonitor) throws IllegalArgumentException,
			FastaReaderNotParsedException, FileNotFoundException, IOException,
			FastaWriterMultipleSequenceException, SequenceTooLongException,
			InvalidSequenceCharacterException {

		if (lineWrap < 0 || lineWrap > I_maxWrap) {
			throw new IllegalArgumentException(lineWrap
					+ " illegal wrap value. Must be in the range 0.." + I_maxWrap);
		}

		progressMonitor.subTask("Locating sequence...");

		// The lookup uses the original description, so a sequence whose description was edited can
		// still find the record it came from. If there is no match, the sequence is appended and
		// the reader is re-parsed.
		if (this.far.findRecords(bs.getOrginalDescription()).size() == 0) {
			this.append(bs, lineWrap, true, progressMonitor);
		} else if (this.far.findRecords(bs.getOrginalDescription()).size() != 1) {
			throw new FastaWriterMultipleSequenceException(
					"\""
							+ bs.getOrginalDescription()
							+ "\" has "
							+ this.far.findRecords(bs.getOrginalDescription()).size()
							+ " copies in the destination file");
		} else {

			FileChannel originalFC = null;
			FileLock originalLock = null;
			FileChannel tempFC = null;
			FileLock tempLock = null;
			File tempFilePath = null;

			try {
				FASTAFileRecord oldRecord = this.far.findRecords(
						bs.getOrginalDescription()).get(0);
				int oldRecordIndex = this.far.getFastaRecords().indexOf(
						oldRecord);

				// A record spans from its own offset up to the offset of the next record in reader
				// order. This relies on the reader's record list being ordered as the records
				// appear in the file.
				long oldRecordStartByte = oldRecord.offset();
				// The last record has no following record, so it extends to the end of the file.
				long oldRecordEndByte = this.filePath.length();

				if (oldRecordIndex < (this.far.getFastaRecords().size() - 1)) {
					oldRecordEndByte = this.far.getFastaRecords().get(
							oldRecordIndex + 1).offset();
				}

				// The file is rebuilt in a temporary file in three parts: the bytes before the old
				// record, the new record, and the bytes after it. The result is then copied back
				// over the original.
				tempFilePath = File.createTempFile("time.", null);

				originalFC = new RandomAccessFile(this.filePath, "rw").getChannel();
				tempFC = new RandomAccessFile(tempFilePath, "rw").getChannel();

				progressMonitor.subTask("Writing temporary file...");

				// Both locks must be obtained before anything is written. If either is missing,
				// the method changes no file and does not re-parse the reader.
				tempLock = tempFC.tryLock();
				originalLock = originalFC.tryLock();

				if (tempLock != null && originalLock != null) {

					// Copy everything preceding the old record.
					originalFC.transferTo(0, oldRecordStartByte, tempFC);
					progressMonitor.worked((int) oldRecordStartByte);

					progressMonitor.subTask("Adding sequence...");

					// This places the new record directly after the copied prefix.
					tempFC.position(tempFC.size());

					CharBuffer cBuffer = CharBuffer
							.allocate(I_charBufferSize * 2);

					// Unlike append, no line ending is ensured first. The prefix copied from the
					// original already ends where the old record began.
					tempFC.write(ByteBuffer.wrap(">".getBytes(this.fileCharset)));
					progressMonitor.worked(1);

					for (int i = 0; i < bs.getDescription().length(); i = i
							+ I_charBufferSize) {
						for (int j = 0; j < I_charBufferSize
								&& (i + j) < bs.getDescription().length(); j++) {
							cBuffer.put(bs.getDescription().charAt(i + j));
						}
						cBuffer.flip();
						tempFC.write(this.fileCharset.encode(cBuffer));
						progressMonitor.worked(cBuffer.limit());
						cBuffer.clear();
					}

					for (int i = 0; i < bs.getLength(); i = i
							+ I_charBufferSize) {
						for (int j = 0; j < I_charBufferSize
								&& (i + j) < bs.getLength(); j++) {
							if (lineWrap == 0 ? i + j == 0 : (i + j) % lineWrap == 0) {
								cBuffer.put(this.fileLineSeparatorFormat.lineSeparator());
							}
							cBuffer.put(bs.get(i + j).getUpperCaseChar());
						}
						cBuffer.flip();
						tempFC.write(this.fileCharset.encode(cBuffer));
						progressMonitor.worked(cBuffer.limit());
						cBuffer.clear();
					}

					// This trailing separator ends the last sequence line, so the '>' of the
					// following record starts on its own line.
					tempFC.write(this.fileCharset
							.encode(this.fileLineSeparatorFormat
									.lineSeparator()));
					progressMonitor.worked(this.fileLineSeparatorFormat
							.lineSeparator().length());

					tempLock.release();

					progressMonitor
							.subTask("Adding remaining sequences...");

					// Copy everything following the old record.
					originalFC.transferTo(oldRecordEndByte, originalFC.size(),
							tempFC);
					progressMonitor.worked((int) (originalFC.size() - oldRecordEndByte));

					// The original is emptied before the copy-back so its final length equals the
					// rebuilt content, even when the new record is shorter than the old one.
					originalFC.truncate(0);

					progressMonitor.subTask("Rebuilding file...");

					tempFC.transferTo(0, tempFC.size(), originalFC);
					progressMonitor.worked((int) tempFC.size());

					originalLock.release();
					tempLock.release();

					tempFilePath.delete();

					// Record offsets change after a replace, so the reader is re-parsed here to
					// keep later findRecords and offset lookups valid.
					this.far.parse(true, progressMonitor);
				}

			} finally {
				// Both channels are closed here even when writing fails part way, and the
				// temporary file is removed.
				if (originalFC != null)
					originalFC.close();
				if (tempFC != null)
					tempFC.close();
				if (tempFilePath != null)
					tempFilePath.delete();
			}

		}
	}

	/**
	 * Invokes replace(BioSequence bs, int lineWrap, IProgressMonitor
	 * progressMonitor) using 72 characters per line.
	 * 
	 * @param bs
	 *            A BioSequence to write.
	 * @param progressMonitor
	 *            An IProgressMonitor for long write jobs.
	 * @throws FastaWriterIllegalWrapException
	 * @throws FastaReaderNotParsedException
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws FastaWriterMultipleSequenceException
	 * @throws InvalidSequenceCharacterException
	 * @throws SequenceTooLongException
	 */
	public void replace(BioSequence bs, IProgressMonitor progressMonitor)
			throws FastaWriterIllegalWrapException,
			FastaReaderNotParsedException, FileNotFoundException, IOException,
			FastaWriterMultipleSequenceException, SequenceTooLongException,
			InvalidSequenceCharacterException {

		this.replace(bs, 72, progressMonitor);

	}

	/**
	 * This returns the reader this writer keeps in sync. Depending on updateReader, it may or may
	 * not reflect the last append.
	 */
	public FASTAReader getFastaReader() {
		return far;
	}

}
