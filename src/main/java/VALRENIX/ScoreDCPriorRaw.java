package VALRENIX;

/**
 * Scores a motif against the raw priors of its Fasta. Each window of 8 bases gets a forward term,
 * its forward prior times the window's probability under the motif, and a reverse term, its
 * reverse prior times the probability under the motif's reverse complement. The score sums, over
 * the sequences, the log of the summed terms of both strands.
 */
public class ScoreDCPriorRaw implements IScore {

	private Fasta fasta;
	private int dim;
	// cur_prob[i][0][j] is the forward term of window j of sequence i, cur_prob[i][1][j] the
	// reverse term of the window counted from the far end of the sequence
	private double[][][] cur_prob;

	public ScoreDCPriorRaw(Motif m) {
		fasta = m.fasta;
		initprob(m);
	}

	// Computed as update computes the current code's value: its factor is exactly 1 at every
	// position, so the two agree to the last bit and only a real gain lets update go on.
	public double value(Motif m) {
		return value(m, 0, m.IUPAC[0]);
	}

	// The value m would have with code c at position pos. Only the factor of each term at pos
	// changes, so each term is scaled by the ratio of the new factor to the old one, taken first.
	private double value(Motif m, int pos, byte c) {
		double[] f = m.prob(c), f0 = m.prob(m.IUPAC[pos]);
		double[] r = m.prob(m.dualchar(c)), r0 = m.prob(m.dualchar(m.IUPAC[pos]));
		double res = 0;
		for (int i = 0; i < cur_prob.length; i++) {
			byte[] seq = fasta.fasta[i];
			double sum = 0;
			for (int j = 0; j < cur_prob[i][0].length; j++) {
				byte b = seq[j + pos];
				// Position pos of the motif is position dim-1-pos of its reverse complement.
				byte br = seq[seq.length - 1 - j - pos];
				sum += cur_prob[i][0][j] * (f[b] / f0[b]) + cur_prob[i][1][j] * (r[br] / r0[br]);
			}
			res += Math.log(sum);
		}
		return res;
	}

	public void initprob(Motif m) {
		dim = m.dim;
		double[][] f = new double[dim][], r = new double[dim][];
		for (int k = 0; k < dim; k++) {
			f[k] = m.prob(m.IUPAC[k]);
			r[k] = m.prob(m.dualchar(m.IUPAC[dim - 1 - k]));
		}
		cur_prob = new double[fasta.num_seq()][2][];
		for (int i = 0; i < cur_prob.length; i++) {
			byte[] seq = fasta.fasta[i];
			cur_prob[i][0] = new double[getnbblocks(i)];
			cur_prob[i][1] = new double[getnbblocks(i)];
			for (int j = 0; j < getnbblocks(i); j++) {
				double pf = fasta.priors[i][0][j], pr = fasta.priors[i][1][j];
				for (int k = 0; k < dim; k++) {
					pf *= f[k][seq[j + k]];
					pr *= r[k][seq[seq.length - dim - j + k]];
				}
				cur_prob[i][0][j] = pf;
				cur_prob[i][1][j] = pr;
			}
		}
	}

	public boolean update(Motif m, int i) {
		byte best = m.IUPAC[i];
		double bestscore = Double.NEGATIVE_INFINITY;
		for (byte c = 0; c <= 10; c++) {
			double score = value(m, i, c);
			if (score > bestscore) {
				bestscore = score;
				best = c;
			}
		}
		if (!(bestscore > m.cur_score)) return false;
		m.IUPAC[i] = best;
		m.model.update(i, best);
		m.rev_model.update(dim - 1 - i, m.dualchar(best));
		initprob(m);
		m.cur_score = value(m);
		return true;
	}

	public double get(int i, int j) {
		return cur_prob[i][0][j];
	}

	public double getrev(int i, int j) {
		return cur_prob[i][1][j];
	}

	public int getnbblocks(int i) {
		return fasta.seq_length(i) - dim + 1;
	}

	@Override
	public String toString() {
		return "DC prior raw";
	}
}
