package VALRENIX;

/**
 * The scoring scheme a Motif uses, shared through Parameters.score.
 */
public interface IScore {
	public double value(Motif m);
	public void initprob(Motif m);
	public boolean update(Motif m, int i);// Update cur_prob, returns true if it was possible to improve the prob, false otherwise;
	public double get(int i, int j);
	public double getrev(int i, int j);
	public int getnbblocks(int i);//Return the amount of distinguished blocks included in an IUPAC Codeword inciated by the Int param
}
