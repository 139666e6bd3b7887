package FileIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A saved window that no longer lies inside the recording (as after saving a region) is moved to
 * the middle fifth of the recording's timeline, in the timeline's own (absolute) times.
 */
class WindowPropertiesTest {

    @TempDir
    Path recDir;

    @Test
    void windowIsMovedToTheMiddleFifthOfARegionThatDoesNotStartAtZero() throws IOException {
        // The end, 0.34995 s, lies 50 uS past the recording's 0.3499 s end, so the window must
        // move.
        Files.writeString(recDir.resolve("window.properties"), "window.start=PT0.14995S\nwindow.end=PT0.34995S\n");
        WindowProperties windowProperties = new WindowProperties(recDir.toFile());

        // a region saved from records 1499 to 3499 at 100 uS
        assertTrue(windowProperties.updateWindowPropertiesToMatchTimeline(149_900L, 349_900L, 100));

        Properties stored = windowProperties.load();
        // The recording spans 149,900 to 349,900 uS, 200,000 uS long. The middle fifth starts two
        // fifths in: 149,900 + 80,000 = 229,900 uS, and ends 40,000 uS later at 269,900 uS.
        assertEquals(Duration.ofNanos(229_900_000L), Duration.parse(stored.getProperty("window.start")));
        assertEquals(Duration.ofNanos(269_900_000L), Duration.parse(stored.getProperty("window.end")));
    }
}
