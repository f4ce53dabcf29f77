/*
 * Indexes a FASTA file by scanning it once in fixed-size byte buffers. For each record it stores
 * the byte offset and length of the header and of the sequence, the number of accepted residues,
 * and a map from residue counts to byte offsets; the sequences themselves stay on disk. The parse
 * methods fill the shared record list and set the parsed flag, which the sequence getters, cursor
 * methods, sampling and lookups check before they run. Later work goes back to the file through
 * those offsets. The is*File methods sample random stretches of sequence bytes to judge whether
 * the content is DNA, RNA or protein, and the lookup methods compare or regex-match header text. A
 * cursor over the record list drives the next*Sequence methods, while getSequence and its typed
 * variants fetch by index.
 */
package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.AminoAcid;
import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNABase;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.ProteinSequence;
import com.calvetro.javabiotoolkit.RNABase;
import com.calvetro.javabiotoolkit.RNASequence;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Instances hold mutable state (record list, cursor, parsed flag, invalid count) with no
 * synchronization, and each parse, sampled read and description load opens and closes its own file
 * channel.
 */
public class FASTAReader
{
	/**
	 * Size in bytes of each read buffer in this class: parse passes, sampled reads and description
	 * loading. It is public and mutable, so the size tiers in the is*File(threshold) methods and
	 * the largest single sampled read follow its value at call time. The default is 2 MiB, or
	 * 2097152 bytes.
	 */
	public static int			 		I_byteBufferSize			= 2*1024*1024;

	/**
	 * Shared formatter for the record counts shown as progress sub-tasks. It takes the default
	 * locale when the class loads.
	 */
	private static final NumberFormat 	numberFormat				= NumberFormat.getInstance();

	private File						filePath;
	private Charset						fileCharset;
	private LineSeparatorFormat			fileLineSeparatorFormat;
	private boolean						ignoreBlankLines;
	/**
	 * Count of characters on sequence lines that were rejected during the most recent parse. It is
	 * reset at the start of each scanning run and returned by every parse overload.
	 */
	private long						invalidCharacters;
	/**
	 * Becomes true only after a parse run reaches its end, so a run that throws partway leaves it
	 * false.
	 */
	private boolean						fileParsed;
	/**
	 * Index built by parse, either in file order or, for parse(boolean) with a sort method set, in
	 * sorted order. findSortedRecords can reorder it in place, and addEmptySeq appends to it.
	 */
	private List<FASTAFileRecord>		fastaRecords;
	private int							position			= 0;	// Next record for the next*Sequence() methods

	/**
	 * Values for setSortMethod, applied only by parse(boolean). Any other int behaves like
	 * SORT_NO, because the fallback branch just appends.
	 */
	public static final int				SORT_NO				= 0;
	public static final int				SORT_REGULAR		= 1;
	public static final int				SORT_NATURAL		= 2;
	private int							sortMethod			= SORT_NO;

	/**
	 * Stores settings only; no file access happens until a parse. With ignoreBlankLines false, a
	 * blank line ends the current record's sequence, and later lines are skipped until the next
	 * line that starts with '>'.
	 */
	public FASTAReader(File filePath, Charset fileCharset, LineSeparatorFormat fileLineSeparatorFormat, boolean ignoreBlankLines)
	{
		this.filePath 				= filePath;
		this.fileCharset 			= fileCharset;
		this.fileLineSeparatorFormat = fileLineSeparatorFormat;
		this.invalidCharacters 		= 0L;
		this.fileParsed 			= false;
		this.ignoreBlankLines 		= ignoreBlankLines;

		this.fastaRecords 			= new ArrayList<FASTAFileRecord>();
	}

	/**
	 * Defaults to the platform line separator format and to skipping blank lines.
	 */
	public FASTAReader(File filePath, Charset fileCharset)
	{
		this(filePath, fileCharset, LineSeparatorFormat.SYSTEM_DEFAULT, true);
	}

	/**
	 * Also uses the JVM default charset.
	 */
	public FASTAReader(File filePath)
	{
		this(filePath, Charset.defaultCharset(), LineSeparatorFormat.SYSTEM_DEFAULT, true);
	}

	public File filePath()
	{
		return this.filePath;
	}

	/**
	 * Takes effect on the next parse(boolean) run. The progress-monitor overload ignores it, and
	 * records already indexed are not re-sorted.
	 */
	public void setSortMethod(int sortMethod)
	{
		this.sortMethod = sortMethod;
	}

	public LineSeparatorFormat fileLineSeparatorFormat()
	{
		return this.fileLineSeparatorFormat;
	}

