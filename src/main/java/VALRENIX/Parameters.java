package VALRENIX;

import java.io.File;
import java.io.FileWriter;

/*******************************************
* Static Parameters, factors and constants *
********************************************/
public final class Parameters {

	/* Search parameters */
	static final double[] ALPHAS = {8.};
	static final double[] ALPHAS2 = {7.0};
	static final double[] ALPHAS3 = {5.0};
	static final double[] BETAS = {0.};
	static final double[] QUORUMS = {1.0};
	/**
	 * These size bounds and the shuffling mer below form the RISOTTODIR name, so changing any of
	 * them sends output to a different folder.
	 */
	static final int RISOTTO_MINSIZE = 50;
	static final int RISOTTO_MAXSIZE = 80;
	static final int RISOTTO_SHUFFLING_MER = 6;
	/**
	 * From 5 to 100 in steps of 5, both ends included, gives 20 quorum values.
	 */
	static final int RISOTTO_MINQUORUM = 5;
	static final int RISOTTO_MAXQUORUM = 100;
	static final int RISOTTO_QUORUMSTEP = 5;
	static final int RISOTTO_MAXPOS = 50;

	/**
	 * Each constant's idx() returns the name string used for that prior.
	 */
	enum PRIORINFO {
		DCPRIOR { String idx() { return "DC_priors"; } }, 
		DEPRIOR { String idx() { return "DE_priors"; } },  
		DNINVIVOPRIOR {	String idx() { return "DN_in_vivo_priors"; } },  
		DNPRIOR { String idx() { return "DN_priors"; } }, 
		DCDEDNCOMB { String idx() { return "DCDEDNCOMB_priors"; } };
			
		abstract String idx();
	}
	/**
	 * Holds idx() strings, not enum constants; only the combined prior is listed.
	 */
	static String[] PRIORS = {PRIORINFO.DCDEDNCOMB.idx()};
	
	static IScore score;
	static final boolean detailed_results = false;

	/* Data Parameters */
	static final short UPLIMIT = Short.MAX_VALUE;
	static final byte DOWNLIMIT = 3;
	static final byte MERSIZE = 8;
	static final byte ALPHABETSIZE = 4;
	/* Default max/min allowed sizes for a DNA sequence */
	static final short DATAUPSIZE = Short.MAX_VALUE;
	static final short DATADOWNSIZE = 0;

	/* Motif specific parameters */
	static final byte MINMOTIFSIZE = 3, MAXMOTIFSIZE = 19;
	static String[] filenames = null; 

	/*****************************************************
	 * Names of the main directories, about data entries *
	 ******************************************************/
	static final String RISOTTO_EXE = "risotto/riso";
	static final String RISOTTO_ALPHABET = "risotto/alphabet";
	static final String RISOTTO_SHUFFLINGEXE = "risotto/e-smile_shuffling";

	/* Bayes net relative folders */
	static final String BNDIR = "data/bayesnet/",
			BNDAGEXT = ".dag",
			BNPDISTEXT = ".pdist";

	/* Position Specific Score Matrix relative folders */
	static final String PSSMLDIR = "data/pssm_literature/";

	/* Promoters input data - FASTA files relative folders */
	static String FASTADIR = "data/fasta/";
	static final String FASTAEXT = ".fasta";

	/* Priors relative folders */
	static String PRIORDCDIR = "data/prior/DC_prior/",
			PRIORDEDIR = "data/prior/DE_prior/",
			PRIORDNDIR = "data/prior/DN_prior/";

	/* Results relative folders and default files */
	static final String RESULTDIR = "data/results/",
			RESULTEXT = ".txt",
			RESULTFILE = "results-",
			RESUMEEXT = ".txt",
			RESUMEFILE = "resume-",
			MAXPOSFILE = "maxpos-",
			/* Output directory for the RISOTTO results, named after the shuffling mer and size bounds */
			RISOTTODIR = "data/risotto_output-"+ RISOTTO_SHUFFLING_MER + "-" + Parameters.RISOTTO_MINSIZE + "-" + Parameters.RISOTTO_MAXSIZE +"/",
			RISOTTOEXT = ".output.shuffle",
			RISOTTO2BEXT = ".2b.output.shuffle",
			RISOTTOFILE = "risotto-resume-";
	static {
		// The folder is created when the class first loads. With the current constants it is
		// data/risotto_output-6-50-80/, and mkdir creates only that last folder, so data/ must
		// already exist.
		final File f = new File(RISOTTODIR);
		if (!f.exists()) { f.mkdir(); }
	}

	/* Writers for the output of different files */
	static FileWriter statistics_writer = null,
			intensive_statistics_writer = null,
			/* two possible writers per divided dataset */
			intensive_statistics_writers[] = {null,null},
			results_writer = null,
			maxpos_writer = null,
			risotto_writer = null;

	/* Current values of the search parameters */
	static double alpha = -1., alpha2=-1., alpha3=-1., beta = -1.D, quorum = -1.D;
	static String prior = "";

}
