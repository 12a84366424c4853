/*
 * Runs a motif search over a directory of FASTA datasets. main checks the command line, sets prior
 * and alpha values in Parameters, collects the dataset names, opens three report writers, and then
 * runs once for each combination of the alpha, alpha2, alpha3, beta, quorum and prior arrays. For
 * each combination, build_statistics_array makes a fresh table, and run parses each dataset, keeps
 * those whose sequence count is in range, runs RISOTTO, hill-climbs every IUPAC it reports and
 * keeps the best-scoring one. The best motif's row goes into the shared statistics table, grouped
 * by motif width, and each sequence's best block positions go to the maxpos report;
 * print_statistics then writes the tables and a summary line. State flows through static fields
 * here and in Parameters, so build_statistics_array must run before run, and the writers must be
 * open before any print method.
 */
package VALRENIX;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MotifDiscoverer {
    
    /**
     * Column positions inside one statistics row. Positions must stay contiguous from 0 to 16 in
     * declaration order, as STAT.values().length sets the row width.
     */
    private static enum STAT {
        /**
         * DATASETNAME owns cell 0, which print_statistics uses as the filled-row marker: any row
         * whose cell 0 is null is skipped entirely.
         */
        DATASETNAME {
            byte idx() {
                return 0;
            }
        },
        NBSEQUENCES {
            byte idx() {
                return 1;
            }
        },
        MOTIF {
            byte idx() {
                return 2;
            }
        },
        MOTIFSCORE {
            byte idx() {
                return 3;
            }
        },
        MOTIFPROB {
            byte idx() {
                return 4;
            }
        },
        MAXMOTIF {
            byte idx() {
                return 5;
            }
        },
        MAXMOTIFDIST {
            byte idx() {
                return 6;
            }
        },
        MAXMOTIFFOUND {
            byte idx() {
                return 7;
            }
        },
        MAXMOTIFSCORE {
            byte idx() {
                return 8;
            }
        },
        MAXMOTIFPROB {
            byte idx() {
                return 9;
            }
        },
        MAXMOTIFALPHA {
            byte idx() {
                return 10;
            }
        },
        MAXMOTIFALPHA2 {
            byte idx() {
                return 11;
            }
        },
        MAXMOTIFALPHA3 {
            byte idx() {
                return 12;
            }
        },
        MAXMOTIFBETA {
            byte idx() {
                return 13;
            }
        },
        MAXMOTIFQUORUM {
            byte idx() {
                return 14;
            }
        },
        MAXMOTIFFOUNDPOS {
            byte idx() {
                return 15;
            }
        },
        MAXMOTIFMAXPOS {
            byte idx() {
                return 16;
            }
        };
        
        /**
         * Callers use the returned byte both as an index into a row and in comparisons with the
         * int column counter k in print_statistics.
         */
        abstract byte idx();
    }



    /**
     * Indexed as [size block][row][STAT column]. Rows in a block fill from 0 upward in the order
     * datasets are analysed, and rows that are never filled stay null.
     */
    private static String[][][] statistics;
    /**
     * Slot 0 gathers the dataset resume (number, name, sequence count, motif), which main writes
     * once after all runs.
     */
    private static StringBuilder[] intensive_statistics = new StringBuilder[2];
    /**
     * Printed at the start of every intensive line; while it is 1, print_statistics also builds
     * the resume and the column header.
     */
    private static short experiment = 1;

    
    public static void main (String[] args) {
        boolean paramsOK = false;

        // The shortest accepted form, -f DIR -p DC|DE|DN PRIORDIR, has five arguments, so a
        // shorter command exits before args[1] to args[4] are read.
        if (args.length < 5) {
            System.out.println("Wrong usage!!\n" + "\t*** Expecting at least 5 parameters!\n"
                    + "\t*** Please check VALRENIX webpage for details.");
            System.exit(0);
        }

        if (args[0].equals("-f")) {
            // Risotto joins FASTADIR and the file name directly, so it keeps a trailing separator.
            Parameters.FASTADIR = args[1].endsWith("/") ? args[1] : args[1] + "/";
            if (!(new File(args[1])).isDirectory()) {
                System.out.println("ERROR: " + args[1] + " is not a directory!");
                System.exit(0);
            }

            if (args[2].equals("-p")) {
                // CDP needs exactly seven arguments, one prior directory each for DC, DE and DN.
                // Unlike the single-prior branches, it leaves ALPHAS, ALPHAS2, ALPHAS3 and PRIORS
                // as Parameters holds them.
                if (args[3].equals("CDP") && (args.length == 7)) {
                    Parameters.PRIORDCDIR = args[4];
                    Parameters.PRIORDEDIR = args[5];
                    Parameters.PRIORDNDIR = args[6];

                    if (!(new File(args[4])).isDirectory()) {
                        System.out.println("ERROR: " + args[4] + " is not a directory!");
                        System.exit(0);
                    }

                    if (!(new File(args[5])).isDirectory()) {
                        System.out.println("ERROR: " + args[5] + " is not a directory!");
                        System.exit(0);
                    }

                    if (!(new File(args[6])).isDirectory()) {
                        System.out.println("ERROR: " + args[6] + " is not a directory!");
                        System.exit(0);
                    }

                    paramsOK = true;
                }

                else if (args[3].equals("DC") && (args.length == 5)) {
                    // A single-prior run overwrites only slot 0 of each alpha array and of PRIORS;
                    // any further slots keep their values and are still swept by the loops in
                    // main.
                    Parameters.PRIORDCDIR = args[4];
                    Parameters.ALPHAS[0] = 10.5;
                    Parameters.ALPHAS2[0] = 0.0;
                    Parameters.ALPHAS3[0] = 0.0;
                    Parameters.PRIORS[0] = Parameters.PRIORINFO.DCPRIOR.idx();

                    if (!(new File(args[4])).isDirectory()) {
                        System.out.println("ERROR: " + args[4] + " is not a directory!");
                        System.exit(0);
                    }

                    paramsOK = true;
                }

                else if (args[3].equals("DE") && (args.length == 5)) {
                    Parameters.PRIORDEDIR = args[4];
                    Parameters.ALPHAS[0] = 6.5;
                    Parameters.ALPHAS2[0] = 0;
                    Parameters.ALPHAS3[0] = 0.0;
                    Parameters.PRIORS[0] = Parameters.PRIORINFO.DEPRIOR.idx();

                    if (!(new File(args[4])).isDirectory()) {
                        System.out.println("ERROR: " + args[4] + " is not a directory!");
                        System.exit(0);
                    }

                    paramsOK = true;
                }

                else if (args[3].equals("DN") && (args.length == 5)) {
                    Parameters.PRIORDNDIR = args[4];
                    Parameters.ALPHAS[0] = 6.0;
                    Parameters.ALPHAS2[0] = 0;
                    Parameters.ALPHAS3[0] = 0.0;
                    Parameters.PRIORS[0] = Parameters.PRIORINFO.DNPRIOR.idx();

                    if (!(new File(args[4])).isDirectory()) {
                        System.out.println("ERROR: " + args[4] + " is not a directory!");
                        System.exit(0);
                    }

                    paramsOK = true;
                }
            }
        }

        // error on input parameters
        if (!paramsOK) {
            // Reached when args[0] is not -f, args[2] is not -p, the prior name is unknown, or the
            // argument count does not match the prior (7 for CDP, 5 for the others).
            System.out.println("Wrong usage!!\n" + "\t*** Please check VALRENIX "
                    + "webpage for details.");
            System.exit(0);
        }



        // get current date time with Date()
        String datetime = getDateTime();


        // init filenames
        if (Parameters.filenames == null) {
            // The directory is scanned only while Parameters.filenames is still null, so a preset
            // list skips both the scan and the suffix stripping below.
            File f = new File(Parameters.FASTADIR);
            FilenameFilter filename_filter = new FilenameFilter() {
                public boolean accept(File b, String name) {
                    return name.endsWith(Parameters.FASTAEXT);
                }
            };
            // File.list gives no guaranteed order. That order sets the dataset index fi passed to
            // RISOTTO and the row order in every table.
            Parameters.filenames = f.list(filename_filter);

            if (Parameters.filenames.length == 0) {
                System.out.println("ERROR: No fasta files found in " + args[1] + "!");
                System.exit(0);
            }

            // new filenames removing ".fasta"
            int counter = 0;
            String[] names = new String[Parameters.filenames.length];
            for (String s : Parameters.filenames) {
                // Drops the last six characters, so "crp.fasta" becomes "crp". run appends
                // FASTAEXT again to open the file, and RISOTTOEXT to read RISOTTO's output.
                names[counter] = s.substring(0, s.length() - 6);
                counter++;
            }
            Parameters.filenames = names;
        }

        // open the report writers
        try {
            // mkdirs creates RESULTDIR and any parents; its boolean result is not checked, so a
            // directory that cannot be made surfaces as the IOException below.
            new File(Parameters.RESULTDIR).mkdirs();
            // All three names share one timestamp, so an invocation's statistics, resume and
            // maxpos files group together, and invocations started in different seconds get
            // distinct files.
            Parameters.statistics_writer = new FileWriter(Parameters.RESULTDIR
                    + Parameters.RESULTFILE + datetime + Parameters.RESULTEXT);
            Parameters.intensive_statistics_writer = new FileWriter(Parameters.RESULTDIR
                    + Parameters.RESUMEFILE + datetime + Parameters.RESUMEEXT);
            Parameters.maxpos_writer = new FileWriter(Parameters.RESULTDIR
                    + Parameters.MAXPOSFILE + datetime + Parameters.RESULTEXT);
        } catch (IOException e) {
            System.out.println("ERROR: Cannot open output files in " + Parameters.RESULTDIR + "!");
            System.exit(0);
        }

        // Runs once per element of the Cartesian product of the six arrays. For example, two
        // alphas, one value in each other array and three quorums give six runs, each with fresh
        // statistics and its own elapsed-time line.
        for (double alpha : Parameters.ALPHAS) {
            for (double alpha2 : Parameters.ALPHAS2) {
                for (double alpha3 : Parameters.ALPHAS3) {
                    for (double beta : Parameters.BETAS) {
                        for (double quorum : Parameters.QUORUMS) {
                            for (String prior : Parameters.PRIORS) {
                                // The current combination is published through Parameters fields;
                                // print_results reads prior and print_maxpositions reads the
                                // alphas and quorum.
                                Parameters.alpha = alpha;
                                Parameters.alpha2 = alpha2;
                                Parameters.alpha3 = alpha3;
                                Parameters.beta = beta;
                                Parameters.quorum = quorum;
                                Parameters.prior = prior;
                                // Replaces the table, dropping the previous combination's rows;
                                // their text has already been written by that run's
                                // print_statistics.
                                build_statistics_array(Parameters.filenames);

                                // stochastic algorithm with RISOTTO
                                long time = System.currentTimeMillis();
                                run(datetime);
                                print_elapsed_time(System.currentTimeMillis() - time);
                            }
                        }
                    }
                }
            }
        }

        // The resume of datasets built by print_statistics goes once after the runs.
        try {
            // Holds the resume from the latest print_statistics call, because each call made while
            // experiment is 1 starts a new builder at its first filled row.
            Parameters.intensive_statistics_writer.write(new String(intensive_statistics[0]));
            Parameters.intensive_statistics_writer.flush();
        } catch (IOException e) {
            System.out.println("ERROR: Cannot write output file with resume" + " of results!");
        }
    }


    /**
     * Analyses each dataset in Parameters.filenames under the current parameters and fills one
     * statistics row per dataset whose sequence count lies within DATADOWNSIZE and DATAUPSIZE.
     * datetime is only passed through to print_maxpositions.
     */
    private static void run (String datetime) {
        // Counts the datasets that passed the size filter; it is the total shown by print_results
        // and print_statistics.
        int nbanalysed = 0;

        PSSM pssmmaximum = null;
        Motif motif;
        int idxmaximum;


        // Next free row in each size block. Each dataset fills at most one row, and every block
        // has one row per dataset, so no counter can pass its block's length.
        int[] idxs_statmotif = new int[Parameters.MAXMOTIFSIZE - Parameters.MINMOTIFSIZE + 1];
        Arrays.fill(idxs_statmotif, 0);
        Fasta fasta;
        String fastatmp;
        for (int fi = 0; fi < Parameters.filenames.length; fi++) {
            // Reset for each dataset, so FOUNDPOS reads -1 when no IUPAC scores above negative
            // infinity.
            idxmaximum = -1;


            // Adds a separator when FASTADIR lacks one, so directory "data" and name "crp" give
            // "data/crp" followed by FASTAEXT.
            fastatmp = Parameters.FASTADIR;
            if (!fastatmp.endsWith("/")) {
                fastatmp += "/";
            }
            fasta = new Fasta(fastatmp + Parameters.filenames[fi].concat(Parameters.FASTAEXT));
            
            // parsing fasta file
            fasta.parse();

            // Both bounds are inclusive. A dataset outside them is parsed but then skipped,
            // leaving no row, no report and no count.
            if ((fasta.num_seq() >= Parameters.DATADOWNSIZE)
                    && (fasta.num_seq() <= Parameters.DATAUPSIZE)) {
                nbanalysed++;

                // mer size
                int mer = Parameters.MERSIZE;
                // RISOTTO gets the dataset index fi, the sequence count and the mer size. Its
                // output file is parsed just below, so this call has to come first.
                Risotto.runRISOTTO(fi, fasta.num_seq(), mer);

                // IUPACs
                // Reads RISOTTO's output from a path like
                // "data/risotto_output-6-50-80/<name>.output.shuffle".
                Risotto initIUPAC = new Risotto(Parameters.RISOTTODIR
                        + Parameters.filenames[fi].concat(Parameters.RISOTTOEXT), mer,
                        Parameters.RISOTTO_MINSIZE);
                initIUPAC.parse_risotto_outputs();

                // optimize each IUPAC
                double maxscore = Double.NEGATIVE_INFINITY;
                int mi = 0;
                // The Motif is built once from the first IUPAC and then reset with setIUPAC for
                // each candidate, including the first one again.
                motif = new Motif(initIUPAC.motifs[0], fasta);
                for (mi = 0; mi < initIUPAC.motifs.length; mi++) {
                    motif.setIUPAC(initIUPAC.motifs[mi]);
                    motif.greedyhillclimbing();
                    double curscore = motif.cur_score;
                    // The strict comparison keeps the earliest of equal scores. idxmaximum is
                    // 1-based, so a win by the third IUPAC stores 3.
                    if (curscore > maxscore) {
                        maxscore = curscore;
                        idxmaximum = mi + 1;
                        // The PSSM is captured when the candidate wins, because later iterations
                        // change motif.
                        pssmmaximum = new PSSM(motif.IUPAC);
                    }
                }

                // Store in statistics_array
                int idx_tmp = pssmmaximum.dim - Parameters.MINMOTIFSIZE;
                // The best motif's width picks the block: a width two above MINMOTIFSIZE lands in
                // block 2. The row is that block's next free one.
                int i_tmp = idxs_statmotif[idx_tmp];
                
                // Besides name and sequence count, only the MAXMOTIF, MAXMOTIFSCORE, parameter and
                // position cells carry computed values. MOTIF is empty, the PROB and MOTIFSCORE
                // cells hold 0.0, and DIST and FOUND hold -1.0.
                statistics[idx_tmp][i_tmp][STAT.DATASETNAME.idx()] = Parameters.filenames[fi];
                statistics[idx_tmp][i_tmp][STAT.NBSEQUENCES.idx()] =
                        Integer.toString(fasta.num_seq());
                statistics[idx_tmp][i_tmp][STAT.MOTIF.idx()] = "";
                statistics[idx_tmp][i_tmp][STAT.MOTIFSCORE.idx()] = Double.toString(0);
                statistics[idx_tmp][i_tmp][STAT.MOTIFPROB.idx()] = Double.toString(0);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIF.idx()] = pssmmaximum.toIUPACString();
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFDIST.idx()] = Double.toString(-1.0);
                // This -1.0 is the value print_statistics copies into the intensive line for this
                // dataset.
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFFOUND.idx()] = Double.toString(-1.0);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFSCORE.idx()] = Double.toString(maxscore);                
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFPROB.idx()] = Double.toString(0);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFALPHA.idx()] = Double
                        .toString(Parameters.alpha);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFALPHA2.idx()] = Double
                        .toString(Parameters.alpha2);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFALPHA3.idx()] = Double
                        .toString(Parameters.alpha3);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFBETA.idx()] = Double
                        .toString(Parameters.beta);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFQUORUM.idx()] = Double
                        .toString(Parameters.quorum);
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFFOUNDPOS.idx()] = Integer
                        .toString(idxmaximum);
                // After the loop mi equals motifs.length, so this cell holds the number of IUPACs
                // tried. With five candidates and the third one best, POS is 3 and MAXPOS is 5.
                statistics[idx_tmp][i_tmp][STAT.MAXMOTIFMAXPOS.idx()] = Integer.toString(mi);
                
                // Advanced only after the row is written, so i_tmp still names that row for
                // print_results below.
                idxs_statmotif[idx_tmp]++;

                // The loop leaves motif on the last IUPAC tried; this puts the best one back
                // before the position report, which reads Parameters.score.
                motif.setIUPAC(pssmmaximum.toIUPACByteArray());                
                // false selects the "maxfound" label and the trailing dashed separator in the
                // maxpos report.
                print_maxpositions(Parameters.filenames[fi], fasta.num_seq(), datetime, false);
                // Prints the row just stored, with nbanalysed shown as the number reported so far.
                print_results(idx_tmp, i_tmp, -1, nbanalysed);
            }
        }
        // One table dump per parameter combination, written after every dataset has been tried;
        // the elapsed-time line follows it in main.
        print_statistics(-1, nbanalysed);


    }

    /**
     * Formats the current local time as year, month, day, hour, minute and second joined by
     * hyphens. The result has only digits and hyphens, so it fits inside file names and sorts in
     * time order.
     */
    private static String getDateTime() {
        // get current date time with Date()
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date();

        return dateFormat.format(date);
    }
    
    /**
     * Makes 17 blocks, one per motif size (block i holds size i + 3), each with one row per
     * dataset. Each row has one cell per STAT constant.
     */
    private static void build_statistics_array(String[] filenames) {
        // Create stats array: one row block per motif size (index = size - 3)
        int[] sizes = new int[Parameters.MAXMOTIFSIZE - Parameters.MINMOTIFSIZE + 1];
        // Every block gets one row per dataset, because a dataset's best-motif width is unknown
        // until run finishes it, so any single block may need a row for all of them.
        Arrays.fill(sizes, filenames.length);

        statistics = new String[sizes.length][][];
        for (int i = 0; i < sizes.length; i++) {
            // Row width comes from STAT.values().length. Cells start null, which print_statistics
            // reads as an unused row.
            statistics[i] = new String[sizes[i]][STAT.values().length];
        }
    }
    
    /**
     * Writes one table per size block to statistics_writer and a single tab-separated line to
     * intensive_statistics_writer. The header shows the RISOTTO and dataset limits held in
     * Parameters.
     */
    private static void print_statistics (int nbfound, int nbanalysed) {
        try {
            StringBuilder res = new StringBuilder();
            StringBuilder intensive_header = new StringBuilder();
            StringBuilder intensive_line = new StringBuilder();

            // Numbers the datasets in the resume and header. It stays 1 until the first filled
            // row's name cell is seen, which is when the resume builder is created.
            int counter = 1;
            // The intensive line starts with the experiment number, gets one MAXMOTIFFOUND value
            // per filled row, and ends with the found and analysed counts.
            intensive_line.append(experiment).append('\t');

            // For each motif size, print
            for (int i = 0; i < statistics.length; i++) {
                // Each block gets its own heading with the motif size and settings, even when none
                // of its rows are filled.
                res.append("\n*** Statistics for motifs of size: ")
                        .append(i + Parameters.MINMOTIFSIZE);
                res.append("\n*** RISOTTO params - shuffling mer: ")
                        .append(Parameters.RISOTTO_SHUFFLING_MER);
                res.append(" min size: ").append(Parameters.RISOTTO_MINSIZE);
                res.append(" max size: ").append(Parameters.RISOTTO_MAXSIZE);
                res.append("\n*** Dataset size params - downsize: ")
                        .append(Parameters.DATADOWNSIZE);
                res.append(" upsize: ").append(Parameters.DATAUPSIZE);
                res.append("\n*** Other params - alphabet size: ").append(Parameters.ALPHABETSIZE);
                res.append(" downlimit: ").append(Parameters.DOWNLIMIT);
                res.append(" uplimit: ").append(Parameters.UPLIMIT);
                res.append(" score: ").append((Parameters.score.toString())).append("\n\n");
                res.append("DATASET\t");
                res.append("N\t");
                res.append("MOTIF\t");
                res.append("SCORE\t");
                res.append("PROB\t");
                res.append("MAX\t ");
                res.append("DIST\t ");
                res.append("FOUND\t");
                res.append("SCORE\t");
                res.append("PROB\t");
                res.append("ALPHA\t");
                res.append("ALPHA2\t");
                res.append("ALPHA3\t");
                res.append("BETA\t");
                res.append("QUORUM\t");
                res.append("POS\t");
                res.append("MAXPOS\n");

                for (int j = 0; j < statistics[i].length; j++) {
                    // The null check sits in the loop condition, so an unfilled row emits nothing,
                    // not even the newline below.
                    for (int k = 0; (k < statistics[i][j].length)
                            && (statistics[i][j][0] != null); k++) {
                        res.append(statistics[i][j][k]).append('\t');

                        // intensive statistics
                        if (experiment == 1) {
                            // new intensive line
                            if (counter == 1) {
                                // On the first filled row the builder is replaced, dropping any
                                // resume from earlier calls, and the header gets its leading
                                // column.
                                intensive_statistics[0] = new StringBuilder();
                                intensive_statistics[0].append("\n*** Resume of datasets (DS):\n\n");
                                intensive_statistics[0].append("DS\t");
                                intensive_statistics[0].append("DATASET\t");
                                intensive_statistics[0].append("NBSEQ\t");
                                intensive_statistics[0].append("MOTIF\n");

                                intensive_header.append("EXP/DS\t");
                            }

                            // dataset name
                            if (k == STAT.DATASETNAME.idx()) {
                                // The name cell comes first in each row (k is 0), so the dataset
                                // number precedes the name, sequence count and motif.
                                intensive_statistics[0].append(counter).append('\t');
                                intensive_header.append(counter).append('\t');
                                counter++;
                                intensive_statistics[0].append(statistics[i][j][k]).append('\t');                                
                            } else if (k == STAT.NBSEQUENCES.idx()) {
                                intensive_statistics[0].append(statistics[i][j][k]).append('\t');
                            } else if (k == STAT.MOTIF.idx()) {
                                // MOTIF is the last of the three cells and ends the resume line;
                                // run stores it empty, so each line ends with an empty column.
                                intensive_statistics[0].append(statistics[i][j][k]).append('\n');
                            }
                        }
                        
                        
                        // compute number of found
                        if ((k == STAT.MAXMOTIFFOUND.idx())) {
                            // One value per filled row, in block order and then row order,
                            // matching the dataset numbers in the header.
                            intensive_line.append(statistics[i][j][k]).append('\t');
                        }
                    }

                    if (statistics[i][j][0] != null) {
                        res.append('\n');
                    }
                }

                // print statistics
                Parameters.statistics_writer.write(new String(res));
                // Clearing after each block readies res for the next block; after the loop res is
                // empty, so the write that follows adds nothing.
                res.delete(0, res.length());
            }

            // print results
            Parameters.statistics_writer.write(new String(res));
            res.delete(0, res.length());

            // run passes -1 for nbfound, so with twelve analysed datasets the line reads "-1/12".
            res.append("\n*** Number of motifs found: ").append(nbfound).append("/")
                    .append(nbanalysed).append('\n');
            Parameters.statistics_writer.write(new String(res));
            Parameters.statistics_writer.flush();
            
            intensive_line.append(nbfound).append('\t').append(nbanalysed).append('\n');
            if (experiment == 1) {
                // Written before the line so the column names sit above the values; FOUND and
                // TOTAL head the two counts that end the line.
                intensive_header.append("FOUND\t").append("TOTAL\n");
                Parameters.intensive_statistics_writer.write(new String(intensive_header));
            }
            Parameters.intensive_statistics_writer.write(new String(intensive_line));
            Parameters.intensive_statistics_writer.flush();            
            
            // At this point res holds only the found/analysed line, so that line is all the
            // console shows of the tables.
            System.out.print(res);
        }

        catch (IOException e) {
            System.out.println("ERROR: Cannot write output file with resume" + " of results!");
        }
    }



    /**
     * Prints the row at block i, row j to the console only: name, sequence count, best motif and
     * score, then a prior label chosen by comparing Parameters.prior with each PRIORINFO index. A
     * prior that matches none adds no label line.
     */
    private static void print_results(int i, int j, int nbfound, int nbanalysed) {
        StringBuilder res = new StringBuilder();

        res.append("\n==> Results: ")
                .append(statistics[i][j][STAT.DATASETNAME.idx()]);
        res.append(" (").append(statistics[i][j][STAT.NBSEQUENCES.idx()]).append(" sequences")
                .append(")\n");
        res.append("\t Max Motif: ").append(statistics[i][j][STAT.MAXMOTIF.idx()])
                .append('\n');
        res.append("\t Score: ").append(statistics[i][j][STAT.MAXMOTIFSCORE.idx()]).append('\n');
        if (Parameters.prior == Parameters.PRIORINFO.DCDEDNCOMB.idx()) {
            res.append("\t Prior: CDP prior = combined DC + DE + DN " + "priors\n");
        } else if (Parameters.prior == Parameters.PRIORINFO.DCPRIOR.idx()) {
            res.append("\t Prior: DC prior\n");
        } else if (Parameters.prior == Parameters.PRIORINFO.DEPRIOR.idx()) {
            res.append("\t Prior: DE prior\n");
        } else if (Parameters.prior == Parameters.PRIORINFO.DNPRIOR.idx()) {
            res.append("\t Prior: DN prior\n");
        }

        res.append("\n--> Number of motifs reported until now: ").append(nbanalysed)
                .append('\n');
        System.out.print(res);
    }


    /**
     * Appends one motif line with its score and distance to results_writer. The heading with the
     * file name is written only when nb is 1, so numbering must start at 1 for each file.
     */
    private static void print_detailed_results (String filename, int nb, Motif motif, double score,
            double dist) {
        try {
            StringBuilder res = new StringBuilder();

            if (nb == 1) {
                res.append("\n*** Detailed Analyzes: ").append(filename).append('\n');
            }
            res.append("Motif ").append(nb).append(": ");
            res.append(motif);
            res.append("\t Score: ").append(score);
            res.append("\t Dist: ").append(dist).append('\n');
            Parameters.results_writer.write(new String(res));
        }

        catch (IOException e) {
            System.out.println("ERROR: Cannot write output file with results!");
        }
    }

    
    /**
     * Reports, for each sequence, the block where the get and getrev scores in Parameters.score
     * peak. It also reports how many sequences reach the overall best score and their mean
     * positions, all written to maxpos_writer.
     */
    private static void print_maxpositions (String fastafile, int nbseq, String datetime,
            boolean solution) {
        try {
            // structure for reporting results (normal, rev, revsize)
            // ofr each sequence, we store the max position forward (+N) and
            // backward (-N)
            int[][] pos = new int[3][nbseq];

            // for each sequence, we get the max values
            double maxmax = Double.NEGATIVE_INFINITY;
            int nbmax = 0;
            int nbmaxmax = 0;
            double[] maxfasta = new double[nbseq];
            for (int i = 0; i < nbseq; i++) {
                double max = Double.NEGATIVE_INFINITY;
                // Both scores are tested against one running max, get first. With get scores 2,5,3
                // and getrev scores 4,1,6 over three blocks, max goes 2,4,5,6 and the sequence
                // ends with pos 1, 2 and 3-2=1.
                for (int j = 0; j < Parameters.score.getnbblocks(i); j++) {
                    // max norm
                    if (Parameters.score.get(i, j) > max) {
                        pos[0][i] = j;
                        max = Math.max(max, Parameters.score.get(i, j));
                        nbmax = 0;
                    }

                    // max rev
                    if (Parameters.score.getrev(i, j) > max) {
                        pos[1][i] = j;
                        pos[2][i] = Parameters.score.getnbblocks(i) - j;
                        max = Math.max(max, Parameters.score.getrev(i, j));
                        nbmax = 0;
                    }

                    // number of maximums in one sequence
                    if ((Parameters.score.get(i, j) == max) || (Parameters.score.getrev(i, j) == max)) {
                        nbmax++;
                    }
                }

                // best overall
                maxfasta[i] = max;
                // nbmaxmax counts the sequences whose own best equals the overall best, and a new
                // higher best restarts it at 1. With no sequences, maxmax stays negative infinity
                // and the count stays 0.
                if (maxmax < max) {
                    maxmax = max;
                    nbmaxmax = 1;
                } else if (maxmax == max) {
                    nbmaxmax++;
                }
            }

            // report results
            StringBuilder res = new StringBuilder(fastafile);
            // The flag only changes the label here and whether the dashed separator closes the
            // block.
            if (solution) {
                res.append(" -- maxpos for literature solution, ");
            } else {
                res.append(" -- maxpos for maxfound solution, ");
            }
            res.append("with alphas: ").append(Parameters.alpha).append("-")
                    .append(Parameters.alpha2).append("-").append(Parameters.alpha3)
                    .append(" and quorum: ").append(Parameters.quorum).append("\n\n");
            res.append("NB\t");
            res.append("MAXPOR\t");
            res.append("MAXPOS-R\t");
            res.append("MAXPOS+R\t");
            res.append("PROB\t");
            res.append("D-R\n");
            double[] averagepos_maxmax = new double[6];
            Arrays.fill(averagepos_maxmax, 0);
            for (int i = 0; i < nbseq; i++) {
                res.append(i).append('\t');
                for (int j = 0; j < 3; j++) {
                    // Positions are summed only for sequences at the overall best, and slots 3 to
                    // 5 count them, so each count equals nbmaxmax.
                    if (maxfasta[i] == maxmax) {
                        averagepos_maxmax[j] += pos[j][i];
                        averagepos_maxmax[j + 3]++;
                    }

                    res.append(pos[j][i]).append('\t');
                }

                res.append(maxfasta[i]).append('\t');
                // "-" marks a sequence whose best equals the get score at pos[0], and "R" marks
                // any other. In the trace above, the best of 6 differs from the get score of 5, so
                // the row ends in R.
                if (maxfasta[i] == Parameters.score.get(i, pos[0][i])) {
                    res.append("-\n");
                } else {
                    res.append("R\n");
                }
            }

            res.append('\n').append("--> Nb: ").append(nbmaxmax).append('/').append(nbseq)
                    .append(" with max: ").append(maxmax).append(" in average pos: ");
            for (int i = 0; i < 3; i++) {
                // Mean block positions over the top sequences; with no sequences every count stays
                // 0 and each mean prints as NaN.
                res.append(averagepos_maxmax[i] / averagepos_maxmax[i + 3]).append(' ');
            }
            res.append("\n\n");

            if (!solution) {
                res.append("--------------------------------------------------------------" + "\n\n");
            }

            Parameters.maxpos_writer.write(new String(res));
            Parameters.maxpos_writer.flush();
        }

        catch (IOException e) {
            System.out.println("ERROR: Cannot write maxpos file!");
        }
    }

    /**
     * Converts milliseconds to minutes as a float, so 90000 ms prints as 1.5. The line and two
     * dashed rules go after the run's tables in the statistics file, and also to the console.
     */
    private static void print_elapsed_time (long time) {
        try {
            StringBuilder res = new StringBuilder();

            // elapsed time
            res.append("*** Time: ").append(time / 60000.0f).append(" minutes\n\n");
            res.append("------------------------------------------------------------------\n");
            res.append("------------------------------------------------------------------\n");
            Parameters.statistics_writer.write(new String(res));
            Parameters.statistics_writer.flush();
            System.out.println(res);
        }

        catch (IOException e) {
            System.out.println("ERROR: Cannot write output file with results/" + "resume!");
        }
    }
}
