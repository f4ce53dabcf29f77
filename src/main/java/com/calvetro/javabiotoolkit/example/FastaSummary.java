package com.calvetro.javabiotoolkit.example;

import com.calvetro.javabiotoolkit.BioSequence;
import com.calvetro.javabiotoolkit.DNASequence;
import com.calvetro.javabiotoolkit.GeneticCode;
import com.calvetro.javabiotoolkit.io.FASTAFileHandler;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Example: prints the records of the FASTA file named on the command line, with the translation
 * of each DNA record by the standard genetic code.
 */
public class FastaSummary {

	public static void main(String[] args) throws Exception {
		// Both a missing argument and a path that is not a regular file print a message and exit
		// with status 1, before any parsing.
		if (args.length == 0 || !new File(args[0]).isFile()) {
			System.out.println(args.length == 0 ? "Usage: FastaSummary <FASTA file>" : args[0] + ": no such file");
			System.exit(1);
		}
		FASTAFileHandler fileHandler = FASTAFileHandler.createFastaFileHandler(new File(args[0]));
		System.out.println("Record type: " + fileHandler.getRecordType());
		for (int i = 0; i < fileHandler.getFastaRecords().size(); i++) {
			BioSequence bs = fileHandler.getSequence(i);
			System.out.println(bs.getDescription() + "\t" + bs.getClass().getSimpleName() + "\t" + bs.getLength());
			if (bs instanceof DNASequence) {
				// Translates the whole sequence, 0 to its length; the NullProgressMonitor drops
				// progress reports.
				System.out.println("\ttranslation: " + GeneticCode.standardGeneticCode()
						.translateSequence((DNASequence) bs, 0, bs.getLength(), new NullProgressMonitor()));
			}
		}
	}
}
