package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.utils.Permutator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Peptide sequence container.
 */
public class ProteinSequence extends BioSequence {
	private static final long serialVersionUID = -5690471757058498358L;

	/**
	 * Creates a protein sequence from a string of amino acid symbols.
	 * 
	 * @param description
	 *            Sequence description.
	 * @param directionality
	 *            Sequence directionality.
	 * @param sequenceString
	 *            Sequence.
	 * @throws IllegalArgumentException
	 *             If a character is not a valid amino acid symbol.
	 */
	public ProteinSequence(final String description, final PeptideSequenceDirectionality directionality,
			final String sequenceString) throws IllegalArgumentException {
		super(description, directionality, sequenceString.length());

		// A null from AminoAcid.valueOf marks a character outside the amino acid alphabet; the
		// whole string is rejected on the first such character, so no partial sequence is ever
		// returned.
		for (int i = 0; i < sequenceString.length(); i++) {
			if (AminoAcid.valueOf(sequenceString.charAt(i)) == null) {
				throw new IllegalArgumentException(
						"'" + sequenceString.charAt(i) + "' invalid character when creating a sequence of class "
								+ this.getClass().getCanonicalName());
			}
			sequence.add(AminoAcid.valueOf(sequenceString.charAt(i)));
		}
	}

	/**
	 * N to C-terminus sequence constructor.
	 * 
	 * @param sequenceString
	 *            Sequence (same as the description)
	 */
	public ProteinSequence(final String sequenceString) throws IllegalArgumentException {
		// The raw sequence string doubles as the description, and the direction is fixed to N to
		// C.
		this(sequenceString, PeptideSequenceDirectionality.N_C, sequenceString);
	}

	/**
	 * Constructor from a list of residues. Object reference copying is used
	 * instead of element base insertion.
	 * 
	 * @param description
	 *            Sequence description.
	 * @param directionality
	 *            Sequence directionality.
	 * @param sequence
	 *            Sequence.
	 */
	public ProteinSequence(final String description, final PeptideSequenceDirectionality directionality,
			final List<BioResidue> sequence) throws IllegalArgumentException {
		// Capacity 0 is passed because the list built by the superclass is replaced by the
		// caller's list below.
		super(description, directionality, 0);

		for (BioResidue r : sequence) {
			// An exact class test, not instanceof, so subclasses of AminoAcid are rejected as
			// well.
			if (r.getClass() != AminoAcid.class) {
				throw new IllegalArgumentException(r.getClass().getName()
						+ " illegal BioResidue subclass when creating a sequence of class " + this.getClass().getName());
			}
		}
		// The caller's list is kept by reference, not copied: later changes through either side
		// are seen by both. Validation runs over the whole list first, so a rejected list is never
		// stored.
		this.sequence = sequence;
	}

