package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * An abstract of a sequence of variable length. This class defines a framework for biological sequences (represented internally
 * as List<? extends BioResidue>).
 * 
 */
public abstract class BioSequence implements Cloneable, Serializable{
	
	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 6705995642354072553L;
	
	/**
	 * A {@link NumberFormat} instance used for internal formatting.
	 */
	protected static final NumberFormat numberFormat = NumberFormat.getInstance();
	
	/**
	 * A description for the BioSequence.
	 */
	protected StringBuilder descriptionSB;
	
	/**
	 * The object that contains this sequence, a List<BioResidue> or one of its subclasses.
	 */
	protected List<BioResidue> sequence;
	
	/**
	 * The directionality of this sequence.
	 */
	protected BioSequenceDirectionality direction;
	
	/**
	 * List<BioResidue> constructor requiring a description and an initial BioResidue array size
	 */
	BioSequence(String description, BioSequenceDirectionality direction, int initialLength){
		this.descriptionSB = new StringBuilder(description);
		this.direction = direction;
		// initialLength is only the starting capacity; the list starts empty. A negative value
		// makes ArrayList throw.
		this.sequence = new ArrayList<BioResidue>(initialLength);
	}
	
	/**
	 * Add method requiring a BioResidue to be added to this sequence. 
	 * 
	 * @param  b a BioResidue to be added to this sequence
	 * @return This BioSequence but with the BioResidue <code>b</code> added
	 * @throws IllegalArgumentException if the BioResidue <code>b</code> is not of the appropriate type for this BioSequence
	 */
	public abstract BioSequence add(BioResidue b) throws IllegalArgumentException;
	
	/**
	 * Add method requiring a BioResidue to be added at index <code>i</code> to this sequence. 
	 * 
	 * @param  i the index to insert the BioResidue <code>b</code>
	 * @param  b a BioResidue to be added to this sequence
	 * @return This BioSequence but with the BioResidue <code>b</code> added at index <code>i</code>
	 * @throws IllegalArgumentException if the BioResidue <code>b</code> is not of the appropriate type for this BioSequence
	 * @throws IndexOutOfBoundsException if the insert index is beyond the array size
	 */
	public abstract BioSequence add(int i, BioResidue b) throws IllegalArgumentException, IndexOutOfBoundsException;
	
	/**
	 * Adds a BioSequence to the end of this sequence. The original sequence is expanded. 
	 * 
	 * @param  insertSequence a BioSequence to be added to the end of this sequence
	 * @return This BioSequence but with <code>insertSequence</code> added
	 * @throws IllegalArgumentException if the subclass of <code>insertSequence</code> does not match
	 * 		   the subclass of this class
	 * @throws NullPointerException if the <code>insertSequence</code> is null
	 */
	public BioSequence add(BioSequence insertSequence) throws IllegalArgumentException, NullPointerException{
		// Classes must match exactly, so a subclass or superclass of this class is rejected; a
		// null argument throws NullPointerException from getClass.
		if (insertSequence.getClass()!=this.getClass()){
			throw new IllegalArgumentException(insertSequence.getClass().getName()+" illegal BioSequence subclass when " +
				"adding to a sequence of class "+this.getClass().getName());
		}
		sequence.addAll(insertSequence.sequence);
		return this;
	}
	
	/**
	 * Adds a BioSequence to this sequence at index <code>i</code>. The original sequence is expanded. 
	 * 
	 * @param  i the index to insert the BioResidue <code>b</code>
	 * @param  insertSequence a BioSequence to be added to this sequence
	 * @return This BioSequence but with <code>insertSequence</code> added at index <code>i</code>
	 * @throws IllegalArgumentException if the subclass of <code>insertSequence</code> does not match
	 * 		   the subclass of this class
	 * @throws NullPointerException if the <code>insertSequence</code> is null
	 */
	public BioSequence add(int i, BioSequence insertSequence) throws IllegalArgumentException,
				IndexOutOfBoundsException, NullPointerException{
		if (insertSequence.getClass()!=this.getClass()){
			throw new IllegalArgumentException(insertSequence.getClass().getName()+" illegal BioSequence subclass when " +
					"adding to a sequence of class "+this.getClass().getName());
		}
		// Passing i equal to the current length appends at the end.
		sequence.addAll(i, insertSequence.sequence);
		return this;
	}
	
