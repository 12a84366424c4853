/*
 * Builds ten-sequence datasets with one planted site and priors that favour its window, then runs
 * hill climbing on motifs under the DC prior score. The checks are that climbing recovers the
 * planted word from one letter off, reaches a reverse-strand site through getrev, leaves a motif
 * untouched when update cannot gain, and ends on noisy priors. dataset points the static
 * Parameters at the temporary files; those settings stay set for later tests. The tests then read
 * the scorer through Parameters.score.
 */
package VALRENIX;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ScoreDCPriorRawTest {

	/**
	 * SITE_RC is SITE reversed and complemented.
	 */
	static final String SITE = "GATTACAG", SITE_RC = "CTGTAATC";
	/**
	 * SITE in codes A=0, C=1, G=2, T=3.
	 */
	static final byte[] SITE_CODES = {2, 0, 3, 3, 0, 1, 0, 2};

	@TempDir
	Path dir;

	// Ten sequences of 40 bases, each holding word at a known start, with a prior of 0.9 on the
	// site's window of the given strand and 0.01 elsewhere, or, if vary, priors drawn to two
	// decimals window by window, 0.6 higher on the site's; parsed as MotifDiscoverer.run does.
	Fasta dataset(String word, boolean reverse, int[] starts, Random rnd, boolean vary) throws IOException {
		StringBuilder fa = new StringBuilder(), pr = new StringBuilder();
		for (int i = 0; i < starts.length; i++) {
			char[] seq = new char[40];
			for (int k = 0; k < seq.length; k++) seq[k] = "ACGT".charAt(rnd.nextInt(4));
			// Starts run from 0 to 32, so an 8-base word always fits: 32 + 8 = 40.
			starts[i] = rnd.nextInt(33);
			word.getChars(0, 8, seq, starts[i]);
			fa.append(">s").append(i).append('\n').append(seq).append('\n');
			// A reverse index counts windows from the far end of the sequence.
			int site = reverse ? 40 - 8 - starts[i] : starts[i];
			pr.append(">s").append(i).append('\n');
			for (int strand = 0; strand < 2; strand++) {
				for (int j = 0; j < 40; j++) {
					boolean onsite = j == site && reverse == (strand == 1);
					String prior = onsite ? "0.9" : "0.01";
					if (vary) {
						// Site priors range from 0.61 to 0.99 and all others from 0.01 to 0.39, so
						// the site stays highest on its strand. For example, 7 is written as 0.07.
						int drawn = rnd.nextInt(39) + 1 + (onsite ? 60 : 0);
						prior = (drawn < 10 ? "0.0" : "0.") + drawn;
					}
					// Only the 33 indices from 0 to 32 start a whole window; the rest get 0.
					pr.append(j > 32 ? "0" : prior).append(' ');
				}
				pr.append('\n');
			}
		}
		Files.writeString(dir.resolve("d.fasta"), fa);
		Files.writeString(dir.resolve("d.prior"), pr);
		Parameters.prior = Parameters.PRIORINFO.DCPRIOR.idx();
		Parameters.PRIORDCDIR = dir.toString();
		Fasta fasta = new Fasta(dir.resolve("d.fasta").toString());
		fasta.parse();
		return fasta;
	}

	// The planted word with its fourth letter changed
	static byte[] oneOff() {
		byte[] codes = SITE_CODES.clone();
		// Code 1 makes the fourth letter C instead of T: GATCACAG.
		codes[3] = 1;
		return codes;
	}

	@Test
	void climbingFromOneLetterOffEndsOnThePlantedWord() throws IOException {
		Motif motif = new Motif(oneOff(), dataset(SITE, false, new int[10], new Random(3), false));
		double before = motif.cur_score;
		motif.greedyhillclimbing();
		assertEquals(SITE, motif.toString());
		assertEquals(SITE, motif.model.toIUPACString());
		assertEquals(SITE_RC, motif.rev_model.toIUPACString());
		// Strictly greater: the climb must have accepted at least one gain.
		assertTrue(motif.cur_score > before);
	}

	@Test
	void aReverseComplementedSiteIsFoundThroughGetrev() throws IOException {
		int[] starts = new int[10];
		Motif motif = new Motif(oneOff(), dataset(SITE_RC, true, starts, new Random(3), false));
		motif.greedyhillclimbing();
		assertEquals(SITE, motif.toString());
		IScore score = Parameters.score;
		for (int i = 0; i < starts.length; i++) {
			double site = score.getrev(i, 40 - 8 - starts[i]);
			// Expected value: the 0.9 prior times eight per-position factors of 0.964.
			assertEquals(0.9 * Math.pow(0.964, 8), site, 1e-12);
			for (int j = 0; j < score.getnbblocks(i); j++) {
				assertTrue(score.get(i, j) < site);
				// Only the site's own reverse window may equal it; every other term must be lower.
				assertTrue(j == 40 - 8 - starts[i] || score.getrev(i, j) < site);
			}
		}
	}

	@Test
	void updateThatCannotImproveChangesNothing() throws IOException {
		Motif motif = new Motif(SITE_CODES, dataset(SITE, false, new int[10], new Random(3), false));
		double score = motif.cur_score;
		// clone on a 2-D array copies only the outer array, so each row is cloned too, to snapshot
		// the values.
		double[][] model = motif.model.dist.clone(), rev = motif.rev_model.dist.clone();
		for (int k = 0; k < 4; k++) {
			model[k] = model[k].clone();
			rev[k] = rev[k].clone();
		}
		assertFalse(Parameters.score.update(motif, 3));
		assertArrayEquals(SITE_CODES, motif.IUPAC);
		assertTrue(Arrays.deepEquals(model, motif.model.dist));
		assertTrue(Arrays.deepEquals(rev, motif.rev_model.dist));
		// Exact equality: a refused update must leave the score unchanged to the last bit.
		assertEquals(score, motif.cur_score);
	}

	@Test
	void climbsOnPriorsThatVaryPerWindowAllEnd() {
		Random rnd = new Random(11);
		// 40 datasets × 20 random starts = 800 climbs. Preemptive timeout stops a climb that never
		// ends instead of hanging the build.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			for (int d = 0; d < 40; d++) {
				Fasta fasta = dataset(SITE, false, new int[10], rnd, true);
				for (int s = 0; s < 20; s++) {
					byte[] start = new byte[8];
					// Random codes from 0 to 10, the same range update tries.
					for (int k = 0; k < 8; k++) start[k] = (byte) rnd.nextInt(11);
					new Motif(start, fasta).greedyhillclimbing();
				}
			}
		});
	}
}
