/*
 * Drives the program through the automation command lines a script would send, each answered by
 * QisFixture.command as reply lines that end with the ">" prompt. Each test gets a recording in
 * one of two ways: it records one through the module named by MODULE, or it converts a CSV file it
 * writes into the temporary folder. It then works on that recording with open, read, export,
 * stats, annotation, custom-channel and chart commands. After every test, leaveNothingOpen stops
 * any stream, disconnects the module and closes the chart windows, so the next test starts with
 * the stream state "Stopped". The await helper polls a command until its reply is the one wanted,
 * because loading, exporting and stopping finish after the command has already answered.
 */
package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appBase.AppVersion;

import application.Globals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import testsupport.QisFixture;

/**
 * The automation jobs, typed as a script sends them to the command port: recordings made from the
 * stand-in module or converted from a CSV file the test writes, then read, exported, summed up,
 * annotated, extended and pictured through the commands.
 */
@ExtendWith(QisFixture.class)
class AutomationCommandsTest {

	/**
	 * Used both as the device of "$module connect" and as the prefix of lines that are passed on
	 * to the instrument server.
	 */
	private static final String MODULE = "TCP::QTL2843-01-001";
	/**
	 * Rows in the converted CSV; an export of that recording therefore has ROWS + 1 lines,
	 * counting the header.
	 */
	private static final int ROWS = 50;

	@TempDir
	Path dir;

	/**
	 * The stream must be stopped and seen as "Stopped" before the module is disconnected.
	 */
	@AfterEach
	void leaveNothingOpen() throws Exception {
		// Only a stream that is still running is stopped, so a test that left nothing open costs
		// no extra wait.
		if (!QisFixture.command("$stream state").get(0).equals("Stopped")) {
			QisFixture.command("$stream stop");
			await("$stream state", reply -> reply.get(0).equals("Stopped"));
		}
		QisFixture.command("$module disconnect");
		// the chart window keeps its recording's folder until another source replaces it
		CompletableFuture<Void> closed = new CompletableFuture<>();
		// closeWindows runs on the JavaFX application thread; the future lets the test thread wait
		// for it, and the finally block completes the future even if closeWindows throws.
		Platform.runLater(() -> {
			try {
				Globals.qpsMainController.closeWindows();
			} finally {
				closed.complete(null);
			}
		});
		// Waits 30 s at most; past that, a TimeoutException fails the teardown.
		closed.get(30, TimeUnit.SECONDS);
	}

	private static List<String> command(String line) {
		return QisFixture.command(line);
	}

	/** Repeats a command until its reply is the awaited one; 20 s at most. */
	private static void await(String line, Predicate<List<String>> done) throws InterruptedException {
		// Up to 100 tries with 200 ms sleeps, which gives the 20 s; the loop ends early once the
		// predicate holds.
		for (int i = 0; i < 100 && !done.test(command(line)); i++) {
			Thread.sleep(200);
		}
		// Checked once more after the loop, so a timeout fails with the command line as its
		// message.
		assertTrue(done.test(command(line)), line);
	}

	/** Opens a recording by command and waits until it is loaded and can be read. */
	private static void open(Path qps) throws InterruptedException {
		// Loading finishes after the "OK", so reads are polled until they stop failing.
		assertEquals(List.of("OK", ">"), command("$open recording qpsFile=" + qps));
		await("$stream read 0mS 2mS", reply -> !reply.get(0).startsWith("Fail"));
	}

	/** Row i of the CSV: the 5V rail at 5000 + i mV drawing 3 * i uA, one row a millisecond. */
	private Path convertedRecording() throws Exception {
		// One 5V channel appears in two groups, Voltage in mV and Current in uA; for example row 7
		// is "7,5007,21".
		StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV,5V Current uA\n");
		for (int i = 0; i < ROWS; i++) {
			csv.append(i).append(',').append(5000 + i).append(',').append(3 * i).append('\n');
		}
		Files.writeString(dir.resolve("in.csv"), csv);
		// The recording gets a folder of its own inside the temporary directory.
		Path qps = dir.resolve("conv").resolve("conv.qps");
		assertEquals(List.of("OK", ">"), command("$convert csv from=" + dir.resolve("in.csv") + " to=" + qps));
		return qps;
	}

