/*
 * Holds a motif as a 4-row matrix of per-position base weights and converts it to and from a
 * 15-letter code alphabet (bytes 0 to 14). A matrix is built empty, from a whole-line numeric
 * file, or from code bytes. File matrices have their marker values rewritten to the same canonical
 * columns the byte constructor writes. The code-recognising methods depend on that, because they
 * test columns by exact equality against those constants. distance compares two motifs through
 * their codes and the IUPACdist table, features packs seven small summary flags plus per-position
 * codes, and prob/logprob score a base sequence.
 */
package VALRENIX;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Position weight matrix over A, C, G, T with IUPAC conversion and distance measuring
public class PSSM {
    /**
     * Number of columns; the file constructor sets it to -1, with dist set to null, when loading
     * fails.
     */
    int dim;
    /**
     * Indexed as dist[base][position], with base rows 0 to 3 printed by toString as A, C, G, T;
     * every row has dim entries.
     */
    double [][] dist;

    // distance between the IUPAC codes, indexed by their byte values
    double [][] IUPACdist = {{0,0.769126,0.769126,0.769126,0.385545,0.688717,0.688717,0.385545,0.688717,0.385545,0.470992,0.670475,0.446083,0.446083,0.446083},{0.769126,0,0.769126,0.769126,0.688717,0.385545,0.688717,0.385545,0.385545,0.688717,0.470992,0.446083,0.670475,0.446083,0.446083},{0.769126,0.769126,0,0.769126,0.385545,0.688717,0.385545,0.688717,0.385545,0.688717,0.470992,0.446083,0.446083,0.670475,0.446083},{0.769126,0.769126,0.769126,0,0.688717,0.385545,0.385545,0.688717,0.688717,0.385545,0.470992,0.446083,0.446083,0.446083,0.670475},{0.385545,0.688717,0.385545,0.688717,0,0.598849,0.42345,0.42345,0.42345,0.42345,0.299424,0.445442,0.245923,0.445442,0.245923},{0.688717,0.385545,0.688717,0.385545,0.598849,0,0.42345,0.42345,0.42345,0.42345,0.299424,0.245923,0.445442,0.245923,0.445442},{0.688717,0.688717,0.385545,0.385545,0.42345,0.42345,0,0.598849,0.42345,0.42345,0.299424,0.245923,0.245923,0.445442,0.445442},{0.385545,0.385545,0.688717,0.688717,0.42345,0.42345,0.598849,0,0.42345,0.42345,0.299424,0.445442,0.445442,0.245923,0.245923},{0.688717,0.385545,0.385545,0.688717,0.42345,0.42345,0.42345,0.42345,0,0.598849,0.299424,0.245923,0.445442,0.445442,0.245923},{0.385545,0.688717,0.688717,0.385545,0.42345,0.42345,0.42345,0.42345,0.598849,0,0.299424,0.445442,0.245923,0.245923,0.445442},{0.470992,0.470992,0.470992,0.470992,0.299424,0.299424,0.299424,0.299424,0.299424,0.299424,0,0.199483,0.199483,0.199483,0.199483},{0.670475,0.446083,0.446083,0.446083,0.445442,0.245923,0.245923,0.445442,0.245923,0.445442,0.199483,0,0.325755,0.325755,0.325755},{0.446083,0.670475,0.446083,0.446083,0.245923,0.445442,0.245923,0.445442,0.445442,0.245923,0.199483,0.325755,0,0.325755,0.325755},{0.446083,0.446083,0.670475,0.446083,0.445442,0.245923,0.445442,0.245923,0.445442,0.245923,0.199483,0.325755,0.325755,0,0.325755},{0.446083,0.446083,0.446083,0.670475,0.245923,0.445442,0.445442,0.245923,0.245923,0.445442,0.199483,0.325755,0.325755,0.325755,0}};


    /**
     * Leaves every weight at zero; reverse fills such a matrix through set_dist.
     */
    public PSSM(int d){
	dist = new double [4][];
	dim = d;
	for (int i = 0; i < 4; i++)
	    dist[i] = new double [dim];
    }

