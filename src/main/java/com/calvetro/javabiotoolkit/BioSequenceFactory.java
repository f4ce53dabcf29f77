package com.calvetro.javabiotoolkit;

import java.util.ArrayList;
import java.util.Random;

public class BioSequenceFactory {
	private Random randomizer;
	
	/**
	 * Default constructor for a BioSequenceFactory, 
	 * which implicitly inits its underlying {@link Random} invocation.
	 */
	public BioSequenceFactory(){
		randomizer = new Random();
	}
	
	/**
	 * Constructor for a BioSequenceFactory, using a specific seed, this is case
	 * generation is deterministic random
	 * 
	 * @param seed the specific seed used to create deterministic random sequences
	 */
	public BioSequenceFactory(long seed){
		// Equal seeds with the same order of calls give identical sequences; the Random is shared,
		// so every call advances its state.
		randomizer = new Random(seed);
	}
	
	/**
	 * Generates a random DNASequence in the style of Monte Carlo simulation,
	 * using {@link Random} instance from this class's uninterrupted 
	 * invocation of Random instance.
	 * 
	 * @param length
	 * @param ambiguousFreq
	 * @param gapFreq
	 * @return
	 */
	public DNASequence generateRandomDnaSequence(int length, double ambiguousFreq, double gapFreq){
		//generate probabilties vector
		double normUnambiguousFreq = (1-ambiguousFreq-gapFreq);
		// The thresholds are cumulative: with ambiguousFreq 0.1 and gapFreq 0.05, p below 0.85
		// picks A/C/G/T, below 0.95 an ambiguity code, below 1.0 a gap.
		double normAmbiguousFreq = normUnambiguousFreq+ambiguousFreq;
		double normGapFreq = normUnambiguousFreq+ambiguousFreq+gapFreq;
		
		ArrayList<BioResidue> randomSequence = new ArrayList<BioResidue>(length);
		for(int i=0; i<length; i++){
			double p = randomizer.nextDouble();
			// Frequencies summing above 1 make the first threshold negative, so no unambiguous
			// bases are produced.
			if(p<normUnambiguousFreq) switch(randomizer.nextInt(4)){
			case 0: randomSequence.add(DNABase.A);
			break;
			case 1: randomSequence.add(DNABase.C);
			break;
			case 2: randomSequence.add(DNABase.G);
			break;
			case 3: randomSequence.add(DNABase.T);
			break;
			}else if(p<normAmbiguousFreq) switch(randomizer.nextInt(11)){
			case 0: randomSequence.add(DNABase.R);
			break;
			case 1: randomSequence.add(DNABase.Y);
			break;
			case 2: randomSequence.add(DNABase.K);
			break;
			case 3: randomSequence.add(DNABase.M);
			break;
			case 4: randomSequence.add(DNABase.S);
			break;
			case 5: randomSequence.add(DNABase.W);
			break;
			case 6: randomSequence.add(DNABase.B);
			break;
			case 7: randomSequence.add(DNABase.V);
			break;
			case 8: randomSequence.add(DNABase.D);
			break;
			case 9: randomSequence.add(DNABase.H);
			break;
			case 10: randomSequence.add(DNABase.N);
			break;
			}else if(p<normGapFreq){ 
				randomSequence.add(DNABase.GAP);
			}
		}
		//no else
		//just assume p is non-negative
		
		return new DNASequence("Random "+randomSequence.size(), NucleotideSequenceDirectionality.C5_C3, randomSequence);
	}
		
	/**
	 * Generates a random RNASequence in the style of Monte Carlo simulation,
	 * using {@link Random} instance from this class's uninterrupted 
	 * invocation of Random instance.
	 * 
	 * @param length
	 * @param ambiguousFreq
	 * @param gapFreq
	 * @return
	 */
	public RNASequence generateRandomRnaSequence(int length, double ambiguousFreq, double gapFreq){
		//generate probabilties vector
		double normUnambiguousFreq = (1-ambiguousFreq-gapFreq);
		// Same cumulative scheme as the DNA generator, with U in place of T.
		double normAmbiguousFreq = normUnambiguousFreq+ambiguousFreq;
		double normGapFreq = normUnambiguousFreq+ambiguousFreq+gapFreq;
		
		ArrayList<BioResidue> randomSequence = new ArrayList<BioResidue>(length);
		for(int i=0; i<length; i++){
			double p = randomizer.nextDouble();
			if(p<normUnambiguousFreq) switch(randomizer.nextInt(4)){
			case 0: randomSequence.add(RNABase.A);
			break;
			case 1: randomSequence.add(RNABase.C);
			break;
			case 2: randomSequence.add(RNABase.G);
			break;
			case 3: randomSequence.add(RNABase.U);
			break;
			}else if(p<normAmbiguousFreq) switch(randomizer.nextInt(11)){
			case 0: randomSequence.add(RNABase.R);
			break;
			case 1: randomSequence.add(RNABase.Y);
			break;
			case 2: randomSequence.add(RNABase.K);
			break;
			case 3: randomSequence.add(RNABase.M);
			break;
			case 4: randomSequence.add(RNABase.S);
			break;
			case 5: randomSequence.add(RNABase.W);
			break;
			case 6: randomSequence.add(RNABase.B);
			break;
			case 7: randomSequence.add(RNABase.V);
			break;
			case 8: randomSequence.add(RNABase.D);
			break;
			case 9: randomSequence.add(RNABase.H);
			break;
			case 10: randomSequence.add(RNABase.N);
			break;
			}else if(p<normGapFreq){ 
				randomSequence.add(RNABase.GAP);
			}
		}
		//no else
		//just assume p is non-negative
		
		return new RNASequence("Random "+randomSequence.size(), NucleotideSequenceDirectionality.C5_C3, randomSequence);
	}

