/*
 * Reads DNA sequences one FASTA file at a time, along with per-position prior values for both
 * strands, and its main routine writes out the highest-prior windows of each file. The constructor
 * takes either a single file or a directory of FASTA files, and each parse() call moves to the
 * next file and rebuilds the shared fasta and priors arrays. For each file, initialize counts the
 * headers to size the arrays, parse_fasta fills the base codes and allocates prior rows of
 * matching length, and parse_priors fills those rows from a .prior file. In single-file mode, the
 * prior files come from Parameters directories chosen by Parameters.prior, and the combined
 * settings multiply three separately transformed prior sets. Both arrays are replaced on every
 * parse, so callers must read them before the next call.
 */
package VALRENIX;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Arrays;

public class Fasta {
	/**
	 * Base codes of the current file's sequences, one row per sequence, with A, C, G and T stored
	 * as 0 to 3.
	 */
	byte[][] fasta;
	/**
	 * Prior values indexed by sequence, then strand (main treats 1 as the reverse strand), then
	 * position; each row is as long as its sequence.
	 */
	double[][][] priors;
	/**
	 * dirname prefixes FASTA file names and pdirname prefixes prior file names; both stay empty
	 * when a single file is given, so that path is opened as is.
	 */
	String dirname = "";
	String pdirname = "";
	String[] filenames;
	/**
	 * Index of the next file parse() will read; main uses next_idx-1 to name the output of the
	 * file just parsed.
	 */
	int next_idx = 0;
	
	public Fasta(String name) {
		// Filename filter, only *.fasta.
		File f = new File(name);
		if(f.isFile()) filenames = new String[]{name};
		else if(f.isDirectory()) {
			FilenameFilter filename_filter = new FilenameFilter() {
				public boolean accept(File dir, String name) { return name.endsWith(Parameters.FASTAEXT); }
			};
			filenames = f.list(filename_filter);
			dirname = name;
			if(!dirname.endsWith("/")) dirname += "/";
			// Prior files sit in a sibling folder named after Parameters.prior, so dir/fa/ with
			// prior P gives dir/fa/../prior/P/.
			pdirname = dirname+"../prior/"+Parameters.prior+"/"; 
		}
	}
	
	public int num_seq() {
		return fasta.length;
	}
	
	public int seq_length(int i) {
		// An out-of-range index gives length 0 instead of throwing.
		if(i < fasta.length && i >= 0)
			return fasta[i].length;
		return 0;
	}

	public byte[] sub_seq(int seq, int initpos, int d) {
		// Copies d bytes starting at initpos; if initpos+d passes the end of the sequence, an
		// ArrayIndexOutOfBoundsException is thrown.
		byte[] sub = new byte[d];
		for(int i=0 ; i<d ; i++)
			sub[i] = fasta[seq][initpos+i];
		return sub;
	}

	public int parse() {
		// Returns the index of the file just parsed and then advances; once every file has been
		// read, it returns -1.
		if (next_idx < filenames.length) {
			parse(next_idx);
			return next_idx++;
		}
		else return -1;
	}
	