    /**
     * The first line fixes dim and fills the A row; each later line fills the next row.
     * Non-numeric tokens after the first line are ignored, and the values are then mapped to
     * canonical columns.
     */
    public PSSM(String filename) {
	dist = new double [4][];
	try {
	    Reader reader;
	    reader = new FileReader(filename);
	    StreamTokenizer in = new StreamTokenizer(reader);
	    // With end-of-line reported as a token, line breaks are what separate the rows.
	    in.eolIsSignificant(true);
	    List<Double> tmp = new ArrayList<Double>(20);
	    // get first dimension of PSSM
	    while (in.nextToken() != StreamTokenizer.TT_EOF) {
		// The first line break ends the A row, so an empty first line yields dim 0.
		if (in.ttype == StreamTokenizer.TT_EOL) {
		    break;
		} else if (in.ttype == StreamTokenizer.TT_NUMBER) {
		    tmp.add(in.nval);
		} else {
		    // something is wrong with the numbers, set VALRENIX::PSSM::dim to -1 to flag error
		    dim = -1;
		    dist = null;
		    reader.close();
		    return;
		}
	    }
	    int i;
	    int j = 0;
	    dim = tmp.size();
	    
	    for (i = 0; i < 4; i++)
		dist[i] = new double [dim];

	    for (i = 0; i < tmp.size(); i++)
		dist[0][i] = tmp.get(i);

	    i = 1;
	    
	    // Row i starts at 1 (C) and advances at each line break, while j restarts at column 0.
	    while (in.nextToken() != StreamTokenizer.TT_EOF) {
		if (in.ttype == StreamTokenizer.TT_NUMBER) {
		    dist[i][j] = in.nval;
		    j++;
		} else if (in.ttype == StreamTokenizer.TT_EOL) {
		    j = 0;
		    i++;
		}
	    }
	    reader.close();
	    // This conversion must run before any toIUPAC method or position is used, since they
	    // recognise only the canonical constants.
	    converte_newIUPAC();
	} catch (IOException e) {
	    // A missing or unreadable file ends in the same flagged state as a bad first line, plus a
	    // printed message.
	    dim = -1;
	    dist = null;
	    System.out.println("ERROR: parsing PSSM from file!");
	}
	
    }

	
    /**
     * Reads marker values per column: 0.964 on one base means that single base, 0.488 on two bases
     * means that pair, and 0.013 marks the one base left out of a three-base code. All 0.25 is N
     * and stays unchanged. Tests are exact, so a file must hold these very decimals, and the first
     * matching test wins.
     */
    private void converte_newIUPAC(){
	double n = 0.25;
	

	for (int i=0; i<dim; i++){
	    if (dist[0][i]==0.964){
		dist[0][i] = 0.826845;
		dist[1][i]= 0.0577185;
		dist[2][i]= 0.0577185;
		dist[3][i]= 0.0577185;
	    }
	    else
	    if (dist[1][i]==0.964){
		dist[0][i] = 0.0577185;
		dist[1][i]= 0.826845;
		dist[2][i]= 0.0577185;
		dist[3][i]= 0.0577185;
	    }
	    else
	    if (dist[2][i]==0.964){
		dist[0][i] = 0.0577185;
		dist[1][i]= 0.0577185;
		dist[2][i]= 0.826845;
		dist[3][i]= 0.0577185;
	    }
	    else
	    if (dist[3][i]==0.964){
		dist[0][i] = 0.0577185;
		dist[1][i]= 0.0577185;
		dist[2][i]= 0.0577185;
		dist[3][i]= 0.826845;
	    }
	    else
	    if (dist[0][i]==0.488){
		if (dist[2][i]==0.488){
		    dist[0][i]= 0.461725;
		    dist[1][i]= 0.03827495;
		    dist[2][i]= 0.461725;
		    dist[3][i]= 0.03827495;
		}
		else
		if (dist[1][i]==0.488){
		    dist[0][i]= 0.461725;
		    dist[1][i]= 0.461725;
		    dist[2][i]= 0.03827495;
		    dist[3][i]= 0.03827495;
		}
		else
		if (dist[3][i]==0.488){
		    dist[0][i]= 0.461725;
		    dist[1][i]= 0.03827495;
		    dist[2][i]= 0.03827495;
		    dist[3][i]= 0.461725;
		}
	    }
	    else
	    if (dist[1][i]==0.488){
		if (dist[3][i]==0.488){
		    dist[0][i]= 0.03827495;
		    dist[1][i]= 0.461725;
		    dist[2][i]= 0.03827495;
		    dist[3][i]= 0.461725;
		}
		else
		if (dist[2][i]==0.488){
		    dist[0][i]= 0.03827495;
		    dist[1][i]= 0.461725;
		    dist[2][i]= 0.461725;
		    dist[3][i]= 0.03827495;
		}
	    }
	    else
	    if ((dist[2][i]==0.488)&&(dist[3][i]==0.488)){
		dist[0][i]= 0.03827495;
		dist[1][i]= 0.03827495;
		dist[2][i]= 0.461725;
		dist[3][i]= 0.461725;
	    }
	    else if ((dist[0][i]==n)&&(dist[1][i]==n)&&(dist[2][i]==n)&&(dist[3][i]==n));
	    else
	    if (dist[0][i]==0.013){
		dist[0][i]= 0.005683;
		dist[1][i]= 0.331439;
		dist[2][i]= 0.331439;
		dist[3][i]= 0.331439;
	    }
	    else if (dist[1][i]==0.013){
		dist[0][i]= 0.331439;
		dist[1][i]= 0.005683;
		dist[2][i]= 0.331439;
		dist[3][i]= 0.331439;
	    }
	    else if (dist[2][i]==0.013){
		dist[0][i]= 0.331439;
		dist[1][i]= 0.331439;
		dist[2][i]= 0.005683;
		dist[3][i]= 0.331439;
	    }
	    else if (dist[3][i]==0.013){
		dist[0][i]= 0.331439;
		dist[1][i]= 0.331439;
		dist[2][i]= 0.331439;
		dist[3][i]= 0.005683;
	    }
	    else System.out.println("ERROR: PSSM richer than IUPAC alphabet!");
    	}
    }