	private static void record(Path recording, int seconds) {
		assertEquals(List.of("OK", ">"), command("$module connect device=" + MODULE));
		// The reply echoes the recording path exactly as it was sent.
		assertEquals(List.of("OK. Streaming to [" + recording + "]", ">"),
				command("$stream record file=" + recording + " duration=" + seconds));
	}

	@Test
	void otherLinesGoToTheInstrumentServerAndHelpAndVersionAnswer() {
		// Lines without "$" go to the instrument server: the pre-trigger is set to 10, read back,
		// then returned to 0, its power-on value.
		assertEquals(List.of("OK", ">"), command(MODULE + " record:trigger:pre 10"));
		assertEquals(List.of("10", ">"), command(MODULE + " record:trigger:pre?"));
		command(MODULE + " record:trigger:pre 0");

		List<String> help = command("$help");
		assertEquals("Available Commands:", help.get(0));
		assertTrue(help.contains("Command: $stream record Description: Starts streaming"), help.toString());
		assertEquals("Command: $version", command("$help $version").get(0));
		assertEquals(List.of(AppVersion.getQualifiedAppVersion(), ">"), command("$version"));
		// An unknown topic for $help is refused as an invalid argument value.
		assertTrue(command("$help bogus").get(0).startsWith("Fail: Argument value is invalid"));
	}

	@Test
	void aRecordingGivenADurationStopsByItself() throws Exception {
		// Holds only because the previous test's teardown stopped every stream.
		assertEquals(List.of("Stopped", ">"), command("$stream state"));
		Path recording = dir.resolve("rec");
		record(recording, 3);
		assertEquals(List.of("Recording", ">"), command("$stream state"));
		// A second recording is refused while one is running; the reply's lines are joined by CRLF
		// in its first element.
		assertEquals("Fail: Command did not process correctly\r\nStream already running",
				command("$stream record file=" + dir.resolve("other")).get(0));

		// With duration=3 the recording ends on its own, without a "$stream stop".
		await("$stream state", reply -> reply.get(0).equals("Stopped"));
		// from its start and save times, whole seconds
		int seconds = Integer.parseInt(command("$stream record duration").get(0));
		// The bounds 2 to 4 allow for whole-second rounding of the start and save times.
		assertTrue(seconds >= 2 && seconds <= 4, "recorded for " + seconds + " s");
		assertTrue(Files.isRegularFile(recording.resolve("rec.qps")));
	}

	@Test
	void aRecordingUnderWayIsMarkedToBeKept() throws Exception {
		Path recording = dir.resolve("kept");
		record(recording, 2);
		// a clean-up after a crash deletes the recordings whose ID file says TEMP
		assertTrue(Files.readAllLines(recording.resolve("kept.qps")).contains("State: PERSIST"));
	}

	@Test
	void aCsvFileIsConvertedAndOpenedAsARecording() throws Exception {
		Path qps = convertedRecording();
		// Converting to a target that already exists is refused.
		assertTrue(command("$convert csv from=" + dir.resolve("in.csv") + " to=" + qps).get(0)
				.startsWith("Fail: Argument value is invalid"));

		open(qps);
		// The channel names come first, then "OK".
		assertEquals(List.of("5V Voltage", "5V Current", "OK", ">"), command("$stream channels"));
	}

	@Test
	void aCsvFileConvertedToABareFileNameIsAnswered() throws Exception {
		Files.writeString(dir.resolve("in.csv"), "Time mS,5V Voltage mV\n0,5000\n");
		// A target with no folder is refused.
		assertTrue(command("$convert csv from=" + dir.resolve("in.csv") + " to=bare.qps").get(0)
				.startsWith("Fail: Argument value is invalid"));
	}