	private void parse(int idx) {
		initialize(idx);
		parse_fasta(idx);
		// An empty pdirname marks single-file mode, where priors are read from the Parameters
		// directories instead.
		if(pdirname.length() == 0) {
			if(Parameters.prior.equals(Parameters.PRIORINFO.DCDEDNCOMB.idx()) || 
					Parameters.prior.equals("DCDEDNivCOMB_priors")) {
				String priorfile = Parameters.PRIORDCDIR;
				if(!priorfile.endsWith("/"))
					priorfile += "/";
				String[] pathparts = filenames[idx].split("/");
				priorfile += pathparts[pathparts.length-1];
				// Drops the last six characters of the name and appends .prior, so x.fasta maps to
				// x.prior.
				priorfile = priorfile.subSequence(0,  priorfile.length()-6)+".prior";
				parse_priors(priorfile);
				double[][][] dcpriors = priors;
				for (int i = 0; i < dcpriors.length; i++) {
					double sum1 = 0.0;
					double sum2 = 0.0;
					// Positions past length minus MERSIZE are left as read; each value p in range
					// becomes the odds p/(1-p), summed separately per strand.
					for(int j=0; j<dcpriors[i][0].length - Parameters.MERSIZE + 1; j++) {
						dcpriors[i][0][j] = dcpriors[i][0][j]/(1 - dcpriors[i][0][j]);
						sum1 += dcpriors[i][0][j];
						dcpriors[i][1][j] = dcpriors[i][1][j]/(1 - dcpriors[i][1][j]);
						sum2 += dcpriors[i][1][j];
					}

					for (int j = 0; j < dcpriors[i][0].length - Parameters.MERSIZE + 1; j++) {
						// Both strands are divided by the same total sum1+sum2+1 and raised to
						// alpha, or set to 1.0 when alpha is not positive. Example: forward values
						// 0.5 and 0.2 give odds 1.0 and 0.25, and a reverse value of 0.5 gives
						// 1.0, so the divisor is 3.25 and the first entry becomes about 0.308
						// before the power.
						dcpriors[i][0][j] = dcpriors[i][0][j] / (sum1 + sum2 + 1);
						dcpriors[i][0][j] = Parameters.alpha > 0 ? 
								Math.pow(dcpriors[i][0][j],Parameters.alpha) : 1.0;
						dcpriors[i][1][j] = dcpriors[i][1][j] / (sum1 + sum2 + 1);
						dcpriors[i][1][j] = Parameters.alpha > 0 ? 
								Math.pow(dcpriors[i][1][j],Parameters.alpha) : 1.0;
					}
				}
				// Fresh rows are allocated so that the next parse_priors call fills new arrays and
				// leaves dcpriors untouched; without this, all three sets would be one array.
				priors = new double[priors.length][2][];
				for (int i = 0; i < fasta.length; i++) {
					priors[i][0] = new double[fasta[i].length];
					priors[i][1] = new double[fasta[i].length];
				}
				priorfile = Parameters.PRIORDEDIR;
				if(!priorfile.endsWith("/"))
					priorfile += "/";
				pathparts = filenames[idx].split("/");
				priorfile += pathparts[pathparts.length-1];
				priorfile = priorfile.subSequence(0,  priorfile.length()-6)+".prior";
				parse_priors(priorfile);
				double[][][] depriors = priors;
				for (int i = 0; i < depriors.length; i++) {
					double sum1 = 0.0;
					double sum2 = 0.0;
					for(int j=0; j<depriors[i][0].length - Parameters.MERSIZE + 1; j++) {
						depriors[i][0][j] = depriors[i][0][j]/(1 - depriors[i][0][j]);
						sum1 += depriors[i][0][j];
						depriors[i][1][j] = depriors[i][1][j]/(1 - depriors[i][1][j]);
						sum2 += depriors[i][1][j];
					}
					
					for (int j = 0; j < depriors[i][0].length - Parameters.MERSIZE + 1; j++) {
						depriors[i][0][j] = depriors[i][0][j] / (sum1 + sum2 + 1);
						// Same transform as for dcpriors, but with exponent alpha2.
						depriors[i][0][j] = Parameters.alpha2 > 0 ? 
								Math.pow(depriors[i][0][j],Parameters.alpha2) : 1.0;
								depriors[i][1][j] = depriors[i][1][j] / (sum1 + sum2 + 1);
						depriors[i][1][j] = Parameters.alpha2 > 0 ? 
								Math.pow(depriors[i][1][j],Parameters.alpha2) : 1.0;
					}
				}
				priors = new double[priors.length][2][];
				for (int i = 0; i < fasta.length; i++) {
					priors[i][0] = new double[fasta[i].length];
					priors[i][1] = new double[fasta[i].length];
				}
				if(Parameters.prior.equals(Parameters.PRIORINFO.DCDEDNCOMB.idx())) {
					priorfile = Parameters.PRIORDNDIR;
					if(!priorfile.endsWith("/"))
						priorfile += "/";
					pathparts = filenames[idx].split("/");
					priorfile += pathparts[pathparts.length-1];
					priorfile = priorfile.subSequence(0,  priorfile.length()-6)+".prior";
				}
				else {
				    // The in-vivo combination reads its third set from a fixed relative directory
				    // instead of PRIORDNDIR.
				    priorfile = "data/prior/DN_in_vivo_priors/";
					pathparts = filenames[idx].split("/");
					priorfile += pathparts[pathparts.length-1];
					priorfile = priorfile.subSequence(0,  priorfile.length()-6)+".prior";
				}
				parse_priors(priorfile);
				double[][][] dnpriors = priors;
				for (int i = 0; i < dnpriors.length; i++) {
					double sum1 = 0.0;
					double sum2 = 0.0;
					for(int j=0; j<dnpriors[i][0].length - Parameters.MERSIZE + 1; j++) {
						dnpriors[i][0][j] = dnpriors[i][0][j]/(1 - dnpriors[i][0][j]);
						sum1 += dnpriors[i][0][j];
						dnpriors[i][1][j] = dnpriors[i][1][j]/(1 - dnpriors[i][1][j]);
						sum2 += dnpriors[i][1][j];
					}
					
					for (int j = 0; j < dnpriors[i][0].length - Parameters.MERSIZE + 1; j++) {
						dnpriors[i][0][j] = dnpriors[i][0][j] / (sum1 + sum2 + 1);
						dnpriors[i][0][j] = Parameters.alpha3 > 0 ? 
								Math.pow(dnpriors[i][0][j],Parameters.alpha3) : 1.0;
						dnpriors[i][1][j] = dnpriors[i][1][j] / (sum1 + sum2 + 1);
						dnpriors[i][1][j] = Parameters.alpha3 > 0 ? 
								Math.pow(dnpriors[i][1][j],Parameters.alpha3) : 1.0;
					}
				}
				priors = new double[priors.length][2][];
				for (int i = 0; i < fasta.length; i++) {
					priors[i][0] = new double[fasta[i].length];
					priors[i][1] = new double[fasta[i].length];
				}
				for (int i = 0; i < dcpriors.length; i++) {
					for (int j = 0; j < dcpriors[i].length; j++) {
						for (int k = 0; k < dcpriors[i][j].length; k++) {
							// The final prior is the product of the three transformed values, so a
							// set whose exponent is not positive contributes a factor of 1 at
							// every transformed position.
							priors[i][j][k] = dcpriors[i][j][k]*depriors[i][j][k]*dnpriors[i][j][k];
						}
					}
				}
				return;
			}
			// If Parameters.prior matches none of the three single settings, priorfile stays empty
			// and the path becomes / followed by the stripped file name.
			String priorfile = "";
			if(Parameters.prior.equals(Parameters.PRIORINFO.DCPRIOR.idx()))
				priorfile = Parameters.PRIORDCDIR;
			else if(Parameters.prior.equals(Parameters.PRIORINFO.DEPRIOR.idx()))
				priorfile = Parameters.PRIORDEDIR;
			else if(Parameters.prior.equals(Parameters.PRIORINFO.DNPRIOR.idx())) {
				priorfile = Parameters.PRIORDNDIR;
			}
			if(!priorfile.endsWith("/"))
				priorfile += "/";
			String[] pathparts = filenames[idx].split("/");
			priorfile += pathparts[pathparts.length-1];
			priorfile = priorfile.substring(0, priorfile.length()-6)+".prior";
			parse_priors(priorfile);
		}
		else parse_priors(filenames[idx].subSequence(0, filenames[idx].length()-6)+".prior");
	}