    /**
     * Code order is A C G T R Y K M S W N B D H V, for 0 to 14. Each canonical column sums to
     * about 1, for example 0.826845 + 3 × 0.0577185 = 1.0000005. A code outside 0 to 14 leaves its
     * column at zero and prints a message.
     */
    public PSSM(byte[] IUPAC){
	dim = IUPAC.length;
	dist = new double [4][];
	for (int i = 0; i < 4; i++)
	    dist[i] = new double [dim];
	for (int i = 0; i < dim; i++){
	    switch(IUPAC[i]){
	    case 0: // A
		dist[0][i] = 0.826845; 
		dist[1][i] = 0.0577185; 
		dist[2][i] = 0.0577185; 
		dist[3][i] = 0.0577185; 
		break;
	    case 1: // C
		dist[0][i] = 0.0577185; 
		dist[1][i] = 0.826845; 
		dist[2][i] = 0.0577185; 
		dist[3][i] = 0.0577185; 
		break;
	    case 2: // G
		dist[0][i] = 0.0577185; 
		dist[1][i] = 0.0577185; 
		dist[2][i] = 0.826845; 
		dist[3][i] = 0.0577185; 
		break;
	    case 3: // T
		dist[0][i] = 0.0577185; 
		dist[1][i] = 0.0577185; 
		dist[2][i] = 0.0577185; 
		dist[3][i] = 0.826845; 
		break;
	    case 4: // R
		dist[0][i] = 0.461725; 
		dist[1][i] = 0.03827495; 
		dist[2][i] = 0.461725; 
		dist[3][i] = 0.03827495; 
		break;
	    case 5: // Y
		dist[0][i] = 0.03827495; 
		dist[1][i] = 0.461725; 
		dist[2][i] = 0.03827495; 
		dist[3][i] = 0.461725; 
		break;
	    case 6: // K
		dist[0][i] = 0.03827495; 
		dist[1][i] = 0.03827495; 
		dist[2][i] = 0.461725; 
		dist[3][i] = 0.461725; 
		break;
	    case 7: // M
		dist[0][i] = 0.461725; 
		dist[1][i] = 0.461725; 
		dist[2][i] = 0.03827495; 
		dist[3][i] = 0.03827495; 
		break;
	    case 8: // S
		dist[0][i] = 0.03827495; 
		dist[1][i] = 0.461725; 
		dist[2][i] = 0.461725; 
		dist[3][i] = 0.03827495; 
		break;
	    case 9: // W
		dist[0][i] = 0.461725; 
		dist[1][i] = 0.03827495; 
		dist[2][i] = 0.03827495; 
		dist[3][i] = 0.461725; 
		break;
	    case 10: // N
		dist[0][i] = 0.25; 
		dist[1][i] = 0.25; 
		dist[2][i] = 0.25; 
		dist[3][i] = 0.25; 
		break;
	    case 11: // B
		dist[0][i] = 0.005683; 
		dist[1][i] = 0.331439; 
		dist[2][i] = 0.331439; 
		dist[3][i] = 0.331439; 
		break;
	    case 12: // D
		dist[0][i] = 0.331439; 
		dist[1][i] = 0.005683; 
		dist[2][i] = 0.331439; 
		dist[3][i] = 0.331439; 
		break;
	    case 13: // H
		dist[0][i] = 0.331439; 
		dist[1][i] = 0.331439; 
		dist[2][i] = 0.005683; 
		dist[3][i] = 0.331439; 
		break;
	    case 14: // V
		dist[0][i] = 0.331439; 
		dist[1][i] = 0.331439; 
		dist[2][i] = 0.331439; 
		dist[3][i] = 0.005683; 
		break;
	    default: System.out.println("ERROR: IUPAC list out of scope of IUPAC alphabet!"); 
	    }
	}
    }