	/**
	 * Returns the BioResidue stored at index <code>i</code> of this sequence.
	 * 
	 * @param  i the index of this sequence being queried.
	 * @return The BioResidue stored at index <code>i</code> of this sequence
	 * @throws IndexOutOfBoundsException if the index is beyond the array size
	 */
	public BioResidue get(int i) throws IndexOutOfBoundsException{
		return sequence.get(i);
	}
	
	/**
	 * Replaces the element at the specified position in this sequence with the BioResidue specified
	 * 
	 * @param index index index of the element to replace 
	 * @param b BioResidue to be stored at the specified position
	 * @return the residue previously at the specified position
	 */
	public BioResidue set(int index, BioResidue b){
		return sequence.set(index, b);
	}
	
	/**
	 * Removes the BioResidue stored at index <code>i</code> of this sequence. 
	 * Never call this when a BioTupleSequenceSet is used since the sequences need to have the same 
	 * length for this BioTupleSequenceSet. 
	 * 
	 * @param  i the index of this sequence being removed
	 * @return The BioResidue removed from index <code>i</code> of this sequence
	 * @throws IndexOutOfBoundsException if the index is beyond the array size
	 */
	public BioResidue remove(int i) throws IndexOutOfBoundsException{
		return sequence.remove(i);
	}
	
	/**
	 * Removes the range of BioResidues stored between [<code>i</code>,<code>end</code>) of this sequence. 
	 * Never call this when a BioTupleSequenceSet is used since the sequences need to have the same 
	 * length for this BioTupleSequenceSet. 
	 * 
	 * @param  i the index to start removing BioResidues from this sequence (included in the removal)
	 * @param  end the index to stop removing BioResidues from this sequence (excluded from the removal)
	 * @return itself.
	 * @throws IndexOutOfBoundsException if any index is beyond the array size
	 */
	public BioSequence removeRange(int i, int end) throws IndexOutOfBoundsException{
		// Removes through a view of the backing list, so the elements after end shift down by end
		// - i positions.
		sequence.subList(i, end).clear();
		return this;
	}
	
	/**
	 * Modifies the sequence such that it is reversed from its original orientation.
	 * This method does not alter any shifted positions, positions for which this
	 * sequence aligns against another. 
	 * 
	 * @return The same sequence instance but reversed 
	 */
	public BioSequence reverse(){
		return reverse(new NullProgressMonitor());
	}
	
	/**
	 * Modifies the sequence such that it is reversed from its original orientation.
	 * This method does not alter any shifted positions, positions for which this
	 * sequence aligns against another.  This method allows for a progress monitor to be specified.
	 * 
	 * @param monitor an {@link IProgressMonitor} which provides progress bar callbacks for a method
	 * @return The same sequence instance but reversed 
	 */
	public BioSequence reverse(IProgressMonitor monitor){
		final int REVERSE_THRESHOLD = 18;
		int size = sequence.size();
		// Index swapping is used for short lists and for lists with fast positional access; longer
		// lists without it are walked from both ends with iterators so each step stays cheap.
		// Either way only size/2 swaps happen, e.g. size 7 swaps 0↔6, 1↔5, 2↔4 and leaves index 3
		// in place.
		if(!(size < REVERSE_THRESHOLD || sequence instanceof RandomAccess)){
			ListIterator<BioResidue> fwd = sequence.listIterator();
			ListIterator<BioResidue> rev = sequence.listIterator(size);
			for (int i=0, mid=sequence.size()>>1; i<mid; i++) {
			    BioResidue tmp = fwd.next();
			    fwd.set(rev.previous());
			    rev.set(tmp);
			    // Cancelling here throws with the list only partly reversed; the swaps already
			    // done are not undone.
			    if(monitor.isCanceled()) throw new OperationCanceledException();
			    monitor.worked(1);
			}
		}else{
			for (int i=0, mid=size>>1, j=size-1; i<mid; i++, j--) {
				// set(j, …) returns the old residue at j, which is then stored at i, so this one
				// expression swaps i and j.
				sequence.set(i, sequence.set(j, sequence.get(i)));
				if(monitor.isCanceled()) throw new OperationCanceledException();
				// This branch reports 2 units per swap while the iterator branch reports 1, so
				// total work differs by branch for the same length.
				monitor.worked(2);
			}
		}
		return this;
	}

	 
	/**
	 * Returns the substring following the input index in this BioSequence. 
	 * The input index is not included in this substring.
	 * 
	 * @param  start the index of this sequence being queried.
	 * @return A BioSequence of the substring following the input index in this BioSequence.
	 * @throws IndexOutOfBoundsException if input index is beyond the array size
	 */
	public abstract BioSequence getSubsequence(int start) throws ArrayIndexOutOfBoundsException;
	