	@Test
	void readAndExportGiveTheRecordedValues() throws Exception {
		open(convertedRecording());
		// The first column counts microseconds, so 1 ms reads as 1000; the range 0mS to 4mS
		// returns rows 0 to 3 only, so 4 mS itself is left out.
		assertEquals(List.of("0 5000 0", "1000 5001 3", "2000 5002 6", "3000 5003 9", ">"),
				command("$stream read 0mS 4mS"));

		Path csv = dir.resolve("export.csv");
		assertEquals(List.of("OK", ">"), command("$stream export file=" + csv));
		// The export runs in the background; its status is polled until it reads COMPLETE.
		await("$stream export status", reply -> reply.get(0).equals("COMPLETE"));
		List<String> lines = Files.readAllLines(csv);
		assertEquals(ROWS + 1, lines.size());
		assertEquals("Time mS,5V Voltage mV,5V Current uA,Annotation Type,Annotation Text", lines.get(0));
		assertEquals("7,5007,21,,", lines.get(8));
	}

	@Test
	void repeatedReadsLeaveNoReadThreadsBehind() throws Exception {
		open(convertedRecording());
		// Counted before the reads; an equal count afterwards shows that each read's thread has
		// ended.
		long threads = readThreads();
		assertEquals(List.of("10000 5010 30", "11000 5011 33", ">"), command("$stream read 10mS 12mS"));
		// Even a read that fails on bad units must leave no thread behind.
		assertTrue(command("$stream read 1x 2y").get(0).startsWith("Fail: Argument value is invalid"));
		assertEquals(List.of("0 5000 0", ">"), command("$stream read 0mS 1mS"));
		assertEquals(threads, readThreads());
	}

	/** The data views' read threads that are still running. */
	private static long readThreads() {
		// Read threads are found only by their name prefix.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("SSVReadReq-")).count();
	}

	@Test
	void statsTableSumsUpATimeRange() throws Exception {
		open(convertedRecording());
		// The whole table comes back as one reply line; splitting on LF with an optional CR gives
		// its rows.
		String[] table = command("$stream stats table 10mS 20mS").get(0).split("\\r?\\n");
		assertEquals("Start,End,Voltage 5V Min,Voltage 5V Max,Voltage 5V Mean,Voltage 5V RMS,"
				+ "Current 5V Min,Current 5V Max,Current 5V Mean,Current 5V RMS", table[0]);
		// rows 10 to 19 of the CSV
		assertTrue(table[2].startsWith("10000,20000,5010.0,5019.0,5014.5,"), table[2]);
		// Rows 10 to 19 give voltages 5010 to 5019 (mean 5014.5) and currents 30 to 57 (mean
		// 43.5).
		assertTrue(table[2].contains(",30.0,57.0,43.5,"), table[2]);

		// A stats table needs both a start and an end.
		assertTrue(command("$stream stats table 10mS").get(0).startsWith("Fail: Too few arguments specified"));
	}

	@Test
	void statsOfARecordingOpenedAfterAnotherUseItsOwnSamplePeriod() throws Exception {
		// The 1 ms recording is open first, so the second one must replace it and its sample
		// period.
		open(convertedRecording());
		// the 12V rail at 3300 - i mV, one row every 10 mS
		StringBuilder csv = new StringBuilder("Time mS,12V Voltage mV\n");
		for (int i = 0; i < ROWS; i++) {
			csv.append(10 * i).append(',').append(3300 - i).append('\n');
		}
		Files.writeString(dir.resolve("slow.csv"), csv);
		Path qps = dir.resolve("slow").resolve("slow.qps");
		assertEquals(List.of("OK", ">"), command("$convert csv from=" + dir.resolve("slow.csv") + " to=" + qps));
		assertEquals(List.of("OK", ">"), command("$open recording qpsFile=" + qps));
		// The stats become available only once the second recording has loaded.
		await("$stream stats table 100mS 200mS", reply -> !reply.get(0).startsWith("Fail"));

		// At 10 ms a row, 100 to 200 mS covers rows 10 to 19, with voltages 3290 down to 3281; at
		// the first recording's 1 ms, 100 mS would lie past its 50 rows.
		String table = command("$stream stats table 100mS 200mS").get(0);
		// rows 10 to 19 of the second CSV
		assertTrue(table.contains("\n100000,200000,3281.0,3290.0,"), table);
	}