    /**
     * Overwrites column i in place with the same canonical values as the byte constructor; i must
     * be below dim.
     */
    public void update(int i, byte iupac){
	switch(iupac){
	case 0: // A
	    dist[0][i] = 0.826845; 
	    dist[1][i] = 0.0577185; 
	    dist[2][i] = 0.0577185; 
	    dist[3][i] = 0.0577185; 
	    break;
	case 1: // C
	    dist[0][i] = 0.0577185; 
	    dist[1][i] = 0.826845; 
	    dist[2][i] = 0.0577185; 
	    dist[3][i] = 0.0577185; 
	    break;
	case 2: // G
	    dist[0][i] = 0.0577185; 
	    dist[1][i] = 0.0577185; 
	    dist[2][i] = 0.826845; 
	    dist[3][i] = 0.0577185; 
	    break;
	case 3: // T
	    dist[0][i] = 0.0577185; 
	    dist[1][i] = 0.0577185; 
	    dist[2][i] = 0.0577185; 
	    dist[3][i] = 0.826845; 
	    break;
	case 4: // R
	    dist[0][i] = 0.461725; 
	    dist[1][i] = 0.03827495; 
	    dist[2][i] = 0.461725; 
	    dist[3][i] = 0.03827495; 
	    break;
	case 5: // Y
	    dist[0][i] = 0.03827495; 
	    dist[1][i] = 0.461725; 
	    dist[2][i] = 0.03827495; 
	    dist[3][i] = 0.461725; 
	    break;
	case 6: // K
	    dist[0][i] = 0.03827495; 
	    dist[1][i] = 0.03827495; 
	    dist[2][i] = 0.461725; 
	    dist[3][i] = 0.461725; 
	    break;
	case 7: // M
	    dist[0][i] = 0.461725; 
	    dist[1][i] = 0.461725; 
	    dist[2][i] = 0.03827495; 
	    dist[3][i] = 0.03827495; 
	    break;
	case 8: // S
	    dist[0][i] = 0.03827495; 
	    dist[1][i] = 0.461725; 
	    dist[2][i] = 0.461725; 
	    dist[3][i] = 0.03827495; 
	    break;
	case 9: // W
	    dist[0][i] = 0.461725; 
	    dist[1][i] = 0.03827495; 
	    dist[2][i] = 0.03827495; 
	    dist[3][i] = 0.461725; 
	    break;
	case 10: // N
	    dist[0][i] = 0.25; 
	    dist[1][i] = 0.25; 
	    dist[2][i] = 0.25; 
	    dist[3][i] = 0.25; 
	    break;
	case 11: // B
	    dist[0][i] = 0.005683; 
	    dist[1][i] = 0.331439; 
	    dist[2][i] = 0.331439; 
	    dist[3][i] = 0.331439; 
	    break;
	case 12: // D
	    dist[0][i] = 0.331439; 
	    dist[1][i] = 0.005683; 
	    dist[2][i] = 0.331439; 
	    dist[3][i] = 0.331439; 
	    break;
	case 13: // H
	    dist[0][i] = 0.331439; 
	    dist[1][i] = 0.331439; 
	    dist[2][i] = 0.005683; 
	    dist[3][i] = 0.331439; 
	    break;
	case 14: // V
	    dist[0][i] = 0.331439; 
	    dist[1][i] = 0.331439; 
	    dist[2][i] = 0.331439; 
	    dist[3][i] = 0.005683; 
	    break;
	default: System.out.println("ERROR: IUPAC list out of scope of IUPAC alphabet!"); 
	}
    }
    
