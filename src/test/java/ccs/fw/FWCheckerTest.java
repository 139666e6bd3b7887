/*
 * Covers two paths. The first serves a fixed page through LoopbackSite and checks that FWChecker's
 * search is answered and that the newest release is picked from the part's own block. The second
 * opens a connection screen and lets the modules enter its list, which starts the firmware check.
 * It then waits for each module's info button to offer the newer firmware, downloads the linked
 * file with FWUpdateDownloadDialog and compares its content.
 */
package ccs.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.QisFixture.onFx;
import static testsupport.QisFixture.within;

import ccs.CommonConnectionTVEntry;
import ccs.CCSData;
import ccs.CCS;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import testsupport.LoopbackSite;
import testsupport.QisFixture;

@ExtendWith(QisFixture.class)
class FWCheckerTest {

	/** Another part's block, then the part's block (newest release not first), then a release after the block ends. */
	private static final String PAGE = "<div>Ver:QTL1999-0500 FW:5.00 FPGA:5.00 Desc:Other part. Link:https://vendor.example/fw/QTL1999-0500.zip</div>"
			+ "<div><p>Ver:QTL2843-0120 FW:1.20 FPGA:2.00 Desc:Older. Link:https://vendor.example/fw/QTL2843-0120.zip</p>"
			+ "<p>Ver:QTL2843-0300 FW:3.00 FPGA:3.10 Desc:Newest. Link:https://vendor.example/fw/QTL2843-0300.zip</p>"
			+ "<p>Ver:QTL2843-0250 FW:2.50 FPGA:2.50 Desc:Between. Link:https://vendor.example/fw/QTL2843-0250.zip</p></div>"
			+ "<div>Ver:QTL2843-0900 FW:9.00 FPGA:9.00 Desc:Not in the block. Link:https://vendor.example/fw/QTL2843-0900.zip</div>";

	@Test
	void theFirmwareSearchForTheModulesPartGivesItsNewestRelease() throws Exception {
		// The map key is the search path with its query, and only a search for that part number is
		// served, so FWChecker has to reduce the serial to the part for the request to succeed.
		try (LoopbackSite site = new LoopbackSite(Map.of("/product-check/firmware-search/?field_part_number_value=QTL2843", PAGE))) {
			FWChecker checker = new FWChecker("QTL2843-01-001", "1.0", "1.0");
			HttpResponse<String> response = checker.fwSearch();
			// A 200 shows that the request reached the served key.
			assertEquals(200, response.statusCode());

			// Traced through PAGE: the first block belongs to another part. Inside the part's
			// block, 0300 has the highest FW at 3.00, although it is not listed first. The 9.00
			// release lies outside the block and is not taken.
			VersionBlock latest = checker.latestVersionBlock(response.body());
			assertEquals("QTL2843-0300", latest.getVersion());
			assertEquals(3.0, latest.fwVersionNumber());
			// The FPGA text "3.10" is parsed as the number 3.1.
			assertEquals(3.1, latest.fpgaVersionNumber());
			// The description keeps its closing period and ends before " Link:".
			assertEquals("Newest.", latest.getDescription());
			assertEquals("https://vendor.example/fw/QTL2843-0300.zip", latest.getLink());
		}
		// a part the page has no release for
		assertNull(new FWChecker("TCP::QTL2751-02-003", "1.0", "1.0").latestVersionBlock(PAGE));
	}

	@Test
	void theConnectionScreenOffersTheSitesNewerFirmwareOnTheModulesRowAndDownloadsIt(@TempDir Path dir) throws Exception {
		// the site stand-in's answer for the modules' part (release 9.50), and the file its link names
		String page = Files.readString(Path.of("stubs/updates/product-check/firmware-search/index.html"));
		// The second key serves the body that the download below should save.
		try (LoopbackSite site = new LoopbackSite(Map.of("/product-check/firmware-search/?field_part_number_value=QTL2843", page,
				"/firmware/QTL2843-0950.zip", "firmware 9.50"))) {
			// The launch type is set before CCS is built.
			CCSData.getInstance().launchType = CCSData.LaunchType.MAIN;
			CCS ccs = onFx(() -> new CCS(null, CCSData.getInstance()));
			// the modules come into the list as at start, which sets off the check
			onFx(() -> {
				QisFixture.qis().getDeviceList().clear();
				return null;
			});
			for (String serial : new String[] { "QTL2843-01-001", "QTL2843-01-002" }) {
				// Polls for up to 30 seconds per serial, and both module rows must show the info
				// button with the newer-firmware tooltip.
				assertTrue(within(30_000, () -> {
					CommonConnectionTVEntry row = ccs.getController().getRowFromSerialNumber(serial);
					return row != null && row.getInfoButton().isVisible()
							&& row.getInfoButton().getTooltip().getText().startsWith("A more up to date version of the device firmware");
				}), serial);
			}

			// The file is saved into dir under the last path segment of the link, which is the
			// name checked below.
			FWUpdateDownloadDialog download = onFx(() -> new FWUpdateDownloadDialog("https://vendor.example/firmware/QTL2843-0950.zip", dir.toFile()));
			onFx(() -> {
				download.show();
				return download.startDownload();
			});
			Path file = dir.resolve("QTL2843-0950.zip");
			// Waits until the file exists at its full length, so the read below does not see a
			// partly written file.
			assertTrue(within(10_000, () -> Files.isRegularFile(file) && file.toFile().length() == "firmware 9.50".length()));
			assertEquals("firmware 9.50", Files.readString(file));
			// Closes the dialog and the connection screen on the FX thread.
			onFx(() -> {
				download.hide();
				ccs.getStage().close();
				return null;
			});
		}
	}
}
