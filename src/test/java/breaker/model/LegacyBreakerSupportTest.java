/*
 * Writes a small .qfg file into a temporary directory, imports it through the LegacyBreakerSupport
 * singleton, and then looks it up by device number, firmware version and FPGA version. The
 * BreakerSupport it returns is then checked section by section against the values in the file.
 */
package breaker.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import breaker.model.support.BreakerSupport;
import breaker.model.support.Source;
import breaker.model.support.SourceType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.QisFixture;

/**
 * An old .qfg breaker configuration imported as the connection screen does it is converted to
 * XML in the user's import directory, and the lookup by device and versions then reads it back.
 */
class LegacyBreakerSupportTest {

	@Test
	void importedQfgIsConvertedAndFoundForItsDevice(@TempDir Path dir) throws Exception {
		// Places the configuration under dir, so the files the import writes stay inside the
		// temporary tree.
		QisFixture.useConfigUnder(dir.resolve("home"));

		File qfg = dir.resolve("legacy_test_breaker.qfg").toFile();
		// Sections start at @ lines, and the one source sits between @SOURCE_START and
		// @SOURCE_END.
		Files.write(qfg.toPath(), List.of(
				"# old format",
				"@HEADER",
				"DeviceClass = TorridonModule",
				"DeviceNumbers = QTL8642-xx",
				"MinFirmwareRequired = 1.5",
				"MinFpgaRequired = 2.0",
				"@GENERAL",
				"HighResTiming_Present = true",
				"Triggering_Present = true",
				"HostPowerTriggering_Present = PERST",
				"@SIGNALS",
				"Name=PERST, GlitchEnable_Present=true, DefaultSource=1",
				"@SIGNAL_GROUPS",
				"Name=Sideband, Signals=\"PERST\"",
				"@SOURCES",
				"@SOURCE_START",
				"Name = Source 1",
				"Number = 1",
				"Type = TIMED",
				"SourceDelay_Limits = mS,0,999,1",
				"@SOURCE_END",
				"@GLITCH",
				"GlitchLength_Limits = nS,1,1023,1",
				"GlitchMultiplier_Settings = 10nS,1uS",
				"GlitchPrbs_Settings = 1:2,1:4",
				"@MEASURE",
				"Name=12V, Type=Voltage, Unit=mV, NominalValue=12000"));

		// The instance is shared, so anything it has imported is still visible to later lookups in
		// the same JVM.
		LegacyBreakerSupport legacy = LegacyBreakerSupport.getInstance();
		assertTrue(legacy.importBreakerSupportFile(qfg));

		// The device number matches the xx pattern in DeviceNumbers. Firmware 1.4 is below
		// MinFirmwareRequired 1.5, so the lookup gives null, while the call below with exactly 1.5
		// is accepted.
		assertNull(legacy.getBreakerSupport("QTL8642-01", 1.4, 2.0), "firmware below the minimum");
		BreakerSupport support = legacy.getBreakerSupport("QTL8642-01", 1.5, 2.0);
		assertNotNull(support);
		// HighResTiming_Present = true is expected to come through as multi-resolution timing
		// support.
		assertTrue(support.getFeatures().supportsMultiResTiming());
		assertEquals(List.of("PERST"), support.getSignalGroups().getSignalGroupList().getFirst().getSignalNames().getSignalNames());
		Source source = support.getSources().getSourceList().getFirst();
		assertEquals(SourceType.TIMED, source.getType());
		// From SourceDelay_Limits = mS,0,999,1, the first range ends at 999 in its own unit.
		assertEquals(999L, source.getSourceDelayLimits().getRanges().getFirst().getEndTimeTimeAsUnit());
		// The second multiplier setting, 1uS, comes back as 1000 nanoseconds.
		assertEquals(1000L, support.getGlitchEngine().getGlitchMultipliers().getMultiplierList().get(1).getDuration().toNanos());
		assertEquals(List.of("1:2", "1:4"), support.getGlitchEngine().getGlitchPrbs().getSettingList());
		assertEquals(12000L, support.getMeasurementsAsList().getFirst().getNominalValue());
		// The query is lowercase and still finds the action named PERST, which
		// HostPowerTriggering_Present set.
		assertEquals("PERST", support.getMatchingTriggerOutAction("perst").getActionName());
	}
}