    private void set_dist(int i, int j, double v){ dist[i][j] = v; }

    /**
     * i selects the base row (0 to 3) and j the position.
     */
    public double get_dist(int i, int j){ return dist[i][j]; }

    /**
     * Builds the reverse complement: row 3-i swaps A with T and C with G, and position dim-1-j
     * reverses the order. For a length-5 motif, A at position 0 becomes T at position 4.
     */
    public PSSM reverse(){
	PSSM r = new PSSM(dim);
	for (int i=0; i<4; i=i+1)
	    for (int j=0; j<dim; j=j+1)
		r.set_dist(i,j,dist[3-i][dim-1-j]);
	return r;
    }


    /**
     * Each column contributes sqrt(sum of squared differences / 2), and the mean is taken over
     * this matrix's columns, so p needs at least dim columns. An A column against a C column
     * differs by 0.7691265 in two rows, giving 0.769126, the IUPACdist entry for codes 0 and 1.
     */
    public double matchdistance(PSSM p){
	double r = 0;
	for(int i=0; i<dim; i++){
	    double aux1 = 0;
	    for(int j=0; j<4; j++){
		double aux2 = dist[j][i] - p.get_dist(j,i);
		aux2 = aux2*aux2;
		aux1 += aux2;
	    }
	    aux1 = aux1/2;
	    aux1 = Math.sqrt(aux1);
	    r += aux1;
	}
	return r/dim;
    }


