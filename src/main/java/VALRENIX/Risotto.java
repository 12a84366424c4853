/*
 * Runs the external RISOTTO motif finder and its shuffling tool for one input sequence file, and
 * turns their text output into numeric motif rows. The static side starts at runRISOTTO(idx,
 * nbseq, dim): it picks a minimum quorum, then the private runners try quorum values, reading each
 * motif count through nb_motifs, until the count lands in range, and finally run the shuffling
 * step. The instance side reads the resulting files in two passes. initialize counts motifs and
 * records box widths in the shared boxes field, then parse fills motifs, so parse depends on
 * initialize having run over every file first.
 */
package VALRENIX;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Arrays;

/**
 * boxes[0] and boxes[1] hold the lengths of the words before and after a box; boxes[1] == -1 means
 * a '_' was seen but the word after it has not been read yet.
 */
public class Risotto {
	//
	// package data
	//

	// all data from those files is numeric! ACGT -> 0123, 10 for boxes
	byte[][] motifs;

	//
	// private data
	//

	// input risotto output files
	private String[] filenames;
	// number of motifs to extract per file
	private int nb_motifs;
	// max number of bases in one motif
	private int dim;
	// sizes of the words before and after a risotto box
	private int[] boxes = new int[2];

	public Risotto(String name, int size, int nbm) {
		// check if files exist
		File f = new File(name);
		// filenames is assigned only when name is an existing file.
		if (f.isFile()) {
			// Removes the last 15 characters, so "UGA3_RAPA.output.shuffle" becomes "UGA3_RAPA",
			// then appends the 2b extension; the 2b file is added only if it exists.
			String name2b = name.subSequence(0, name.length() - 15)
					+ Parameters.RISOTTO2BEXT;
			File f2b = new File(name2b);
			if (f2b.isFile())
				filenames = new String[] { name, name2b };
			else
				filenames = new String[] { name };
		}
		nb_motifs = nbm;
		// With no box seen, boxes stays {size, 0}, so parse's box filler width dim - size - 0 is
		// 0.
		boxes[0] = size;
		boxes[1] = 0;
		dim = size;
	}

	public void parse_risotto_outputs() {
		// initialize all data
		int nbm = 0;
		int idx;
		// First pass: sum the motif counts of all files so that motifs can be allocated once with
		// the exact number of rows.
		for (idx = 0; idx < filenames.length; idx++)
			nbm += initialize(idx);
		// allocate
		motifs = new byte[nbm][dim];
		// parse
		nbm = 0;
		// Second pass: each parse call starts at the row where the previous file stopped and
		// returns the next free row.
		for (idx = 0; idx < filenames.length; idx++)
			nbm = parse(idx, nbm);
	}

	/**
	 * Counts the motifs in one file, capped at nb_motifs, and sets boxes as a side effect. A word,
	 * a '_' and a word together count as one motif.
	 */
	private int initialize(int idx) {
		int nbm = 0, wordsize = 0;
		try {
			Reader reader = new FileReader(filenames[idx]);
			StreamTokenizer in = new StreamTokenizer(reader);
			// ignore chars
			in.commentChar('S');
			in.commentChar('M');
			// ignore everything after a space
			in.commentChar(' ');

			while (in.nextToken() != StreamTokenizer.TT_EOF) {
				// count the motifs
				if (in.ttype == StreamTokenizer.TT_WORD) {
					wordsize = in.sval.length();
					if (boxes[1] == -1) {
						// The second word of a box pair belongs to the same motif, so the count is
						// taken back before the increment below, giving a net change of zero.
						boxes[1] = wordsize;
						nbm--; // the word before the box was already counted
					}
					// generating as many motifs as they are found
					if (nbm != nb_motifs)
						nbm++;
					else
						break;
				} else if (in.ttype == '=') {
					// An '=' before any motif is skipped; one after a motif ends the count.
					if (nbm == 0) {
						continue;
					} else
						break;
				} else if (in.ttype == '_') {
					// Takes the length of the word just before this '_' as the left box width and
					// marks the right width as pending.
					boxes[0] = wordsize;
					// After this, any later '_' starts a comment, so the rest of its line is
					// ignored and boxes is not updated again by this file.
					boxes[1] = -1;
					// ignore boxes
					in.commentChar('_');
				}
			}
			reader.close();
		} catch (IOException e) {
			// On a read error, the count reached so far is returned.
			System.out.println("ERROR: initializing fasta parser!");
		}
		return nbm;
	}