	/**
	 * Runs a single pass over the file as a character state machine. A '>' at a line start opens a
	 * record, the next line start switches from header to sequence, and each record is stored when
	 * the next '>' or the end of file arrives. Byte offsets are tracked by re-encoding every
	 * decoded character, so they stay exact for multi-byte charsets. A second call without
	 * forceParse returns the earlier invalid count without touching the file.
	 */
	public long parse(boolean forceParse) throws FileNotFoundException, IOException
	{
		if( this.fileParsed == true )
		{
			if( forceParse == true )
			{
				// Marked unparsed until this run completes
				this.fileParsed = false;
				// Clearing before the scan keeps a forced re-parse from appending duplicates to
				// the old index.
				this.fastaRecords.clear();
			}
			else return this.invalidCharacters;	// Do nothing, just return invalidCharacters
		}

		// Opened before the try block, so a file that cannot be opened throws before any record
		// is read. After that, finally always closes it.
		FileChannel inFC 									= new RandomAccessFile(this.filePath, "r").getChannel();
		// A fresh buffer is made on each call, and its capacity is fixed here, so changing
		// I_byteBufferSize affects only later calls.
		ByteBuffer bBuffer 									= ByteBuffer.allocate(I_byteBufferSize);
		long fileByteOffset									= 0L;
		long cBytes 										= 0L;
		long descriptionByteOffset							= 0L;
		long descriptionBytes 								= 0L;
		long sequenceByteOffset 							= 0L;
		long sequenceBytes 									= 0L;
		// Created for each record when its '>' is seen, and stays null until then. It is only
		// touched after a '>' has created it, because both hasParsedRecord and parseSequence
		// follow a '>'.
		SortedMap<Long, Long> componentsByteOffsets			= null;
		boolean lineStart									= true;
		// Three states: header, sequence, or skipping. At most one of parseDescription and
		// parseSequence is true at any time; text before the first '>' falls in the skipping
		// state.
		boolean parseDescription							= false;
		boolean parseSequence								= false;
		boolean hasParsedRecord								= false;
		// Starting with '\n' makes the file's first character count as a line start, so a file
		// beginning with '>' opens its first record at offset 0.
		char c 												= '\n';
		char previousChar;
		// Built once per parse and reused for every insertion when natural sorting is selected.
		FASTAFileRecordNaturalOrderComparator naturalComparator = new FASTAFileRecordNaturalOrderComparator();
		// Counts the accepted residues of the current record only and is reset at each '>'.
		long sequenceLength									= 0L;
		CharBuffer cBuffer;

		try
		{
		  this.invalidCharacters = 0;

		  // Each pass reads up to one buffer from the channel's current position, which the UTF-8
		  // trim below may have moved back.
		  while( inFC.read(bBuffer) != -1 )
		  {
			// Flipping switches the buffer from filling to draining, so decode sees exactly the
			// bytes just read.
			bBuffer.flip();

			// We trim any unfinished UTF-8 encoded characters from the buffer
			// We will read again the trimmed bytes the next time
			if( this.fileCharset == Charset.forName("UTF-8")
					&& inFC.size() - inFC.position() > 0 )
				inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );

			// Charset.decode replaces malformed or unmappable bytes rather than throwing, so bad
			// encoding never stops the scan. clear then readies the buffer for the next read.
			cBuffer = this.fileCharset.decode(bBuffer);
			bBuffer.clear();

			while( cBuffer.hasRemaining() )
			{

			  // previousChar carries across buffer boundaries, so a line break split between two
			  // reads is still recognized.
			  previousChar = c;
			  c = cBuffer.get();

			  // Byte width of this character in the file's charset, for example 1 for 'A' and 2
			  // for 'é' in UTF-8. Summing these widths keeps fileByteOffset equal to the file
			  // position of the next character.
			  cBytes = this.fileCharset.encode( String.valueOf(c) ).limit();

			  // A line starts after '\n', or after a '\r' that is not followed by '\n'. For
			  // "\r\n>", the '\n' is not a line start because it follows '\r', while the '>' is
			  // because it follows '\n'. This gives one line start per line for "\n", "\r\n" and
			  // lone "\r" endings.
			  if( previousChar == '\n' || (previousChar == '\r' && c != '\n') )
				lineStart = true;
			  else
				lineStart = false;


			  	// If at the line start we were parsing the description and the sequence begins
				if( lineStart == true
						&& parseDescription == true )
				{
					// The header ends at the first line start after its '>'. So the header's byte
					// count includes its line separator, and the sequence begins at this
					// character's offset.
					parseDescription = false;
					parseSequence = true;
					sequenceByteOffset = fileByteOffset;
				}

				// If it is the line start and there is a line separator character
				if( lineStart == true
						&& ( c == '\r' || c == '\n' ))
				{
					// If we shouldn't ignore blank lines
					if( this.ignoreBlankLines == false )
					{
						// Then do not parse anymore, look for a line starting with '>' (or EOF)
						parseDescription = false;
						// With ignoreBlankLines true this branch does nothing, and the blank
						// line's separator bytes are added to the sequence span below.
						parseSequence = false;
					}
				}
				// If at line start and a new record begins
				else if( lineStart == true
						&& c == '>')
				{
					// The previous record is only complete once the next header starts; the first
					// '>' has no record before it.
					if( hasParsedRecord == true )
					{
						// Closing entry of the offset map: the total residue count mapped to the
						// byte just past the sequence. For a 250000-residue sequence the keys are
						// 0, 100000, 200000 and 250000.
						componentsByteOffsets.put( sequenceLength, sequenceByteOffset + sequenceBytes );
						FASTAFileRecord rec = new FASTAFileRecord(
								this.filePath, this.fileCharset, this.fileLineSeparatorFormat,
								descriptionByteOffset, descriptionBytes,
								sequenceByteOffset, sequenceBytes,
								componentsByteOffsets, sequenceLength
								);
						// Binary-search insertion keeps fastaRecords sorted after every add, so
						// the list is ordered when the scan ends without a separate sort. A
						// negative result, -(insertion point)-1, is turned back into the insertion
						// point. An exact match inserts the new record before the equal element
						// that was found.
						if( this.sortMethod == SORT_NATURAL )
						{
							int pos = Collections.binarySearch( this.fastaRecords, rec, naturalComparator );
							if( pos < 0 )
								this.fastaRecords.add(-pos-1, rec);
							else
								this.fastaRecords.add(pos, rec);
						}
						else if( this.sortMethod == SORT_REGULAR )
						{
							// Plain String.compareTo on the descriptions, so ordering is
							// case-sensitive and by UTF-16 code unit: "Seq10" sorts before "Seq2"
							// and "Z" before "a". A new comparator object is created for each
							// record.
							int pos = Collections.binarySearch( this.fastaRecords, rec, new Comparator<FASTAFileRecord>() {
								@Override public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
									return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString()); }
								});
							if( pos < 0 )
								this.fastaRecords.add(-pos-1, rec);
							else
								this.fastaRecords.add(pos, rec);
						}
						else
							this.fastaRecords.add(rec);
					}

					// Resets the per-record counters. The header offset is the offset of the '>'
					// itself.
					hasParsedRecord = true;
					descriptionByteOffset 			= fileByteOffset;
					descriptionBytes 				= 0L; // The '>' is counted below as part of the description
					sequenceBytes 					= 0L;
					sequenceLength					= 0L;
					// A fresh map per record, because the previous map was passed to the stored
					// record's constructor.
					componentsByteOffsets 			= new TreeMap<Long, Long>();
					parseSequence 					= false;
					parseDescription 				= true;
				}

				// Each character is charged to at most one part: the header, the sequence, or
				// neither while skipping.
				if( parseDescription == true )
				{
					descriptionBytes += cBytes;
				}
				else if ( parseSequence == true )
				{
					// Whatever fits the criteria for parsing, add the bytes to the sequenceBytes
					// Also add one to the count of valid characters
					sequenceBytes += cBytes;

					// Line separators add to the byte span but count neither as residues nor as
					// invalid characters.
					if( c != '\n' && c != '\r' )
					{
						// A character counts as a residue whenever AminoAcid.valueOf returns
						// non-null for it, whatever type the file later proves to be. Anything
						// else on a sequence line adds to invalidCharacters and not to
						// sequenceLength.
						if(( AminoAcid.valueOf(c) ) != null )
						{
							// Adds a checkpoint every 100000 residues, mapping a residue index to
							// the byte offset of that residue at indices 0, 100000, 200000 and so
							// on.
							if( sequenceLength % 100000 == 0 )
								componentsByteOffsets.put(sequenceLength, fileByteOffset);
							sequenceLength++;
						}
						else
						{
							this.invalidCharacters++;
						}
					}
				}

				// Advanced for every character in every state, so offsets stay absolute file
				// positions even across skipped text.
				fileByteOffset += cBytes;
			} // End while for single ByteBuffer

		  } // End while whole file

		  // Reading complete

		  if( hasParsedRecord == true )
		  {
			  // The last record has no following '>', so it is closed here with the same
			  // end-of-sequence entry.
			  componentsByteOffsets.put( sequenceLength, sequenceByteOffset + sequenceBytes );

			  FASTAFileRecord rec = new FASTAFileRecord(
					this.filePath, this.fileCharset, this.fileLineSeparatorFormat,
					descriptionByteOffset, descriptionBytes,
					sequenceByteOffset, sequenceBytes,
					componentsByteOffsets, sequenceLength
					);
			  // Same sorted insertion as in the scan loop, applied to the final record.
			  if( this.sortMethod == SORT_NATURAL )
			  {
				  int pos = Collections.binarySearch( this.fastaRecords, rec, naturalComparator );
				  if( pos < 0 )
					  this.fastaRecords.add(-pos-1, rec);
				  else
					  this.fastaRecords.add(pos, rec);

			  }
			  else if( this.sortMethod == SORT_REGULAR )
			  {
				  int pos = Collections.binarySearch( this.fastaRecords, rec, new Comparator<FASTAFileRecord>() {
					  @Override public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
						  return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString()); }
				  });
				  if( pos < 0 )
					  this.fastaRecords.add(-pos-1, rec);
				  else
					  this.fastaRecords.add(pos, rec);
			  }
			  else
				  this.fastaRecords.add(rec);
		  }
		}
		finally
		{
			// Runs on every exit path, including an IOException during the scan.
			inFC.close();
		}

		// Reached only after the whole file has been read, so a failed run leaves the reader
		// marked unparsed.
		this.fileParsed = true;

		return this.invalidCharacters;
	}

	/**
	 * Parses only if no earlier run has completed.
	 */
	public long parse() throws FileNotFoundException, IOException
	{
		return this.parse(false);
	}

	// Creates index for FASTA file. Objects contain information about name and location of each sequence
	public long parse(boolean forceParse, IProgressMonitor progressMonitor) throws FileNotFoundException, IOException, OperationCanceledException
	{
		// Null is replaced so the body can report progress without null checks.
		if( progressMonitor == null )
			progressMonitor = new NullProgressMonitor();

		// The sub-task label starts as the file name and is later overwritten by record counts.
		progressMonitor.subTask(this.filePath.getName());

		if( this.fileParsed == true )
		{
			if( forceParse == true )
			{
				// Marked unparsed until this run completes
				this.fileParsed = false;
				this.fastaRecords.clear();
			}
			else
			{
				// An already parsed file is reported as fully worked, using its length in bytes
				// (cast to int) as the units.
				progressMonitor.worked( (int) this.filePath.length() );
				return this.invalidCharacters;	// Do nothing, just return invalidCharacters
			}
		}

		// Same scan as parse(boolean), except that records are always appended in file order
		// whatever the sort method, and progress and cancellation are handled once per buffer.
		FileChannel inFC 									= new RandomAccessFile(this.filePath, "r").getChannel();
		ByteBuffer bBuffer 									= ByteBuffer.allocate(I_byteBufferSize);
		long fileByteOffset									= 0L;
		long cBytes 										= 0L;
		long descriptionByteOffset							= 0L;
		long descriptionBytes 								= 0L;
		long sequenceByteOffset 							= 0L;
		long sequenceBytes 									= 0L;
		SortedMap<Long, Long> componentsByteOffsets			= null;
		boolean lineStart									= true;
		boolean parseDescription							= false;
		boolean parseSequence								= false;
		boolean hasParsedRecord								= false;
		char c 												= '\n';
		char previousChar;
		long sequenceLength									= 0L;
		CharBuffer cBuffer;

		try
		{
			this.invalidCharacters = 0;

			while( inFC.read(bBuffer) != -1 )
			{
				bBuffer.flip();

				// We trim any unfinished UTF-8 encoded characters from the buffer
				// We will read again the trimmed bytes the next time
				if( this.fileCharset == Charset.forName("UTF-8")
						&& inFC.size() - inFC.position() > 0 )
					inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );

				cBuffer = this.fileCharset.decode(bBuffer);
				bBuffer.clear();

				while( cBuffer.hasRemaining() )
				{

					previousChar = c;
					c = cBuffer.get();

					cBytes = this.fileCharset.encode( String.valueOf(c) ).limit();

					// Same line-start rule as in parse(boolean): after '\n', or after a '\r' not
					// followed by '\n'.
					if( previousChar == '\n' || (previousChar == '\r' && c != '\n') )
						lineStart = true;
					else
						lineStart = false;


					// If at the line start we were parsing the description and the sequence begins
					if( lineStart == true
							&& parseDescription == true )
					{
						parseDescription = false;
						parseSequence = true;
						sequenceByteOffset = fileByteOffset;
					}

					// If it is the line start and there is a line separator character
					if( lineStart == true
							&& ( c == '\r' || c == '\n' ))
					{
						// If we shouldn't ignore blank lines
						if( this.ignoreBlankLines == false )
						{
							// Then do not parse anymore, look for a line starting with '>' (or EOF)
							parseDescription = false;
							parseSequence = false;
						}
					}
					// If at line start and a new record begins
					else if( lineStart == true
							&& c == '>')
					{
						if( hasParsedRecord == true )
						{
							// As in parse(boolean), the end-of-sequence entry is added before the
							// record is built.
							componentsByteOffsets.put( sequenceLength, sequenceByteOffset + sequenceBytes );

							// Appended directly, so this overload gives file order even when
							// setSortMethod selected sorting.
							this.fastaRecords.add(new FASTAFileRecord(
									this.filePath, this.fileCharset, this.fileLineSeparatorFormat,
									descriptionByteOffset, descriptionBytes,
									sequenceByteOffset, sequenceBytes,
									componentsByteOffsets, sequenceLength
									));

							// Updates the label every 1000 records, for example "FASTA records
							// found: 3,000" in a locale that groups thousands with commas.
							if( (this.fastaRecords.size() % 1000) == 0 )
								progressMonitor.subTask("FASTA records found: " + numberFormat.format(this.fastaRecords.size()));
						}

						hasParsedRecord = true;
						descriptionByteOffset 			= fileByteOffset;
						descriptionBytes 				= 0L; // The '>' is counted below as part of the description
						sequenceBytes 					= 0L;
						componentsByteOffsets 			= new TreeMap<Long, Long>();
						sequenceLength					= 0L;
						parseSequence 					= false;
						parseDescription 				= true;
					}

					if( parseDescription == true )
					{
						descriptionBytes += cBytes;
					}
					else if ( parseSequence == true )
					{
						// Whatever fits the criteria for parsing, add the bytes to the sequenceBytes
						// Also add one to the count of valid characters
						sequenceBytes += cBytes;

						if( c != '\n' && c != '\r' )
						{
							if(( AminoAcid.valueOf(c) ) != null )
							{
								if( sequenceLength % 100000 == 0 )
									componentsByteOffsets.put(sequenceLength, fileByteOffset);
								sequenceLength++;
							}
							else
							{
								this.invalidCharacters++;
							}
						}

					}

					fileByteOffset += cBytes;
				} // End while for single ByteBuffer

				// Reports one full buffer's capacity per pass, whatever the number of bytes
				// actually read, so the last pass can report more than was left.
				progressMonitor.worked(bBuffer.capacity());
				// Checked once per buffer. The exception skips setting fileParsed, the finally
				// block still closes the channel, and records stored before the cancel stay in the
				// list.
				if( progressMonitor.isCanceled() )
					throw new OperationCanceledException();
			} // End while whole file

			// Reading complete

			if( hasParsedRecord == true )
			{
				componentsByteOffsets.put( sequenceLength, sequenceByteOffset + sequenceBytes );

				this.fastaRecords.add(new FASTAFileRecord(
						this.filePath, this.fileCharset, this.fileLineSeparatorFormat,
						descriptionByteOffset, descriptionBytes,
						sequenceByteOffset, sequenceBytes,
						componentsByteOffsets, sequenceLength
						));

				// Unlike the in-loop label, this count is not locale-formatted.
				progressMonitor.subTask("Number of sequences found: "+this.fastaRecords.size());
			}
		}
		finally
		{
			inFC.close();
		}

		this.fileParsed = true;

		return this.invalidCharacters;
	}

	// Returns the start and end byte offsets of the sequence of every record, as consecutive pairs
	private List<Long> sequenceByteRanges()
	{
		// Start is inclusive and end exclusive, so each pair's difference is that record's
		// sequence byte count. The pairs follow fastaRecords order, and the binary search in the
		// two-argument overload relies on that order ascending by offset, as parse produces it
		// when no sorting is set.
		List<Long> sequenceRanges = new ArrayList<Long> ( this.fastaRecords.size()*2 );
		for( int i=0; i<this.fastaRecords.size(); i++ )
		{
			sequenceRanges.add(this.fastaRecords.get(i).sequenceByteOffset);
			sequenceRanges.add(this.fastaRecords.get(i).sequenceByteOffset+this.fastaRecords.get(i).sequenceBytes);
		}
		return sequenceRanges;
	}

	/**
	 * Maps a starting byte and a byte count onto the sequence-only parts of the file, returning
	 * (start, end) pairs that skip headers. With ranges [10,20, 30,50], start 15 and 12 bytes give
	 * [15,20, 30,37]. Start 25 moves forward to 30, and start 20, the end of the first range, also
	 * moves to 30. An empty index yields [0,0], and an index with no sequence bytes yields an
	 * empty list.
	 */
	private List<Long> sequenceByteRanges(long byteOffsetStart, int nBytes) throws IllegalArgumentException
	{
		List<Long> toReadByteRanges = new ArrayList<Long>();

		if( this.fastaRecords.size() == 0 )
		{
			toReadByteRanges.add(0L);
			toReadByteRanges.add(0L);
			return toReadByteRanges;
		}

		// The start must lie inside the file, and nBytes must not exceed all sequence bytes
		// combined.
		if( byteOffsetStart < 0 || byteOffsetStart > this.filePath.length() -1 )
			throw new IllegalArgumentException(byteOffsetStart+": the starting offset must be a value between 0 and (file size - 1)");
		if( nBytes > totalSequenceBytes() )
			throw new IllegalArgumentException(nBytes+": the number of bytes to read is larger than the file size");

		// Get a list of all byte ranges that we need to read
		List<Long> sequenceByteRanges = sequenceByteRanges();
		int byteOffsetStartPosition;	// Where the offset we need is within the list of byteRanges

		// If there is something to read at all, helps in case we only need to parse FASTA descriptions
		boolean somethingToRead = false;
		// Any pair with a positive width means there is sequence to read. If every record has an
		// empty sequence, no ranges are returned.
		for( int i=0; i<sequenceByteRanges.size()-1; i+=2 )
			if( ( sequenceByteRanges.get(i+1) - sequenceByteRanges.get(i) ) > 0 )
			{
				somethingToRead = true;
				break;
			}
		if( ! somethingToRead )
			return toReadByteRanges;

		// Identify where byteOffsetStart lies within sequenceByteRanges
		byteOffsetStartPosition = Collections.binarySearch(sequenceByteRanges, byteOffsetStart);
		if( byteOffsetStartPosition < 0 ) // No start offset was found in sequenceByteRanges, because it was probably within a range of description bytes
		{
			// Turns the negative result back into the insertion point: for start 15 in
			// [10,20,30,50] the search returns -2, giving -(-2+1) = 1.
			byteOffsetStartPosition = -(byteOffsetStartPosition+1); // Get actual position in sequenceByteRanges
			// If the element at the position which Collections.binarySearch() returned (positive version
			// of byteOffsetStartPosition) is odd, then it definitely lies within a sequence byte range
			if( byteOffsetStartPosition%2 != 0 )
				// Of the two closest bounding positions, we take the smallest one
				byteOffsetStartPosition--;
			// Elsewhere, if an even number was found it is the begin of a sequence range, so put offset there, it is the nearest byte
			else if( byteOffsetStartPosition < sequenceByteRanges.size() )
				byteOffsetStart = sequenceByteRanges.get(byteOffsetStartPosition);
		}
		else // byteOffsetStart has an exact match within the list of sequence byte ranges
		{
			// An even exact match is already the start of a range and needs no change.
			if( byteOffsetStartPosition%2 != 0 )
			{
				// If an odd number was found, that means byteOffsetStart was the end of a sequence byte range
				// Put the pointer in the start sequence byte range and the new offset
				byteOffsetStartPosition++;
				if( byteOffsetStartPosition < sequenceByteRanges.size() )
					byteOffsetStart = sequenceByteRanges.get(byteOffsetStartPosition);
			}
		}
		// A start at or after the end of the last range leaves nothing to read
		if( byteOffsetStartPosition >= sequenceByteRanges.size() )
			return toReadByteRanges;

		// The current block runs from the adjusted start to the end of the range it falls in.
		long currentBlockStartOffset =  byteOffsetStart;
		long currentBlockEndOffset = sequenceByteRanges.get(byteOffsetStartPosition+1); // +1 Since offset==sequenceByteRanges.get(i)->beginning of the block

		// Build a list with all the sequence byte ranges that we need to read, sequentially
		while( nBytes > 0 )
		{
			// Each pass adds one pair: either a partial block that meets the remaining count, or
			// the rest of the whole block before moving on to the next range.
			toReadByteRanges.add(currentBlockStartOffset);

			if( currentBlockStartOffset + nBytes < currentBlockEndOffset )
			{
				toReadByteRanges.add(currentBlockStartOffset+nBytes	);
				break;
			}
			else
				toReadByteRanges.add(currentBlockEndOffset);

			// Subtracts what this block supplied. In the example, 12 - (20 - 15) leaves 7 bytes
			// for the next range.
			nBytes -= (currentBlockEndOffset - currentBlockStartOffset);

			// Stops after the last range even if bytes are still owed, so the returned pairs can
			// total fewer than nBytes.
			if( byteOffsetStartPosition+2 < sequenceByteRanges.size() )
			{
				byteOffsetStartPosition += 2;
				currentBlockStartOffset = sequenceByteRanges.get(byteOffsetStartPosition);
				currentBlockEndOffset = sequenceByteRanges.get(byteOffsetStartPosition+1);
			}
			else break; // Nothing more to read after the last range
		}

		return toReadByteRanges;
	}

	// Reads an arbitrary list of ranges sequentially into byteBuffer given
	// Ranges need to be in the form (start0, end0, start1, end1, ...)
	private void readByteRanges(ByteBuffer bBuffer, List<Long> byteRanges) throws FileNotFoundException, IOException
	{
		// All checks run before the file is opened. The list must hold complete pairs and be
		// non-decreasing throughout, between pairs as well as within them, so [10,20,15,18] is
		// rejected. The total width must not exceed the buffer's capacity.
		if( byteRanges.size() % 2 != 0 )
			throw new IllegalArgumentException("Size of ranges list is odd");

		long nBytesTotal = 0L;
		for( int i=0; i<byteRanges.size()-1; i++ )
		{
			if( byteRanges.get(i) >  byteRanges.get(i+1) )
				throw new IllegalArgumentException("Ranges not valid at "+i);
			// Only even positions start a range
			if( i%2 == 0 )
				nBytesTotal += (byteRanges.get(i+1) - byteRanges.get(i));
		}

		if( nBytesTotal > bBuffer.capacity() )
			throw new IllegalArgumentException(nBytesTotal+": the number of bytes to read exceeds the buffer size "+bBuffer.capacity());

		// Opens a new channel per call. For each range it moves to the start, makes one read into
		// a buffer exactly that wide, and appends the result to bBuffer, so bBuffer ends up
		// holding the ranges back to back.
		FileChannel inFC 									= new RandomAccessFile(this.filePath, "r").getChannel();
		try
		{
			for( int i=0; i<byteRanges.size()-1; i+=2 )
			{
				ByteBuffer middleBuffer = ByteBuffer.allocate((int)(byteRanges.get(i+1)-byteRanges.get(i)));
				middleBuffer.clear();
				inFC.position( byteRanges.get(i) );
				inFC.read(middleBuffer);
				middleBuffer.flip();
				bBuffer.put(middleBuffer);
			}
		}
		finally {
			inFC.close();
		}

	}

	// Returns the amount of bytes in the file used by sequence
	private long totalSequenceBytes()
	{
		// Sum of all range widths: ranges [10,20,30,50] give 10 + 20 = 30.
		long sequenceByteCount = 0L;
		List<Long> byteRanges = sequenceByteRanges();
		for( int i=0; i<byteRanges.size()-1; i+=2 )
			sequenceByteCount += byteRanges.get(i+1)-byteRanges.get(i);
		return sequenceByteCount;
	}

	// Returns the file offset from which byteCount sequence bytes remain until the end
	private long countSequenceBytesBackwards(long byteCount) throws IllegalArgumentException
	{
		if( byteCount < 0  || byteCount > totalSequenceBytes() )
			throw new IllegalArgumentException	(
					byteCount+": the amount of bytes to read must be between 0 and "+
					totalSequenceBytes()
					);
		List<Long> byteRanges = sequenceByteRanges();
		int i=byteRanges.size()-1;
		if( byteCount == 0 )
			return this.filePath.length()-1;
		// Walks the ranges from the end, subtracting whole widths. With ranges [10,20,30,50],
		// byteCount 20 consumes 30..50 and returns 30 - 0 - 1 = 29. byteCount 25 also consumes
		// 10..20, leaving -5, and returns 10 + 5 - 1 = 14. In both cases the result is one below
		// the first of the last byteCount sequence bytes.
		while( byteCount > 0 && ( i-1 >= 0 ) )
		{
			byteCount -= ( byteRanges.get(i) - byteRanges.get(i-1));
			i-=2;
		}
		return byteRanges.get(i+1) - byteCount - 1;
	}

	/**
	 * Samples nBytes of sequence bytes and returns whether the share of accepted characters
	 * reaches threshold. While more than a buffer remains, it reads full buffers from independent
	 * random starts, then makes one final read for the remainder, which spreads large requests
	 * across the file. Starts are drawn between 0 and the offset from countSequenceBytesBackwards,
	 * and a start inside a header is moved to the next sequence range.
	 */
	private boolean isDnaFile(long nBytes, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps)
		throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( nBytes < 0 || nBytes > totalSequenceBytes() )
			throw new IllegalArgumentException(nBytes+": the number of read bytes must be between 0 and file size");

		// The average is truncated to int, so a value such as 1.1 becomes 1 and no rounding
		// happens. With 2 bytes per character, nBytes 5 becomes 6.
		int bytesPerChar 			= (int) this.fileCharset.newEncoder().averageBytesPerChar();
		while( (nBytes%bytesPerChar) != 0 ) // Round number of bytes to make it multiple of character size
			nBytes += 1L;
		long readLimit 				= countSequenceBytesBackwards(nBytes);
		Random randomizer 			= new Random();
		int matchingChars 			= 0;
		int nonMatchingChars 		= 0;
		ByteBuffer bBuffer 			= ByteBuffer.allocate(I_byteBufferSize);

		// The accepted set starts from the bases that DNABase.N expands to, and each flag widens
		// it. Membership is tested against DNABase.valueOf of each decoded character.
		List<DNABase> goodBases = new ArrayList<DNABase> ( Arrays.asList( DNABase.N.expandToUnambiguous() ) ); // All unambiguous bases
		if( includeN == true )
			goodBases.add(DNABase.N);
		if( includeAmbiguous == true )
		{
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
		if( includeGaps == true )
			goodBases.add(DNABase.GAP);

		long randomSafeByte;
		while( nBytes > I_byteBufferSize )
		{
			bBuffer.clear();
			// Pick a random byte from 0 to max. sequence length and from that byte, read N bytes
			// Then try to detect if those are good DNA characters or not
			randomSafeByte = (long)( ( Math.abs( randomizer.nextLong() )/ ((double)Long.MAX_VALUE) ) * readLimit );
			while( (randomSafeByte%bytesPerChar) != 0 )
				randomSafeByte -= 1;
			// The ranges skip header bytes, so only sequence bytes, line separators included,
			// reach the decoder.
			readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = this.fileCharset.decode(bBuffer);

			while( cBuffer.hasRemaining() )
			{
				char c = cBuffer.get();
				// Line separators count as matches, so they never count against the ratio.
				if( goodBases.contains( DNABase.valueOf(c) ) || c == '\n' || c == '\r' ) matchingChars++;
				else nonMatchingChars++;
			}
			// Each pass accounts for one full buffer, so the loop exits with at most one buffer's
			// worth left for the final read.
			nBytes -= I_byteBufferSize;
		}

		bBuffer.clear();

		// Since we subtracted I_byteBufferSize a number of times from nBytes and there is a remainder, fill the ByteBuffer with it
		randomSafeByte = (long)( ( Math.abs( randomizer.nextLong() )/ ((double)Long.MAX_VALUE) ) * readLimit );
		while( (randomSafeByte%bytesPerChar) != 0 )
			randomSafeByte -= 1;
		// The final read always happens. nBytes now fits in an int because it is at most one
		// buffer.
		readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, (int)nBytes) );
		bBuffer.flip();
		CharBuffer cBuffer = this.fileCharset.decode(bBuffer);

		while( cBuffer.hasRemaining() )
		{
			char c = cBuffer.get();
			if( goodBases.contains( DNABase.valueOf(c) ) || c == '\n' || c == '\r' ) matchingChars++;
			else nonMatchingChars++;
		}

		// Ratio of matches to all decoded characters: 950 matches out of 1000 gives 0.95, which
		// passes the default threshold. If nothing was decoded the ratio is NaN and the comparison
		// yields false.
		if( ((double)matchingChars) / ((double)(matchingChars+nonMatchingChars) ) >= threshold )
			return true;
		else
			return false;

	}

	// Same as isDnaFile()
	private boolean isRnaFile(long nBytes, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps)
		throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( nBytes < 0 || nBytes > totalSequenceBytes() )
			throw new IllegalArgumentException(nBytes+": the number of read bytes must be between 0 and file size");

		int bytesPerChar 			= (int) this.fileCharset.newEncoder().averageBytesPerChar();
		while( (nBytes%bytesPerChar) != 0 ) // Round number of bytes to make it multiple of character size
			nBytes += 1L;
		long readableLimit 			= countSequenceBytesBackwards(nBytes);
		Random randomizer 			= new Random();
		int matchingChars 			= 0;
		int nonMatchingChars 		= 0;
		ByteBuffer bBuffer 			= ByteBuffer.allocate(I_byteBufferSize);

		// Built from RNABase in the same way as the DNA set; the ambiguity codes are added only
		// when includeAmbiguous is true.
		List<RNABase> goodBases = new ArrayList<RNABase> ( Arrays.asList( RNABase.N.expandToUnambiguous() ) ); // All unambiguous bases
		if( includeN == true )
			goodBases.add(RNABase.N);
		if( includeAmbiguous == true )
		{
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
		if( includeGaps == true )
			goodBases.add(RNABase.GAP);

		// Check by reading multiple, fully read segments from the file
		long randomSafeByte;
		while( nBytes > I_byteBufferSize )
		{
			bBuffer.clear();
			randomSafeByte = (long)( ( Math.abs( randomizer.nextLong() )/ ((double)Long.MAX_VALUE) ) * readableLimit );
			while( (randomSafeByte%bytesPerChar) != 0 )
				randomSafeByte -= 1;
			readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = this.fileCharset.decode(bBuffer);

			while( cBuffer.hasRemaining() )
			{
				char c = cBuffer.get();
				if( goodBases.contains( RNABase.valueOf(c) ) || c == '\n' || c == '\r' ) matchingChars++;
				else nonMatchingChars++;
			}
			nBytes -= I_byteBufferSize;
		}

		bBuffer.clear();

		randomSafeByte = (long)( ( Math.abs( randomizer.nextLong() )/ ((double)Long.MAX_VALUE) ) * readableLimit );
		while( (randomSafeByte%bytesPerChar) != 0 )
			randomSafeByte -= 1;
		readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, (int)nBytes) );
		bBuffer.flip();
		CharBuffer cBuffer = this.fileCharset.decode(bBuffer);

		while( cBuffer.hasRemaining() )
		{
			char c = cBuffer.get();
			if( goodBases.contains( RNABase.valueOf(c) ) || c == '\n' || c == '\r' ) matchingChars++;
			else nonMatchingChars++;
		}

		if( ((double)matchingChars) / ((double)(matchingChars+nonMatchingChars) ) >= threshold )
			return true;
		else
			return false;

	}

	// Same as isDnaFile()
	private boolean isProteinFile(long nBytes, double threshold, boolean includeX, boolean includeAmbiguous, boolean includeGaps, boolean includeStops)
		throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( nBytes < 0 || nBytes > totalSequenceBytes() )
			throw new IllegalArgumentException(nBytes+": the number of read bytes must be between 0 and file size");

		int bytesPerChar 			= (int) this.fileCharset.newEncoder().averageBytesPerChar();
		while( (nBytes%bytesPerChar) != 0 ) // Round number of bytes to make it multiple of character size
			nBytes += 1L;
		long readableLimit 			= countSequenceBytesBackwards(nBytes);
		Random randomizer 			= new Random();
		int matchingChars 			= 0;
		int nonMatchingChars 		= 0;
		ByteBuffer bBuffer 			= ByteBuffer.allocate(I_byteBufferSize);

		// One accepted set, built from the flags, serves every sample as in isDnaFile
		List<AminoAcid> goodAminos = new ArrayList<AminoAcid> ( Arrays.asList( AminoAcid.X.expandToUnambiguous() ) );
		// X is accepted only with includeX, and B, Z and J only with includeAmbiguous. GAP and the
		// stop symbol $ follow their own flags.
		if( includeX == true ) goodAminos.add(AminoAcid.X);
		if( includeAmbiguous == true )
		{
			goodAminos.add(AminoAcid.B);
			goodAminos.add(AminoAcid.Z);
			goodAminos.add(AminoAcid.J);
		}
		if( includeGaps == true )
			goodAminos.add(AminoAcid.GAP);
		if( includeStops == true )
			goodAminos.add(AminoAcid.$);

		long randomSafeByte;
		while( nBytes > I_byteBufferSize )
		{
			bBuffer.clear();
			randomSafeByte = (long)( ( Math.abs( randomizer.nextLong() )/ ((double)Long.MAX_VALUE) ) * readableLimit );
			while( (randomSafeByte%bytesPerChar) != 0 )
				randomSafeByte -= 1;
			readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, I_byteBufferSize));
			bBuffer.flip();
			CharBuffer cBuffer = this.fileCharset.decode(bBuffer);

			while( cBuffer.hasRemaining() )
			{
				char c = cBuffer.get();
				if( goodAminos.contains( AminoAcid.valueOf(c) ) || c == '\n' || c == '\r' ) matchingChars++;
				else nonMatchingChars++;
			}
			nBytes -= I_byteBufferSize;
		}

		bBuffer.clear();

		randomSafeByte = (long)( ( Math.abs( randomizer.nextLong() )/ ((double)Long.MAX_VALUE) ) * readableLimit );
		while( (randomSafeByte%bytesPerChar) != 0 )
			randomSafeByte -= 1;
		readByteRanges(bBuffer, sequenceByteRanges(randomSafeByte, (int)nBytes) );
		bBuffer.flip();
		CharBuffer cBuffer = this.fileCharset.decode(bBuffer);

		while( cBuffer.hasRemaining() )
		{
			char c = cBuffer.get();
			if( goodAminos.contains( AminoAcid.valueOf(c) ) || c == '\n' || c == '\r' ) matchingChars++;
			else nonMatchingChars++;
		}

		if( ((double)matchingChars) / ((double)(matchingChars+nonMatchingChars) ) >= threshold )
			return true;
		else
			return false;

	}

	/**
	 * Converts a share of all sequence bytes into a byte count, with fractions truncated: 0.25 of
	 * 1000 bytes is 250. It then samples that many bytes.
	 */
	public boolean isDnaFile(double contentsRatio, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if( contentsRatio < 0 || contentsRatio > 1 )
			throw new IllegalArgumentException(contentsRatio+": the proportion of the file to be read must be a value between 0.0 and 1.0");

		long nBytes = (long) ( this.totalSequenceBytes()*contentsRatio );

		// nBytes is a long, so this calls the private byte-count overload instead of recursing
		// into the ratio version.
		return this.isDnaFile(nBytes, threshold, includeN, includeAmbiguous, includeGaps);
	}

	/**
	 * The defaults accept N and ambiguity codes but not gaps.
	 */
	public boolean isDnaFile(double contentsRatio, double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return this.isDnaFile(contentsRatio, threshold, true, true, false);
	}


	// This is a shortcut to smartly decide which function to call
	// The number of bytes to read is decided by the file size
	public boolean isDnaFile(double threshold)
			throws FastaReaderNotParsedException, IllegalArgumentException,
			FileNotFoundException, IOException
	{
		// Three tiers by total sequence bytes, shown with the default buffer. Over 2097152 bytes,
		// only one buffer's worth is sampled. Over 4096 bytes (a 512th of the buffer), all
		// sequence bytes are read. At or below 4096, all bytes are read and gaps are accepted too.
		long nBytes = this.totalSequenceBytes();
		if( nBytes > I_byteBufferSize )
			return this.isDnaFile(I_byteBufferSize, threshold, true, true, false);
		else if( nBytes > I_byteBufferSize/512 )
			return this.isDnaFile(nBytes, threshold, true, true, false);
		else
			return this.isDnaFile(nBytes, threshold, true, true, true);	// Very small sequences also accept gaps
	}

	public boolean isDnaFile() throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		// At least 95% of the sampled characters must be accepted.
		return this.isDnaFile(0.95);
	}

	public boolean isRnaFile(double contentsRatio, double threshold, boolean includeN, boolean includeAmbiguous, boolean includeGaps) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if( contentsRatio < 0 || contentsRatio > 1 )
			throw new IllegalArgumentException(contentsRatio+": the proportion of the file to be read must be a value between 0.0 and 1.0");

		long nBytes = (long) ( this.totalSequenceBytes()*contentsRatio );

		return this.isRnaFile(nBytes, threshold, includeN, includeAmbiguous, includeGaps);
	}

	public boolean isRnaFile(double contentsRatio, double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		// Unlike the DNA defaults, ambiguity codes are rejected here.
		return this.isRnaFile(contentsRatio, threshold, true, false, false);
	}

	// This is a shortcut to smartly decide which function to call
	// The number of bytes to read is decided by the file size
	public boolean isRnaFile(double threshold) 
			throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, 
			IOException
	{
		// Same size tiers as isDnaFile(double); only the smallest tier accepts ambiguous bases and
		// gaps.
		long nBytes = this.totalSequenceBytes();
		if( nBytes > I_byteBufferSize )
			return this.isRnaFile(I_byteBufferSize, threshold, true, false, false); 
		else if( nBytes > I_byteBufferSize/512 )
			return this.isRnaFile(nBytes, threshold, true, false, false);
		else 
			return this.isRnaFile(nBytes, threshold, true, true, true);	// Very small sequences also accept ambiguous bases and gaps
	}

	public boolean isRnaFile() throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return this.isRnaFile(0.95);
	}

	public boolean isProteinFile(double contentsRatio, double threshold, boolean includeX, boolean includeAmbiguous, boolean includeGaps, boolean includeStops) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		if( contentsRatio < 0 || contentsRatio > 1 )
			throw new IllegalArgumentException(contentsRatio+": the proportion of the file to be read must be a value between 0.0 and 1.0");

		long nBytes = (long) ( this.totalSequenceBytes()*contentsRatio );

		return this.isProteinFile(nBytes, threshold, includeX, includeAmbiguous, includeGaps, includeStops);
	}

	public boolean isProteinFile(double contentsRatio, double threshold) throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		// Accepts X, gaps and stop symbols, but not ambiguous codes.
		return this.isProteinFile(contentsRatio, threshold, true, false, true, true);
	}


	// This is a shortcut to smartly decide which function to call
	// The number of bytes to read is decided by the file size
	public boolean isProteinFile(double threshold) 
			throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, 
			IOException
	{
		// Same size tiers. Gaps and stops are accepted in every tier, and the smallest tier also
		// accepts ambiguous codes.
		long nBytes = this.totalSequenceBytes();
		if( nBytes > I_byteBufferSize )
			return this.isProteinFile(I_byteBufferSize, threshold, true, false, true, true);
		else if( nBytes > I_byteBufferSize/512 )
			return this.isProteinFile(nBytes, threshold, true, false, true, true);
		else 
			return this.isProteinFile(nBytes, threshold, true, true, true, true);	// Very small sequences also accept ambiguous amino acids
	}

	public boolean isProteinFile() throws FastaReaderNotParsedException, IllegalArgumentException, FileNotFoundException, IOException
	{
		return this.isProteinFile(0.95);
	}

	
	
	public Charset charset()
	{
		return this.fileCharset;
	}

	public int getPosition()
	{
		return this.position;
	}

	/**
	 * Position may equal the record count, which leaves the cursor past the end, so the
	 * next*Sequence methods return null.
	 */
	public void setPosition(int position) throws IllegalArgumentException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( position < 0 || position > this.fastaRecords.size() )
			throw new IllegalArgumentException(position+": position must be a value between 0 and the number of FASTA records");

		this.position = position;
	}

	// Retrieves the sequence based on index
	public BioSequence getSequence(int index) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		// Valid indexes run from 0 to size-1 and refer to the current list order, which
		// findSortedRecords can change.
		if( index < 0 || index > this.fastaRecords.size() -1 )
			throw new IndexOutOfBoundsException(index+": index must be a positive value smaller than fastaRecords.size()");

		// Delegates to the record, which holds the offsets found by the parse.
		return this.fastaRecords.get(index).retrieveBioSequence();
	}

	public DNASequence getDnaSequence(int index) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( index < 0 || index > this.fastaRecords.size() -1 )
			throw new IndexOutOfBoundsException(index+": index must be a positive value smaller than fastaRecords.size()");

		// Each typed getter passes true to the record's retrieve call.
		return this.fastaRecords.get(index).retrieveDnaSequence(true);
	}

	public RNASequence getRnaSequence(int index) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( index < 0 || index > this.fastaRecords.size() -1 )
			throw new IndexOutOfBoundsException(index+": index must be a positive value smaller than fastaRecords.size()");

		return this.fastaRecords.get(index).retrieveRnaSequence(true);
	}

	public ProteinSequence getProteinSequence(int index) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( index < 0 || index > this.fastaRecords.size() -1 )
			throw new IndexOutOfBoundsException(index+": index must be a positive value smaller than fastaRecords.size()");

		return this.fastaRecords.get(index).retrieveProteinSequence(true);
	}

	// Reads the description line of each record from the file and stores it in the record
	public void loadDescriptionsIntoRecords(boolean force)	throws FileNotFoundException, IOException
	{
		// Uses one channel and one buffer for all records. Records whose headerLineSB is already
		// set are skipped unless force is true. The parsed flag is not checked.
		FileChannel inFC 			= new FileInputStream(this.filePath).getChannel();
		ByteBuffer bBuffer 			= ByteBuffer.allocate(I_byteBufferSize);
		long fileByteOffset;
		long cBytes;
		CharBuffer cBuffer;
		StringBuilder descriptionSB;

		try
		{
			for(FASTAFileRecord fastaRecord : this.fastaRecords)
			{
				if( force == true || fastaRecord.headerLineSB == null )
				{
					fileByteOffset 			= fastaRecord.descriptionByteOffset;
					cBytes 					= 0L;
					descriptionSB 			= new StringBuilder();
					
					// Jumps straight to the header's '>'. Only one buffer is read per record, so
					// at most I_byteBufferSize bytes of a header are decoded.
					inFC.position( fastaRecord.descriptionByteOffset );					
					if( inFC.read(bBuffer) != -1
							&& fileByteOffset < fastaRecord.descriptionByteOffset + fastaRecord.descriptionBytes )
					{
						bBuffer.flip();
						
						// If we deal with UTF-8 files, trim the buffer until there is no multi-byte character
						// The bytes that make the letter will be read again
						if( this.fileCharset == Charset.forName("UTF-8") 
								&& inFC.size() - inFC.position() > 0 )
							inFC.position( inFC.position() - UTF8BufferTrimmer.endTrimUTF8Characters(bBuffer) );
						
						cBuffer = this.fileCharset.decode(bBuffer);
						bBuffer.clear();
						
						// Stops at the header's byte count, so sequence bytes that follow in the
						// buffer are ignored. Counting encoded widths keeps this boundary right
						// for multi-byte characters.
						while( cBuffer.hasRemaining() && fileByteOffset < fastaRecord.descriptionByteOffset + fastaRecord.descriptionBytes )
						{						
							char c = cBuffer.get();						
							cBytes = this.fileCharset.encode( String.valueOf(c) ).limit();
							descriptionSB.append(c);

							fileByteOffset += cBytes;
						}
					}
					
					// The header bytes include the '>' and the line separator. The '>' is removed
					// here, and the text is then passed through StringBuilderTrimmer with the
					// file's separator format.
					if(descriptionSB.charAt(0) == '>')
						descriptionSB.deleteCharAt(0);
					
					StringBuilderTrimmer.trim(descriptionSB, this.fileLineSeparatorFormat);

					// Cached on the record, where findRecords, matchRecords and findSortedRecords
					// read it.
					fastaRecord.headerLineSB = descriptionSB; // Put the description into the record
				} // end if
			}
		}
		finally
		{
			inFC.close();
		}
	}

	/**
	 * Advances the cursor before returning. After the last record, position equals the record
	 * count, and later calls return null until setPosition moves it back. Each call passes true to
	 * the record's retrieve method.
	 */
	public DNASequence nextDnaSequence(boolean removeGaps) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( this.position < this.fastaRecords.size() )
		{
			this.position++;
			return this.fastaRecords.get(this.position-1).retrieveDnaSequence(true);
		}
		else
			return null;
	}

	/**
	 * Same cursor handling as nextDnaSequence, using the record's RNA retrieval.
	 */
	public RNASequence nextRnaSequence(boolean removeGaps) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( this.position < this.fastaRecords.size() )
		{
			this.position++;
			return this.fastaRecords.get(this.position-1).retrieveRnaSequence(true);
		}
		else
			return null;
	}

	/**
	 * Same cursor handling, using the record's protein retrieval.
	 */
	public ProteinSequence nextProteinSequence() throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		if( this.position < this.fastaRecords.size() )
		{
			this.position++;
			return this.fastaRecords.get(this.position-1).retrieveProteinSequence(true);
		}
		else
			return null;
	}

	public List<FASTAFileRecord> getFastaRecords() throws FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		// Returns the live list, not a copy, so changes made through it alter this reader's index,
		// index lookups and cursor.
		return this.fastaRecords;
	}

	/**
	 * A linear scan in current list order; a record matches only if its whole description equals
	 * the query. The cached headerLineSB is used when present and forceRetrieve is false;
	 * otherwise the record's retrieveDescriptionSB supplies the text.
	 */
	public List<FASTAFileRecord> findRecords(	String description, boolean caseInsensitive,
												boolean forceRetrieve )
		throws FileNotFoundException, IOException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>();

		for(FASTAFileRecord fastaRecord : this.fastaRecords)
		{
			if( forceRetrieve == true || fastaRecord.headerLineSB == null )
			{
				if( caseInsensitive == true )
				{
					if( fastaRecord.retrieveDescriptionSB().toString().equalsIgnoreCase(description) )
						matchingRecords.add(fastaRecord);
				}
				else
				{
					if( fastaRecord.retrieveDescriptionSB().toString().equals(description) )
						matchingRecords.add(fastaRecord);
				}

			}
			else
			{
				if( caseInsensitive == true )
				{
					if( fastaRecord.headerLineSB.toString().equalsIgnoreCase(description) )
						matchingRecords.add(fastaRecord);
				}
				else
				{
					if( fastaRecord.headerLineSB.toString().equals(description) )
						matchingRecords.add(fastaRecord);
				}
			}
		}

		return matchingRecords;

	}

	/**
	 * Case-sensitive, and uses cached headers where present.
	 */
	public List<FASTAFileRecord> findRecords(	String description )
			throws FileNotFoundException, IOException, FastaReaderNotParsedException
		{
			return findRecords(description, false, false);
		}
	
	/**
	 * Loads any missing headers, sorts the shared record list by description in place, then
	 * binary-searches for one match and widens to adjacent equal records. Equal descriptions sit
	 * next to each other after sorting, so each scan stops at the first mismatch. Results come
	 * back as the found record, then earlier neighbours nearest first, then later ones.
	 */
	public List<FASTAFileRecord> findSortedRecords(	String description, boolean caseInsensitive, boolean resortByOffset )
			throws FileNotFoundException, IOException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		Comparator<FASTAFileRecord> comparator = ( caseInsensitive == true ) ? FASTAFileRecord.descriptionComparatorCaseInsensitive : FASTAFileRecord.descriptionComparator;
		// Missing headers are loaded first so every record has headerLineSB text, which the
		// neighbour scans below read directly.
		loadDescriptionsIntoRecords(false);
		
		Collections.sort(this.fastaRecords, comparator);
		// A probe record carrying only the query text in headerLineSB. Its null file and zero
		// offsets are never used for reading here.
		FASTAFileRecord dummyRecord = new FASTAFileRecord(null, null, null, 0L, 0L, 0L, 0L, null, 0L);
		dummyRecord.headerLineSB =  new StringBuilder(description);

		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>();
		// binarySearch may return any one of several equal elements, which is why both directions
		// are scanned.
		int searchPosition = Collections.binarySearch(this.fastaRecords, dummyRecord, comparator);
		
		if( searchPosition >= 0 )
		{					
			matchingRecords.add(this.fastaRecords.get(searchPosition));
			for( int i=searchPosition-1; i>=0; i-- )
			{
				if( caseInsensitive )
				{
					if( this.fastaRecords.get(i).headerLineSB.toString().equalsIgnoreCase(description) )
						matchingRecords.add(this.fastaRecords.get(i));
					else			
						break;			
				}
				else
				{
					if( this.fastaRecords.get(i).headerLineSB.toString().equals(description) )
						matchingRecords.add(this.fastaRecords.get(i));
					else			
						break;		
				}		
				
			}
			for( int i=searchPosition+1; i<this.fastaRecords.size(); i++ )
			{
				if( caseInsensitive )
				{
					if( this.fastaRecords.get(i).headerLineSB.toString().equalsIgnoreCase(description) )
						matchingRecords.add(this.fastaRecords.get(i));
					else			
						break;			
				}
				else
				{
					if( this.fastaRecords.get(i).headerLineSB.toString().equals(description) )
						matchingRecords.add(this.fastaRecords.get(i));
					else			
						break;		
				}		
			}
		
		}
		
		// Restores order by sequence byte offset, which is the file order parse produces. Leaving
		// it false keeps the list in description order, which changes what indexes and the cursor
		// refer to and the order in which the byte-range helpers walk.
		if( resortByOffset == true )
			Collections.sort(this.fastaRecords, FASTAFileRecord.sequenceByteOffsetComparator);
		
		return matchingRecords;
	}

	public Map<String, List<FASTAFileRecord>> findRecords(	List<String> descriptions, boolean caseInsensitive,
															boolean forceRetrieve )
		throws FileNotFoundException, IOException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		// Keyed by query string, so duplicate queries collapse into one entry. Each value is the
		// list from the single-description findRecords.
		Map<String, List<FASTAFileRecord>> matchingRecords = new HashMap<String, List<FASTAFileRecord>>();

		for(String description : descriptions)
			matchingRecords.put(	description, findRecords(description, caseInsensitive, forceRetrieve) );

		return matchingRecords;
	}

	public Map<String, List<FASTAFileRecord>> findRecords(	List<String> descriptions)
			throws FileNotFoundException, IOException, FastaReaderNotParsedException
	{
			return findRecords(descriptions, false, false);
	}

	/**
	 * String.matches requires the pattern to cover the whole description: "chr.*" matches "chr1"
	 * but not "mychr1". The pattern is compiled again for every record, and an invalid pattern
	 * throws PatternSyntaxException at the first comparison.
	 */
	public List<FASTAFileRecord> matchRecords(	String descriptionRegex,
												boolean forceRetrieve )
		throws IOException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>();

		for(FASTAFileRecord fastaRecord : this.fastaRecords)
		{
			if( forceRetrieve == true || fastaRecord.headerLineSB == null )
			{
				if(fastaRecord.retrieveDescriptionSB().toString().matches(descriptionRegex))
					matchingRecords.add(fastaRecord);
			}
			else
			{
				if(fastaRecord.headerLineSB.toString().matches(descriptionRegex))
					matchingRecords.add(fastaRecord);
			}
		}

		return matchingRecords;
	}

	public List<FASTAFileRecord> matchRecords(	String descriptionRegex )
			throws IOException, FastaReaderNotParsedException
		{
			return matchRecords(descriptionRegex, false);
		}

	public Map<String, List<FASTAFileRecord>> matchRecords(	List<String> descriptionRegexes,
															boolean forceRetrieve )
		throws IOException, FastaReaderNotParsedException
	{
		if( this.fileParsed == false )
			throw new FastaReaderNotParsedException("File has not been successfully parsed.");

		// Keyed by pattern string, so duplicate patterns give one entry.
		Map<String, List<FASTAFileRecord>> matchingRecords = new HashMap<String, List<FASTAFileRecord>>();

		for(String descriptionRegex : descriptionRegexes)
		{
			matchingRecords.put( descriptionRegex, matchRecords(descriptionRegex, forceRetrieve) );
		}

		return matchingRecords;
	}

	public Map<String, List<FASTAFileRecord>> matchRecords(	List<String> descriptionRegexes )
			throws IOException, FastaReaderNotParsedException
	{
			return matchRecords(descriptionRegexes, false);
	}
	
	/**
	 * Adds a record for an empty sequence named newSeqName at the end of the file, covering no bytes
	 * of it, so the file is not changed; a later FASTAWriter.replace writes the sequence there.
	 */
	public FASTAFileRecord addEmptySeq(String newSeqName)
	{
		// Using the file length as both offsets, with zero widths, adds a zero-width pair at the
		// end of the file to sequenceByteRanges. The parsed flag is not checked, so this also
		// works before a parse, but a later forced parse clears the list and drops the record.
		FASTAFileRecord rec = new FASTAFileRecord(
				this.filePath, this.fileCharset, this.fileLineSeparatorFormat,
				this.filePath.length(), 0L,
				this.filePath.length(), 0L,
				new TreeMap<Long, Long>(), 0L
				);
		// The name is set directly as the cached header, so findRecords and matchRecords can find
		// this record without reading bytes that do not exist for it yet.
		rec.headerLineSB = new StringBuilder(newSeqName);
		this.fastaRecords.add(rec);
		return rec;
	}
   
	/**
	 * Timing harness that parses the same file 20 times, printing each duration and then the
	 * average. Garbage collection and a short sleep run between iterations.
	 */
	public static void main(String[] args)
	{
		String file = "/home/user/data/sample.fa";

		NullProgressMonitor progressMonitor = new NullProgressMonitor();
		FASTAReader fastaReader;
		File sequenceFile = new File(file);

		// The outer loop runs exactly once, with i equal to 0.
		for( int i=0; i<=0; i++)
		{
			long time = 0L;
			for(int j=0; j<20; j++)
			{
	        	fastaReader = new FASTAReader(sequenceFile, Charset.defaultCharset());
				try {
					long startMillis = System.currentTimeMillis();
					// A fresh reader is made each iteration, so every run scans the whole file.
					fastaReader.parse(true, progressMonitor);
					long endMillis = System.currentTimeMillis();
					long diffMillis = endMillis - startMillis;
					time += diffMillis;
					System.out.println("Parse Time ("+I_byteBufferSize/1024+"kB) "+diffMillis+"ms");
				} catch (OperationCanceledException | IOException e) {
					e.printStackTrace();
				}
				fastaReader = null;
				System.gc();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) { e.printStackTrace(); }
			}
			// Integer division truncates both the average to whole milliseconds and the buffer
			// size to whole MiB.
			System.out.println("Parse Time ("+I_byteBufferSize/1048576+"MB) "+((time/20))+"ms");

		}
	}

}