    /**
     * Averages table distances between the given codes and this matrix's codes shifted by pos, so
     * pos + IUPAC.length must not exceed dim. The table matches the column term of matchdistance:
     * an N column against an A column gives sqrt(0.443667 / 2) = 0.470992, as at IUPACdist[0][10].
     */
    public double matchIUPACdistance(byte[] IUPAC, byte pos){
	double r = 0;
	byte[] thisIUPAC = toIUPACByteArray();
	for(int i=0; i<IUPAC.length; i++)
	    r += IUPACdist[IUPAC[i]][thisIUPAC[i+pos]];
	return r/IUPAC.length;
    }
    
    
    /**
     * Always works with the shorter motif as this, then returns the smallest average code distance
     * found over all tried alignments. For dim up to 6, this whole motif is slid along p.
     */
    public double distance(PSSM p){
	if(dim <= p.dim){
	    double r = Double.POSITIVE_INFINITY;
	    if(dim > 6){
		byte[] IUPAC = p.toIUPACByteArray();
		// For dim above 6, every window of length 6 to dim in p is also matched against every
		// same-length window of this. For dims 8 and 10 that is 5×3 + 4×2 + 3×1 = 26 comparisons.
		for(int k=6; k<=dim;k++){
		    byte[] iupack = new byte[k];
		    for(int i=0; i<p.dim-k+1; i++){
			for(int j=0; j<k; j++) iupack[j] = IUPAC[i+j];
			for(byte l=0; l<dim-k+1; l++){
			    r = Math.min(r,matchIUPACdistance(iupack,l));
			}
		    }
		}
		return r;
	    }
	    else{
		byte[] pIUPAC = p.toIUPACByteArray();
		byte[] allign = new byte[dim];
		for(int i=0; i<p.dim-dim+1; i++){
		    for(int j=0; j<dim; j++) allign[j] = pIUPAC[i+j];
		    r = Math.min(r,matchIUPACdistance(allign,(byte)0));
		}
		return r;
	    }
	}
	else{
	    // After the swap this has the smaller dim, so the call recurses only once.
	    return p.distance(this);
	}
    }


    /**
     * Averages, over the dim-1 adjacent pairs, the weight of C then G plus G then C, and returns 1
     * when that reaches 0.2. For "CG", 0.826845² + 0.0577185² ≈ 0.687 gives 1. With dim 1 the
     * average is 0/0 (NaN), the test is false, and the result is 1.
     */
    private byte CGcontent(){
	double aux = 0;
	for(int i=0;i<dim-1;i++) aux += dist[1][i]*dist[2][i+1] + dist[2][i]*dist[1][i+1];
	aux /= dim-1;
	if(aux < 0.2) return 0;
	else return 1;
    }
    
    /**
     * Same measure and threshold as CGcontent, for the A-then-T and T-then-A steps.
     */
    private byte TAcontent(){
	double aux = 0;
	for(int i=0;i<dim-1;i++) aux += dist[0][i]*dist[3][i+1] + dist[3][i]*dist[0][i+1];
	aux /= dim-1;
	if(aux < 0.2) return 0;
	else return 1;
    }

    /**
     * Weights below 0.06 count as absent, so canonical columns count 1, 2, 3 or 4 bases. If the
     * mean is at least 2 the result is 1; for "ARN", (1+2+4)/3 ≈ 2.33 gives 1.
     */
    private byte conserv(){
	int count=4*dim;
	double r=(double) 1/dim;
	for(int i=0;i<dim;i++)
	    for(int j=0;j<4;j++)
		if(dist[j][i]<0.06) count--;
	r *= count;
	if(r < 2) return 0;
	else return 1;
    }
	

    /**
     * Per-column base count using the same 0.06 cut-off as conserv.
     */
    private byte[] conservstring(){
	byte[] count=new byte[dim];
	for(int i=0;i<dim;i++){
	    count[i]=4;
	    for(int j=0;j<4;j++)
		if(dist[j][i]<0.06) count[i]--;
	}
	return count;
    }

	
    /**
     * Mean absolute difference of base counts between mirrored positions, binned at 0.34 and 0.66.
     * For "AANN" the counts 1,1,4,4 give (3+3)/2 = 3, so the result is 2.
     */
    private byte conservsym(){
	byte[] count;
	count = conservstring();
	double r=0;
	int halfdim;
	// For odd dim the middle column has no partner and is skipped.
	if(dim%2 == 0) halfdim = dim/2; else halfdim = (dim-1)/2;
	for(int i=0;i<halfdim;i++) r += Math.abs(count[i]-count[dim-1-i]);
	r /= halfdim;
	if(r < 0.34) return 0; else
	    if(r > 0.66) return 2; else return 1;
    }

	
    /**
     * Bins the code distance between the motif and its own reverse complement, using cut-offs 0.36
     * and 0.64.
     */
    private byte reversecomp(){
	double d;
	d = distance(reverse());
        if(d < 0.36) return 0; else
        if(d > 0.64) return 2; 
	else return 1;
    }
    
