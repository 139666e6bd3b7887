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

import valdeTor.ValdeTor;

/**
 * Two custom channels added to an opened recording (as File > Import > Custom and $stream channel
 * add do), with values logged at their times, read back from the recording without a reopen as
 * those values at their times, interpolated between them.
 */
@ExtendWith(QisFixture.class)
class CustomChannelsOfARecordingTest {

    @TempDir
    Path dir;

    @Test
    void twoCustomChannelsReadBackTheirValuesAtTheirTimes() throws Exception {
        ProgramWindow.chart();   // the program's window, which the data files register with
        StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV\n");
        for (int i = 0; i < 20; i++) {
            csv.append(i).append(',').append(5000 + i).append('\n');
        }
        File csvFile = dir.resolve("in.csv").toFile();
        Files.writeString(csvFile.toPath(), csv);
        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "rec");
        assertTrue(csvConfig.build() && new CSVToRecording(csvConfig).generateRecording());

        // opened as File > Open does, which takes the data format of the recording
        DataFormatVersion appDataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
        DataStorage.getInstance().setDataFormatVersion(new DataFormatVersion());
        try {
            assertTrue(ValdeTor.validateDataStorageVersion(dir.resolve("rec").resolve("rec.qps").toFile()));
            StreamSource source = new StreamSource(new DeviceChannels(), dir.resolve("rec").toString());
            assertTrue(source.createSparseChannel("Tamb", "temperature", "C", "no"));
            assertTrue(source.createSparseChannel("Hum", "humidity", "pct", "no"));
            ChannelInfoRecord tamb = source.getDeviceChannels().getByGroupAndName("temperature", "Tamb");
            ChannelInfoRecord hum = source.getDeviceChannels().getByGroupAndName("humidity", "Hum");
            for (double[] row : new double[][] { {2, 21, 40}, {5, 22, 41}, {12, 25, 43} }) {
                assertTrue(source.logValueAt_nS(tamb, (long) row[0] * 1_000_000, row[1]));
                assertTrue(source.logValueAt_nS(hum, (long) row[0] * 1_000_000, row[2]));
            }
            source.getRwFileSource().flush();

            // records 0 to 19 of both channels, read as the CSV export reads them
            DeviceChannels channels = new DeviceChannels();
            channels.addAll(List.of(tamb, hum));
            LinkedBlockingQueue<GroupedSourceDataBufferLists> replies = new LinkedBlockingQueue<>();
            ReadRequestBlock read = new ReadRequestBlock(replies, 20, 1.0, channels, 0, 19,
                    BufferDataStats.makeArrayBufferDataStatsFull(2), -1, -1, null);
            source.getRwFileSource().readData(read, null, partial -> { });
            List<SourceDataBuffer> buffers = replies.poll(10, TimeUnit.SECONDS).get(tamb.getSortedGroupId()).bufferList;
            assertEquals(2, buffers.size());
            // at records 2, 3, 5, 6, 12 and 13 (2 ms ... 13 ms)
            assertArrayEquals(new double[] {21, 21 + 1 / 3.0, 22, 22 + 3 / 7.0, 25, 25}, values(buffers.get(0)), 1e-9);
            assertArrayEquals(new double[] {40, 40 + 1 / 3.0, 41, 41 + 2 / 7.0, 43, 43}, values(buffers.get(1)), 1e-9);
        } finally {
            DataStorage.getInstance().setDataFormatVersion(appDataFormatVersion);
        }
    }

    private static double[] values(SourceDataBuffer buffer) {
        return java.util.stream.IntStream.of(2, 3, 5, 6, 12, 13)
                .mapToDouble(record -> buffer.getValueAsDouble(record - (int) buffer.getStartRecNumber())).toArray();
    }
}