	/**
	 * Returns the substring following the inputted start index up to but not including the input end index 
	 * in this BioSequence. 
	 * 
	 * @param  start the index of this sequence being queried.
	 * @param  end the index of this sequence being queried.
	 * @return A BioSequence of the substring between the start and end index, start being included and end excluded.
	 * @throws ArrayIndexOutOfBoundsException if any index is beyond the array size
	 */
	public abstract BioSequence getSubsequence(int start, int end) throws ArrayIndexOutOfBoundsException;

	/**
	 * Switches the {@link BioSequenceDirectionality} of this BioSequence to it's complement.
	 * @return The same BioSequence instance pointing, but with the negated {@link BioSequenceDirectionality}.
	 */
	public BioSequence switchDirectionality(){
		// Only the direction flag changes; residue order is untouched, unlike reverse().
		direction = direction.reverse();
		return this;
	}
	
	/**
	 * Returns a List of sequences representing all combinatorial possibilities for this sequence. 
	 * Please note that this can be a very long list and that the corresponding possibilities
	 * are listed out in memory.
	 * 
	 * @return the list of unambiguous expansions of this sequence
	 */
	@Deprecated
	public List<BioSequence> expandToUnambiguous(){
		return expand(false);
	}

	/**
	 * Returns a List of sequences representing all combinatorial possibilities of all entities for this sequence.  
	 * Please note that this can be a very long list and that the corresponding possibilities
	 * are listed out in memory.
	 * 
	 * @return the list of all expansions of this sequence
	 */
	@Deprecated
	public List<BioSequence> expandToAll(){
		return expand(true);
	}
	
	@Deprecated
	protected abstract List<BioSequence> expand(boolean expandToAll);
	
	/**
	 * Will search a sequence to determine the next position, from <code>start</code> onwards,
	 * at which a motif occurs.
	 * TODO write .eventuallyMatches(BioSequence motif) for EM sequences
	 * @param start
	 * @param motif
	 * @param matchAmbiguous
	 * @param progressMonitor
	 * @return 
	 * @throws IllegalArgumentException
	 * @throws OperationCanceledException
	 */
	public List<Annotation> findNextMotif(int start, BioSequence motif, boolean matchAmbiguous, IProgressMonitor progressMonitor) throws IllegalArgumentException, OperationCanceledException{
		if (motif.getClass()!=this.getClass()){
			throw new IllegalArgumentException(motif.getClass().getName()+" illegal BioSequence subclass when " +
					"finding motifs in a sequence of class "+this.getClass().getName());
		}
		//perform formatting for determining how a search string should be printed out
		StringBuilder searchSB = new StringBuilder();
		final int searchStringMaxLength = 15;
		// Motifs over 15 residues are shown as their first 10 residues followed by "(...)+".
		if(motif.sequence.size()>searchStringMaxLength){
			for(int i=0; i<searchStringMaxLength-5; i++) searchSB.append(motif.get(i).getUpperCaseChar());
			searchSB.append("(...)+");
		}else{
			searchSB.append(motif.toString()+ "+"); //since the toString() will always be defined by any sub class
		}
		/*
		 * TODO: string match search algorithms are performed along both the query motif and
		 * target string, hence a match should be considered symmetric with respect to searching
		 * an ambiguous motif with a non-ambiguous target vs. searching a non-ambiguous motif with
		 * an ambiguous target.  This argument requires a utility that will match an ambiguous
		 * residue with an ambiguous residue, see that question for more detail.  It may be best for
		 * the match definition to be defined in the expandToAll generation, where the search words of
		 * motif could be represented as matched patterns of letters and query motifs can hit target ambiguous
		 * sequences.
		 */
		progressMonitor.subTask("Searching for motif "+searchSB.toString());
		
		//generate a foundation set of lists for search
		List<List<BioResidue>> explodedMotif = new ArrayList<List<BioResidue>>(motif.getLength());
		for(BioResidue b:motif.sequence){
			List<BioResidue> explodedResidue = new ArrayList<BioResidue>();
			if(matchAmbiguous){
				explodedResidue.addAll(Arrays.asList(b.expandToAll()));
			}else{
				explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
			}
			explodedMotif.add(explodedResidue);
		}
		
		// Only windows that fit entirely inside the sequence are tried, i.e. i runs up to size
		// minus motif length. An empty motif matches at once at start with an empty range.
		for(int i=start; i+explodedMotif.size()<=sequence.size(); ++i){ 
			boolean match = true; //let truth be dependent on the motif search
			for(int j=0; j<explodedMotif.size(); ++j){ 
				// A target residue matches when it is one of the residues the motif residue
				// expands to; an ambiguous target residue matches only if it appears in that
				// expansion.
				if(!explodedMotif.get(j).contains(sequence.get(i+j))){
					match = false;
					break;
				} 
			}
			if(match){//found a match, so break and return index
				List<Annotation> annotationInList = new ArrayList<Annotation>();
				// The end is exclusive: a 4-residue motif found at 10 gives the range [10, 14).
				annotationInList.add(new Annotation(motif.descriptionSB.toString(), i, i+motif.getLength(), false, this instanceof ProteinSequence));
				return annotationInList;
			}
			//check progressMonitor before the loop ends, as to not mislead that the task will be done in begin tasks
			if(progressMonitor.isCanceled()) throw new OperationCanceledException();
			progressMonitor.worked(1);
		}
		// No match gives null rather than an empty list, so callers must check for null.
		return null; //couldn't find a match in the remaining sequence
	}
	