    /**
     * Counts starting positions of three consecutive single-base columns, overlaps included,
     * capped at 3. "AAAA" gives 2, and dim below 3 gives 0.
     */
    private byte num3box(){
	byte[] count;
	count = conservstring();
	byte r=0;
	for(int i=0;i<dim-3+1;i++)
	    if((count[i]==1)&&(count[i+1]==1)&&(count[i+2]==1))
		r++;
	if(r>3) r=3;
	return r;
    }

    
    /**
     * Returns 0 only when an end column is a single base, neither end is N, and no base stays
     * above 0.8 along the whole motif. Every other case returns 1.
     */
    private byte badform(){
	byte[] count;
	count=conservstring();
	if((count[0]==1)||(count[dim-1]==1))
	    if((count[0]==4)||(count[dim-1]==4))
		return 1;
	    else{
		boolean r=false;
		for(int j=0;j<4;j++){
		    boolean b=true;
		    for(int i=0;i<dim;i++)
			b = b && (dist[j][i]>0.8);
		    r = r || b;
		}
		count = null;
		if(r) return 1; else return 0;
	    }
	else return 1;
    }

    
    /**
     * Codes 0 to 3 use a threshold of 0.8 and the pair codes use exact 0.461725. The three-base
     * codes, N, and any other column all give 10.
     */
    private byte position(int i){
	if(dist[0][i]>0.8) return 0; else
	if(dist[1][i]>0.8) return 1; else 
	if(dist[2][i]>0.8) return 2; else
	if(dist[3][i]>0.8) return 3; else
	if(dist[0][i]==0.461725)
	    if(dist[2][i]==0.461725) return 4; else
	    if(dist[1][i]==0.461725) return 7; else
	    if(dist[3][i]==0.461725) return 9; else return 10;
	else
	    if(dist[1][i]==0.461725)
		if(dist[3][i]==0.461725) return 5; else
		if(dist[2][i]==0.461725) return 8; else return 10;
	    else
		if((dist[2][i]==0.461725)&&(dist[3][i]==0.461725)) return 6;
		else return 10;
    }


    
    /**
     * Layout is the seven summary bytes at 0 to 6, then one position code per column from index 7.
     */
    public byte[] features(){
	byte[] f = new byte[dim+7];
	f[0] = CGcontent();
	f[1] = TAcontent();
	f[2] = conserv();
	f[3] = conservsym();
	f[4] = reversecomp();
	f[5] = num3box();
	f[6] = badform();
	for (int i=7; i<dim+7; i++) f[i]=position(i-7);
	return f;
    }

    
    /**
     * seq values 0 to 3 pick the base row per position; only the first dim entries are read, so
     * seq must be at least that long.
     */
    public double prob(byte[] seq){
	double r=1;
	for(int i=0;i<dim;i++)
	    r *= dist[seq[i]][i];
	return r;
    }

    
    /**
     * Log base 2 of prob, summed to avoid underflow; a zero weight, as in an empty matrix, gives
     * negative infinity.
     */
    public double logprob(byte[] seq){
	double r=0;
	for(int i=0;i<dim;i++)
	    r += Math.log(dist[seq[i]][i]);
	return r/Math.log(2);
    }


    @Override
    public String toString() {
	StringBuilder res = new StringBuilder();
	res.append("A: ").append(Arrays.toString(dist[0])).append('\n');
	res.append("C: ").append(Arrays.toString(dist[1])).append('\n');
	res.append("G: ").append(Arrays.toString(dist[2])).append('\n');
	res.append("T: ").append(Arrays.toString(dist[3])).append('\n');
	return new String(res);
    }

