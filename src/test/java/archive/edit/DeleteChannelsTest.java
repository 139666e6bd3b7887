/*
 * Writes a four-channel recording's metadata and data files by hand, picks two channels in a
 * ChannelSelector by group and channel with empty units, and saves them with
 * StartUpFile.saveChannelsToDelete. It then runs StartUpFile.load as the restart does. Afterwards
 * it reads data000.dat again and compares the remaining channel order, the renumbered file names
 * and the bytes of the surviving files with copies taken before the deletion.
 */
package archive.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import com.elsano.qc.utils.triples.GrpChUnit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.javafx.controls.ChannelSelector;

import archive.StartUpFile;

/**
 * Edit Recording > Delete Channels: the channels chosen in the dialog's selector (which shows no
 * units) are written to startUp.properties, and the restart's load of that file takes them out of
 * the recording while the other channels keep their data.
 */
class DeleteChannelsTest {

	/**
	 * A fresh directory for each test, used directly as the recording directory.
	 */
	@TempDir
	Path recDir;

	@BeforeAll
	static void startFx() {
		// Platform.startup throws IllegalStateException when the toolkit is already running in
		// this JVM, and the catch lets the test go on in that case.
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
	}

	@Test
	void chosenChannelsAreGoneAfterTheRestartAndTheRestReadBackUnchanged() throws IOException {
		// Group names and channel names each repeat across rows, so a selection has to match on
		// both of them to reach the right row.
		String[][] channels = { { "Voltage", "5V", "mV" }, { "Voltage", "12V", "mV" }, { "Current", "5V", "uA" }, { "Current", "12V", "uA" } };
		RecordingMetaData rmd = new RecordingMetaData(recDir.resolve("data000.dat").toFile());
		rmd.channelRecords = new ArrayList<>();
		rmd.fileNames = new ArrayList<>();
		List<ChannelInfoRecord> recorded = new ArrayList<>();
		Files.createDirectories(recDir.resolve("data000"));
		for (int i = 0; i < channels.length; i++) {
			String fileName = String.format("data000_%03d_000000000", i);
			rmd.channelRecords.add(new ChannelRecord(i, channels[i][0], channels[i][1], channels[i][2], "true", "1000", "int", "DENSE"));
			rmd.fileNames.add(fileName);
			// Each file's 8 bytes differ by channel index, so a surviving file can still be
			// identified after it has been renamed.
			Files.write(recDir.resolve("data000").resolve(fileName), new byte[] { 0, 0, 0, (byte) (i + 1), 0, 0, 1, (byte) i });
			ChannelInfoRecord cir = new ChannelInfoRecord();
			cir.setGroup(channels[i][0]);
			cir.setChannel(channels[i][1]);
			cir.setUnits(channels[i][2]);
			recorded.add(cir);
		}
		// These counts are set by hand because the metadata is built up rather than read: two
		// records, numbered 0 and 1.
		rmd.numChannelDescriptors = channels.length;
		rmd.numberRecords = 2;
		rmd.lastRecordNumber = 1;
		assertTrue(rmd.write());
		// Copies of channels 0 and 3, the two that are expected to survive the deletion.
		byte[] voltage5V = Files.readAllBytes(recDir.resolve("data000").resolve("data000_000_000000000"));
		byte[] current12V = Files.readAllBytes(recDir.resolve("data000").resolve("data000_003_000000000"));

		// the dialog's selector lists "(channel, group)" without units
		ChannelSelector selector = new ChannelSelector(recorded, false, false, 380, 450);
		// The units are left empty, as the dialog's selector gives them.
		selector.addSelectedChannel(new GrpChUnit("Voltage", "12V", ""));
		selector.addSelectedChannel(new GrpChUnit("Current", "5V", ""));
		assertTrue(new StartUpFile(recDir.toFile()).saveChannelsToDelete(selector.selectedChannelInfoRecords()));

		// A new StartUpFile instance, so load works only from what saveChannelsToDelete wrote to
		// disk.
		assertTrue(new StartUpFile(recDir.toFile()).load());

		RecordingMetaData after = new RecordingMetaData(recDir.resolve("data000.dat").toFile());
		assertTrue(after.read());
		assertEquals(List.of("Voltage:5V", "Current:12V"),
				after.channelRecords.stream().map(record -> record.getGroup() + ":" + record.getChannel()).toList());
		// The survivors are renumbered, so Current:12V's file moves from index 003 to 001.
		assertEquals(List.of("data000_000_000000000", "data000_001_000000000"), after.fileNames);
		assertArrayEquals(voltage5V, Files.readAllBytes(recDir.resolve("data000").resolve(after.fileNames.get(0))));
		assertArrayEquals(current12V, Files.readAllBytes(recDir.resolve("data000").resolve(after.fileNames.get(1))));
		// load removes startUp.properties once it has finished, so a later start does not delete
		// the channels again.
		assertFalse(new File(recDir.toFile(), "startUp.properties").exists());
	}
}