	private void initialize(int idx) {
		try {
			int dim = 0;
			Reader reader = new FileReader(dirname+filenames[idx]);
			StreamTokenizer in = new StreamTokenizer(reader);
			while (in.nextToken()!= StreamTokenizer.TT_EOF) {
				// The default StreamTokenizer returns '>' as an ordinary character, so each header
				// marker counts one sequence; the rows themselves are allocated later by
				// parse_fasta.
				if(in.ttype == '>') dim++;
			}
			reader.close();
			fasta = new byte[dim][];
			priors = new double[dim][2][];
		} catch (IOException e) {
			System.out.println("ERROR: initializing fasta parser!\n\t*** "+e);
			// Any read error prints a message and ends the program.
			System.exit(0);
		}
	}
	
	/**
	 * Any character other than A, C, G or T prints an error and leaves its entry at 0, which is
	 * the code for A.
	 */
	private void map_sequence(String str, int idx) {
		for(int i=0; i<str.length(); i++) {
			switch(str.charAt(i)) {
			case 'A' : fasta[idx][i] = 0; break;
			case 'C' : fasta[idx][i] = 1; break;
			case 'G' : fasta[idx][i] = 2; break;
			case 'T' : fasta[idx][i] = 3; break;
			default : System.out.println("ERROR: character in fasta file out of DNA alphabet <A,C,G,T>!"); 
			}
		}
	}
	
