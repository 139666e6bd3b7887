package properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import color.ColorManager;

/**
 * Fills in defaults for the application properties, writing a key only when the loaded file has no
 * value for it, so any stored value is never overwritten.
 */
public class AppPropertiesDefaultHandler extends PropertiesDefaultHandler {

    public AppPropertiesDefaultHandler(Properties appProperties) {
        super(appProperties);
    }

    //*******************************************************************************************
    public void initialiseDefaults() {

        // Application fonts
        if (!isProperty("appFonts")) {
            // An empty map serialises to the JSON text "{}", so readers get an empty object rather
            // than a missing key.
            Map<String, String> appFonts = new HashMap<>();
            String mapped = PropertiesMapper.objectToString(appFonts);
            properties.setProperty("appFonts", mapped);
        }

        // Position of the main window when closing the app (x, y, width, height) (needs to be converted to/from a string)
        if (!isProperty("closingWindowProperties")) {
            // Stored as a JSON array, e.g. "[0,0,800,600]", and must be read back into an int
            // array of four entries.
            int[] xywh = {0, 0, 800, 600};
            String mapped = PropertiesMapper.objectToString(xywh);
            properties.setProperty("closingWindowProperties", mapped);
        }


        // The most-recently used directory where a CSV file was saved
        if (!isProperty("defaultCSVDirectory")) {
            properties.setProperty("defaultCSVDirectory", "");
        }

        // Directory size limit (in KB). Initialised to -1, i.e. no limit
        if (!isProperty("dirSizeLimit_KB")) {
            // A negative value means no limit, so code reading this key must treat -1 as unlimited
            // rather than as a size.
            long dirSizeLimit_KB = -1;
            properties.setProperty("dirSizeLimit_KB", Long.toString(dirSizeLimit_KB));
        }

        // Action to take when recording has ended
        if (!isProperty("endRecordingAction")) {
            properties.setProperty("endRecordingAction", "Delete");
        }

        // Has the 'What's New' window been shown
        if (!isProperty("hasWhatsNewWindowBeenShown")) {
            properties.setProperty("hasWhatsNewWindowBeenShown", "false");
        }

        // Hover opacity
        if (!isProperty("hoverOpacity")) {
            // Double.toString gives "0.2", which parses back with Double.parseDouble.
            properties.setProperty("hoverOpacity", Double.toString(ColorManager.DEFAULT_HOVER_OPACITY));
        }

        // Last time (UTC, in seconds) the FW updates were checked
        if (!isProperty("lastFWUpdateCheckUTC_S")) {
            // Zero is the epoch, so the first comparison against the current time always finds a
            // check is due.
            properties.setProperty("lastFWUpdateCheckUTC_S", "0");
        }

        // Maximum bit count
        if (!isProperty("maxBitCount")) {
            properties.setProperty("maxBitCount", "64");
        }

        // Maximum number of undeleted recordings. Initialised to -1
        if (!isProperty("maxUndeletedRecordings")) {
            int maxUndeletedRecordings = -1;
            properties.setProperty("maxUndeletedRecordings", Integer.toString(maxUndeletedRecordings));
        }

        // Minimum free space (in bytes)
        if (!isProperty("minimumFreeSpace")) {
            // 256*1024*1024 = 268435456 bytes (256 MB); this product fits in int, but a larger
            // constant here would overflow before widening to long.
            long minimumFreeSpace = 256*1024*1024;
            properties.setProperty("minimumFreeSpace", Long.toString(minimumFreeSpace));
        }

        // Recording cleanup
        if (!isProperty("recordingCleanup")) {
            properties.setProperty("recordingCleanup", "true");
        }

        // Tab to open when starting a recording
        if (!isProperty("recordingStartTabBehaviour")) {
            properties.setProperty("recordingStartTabBehaviour", "Show Summary Control");
        }

        // Notify on undeleted recording limit behaviour
        if (!isProperty("undeletedRecordingLimitNotificationBehaviour")) {
            properties.setProperty("undeletedRecordingLimitNotificationBehaviour", "ALWAYS_SHOW");
        }

        // Window behaviour on startup
        if (!isProperty("windowBehaviourOnStartup")) {
            properties.setProperty("windowBehaviourOnStartup", "Open in Full Screen");
        }

        // X-axis modes available. Defaults to 'Absolute' only
        if (!isProperty("xAxisModes")) {
            properties.setProperty("xAxisModes", "Absolute");
        }

    }
    //*******************************************************************************************

}