	@Test
	void statsAskedWithNoRecordingOpenStillGetAnAnswer() {
		// With nothing open, the reply still ends with the prompt.
		assertEquals(">", command("$get stats").getLast());
	}

	@Test
	void addedAnnotationsAndCommentsAreListed() throws Exception {
		open(convertedRecording());
		// The two are added out of time order; the list gives "first" (5 ms) before "second" (20
		// ms).
		assertEquals(List.of("OK", ">"), command("$stream annotation add 20mS second"));
		assertEquals(List.of("OK", ">"), command("$stream comment add 5mS first"));
		assertEquals(List.of("first", "second", ">"), command("$stream annotations list"));
		// type=annotations leaves out the comments.
		assertEquals(List.of("second", ">"), command("$stream annotations list type=annotations"));

		// A yPosition of 140 is refused as invalid.
		assertTrue(command("$stream annotation add 30mS third yPosition=140").get(0)
				.startsWith("Fail: Argument value is invalid"));
	}

	@Test
	void aChannelAddedWhileRecordingKeepsTheLoggedValues() throws Exception {
		Path recording = dir.resolve("rec");
		record(recording, 2);
		// A custom channel "load" in group grpX with unit W; adding the same pair twice is
		// refused.
		assertEquals(List.of("OK", ">"), command("$stream channel add load grpX W yes"));
		assertEquals(List.of("OK", ">"), command("$stream data add load grpX 1500mS 7"));
		assertEquals(List.of("OK", ">"), command("$stream data add load grpX 1600mS 9"));
		assertEquals("Fail: Command did not process correctly\r\nCustom channel (grpX, load) already exists",
				command("$stream channel add load grpX W yes").get(0));
		// The recording is disconnected once it ends, so that opening its file replaces the live
		// source.
		await("$stream state", reply -> reply.get(0).equals("Stopped"));
		command("$module disconnect");

		open(recording.resolve("rec.qps"));
		// the last column: the logged value from its time on
		assertTrue(command("$stream read 1500mS 1502mS").get(0).matches("1500000 .* 7"));
		assertTrue(command("$stream read 1600mS 1602mS").get(0).matches("1600000 .* 9"));
	}

	@Test
	void aHiddenChannelStaysHiddenAndTheSnapshotIsWritten() throws Exception {
		open(convertedRecording());
		// Hides the 5V voltage channel; a second hide of the same channel is refused.
		assertEquals(List.of("OK", ">"), command("$chart channel hide channel=5V group=Voltage"));
		assertEquals("Fail: Command did not process correctly\r\nChannel already hidden",
				command("$chart channel hide channel=5V group=Voltage").get(0));

		Path snapshot = dir.resolve("snap.png");
		assertEquals(List.of("OK", ">"), command("$chart snapshot filePath=" + snapshot));
		// the chart takes it on its next drawing
		for (int i = 0; i < 100 && !isImage(snapshot); i++) {
			Thread.sleep(200);
		}
		assertTrue(isImage(snapshot));
	}

	private static boolean isImage(Path file) {
		try {
			// ImageIO.read gives null for data it cannot decode, which throws here and is caught
			// like a partly written file.
			return Files.isRegularFile(file) && ImageIO.read(file.toFile()).getWidth() > 0;
		} catch (IOException | RuntimeException partlyWritten) {
			return false;
		}
	}
}
