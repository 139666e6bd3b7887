package appBase;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.QisFixture.onFx;

import ccs.CCSData;
import ccs.CCS;

import application.qpsMainController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.LoopbackSite;
import testsupport.QisFixture;

@ExtendWith(QisFixture.class)
class AppVersionCheckerTest {

	private static final String LATEST_VERSION_FILE = "/software_update/qps/current_version_all.xml";

	@Test
	void theUpdatesButtonShowsWhenTheSiteNamesANewerVersion() throws Exception {
		// A concurrent map, because the site reads the pages on its own thread while the test
		// changes them.
		Map<String, String> pages = new ConcurrentHashMap<>();
		try (LoopbackSite site = new LoopbackSite(pages)) {
			// the connection screen, with the instrument server it waits for started as at start (QisFixture)
			CCS ccs = onFx(() -> new CCS(null, CCSData.getInstance()));
			// The checker reaches the connection screen through this controller, so only getCCS is
			// overridden.
			qpsMainController main = new qpsMainController() {
				@Override
				public CCS getCCS() {
					return ccs;
				}
			};
			Button updates = ccs.getController().getUpdateButton();
			String current = AppVersion.getAppVersion();

			// Appending ".1" makes a version one step past the running one, for example 1.2
			// becomes 1.2.1, which must count as newer.
			pages.put(LATEST_VERSION_FILE, latestVersionFile(current + ".1"));
			assertTrue(check(main, updates));

			// no file on the site: the button stays as it was
			pages.clear();
			// Still true, because a missing file leaves the button as the previous check set it.
			assertTrue(check(main, updates));

			pages.put(LATEST_VERSION_FILE, latestVersionFile(current));
			// The same version as the running one hides the button.
			assertFalse(check(main, updates));
		}
	}

	private static String latestVersionFile(String version) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><LatestVersion>" + version + "</LatestVersion>"
				+ "<Linux>https://vendor.example/software_update/qps/qps_" + version + "_amd64.deb</Linux></update>";
	}

	/** Runs the start-up check on the FX thread, as the connection screen does, and tells whether the button shows. */
	private static boolean check(qpsMainController main, Button updates) throws Exception {
		return onFx(() -> {
			new AppVersionChecker(main).checkLatestVersion();
			return updates.isVisible();
		});
	}
}
