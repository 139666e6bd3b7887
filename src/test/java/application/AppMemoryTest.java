package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.QisFixture.onFx;

import appPreferences.PreferencesWindow;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import properties.ConfigManager;
import properties.UserConfigManager;

import testsupport.QisFixture;

/**
 * Preferences > Performance keeps the maximum memory in the app.properties the program copies from
 * its application directory into the user's configuration; a later page or restart reads it back.
 */
@ExtendWith(QisFixture.class)
class AppMemoryTest {

	@Test
	void aMemorySettingIsKeptForTheNextRead() throws Exception {
		assertTrue(new AppMemory().setAppMemory_MB(1234));
		assertEquals(1234, new AppMemory().getAppMemory_MB());
	}

	@Test
	void theMemoryUsageSettingOutlastsThePreferencesWindow() throws Exception {
		UserConfigManager config = ConfigManager.getInstance().getUserConfigManager();
		config.setShowMemoryUsage(true);
		try {
			onFx(() -> {
				PreferencesWindow.showWindow();
				PreferencesWindow.getInstance().getStage().getScene().getRoot().lookupAll(".button").stream()
						.filter(b -> "OK".equals(((Button) b).getText())).findFirst().map(Button.class::cast).orElseThrow().fire();
				return null;
			});
			assertTrue(config.isShowMemoryUsage());
		} finally {
			config.setShowMemoryUsage(false);
		}
	}
}