	/**
	 * Will search a sequence backwards to determine the previous position, ending at <code>start</code>,
	 * at which a motif occurs.
	 * TODO write .eventuallyMatches(BioSequence motif) for EM sequences
	 * @param start
	 * @param motif
	 * @param matchAmbiguous
	 * @param progressMonitor
	 * @return 
	 * @throws IllegalArgumentException
	 * @throws OperationCanceledException
	 */
	public List<Annotation> findPreviousMotif(int start, BioSequence motif, boolean matchAmbiguous, IProgressMonitor progressMonitor) throws IllegalArgumentException, OperationCanceledException{
		if (motif.getClass()!=this.getClass()){
			throw new IllegalArgumentException(motif.getClass().getName()+" motif queried for a sequence instance of "+this.getClass().getName());
		}
		//perform formatting for determining how a search string should be printed out
		StringBuilder searchSB = new StringBuilder();
		final int searchStringMaxLength = 15;
		if(motif.sequence.size()>searchStringMaxLength){
			for(int i=0; i<searchStringMaxLength-5; i++) searchSB.append(motif.get(i).getUpperCaseChar());
			searchSB.append("(...)+");
		}else{
			searchSB.append(motif.toString()+ "+");
		}
		
		progressMonitor.subTask("Searching for motif "+searchSB.toString());
		
		//generate a foundation set of lists for search
		List<List<BioResidue>> explodedMotif = new ArrayList<List<BioResidue>>(motif.getLength());
		for(BioResidue b:motif.sequence){
			List<BioResidue> explodedResidue = new ArrayList<BioResidue>();
			if(matchAmbiguous){
				explodedResidue.addAll(Arrays.asList(b.expandToAll()));
			}else{
				explodedResidue.addAll(Arrays.asList(b.expandToUnambiguous()));
			}
			explodedMotif.add(explodedResidue);
		}
		// Here i is the last index of the window, so start must be below the sequence length. The
		// loop stops once a full window would begin before index 0.
		for(int i=start; (i-explodedMotif.size()+1)>=0; --i){
			boolean match = true; //let truth be dependent on the motif search
			for(int j=0; j<explodedMotif.size(); ++j){
				// The motif is compared from its last residue backwards against the sequence from
				// i down.
				if(!explodedMotif.get(explodedMotif.size()-1-j).contains(sequence.get(i-(j)))){
					match = false;
					break;
				}
			}
			if(match){//found a match, so break and return index
				List<Annotation> annotationInList = new ArrayList<Annotation>();
				// With motif length 3 and a match ending at i = 10 the range is [8, 11), the same
				// half-open form as a forward search.
				annotationInList.add(new Annotation(motif.getDescription(), i-motif.getLength()+1, i+1, false, this instanceof ProteinSequence));
				return annotationInList;
			}
			//check progressMonitor before the loop ends, as to not mislead that the task will be done in begin tasks
			if(progressMonitor.isCanceled()) throw new OperationCanceledException();
			progressMonitor.worked(1);
		}
		return null; //couldn't find a match
	}
	