	/**
	 * Writes sequence into row midx starting at column idx, with A, C, G and T becoming 0, 1, 2
	 * and 3.
	 */
	private void map_sequence(String sequence, int midx, int idx) {
		for (int i = 0; i < sequence.length(); i++) {
			switch (sequence.charAt(i)) {
			case 'A':
				motifs[midx][i + idx] = 0;
				break;
			case 'C':
				motifs[midx][i + idx] = 1;
				break;
			case 'G':
				motifs[midx][i + idx] = 2;
				break;
			case 'T':
				motifs[midx][i + idx] = 3;
				break;
			// Any other character only prints a message and leaves that cell unchanged.
			default:
				System.out
						.println("ERROR: character in risotto output file out of DNA alphabet <A,C,G,T>!");
			}
		}
	}

	/**
	 * Fills rows starting at midx, using boxes and nb_motifs in the same way initialize did.
	 * Returns the next free row.
	 */
	private int parse(int fidx, int midx) {
		int wordsize = 0, pos = midx, idx = 0;
		try {
			Reader reader = new FileReader(filenames[fidx]);
			StreamTokenizer in = new StreamTokenizer(reader);
			// ignore chars
			in.commentChar('S');
			in.commentChar('M');
			// ignore everything after a space
			in.commentChar(' ');
			// know when \n
			in.eolIsSignificant(true);

			// End-of-line tokens are significant here, so the column idx restarts at 0 on each
			// line.
			while (in.nextToken() != StreamTokenizer.TT_EOF) {
				if (in.ttype == StreamTokenizer.TT_WORD) {
					// count and check number of bases in this motif
					wordsize = in.sval.length();
					// the start sequence containing only letters
					// in the beginning of a line
					map_sequence(in.sval, pos, idx);
					// Moves the write column past this word and the row to the next motif.
					idx += wordsize;
					pos++;
					// Stops once nb_motifs rows have been written from this file and the last row
					// reached dim columns.
					if (pos - midx == nb_motifs && idx == dim)
						break;
				} else if (in.ttype == '=') {
					// only break if we already added a motif
					if (pos != midx)
						break;
				} else if (in.ttype == '_') {
					// the word before this box incremented it!
					pos--;
					// Example: with dim 10 and boxes {3, 3}, the row gets the 3-base word in
					// columns 0-2. It then gets 10 in columns 3-6, and the word after the '_'
					// lands in columns 7-9.
					int d = dim - boxes[0] - boxes[1];
					for (int i = 0; i < d; i++)
						// 10 for boxes
						motifs[pos][i + wordsize] = 10;
					// The row was stepped back above, so the word after the box continues the same
					// row at column wordsize + d.
					idx += d;
				} else if (in.ttype == StreamTokenizer.TT_EOL)
					idx = 0;
			}

			reader.close();
		} catch (IOException e) {
			System.out.println("ERROR: initializing risotto parser!");
		}
		// pos is the first row that was not written, which becomes the next file's midx.
		return pos;
	}

	/**
	 * Returns the first number that appears after a ':' token. It returns 0 if there is none or if
	 * the file cannot be read, and the search loops treat 0 as too few motifs.
	 */
	private static int nb_motifs(String output) {
		try {
			boolean eq = false;
			Reader reader = new FileReader(output);
			StreamTokenizer in = new StreamTokenizer(reader);

			while (in.nextToken() != StreamTokenizer.TT_EOF) {
				if (in.ttype == StreamTokenizer.TT_NUMBER) {
					if (eq) {
						reader.close();
						return (int) in.nval;
					}
				} else if (in.ttype == ':')
					eq = true;
			}
			reader.close();

		} catch (IOException e) {
			System.out.println("ERROR: Risotto output parser of " + output
					+ " file!");
		}
		return 0;
	}

