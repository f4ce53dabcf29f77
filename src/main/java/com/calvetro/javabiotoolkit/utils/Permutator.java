package com.calvetro.javabiotoolkit.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generate permutation for multiple sized element levels
 * 
 */
public class Permutator {
    /**
     * Each entry is the count of choices at one level; index i at a level runs from 0 to that
     * count minus one.
     */
    private List<Integer> maxIndices;

    public Permutator(List<Integer> maxIndices) {
        this.maxIndices = maxIndices;
    }

    /**
     * With counts [2,3] this returns the six lists [0,0] to [1,2] in order, the last level varying
     * fastest. An empty list of counts throws, because level 0 is read.
     */
    public List<List<Integer>> generatePermutations() {
        return generatePermutations(new ArrayList<Integer>(0));
    }

    /**
     * A count of zero at any level yields no results for that branch.
     */
    private List<List<Integer>> generatePermutations(List<Integer> partialIndices) {
        List<List<Integer>> permutations = new ArrayList<List<Integer>>();

        // get the size of the already decided permutation that has been
        // previously obtained by the recursive iterations - also value used
        // to decide whether leaf was reached, and permutation
        // should be returned
        int recursionLevel = partialIndices.size();

        // the recursion is in the last nested loop
        if (recursionLevel == maxIndices.size() - 1) {

            // for each element in this permutation
            for (int i = 0; i < maxIndices.get(recursionLevel); i++) {

                // create a copy of the current permutation contents that has
                // been retrieved from the recursion above
                List<Integer> p = new ArrayList<Integer>(partialIndices);

                // add a new node to the current permutation
                p.add(i);

                // add the current permutation to the permutations pool
                permutations.add(p);
            }

            // return back to recursion point
            return permutations;
        }

        // for each element in this permutation
        for (int i = 0; i < maxIndices.get(recursionLevel); i++) {

            // create a copy of the current permutation contents that has
            // been retrieved from the parent recursive method
            List<Integer> p = new ArrayList<Integer>(partialIndices);

            // add a new step to this permutation
            p.add(i);

            // call the same method to map out the possible permutation
            // for the next grid level
            for (List<Integer> l : generatePermutations(p)) {
                permutations.add(l);
            }
        }
        return permutations;
    }
}
