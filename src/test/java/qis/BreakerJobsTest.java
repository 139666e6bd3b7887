/*
 * Starts one QisJar server for the whole class, and in each test builds HardwareBreakerController
 * objects whose commands go through qis.cmd to a fixed module ID. chartWindowBreaker reads the
 * module's XML description and requires a Breaker feature. It initializes a
 * HardwareCommonController first and then the breaker controller on top of it, with errors from
 * the breaker controller collected in the shared list. Settings are verified by building a second
 * controller, so the values come from the module, not from the first controller's memory. The
 * legacy test instead gets a BreakerSupport from an imported XML file, looked up by ID and version
 * numbers.
 */
package qis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ccs.fw.VersionBlock;

import breaker.controller.HardwareBreakerController;
import breaker.model.LegacyBreakerSupport;
import breaker.model.state.GlitchEnablement;
import breaker.model.state.HotPlugState;
import breaker.model.state.SignalState;
import breaker.model.state.SourceState;
import breaker.model.support.BreakerSupport;
import breaker.model.support.Measurement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.QisFixture;

import device.controller.HardwareCommonController;
import device.deviceXML.XMLDeviceDefinition;

/**
 * The breaker jobs against the breaker modules of qis/qis.jar, through the controllers the chart
 * window and the standalone breaker window build: control and measurements of the streaming
 * breaker module, and the legacy breaker mapped to its imported configuration.
 */
class BreakerJobsTest {

	private static final String BREAKER = "TCP::QTL2920-01-001";
	private static final String LEGACY = "TCP::QTL2921-01-001";
	/**
	 * Static and shared by all tests, so settings one test leaves on a module are still there for
	 * the next.
	 */
	private static QisJar qis;
	/**
	 * JUnit creates a new test instance per method, so each test starts with an empty list.
	 */
	private final List<String> errors = new ArrayList<>();

	@BeforeAll
	static void startQis() throws Exception {
		qis = new QisJar();
	}

	@AfterAll
	static void stopQis() {
		qis.close();
	}

	/** The breaker controller as VirtualDevice builds it for a supply with the Breaker feature. */
	private HardwareBreakerController chartWindowBreaker() {
		XMLDeviceDefinition definition = XMLDeviceDefinition.createFromXML(qis.cmd(BREAKER, "config:supports?").responseXML);
		assertTrue(definition.supply.getFeatures().stream().anyMatch(feature -> feature.getName().equals("Breaker")));
		HardwareCommonController common = new HardwareCommonController(command -> qis.cmd(BREAKER, command), definition.supply, definition.Identity, null, false, false);
		common.initialize();
		// The breaker controller reports problems through errors::add instead of throwing, so the
		// empty-list check after initialize is what catches them.
		HardwareBreakerController breaker = new HardwareBreakerController(command -> qis.cmd(BREAKER, command), common, errors::add);
		breaker.initialize();
		assertEquals(List.of(), errors);
		return breaker;
	}

	private static SignalState signal(HardwareBreakerController breaker, String name) {
		// orElseThrow fails the test if the breaker has no signal of that name.
		return breaker.getBreakerState().getAllSignalStates().stream().filter(signal -> signal.getName().equals(name)).findFirst().orElseThrow();
	}

	/** Each measurement of the breaker as "Type Name", as the Breaker Measures tab reads them. */
	private static Map<String, Double> measure(HardwareBreakerController breaker) {
		Map<String, Double> values = new HashMap<>();
		for (Measurement measurement : breaker.getBreakerSupport().getMeasurementsAsList()) {
			// The callback stores each value under "Type Name", such as "Voltage 12V". A false
			// return from getMeasurement fails the test, and two measurements with the same type
			// and name would overwrite each other.
			assertTrue(breaker.getMeasurement(measurement, (value, unit) -> values.put(measurement.getType() + " " + measurement.getName(), value)));
		}
		return values;
	}

	@Test
	void breakerSettingsAreKeptByTheModule() {
		HardwareBreakerController breaker = chartWindowBreaker();
		SignalState perst = signal(breaker, "PERST");
		assertTrue(breaker.setSignalSource(perst, breaker.getBreakerState().getSourceState(1)));
		assertTrue(breaker.setSignalGlitchEnablement(perst, GlitchEnablement.ON));
		assertTrue(breaker.setGlitchLength(Duration.ofNanos(50)));
		breaker.setLaneWidth(2);
		assertTrue(breaker.glitchOnce());

		// A freshly built controller reads its state from the module, which shows the settings
		// above were stored there.
		HardwareBreakerController reread = chartWindowBreaker();
		assertEquals(1, signal(reread, "PERST").getSourceState().getIndex());
		assertEquals(GlitchEnablement.ON, signal(reread, "PERST").getGlitchEnablement());
		assertEquals(Duration.ofNanos(50), reread.getBreakerState().getGlitchState().getGlitchLength());
		assertEquals(2, reread.getBreakerState().getLaneWidth());
	}

