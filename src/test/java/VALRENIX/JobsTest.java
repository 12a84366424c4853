/*
 * Starts the program's main classes in child JVMs and checks what they print and the files they
 * write. Each call goes through run, which uses the running JVM's java binary with target/classes
 * as class path. discover and report work from the repository root, so those tests share its data,
 * RISOTTO and result folders. The other tests build small inputs in a fresh temporary folder and
 * start the job there, so the job's relative paths resolve into that folder.
 */
package VALRENIX;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job started as the README starts it, in a child JVM from the given working folder.
 */
public class JobsTest {

	/**
	 * The tests take the working directory to be the repository root: target/classes and every
	 * data path are resolved against it.
	 */
	static final File ROOT = new File(System.getProperty("user.dir"));

	/**
	 * JUnit gives each test its own empty folder and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Error output is merged into standard output, so one readAllBytes captures both. Reading to
	 * the end before waitFor keeps the child from blocking on a full pipe. The exit code is never
	 * checked, so tests judge a job only by its text.
	 */
	static String run(File workdir, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", new File(ROOT, "target/classes").getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(workdir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	// Runs a discover job from the repository root on the example data, with RISOTTO run anew
	static String discover(String... args) throws IOException, InterruptedException {
		// deleteIfExists does not fail when the file is absent, for example on a first run.
		Files.deleteIfExists(new File(ROOT, Parameters.RISOTTODIR + "UGA3_RAPA.output.shuffle").toPath());
		List<String> cmd = new ArrayList<>(List.of("VALRENIX.MotifDiscoverer", "-f"));
		cmd.addAll(Arrays.asList(args));
		String out = run(ROOT, cmd.toArray(new String[0]));
		assertTrue(out.contains("==> Results: UGA3_RAPA (10 sequences)"), out);
		// (?s) lets .* cross lines; the motif must be exactly eight IUPAC letters followed
		// directly by a newline.
		assertTrue(out.matches("(?s).*Max Motif: [ACGTRYKMSWN]{8}\n.*"), out);
		Matcher score = Pattern.compile("Score: (\\S+)").matcher(out);
		assertTrue(score.find(), out);
		// parseDouble throws on a token that is not a number, so a malformed score also fails the
		// test.
		assertTrue(Double.isFinite(Double.parseDouble(score.group(1))), out);
		return out;
	}

	// The latest report of a kind: its name ends with the run's date-time
	static String report(String prefix) throws IOException {
		String latest = "";
		// The plain compareTo finds the latest report only because the date-time suffix sorts
		// lexicographically in time order.
		for (String name : new File(ROOT, Parameters.RESULTDIR).list())
			if (name.startsWith(prefix) && name.compareTo(latest) > 0) latest = name;
		return Files.readString(new File(ROOT, Parameters.RESULTDIR + latest).toPath());
	}

	@Test
	void combinedPriorJobPrintsItsResultAndWritesTheReports() throws Exception {
		// The CDP prior reads three prior folders, given in DC, DE, DN order.
		String out = discover("data/fasta/", "-p", "CDP", "data/prior/DC_prior/", "data/prior/DE_prior/",
				"data/prior/DN_prior/");
		assertTrue(out.contains("Prior: CDP prior"), out);
		String maxpos = report(Parameters.MAXPOSFILE);
		// (?m) anchors each match to one line: exactly ten rows of four integers, a token and a
		// final - or R, one per sequence of the ten-sequence dataset.
		assertEquals(10, Pattern.compile("(?m)^\\d+\t\\d+\t\\d+\t\\d+\t\\S+\t[-R]$").matcher(maxpos).results().count(),
				maxpos);
		assertTrue(report(Parameters.RESULTFILE).contains("\nUGA3_RAPA\t10\t"));
		String resume = report(Parameters.RESUMEFILE);
		assertTrue(resume.contains("FOUND\tTOTAL"), resume);
		assertTrue(resume.contains("*** Resume of datasets (DS):"), resume);
		assertTrue(resume.contains("\n1\tUGA3_RAPA\t10\t"), resume);
		// RISOTTO's quorum stays at or above the dataset's minimum: 12% of 10 sequences, so two
		Matcher quorum = Pattern.compile("%%% \\d+ (\\d+)/10 ")
				.matcher(Files.readString(new File(ROOT, Parameters.RISOTTODIR + "UGA3_RAPA.output").toPath()));
		assertTrue(quorum.find());
		assertEquals("2", quorum.group(1));
	}

	// More datasets than a fixed-size statistics table would hold; RISOTTO's output is given
	@Test
	void singlePriorJobRunsOverEveryDatasetOfALargeFolder() throws Exception {
		// This recreates, inside the temporary folder, the relative folder layout that the job
		// reads, including a pre-filled RISOTTO output folder.
		for (String d : List.of("data/fasta", "data/prior/DC_prior", "data/risotto_output-6-50-80"))
			Files.createDirectories(dir.resolve(d));
		// There are twelve values, one per base of a 12-base sequence. The five nonzero ones match
		// the 12 - 8 + 1 = 5 windows, and the seven zeros cover positions where no whole window
		// starts.
		String strand = "0.1 0.2 0.3 0.2 0.1 0 0 0 0 0 0 0\n";
		String shuffle = "STATISTICS\nModel\n====\nACGTACGT    50.00%\t    1\n\nSTATISTICS\nModel\n====\nACGTACGT\n";
		for (int i = 0; i < 160; i++) {
			Files.writeString(dir.resolve("data/fasta/d" + i + ".fasta"), ">a\nACGTACGTTTAC\n>b\nGGACGTACGTAA\n");
			// Each sequence gets two strand lines, forward then reverse.
			Files.writeString(dir.resolve("data/prior/DC_prior/d" + i + ".prior"), ">a\n" + strand + strand + ">b\n" + strand + strand);
			Files.writeString(dir.resolve("data/risotto_output-6-50-80/d" + i + ".output.shuffle"), shuffle);
		}
		// Started from the temporary folder, so data/fasta/ and the prior folder resolve there.
		String out = run(dir.toFile(), "VALRENIX.MotifDiscoverer", "-f", "data/fasta/", "-p", "DC", "data/prior/DC_prior/");
		// One result line is expected per dataset, each dataset having two sequences.
		assertEquals(160, Pattern.compile("==> Results: d\\d+ \\(2 sequences\\)").matcher(out).results().count(), out);
		assertTrue(out.contains("Number of motifs reported until now: 160"), out);
	}

	@Test
	void singlePriorJobAcceptsAFastaFolderWithoutTrailingSlash() throws Exception {
		assertTrue(discover("data/fasta", "-p", "DC", "data/prior/DC_prior/").contains("Prior: DC prior"));
	}

	@Test
	void usageErrorsPrintTheirMessage() throws Exception {
		assertTrue(run(ROOT, "VALRENIX.MotifDiscoverer", "-f", "no/such/folder", "-p", "DC", "data/prior/DC_prior/")
				.contains("ERROR: no/such/folder is not a directory!"));
	}

	@Test
	void literatureMatrixJobPrintsTheConvertedRows() throws Exception {
		// The main method runs without arguments and prints one row per base.
		String out = run(ROOT, "VALRENIX.PSSM");
		assertTrue(out.startsWith("A: [0.461725, 0.0577185, 0.0577185, 0.461725, 0.03827495, 0.25,"), out);
		assertTrue(out.contains("\nT: [0.03827495, 0.826845, 0.0577185, 0.03827495, 0.461725, 0.25,"), out);
		// The literature matrix converts to a 13-letter IUPAC string.
		assertEquals("RTCRYNNNNNACG", new PSSM(new File(ROOT, "data/pssm_literature/ABF1_YPD").getPath()).toIUPACString());
		// A measured column, outside the IUPAC literals, still gives the profile its features
		Files.writeString(dir.resolve("measured"), "0.964 0.7\n0.012 0.1\n0.012 0.1\n0.012 0.1\n");
		assertEquals(9, new PSSM(dir.resolve("measured").toString()).features().length);
	}

	@Test
	void risottoOutputCheckParsesOneBoxAndTwoBoxMotifs() throws Exception {
		// This header is repeated before each block, and every file holds two blocks.
		String head = "STATISTICS ON THE NUMBER OF SEQUENCES HAVING AT LEAST ONE OCCURRENCE\n"
				+ "Model      %right\t #right\n=======================\n";
		String oneBox = "ACGTACGTAC    60.00%\t    6\nTTGCATGCAA    50.00%\t    5\n";
		Files.writeString(dir.resolve("UGA3_RAPA.output.shuffle"), head + oneBox + "\n" + head + oneBox);
		String twoBox = "ACG_TTA    30.00%\t    3\n";
		// Two-box motifs go in the .2b file, with an underscore between the boxes.
		Files.writeString(dir.resolve("UGA3_RAPA.2b.output.shuffle"), head + twoBox + "\n" + head + twoBox);
		String out = run(dir.toFile(), "VALRENIX.Risotto");
		assertTrue(out.startsWith("3 sequences\n"), out);
		// Letters map A, C, G, T to 0 to 3, so ACGTACGTAC gives 0,1,2,3,0,1,2,3,0,1.
		assertTrue(out.contains("[0, 1, 2, 3, 0, 1, 2, 3, 0, 1]"), out);
		assertTrue(out.contains("[3, 3, 2, 1, 0, 3, 2, 1, 0, 0]"), out);
		// ACG_TTA keeps its two boxes at the ends, and the four positions between them hold 10,
		// for ten positions in all.
		assertTrue(out.contains("[0, 1, 2, 10, 10, 10, 10, 3, 3, 0]"), out);
	}

	@Test
	void bayesNetJobKeepsTheThirtyWindowsWithTheHighestPriors() throws Exception {
		// Ten sequences of 80 bases give 73 windows per strand, 1460 in all, so the 30 kept
		// windows are a small share.
		bayesNet(10, 80);
	}

	// Fewer than 30 windows on the forward strands: the reverse strands' trailing zero priors must
	// not fill the remaining slots
	@Test
	void bayesNetJobOnShortSequencesTakesOnlyWholeWindows() throws Exception {
		// Two sequences of 15 bases give 8 windows per strand: 16 forward and 32 over both
		// strands, so 30 must come from real windows on both strands.
		bayesNet(2, 15);
	}

	/**
	 * Writes one FASTA and one prior file, runs Fasta's main, and compares the 8-base windows in
	 * x.bnd with the 30 windows with the highest priors.
	 */
	void bayesNet(int nbseq, int length) throws Exception {
		Files.createDirectories(dir.resolve("data/fasta"));
		Files.createDirectories(dir.resolve("data/prior"));
		Files.createDirectories(dir.resolve("data/bayesnet"));
		// Every window gets its own prior; the best 30 of both strands are the expected windows.
		Random rnd = new Random(5);
		List<Integer> values = new ArrayList<>();
		// Values run from 1 to 2·nbseq·(length−7), one per window, so no two priors tie. The fixed
		// seed makes the shuffle repeatable.
		for (int v = 1; v <= nbseq * (length - 7) * 2; v++) values.add(v);
		Collections.shuffle(values, rnd);
		StringBuilder fa = new StringBuilder(), pr = new StringBuilder();
		List<double[]> ranked = new ArrayList<>();
		List<String> windows = new ArrayList<>();
		for (int i = 0; i < nbseq; i++) {
			StringBuilder seq = new StringBuilder();
			for (int k = 0; k < length; k++) seq.append("ACGT".charAt(rnd.nextInt(4)));
			fa.append(">s").append(i).append('\n').append(seq).append('\n');
			pr.append(">s").append(i).append('\n');
			for (int strand = 0; strand < 2; strand++) {
				for (int j = 0; j < length; j++) {
					// No whole window starts in the last seven positions, so these get prior 0 and
					// are not ranked.
					if (j >= length - 7) { pr.append("0 "); continue; }
					int v = values.remove(0);
					// Four digits hold every value up to 9999, for example v = 37 gives 0.0037.
					// Ranking by v is therefore ranking by prior.
					pr.append(String.format("0.%04d ", v));
					// Reverse index j counts from the far end: with length 15, j = 0 starts at
					// forward position 7. The window is recorded in forward letters.
					int start = strand == 0 ? j : length - 8 - j;
					StringBuilder w = new StringBuilder();
					for (int k = 0; k < 8; k++) w.append(k > 0 ? "," : "").append("ACGT".indexOf(seq.charAt(start + k)));
					ranked.add(new double[] {v, windows.size()});
					windows.add(w.toString());
				}
				pr.append('\n');
			}
		}
		Files.writeString(dir.resolve("data/fasta/x.fasta"), fa);
		Files.writeString(dir.resolve("data/prior/x.prior"), pr);
		run(dir.toFile(), "VALRENIX.Fasta");

		// Sorted by value, highest first.
		ranked.sort((a, b) -> Double.compare(b[0], a[0]));
		List<String> expected = new ArrayList<>();
		for (int r = 0; r < 30; r++) expected.add(windows.get((int) ranked.get(r)[1]));
		List<String> kept = new ArrayList<>();
		// Captures each brace-enclosed list of eight digits from 0 to 3, written in the same form
		// as windows.
		Matcher m = Pattern.compile("\\{([0-3](,[0-3]){7})\\}").matcher(Files.readString(dir.resolve("data/bayesnet/x.bnd")));
		while (m.find()) kept.add(m.group(1));
		// Both lists are sorted, so only which windows are kept matters, not their order in the
		// file.
		expected.sort(null);
		kept.sort(null);
		assertEquals(expected, kept);
	}
}
