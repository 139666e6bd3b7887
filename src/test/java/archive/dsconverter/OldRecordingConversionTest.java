/*
 * Builds a recording in the old on-disk layout inside a JUnit temporary directory and checks three
 * paths over it: conversion in place through Archive.checkAndConvertOldRecording, batch conversion
 * into a second directory through BatchDataStorageConverter, and a sparse conversion after a
 * custom channel directory has been added. Each test starts from oldRecording, so each one works
 * on the same two-channel, ROWS-record fixture. The results are read back through
 * RecordingMetaData, the dsVersion line of the .qps file and ArchiveValidation.
 */
package archive.dsconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileIndex.ChannelDataFile;
import FileIndex.IdxFileWriter;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import dataSource.DataStorage;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import archive.ArchiveValidation;
import archive.Archive;
import archive.dsconverter.batchconverter.BatchDataStorageConverter;
import archive.dsconverter.batchconverter.BatchRecsProgressBarTask;
import archive.dsconverter.sparseconverter.ArchiveSparseConverter;

/**
 * A recording in the first data storage format (data000.idx, dense double files, a .qps file
 * without a dsVersion line) is converted when opened by its directory, and the batch converter
 * turns it into a recording that passes validation, also when a constant channel is stored sparse.
 * Custom channels in the old layout are converted in place, and channels added later join them.
 */
class OldRecordingConversionTest {

    /**
     * Sets both the number of doubles written to each channel file and the record range given to
     * the index writer, so the record count asserted after conversion is this same value.
     */
    private static final int ROWS = 200;

    /**
     * JUnit makes a fresh directory for each test, so recordings named "old" in different tests do
     * not collide.
     */
    @TempDir
    Path dir;

    /**
     * Writes the data000 directory with one file of ROWS doubles per channel, then the data000.idx
     * index and a .qps file with no dsVersion line, and returns the recording directory.
     */
    private File oldRecording(String name) throws IOException {
        File recDir = dir.resolve(name).toFile();
        File dataDir = new File(recDir, "data000");
        // mkdirs also creates recDir, and the assert stops the test if the directory could not be
        // made.
        assertTrue(dataDir.mkdirs());
        List<ChannelDataFile> channels = List.of(new ChannelDataFile("data000_000_000000000", "L1", "current", "mA"),
                new ChannelDataFile("data000_001_000000000", "L1", "voltage", "mV"));
        for (int ch = 0; ch < channels.size(); ch++) {
            ByteBuffer values = ByteBuffer.allocate(8 * ROWS);
            for (int i = 0; i < ROWS; i++) {
                // Channel 0 ramps through 0, 3, 6 and so on up to 597, while channel 1 holds 3300
                // on every row. Each putDouble adds 8 bytes, so each file is 8 * ROWS = 1600 bytes
                // and fills the buffer exactly.
                values.putDouble(ch == 0 ? 3 * i : 3300);
            }
            Files.write(new File(dataDir, channels.get(ch).fileName).toPath(), values.array());
        }
        // write() reports success as a boolean, so a failed index write stops the test here rather
        // than showing up later as a failed read.
        assertTrue(new IdxFileWriter(new File(recDir, "data000.idx").getPath(), channels, 1, 0, 7, 100, 0, ROWS, false).write());
        Files.writeString(new File(recDir, name + ".qps").toPath(), "Started: 2019 05 01 10:00:00\nDevice: QTL1999-02-001\nState: PERSIST\n");
        return recDir;
    }

    @Test
    void oldRecordingOpenedByItsDirectoryIsConverted() throws IOException {
        File recDir = oldRecording("old");

        // Converts in place, so the checks below read the same directory.
        Archive.checkAndConvertOldRecording(recDir);

        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, "data000.dat"));
        assertTrue(rmd.read(), rmd.errorMsg);
        assertEquals(ROWS, rmd.numberRecords);
        // The dsVersion line written by the conversion must carry the storage version of the
        // running DataStorage.
        assertEquals(DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion(),
                QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(QPSFile.qpsFile(recDir))));
    }

    @Test
    void batchConvertedOldRecordingPassesValidation() throws IOException {
        File dstDir = dir.resolve("converted").toFile();
        assertTrue(dstDir.mkdir());
        BatchDataStorageConverter converter = new BatchDataStorageConverter(List.of(oldRecording("old")), dstDir,
                new BatchRecsProgressBarTask(null, true));

        assertTrue(converter.convert());

        // The converted copy keeps the source directory's name under dstDir.
        File dstRecDir = new File(dstDir, "old");
        RecordingMetaData rmd = new RecordingMetaData(new File(dstRecDir, "data000.dat"));
        assertTrue(rmd.read(), rmd.errorMsg);
        // data000_001 is the channel that holds 3300 on every row, and the converter is expected
        // to store it sparse.
        assertEquals("SPARSE", rmd.dataFileNameToChannelRecord("data000_001_000000000").getStorageType());
        assertTrue(new ArchiveValidation(dstRecDir.getPath()).validate());
    }

    @Test
    void convertedCustomChannelsKeepTheirGroupForLaterChannels() throws IOException {
        File recDir = oldRecording("old");
        // Converts first, so the old channels are in the current layout before data001 is added
        // beside them.
        Archive.checkAndConvertOldRecording(recDir);
        File dataDir = new File(recDir, "data001");
        assertTrue(dataDir.mkdir());
        Files.writeString(new File(dataDir, "data001_000.hdr").toPath(), "20000000,Temp,Temp,C,Custom,2,false\n");
        // 48 bytes in all: two zero longs making 16 bytes, then two (long, double) pairs, (0,
        // 20.0) and (50, 25.0), of 16 bytes each.
        ByteBuffer pairs = ByteBuffer.allocate(16 + 2 * 16).putLong(0).putLong(0);
        pairs.putLong(0).putDouble(20.0).putLong(50).putDouble(25.0);
        Files.write(new File(dataDir, "data001_000_000000000").toPath(), pairs.array());

        assertTrue(new ArchiveSparseConverter(recDir).convert());

        // 32 bytes is the size of the two 16-byte pairs alone, which is 16 fewer than the 48 bytes
        // written.
        assertEquals(32, new File(dataDir, "data001_000_000000000").length());
        assertEquals(1, DataStorage.getInstance().sparseDataGroupId(recDir));
    }
}