	@Test
	void measurementsFollowThePluggedAndPulledSignals() throws Exception {
		HardwareBreakerController breaker = chartWindowBreaker();
		Map<String, Double> plugged = measure(breaker);
		assertEquals(12000, plugged.get("Voltage 12V"));
		assertTrue(plugged.get("Current 12V") > 0);
		// the power signals' source switches them 300 ms after the breaker is pulled or plugged
		SourceState source = breaker.getBreakerState().getSourceState(1);
		// Only the initial delay changes; the source keeps its current length.
		assertTrue(breaker.setHotSwapConfig(source, Duration.ofMillis(300), source.getLength()));
		assertEquals(Duration.ofMillis(300), chartWindowBreaker().getBreakerState().getSourceState(1).getInitialDelay());

		assertTrue(breaker.runHotPlugEvent(HotPlugState.DISCONNECTED));
		// Right after the pull, the 300 ms delay has not yet passed, so 12V still reads 12000.
		assertEquals(12000, measure(breaker).get("Voltage 12V"));
		// 330 ms is the 300 ms delay plus a 30 ms margin.
		Thread.sleep(330);
		Map<String, Double> pulled = measure(breaker);
		assertEquals(0, pulled.get("Voltage 12V"));
		assertEquals(0, pulled.get("Current 12V"));
		assertEquals("PULLED", qis.cmd(BREAKER, "run:pow?").responseString);
		assertTrue(breaker.runHotPlugEvent(HotPlugState.CONNECTED));
		// Plugging back in also waits for the delay, so 3V3 stays at 0 until the sleep below.
		assertEquals(0, measure(breaker).get("Voltage 3V3"));
		Thread.sleep(330);
		assertEquals(3300, measure(breaker).get("Voltage 3V3"));
	}

	@Test
	void legacyBreakerIsMappedToItsImportedConfiguration(@TempDir Path dir) throws Exception {
		// a home kept for the whole run: the import directory of the shared LegacyBreakerSupport lives there
		QisFixture.useConfigUnder(Files.createTempDirectory("qis-test-home"));
		assertTrue(qis.cmd(LEGACY, "signal:xml?").isFAIL, "a legacy breaker cannot describe itself");
		List<String> idn = qis.cmd(LEGACY, "*idn?").rawDeviceResponse;
		// The firmware and FPGA numbers from *idn? form the lookup key, together with the module
		// ID.
		double firmware = VersionBlock.fwVersionNumber(idnValue(idn, "Processor"));
		double fpga = VersionBlock.fpgaVersionNumber(idnValue(idn, "FPGA"));

		LegacyBreakerSupport legacy = LegacyBreakerSupport.getInstance();
		// Null before the import shows no known configuration matches this module yet.
		assertNull(legacy.getBreakerSupport(LEGACY, firmware, fpga));
		// System.nanoTime() gives the copied file a different name on each run.
		Path config = Files.copy(Path.of("stubs/qis/legacy_breaker_module.xml"), dir.resolve("legacy_" + System.nanoTime() + ".xml"));
		assertTrue(legacy.importBreakerSupportFile(config.toFile()));
		BreakerSupport support = legacy.getBreakerSupport(LEGACY, firmware, fpga);
		assertNotNull(support);

		// The standalone controller takes the support directly, with no common controller and no
		// XML read from the module.
		HardwareBreakerController standalone = new HardwareBreakerController(command -> qis.cmd(LEGACY, command), support, errors::add);
		standalone.initialize();
		assertEquals(List.of(), errors);
		assertTrue(standalone.runHotPlugEvent(HotPlugState.DISCONNECTED));
		assertEquals("PULLED", qis.cmd(LEGACY, "run:pow?").responseString);
		assertEquals(3300, measure(standalone).get("SelfVoltage 3V3"));
	}

	/**
	 * Returns the text after "key:" on the first line that starts with it, trimmed, and throws if
	 * no line matches.
	 */
	private static String idnValue(List<String> idn, String key) {
		return idn.stream().filter(line -> line.startsWith(key + ":")).map(line -> line.substring(key.length() + 1).trim()).findFirst().orElseThrow();
	}
}
