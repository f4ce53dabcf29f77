package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.utils.Permutator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Nucleotide sequence class. Supports end-specific directionality (5-3 and
 * 3-5)
 */
public class DNASequence extends BioSequence {

	private static final long serialVersionUID = -8391530562948958905L;

	/**
	 * 
	 * @param description
	 *            This is copied inside the constructor, so modifying later on
	 *            this instance won't affect the sequence description of this object.
	 * @param direction
	 *            object instances which can not be modified will be kept as
	 *            with this constructors.
	 * @param sequenceString
	 * @throws IllegalArgumentException
	 */
	public DNASequence(String description, NucleotideSequenceDirectionality direction, String sequenceString)
			throws IllegalArgumentException {
		// The capacity passed up is only a size hint; residues are appended one by one below, so a
		// bad character stops construction after the earlier bases were added.
		super(description, direction, sequenceString.length());

		for (int i = 0; i < sequenceString.length(); i++) {
			// Each character must map to a DNABase; a null lookup means the symbol is not a valid
			// base, and the whole string is rejected.
			if (DNABase.valueOf(sequenceString.charAt(i)) == null) {
				throw new IllegalArgumentException("'" + sequenceString.charAt(i)
						+ "' invalid character when creating a sequence of " + "class "
						+ this.getClass().getCanonicalName());
			} else
				sequence.add(DNABase.valueOf(sequenceString.charAt(i)));
		}
	}

	/**
	 * This constructor defaults sequence description to the sequence string itself.
	 * 
	 * This constructor assumes that the DNASequence is 5c-3c.
	 * 
	 * @param sequenceString
	 * @throws IllegalArgumentException
	 */
	public DNASequence(String sequenceString) throws IllegalArgumentException {
		this(sequenceString, NucleotideSequenceDirectionality.C5_C3, sequenceString);
	}

	/**
	 * Creates a new DNASequence with the given residues in the provided List.
	 * 
	 * @param description
	 *            this is copied inside the constructor. Modifying it later on
	 *            won't affect the sequence description of this object.
	 * @param direction
	 *            Object referenced is kept as is, being careful in case
	 *            objects of this class are edited later on!
	 * @param sequence
	 * @throws IllegalArgumentException
	 */
	public DNASequence(String description, NucleotideSequenceDirectionality direction, List<BioResidue> sequence)
			throws IllegalArgumentException {
		// The capacity is zero because the superclass list is replaced with the caller's list
		// below.
		super(description, direction, 0);
		// Every element is checked before the list is adopted, so a mixed list never becomes the
		// sequence.
		for (BioResidue r : sequence) {
			if (!(r instanceof DNABase)) {
				throw new IllegalArgumentException(r.getClass().getName()
						+ " illegal BioResidue subclass when creating a sequence of " + "class "
						+ this.getClass().getName());
			}
		}
		// The sequence List passed is kept as is - be careful in case we allow
		// external edits!
		this.sequence = sequence;
	}

	/**
	 * Expands an ambiguous sequence into all possible combinations of its
	 * expanded residues.
	 * 
	 * @param includeAmbiguousResidues
	 *            whether each residue is expanded to all the symbols it may
	 *            represent, ambiguous ones included, or only to unambiguous ones.
	 * @return A list with one new sequence for every combination of the expanded
	 *         residues, so if two W are present in the sequence, four new
	 *         sequences will be created.
	 */