	/**
	 * Get the length of this BioSequence.
	 * 
	 * @return the length of this BioSequence.
	 */
	public int getLength(){
		return sequence.size();
	}

	/**
	 * Get the description of this BioSequence.
	 * 
	 * @return the description of this BioSequence.
	 */
	public String getDescription(){
		return descriptionSB.toString();
	}
	
	/**
	 * Get the directionality of this BioSequence.
	 * @return the {@link BioSequenceDirectionality} of this BioSequence
	 */
	public BioSequenceDirectionality getDirectionality() {
		return direction;
	}
	
	/**
	 * Get the sequence represented by a StringBuilder.
	 * 
	 * @return the sequence represented by a StringBuilder.
	 */
	public StringBuilder getSequenceStringBuilder(){
		StringBuilder sequenceSB = new StringBuilder(sequence.size());
		for(BioResidue r:sequence) sequenceSB.append(r.getUpperCaseChar());
		return sequenceSB;
	}
	
	/**
	 * Get the index of the input BioResidue.
	 * 
	 * @return the index of the input BioResidue.
	 */
	public int getIndexOf(BioResidue r){
		return sequence.indexOf(r);
	}
	
	/**
	 * Searches for the first occurrence of the given argument, beginning the search at fromIndex
	 * @param r BioResidue
	 * @param fromIndex
	 * @return the index, relative to fromIndex, of the first occurrence of the specified element, or -1 if it is not found
	 */
	public int getIndexOf(BioResidue r, int fromIndex){
		// The subList makes the result relative to fromIndex; add fromIndex back to get an index
		// into the whole sequence. -1 still means not found.
		return sequence.subList(fromIndex, this.sequence.size()).indexOf(r);
	}
	
	/**
	 * This will return a string that shows the sequences contained in the regions
	 * of an Annotation list with respect to this sequence.  Every BioResidue in a region
	 * will have the upper case character of this BioSequence in that region, every BioResidue
	 * in an annotation will have the annotation in between them noted.  The lowercase a
	 * BioSequence in internal regions denote any possible interior BioResidues that would be
	 * in the annotated Protein/DNA/RNA strands between successive fragments.
	 * 
	 * @param annotations
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public String getAnnotationSubsequence(List<Annotation> annotations) throws IndexOutOfBoundsException{
		StringBuilder annotationRegionSB = new StringBuilder("");
		// The span runs from the first annotation's start to the last annotation's end, so the
		// list must be ordered with those at the extremes. An empty list throws. Every position is
		// first written lower case.
		for(int i=annotations.get(0).normalizedStart(); i<annotations.get(annotations.size()-1).normalizedEnd(); i++) annotationRegionSB.append(sequence.get(i).getLowerCaseChar());
		// Positions inside an annotation are then overwritten in upper case, relative to the span
		// start. For annotations [2,4) and [6,8) the span has 6 characters: positions 0–1 and 4–5
		// upper, 2–3 lower.
		for(Annotation a:annotations) for(int i=a.normalizedStart(); i<a.normalizedEnd(); i++){
			int position = i-annotations.get(0).normalizedStart();
			annotationRegionSB.setCharAt(position, sequence.get(i).getUpperCaseChar());
		}
		return annotationRegionSB.toString();
	}
	
	/**
	 * This will return a characters within a string that conservatively denote
	 * the string contained in a list of Annotation list which are used to position the selected
	 * region in a sequence.  This method excludes any other sequence information from
	 * outside of the BioSequence regions selected, and can be constructed iteratively
	 * using a StringBuilder to create a complete alignment between a (clean/generic/reference)
	 * BioSequence and selected Annotation regions.
	 * 
	 * @param annotation
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public String getAnnotationSubsequence(Annotation annotation) throws IndexOutOfBoundsException{
		StringBuilder annotationRegionSB = new StringBuilder("");
		for(int i=annotation.normalizedStart(); i<annotation.normalizedEnd(); i++) annotationRegionSB.append(sequence.get(i));
		return annotationRegionSB.toString();
	}
	
	/**
	 * Set the description of this BioSequence.
	 * 
	 * @param description the new description of this BioSequence.
	 */
	public BioSequence setDescription(String description){
		return setDescription(new StringBuilder(description));
	}
	
