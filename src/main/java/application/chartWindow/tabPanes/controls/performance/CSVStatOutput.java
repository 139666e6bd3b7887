/*
 * Samples performance figures from a main-chart stats holder, a timeline stats holder and a write
 * stats holder, and appends them as rows to a new CSV file. start checks the output directory,
 * creates a file with a unique time-based name, writes the header row, and then schedules a task
 * on a single-thread executor that appends and flushes one sample row at a fixed period. stop
 * cancels that task and closes the file. The scheduled future and the open writer are the state
 * these calls share, and the future being null is what marks the instance as stopped. start, stop
 * and the two row builders synchronize on the instance, which also serializes use of the
 * formatters.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVStatOutput {

    private static final Logger LOGGER = Logger.getLogger(CSVStatOutput.class.getName());

    /**
     * Live stat sources that are read again on every sample, so each row reflects their values at
     * that moment rather than a snapshot taken at start.
     */
    private final UIChartStats mainChartStats;
    private final UIChartStats timelineStats;
    private final UILongStat overallUpdateLoop;
    private final UIWriteStats writeStats;

    /**
     * One worker thread, so sample rows are built and written one after another and never
     * interleave within the file.
     */
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Gives each row only the time of day, with no date; the date appears only in the file name.
     * SimpleDateFormat is not thread-safe, and it is used only inside synchronized methods.
     */
    private final SimpleDateFormat dateFormatter;
    private final SimpleDateFormat fileNameDateFormatter;
    private final NumberFormat numberFormatter;


    /**
     * Null while stopped; start and stop test it to decide whether to act, so repeated calls of
     * either are harmless no-ops.
     */
    private ScheduledFuture<?> future;
    /**
     * Opened by each successful start and closed by stop; the scheduled task writes through
     * whatever writer is open.
     */
    private BufferedWriter writer;

    public CSVStatOutput(UIChartStats mainChartStats, UIChartStats timelineStats, UILongStat overallUpdateLoop, UIWriteStats writeStats) {
        this.mainChartStats = mainChartStats;
        this.timelineStats = timelineStats;
        this.overallUpdateLoop = overallUpdateLoop;
        this.writeStats = writeStats;

        this.numberFormatter = NumberFormat.getInstance(Locale.ROOT);
        // Three fraction digits and no grouping separators keep each value a single CSV field, so
        // 12345.6789 is written as 12345.679, not 12,345.679. The instance uses the root
        // locale, so the decimal separator is always a period whatever the default locale.
        numberFormatter.setMaximumFractionDigits(3);
        numberFormatter.setGroupingUsed(false);

        this.dateFormatter = new SimpleDateFormat("HH:mm:ss");
        // The pattern uses underscores instead of colons so the result is a valid file name. It
        // has one-second resolution, so two starts in the same second produce the same name, and
        // the second one fails at createNewFile.
        this.fileNameDateFormatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        this.executor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Returns true when sampling is running afterwards, including when it was already running, in
     * which case the arguments are ignored and no new file is made. Returns false after passing a
     * message to errorConsumer when setup fails. secondsInterval must be positive, since
     * scheduleAtFixedRate rejects a zero or negative period with IllegalArgumentException.
     */
    public synchronized boolean start(String rootDir, Consumer<String> errorConsumer, int secondsInterval) {
        if (future == null) {

            if (rootDir == null || rootDir.isEmpty()) {
                errorConsumer.accept("Output path must be set");
                return false;
            }

            File file = new File(rootDir);
            // Both checks are needed: a path that exists but names a regular file must be rejected
            // before a child file is created under it.
            if (!file.exists() || !file.isDirectory()) {
                errorConsumer.accept("Output dir does not exist or is not a directory");
                return false;
            }

            final String fileName = fileNameDateFormatter.format(new Date()) + "_QPS_performance.csv";
            final File outputFile = new File(file, fileName);
            try {
                // createNewFile returns false when the name already exists, so an earlier output
                // file is never overwritten or appended to.
                if (!outputFile.createNewFile()) {
                    errorConsumer.accept("Could not create file");
                    return false;
                }

                // The header is flushed straight away, so the file holds a valid header even if
                // stop is called before any sample is written.
                writer = new BufferedWriter(new FileWriter(outputFile));
                writer.write(getTitleRow());
                writer.flush();
            } catch (IOException ioException) {
                errorConsumer.accept("Could not create file");
                LOGGER.log(Level.SEVERE, "Could not create performance stats CSV file", ioException);
                return false;
            }

            // An initial delay of zero writes the first sample immediately, and later samples
            // follow every secondsInterval seconds. An IOException is caught inside the task so
            // that one failed write does not stop later runs; errorConsumer is then called on the
            // executor thread, not on the thread that called start.
            future = executor.scheduleAtFixedRate(() -> {
                try {
                    writer.write(getNextSampleRow());
                    writer.flush();
                } catch (IOException ioException) {
                    errorConsumer.accept("Failed to write stat row");
                    LOGGER.log(Level.SEVERE, "Failed to write to performance stats CSV file", ioException);
                }
            }, 0, secondsInterval, TimeUnit.SECONDS);
        }

        return true;
    }

    /**
     * The header holds 71 columns: the timestamp, 24 columns for mainChartStats (prefixed MC), 23
     * for timelineStats (prefixed TL) and 23 for writeStats. Names and order must match
     * getNextSampleRow one-for-one; adding a column in one method but not the other shifts every
     * later value under the wrong header. No name contains a comma, which is why no quoting is
     * done.
     */
    private synchronized String getTitleRow() {
        List<String> strings = new ArrayList<>();
        strings.add("Timestamp");

        strings.add("MC Read Requests");
        strings.add("MC Reads Completed");
        strings.add("MC Recent Live Rate processed/s");

        // Only the MC group has a window duration column, matching the single
        // windowDurationNanosProperty read in the sample row.
        strings.add("MC Last Window Duration ns");

        strings.add("MC Read Last ms");
        strings.add("MC Read Shortest ms");
        strings.add("MC Read Longest ms");
        strings.add("MC Read Recent Min ms");
        strings.add("MC Read Recent Max ms");
        strings.add("MC Read Recent Average ms");
        strings.add("MC Read Total Time ms");

        strings.add("MC Bytes Last B");
        strings.add("MC Bytes Smallest B");
        strings.add("MC Bytes Largest Max B");
        strings.add("MC Bytes Recent Min B");
        strings.add("MC Bytes Recent Max B");
        strings.add("MC Bytes Recent Average B");
        strings.add("MC Total Bytes Read B");

        strings.add("MC Read Rate Last B/s");
        strings.add("MC Read Rate Lowest B/s");
        strings.add("MC Read Rate Highest B/s");
        strings.add("MC Read Rate Recent Min B/s");
        strings.add("MC Read Rate Recent Max B/s");
        strings.add("MC Read Rate Recent Average B/s");

        strings.add("TL Read Requests");
        strings.add("TL Reads Completed");
        strings.add("TL Recent Live Rate processed/s");

        strings.add("TL Read Last ms");
        strings.add("TL Read Shortest ms");
        strings.add("TL Read Longest ms");
        strings.add("TL Read Recent Min ms");
        strings.add("TL Read Recent Max ms");
        strings.add("TL Read Recent Average ms");
        strings.add("TL Read Total Time ms");

        strings.add("TL Bytes Last B");
        strings.add("TL Bytes Smallest B");
        strings.add("TL Bytes Largest Max B");
        strings.add("TL Bytes Recent Min B");
        strings.add("TL Bytes Recent Max B");
        strings.add("TL Bytes Recent Average B");
        strings.add("TL Total Bytes Read B");

        strings.add("TL Read Rate Last B/s");
        strings.add("TL Read Rate Lowest B/s");
        strings.add("TL Read Rate Highest B/s");
        strings.add("TL Read Rate Recent Min B/s");
        strings.add("TL Read Rate Recent Max B/s");
        strings.add("TL Read Rate Recent Average B/s");

        strings.add("Writes Completed");
        strings.add("Writes Recent Rate processed/s");
        strings.add("Files Created");
        strings.add("Writes Time Last ns");
        strings.add("Writes Time Shortest ns");
        strings.add("Writes Time Longest ns");
        strings.add("Writes Time Recent Min ns");
        strings.add("Writes Time Recent Max ns");
        strings.add("Writes Time Recent Average ns");
        strings.add("Writes Time Total ns");

        strings.add("Writes Bytes Last B");
        strings.add("Writes Bytes Smallest B");
        strings.add("Writes Bytes Largest B");
        strings.add("Writes Bytes Recent Min B");
        strings.add("Writes Bytes Recent Max B");
        strings.add("Writes Bytes Recent Average B");
        strings.add("Total Bytes Written B");

        strings.add("Writes Rate Last B/s");
        strings.add("Writes Rate Lowest B/s");
        strings.add("Writes Rate Highest B/s");
        strings.add("Writes Rate Recent Min B/s");
        strings.add("Writes Rate Recent Max B/s");
        strings.add("Writes Rate Recent Average B/s");

        // Rows always end with a bare "\n", whatever the platform line separator is.
        return String.join(",", strings) + "\n";
    }

    /**
     * Builds one data row in the same column order as getTitleRow. Counts and totals go through
     * addLongStat, while averages, live rates and every byte-rate figure go through addDoubleStat.
     */
    private synchronized String getNextSampleRow() {
        List<String> strings = new ArrayList<>();
        strings.add(dateFormatter.format(new Date()));

        addLongStat(strings, mainChartStats.readRequestCountProperty().get());
        addLongStat(strings, mainChartStats.completedReadsProperty().get());
        addDoubleStat(strings, mainChartStats.completedReadRateProperty().get());

        // This column comes only from mainChartStats; the TL block below skips it, so the TL
        // columns start directly with the request counts.
        addLongStat(strings, mainChartStats.windowDurationNanosProperty().get());

        addLongStat(strings, mainChartStats.getReadStat().lastProperty().get());
        addLongStat(strings, mainChartStats.getReadStat().smallestProperty().get());
        addLongStat(strings, mainChartStats.getReadStat().largestProperty().get());
        addLongStat(strings, mainChartStats.getReadStat().recentMinProperty().get());
        addLongStat(strings, mainChartStats.getReadStat().recentMaxProperty().get());
        // The average is read as a double even though the other read-time figures are longs, so it
        // can keep up to three fraction digits.
        addDoubleStat(strings, mainChartStats.getReadStat().averageProperty().get());
        addLongStat(strings, mainChartStats.getReadStat().totalProperty().get());

        addLongStat(strings, mainChartStats.getBytesReadStat().lastProperty().get());
        addLongStat(strings, mainChartStats.getBytesReadStat().smallestProperty().get());
        addLongStat(strings, mainChartStats.getBytesReadStat().largestProperty().get());
        addLongStat(strings, mainChartStats.getBytesReadStat().recentMinProperty().get());
        addLongStat(strings, mainChartStats.getBytesReadStat().recentMaxProperty().get());
        addDoubleStat(strings, mainChartStats.getBytesReadStat().averageProperty().get());
        addLongStat(strings, mainChartStats.getBytesReadStat().totalProperty().get());

        addDoubleStat(strings, mainChartStats.getReadRateStat().lastProperty().get());
        addDoubleStat(strings, mainChartStats.getReadRateStat().smallestProperty().get());
        addDoubleStat(strings, mainChartStats.getReadRateStat().largestProperty().get());
        addDoubleStat(strings, mainChartStats.getReadRateStat().recentMinProperty().get());
        addDoubleStat(strings, mainChartStats.getReadRateStat().recentMaxProperty().get());
        addDoubleStat(strings, mainChartStats.getReadRateStat().averageProperty().get());

        addLongStat(strings, timelineStats.readRequestCountProperty().get());
        addLongStat(strings, timelineStats.completedReadsProperty().get());
        addDoubleStat(strings, timelineStats.completedReadRateProperty().get());

        addLongStat(strings, timelineStats.getReadStat().lastProperty().get());
        addLongStat(strings, timelineStats.getReadStat().smallestProperty().get());
        addLongStat(strings, timelineStats.getReadStat().largestProperty().get());
        addLongStat(strings, timelineStats.getReadStat().recentMinProperty().get());
        addLongStat(strings, timelineStats.getReadStat().recentMaxProperty().get());
        addDoubleStat(strings, timelineStats.getReadStat().averageProperty().get());
        addLongStat(strings, timelineStats.getReadStat().totalProperty().get());

        addLongStat(strings, timelineStats.getBytesReadStat().lastProperty().get());
        addLongStat(strings, timelineStats.getBytesReadStat().smallestProperty().get());
        addLongStat(strings, timelineStats.getBytesReadStat().largestProperty().get());
        addLongStat(strings, timelineStats.getBytesReadStat().recentMinProperty().get());
        addLongStat(strings, timelineStats.getBytesReadStat().recentMaxProperty().get());
        addDoubleStat(strings, timelineStats.getBytesReadStat().averageProperty().get());
        addLongStat(strings, timelineStats.getBytesReadStat().totalProperty().get());

        addDoubleStat(strings, timelineStats.getReadRateStat().lastProperty().get());
        addDoubleStat(strings, timelineStats.getReadRateStat().smallestProperty().get());
        addDoubleStat(strings, timelineStats.getReadRateStat().largestProperty().get());
        addDoubleStat(strings, timelineStats.getReadRateStat().recentMinProperty().get());
        addDoubleStat(strings, timelineStats.getReadRateStat().recentMaxProperty().get());
        addDoubleStat(strings, timelineStats.getReadRateStat().averageProperty().get());

        // The writes block starts with counts and files created, not request counts, which matches
        // the header order beginning at "Writes Completed".
        addLongStat(strings, writeStats.completedWritesProperty().get());
        addDoubleStat(strings, writeStats.completedWriteRateProperty().get());
        addLongStat(strings, writeStats.filesCreatedProperty().get());

        addLongStat(strings, writeStats.getWriteNanoTimeStat().lastProperty().get());
        addLongStat(strings, writeStats.getWriteNanoTimeStat().smallestProperty().get());
        addLongStat(strings, writeStats.getWriteNanoTimeStat().largestProperty().get());
        addLongStat(strings, writeStats.getWriteNanoTimeStat().recentMinProperty().get());
        addLongStat(strings, writeStats.getWriteNanoTimeStat().recentMaxProperty().get());
        addDoubleStat(strings, writeStats.getWriteNanoTimeStat().averageProperty().get());
        addLongStat(strings, writeStats.getWriteNanoTimeStat().totalProperty().get());

        addLongStat(strings, writeStats.getBytesWrittenStat().lastProperty().get());
        addLongStat(strings, writeStats.getBytesWrittenStat().smallestProperty().get());
        addLongStat(strings, writeStats.getBytesWrittenStat().largestProperty().get());
        addLongStat(strings, writeStats.getBytesWrittenStat().recentMinProperty().get());
        addLongStat(strings, writeStats.getBytesWrittenStat().recentMaxProperty().get());
        addDoubleStat(strings, writeStats.getBytesWrittenStat().averageProperty().get());
        addLongStat(strings, writeStats.getBytesWrittenStat().totalProperty().get());

        addDoubleStat(strings, writeStats.getWriteRateStat().lastProperty().get());
        addDoubleStat(strings, writeStats.getWriteRateStat().smallestProperty().get());
        addDoubleStat(strings, writeStats.getWriteRateStat().largestProperty().get());
        addDoubleStat(strings, writeStats.getWriteRateStat().recentMinProperty().get());
        addDoubleStat(strings, writeStats.getWriteRateStat().recentMaxProperty().get());
        addDoubleStat(strings, writeStats.getWriteRateStat().averageProperty().get());

        return String.join(",", strings) + "\n";
    }

    /**
     * A value equal to Double.MAX_VALUE is written as "0" rather than as a huge number; any other
     * value goes through the shared formatter, so 1234.56789 becomes "1234.568" and 2.0 becomes
     * "2".
     */
    private void addDoubleStat(List<String> strings, double d) {
        if (d == Double.MAX_VALUE) {
            strings.add("0");
        } else {
            strings.add(numberFormatter.format(d));
        }
    }

    /**
     * Follows the same rule as addDoubleStat for Long.MAX_VALUE. Other longs print with no
     * fraction and no grouping, so 1500000 is written as "1500000".
     */
    private void addLongStat(List<String> strings, long d) {
        if (d == Long.MAX_VALUE) {
            strings.add("0");
        } else {
            strings.add(numberFormatter.format(d));
        }
    }

    /**
     * Does nothing when sampling is not running. cancel(false) does not interrupt a row write that
     * is already in progress; it only stops future runs.
     */
    public synchronized void stop(Consumer<String> errorConsumer) {
        if (future != null) {
            future.cancel(false);
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ioexception) {
                    errorConsumer.accept("Failed to close stat file");
                    LOGGER.log(Level.SEVERE, "Failed to close performance stats CSV file", ioexception);
                }
            }
            // Runs whether or not closing succeeded, so the instance always returns to the stopped
            // state, and the next start creates a fresh file with a new writer.
            future = null;
        }
    }
}
