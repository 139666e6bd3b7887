package dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.LoopStreamInFile;
import FileIO.LoopStreamOutFile;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loop recording keeps the last window of records: the reader of the recording reads them from the
 * window start (where the index puts the first record), an index recorded before loop recording
 * was on is left as it is, and saving writes the window in the type the saved recording gives.
 */
class LoopRecordingManagerTest {

	private static final String FILE = "data000_000_000000000";

	@TempDir
	Path dir;

	/**
	 * This is a process-wide instance, so every setting made here outlives the test unless it is
	 * reset after each one.
	 */
	private final LoopRecordingManager manager = LoopRecordingManager.getInstance();

	@AfterEach
	void loopRecordingOff() {
		// Turns loop recording off again and drops the chart window, so other tests see the
		// default state.
		manager.setEnabled(false);
		manager.initialiseChartWindowController(null);
	}

	@Test
	void keepsTheLastWindowForReadersAndSavesIt() throws IOException {
		// a 3 mS window at 1 mS per record keeps 3 int records
		manager.setTimeUnit("mS");
		manager.setTimeWindow(3);
		manager.setEnabled(true);
		ChannelInfoRecord cir = new ChannelInfoRecord();
		cir.setChannelDataType(ChannelDataType.makeInt());
		String liveDir = dir.resolve("live") + File.separator;
		Files.createDirectories(dir.resolve("live"));

		LoopStreamOutFile out = new LoopStreamOutFile(cir, liveDir, "data000", 0, 0, 1_000_000);
		// the files' channels as open() makes them, without the chart window it registers them with
		try (RandomAccessFile file = new RandomAccessFile(liveDir + FILE, "rw"); RandomAccessFile readFile = new RandomAccessFile(liveDir + FILE, "r")) {
			out.getFileCircularBuffer().setFileChannel(file.getChannel());
			// Five int records, 10 to 14, take 20 bytes. The 3-record window keeps only 12, 13 and
			// 14.
			ByteBuffer values = ByteBuffer.allocate(5 * 4);
			for (int i = 10; i < 15; i++) {
				values.putInt(i);
			}
			out.write(values.flip());

			LoopStreamInFile in = new LoopStreamInFile(cir, liveDir, FILE, 1_000_000);
			in.getFileCircularBuffer().setFileChannel(readFile.getChannel());
			// Position 0 means the window start, not the first record ever written, so the read
			// begins at 12.
			in.position(0);
			ByteBuffer read = ByteBuffer.allocate(3 * 4);
			// 12 bytes is three ints, the whole window.
			assertEquals(12, in.read(read));
			assertEquals(List.of(12, 13, 14), List.of(read.getInt(0), read.getInt(4), read.getInt(8)));

			RecordingMetaData looped = index(dir.resolve("live"), "int");
			// The index says 5 records (0 to 4) and the window holds 3, so the first kept record
			// is 5 - 3 = 2.
			assertEquals(2, manager.datasetStartRecordNumber(looped));
			assertEquals(3, manager.numberRecords(looped));
			RecordingMetaData earlier = new RecordingMetaData(dir.resolve("earlier").resolve("data001.dat").toFile());
			// An index recorded while loop recording was off gets -1 and is left as it is.
			assertEquals(-1, manager.datasetStartRecordNumber(earlier));

			// the saved copy stores the channel as short; its data file is replaced by the window
			Path saved = dir.resolve("saved");
			Files.createDirectories(saved.resolve("data000"));
			// 40 bytes of zeros that save() must replace with the window.
			Files.write(saved.resolve("data000").resolve(FILE), new byte[40]);
			assertTrue(index(saved, "short").write());
			manager.save(saved.toFile());
		}
		// Read after the try block has closed both files.
		ByteBuffer savedValues = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("saved").resolve("data000").resolve(FILE)));
		// Three records stored as short take 3 * 2 = 6 bytes, because the saved index declares the
		// channel short, not int.
		assertEquals(6, savedValues.capacity());
		assertEquals(List.of((short) 12, (short) 13, (short) 14), List.of(savedValues.getShort(), savedValues.getShort(), savedValues.getShort()));
		RecordingMetaData savedIndex = new RecordingMetaData(dir.resolve("saved").resolve("data000.dat").toFile());
		assertTrue(savedIndex.read());
		assertEquals(3, savedIndex.numberRecords);
		assertEquals(2, savedIndex.firstRecordNumber);
	}

	private static RecordingMetaData index(Path recDir, String dataType) {
		RecordingMetaData rmd = new RecordingMetaData(recDir.resolve("data000.dat").toFile());
		rmd.channelRecords = new ArrayList<>(List.of(new ChannelRecord(0, "Current", "5V", "uA", "true", "14", dataType, "DENSE")));
		rmd.fileNames = new ArrayList<>(List.of(FILE));
		rmd.numChannelDescriptors = 1;
		rmd.numberRecords = 5;
		rmd.lastRecordNumber = 4;
		return rmd;
	}
}