	// function to get the correct risotto command to execute
	private static String risotto_cmd(int idx, int q, int k, int err) {
		// Runtime.exec(String) splits the command on whitespace, so the paths built here must not
		// contain spaces. After q come the literal 1, then k twice, then err.
		StringBuilder res = new StringBuilder(Parameters.RISOTTO_EXE);
		res.append(' ');
		res.append(Parameters.RISOTTO_ALPHABET).append(' ');
		res.append(Parameters.FASTADIR + Parameters.filenames[idx] + Parameters.FASTAEXT)
				.append(' ');
		res.append(Parameters.RISOTTODIR + Parameters.filenames[idx] + ".output")
				.append(' ');
		res.append(q).append(' ');
		res.append(1).append(' ');
		res.append(k).append(' ');
		res.append(k).append(' ');
		res.append(err);
		return res.toString();
	}

	/**
	 * Same layout as risotto_cmd, written to the .2b.output file, with 2 after q and each of k1, d
	 * and k2 passed twice.
	 */
	private static String risotto2b_cmd(int idx, int q, int k1, int e1, int d,
			int k2, int e2) {
		StringBuilder res = new StringBuilder(Parameters.RISOTTO_EXE);
		res.append(' ');
		res.append(Parameters.RISOTTO_ALPHABET).append(' ');
		res.append(Parameters.FASTADIR + Parameters.filenames[idx] + Parameters.FASTAEXT)
				.append(' ');
		res.append(Parameters.RISOTTODIR + Parameters.filenames[idx] + ".2b.output")
				.append(' ');
		res.append(q).append(' ');
		res.append(2).append(' ');
		res.append(k1).append(' ');
		res.append(k1).append(' ');
		res.append(e1).append(' ');
		res.append(d).append(' ');
		res.append(d).append(' ');
		res.append(k2).append(' ');
		res.append(k2).append(' ');
		res.append(e2);
		return res.toString();
	}

	// functions to run e-SMILE shuffling to get complete set
	private static String risotto_shuffling_cmd(int idx) {
		// Deletes the previous shuffle file first, because runRISOTTO(idx, nbseq, dim) skips a
		// dataset when this file already exists.
		String shuffleFile = Parameters.RISOTTODIR + Parameters.filenames[idx]
				+ Parameters.RISOTTOEXT;
		File f = new File(shuffleFile);
		if (f.exists())
			f.delete();

		StringBuilder res = new StringBuilder(Parameters.RISOTTO_SHUFFLINGEXE);
		res.append(' ');
		res.append(Parameters.FASTADIR + Parameters.filenames[idx] + Parameters.FASTAEXT)
				.append(' ');
		res.append(Parameters.RISOTTODIR + Parameters.filenames[idx] + ".output")
				.append(' ');
		res.append(shuffleFile).append(' ');
		res.append("30 ");
		res.append(Parameters.RISOTTO_SHUFFLING_MER);
		return res.toString();
	}

	private static String risotto2b_shuffling_cmd(int idx) {
		String shuffleFile = Parameters.RISOTTODIR + Parameters.filenames[idx]
				+ Parameters.RISOTTO2BEXT;
		File f = new File(shuffleFile);
		if (f.exists())
			f.delete();

		StringBuilder res = new StringBuilder(Parameters.RISOTTO_SHUFFLINGEXE);
		res.append(' ');
		res.append(Parameters.FASTADIR + Parameters.filenames[idx] + Parameters.FASTAEXT)
				.append(' ');
		res.append(Parameters.RISOTTODIR + Parameters.filenames[idx] + ".2b.output")
				.append(' ');
		res.append(shuffleFile).append(' ');
		res.append("30 ");
		res.append(Parameters.RISOTTO_SHUFFLING_MER);
		return res.toString();
	}