    /**
     * Uses the same tests as toIUPACByteArray, but any unrecognised column discards the letters
     * built so far and returns an empty string.
     */
    public String toIUPACString() {
	StringBuilder res = new StringBuilder();
	for(int i=0; i < dim; i++){
	    if (dist[0][i]==0.826845){
		res.append('A');
	    }else if (dist[1][i]==0.826845){
			res.append('C');
	    }else if (dist[2][i]==0.826845){
			res.append('G');
	    }else if (dist[3][i]==0.826845){
			res.append('T');
	    }else if (dist[0][i]==0.461725){
			if (dist[2][i]==0.461725){
				res.append('R');
			}else if (dist[1][i]==0.461725){
				res.append('M');	
			}else if (dist[3][i]==0.461725){
				res.append('W');
			}
	    }else if (dist[1][i]==0.461725){
			if (dist[3][i]==0.461725){
				res.append('Y');
			}else if (dist[2][i]==0.461725){
				res.append('S');
			}
	    }else if ((dist[2][i]==0.461725) && (dist[3][i]==0.461725)){
			res.append('K');
	    }else if ((dist[0][i]==0.25)&& (dist[1][i]==0.25) && (dist[2][i]==0.25) && (dist[3][i]==0.25)){
			res.append('N');
	    }else if (dist[0][i]==0.005683){
			res.append('B');
	    }else if (dist[1][i]==0.005683){
			res.append('D');
	    }else if (dist[2][i]==0.005683){
			res.append('H');
	    }else if (dist[3][i]==0.005683){
			res.append('V');
	    }else {
		System.out.println("ERROR: PSSM richer than IUPAC alphabet!");
		return new String();
	    }
	}
	return new String(res);
    }


    /**
     * Tests run in order and the first match wins. Single bases are tested at exactly 0.826845, so
     * only canonical columns are recognised.
     */
    public byte[] toIUPACByteArray() {
	byte[] res = new byte[dim];
	for(int i=0; i < dim; i++){
	    if (dist[0][i]==0.826845){
		res[i] = 0; // A
	    }else if (dist[1][i]==0.826845){
		res[i] = 1; // C
	    }else if (dist[2][i]==0.826845){
		res[i] = 2; // G
	    }else if (dist[3][i]==0.826845){
		res[i] = 3; // T
	    }else if (dist[0][i]==0.461725){
		if (dist[2][i]==0.461725){
		    res[i] = 4; // R
		}else if (dist[1][i]==0.461725){
		    res[i] = 7; // M
		}else if (dist[3][i]==0.461725){
		    res[i] = 9; // W
		}
	    }else if (dist[1][i]==0.461725){
		if (dist[3][i]==0.461725){
		    res[i] = 5; // Y
		}else if (dist[2][i]==0.461725){
		    res[i] = 8; // S
		}
	    }else if ((dist[2][i]==0.461725) && (dist[3][i]==0.461725)){
		res[i] = 6; // K
	    }else if ((dist[0][i]==0.25)&& (dist[1][i]==0.25) && (dist[2][i]==0.25) && (dist[3][i]==0.25)){
		res[i] = 10; // N
	    }else if (dist[0][i]==0.005683){
		res[i] = 11; // B
	    }else if (dist[1][i]==0.005683){
		res[i] = 12; // D
	    }else if (dist[2][i]==0.005683){
		res[i] = 13; // H
	    }else if (dist[3][i]==0.005683){
		res[i] = 14; // V
	    }else {
		// A column outside the alphabet counts as N, as in position, so every caller still
		// gets dim codes.
		System.out.println("ERROR: PSSM richer than IUPAC alphabet!");
		res[i] = 10;
	    }
	}
	return res;
    }


    /**
     * Loads one matrix from a path under Parameters.PSSMLDIR and prints its four rows.
     */
    public static void main(String[] args){
	
	PSSM pssm = new PSSM(Parameters.PSSMLDIR + "ABF1_YPD");
	System.out.println(pssm);
	
    }
}