	/**
	 * Returns the set of sequences described by this sequence object.
	 * 
	 * @param expandAmbiguousResidues
	 *            Whether each residue is expanded to all the residues it
	 *            represents, ambiguous ones included, or only to the
	 *            unambiguous ones.
	 * @return A list of sequences for all possible residue combinations for
	 *         each position of the current sequence object. The number of
	 *         possible sequences generated is equal to the size of the
	 *         cartesian product obtained by the sizes of set of possible
	 *         residues for each position of the current sequence.
	 */
	@Override
	protected List<BioSequence> expand(final boolean expandAmbiguousResidues) {
		// Obtains a list of the residues each member of the current sequence
		// expands to
		List<List<BioResidue>> residuesList = new ArrayList<List<BioResidue>>(sequence.size());
		// Holds, per position, how many alternatives the residue expands to; the Permutator uses
		// these counts as the radix of each position.
		List<Integer> indices = new ArrayList<Integer>(sequence.size());

		// Number of sequences to be generated
		int sequences = 1;

		if (expandAmbiguousResidues) {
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

		// Gets all permutations as a list of lists containing indices
		Permutator permutator = new Permutator(indices);
		// Each inner list gives one index per sequence position, in position order, into that
		// position's alternatives.
		List<List<Integer>> residuesPermutations = permutator.generatePermutations();

		// Allocates a list to the size of the number of permutations generated
		List<BioSequence> expandedSequences = new ArrayList<BioSequence>(sequences);

		// Yields all permutation for each base in the sequence
		for (List<Integer> l : residuesPermutations) {
			int basePosition = 0;
			ArrayList<BioResidue> residueList = new ArrayList<BioResidue>(sequence.size());

			// Reformats the list of indices as a list of bases in their correct
			// position
			for (Integer i : l) {
				// basePosition walks the positions in step with the index list, so the i-th index
				// selects from the i-th residue's alternatives.
				residueList.add(residuesList.get(basePosition).get(i));
				++basePosition;
			}

			// Every expanded sequence shares the description and direction of this one.
			expandedSequences
					.add(new ProteinSequence(descriptionSB.toString(), (PeptideSequenceDirectionality) direction, residueList));
		}

		return expandedSequences;
	}

	@Override
	public BioSequence add(final BioResidue residue) throws IllegalArgumentException {
		// Unlike the list constructor, this test uses instanceof, so AminoAcid subclasses are
		// accepted here.
		if (residue instanceof AminoAcid) {
			sequence.add(residue);
		} else {
			throw new IllegalArgumentException(residue.getClass().getName()
					+ " illegal BioResidue subclass when adding to a sequence of class " + this.getClass().getName());
		}

		return this;
	}

	@Override
	public BioSequence add(final int index, final BioResidue residue)
			throws IllegalArgumentException, IndexOutOfBoundsException {
		if (residue instanceof AminoAcid) {
			sequence.add(index, residue);
		} else {
			throw new IllegalArgumentException(residue.getClass().getName()
					+ " illegal BioResidue subclass when adding to a sequence of class " + this.getClass().getName());
		}

		return this;
	}

	/**
	 * Returns a copy; the new sequence does not share its list with this one.
	 */
	@Override
	public BioSequence getSubsequence(final int fromIndex)
			throws IndexOutOfBoundsException, IllegalArgumentException {
		// A fromIndex outside 0..size makes subList throw IndexOutOfBoundsException.
		List<BioResidue> newSubsequence = new ArrayList<BioResidue>(sequence.size() - fromIndex);
		newSubsequence.addAll(sequence.subList(fromIndex, sequence.size()));

		return new ProteinSequence(descriptionSB.toString(), (PeptideSequenceDirectionality) direction, newSubsequence);
	}

	@Override
	public BioSequence getSubsequence(final int fromIndex, final int toIndex)
			throws IndexOutOfBoundsException, IllegalArgumentException {
		// fromIndex greater than toIndex makes the capacity negative, which throws
		// IllegalArgumentException before subList is reached.
		List<BioResidue> newSubsequence = new ArrayList<BioResidue>(toIndex - fromIndex);
		newSubsequence.addAll(sequence.subList(fromIndex, toIndex));

		return new ProteinSequence(descriptionSB.toString(), (PeptideSequenceDirectionality) direction, newSubsequence);
	}

	/**
	 * Searches for a set of positions with matches to a specific motif (another
	 * sequence object).
	 * 
	 * @param fromIndex
	 *            Index to start searching. List indexing starts from 0.
	 * @param motif
	 *            Motif sequence to search for.
	 * @param matchAmbiguous
	 *            Whether to search for ambiguous symbols (treated as jokers and
	 *            hits to matched by ambiguous symbols if they occur in
	 *            sequence) or unambiguous.
	 * @param forward
	 *            Whether to search in the forward direction.
	 * @param reverse
	 *            Whether to search in the reverse direction.
	 * @param progressMonitor
	 *            Monitors and reports task progress helping to meet a
	 *            cancellation request.
	 * @return A list containing the start and end positions of the matches
	 *         found.
	 */
	private List<Annotation> findMotifs(final int fromIndex, final BioSequence motif,
			final boolean matchAmbiguous, final boolean forward, final boolean reverse,
			final IProgressMonitor progressMonitor) throws IllegalArgumentException,
					IndexOutOfBoundsException, OperationCanceledException {

		// Only a motif of exactly the same class is accepted.
		if (motif.getClass() != this.getClass()) {
			throw new IllegalArgumentException(motif.getClass().getName()
					+ " illegal BioSequence subclass when finding motifs in a " + "sequence of class "
					+ this.getClass().getName());
		}

		// Formats string describing motif for progress reporting
		StringBuilder searchSB = new StringBuilder();
		// The motif label is capped at 15 characters: 10 residues plus the 5-character "(...)"
		// suffix.
		final int searchStringMaxLength = 15;
		final String trailingString = "(...)";
		if (motif.sequence.size() > searchStringMaxLength) {
			for (int i = 0; i < searchStringMaxLength - trailingString.length(); ++i) {
				searchSB.append(motif.get(i).getUpperCaseChar());
			}
			searchSB.append(trailingString);
		} else {
			searchSB.append(motif.toString());
		}

		progressMonitor.subTask("Searching for motif " + searchSB.toString() + "+.");

		// Transforms all possible ambiguous/unambiguous bases that can
		// represent each position of the motif into a list
		List<List<BioResidue>> explodedMotif = new ArrayList<List<BioResidue>>(motif.getLength());
		for (BioResidue b : motif.sequence) {
			List<BioResidue> explodedResidue = new ArrayList<BioResidue>();

			// Each motif position becomes the set of residues it may match; a sequence residue
			// matches when it is in that set.
			if (matchAmbiguous) {
				explodedResidue.addAll(Arrays.asList(b.expandToAll()));
			} else {
				explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
			}

			explodedMotif.add(explodedResidue);
		}

		// Search and recording for forward matches
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();

		if (forward) {
			String monitorMessage = "Searching for motif " + searchSB.toString() + " in forward direction.";

			progressMonitor.subTask(String.format(monitorMessage));

			// Parses the sequence from the start location up to the
			// sequence size accounting for the motif sequence size
			for (int i = fromIndex; i <= sequence.size() - motif.sequence.size(); ++i) {
				boolean match = true;

				// Checks for a match by verifying whether the base at
				// each position of the motif may be represented by the
				// relative base in the target sequence
				for (int j = 0; j < explodedMotif.size(); ++j) {
					if (!explodedMotif.get(j).contains(sequence.get(i + j))) {
						match = false;
						break;
					}
				}

				// Record the positions of the found motif
				if (match) {
					// Forward hits span [i, i + motif length).
					motifAnnotations
							.add(new Annotation(motif.getDescription(), i, i + motif.getLength(), false, true));

					progressMonitor.subTask(String.format(
							monitorMessage + "%n Hits found: " + numberFormat.format(motifAnnotations.size())));
				}

				// Cancellation is checked once per tested start, after any hit at that start is
				// recorded.
				if (progressMonitor.isCanceled()) {
					throw new OperationCanceledException();
				}

				progressMonitor.worked(1);
			}
		}

		// Search and recording for matches in the reverse direction
		if (reverse) {
			String monitorMessage = "Searching for motif " + searchSB.toString() + " in reverse direction.";

			progressMonitor.subTask(String.format(monitorMessage));

			// Reverse hits are inserted at this index, so they stay after all forward hits.
			final int forwardMotifCount = motifAnnotations.size();

			// Parses the sequence from the sequence end to the sum of the
			// from location plus the motif sequence size
			for (int i = sequence.size(); i >= fromIndex + motif.sequence.size(); --i) {
				boolean match = true;

				// Checks for a match by verifying whether the base at
				// each position of the motif may be represented by the
				// relative base in the target sequence
				for (int j = 0; j < explodedMotif.size(); ++j) {
					if (!explodedMotif.get(j).contains(sequence.get(i - j - 1))) {
						match = false;
						break;
					}
				}

				// Record the positions of the found motif
				// (Keeps ArrayList sorted)
				if (match) {
					// Inserting every reverse hit at the same index reverses their discovery
					// order, so they end up in ascending position order.
					motifAnnotations
							.add(forwardMotifCount,
									new Annotation(motif.descriptionSB.toString() + " (reverse)",
											i - 1, i - motif.getLength() - 1, false, true));

					progressMonitor.subTask(String.format(
							monitorMessage + "%n Hits found: " + numberFormat.format(motifAnnotations.size())));
				}

				if (progressMonitor.isCanceled()) {
					throw new OperationCanceledException();
				}

				progressMonitor.worked(1);
			}
		}

		return motifAnnotations;
	}

	/**
	 * A wrapper for {@code findMotifs} that returns a list lists for multiple
	 * searches if needed.
	 */
	public List<List<Annotation>> findMotifsList(final int fromIndex, final BioSequence motif,
			final boolean matchAmbiguous, final boolean forward, final boolean reverse,
			final IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException,
					OperationCanceledException {
		// Each hit becomes a one-element cluster, so callers can treat plain searches and cluster
		// searches alike.
		List<List<Annotation>> motifAnnotationsList = new ArrayList<List<Annotation>>();

		for (Annotation a : findMotifs(fromIndex, motif, matchAmbiguous, forward, reverse, progressMonitor)) {
			List<Annotation> la = new ArrayList<Annotation>(1);
			la.add(a);
			motifAnnotationsList.add(la);
		}

		return motifAnnotationsList;
	}

	/**
	 * Searches for disjoint clusters of motif hits: groups of at least a
	 * minimum number of hits lying within a window of a maximum distance from
	 * the first hit of the group. The hits of a found cluster are not reused
	 * for later clusters.
	 * 
	 * @param fromIndex
	 *            Index to start searching from. List indexing starts from 0.
	 * @param motifs
	 *            List of motif sequences to search for.
	 * @param matchAmbiguous
	 *            List of booleans describing whether to search for ambiguous
	 *            symbols or unambiguous. Each position corresponds to a motif
	 *            from the motifs list.
	 * @param forward
	 *            List of booleans describing whether to search in the forward
	 *            direction.
	 * @param reverse
	 *            List of booleans describing whether to search in the reverse
	 *            direction.
	 * @param maxDistance
	 *            Defines the maximum interval of residues allowed for the
	 *            clusters searched for.
	 * @param minMotifs
	 *            Specifies the minimum number of motif hits a cluster needs.
	 * @param progressMonitor
	 *            Monitors and reports task progress helping to meet a
	 *            cancellation request.
	 * @return A list of the hits of each cluster found.
	 */
	public List<List<Annotation>> findDisjointClusters(final int fromIndex, final List<BioSequence> motifs,
			final List<Boolean> matchAmbiguous, final List<Boolean> forward, final List<Boolean> reverse,
			final int maxDistance, final int minMotifs, final IProgressMonitor progressMonitor)
					throws IllegalArgumentException, IndexOutOfBoundsException, OperationCanceledException {
		// The option lists are parallel to motifs: element i of each applies to motif i.
		if (motifs.size() != matchAmbiguous.size() || motifs.size() != forward.size()
				|| motifs.size() != reverse.size()) {
			throw new IllegalArgumentException("The size of the motifs list does not match the "
					+ "options list (ambiguous symbols and reverse search lists)");
		}

		for (BioSequence motif : motifs) {
			if (motif.getClass() == this.getClass()) {
				continue;
			}

			throw new IllegalArgumentException(motif.getClass().getName()
					+ " motif queried for a sequence instance of " + this.getClass().getName());
		}

		// Creates a list containing an
		// Annotation object for each hit found per motif
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();
		// All motifs are searched first; hits are then merged and sorted so clusters can mix hits
		// from different motifs and directions.
		for (int i = 0; i < motifs.size(); ++i) {
			motifAnnotations.addAll(findMotifs(fromIndex, motifs.get(i), matchAmbiguous.get(i),
					forward.get(i), reverse.get(i), progressMonitor));
		}

		// Orders the motifs found according
		// to their position in the sequence
		Collections.sort(motifAnnotations);

		// Parse motif hits for clusters of qualifying length
		int previousWindowStart = fromIndex;
		List<List<Annotation>> clusterList = new ArrayList<List<Annotation>>();
		while (!motifAnnotations.isEmpty()) {
			progressMonitor.subTask("Searching for disjoint clusters.");

			// Retrieves the first position of a motif cluster and
			// sets the size of the search window it considers
			List<Annotation> cluster = new ArrayList<Annotation>();
			// The earliest remaining hit anchors the window; the window spans maxDistance residues
			// from its normalized start.
			cluster.add(motifAnnotations.remove(0));
			final int windowStart = cluster.get(0).normalizedStart();
			final int windowEnd = windowStart + maxDistance;

			// Processes the next motifs and determines
			// whether to include them in the disjoint cluster
			ListIterator<Annotation> it = motifAnnotations.listIterator();
			// A lone last anchor never enters the loop below, so it is saved here.
			if (!it.hasNext() && cluster.size() >= minMotifs)
				clusterList.add(cluster);
			while (it.hasNext()) {
				Annotation nextMotif = it.next();

				// A hit is included only if it ends within the window.
				if (nextMotif.normalizedEnd() <= windowEnd) {
					cluster.add(nextMotif);
				}

				// A hit ending exactly at the window end also closes the cluster. If no cluster
				// qualifies, only the anchor is consumed and the next hit becomes the anchor.
				if (nextMotif.normalizedEnd() >= windowEnd || !it.hasNext()) {
					if (cluster.size() >= minMotifs) {
						clusterList.add(cluster);

						progressMonitor.subTask(String.format(
								"Searching for disjoint clusters.%nHits found: " + numberFormat.format(clusterList.size())));

						// Removes the motifs preceding the current one, and the current one if it
						// joined the cluster
						for (int i = it.previousIndex() - (nextMotif.normalizedEnd() <= windowEnd ? 0 : 1); i >= 0; --i) {
							motifAnnotations.remove(i);
						}

						break;
					}
				}
			}

			// Work is reported as the distance the window start advanced since the last anchor.
			progressMonitor.worked(windowStart - previousWindowStart);
			previousWindowStart = windowStart;

			if (progressMonitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		}

		return clusterList;
	}

	/**
	 * Searches for overlapping clusters of motif hits: groups of at least a
	 * minimum number of hits lying within a window of a maximum distance from
	 * the first hit of the group, starting a new window at every hit. A
	 * cluster whose hits are all contained in the previously recorded cluster
	 * is discarded.
	 * 
	 * @param complementAnnotate
	 *            Not used for protein sequences.
	 * @param index
	 *            Index to start searching from. List indexing starts from 0.
	 * @param motifs
	 *            List of motif sequences to search for.
	 * @param matchAmbiguous
	 *            List of booleans describing whether to search for ambiguous
	 *            symbols or unambiguous. Each position corresponds to a motif
	 *            from the motifs list.
	 * @param forward
	 *            List of booleans describing whether to search in the forward
	 *            direction.
	 * @param reverse
	 *            List of booleans describing whether to search in the reverse
	 *            direction.
	 * @param maxDistance
	 *            Defines the maximum interval of residues allowed for the
	 *            clusters searched for.
	 * @param minMotifs
	 *            Specifies the minimum number of motif hits a cluster needs.
	 * @param progressMonitor
	 *            Monitors and reports the progress of the current operation
	 *            helping to meet eventual cancellation requests.
	 * @return A list of the hits of each cluster found.
	 */
	public List<List<Annotation>> findOverlappingClusters(final boolean complementAnnotate, final int index,
			final List<BioSequence> motifs, final List<Boolean> matchAmbiguous, final List<Boolean> forward,
			final List<Boolean> reverse, final int maxDistance, final int minMotifs,
			final IProgressMonitor progressMonitor) throws IllegalArgumentException, IndexOutOfBoundsException,
					OperationCanceledException {
		if (motifs.size() != matchAmbiguous.size() || motifs.size() != forward.size()
				|| motifs.size() != reverse.size()) {
			throw new IllegalArgumentException("The size of the motifs list does not match the "
					+ "options list (ambiguous symbols and reverse search lists)");
		}

		for (BioSequence motif : motifs) {
			if (motif.getClass() == this.getClass()) {
				continue;
			}

			throw new IllegalArgumentException(motif.getClass().getName()
					+ " motif queried for a sequence instance of " + this.getClass().getName());
		}

		// Creates a list containing an
		// Annotation object for each hit found per motif
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();
		for (int i = 0; i < motifs.size(); ++i) {
			motifAnnotations.addAll(findMotifs(index, motifs.get(i), matchAmbiguous.get(i),
					forward.get(i), reverse.get(i), progressMonitor));
		}

		// Orders the motifs found according
		// to their position in the sequence
		Collections.sort(motifAnnotations);

		// Parse motif hits for clusters of qualifying length
		int previousWindowStart = index;
		List<List<Annotation>> clusterList = new ArrayList<List<Annotation>>();
		List<Annotation> previousCluster = new ArrayList<Annotation>(0);
		while (!motifAnnotations.isEmpty()) {
			progressMonitor.subTask("Searching for overlapping clusters.");

			// Retrieves the first position of a motif cluster and
			// sets the size of the search window it considers
			List<Annotation> cluster = new ArrayList<Annotation>();
			// Only the anchor is removed; the other hits remain available, which lets clusters
			// overlap.
			cluster.add(motifAnnotations.remove(0));
			final int windowStart = cluster.get(0).normalizedStart();
			final int windowEnd = windowStart + maxDistance;

			// Processes the next motifs and determines whether to include
			// them in the cluster
			ListIterator<Annotation> it = motifAnnotations.listIterator();
			// A lone last anchor never enters the loop below, so it is saved here.
			if (!it.hasNext() && cluster.size() >= minMotifs && !previousCluster.containsAll(cluster))
				clusterList.add(cluster);
			while (it.hasNext()) {
				Annotation nextMotif = it.next();

				if (nextMotif.normalizedEnd() <= windowEnd) {
					cluster.add(nextMotif);
				}

				// Unlike the disjoint search, a hit ending exactly at windowEnd keeps the window
				// open.
				if (nextMotif.normalizedEnd() > windowEnd || !it.hasNext()) {
					if (cluster.size() >= minMotifs) {
						// Skips clusters already contained in the previous one
						if (!previousCluster.containsAll(cluster)) {
							clusterList.add(cluster);

							progressMonitor.subTask(String.format(
									"Searching for overlapping clusters.%nHits found: " + numberFormat.format(clusterList.size())));

							previousCluster = cluster;
						}

						break;
					}
				}
			}

			progressMonitor.worked(windowStart - previousWindowStart);
			previousWindowStart = windowStart;

			if (progressMonitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		}

		return clusterList;
	}
}
