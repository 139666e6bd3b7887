/*
 * Describes one sample-rate group: its CSV files and the channels chosen from them. It also picks
 * out a single file's channels and the overall time span, which MergeGroupCSVFiles uses to build
 * the merged file.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.utils.pairs.LongLongPair;

import java.util.ArrayList;
import java.util.List;

public class SampleGroupConfig {

    /**
     * Both start at -1 until set.
     */
    public int groupNumber = -1;
    public long dt_nS = -1L;
    public List<CSVFile> csvFiles = new ArrayList<>();

    public List<SelectedChannel> selectedChannels = new ArrayList<>();

    public List<SelectedChannel> selectedChannelsForFile(CSVFile csvFile) {
        List<SelectedChannel> fileSelectedChannels = new ArrayList<>();
        for (CSVFile file : csvFiles) {
            // Files are matched by absolute path. A file not in csvFiles yields an empty list, and
            // a path listed twice adds its channels twice.
            if (file.csvFile.getAbsolutePath().equals(csvFile.csvFile.getAbsolutePath())) {
                for (SelectedChannel selectedChannel : selectedChannels) {
                    if (selectedChannel.csvFile.getAbsolutePath().equals(csvFile.csvFile.getAbsolutePath())) {
                        fileSelectedChannels.add(selectedChannel);
                    }
                }
            }
        }
        return fileSelectedChannels;
    }

    public LongLongPair totalTimeRange_nS() {

        // The pair starts inverted so the first file sets both ends. For example, files spanning
        // 0–1000 nS and 200–1500 nS give 0–1500 nS.
        LongLongPair totalStartEnd_nS = new LongLongPair(Long.MAX_VALUE, Long.MIN_VALUE + 1);
        for (CSVFile file : csvFiles) {

            LongLongPair fileStartEnd_nS = file.startEndTimes_nS;
            if (fileStartEnd_nS.getP() < totalStartEnd_nS.getP()) {
                totalStartEnd_nS.setP(fileStartEnd_nS.getP());
            }
            if (fileStartEnd_nS.getQ() > totalStartEnd_nS.getQ()) {
                totalStartEnd_nS.setQ(fileStartEnd_nS.getQ());
            }
        }
        return totalStartEnd_nS;
    }

}