	/**
	 * Looks for a quorum q whose .2b.output count lies between RISOTTO_MINSIZE and
	 * RISOTTO_MAXSIZE, then runs the 2b shuffling in the finally block.
	 */
	private static void runRISOTTO2B(int err, int idx, int k, int minquorum) {
		Process p = null;
		int q = Parameters.RISOTTO_MAXQUORUM, nbMotifs = 0, qgtmax = minquorum;
		boolean reccall = false;

		// run risoto 2b and get the number of motifs
		try {
			// Walks q down from RISOTTO_MAXQUORUM in steps of RISOTTO_QUORUMSTEP. Lowering q is
			// expected to raise the count, and the loop stops at the first run whose count is at
			// or above RISOTTO_MINSIZE.
			for (q = Parameters.RISOTTO_MAXQUORUM; q >= minquorum;
					q -= Parameters.RISOTTO_QUORUMSTEP) {
				// The gap argument is k - 6, so for dim 10 it is 4.
				p = Runtime.getRuntime().exec(
						risotto2b_cmd(idx, q, 3, err, k - 6, 3, 0));
				if (p != null)
					p.waitFor();

				nbMotifs = nb_motifs(Parameters.RISOTTODIR
						+ Parameters.filenames[idx] + ".2b.output");

				if (nbMotifs > Parameters.RISOTTO_MAXSIZE) {
					// Any return inside the try still runs the finally block, so the shuffling
					// step happens here too.
					if (q == Parameters.RISOTTO_MAXQUORUM)
						return;
					qgtmax = q;
					break;
				} else if (nbMotifs >= Parameters.RISOTTO_MINSIZE
						&& nbMotifs <= Parameters.RISOTTO_MAXSIZE)
					return;
				else if (nbMotifs < Parameters.RISOTTO_MINSIZE && q <= minquorum) {
					// At the lowest quorum and still under RISOTTO_MINSIZE, the search repeats
					// with err + 1, up to err 2. reccall stops this frame from shuffling a second
					// time, because the nested call shuffles on its own.
					if (err < 2) {
						// rerun risotto with err + 1
						reccall = true;
						runRISOTTO2B(err + 1, idx, k, minquorum);
						return;
					}
					break;
				}
			}

			// Refines between the last two quorums. For example, if q = 60 gave too many after a
			// higher q gave too few, the next run uses 62. If the count was too few at the bottom,
			// it steps down by 2 but never below minquorum.
			if (nbMotifs > Parameters.RISOTTO_MAXSIZE)
				q += 2;
			else if (nbMotifs < Parameters.RISOTTO_MINSIZE)
				q = Math.max(q - 2, minquorum);
			p = Runtime.getRuntime().exec(
					risotto2b_cmd(idx, q, 3, err, k - 6, 3, 0));
			if (p != null)
				p.waitFor();

			nbMotifs = nb_motifs(Parameters.RISOTTODIR
					+ Parameters.filenames[idx] + ".2b.output");
			if (nbMotifs > Parameters.RISOTTO_MAXSIZE) {
				// Records this q as the latest one giving too many, then retries at q + 1, so 62
				// becomes 63.
				qgtmax = q++;
			} else if (nbMotifs < Parameters.RISOTTO_MINSIZE)
				q = Math.max(q - 1, minquorum);
			else
				return;

			p = Runtime.getRuntime().exec(
					risotto2b_cmd(idx, q, 3, err, k - 6, 3, 0));
			if (p != null)
				p.waitFor();

			nbMotifs = nb_motifs(Parameters.RISOTTODIR
					+ Parameters.filenames[idx] + ".2b.output");
			if (nbMotifs > Parameters.RISOTTO_MAXSIZE) {
				qgtmax = q;
				// The next run repeats the same quorum.
				q += 0;
			} else if (nbMotifs >= Parameters.RISOTTO_MINSIZE)
				return;
			else
				q += 0;

			p = Runtime.getRuntime().exec(
					risotto2b_cmd(idx, q, 3, err, k - 6, 3, 0));
			if (p != null)
				p.waitFor();

			nbMotifs = nb_motifs(Parameters.RISOTTODIR
					+ Parameters.filenames[idx] + ".2b.output");
			// If the count is still under 50, reruns at the last quorum known to give more than
			// 80, or at minquorum if none did, so the output keeps too many motifs rather than
			// too few.
			if (nbMotifs < Parameters.RISOTTO_MINSIZE) {
				q = qgtmax;
				p = Runtime.getRuntime().exec(
						risotto2b_cmd(idx, q, 3, err, k - 6, 3, 0));
				if (p != null)
					p.waitFor();
			}

		} catch (IOException e) {
			// Any failure to start or wait for RISOTTO ends the whole program.
			System.out.println("ERROR: Could not run RISOTTO!");
			System.exit(0);
		} catch (InterruptedException e) {
			System.out.println("ERROR: Could not wait for RISOTTO to run!");
			System.exit(0);
		} finally {
			// Skipped after a recursive call, which has already run shuffling in its own finally
			// block.
			if (reccall)
				return;
			// run the e-smile shuffling
			try {
				p = Runtime.getRuntime().exec(risotto2b_shuffling_cmd(idx));
				if (p != null)
					p.waitFor();
			} catch (IOException e) {
				System.out.println("ERROR: Could not run RISOTTO2B shuffling!");
				System.exit(0);
			} catch (InterruptedException e) {
				System.out
						.println("ERROR: Could not wait for RISOTTO2B shuffling to run!");
				System.exit(0);
			}
		}
	}