	/**
	 * Set the description of this BioSequence.
	 * 
	 * @param descriptionSB the descript new description of this BioSequence.
	 */
	public BioSequence setDescription(StringBuilder descriptionSB){
		// The builder is kept by reference, not copied, so later changes to it through the caller
		// change this description.
		this.descriptionSB = descriptionSB;
		return this;
	}
	
	/**
	 * clone() method override for the cloning of BioSequence instances.  This method is
	 * supported due to the mutability of the internal sequence list and 
	 * descriptionSB StringBuilder.
	 * 
	 * @return A clone of this BioSequence.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		// Object.clone copies every field shallowly, so fields not reset below, such as
		// oldDescriptionSB, stay shared with the original.
		BioSequence bs = (BioSequence)super.clone();
		bs.descriptionSB = new StringBuilder(descriptionSB.toString());
		bs.direction = direction;
		// Only the list is new; adding or removing residues in the clone does not affect the
		// original.
		bs.sequence = new ArrayList<BioResidue>(sequence); //the BioResidues themselves are shared, only the list is copied
		return bs;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return The result of this BioSequence cast into a boolean indicating the equality of the
	 * 		   input BioSequence.
	 */
	@Override
	public boolean equals(Object o){
		if(o instanceof BioSequence){
			// Sequences of different subclasses with the same residues and direction compare
			// equal; the description is ignored.
			boolean sameContents = Arrays.deepEquals(this.sequence.toArray(), ((BioSequence)o).sequence.toArray());
			boolean sameDirection = ((BioSequence)o).direction==this.direction;
			if(sameContents&&sameDirection) return true;
			return false;
		}else return false;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return A hash code representing this BioSequence.
	 */
	@Override
	public int hashCode(){
		// Direction is left out of the hash, which stays consistent with equals because equal
		// objects have equal contents.
		return Arrays.deepHashCode(this.sequence.toArray());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The sequence that is represented by this BioSequence in uppercase.
	 */
	@Override
	public String toString() {
		StringBuilder sequenceSB = new StringBuilder(sequence.size());
		for(BioResidue r:sequence) sequenceSB.append(r.getUpperCaseChar());
		return sequenceSB.toString();
	}

	/**
	 * Gets the sequence name of the {@link BioSequence}, 
	 * indicated by the start of the description string.
	 * If a name is set in <code>seqName</code> that value is returned.
	 * 
	 * @returns the string marking the beginning of the string
	 */
	//TODO I think this might need to be zero-indexed, to determine for tuples.
	String seqName = null;
	
	public String getSeqName() {
		// An explicitly set seqName wins; otherwise the name is the text before the first space of
		// the description.
		if(seqName != null) return seqName;
		return getDescription().split(" ")[0];
	}
	
	
	
	boolean renameEvent=false;
	StringBuilder oldDescriptionSB=null;
	
	/**
	 * Falls back to the current description when no rename is pending.
	 */
	public String getOrginalDescription() {
		if(oldDescriptionSB == null){
			return getDescription();
		}
		return oldDescriptionSB.toString();
	}

	
	public void addRenameEvent(String newDescLine) {
		// Only the first rename saves the old builder, so repeated renames still leave the
		// original description available.
		if(!renameEvent){ 
			renameEvent = true;
			// Safe to keep the same builder because setDescription replaces the reference instead
			// of editing the saved builder.
			oldDescriptionSB = this.descriptionSB;
		}
		setDescription(newDescLine);
	}
	
	public void removeRenameEvent() {
		// After this, the next rename saves whatever description is current then.
		renameEvent = false;
		oldDescriptionSB = null;
	}
}
