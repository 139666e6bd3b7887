/*
 * Starts one QisJar server for the class and sends every command to one module ID. stream begins
 * recording, reads the text header to learn which channels are enabled and their order, runs the
 * action and waits. It then stops recording and drains binary frames until one arrives empty. Each
 * test changes the module through commands or program classes and checks the result in the decoded
 * records. Because the module is shared, a change a test leaves in place is seen by later tests,
 * which is why the record-enable test switches 12V back on.
 */
package qis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import commands.CmdStruct;
import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.controls.shunt.ShuntUnit;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;

import dataSource.StreamHeader_V2;

import fixtures.FixtureChannels;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import device.controller.HardwareCommonController;
import device.deviceXML.XMLDeviceDefinition;
import device.model.PowerState;

/**
 * The live-control jobs of a chart window (outputs, patterns, record enables, shunts, created
 * channels) as the program's classes send them to the simulated module of qis/qis.jar, checked in
 * the samples it streams back.
 */
class LiveControlJobsTest {

	private static final String DEV = "TCP::QTL2843-01-001";
	private static QisJar qis;
	/**
	 * Binary stream frames and the pattern dump go through the connection directly, because their
	 * replies are read from the CmdStruct.
	 */
	private static QISSocketConnection connection;

	@BeforeAll
	static void startQis() throws Exception {
		qis = new QisJar();
		connection = qis.connection;
	}

	@AfterAll
	static void stopQis() {
		qis.close();
	}

	private static DeviceResponseObject cmd(String command) {
		return qis.cmd(DEV, command);
	}

	/** Streams while the action runs and for a while after; each record maps "Group Name" to its value. */
	private static List<Map<String, Integer>> stream(Runnable action, long millis) throws Exception {
		assertTrue(cmd("rec stream").isSUCCESS);
		// The header lists only enabled channels, in the order their values appear in each binary
		// record.
		List<ChannelInfoRecord> header = new StreamHeader_V2(cmd("stream text header").rawDeviceResponse, true).getDetailsList();
		action.run();
		Thread.sleep(millis);
		cmd("rec stop");
		List<Map<String, Integer>> records = new ArrayList<>();
		// count starts at -1 to force the first read, and the loop ends at the first frame that
		// holds no records.
		for (int count = -1; count != 0; ) {
			CmdStruct bin = new CmdStruct(DEV + " stream bin all");
			connection.executeBulkDataCommand(bin);
			ByteBuffer frame = bin.bBuffer;
			// The record count is the int at byte 8. A frame of 8 bytes or fewer counts as empty.
			count = frame.limit() > 8 ? frame.getInt(8) : 0;
			// Records begin at byte 12; Math.min keeps the position within the limit for short
			// frames.
			frame.position(Math.min(12, frame.limit()));
			for (int i = 0; i < count; i++) {
				// Each record begins with a short that is skipped, followed by one int per header
				// channel.
				frame.getShort();
				Map<String, Integer> record = new LinkedHashMap<>();
				header.forEach(channel -> record.put(channel.getGroup() + " " + channel.name, frame.getInt()));
				records.add(record);
			}
		}
		return records;
	}

	@Test
	void outputsSwitchedAndSetShowInTheRecordedRails() throws Exception {
		XMLDeviceDefinition definition = XMLDeviceDefinition.createFromXML(cmd("config:supports?").responseXML);
		HardwareCommonController controller = new HardwareCommonController(LiveControlJobsTest::cmd, definition.supply, definition.Identity, null, false, false);
		controller.initialize();
		assertTrue(controller.isPowerControlRequired());
		assertTrue(cmd("sig:5v:volt 4900").isSUCCESS);
		// 4900 is accepted and 9000 is refused, so the rail keeps 4900 for the stream below.
		assertTrue(cmd("sig:5v:volt 9000").isFAIL, "above the rail's maximum");

		// The first record is taken before the output goes off and reads about 4900, while the
		// last record shows the rails at 0.
		List<Map<String, Integer>> records = stream(() -> controller.runPowerEvent(PowerState.OUTPUT_OFF), 100);
		assertEquals(4900, records.getFirst().get("Voltage 5V"), 2);
		assertTrue(records.getFirst().get("Current 5V") > 0);
		assertEquals(0, records.getLast().get("Voltage 5V"));
		assertEquals(0, records.getLast().get("Current 12V"));
		// Turns the outputs back on, so later tests stream live rails again.
		assertTrue(controller.runPowerEvent(PowerState.OUTPUT_ON));
		assertEquals(12000, stream(() -> { }, 20).getLast().get("Voltage 12V"), 2);
	}