	/**
	 * Same quorum search as runRISOTTO2B, but it uses risotto_cmd with k as both motif length
	 * arguments, reads .output, and runs the plain shuffling command.
	 */
	private static void runRISOTTO(int err, int idx, int k, int minquorum) {
		Process p = null;
		int q = Parameters.RISOTTO_MAXQUORUM, nbMotifs = 0, qgtmax = minquorum;
		boolean reccall = false;

		// run risoto and get the number of motifs
		try {
			for (q = Parameters.RISOTTO_MAXQUORUM; q >= minquorum;
					q -= Parameters.RISOTTO_QUORUMSTEP) {
				p = Runtime.getRuntime()
						.exec(risotto_cmd(idx, q, k, err));
				if (p != null)
					p.waitFor();

				nbMotifs = nb_motifs(Parameters.RISOTTODIR
						+ Parameters.filenames[idx] + ".output");

				if (nbMotifs > Parameters.RISOTTO_MAXSIZE) {
					if (q == Parameters.RISOTTO_MAXQUORUM)
						return;
					qgtmax = q;
					break;
				} else if (nbMotifs >= Parameters.RISOTTO_MINSIZE
						&& nbMotifs <= Parameters.RISOTTO_MAXSIZE)
					return;
				else if (nbMotifs < Parameters.RISOTTO_MINSIZE && q <= minquorum) {
					if (err < 2) {
						// rerun risotto with err + 1
						reccall = true;
						runRISOTTO(err + 1, idx, k, minquorum);
						return;
					}
					break;
				}
			}

			if (nbMotifs > Parameters.RISOTTO_MAXSIZE)
				q += 2;
			else if (nbMotifs < Parameters.RISOTTO_MINSIZE)
				q = Math.max(q - 2, minquorum);
			p = Runtime.getRuntime().exec(risotto_cmd(idx, q, k, err));
			if (p != null)
				p.waitFor();

			nbMotifs = nb_motifs(Parameters.RISOTTODIR
					+ Parameters.filenames[idx] + ".output");
			if (nbMotifs > Parameters.RISOTTO_MAXSIZE) {
				qgtmax = q++;
			} else if (nbMotifs < Parameters.RISOTTO_MINSIZE)
				q = Math.max(q - 1, minquorum);
			else
				return;

			p = Runtime.getRuntime().exec(risotto_cmd(idx, q, k, err));
			if (p != null)
				p.waitFor();

			nbMotifs = nb_motifs(Parameters.RISOTTODIR
					+ Parameters.filenames[idx] + ".output");
			if (nbMotifs > Parameters.RISOTTO_MAXSIZE) {
				qgtmax = q;
				q += 0;
			} else if (nbMotifs >= Parameters.RISOTTO_MINSIZE)
				return;
			else
				q += 0;

			p = Runtime.getRuntime().exec(risotto_cmd(idx, q, k, err));
			if (p != null)
				p.waitFor();

			nbMotifs = nb_motifs(Parameters.RISOTTODIR
					+ Parameters.filenames[idx] + ".output");
			if (nbMotifs < Parameters.RISOTTO_MINSIZE) {
				q = qgtmax;
				p = Runtime.getRuntime().exec(risotto_cmd(idx, q, k, err));
				if (p != null)
					p.waitFor();
			}

		} catch (IOException e) {
			System.out.println("ERROR: Could not run RISOTTO!");
			System.exit(0);
		} catch (InterruptedException e) {
			System.out.println("ERROR: Could not wait for RISOTTO to run!");
			System.exit(0);
		} finally {
			if (reccall)
				return;
			// run the e-smile shuffling
			try {
				p = Runtime.getRuntime().exec(risotto_shuffling_cmd(idx));
				if (p != null)
					p.waitFor();
			} catch (IOException e) {
				System.out.println("ERROR: Could not run RISOTTO shuffling!");
				System.exit(0);
			} catch (InterruptedException e) {
				System.out
						.println("ERROR: Could not wait for RISOTTO shuffling to run!");
				System.exit(0);
			}
		}
	}