	private void parse_fasta(int idx) {
		try {
			int pos = 0;
			Reader reader = new FileReader(dirname+filenames[idx]);
			StreamTokenizer in = new StreamTokenizer(reader);
			// Header text after '>' is skipped up to the line end, and each remaining word token
			// becomes one sequence row, so a sequence must be a single unbroken run of letters.
			in.commentChar('>');
			while (in.nextToken()!= StreamTokenizer.TT_EOF) {
				if(in.ttype == StreamTokenizer.TT_WORD) {
					fasta[pos] = new byte[in.sval.length()];
					// Prior rows take the sequence's length here, and parse_priors relies on these
					// lengths to know when a strand is full.
					priors[pos][0] = new double[in.sval.length()];
					priors[pos][1] = new double[in.sval.length()];
					map_sequence(in.sval, pos);
					pos++;
				}
			}
			reader.close();
		} catch (IOException e) {
			System.out.println("ERROR: initializing fasta parser!\n\t*** "+e);
			System.exit(0);
		}
	}

	private void parse_priors(String filename) {
		try {
			// pos starts at -1 because the first '>' moves it to sequence 0; numbers fill strand 0
			// until that row is full, then strand 1.
			int pos = -1;
			int col = 0;
			int strand = 0;
			Reader reader = new FileReader(pdirname+filename);
			StreamTokenizer in = new StreamTokenizer(reader);
			while (in.nextToken()!= StreamTokenizer.TT_EOF) {
				if(in.ttype == StreamTokenizer.TT_NUMBER) {
					priors[pos][strand][col] = in.nval;
					// col resets only when a row fills, so the numbers per strand must match the
					// sequence length; for length 3, numbers 1 to 3 go to strand 0 and numbers 4
					// to 6 to strand 1.
					if(col == priors[pos][strand].length - 1) {
						strand = 1;
						col = 0;
					}
					else col++;
				}
				else if (in.ttype == '>') {
					strand = 0; pos++; }
			}
			reader.close();
		} catch (IOException e) {
			System.out.println("ERROR: initializing prior parser!\n\t*** "+e);
			System.exit(0);
		}
	}
	
