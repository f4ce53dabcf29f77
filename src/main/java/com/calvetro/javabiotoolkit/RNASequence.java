package com.calvetro.javabiotoolkit;

import com.calvetro.javabiotoolkit.utils.Permutator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class RNASequence extends BioSequence{

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 3925767380972452848L;

	public RNASequence(String description, NucleotideSequenceDirectionality direction, String sequenceString) 
		throws IllegalArgumentException {
		super(description, direction, sequenceString.length());
		for(int i=0; i<sequenceString.length(); i++){
			// The character is accepted only when RNABase.valueOf gives a base for it; anything
			// else stops construction with the offending character in the message.
			if(RNABase.valueOf(sequenceString.charAt(i)) == null)
				throw new IllegalArgumentException("'"+sequenceString.charAt(i)+
						"' invalid character when creating a sequence of class "+
						this.getClass().getCanonicalName());
			else
				sequence.add(RNABase.valueOf(sequenceString.charAt(i)));
		}
	}

	/**
	 * Creates a new sequence with minimum fields filled
	 * 
	 * @param sequenceString
	 * @throws IllegalArgumentException If the string contains invalid 
	 * characters like numbers, spaces etc.
	 */
	public RNASequence(String sequenceString) throws IllegalArgumentException {
		// The sequence string also serves as the description, and the default direction is 5' to
		// 3'.
		this(sequenceString, NucleotideSequenceDirectionality.C5_C3, sequenceString);
	}

	public RNASequence(String description, NucleotideSequenceDirectionality direction, List<BioResidue> sequence) 
		throws IllegalArgumentException {
		// The superclass is given a size of 0 because its list is replaced just below.
		super(description, direction, 0);
		for(BioResidue r : sequence){
			if(!(r instanceof RNABase))
				throw new IllegalArgumentException(r.getClass().getName() + 
					" illegal BioResidue subclass when creating a "
					+ "sequence of class "+this.getClass().getName());
		}
		// The caller's list is kept as is, without a copy, so later changes through either
		// reference show in both. Only the element types are checked above.
		this.sequence = sequence;
	}
	
	@Override
	protected List<BioSequence> expand(boolean includeAmbiguousResidues) {
		// Each residue becomes a list of its possible bases, and Permutator walks every
		// combination of indices into those lists. For example, residues with 2, 1 and 3 options
		// give 2*1*3 = 6 sequences. The product is kept in an int and used only as the capacity of
		// the result list.
		List<List<BioResidue>> residuesList = new ArrayList<List<BioResidue>>(sequence.size());
		List<Integer> indices = new ArrayList<Integer>(sequence.size());
		int sequences = 1;
		if(includeAmbiguousResidues){
			for(BioResidue r : sequence){
				residuesList.add(Arrays.asList(r.expandToAll()));
				indices.add(r.expandToAll().length);
				sequences *= r.expandToAll().length;
			}
		}else{
			for(BioResidue r : sequence){
				residuesList.add(Arrays.asList(r.expandToUnambiguous()));
				indices.add(r.expandToUnambiguous().length);
				sequences *= r.expandToUnambiguous().length;
			}
		}
		Permutator permutator = new Permutator(indices);
		List<List<Integer>> residuesPermutations = permutator.generatePermutations();
		List<BioSequence> expandedSequences = new ArrayList<BioSequence>(sequences);
		int basePosition;
		for(List<Integer> l : residuesPermutations){
			basePosition = 0;
			List<BioResidue> residueList = new ArrayList<BioResidue>(sequence.size());
			for(Integer i : l){
				// Here i is the chosen option for the residue at basePosition, because each
				// permutation holds one index per sequence position, in order.
				residueList.add(residuesList.get(basePosition).get(i));
				++basePosition;
			}
			// Going through the list constructor checks again that every expanded residue is an
			// RNABase.
			expandedSequences.add(new RNASequence(this.descriptionSB.toString(), 
					(NucleotideSequenceDirectionality) this.direction, residueList));
		}
		return expandedSequences;
	}

	@Override
	public BioSequence add(BioResidue residue) throws IllegalArgumentException {
		if(residue instanceof RNABase)
			sequence.add(residue);
		else
			throw new IllegalArgumentException(residue.getClass().getName() + 
				" illegal BioResidue subclass when adding "
				+ "to a sequence of class "+this.getClass().getName());
		return this;
	}

	@Override
	public BioSequence add(int index, BioResidue residue) throws IllegalArgumentException, IndexOutOfBoundsException {
		if(residue instanceof RNABase)
			sequence.add(index, residue);
		else
			throw new IllegalArgumentException(residue.getClass().getName() + 
				" illegal BioResidue subclass when adding "
				+ "to a sequence of class "+this.getClass().getName());
		return this;
	}

	/**
	 * Replaces every base of this sequence with its complementary, in place.
	 * 
	 * @return this sequence, complemented.
	 */
	public RNASequence complement(IProgressMonitor monitor){
		for(int i=0; i<sequence.size(); i++){
			// The sequence is changed in place. Cancellation is checked after each replacement, so
			// a cancelled run leaves the bases before that point already complemented.
			sequence.set(i, ((RNABase)sequence.get(i)).getComplementary());
			if(monitor.isCanceled())
				throw new OperationCanceledException();
			else
				monitor.worked(1);
		}
		return this;
	}

	/**
	 * Builds a new DNASequence with the same description and direction, holding the reverse
	 * transcript of each base. This sequence is not changed.
	 */
	public DNASequence reverseTranscribe(IProgressMonitor monitor){
		DNASequence ds = new DNASequence(this.descriptionSB.toString(), 
				(NucleotideSequenceDirectionality) this.direction, 
				new ArrayList<BioResidue>(sequence.size()));
		for(BioResidue b : sequence){
			ds.sequence.add(((RNABase)b).getReverseTranscript());
			monitor.worked(1);
			// Cancellation comes after the work report. On cancel the partly filled DNA sequence
			// is never returned.
			if(monitor.isCanceled())
				throw new OperationCanceledException();
		}
		return ds;
	}

	/**
	 * Gets a subsequence as a new sequence.
	 * 
	 * @param fromIndex the start position until end of sequence.
	 * @return a new sequence containing the subsequence from start position 
	 * to end of sequence
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public BioSequence getSubsequence(int fromIndex)
			throws IndexOutOfBoundsException, IllegalArgumentException {
		// The bases are copied into a new list, so changes to the new sequence's list do not
		// affect this one. A fromIndex beyond the length makes the capacity negative, which
		// ArrayList rejects with IllegalArgumentException.
		List<BioResidue> newSubsequence = new ArrayList<BioResidue>(sequence.size()-fromIndex);
		newSubsequence.addAll(sequence.subList(fromIndex, sequence.size()));
		return new RNASequence(this.descriptionSB.toString(), 
				(NucleotideSequenceDirectionality) this.direction, newSubsequence);
	}

	/**
	 * Gets a subsequence as a new sequence.
	 * 
	 * @param fromIndex the start position.
	 * @param toIndex the end position.
	 * @return a new sequence containing the subsequence from start to end.
	 * @throws IndexOutOfBoundsException
	 */
	public BioSequence getSubsequence(int fromIndex, int toIndex)
			throws IndexOutOfBoundsException {
		// The bounds follow subList: fromIndex is inclusive and toIndex exclusive.
		List<BioResidue> newSubsequence = new ArrayList<BioResidue>(toIndex-fromIndex);
		newSubsequence.addAll(sequence.subList(fromIndex, toIndex));
		return new RNASequence(this.descriptionSB.toString(), 
				(NucleotideSequenceDirectionality) this.direction, newSubsequence);
	}

	/**
	 * Finds motifs in the sequence.
	 * <p>
	 * This method returns a single List with the annotations of the motifs 
	 * found in the requested strands and directions.
	 * 
	 * @param fromIndex index for starting the search
	 * @param motif motif to search
	 * @param matchAmbiguous whether to match ambiguous symbols in the pattern or not
	 * @param forward whether to search on the sense strand or not
	 * @param reverse whether to search in reverse order or not
	 * @param complement whether to search on the antisense strand or not
	 * @param reverseComplement whether to search in reverse complement order or not
	 * @return List containing the motif annotations found
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	private List<Annotation> findMotifs(int fromIndex, BioSequence motif, 
			boolean matchAmbiguous, boolean forward, boolean reverse, 
			boolean complement, boolean reverseComplement, IProgressMonitor progressMonitor) 
					throws IllegalArgumentException, 
					IndexOutOfBoundsException, OperationCanceledException {
		// Exact class equality is required, so a motif of any other BioSequence class is rejected,
		// subclasses included.
		if(motif.getClass() != this.getClass())
			throw new IllegalArgumentException(motif.getClass().getName() + 
				" illegal BioSequence subclass when finding motifs in a "
				+ "sequence of class "+this.getClass().getName());
		StringBuilder searchSB = new StringBuilder();
		String trailingString = "(...)";
		int searchStringMaxLength = 15;
		// The label shown in progress messages is capped at 15 characters: 10 motif characters
		// followed by the 5-character trailing marker.
		if(motif.sequence.size() > searchStringMaxLength){
			for(int i=0; i<searchStringMaxLength-trailingString.length(); i++){
				searchSB.append(motif.get(i).getUpperCaseChar());
			}
			searchSB.append(trailingString);
		}else{
			searchSB.append(motif.toString());
		}

		progressMonitor.subTask("Preparing motif variations.");
		//transform motif in a list of lists of bases (discriminating ambiguous)
		List<List<BioResidue>> explodedMotif = new ArrayList<List<BioResidue>>(motif.getLength());
		//and another with the complement bases
		List<List<BioResidue>> explodedMotifComplement = new ArrayList<List<BioResidue>>(motif.getLength());
		for(BioResidue b : motif.sequence){
			List<BioResidue> explodedResidue = new ArrayList<BioResidue>();
			List<BioResidue> explodedResidueComplement = new ArrayList<BioResidue>();
			// Each motif position becomes the set of bases it may match. With matchAmbiguous,
			// ambiguous symbols in the sequence can match too; otherwise only their unambiguous
			// expansions count. The complement sets are built from the complemented base.
			if(matchAmbiguous){
				explodedResidue.addAll(Arrays.asList(b.expandToAll()));
				explodedResidueComplement.addAll(Arrays.asList(((RNABase)b).getComplementary().expandToAll()));
			}
			else{
				explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
				explodedResidueComplement.addAll(Arrays.asList(((RNABase)b).getComplementary().expandToUnambiguous()));
			}
			explodedMotif.add(explodedResidue);
			explodedMotifComplement.add(explodedResidueComplement);
		}

		List<Annotation> motifAnnotations = new ArrayList<Annotation>();
		//search in forward strand
		if(forward){
			String monitorMessage = "Searching for motif "+searchSB.toString()+" in forward strand.";
			progressMonitor.subTask(String.format(monitorMessage));
			// The last start that still fits the whole motif is size minus motif length. For 10
			// and 3, i runs from 0 to 7. A motif longer than the rest of the sequence gives no
			// iterations.
			for(int i=fromIndex; i<=sequence.size()-motif.sequence.size(); i++){
				boolean match = true;
				for (int j=0; j<explodedMotif.size(); j++) {
					if (!explodedMotif.get(j).contains(sequence.get(i+j))) {
						match = false;
						break;
					}
				}
				if (match) {
					motifAnnotations.add(new Annotation(motif.getDescription(), i, 
							i+motif.getLength(), false, false));
					progressMonitor.subTask(String.format(monitorMessage +
							"%n Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				// Every strand search reports one unit of work per tested position and checks for
				// cancellation at each one.
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				else
					progressMonitor.worked(1);
			}
		}
		//search in reverse strand.
		if(reverse){
			String monitorMessage = "Searching for motif "+searchSB.toString()+" in reverse strand.";
			//save the forward motifs to insert the reverse ones after them
			int forwardMotifCount = motifAnnotations.size();
			progressMonitor.subTask(String.format(monitorMessage));
			// Here i is the exclusive end of the window. Motif base j is compared with sequence
			// base i-j-1, so the motif is read backwards. For length 10 and a motif of 3, i runs
			// from 10 down to 3, and the first window checks bases 9, 8 and 7.
			for(int i=sequence.size(); i>=fromIndex+motif.sequence.size(); i--){
				boolean match = true;
				for(int j=0; j<explodedMotif.size(); j++){
					if(!explodedMotif.get(j).contains(sequence.get(i-j-1))){
						match = false;
						break;
					}
				}
				if (match) {
					// Inserting at the count saved before this search puts reverse hits after all
					// forward hits. The scan runs from high to low positions, so each new hit goes
					// in front of the earlier ones and the block ends up in ascending position
					// order.
					motifAnnotations.add(forwardMotifCount, new Annotation(
							motif.descriptionSB.toString()+" [r]", i-1, i-motif.getLength()-1, false, false));
					progressMonitor.subTask(String.format(monitorMessage +
							"%n Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				else
					progressMonitor.worked(1);
			}
		}
		//search complement
		if(complement){
			String monitorMessage = "Searching for motif "+searchSB.toString()+" in complement strand.";
			progressMonitor.subTask(String.format(monitorMessage));
			for(int i=fromIndex; i<=sequence.size()-motif.sequence.size(); i++){
				boolean match = true;
				for (int j=0; j<explodedMotif.size(); j++) {
					// Each position's complemented options are tested against the sequence at the
					// same position. The motif is not reversed here, unlike the reverse complement
					// search.
					if (!explodedMotifComplement.get(j).contains(sequence.get(i+j))) {
						match = false;
						break;
					}
				}
				if (match) {
					motifAnnotations.add(new Annotation(motif.descriptionSB.toString()+" [c]", i, 
							i+motif.getLength(), true, false));
					progressMonitor.subTask(String.format(monitorMessage +
							"%n Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				else
					progressMonitor.worked(1);
			}
		}
		//search reverse complement
		if(reverseComplement){
			String monitorMessage = "Searching for motif "+searchSB.toString()+" in reverse complement strand.";
			//save the complement motifs to insert the reverse complement ones after them
			int forwardMotifCount = motifAnnotations.size();
			progressMonitor.subTask(String.format(monitorMessage));
			for(int i=sequence.size(); i>=fromIndex+motif.sequence.size(); i--){
				boolean match = true;
				for(int j=0; j<explodedMotif.size(); j++){
					if(!explodedMotifComplement.get(j).contains(sequence.get(i-j-1))){
						match = false;
						break;
					}
				}
				if (match) {
					// Uses the same insertion trick as the reverse search. Reverse complement hits
					// land after every hit already in the list and end up in ascending position
					// order.
					motifAnnotations.add(forwardMotifCount, new Annotation(
							motif.descriptionSB.toString()+" [cr]", i-1, i-motif.getLength()-1, true, false));
					progressMonitor.subTask(String.format(monitorMessage +
							"%n Hits found: " + numberFormat.format(motifAnnotations.size())));
				}
				if (progressMonitor.isCanceled())
					throw new OperationCanceledException();
				else
					progressMonitor.worked(1);
			}
		}
		return motifAnnotations;
	}

	/**
	 * Wrapper to findMotifs that puts each found motif in its own List.
	 * 
	 * @param fromIndex index for starting the search
	 * @param motif motif to search
	 * @param matchAmbiguous whether to match ambiguous symbols in the pattern or not
	 * @param forward whether to search on the sense strand or not
	 * @param reverse whether to search in reverse order or not
	 * @param complement whether to search on the antisense strand or not
	 * @param reverseComplement whether to search in reverse complement order or not
	 * @return List of Lists containing the motif annotations found, each 
	 * Annotation List with a single Annotation.
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	public List<List<Annotation>> findMotifsList(int fromIndex, BioSequence motif, 
			boolean matchAmbiguous, boolean forward, boolean reverse, 
			boolean complement, boolean reverseComplement, IProgressMonitor progressMonitor) 
					throws IllegalArgumentException, 
					IndexOutOfBoundsException, OperationCanceledException{
		List<List<Annotation>> motifAnnotationsList = new ArrayList<List<Annotation>>();
		// Every hit is wrapped in its own one-element list so the result has the same shape as the
		// cluster searches.
		for(Annotation a : findMotifs(fromIndex, motif, matchAmbiguous, forward, 
				reverse, complement, reverseComplement, progressMonitor)){
			List<Annotation> la = new ArrayList<Annotation>(1);
			la.add(a);
			motifAnnotationsList.add(la);
		}
		return motifAnnotationsList;
	}

	/**
	 * Creates disjoint Motif Clusters where the distance of the adjacent
	 * motifs is smaller than maxDistance.
	 * <p>
	 * The disjoint cluster algorithm uses a window of maxDistance width that 
	 * starts with each motif annotation upstream of the previous hit, both in 
	 * forward and reverse direction. For each motif annotation found, it is 
	 * created a cluster if more motifs than those defined in the threshold are 
	 * found within that window.
	 * <p>
	 * Note on overlapping clusters: 
	 * A motif annotation only is part of a single cluster (the first one found).
	 * i.e. if a consensus is defined with A, T, G [AT]T G and the sequence
	 * ATT ATT ATG is queried, this method will return a single cluster even
	 * if three clusters are found.
	 * 
	 * @param fromIndex the start position to search
	 * @param motifs BioSequence List with motifs to search for
	 * @param matchAmbiguous Whether to match ambiguous symbols or not in each motif
	 * @param forward Whether to search in forward sense strand or not in each motif
	 * @param reverse The reverse search direction of sense strand or not in each motif
	 * @param complement Whether to search in antisense strand or not in each motif
	 * @param reverseComplement The reverse complement search direction of antisense 
	 * strand or not in each motif
	 * @param maxDistance The maximum distance for hits to be included in the same cluster
	 * @param minMotifs The minimum number of hits to build a cluster
	 * @param progressMonitor
	 * @return the list of clusters found
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws OperationCanceledException
	 */
	public List<List<Annotation>> findDisjointClusters(int fromIndex, List<BioSequence> motifs, 
			List<Boolean> matchAmbiguous, List<Boolean> forward, List<Boolean> reverse, 
			List<Boolean> complement, List<Boolean> reverseComplement, 
			int maxDistance, int minMotifs, IProgressMonitor progressMonitor) 
					throws IllegalArgumentException, 
					IndexOutOfBoundsException, OperationCanceledException {

		// All option lists must line up with the motifs index by index, because entry i of each
		// list configures the search for motif i.
		if(!(motifs.size() == matchAmbiguous.size() && 
				motifs.size() == forward.size() && 
				motifs.size() == reverse.size() && 
				motifs.size() == complement.size() && 
				motifs.size() == complement.size() && 
				motifs.size() == reverseComplement.size()))
			throw new IllegalArgumentException("The size of the motifs "
					+ "list does not match the options list (ambiguous "
					+ "symbols and reverse search lists)");
		for(BioSequence motif : motifs)
			if(motif.getClass() != this.getClass())
				throw new IllegalArgumentException(motif.getClass().getName() + 
					" motif queried for a sequence instance of "+this.getClass().getName());
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();
		for(int i=0; i<motifs.size(); i++){
			// Hits from every motif and strand are pooled into one list before sorting, so a
			// cluster can mix different motifs.
			motifAnnotations.addAll(findMotifs(
					fromIndex, motifs.get(i), matchAmbiguous.get(i), 
					forward.get(i), reverse.get(i), complement.get(i), 
					reverseComplement.get(i), progressMonitor));
		}
		//sort motifs according to their start position
		Collections.sort(motifAnnotations);
		int previousWindowStart = fromIndex;
		List<List<Annotation>> clusterList = new ArrayList<List<Annotation>>();
		while(!motifAnnotations.isEmpty()){
			progressMonitor.subTask("Searching for disjoint clusters.");
			List<Annotation> cluster = new ArrayList<Annotation>();
			cluster.add(motifAnnotations.remove(0));
			//set the window
			int windowStart = cluster.get(0).normalizedStart();
			int windowEnd = windowStart+maxDistance;
			//advance over remaining motifs searching for those within the current window
			ListIterator<Annotation> it = motifAnnotations.listIterator();
			// A lone last anchor never enters the loop below, so it is saved here.
			if(!it.hasNext() && cluster.size() >= minMotifs)
				clusterList.add(cluster);
			while(it.hasNext()){
				Annotation nextMotif = it.next();
				// A hit joins only if it ends inside the window. With windowStart 100 and
				// maxDistance 50, hits ending at 150 or before qualify.
				if(nextMotif.normalizedEnd() <= windowEnd){
					cluster.add(nextMotif);
				}
				//if we finished the list or we got past the window limit and the 
				//cluster has enough number of motifs in, then save it	
				if((nextMotif.normalizedEnd() >= windowEnd || !it.hasNext()) && 
						cluster.size() >= minMotifs){
					clusterList.add(cluster);
					progressMonitor.subTask(String.format("Searching for disjoint clusters."
							+ "%nHits : " + numberFormat.format(clusterList.size())));
					//remove this cluster members from future searches, the current motif too if it joined
					for(int i=it.previousIndex()-(nextMotif.normalizedEnd() <= windowEnd ? 0 : 1); i>=0; i--){
						motifAnnotations.remove(i);
					}
					break;
				}
			}
			// Progress advances by the distance between consecutive window starts.
			progressMonitor.worked(windowStart - previousWindowStart);
			previousWindowStart = windowStart;
			if (progressMonitor.isCanceled())
				throw new OperationCanceledException();
		}
		return clusterList;
	}

	/**
	 * Creates overlapping Motif Clusters where the distance of the adjacent
	 * motifs is smaller than maxDistance.
	 * <p>
	 * The overlapping cluster algorithm uses a window of maxDistance width that 
	 * starts with each motif annotation upstream of the previous hit, both in 
	 * forward and reverse direction. For each motif annotation found, it is 
	 * created a cluster if a new motif is found within that window.
	 * <p>
	 * Note on overlapping clusters: 
	 * This method explicitly allows to not discard motif annotations and to 
	 * produce several overlapping clusters composed by the same motif annotations 
	 * if they are located in the appropriate distances. In every case of a motif 
	 * hit concurrency, a new cluster will be generated that will contemplate all the 
	 * different lateral paths found. i.e. if a consensus is defined with A, T, G 
	 * [AT]T G and the sequence ATT ATT ATG is queried, this method will return five 
	 * different motif clusters.
	 * 
	 * @param index the start position to search
	 * @param motifs BioSequence List with motifs to search for
	 * @param matchAmbiguous Whether to match ambiguous symbols or not in each motif
	 * @param forward Whether to search in forward sense strand or not in each motif
	 * @param reverse The reverse search direction of sense strand or not in each motif
	 * @param complement Whether to search in antisense strand or not in each motif
	 * @param reverseComplement The reverse complement search direction of antisense 
	 * strand or not in each motif
	 * @param maxDistance The maximum distance for hits to be included in the same cluster
	 * @param minMotifs The minimum number of hits to build a cluster
	 * @param progressMonitor
	 * @return the list of clusters found
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws OperationCanceledException
	 */
	public List<List<Annotation>> findOverlappingClusters(int index, List<BioSequence> motifs, 
			List<Boolean> matchAmbiguous, List<Boolean> forward, List<Boolean> reverse, 
			List<Boolean> complement, List<Boolean> reverseComplement, 
			int maxDistance, int minMotifs, IProgressMonitor progressMonitor) 
					throws IllegalArgumentException, 
					IndexOutOfBoundsException, OperationCanceledException {
		if(!(motifs.size() == matchAmbiguous.size() && 
				motifs.size() == forward.size() && 
				motifs.size() == reverse.size() && 
				motifs.size() == complement.size() && 
				motifs.size() == complement.size() && 
				motifs.size() == reverseComplement.size()))
			throw new IllegalArgumentException("The size of the motifs "
					+ "list does not match the options list (ambiguous "
					+ "symbols and reverse search lists)");
		for(BioSequence motif : motifs)
			if(motif.getClass() != this.getClass())
				throw new IllegalArgumentException(motif.getClass().getName() + 
					" motif queried for a sequence instance of "+this.getClass().getName());
		List<Annotation> motifAnnotations = new ArrayList<Annotation>();
		for(int i=0; i<motifs.size(); i++){
			motifAnnotations.addAll(findMotifs(
					index, motifs.get(i), matchAmbiguous.get(i), 
					forward.get(i), reverse.get(i), complement.get(i), 
					reverseComplement.get(i), progressMonitor));
		}
		//sort motifs according to their start position
		Collections.sort(motifAnnotations);
		int previousWindowStart = index;
		List<List<Annotation>> clusterList = new ArrayList<List<Annotation>>();
		List<Annotation> previousCluster = new ArrayList<Annotation>(0);
		// Only the first hit is removed each round, so later hits can belong to several clusters.
		while(!motifAnnotations.isEmpty()){
			progressMonitor.subTask("Searching for overlapping clusters.");
			List<Annotation> cluster = new ArrayList<Annotation>();
			cluster.add(motifAnnotations.remove(0));
			//set the window
			int windowStart = cluster.get(0).normalizedStart();
			int windowEnd = windowStart+maxDistance;
			//advance over remaining motifs searching for those within the current window
			ListIterator<Annotation> it = motifAnnotations.listIterator();
			// A lone last anchor never enters the loop below, so it is saved here.
			if(!it.hasNext() && cluster.size() >= minMotifs && !previousCluster.containsAll(cluster))
				clusterList.add(cluster);
			while(it.hasNext()){
				Annotation nextMotif = it.next();
				if(nextMotif.normalizedEnd() <= windowEnd){
					cluster.add(nextMotif);
				}
				//if we finished the list or we got past the window limit and the 
				//cluster has enough number of motifs in, then save it	
				if((nextMotif.normalizedEnd() <= windowEnd && it.hasNext()) ||
						cluster.size() < minMotifs){
					continue;
				} else {
					// A cluster whose members are all in the last saved cluster is dropped. Only
					// the most recent saved cluster is compared.
					if(!previousCluster.containsAll(cluster)){
						clusterList.add(cluster);
						progressMonitor.subTask(String.format("Searching for overlapping clusters."
								+ "%nHits : " + numberFormat.format(clusterList.size())));
						previousCluster = cluster;
					}
					break;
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
