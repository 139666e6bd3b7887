package application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import csvUtils.importer.recording.csvfile.CSVConfig;
import csvUtils.importer.recording.csvfile.CSVToRecording;

import dataSource.BufferDataStats;
import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;
import dataSource.buffers.SourceDataBuffer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import testsupport.QisFixture;

import archive.Archive;

/**
 * Two custom channels added to an opened recording (as File > Import > Custom and $stream channel
 * add do), with values logged at their times, read back from the recording without a reopen as
 * those values at their times, interpolated between them; imported by command into the recording
 * shown, they are drawn without a reopen.
 */
@ExtendWith(QisFixture.class)
class CustomChannelsOfARecordingTest {

    @TempDir
    Path dir;

    /** A recording of 5V voltage 5000+i mV at record i, i ms. */
    private void recording(String name, int records) throws Exception {
        // Column 0 is the time in ms and column 1 the value, so record i sits at i ms. For
        // example, i = 3 writes "3,5003".
        StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV\n");
        for (int i = 0; i < records; i++) {
            csv.append(i).append(',').append(5000 + i).append('\n');
        }
        File csvFile = dir.resolve(name + ".csv").toFile();
        Files.writeString(csvFile.toPath(), csv);
        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), name);
        // Both steps must succeed. The && skips generating the recording when the config fails to
        // build.
        assertTrue(csvConfig.build() && new CSVToRecording(csvConfig).generateRecording());
    }

    @Test
    void twoCustomChannelsReadBackTheirValuesAtTheirTimes() throws Exception {
        ProgramWindow.chart();   // the program's window, which the data files register with
        recording("rec", 20);

        // opened as File > Open does, which takes the data format of the recording
        DataFormatVersion appDataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
        // A fresh format is set for the open. The finally block puts the program's own format
        // back, so later tests in the run are not left with this recording's format.
        DataStorage.getInstance().setDataFormatVersion(new DataFormatVersion());
        try {
            assertTrue(Archive.validateDataStorageVersion(dir.resolve("rec").resolve("rec.qps").toFile()));
            StreamSource source = new StreamSource(new DeviceChannels(), dir.resolve("rec").toString());
            assertTrue(source.createSparseChannel("Tamb", "temperature", "C", "no"));
            assertTrue(source.createSparseChannel("Hum", "humidity", "pct", "no"));
            // The handles are looked up by group and name, the same pair the channels were created
            // with above.
            ChannelInfoRecord tamb = source.getDeviceChannels().getByGroupAndName("temperature", "Tamb");
            ChannelInfoRecord hum = source.getDeviceChannels().getByGroupAndName("humidity", "Hum");
            for (double[] row : new double[][] { {2, 21, 40}, {5, 22, 41}, {12, 25, 43} }) {
                // The cast binds before the multiply, so 2.0 becomes 2 * 1_000_000 = 2_000_000 ns.
                // That is 2 ms, which is record 2 at 1 ms per record.
                assertTrue(source.logValueAt_nS(tamb, (long) row[0] * 1_000_000, row[1]));
                assertTrue(source.logValueAt_nS(hum, (long) row[0] * 1_000_000, row[2]));
            }
            // read before the index is written, as a view of the recording reads them (the export, the chart)

            // records 0 to 19 of both channels, read as the CSV export reads them
            DeviceChannels channels = new DeviceChannels();
            channels.addAll(List.of(tamb, hum));
            // The read answers on this queue, not by return value.
            LinkedBlockingQueue<GroupedSourceDataBufferLists> replies = new LinkedBlockingQueue<>();
            ReadRequestBlock read = new ReadRequestBlock(replies, 20, 1.0, channels, 0, 19,
                    BufferDataStats.makeArrayBufferDataStatsFull(2), -1, -1, null);
            source.getRwFileSource().readData(read, null, partial -> { });
            // If no reply comes within 10 s, poll returns null and the test fails on the
            // dereference rather than hanging.
            List<SourceDataBuffer> buffers = replies.poll(10, TimeUnit.SECONDS).get(tamb.getSortedGroupId()).bufferList;
            // Both channels come back in Tamb's group, in the order they were added to channels:
            // index 0 is Tamb and index 1 is Hum.
            assertEquals(2, buffers.size());
            // at records 2, 3, 5, 6, 12 and 13 (2 ms ... 13 ms)
            assertArrayEquals(new double[] {21, 21 + 1 / 3.0, 22, 22 + 3 / 7.0, 25, 25}, values(buffers.get(0)), 1e-9);
            // Hum uses the same fractions. Record 3 gives 40 + 1/3. Record 6 gives 41 + (1/7)·2 =
            // 41 + 2/7. Record 13 holds 43.
            assertArrayEquals(new double[] {40, 40 + 1 / 3.0, 41, 41 + 2 / 7.0, 43, 43}, values(buffers.get(1)), 1e-9);
        } finally {
            DataStorage.getInstance().setDataFormatVersion(appDataFormatVersion);
        }
    }

    @Test
    void customChannelsImportedByCommandAreDrawnWithoutAReopen() throws Exception {
        ProgramWindow.chart();
        recording("drawn", ProgramWindow.RECORDS);
        ChartWindowController chart = ProgramWindow.show(dir.resolve("drawn").resolve("drawn.qps"));
        File custom = dir.resolve("custom.csv").toFile();
        // The times are in ns: 2000000 is 2 ms. Each header names a channel as "name group unit",
        // matching the two channel-add commands.
        Files.writeString(custom.toPath(), "Time nS,Tamb temperature C,Hum humidity pct\n2000000,21,40\n5000000,22,41\n12000000,25,43\n");

        try {
            // The axis count is taken before the adds, so the wait below looks for exactly two
            // more axes.
            int axes = chart.getMainChart2dCanvas().visibleAxisCountProperty().get();
            assertEquals("OK", QisFixture.command("$stream channel add Tamb temperature C no").getFirst());
            assertEquals("OK", QisFixture.command("$stream channel add Hum humidity pct no").getFirst());
            // the chart has drawn the new channels' axes and read them, with no data yet
            ProgramWindow.waitFor(() -> chart.getMainChart2dCanvas().visibleAxisCountProperty().get() == axes + 2);
            Thread.sleep(2000);
            assertEquals("OK", QisFixture.command("$stream import file=" + custom).getFirst());

            // the view (after 12 ms) shows each channel's last value
            ProgramWindow.waitFor(() -> last(drawn(chart, "Tamb")) == 25 && last(drawn(chart, "Hum")) == 43);
        } finally {
            ProgramWindow.chart();   // the known recording again, closing this one before its folder goes
        }
    }

    /** The channel's buffer of the chart's last read. */
    private static SourceDataBuffer drawn(ChartWindowController chart, String channel) {
        GroupedSourceDataBufferLists read = chart.getMainChart2dCanvas().mainView.getDataBufferList();
        // If no read has happened yet, read is null and no buffer is found.
        for (int group = 0; read != null && group < read.size(); group++) {
            // A group with no reply is skipped rather than dereferenced.
            for (SourceDataBuffer buffer : read.get(group) == null ? List.<SourceDataBuffer>of() : read.get(group).bufferList) {
                if (buffer.getChanelDefinition() != null && channel.equals(buffer.getChanelDefinition().getName())) {
                    return buffer;
                }
            }
        }
        // Null means the chart has not read this channel yet.
        return null;
    }

    private static double last(SourceDataBuffer buffer) {
        // NaN stands for no data. It never equals 25 or 43, so the wait keeps polling until real
        // values arrive.
        return buffer != null && buffer.hasData() && buffer.getValidDataElementLen() > 0 ? buffer.getValueAsDouble(buffer.getValidDataElementLen() - 1) : Double.NaN;
    }

    private static double[] values(SourceDataBuffer buffer) {
        // The offset turns a record number into an index in the buffer. A buffer starting at
        // record 2 reads record 5 at index 3.
        return java.util.stream.IntStream.of(2, 3, 5, 6, 12, 13)
                .mapToDouble(record -> buffer.getValueAsDouble(record - (int) buffer.getStartRecNumber())).toArray();
    }
}