	/**
	 * Runs each analysis only when its shuffle file is missing. minquorum is read as a percentage
	 * of nbseq. If it would cover one sequence or fewer, it is raised to ceil(110 / nbseq). For
	 * example, with nbseq 4 and a minquorum of 25, 4 × 0.25 = 1, so it becomes 28.
	 */
	static void runRISOTTO(int idx, int nbseq, int dim) {
		// test if riso output file already exist
		if (!(new File(Parameters.RISOTTODIR + (Parameters.filenames[idx]
				.concat(Parameters.RISOTTOEXT))).exists())) {
			// default RISOTTO quorum value
			int minquorum = Parameters.RISOTTO_MINQUORUM;
			// change quorum threshold for small datasets
			if (nbseq * (minquorum / 100.0) <= 1)
				minquorum = (int) Math.ceil((1.1 / nbseq) * 100);
			runRISOTTO(0, idx, dim, minquorum);
		}
		// running risotto2B only for long enough motifs
		if (dim >= 10) {
			// The 2b run passes dim - 6 as its gap, so requiring dim >= 10 keeps that gap at 4 or
			// more.
			if (!(new File(Parameters.RISOTTODIR
					+ (Parameters.filenames[idx]
							.concat(Parameters.RISOTTO2BEXT)))
					.exists())) {
				// default RISOTTO quorum value
				int minquorum = Parameters.RISOTTO_MINQUORUM;
				// change quorum threshold for small datasets
				if (nbseq * (minquorum / 100.0) <= 1)
					minquorum = (int) Math.ceil((1.1 / nbseq) * 100);
				runRISOTTO2B(0, idx, dim, minquorum);
			}
		}
	}

	///////////////////////////////////////////////////
	// testing function //
	//////////////////////////////////////////////////

	public static void main(String[] args) {
		// Parses a shuffle file with dim 10 and up to 70 motifs per file, then prints each row's
		// length and contents.
		Risotto risotto_parser = new Risotto("UGA3_RAPA.output.shuffle", 10, 70);
		risotto_parser.parse_risotto_outputs();

		System.out.println(risotto_parser.motifs.length + " sequences");
		for (int i = 0; i < risotto_parser.motifs.length; i++) {
			System.out.println(i + " : " + risotto_parser.motifs[i].length
					+ " bases");
			System.out.println(Arrays.toString(risotto_parser.motifs[i]));
		}

		// Builds a PSSM from the first parsed row and prints the features of its reverse and the
		// log-probability of that same row.
		PSSM teste = new PSSM(risotto_parser.motifs[0]);
		System.out.println(Arrays.toString(teste.reverse().features()));
		System.out.println(teste.logprob(risotto_parser.motifs[0]));
	}
}
