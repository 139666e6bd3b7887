package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.QisFixture;

/**
 * Preferences > Performance keeps the maximum memory in the app.properties the program copies from
 * its application directory into the user's configuration; a later page or restart reads it back.
 */
@ExtendWith(QisFixture.class)
class AppMemoryTest {

	@Test
	void aMemorySettingIsKeptForTheNextRead() throws Exception {
		// One instance writes and a new one reads, so the value can only come from the stored
		// properties.
		assertTrue(new AppMemory().setAppMemory_MB(1234));
		assertEquals(1234, new AppMemory().getAppMemory_MB());
	}
}
