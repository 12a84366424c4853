package VALRENIX;

/**
 * A DNA motif stored as an IUPAC codeword (codes 0..10), with its weight model and the reversed
 * model.
 */
public class Motif {
	
	int dim;
	byte[] IUPAC;
	PSSM model;
	PSSM rev_model;
	
	Fasta fasta;
	
	double cur_score;
	
	/**
	 * Copies initIUPAC, so later changes to the caller's array do not reach the motif. Every new
	 * Motif replaces the shared Parameters.score with a scheme bound to itself.
	 */
	public Motif(byte[] initIUPAC, Fasta fasta) {
		dim = initIUPAC.length;
		this.fasta = fasta;
		IUPAC = new byte[dim];
		for (int i = 0; i < dim; i++) {
			IUPAC[i] = initIUPAC[i];
		} 
		model = new PSSM(IUPAC);
		rev_model = model.reverse();
		
		// Scoring scheme
		Parameters.score = new ScoreDCPriorRaw(this);
		
		cur_score = Parameters.score.value(this);
	}

	
	// Sets the motif from an IUPAC codeword
	void setIUPAC(byte[] initIUPAC) {
		dim = initIUPAC.length;
		IUPAC = new byte[dim];
		for (int i = 0; i < dim; i++) {
			IUPAC[i] = initIUPAC[i];
		}
		// The models are rebuilt first because initprob and value read this motif.
		model = new PSSM(IUPAC);
		rev_model = model.reverse();
		Parameters.score.initprob(this);
		cur_score = Parameters.score.value(this);
	}
	
	// The symetric probability distribution of four DNA bases as function of an IUPAC character
	double[] prob(byte c) {
		// Each row sums to 1: 0.964+3*0.012 for a single base, 2*0.488+2*0.012 for a two-base
		// code. Codes outside 0..10 return all zeros.
		double[] r = new double[4];
		switch (c) {
			case 0 : r[0]=0.964;r[1]=0.012;r[2]=0.012;r[3]=0.012;break; // A
			case 1 : r[0]=0.012;r[1]=0.964;r[2]=0.012;r[3]=0.012;break; // C
			case 2 : r[0]=0.012;r[1]=0.012;r[2]=0.964;r[3]=0.012;break; // G
			case 3 : r[0]=0.012;r[1]=0.012;r[2]=0.012;r[3]=0.964;break; // T
			case 4 : r[0]=0.488;r[1]=0.012;r[2]=0.488;r[3]=0.012;break; // R
			case 5 : r[0]=0.012;r[1]=0.488;r[2]=0.012;r[3]=0.488;break; // Y
			case 6 : r[0]=0.012;r[1]=0.012;r[2]=0.488;r[3]=0.488;break; // K
			case 7 : r[0]=0.488;r[1]=0.488;r[2]=0.012;r[3]=0.012;break; // M
			case 8 : r[0]=0.012;r[1]=0.488;r[2]=0.488;r[3]=0.012;break; // S
			case 9 : r[0]=0.488;r[1]=0.012;r[2]=0.012;r[3]=0.488;break; // W
			case 10 : r[0]=0.25;r[1]=0.25;r[2]=0.25;r[3]=0.25;break; // N
			default : System.out.println("ERROR: IUPAC list out of scope of IUPAC alphabet!"); 
		}
		return r;
	}
	
	//the dual complements of a character in the IUPAC ALPHABET
	byte dualchar(byte c){
		// S, W and N are their own complements. Any other code prints an error and maps to 0.
		switch (c) {
		case 0 : return 3; // A -> T
		case 1 : return 2; // C -> G
		case 2 : return 1; // G -> C
		case 3 : return 0; // T -> A
		case 4 : return 5; // R -> Y
		case 5 : return 4; // Y -> R
		case 6 : return 7; // K -> M
		case 7 : return 6; // M -> K
		case 8 : return 8; // S -> S
		case 9 : return 9; // W -> W
		case 10 : return 10; // N -> N
		default : System.out.println("ERROR: IUPAC list out of scope of IUPAC alphabet!"); return 0;
		}
	}
			
	/**
	 * Sweeps positions cyclically, and any improvement resets the countdown. It stops only after
	 * dim consecutive positions fail to improve. A zero-length motif skips the loop, so the modulo
	 * by zero is never reached.
	 */
	void greedyhillclimbing() {
		int missing = dim;
		int current = 0;
		while (missing > 0) {
			if (Parameters.score.update(this, current)) missing = dim;
			else missing--;
			current = (current+1)%dim;
		}
	}
	
	/**
	 * Returns the internal array; editing it rebuilds neither model nor the score.
	 */
	public byte[] IUPAC() {
		return IUPAC;
	}

	public PSSM model() {
		return model;
	}
	
	/**
	 * Also names codes 11..14, which prob and dualchar reject.
	 */
	private static char unmapIUPAC(int i) {
		if(i == 0) return 'A';
		if(i == 1) return 'C';
		if(i == 2) return 'G';
		if(i == 3) return 'T';
		if(i == 4) return 'R';
		if(i == 5) return 'Y';
		if(i == 6) return 'K';
		if(i == 7) return 'M';
		if(i == 8) return 'S';
		if(i == 9) return 'W';
		if(i == 10) return 'N';
		if(i == 11) return 'B';
		if(i == 12) return 'D';
		if(i == 13) return 'H';
		if(i == 14) return 'V';
		System.out.println("ERROR: value out of IUPAC alphabet!");
		return '-';
	}
	
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		for(int i=0; i<IUPAC.length; i++)
			res.append(unmapIUPAC(IUPAC[i]));
		return new String(res);
	}
}