	public static void main(String[] args) throws IOException {
		
		Fasta fasta_parser = new Fasta(Parameters.FASTADIR);
		while (fasta_parser.parse() != -1) {
			// Output name is BNDIR plus the file name, with its last six characters replaced by
			// .bnd.
			StringBuilder res = new StringBuilder(Parameters.BNDIR+
					fasta_parser.filenames[fasta_parser.next_idx-1]);
			res.delete(res.length()-6, res.length());
			res.append(".bnd");
			FileWriter writer = new FileWriter(new String(res));
			
			// Sliding window data
			// Wind size
			int dim = Parameters.MERSIZE;
			// Sequence amount
			int max = 30;
			
			byte[][] selected = new byte[max][];
			// Entries start at -1.0 so that any window with a larger prior fills an empty slot;
			// the arrays stay sorted ascending, with slot max-1 the strongest.
			double[] priorselected = new double[max];
			Arrays.fill(selected, null);
			Arrays.fill(priorselected, -1.0);

			// Gather data
			byte[][][] fastasubseq = new byte[fasta_parser.num_seq()][][];
			for(int i=0; i<fasta_parser.num_seq(); i++) {
				// A sequence of length L yields L-MERSIZE+1 windows; for example, L=10 and MERSIZE
				// 6 give 5 windows.
				fastasubseq[i] = new byte[fasta_parser.seq_length(i)-dim+1][];
				for(int j=0; j<fasta_parser.seq_length(i)-dim+1; j++)
					fastasubseq[i][j] = fasta_parser.sub_seq(i, j, dim);
			}
			// Select amount(max) of sequences
			for(int i=0; i<fastasubseq.length; i++)
				for(int j=0; j<fastasubseq[i].length; j++)
					if (fasta_parser.priors[i][0][j] > priorselected[0]) {
						// Slot 0 is the weakest kept entry. A window enters only if it beats slot 0,
						// and the entries it passes shift down one slot.
						int k;
						// Example with max 3 and priorselected [0.1, 0.4, 0.7]: a value of 0.5
						// shifts 0.4 down into slot 0, stops before 0.7 and lands in slot 1,
						// giving [0.4, 0.5, 0.7], and the old 0.1 drops out.
						for(k=0; k<max-1 && fasta_parser.priors[i][0][j] > priorselected[k+1]; k++) {
							priorselected[k] = priorselected[k+1];
							selected[k] = selected[k+1];
						}
						priorselected[k] = fasta_parser.priors[i][0][j];
						selected[k] = fastasubseq[i][j];
					}

			// Select amount(max) of sequences from the reverse strand
			for(int i=0; i<fastasubseq.length; i++)
				for(int j=0; j<fastasubseq[i].length; j++) {
					// Reverse-strand windows go into the same ranked arrays, so both strands
					// compete for the same 30 slots.
					if (fasta_parser.priors[i][1][j] > priorselected[0]) {
						int k;
						for(k=0; k<max-1 && fasta_parser.priors[i][1][j] > priorselected[k+1]; k++) {
							priorselected[k] = priorselected[k+1];
							selected[k] = selected[k+1];
						}
						priorselected[k] = fasta_parser.priors[i][1][j];
						// Strand 1 prior j is paired with the window at the mirrored index
						// length-1-j rather than with window j.
						selected[k] = fastasubseq[i][fastasubseq[i].length - 1 - j];
					}}
			
			res = new StringBuilder("BNData={");

			for(int i=0; i<max; i++) {
				res.append('{');
				int j;
					// Writes every base but the last followed by a comma, then the last alone, as
					// in {0,3,2}; each entry but the last ends with "},\n", and the closing "}};"
					// ends the last one.
					for(j=0; j<selected[i].length-1; j++)
						res.append(selected[i][j]).append(',');
					if(j==selected[i].length-1)
						res.append(selected[i][j]);
				if(i!=max-1)
					res.append("},\n");
			}
			res.append("}};");
			System.out.println(res);
			// The same text goes to standard output and to the .bnd file.
			writer.write(new String(res));
			writer.flush();
			writer.close();
		}
		
		// Test
		System.exit(0);
		Fasta fasta_dir_parser = new Fasta("..//Teste");
		while (fasta_dir_parser.parse() != -1) {
			System.out.println(fasta_dir_parser.fasta.length+" sequences");
			for(int i=0; i<fasta_dir_parser.fasta.length; i++) {
				System.out.println(i+" : "+fasta_dir_parser.fasta[i].length+" bases");
				System.out.println(Arrays.toString(fasta_dir_parser.fasta[i]));
			}
		}
	}
}