	@Test
	void patternRunDrivesTheRailThroughItsSteps() throws Exception {
		cmd("sig:5v:volt 5000");
		cmd("SIGnal:5v:PATtern:CLEAR");
		cmd("SIGnal:5v:PATtern:ADD " + new PatternEntry(0, "40ms", "ms", "3000", false).asCmdString());
		cmd("SIGnal:5v:PATtern:ADD " + new PatternEntry(1, "60ms", "ms", "3000", false).asCmdString());
		cmd("SIGnal:5v:PATtern:ADD " + new PatternEntry(2, "100ms", "ms", "4000", false).asCmdString());
		// Same index and time as the step above but with interpolate on, so it replaces that step
		// instead of adding one.
		cmd("SIGnal:5v:PATtern:ADD " + new PatternEntry(2, "100ms", "ms", "4000", true).asCmdString());
		CmdStruct dump = new CmdStruct(DEV + " SIGnal:5v:PATtern:DUMP");
		connection.executeCommand(dump);
		assertEquals(5, dump.response.size(), "a step added at a step's time replaces it, as the table's interpolate toggle sends it");
		// "100ms" is stored as 100000 microseconds.
		assertEquals(100000, new PatternEntry(dump.response.get(3)).getTimeUS());

		// 250 ms of streaming covers the whole pattern, whose last step starts at 100 ms.
		List<Integer> volts = stream(() -> cmd("RUN:PATtern 1"), 250).stream().map(r -> r.get("Voltage 5V")).toList();
		assertEquals(3000, volts.stream().mapToInt(Integer::intValue).min().getAsInt(), 2);
		// A value strictly between 3100 and 3900 can only come from the ramp between the 3000 and
		// 4000 steps.
		assertTrue(volts.stream().anyMatch(v -> v > 3100 && v < 3900), "the ramp to the second step");
		assertEquals(4000, volts.getLast(), 2);
		assertEquals("STOPPED", cmd("RUN:PATtern?").responseString);
		// After the run, the rail's setpoint stays at the last step's 4000.
		assertEquals(4000, cmd("sig:5v:volt?").responseValueInt);
	}

	@Test
	void channelLeftOutOfTheRecordingIsNotStreamed() throws Exception {
		FixtureChannels fixture = new FixtureChannels(null);
		assertTrue(fixture.buildFromDeviceXML(cmd("Fixture:Channels XML?").responseXML));
		assertTrue(fixture.getChannelEnable() != 0);
		assertTrue(cmd("RECord:Voltage:12V:ENAble OFF").isSUCCESS);
		// Disabled by group name "Voltage" and read back by group index 0, which addresses the
		// same channel.
		assertEquals("OFF", cmd("RECord:0:12V:ENAble?").responseString);

		Map<String, Integer> record = stream(() -> { }, 20).getLast();
		assertFalse(record.containsKey("Voltage 12V"));
		assertTrue(record.containsKey("Current 12V"));
		assertTrue(fixture.buildFromDeviceXML(cmd("Fixture:Channels XML?").responseXML));
		assertFalse(fixture.getFixtureChannels().get(1).enabled);
		// Restores the channel for later tests that read "Voltage 12V".
		cmd("RECord:Voltage:12V:ENAble ON");
	}

	@Test
	void shuntSetIsReadBackAndScalesTheShuntVoltage() throws Exception {
		FixtureChannels fixture = new FixtureChannels(null);
		assertTrue(fixture.buildFromDeviceXML(cmd("Fixture:Channels XML?").responseXML));
		assertTrue(fixture.allowExternalShuntEditing());
		assertTrue(cmd("FIXture:12V:SHUnt:250 mOhm DEFault").isSUCCESS);
		// The same value in kOhm is refused.
		assertTrue(cmd("FIXture:12V:SHUnt:250 kOhm DEFault").isFAIL);

		DeviceResponseObject shunt = cmd("FIXture:12V:SHUnt?");
		assertEquals(250, shunt.responseValueInt);
		assertEquals(ShuntUnit.MILLIOHM, ShuntUnit.fromXmlId(shunt.valueUnit));
		Map<String, Integer> record = stream(() -> { }, 20).getLast();
		// For example, a current of 400 gives 400 * 250 / 1000 = 100 for dV, with a tolerance of
		// 1.
		assertEquals(record.get("Current 12V") * 250 / 1000.0, record.get("dV 12V"), 1);
	}

	@Test
	void createdChannelStreamsItsFunctionOfTheSource() throws Exception {
		cmd("sig:5v:volt 5000");
		// The created channel scales the 5V voltage by 2, so it reads 10000 while 5V reads 5000.
		String create = SyntheticChannelCommandUtils.generateCreateCommandString("Twice5V", "v", "scale", List.of("2", "chan(5V,v)"));
		assertTrue(cmd(create).isSUCCESS);
		// There is no 9V channel to use as a source, so the create is refused.
		assertTrue(cmd(SyntheticChannelCommandUtils.generateCreateCommandString("Bad", "v", "scale", List.of("2", "chan(9V,v)"))).isFAIL);
		assertEquals("Twice5V", new SyntheticChannelParser().parse(cmd("stream created channels?").responseString).getChannelName());

		for (Map<String, Integer> record : stream(() -> { }, 30)) {
			assertEquals(2 * record.get("Voltage 5V"), record.get("Voltage Twice5V"));
		}
		assertTrue(cmd(SyntheticChannelCommandUtils.generateDeleteCommandString("Twice5V", "Voltage")).isSUCCESS);
		// After the delete, the channel is gone from the header and so from the records.
		assertFalse(stream(() -> { }, 20).getLast().containsKey("Voltage Twice5V"));
	}
}