	@Override
	protected List<BioSequence> expand(boolean includeAmbiguousResidues) {
		// Each position holds the bases it may stand for, and indices holds how many there are,
		// which is the radix the Permutator counts in.
		List<List<BioResidue>> residuesList = new ArrayList<List<BioResidue>>(sequence.size());
		List<Integer> indices = new ArrayList<Integer>(sequence.size());
		// The product of choices per position, e.g. two W residues that expand to two bases each
		// give 2 * 2 = 4 sequences. It is only used as a capacity and can overflow for long
		// ambiguous sequences.
		int sequences = 1;
		if (includeAmbiguousResidues) {
			for (BioResidue r : sequence) {
				residuesList.add(Arrays.asList(r.expandToAll()));
				indices.add(r.expandToAll().length);
				sequences *= r.expandToAll().length;
			}
		} else {
			for (BioResidue r : sequence) {
				residuesList.add(Arrays.asList(r.expandToUnambiguous()));
				indices.add(r.expandToUnambiguous().length);
				sequences *= r.expandToUnambiguous().length;
			}
		}

		Permutator permutator = new Permutator(indices);

		// Each permutation picks one index per position, in sequence order, so basePosition
		// follows the position in the list being read.
		List<List<Integer>> residuesPermutations = permutator.generatePermutations();
		List<BioSequence> expandedSequences = new ArrayList<BioSequence>(sequences);
		for (List<Integer> l : residuesPermutations) {
			int basePosition = 0;
			ArrayList<BioResidue> residueList = new ArrayList<BioResidue>(sequence.size());
			for (Integer i : l) {
				residueList.add(residuesList.get(basePosition).get(i));
				basePosition++;
			}
			// Every expanded sequence keeps the same description and direction as this one.
			expandedSequences.add(new DNASequence(descriptionSB.toString(), (NucleotideSequenceDirectionality) direction, residueList));
		}
		return expandedSequences;
	}

	/**
	 * Adds a residue to the current BioSequence, overriding superclass method.
	 * 
	 * @param residue
	 */
	@Override
	public BioSequence add(BioResidue residue) throws IllegalArgumentException {
		// Only DNABase residues may enter, which keeps the casts to DNABase elsewhere in this
		// class valid.
		if (residue instanceof DNABase) {
			sequence.add(residue);
			return this;
		} else {
			throw new IllegalArgumentException(residue.getClass().getName()
					+ " illegal BioResidue subclass when adding to a sequence of " + "class "
					+ this.getClass().getName());
		}
	}

	/**
	 * Inserts a new base at the given position. Overriding superclass method.
	 * 
	 * @param index
	 *            first base of the sequence is in position 0
	 * @param residue
	 * @return
	 * @throws IllegalArgumentException
	 */
	@Override
	public BioSequence add(int index, BioResidue residue) throws IllegalArgumentException, IndexOutOfBoundsException {
		// The index is passed straight to the list, so an out-of-range index throws
		// IndexOutOfBoundsException from the list itself.
		if (residue instanceof DNABase) {
			sequence.add(index, residue);
			return this;
		} else {
			throw new IllegalArgumentException(residue.getClass().getName()
					+ " illegal BioResidue subclass when adding to a sequence of " + "class "
					+ this.getClass().getName());
		}
	}

	/**
	 * Converts this DNASequence in place to its complementary. If the 5-3 sequence
	 * is ATGC then the complementary is TACG and the 3-5 is CGTA. This object will
	 * be edited in place without creating a new DNASequence.
	 * 
	 * No control on the sequence direction is done by this method.
	 * 
	 * No progress monitoring is requested in this method.
	 * 
	 * @return The current instance, complemented.
	 */
	public DNASequence complement() {
		return this.complement(new NullProgressMonitor());
	}

	/**
	 * Bases are replaced one at a time, so a cancellation partway through leaves the sequence
	 * partly complemented.
	 */
	public DNASequence complement(IProgressMonitor monitor) {
		// Progress is reported as one unit of work per base.
		for (int i = 0; i < sequence.size(); i++) {
			sequence.set(i, ((DNABase) sequence.get(i)).getComplementary());
			if (monitor.isCanceled())
				throw new OperationCanceledException();
			monitor.worked(1);
		}
		return this;
	}

	/**
	 * Transcribes the current DNASequence into a RNASequence made of U, A, G, C.
	 * 
	 * @param monitor
	 * @return
	 */
	public RNASequence transcribe(IProgressMonitor monitor) {
		// The RNA copy is built in a fresh list, so this sequence is left unchanged.
		RNASequence rs = new RNASequence(descriptionSB.toString(), (NucleotideSequenceDirectionality) direction,
				new ArrayList<BioResidue>(sequence.size()));
		for (BioResidue b : sequence) {
			// Work is reported before the cancel check, the reverse of the order used in
			// complement.
			rs.sequence.add(((DNABase) b).getTranscript());
			monitor.worked(1);
			if (monitor.isCanceled())
				throw new OperationCanceledException();
		}
		return rs;
	}

