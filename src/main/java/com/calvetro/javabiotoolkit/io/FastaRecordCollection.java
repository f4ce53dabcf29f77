/*
 * Holds the FASTA records of a file as a list and looks them up by description. findSortedRecords
 * sorts the list itself by description, binary searches it with a key record, then walks outwards
 * from the hit to collect equal descriptions, and can restore offset order afterwards. The
 * findRecords and matchRecords methods instead scan every record in list order, using its cached
 * header text or re-reading it from the file. Their list overloads map each query string to its
 * own result list.
 */
package com.calvetro.javabiotoolkit.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastaRecordCollection extends ArrayList<FASTAFileRecord> {

	public FastaRecordCollection findSortedRecords(String description,
			boolean caseInsensitive, boolean resortByOffset) {
		// re-sort the FASTAFileRecords in the names ordering
		Comparator<FASTAFileRecord> comparator = caseInsensitive ? FASTAFileRecord.descriptionComparatorCaseInsensitive
				: FASTAFileRecord.descriptionComparator;

		// This sorts the list in place, so callers see description order afterwards unless
		// resortByOffset is true. The binary search below relies on this same comparator.
		Collections.sort(this, comparator);

		// Key record used only for the search; its description is the only field set.
		FASTAFileRecord dummyRecord = new FASTAFileRecord(null, null, null, 0,
				0, 0, 0, null, 0);
		dummyRecord.headerLineSB = new StringBuilder(description);

		FastaRecordCollection matchingRecords = new FastaRecordCollection();

		// A non-negative result is the index of some matching record, not necessarily the first,
		// so neighbours on both sides are checked. A negative result leaves the result empty.
		int searchPosition = Collections.binarySearch(this, dummyRecord, comparator);
		if (searchPosition >= 0) {
			matchingRecords.add(this.get(searchPosition));
			// add downwards
			for (int i = searchPosition - 1; i >= 0; i--) {
				// The walk stops at the first neighbour with a different description, because the
				// sort keeps equal descriptions next to each other.
				if (caseInsensitive) {
					if (this.get(i).headerLineSB.toString()
							.equalsIgnoreCase(description)) {
						matchingRecords.add(this.get(i));
					} else {
						break;
					}
				} else {
					if (this.get(i).headerLineSB.toString().equals(
							description)) {
						matchingRecords.add(this.get(i));
					} else {
						break;
					}
				}
			}

			for (int i = searchPosition + 1; i < this.size(); i++) {
				if (caseInsensitive) {
					if (this.get(i).headerLineSB.toString()
							.equalsIgnoreCase(description)) {
						matchingRecords.add(this.get(i));
					} else {
						break;
					}
				} else {
					if (this.get(i).headerLineSB.toString().equals(
							description)) {
						matchingRecords.add(this.get(i));
					} else {
						break;
					}
				}
			}

		}

		// Sorts by sequenceByteOffsetComparator.
		if (resortByOffset) {
			// restore the byte offset order
			Collections.sort(this,
					FASTAFileRecord.sequenceByteOffsetComparator);

		}

		return matchingRecords;

	}
	
	public List<FASTAFileRecord> findRecords(String description, boolean caseInsensitive, boolean forceRetrieve){
		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>();
		for(FASTAFileRecord fastaRecord:this){
			// Re-reads the description from the file when asked to, or when none is cached. A read
			// failure is thrown.
			if(forceRetrieve || fastaRecord.headerLineSB == null){
				try {
					String tName = fastaRecord.retrieveDescriptionSB().toString();
					// With caseInsensitive false only an exact match counts, so "abc" matches
					// "ABC" only when caseInsensitive is true.
					if(caseInsensitive && tName.equalsIgnoreCase(description)){
						matchingRecords.add(fastaRecord);
					}
					else{
						if(tName.equals(description)){
							matchingRecords.add(fastaRecord);
						}
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			else{
				if(caseInsensitive && fastaRecord.headerLineSB.toString().equalsIgnoreCase(description)){
					matchingRecords.add(fastaRecord);
				}
				else{
					if(fastaRecord.headerLineSB.toString().equals(description)){
						matchingRecords.add(fastaRecord);
					}
				}
			}
		}
		return matchingRecords;
	}
	
	public List<FASTAFileRecord> findRecords(String description){
		return findRecords(description, false, false);
	}
	
	/**
	 * Keys are the query strings, so a description repeated in the list yields one entry.
	 */
	public Map<String, List<FASTAFileRecord>> findRecords(List<String> descriptions, boolean caseInsensitive, boolean forceRetrieve){
		Map<String, List<FASTAFileRecord>> matchingRecords = new HashMap<String, List<FASTAFileRecord>>();
		for(String description : descriptions){
			matchingRecords.put(description, findRecords(description, caseInsensitive, forceRetrieve));
		}
		return matchingRecords;
	}
	
	public Map<String, List<FASTAFileRecord>> findRecords(List<String> descriptions){
		return findRecords(descriptions, false, false);
	}
	
	public List<FASTAFileRecord> matchRecords(String descriptionRegex, boolean forceRetrieve){
		List<FASTAFileRecord> matchingRecords = new ArrayList<FASTAFileRecord>();
		for(FASTAFileRecord fastaRecord:this){
			if(forceRetrieve || fastaRecord.headerLineSB == null){
				try {
					String tName = fastaRecord.retrieveDescriptionSB().toString();
					// String.matches needs the whole description to match, so "chr" does not match
					// "chr1" but "chr.*" does.
					if(tName.matches(descriptionRegex)){
						matchingRecords.add(fastaRecord);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			else{
				if(fastaRecord.headerLineSB.toString().matches(descriptionRegex)){
					matchingRecords.add(fastaRecord);					
				}
			}
		}
		return matchingRecords;
	}
	
	public List<FASTAFileRecord> matchRecords(String descriptionRegex){
		return matchRecords(descriptionRegex, false);
	}
	
	public Map<String, List<FASTAFileRecord>> matchRecords(List<String> descriptionRegexes, boolean forceRetrieve){
		Map<String, List<FASTAFileRecord>> matchingRecords = new HashMap<String, List<FASTAFileRecord>>();
		for(String descriptionRegex : descriptionRegexes){
			matchingRecords.put(descriptionRegex, matchRecords(descriptionRegex, forceRetrieve));
		}
		return matchingRecords;
	}
	
	public Map<String, List<FASTAFileRecord>> matchRecords(List<String> descriptionRegexes){
		return matchRecords(descriptionRegexes, false);
	}
	
	/**
	 * Uses an exact, case-sensitive match on cached descriptions and returns the earliest match in
	 * the list's current order, or null if none.
	 */
	public FASTAFileRecord findRecord(String description){
		List<FASTAFileRecord> records = findRecords(description);
		if(records.size() == 0){
			return null;
		}
		else{
			return records.get(0);
		}
	}
	
	/**
	 * Returns the last record in current list order, which is description order if
	 * findSortedRecords ran without resorting.
	 */
	public FASTAFileRecord lastRecord(){
		if(this.size() == 0){
			return null;
		}
		else{
			return this.get(this.size()-1);
		}
	}
	
}