	/**
	 * Generates a random ProteinSequence in the style of Monte Carlo simulation,
	 * using {@link Random} instance from this class's uninterrupted 
	 * invocation of Random instance.
	 * 
	 * @param length
	 * @param ambiguousFreq
	 * @param gapFreq
	 * @param stopFreq
	 * @return
	 */
	public ProteinSequence generateRandomProteinSequence(int length, double ambiguousFreq, double gapFreq, 
			double stopFreq){
		//generate probabilties vector
		double normUnambiguousFreq = (1-ambiguousFreq-gapFreq-stopFreq);
		double normAmbiguousFreq = normUnambiguousFreq+ambiguousFreq;
		double normGapFreq = normUnambiguousFreq+ambiguousFreq+gapFreq;
		// Stop residues take the last band, from the gap threshold up to about 1.
		double normStopFreq = normUnambiguousFreq+ambiguousFreq+gapFreq+stopFreq;
		//the rest is terminal, see if then else conditionals below...
				
		ArrayList<BioResidue> randomSequence = new ArrayList<BioResidue>(length);
		for(int i=0; i<length; i++){
			double p = randomizer.nextDouble();
			// All 22 residues in this switch are equally likely within the unambiguous band.
			if(p<normUnambiguousFreq) switch(randomizer.nextInt(22)){
			case 0: randomSequence.add(AminoAcid.A);
			break;
			case 1: randomSequence.add(AminoAcid.R);
			break;
			case 2: randomSequence.add(AminoAcid.N);
			break;
			case 3: randomSequence.add(AminoAcid.D);
			break;
			case 4: randomSequence.add(AminoAcid.C);
			break;
			case 5: randomSequence.add(AminoAcid.E);
			break;
			case 6: randomSequence.add(AminoAcid.Q);
			break;
			case 7: randomSequence.add(AminoAcid.G);
			break;
			case 8: randomSequence.add(AminoAcid.H);
			break;
			case 9: randomSequence.add(AminoAcid.I);
			break;
			case 10: randomSequence.add(AminoAcid.L);
			break;
			case 11: randomSequence.add(AminoAcid.K);
			break;
			case 12: randomSequence.add(AminoAcid.M);
			break;
			case 13: randomSequence.add(AminoAcid.F);
			break;
			case 14: randomSequence.add(AminoAcid.O);
			break;
			case 15: randomSequence.add(AminoAcid.P);
			break;
			case 16: randomSequence.add(AminoAcid.S);
			break;
			case 17: randomSequence.add(AminoAcid.T);
			break;
			case 18: randomSequence.add(AminoAcid.U);
			break;
			case 19: randomSequence.add(AminoAcid.V);
			break;
			case 20: randomSequence.add(AminoAcid.W);
			break;
			case 21: randomSequence.add(AminoAcid.Y);
			break;
			}else if(p<normAmbiguousFreq) switch(randomizer.nextInt(3)){
			case 0: randomSequence.add(AminoAcid.B);
			break;
			case 1: randomSequence.add(AminoAcid.Z);
			break;
			case 2: randomSequence.add(AminoAcid.J);
			break;
			}else if (p<normGapFreq){ 
				randomSequence.add(AminoAcid.GAP);
			}else if(p<normStopFreq){
				randomSequence.add(AminoAcid.$);
			}
		}
		//no else
		//just assume p is non-negative
		
		return new ProteinSequence("Random "+randomSequence.size(), PeptideSequenceDirectionality.N_C, randomSequence);
	}
}