	/**
	 * Transcribes the current DNASequence into a RNASequence made of U, A, G, C. No
	 * progressMonitor here.
	 * 
	 * @param fromIndex
	 * @param toIndex
	 *            exclusive.
	 * @return
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public RNASequence transcribe(int fromIndex, int toIndex) throws IndexOutOfBoundsException {
		// Bounds follow subList rules: fromIndex can be at least 0 and toIndex at most the length;
		// fromIndex equal to toIndex gives an empty RNASequence.
		if ((fromIndex < 0) || (toIndex > sequence.size())) {
			throw new IndexOutOfBoundsException();
		} else if (toIndex < fromIndex) {
			throw new IllegalArgumentException();
		} else {
			RNASequence rs = new RNASequence(descriptionSB.toString(), (NucleotideSequenceDirectionality) direction,
					new ArrayList<BioResidue>(sequence.size()));
			for (int i = fromIndex; i < toIndex; i++) {
				rs.sequence.add(((DNABase) sequence.get(i)).getTranscript());
			}
			return rs;
		}
	}

	/**
	 * Creates a new DNASequence with the specified sub-sequence of the present
	 * sequence.
	 * 
	 * @param fromIndex
	 *            start index.
	 * @return a new DNASequence built as subseq. of the current instance
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	@Override
	public BioSequence getSubsequence(int fromIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
		// The residues are copied into a new list, so the subsequence does not share storage with
		// this sequence. A fromIndex greater than the length gives a negative capacity and throws.
		List<BioResidue> newSubsequence = new ArrayList<BioResidue>(sequence.size() - fromIndex);
		newSubsequence.addAll(sequence.subList(fromIndex, sequence.size()));
		return new DNASequence(descriptionSB.toString(), (NucleotideSequenceDirectionality) direction, newSubsequence);
	}

	/**
	 * Creates a new DNASequence with the specified sub-sequence of the present
	 * sequence.
	 * 
	 * @param fromIndex
	 *            start index.
	 * @return a new DNASequence built as subseq. of the current instance
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	@Override
	public BioSequence getSubsequence(int fromIndex, int toIndex)
			throws IndexOutOfBoundsException, IllegalArgumentException {
		// Same copy as above; a toIndex below fromIndex fails here with a negative capacity.
		List<BioResidue> newSubsequence = new ArrayList<BioResidue>(toIndex - fromIndex);
		newSubsequence.addAll(sequence.subList(fromIndex, toIndex));
		return new DNASequence(descriptionSB.toString(), (NucleotideSequenceDirectionality) direction, newSubsequence);
	}

	/**
	 * Finds motifs in the current sequence starting from fromIndex, including the 2
	 * strands. Can search in both directions and find ambiguous matches.
	 * 
	 * @param fromIndex
	 * @param motif
	 * @param matchAmbiguous
	 * @param forward
	 * @param reverse
	 * @param complement
	 * @param reverseComplement
	 * @param progressMonitor
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws OperationCanceledException
	 */
	private List<Annotation> findMotifs(int fromIndex, BioSequence motif, boolean matchAmbiguous, boolean forward,
			boolean reverse, boolean complement, boolean reverseComplement, IProgressMonitor progressMonitor)
			throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
		// The class must match exactly, so a subclass of DNASequence is rejected as well.
		if (motif.getClass() != this.getClass()) {
			throw new IllegalArgumentException(motif.getClass().getName()
					+ " illegal BioSequence subclass when finding motifs in a " + "sequence of class "
					+ this.getClass().getName());
		}
		StringBuilder searchSB = new StringBuilder();
		String trailingString = "(...)";
		int searchStringMaxLength = 15;
		// Motifs longer than 15 residues are shown as their first 10 bases plus "(...)", 15
		// characters in all, in progress messages.
		if (motif.sequence.size() > searchStringMaxLength) {
			for (int i = 0; i < searchStringMaxLength - trailingString.length(); i++) {
				searchSB.append(motif.get(i).getUpperCaseChar());
			}
			searchSB.append(trailingString);
		} else {
			searchSB.append(motif.toString());
		}
		progressMonitor.subTask("Preparing motif variations.");
		// Each motif position is replaced by the set of bases it may match; the complement sets
		// are matched against this strand for the complement searches.
		List<List<BioResidue>> explodedMotif = new ArrayList<List<BioResidue>>(motif.getLength());
		List<List<BioResidue>> explodedMotifComplement = new ArrayList<List<BioResidue>>(motif.getLength());
		for (BioResidue b : motif.sequence) {
			List<BioResidue> explodedResidue = new ArrayList<BioResidue>();
			List<BioResidue> explodedResidueComplement = new ArrayList<BioResidue>();
			if (matchAmbiguous) {
				explodedResidue.addAll(Arrays.asList(b.expandToAll()));
				explodedResidueComplement.addAll(Arrays.asList(((DNABase) b).getComplementary().expandToAll()));
			} else {
				explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
				explodedResidueComplement.addAll(Arrays.asList(((DNABase) b).getComplementary().expandToUnambiguous()));
			}
			explodedMotif.add(explodedResidue);
			explodedMotifComplement.add(explodedResidueComplement);
		}
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();

		if (forward) {
			String monitorMessage = "Searching for motif " + searchSB.toString() + " in direct strand (5'-3').";
			progressMonitor.subTask(String.format(monitorMessage));
			// The last start is length minus motif length, so a motif longer than the sequence
			// gives no hits.
			for (int i = fromIndex; i <= this.sequence.size() - motif.sequence.size(); i++) {
				boolean match = true;
				for (int j = 0; j < explodedMotif.size(); j++) {
					if (!explodedMotif.get(j).contains(this.sequence.get(i + j))) {
						match = false;
						break;
					}
				}
				if (match) {
					motifAnnotations
							.add(new Annotation(motif.getDescription(), i, i + motif.getLength(), false, false));
					progressMonitor.subTask(String.format(
							monitorMessage + "%n" + " Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				progressMonitor.worked(1);
			}
		}
		if (reverse) {
			String monitorMessage = "Searching for motif " + searchSB.toString() + " in direct strand (3'-5').";
			progressMonitor.subTask(String.format(monitorMessage));
			// Reverse hits are inserted at this fixed index, so they end up after the forward hits
			// in reverse scan order, which is ascending position.
			int forwardMotifCount = motifAnnotations.size();
			// Here i is an exclusive end; the window covers i-1 down to i-motifLength, read
			// backwards.
			for (int i = this.sequence.size(); i >= fromIndex + motif.sequence.size(); i--) {
				boolean match = true;
				for (int j = 0; j < explodedMotif.size(); j++) {
					if (!explodedMotif.get(j).contains(this.sequence.get((i - j) - 1))) {
						match = false;
						break;
					}
				}
				if (match) {
					// Reverse annotations store start greater than end, e.g. i=10 with length 4
					// gives start 9 and end 5.
					motifAnnotations.add(forwardMotifCount, new Annotation(motif.descriptionSB.toString() + " [r]", i - 1,
							i - motif.getLength() - 1, false, false));
					progressMonitor.subTask(String.format(
							monitorMessage + "%n" + " Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				progressMonitor.worked(1);
			}
		}
		if (complement) {
			String monitorMessage = "Searching for motif " + searchSB.toString() + " in complement strand (5'-3').";
			progressMonitor.subTask(String.format(monitorMessage));
			for (int i = fromIndex; i <= this.sequence.size() - motif.sequence.size(); i++) {
				boolean match = true;
				for (int j = 0; j < explodedMotif.size(); j++) {
					if (!explodedMotifComplement.get(j).contains(this.sequence.get(i + j))) {
						match = false;
						break;
					}
				}
				if (match) {
					motifAnnotations.add(
							new Annotation(motif.descriptionSB.toString() + " [c]", i, i + motif.getLength(), true, false));
					progressMonitor.subTask(String.format(
							monitorMessage + "%n" + " Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				progressMonitor.worked(1);
			}
		}
		if (reverseComplement) {
			String monitorMessage = "Searching for motif " + searchSB.toString()
					+ " in reverse complement strand (3'-5').";
			progressMonitor.subTask(String.format(monitorMessage));
			int forwardMotifCount = motifAnnotations.size();
			// This uses the same backwards window and insertion point as the reverse search, but
			// with the complement sets.
			for (int i = this.sequence.size(); i >= fromIndex + motif.sequence.size(); i--) {
				boolean match = true;
				for (int j = 0; j < explodedMotif.size(); j++) {
					if (!explodedMotifComplement.get(j).contains(this.sequence.get((i - j) - 1))) {
						match = false;
						break;
					}
				}
				if (match) {
					motifAnnotations.add(forwardMotifCount, new Annotation(motif.descriptionSB.toString() + " [cr]", i - 1,
							i - motif.getLength() - 1, true, false));
					progressMonitor.subTask(String.format(
							monitorMessage + "%n" + " Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				progressMonitor.worked(1);
			}
		}
		return motifAnnotations;
	}

	/**
	 * Each hit is wrapped in a list of its own, so the result has the same shape as the cluster
	 * searches.
	 */
	public List<List<Annotation>> findMotifsList(int fromIndex, BioSequence motif, boolean matchAmbiguous,
			boolean forward, boolean reverse, boolean complement, boolean reverseComplement,
			IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException,
			OperationCanceledException {
		List<List<Annotation>> motifAnnotationsList = new ArrayList<List<Annotation>>();
		for (Annotation a : findMotifs(fromIndex, motif, matchAmbiguous, forward, reverse, complement, reverseComplement,
				progressMonitor)) {
			List<Annotation> la = new ArrayList<Annotation>(1);
			la.add(a);
			motifAnnotationsList.add(la);
		}
		return motifAnnotationsList;
	}

	/**
	 * Finds disjoint clusters of motifs in the present sequence starting at
	 * fromIndex - it will be 0, the default start position, for most uses.
	 * 
	 * @param fromIndex
	 * @param motifs
	 * @param matchAmbiguous
	 * @param forward
	 * @param reverse
	 * @param complement
	 * @param reverseComplement
	 * @param maxDistance
	 * @param minMotifs
	 * @param progressMonitor
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws OperationCanceledException
	 */
	public List<List<Annotation>> findDisjointClusters(int fromIndex, List<BioSequence> motifs,
			List<Boolean> matchAmbiguous, List<Boolean> forward, List<Boolean> reverse, List<Boolean> complement,
			List<Boolean> reverseComplement, int maxDistance, int minMotifs, IProgressMonitor progressMonitor)
			throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
		// Every option list has to line up with motifs by index.
		if (motifs.size() != matchAmbiguous.size() || motifs.size() != forward.size() || motifs.size() != reverse.size()
				|| motifs.size() != complement.size() || motifs.size() != complement.size()
				|| motifs.size() != reverseComplement.size()) {
			throw new IllegalArgumentException("The size of the motifs list does not match the options list "
					+ "(ambiguous symbols and reverse search lists)");
		}
		for (BioSequence motif : motifs) {
			if (motif.getClass() != this.getClass()) {
				throw new IllegalArgumentException(motif.getClass().getName() + " motif queried for a sequence "
						+ "instance of " + this.getClass().getName());
			}
		}
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();
		for (int i = 0; i < motifs.size(); i++) {
			motifAnnotations.addAll(findMotifs(fromIndex, motifs.get(i), matchAmbiguous.get(i), forward.get(i),
					reverse.get(i), complement.get(i), reverseComplement.get(i), progressMonitor));
		}
		// Sorting puts the annotations in the order from their compareTo, which the window scan
		// relies on.
		Collections.sort(motifAnnotations);
		int previousWindowStart = fromIndex;
		List<List<Annotation>> clusterList = new ArrayList<List<Annotation>>();
		while (!motifAnnotations.isEmpty()) {
			progressMonitor.subTask("Searching for disjoint clusters.");
			List<Annotation> cluster = new ArrayList<Annotation>();
			// Each cluster is anchored on the first remaining annotation; the window spans
			// maxDistance from its normalized start.
			cluster.add(motifAnnotations.remove(0));
			int windowStart = cluster.get(0).normalizedStart();
			int windowEnd = windowStart + maxDistance;
			ListIterator<Annotation> it = motifAnnotations.listIterator();
			// A lone last anchor never enters the loop below, so it is saved here.
			if (!it.hasNext() && cluster.size() >= minMotifs)
				clusterList.add(cluster);
			while (it.hasNext()) {
				Annotation nextMotif = it.next();
				if (nextMotif.normalizedEnd() <= windowEnd) {
					cluster.add(nextMotif);
				}
				// The scan ends at the first annotation that reaches the window end or at the end
				// of the list.
				if (nextMotif.normalizedEnd() >= windowEnd || !it.hasNext()) {
					// If the cluster is too small, the scan continues without closing it; only the
					// anchor is dropped when the outer loop repeats.
					if (cluster.size() >= minMotifs) {
						clusterList.add(cluster);
						progressMonitor.subTask(
								String.format("Searching for disjoint clusters.%nHits : " + numberFormat.format(clusterList.size())));
						// The annotations before the current one, and the current one if it joined
						// the cluster, are removed, so later clusters cannot reuse them and clusters
						// stay disjoint.
						for (int i = it.previousIndex() - (nextMotif.normalizedEnd() <= windowEnd ? 0 : 1); i >= 0; i--) {
							motifAnnotations.remove(i);
						}
						break;
					}
				}
			}
			// Progress is the distance the anchor moved, assuming that anchor starts do not go
			// down.
			progressMonitor.worked(windowStart - previousWindowStart);
			previousWindowStart = windowStart;
			if (progressMonitor.isCanceled())
				throw new OperationCanceledException();
		}
		return clusterList;
	}

	public List<List<Annotation>> findOverlappingClusters(int index, List<BioSequence> motifs,
			List<Boolean> matchAmbiguous, List<Boolean> forward, List<Boolean> reverse, List<Boolean> complement,
			List<Boolean> reverseComplement, int maxDistance, int minMotifs, IProgressMonitor progressMonitor)
			throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
		if (motifs.size() != matchAmbiguous.size() || motifs.size() != forward.size() || motifs.size() != reverse.size()
				|| motifs.size() != complement.size() || motifs.size() != complement.size()
				|| motifs.size() != reverseComplement.size()) {
			throw new IllegalArgumentException("The size of the motifs list does not match the options list "
					+ "(ambiguous symbols and reverse search lists)");
		}
		for (BioSequence motif : motifs) {
			if (motif.getClass() != this.getClass()) {
				throw new IllegalArgumentException(motif.getClass().getName() + " motif queried for a sequence "
						+ "instance of " + this.getClass().getName());
			}
		}
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();
		for (int i = 0; i < motifs.size(); i++) {
			motifAnnotations.addAll(findMotifs(index, motifs.get(i), matchAmbiguous.get(i), forward.get(i),
					reverse.get(i), complement.get(i), reverseComplement.get(i), progressMonitor));
		}
		Collections.sort(motifAnnotations);
		int previousWindowStart = index;
		List<List<Annotation>> clusterList = new ArrayList<List<Annotation>>();
		List<Annotation> previousCluster = new ArrayList<Annotation>(0);
		while (!motifAnnotations.isEmpty()) {
			progressMonitor.subTask("Searching for overlapping clusters.");
			List<Annotation> cluster = new ArrayList<Annotation>();
			cluster.add(motifAnnotations.remove(0));
			int windowStart = cluster.get(0).normalizedStart();
			int windowEnd = windowStart + maxDistance;
			ListIterator<Annotation> it = motifAnnotations.listIterator();
			// A lone last anchor never enters the loop below, so it is saved here.
			if (!it.hasNext() && cluster.size() >= minMotifs && !previousCluster.containsAll(cluster))
				clusterList.add(cluster);
			while (it.hasNext()) {
				Annotation nextMotif = it.next();
				if (nextMotif.normalizedEnd() <= windowEnd) {
					cluster.add(nextMotif);
				}
				// A strict greater-than is used here, unlike the disjoint search, so an annotation
				// ending exactly at the window end still closes the window inside the cluster.
				if (nextMotif.normalizedEnd() > windowEnd || !it.hasNext()) {
					if (cluster.size() >= minMotifs) {
						// Only the anchor is removed per round, so neighbouring windows overlap; a
						// cluster that is wholly inside the previously reported one is skipped.
						if (!previousCluster.containsAll(cluster)) {
							clusterList.add(cluster);
							progressMonitor.subTask(String
									.format("Searching for overlapping clusters.%nHits : " + numberFormat.format(clusterList.size())));
							previousCluster = cluster;
						}
						break;
					}
				}
			}
			progressMonitor.worked(windowStart - previousWindowStart);
			previousWindowStart = windowStart;
			if (progressMonitor.isCanceled())
				throw new OperationCanceledException();
		}
		return clusterList;
	}
}
