/*
 * Fills in a default for each user preference key that is missing from the properties held by the
 * base class, and leaves any value already present unchanged. Every key is checked with isProperty
 * and set only when absent, so calling initialiseDefaults after stored settings are loaded fills
 * the gaps without overwriting what the user chose. Structured defaults are built as freshly
 * constructed objects and turned into text with PropertiesMapper.objectToString. Directory
 * defaults are asked of CommonFiles, and every other value is stored as a literal string.
 */
package properties;

import ccs.RecentIPAddresses;

import application.RecentRecordings;

import csvUtils.CSVOptions;

import java.nio.file.Path;
import java.util.Properties;

import utils.CommonFiles;

public class UserPropertiesDefaultHandler extends PropertiesDefaultHandler
{
    public UserPropertiesDefaultHandler(Properties userProperties)
    {
        super(userProperties);
    }

    /**
     * Each block follows the same pattern, so a new key needs its own isProperty check; an
     * unconditional setProperty would overwrite the user's saved value every time this runs.
     */
    public void initialiseDefaults()
    {
        if (!isProperty("archiveRoot"))
        {
            // archiveRoot and recordingDirectory below both default to the same
            // CommonFiles.getDefaultRecordingPath() result, stored as its toString() text.
            Path recordingDirectory = CommonFiles.getDefaultRecordingPath();
            properties.setProperty("archiveRoot", recordingDirectory.toString());
        }
        if (!isProperty("csvSaveOptions"))
        {
            CSVOptions csvOptions = new CSVOptions();
            // The default is a default-constructed CSVOptions serialised to a string, so whatever
            // reads csvSaveOptions must map it back with the matching PropertiesMapper conversion.
            String mapped = PropertiesMapper.objectToString(csvOptions);
            properties.setProperty("csvSaveOptions", mapped);
        }
        if (!isProperty("digitalsShowLabels"))
        {
            properties.setProperty("digitalsShowLabels", "true");
        }
        if (!isProperty("displayHostTime"))
        {
            properties.setProperty("displayHostTime", "false");
        }
        if (!isProperty("displayUpdateInterval"))
        {
            // Stored as text like every other value here; callers parse it into a number
            // themselves.
            properties.setProperty("displayUpdateInterval", "0.3");
        }
        if (!isProperty("displayValuePrecision"))
        {
            properties.setProperty("displayValuePrecision", "2");
        }
        if (!isProperty("fileDirectory"))
        {
            // The literal four-letter text "null" is stored, not a Java null, because
            // Properties.setProperty rejects null values with a NullPointerException; readers must
            // compare against this string. The same applies to logViewerDirectory and
            // previousUserDirectory.
            properties.setProperty("fileDirectory", "null");
        }
        if (!isProperty("imageFormatStr"))
        {
            properties.setProperty("imageFormatStr", "jpg");
        }
        if (!isProperty("isDisplayCaching"))
        {
            properties.setProperty("isDisplayCaching", "true");
        }
        if (!isProperty("isLiveCaching"))
        {
            properties.setProperty("isLiveCaching", "true");
        }
        if (!isProperty("isSparseDigitalStorage"))
        {
            properties.setProperty("isSparseDigitalStorage", "true");
        }
        if (!isProperty("isStatsCaching"))
        {
            properties.setProperty("isStatsCaching", "true");
        }
        if (!isProperty("loggingLevel"))
        {
            properties.setProperty("loggingLevel", "INFO");
        }
        if (!isProperty("logViewerDirectory"))
        {
            properties.setProperty("logViewerDirectory", "null");
        }
        if (!isProperty("previousUserDirectory"))
        {
            properties.setProperty("previousUserDirectory", "null");
        }
        if (!isProperty("recentIPAddresses"))
        {
            RecentIPAddresses recentIPAddresses = new RecentIPAddresses();
            // An empty RecentIPAddresses is serialised the same way as the CSV options, so the key
            // always holds mapped text after this runs.
            String mapped = PropertiesMapper.objectToString(recentIPAddresses);
            properties.setProperty("recentIPAddresses", mapped);
        }
        if (!isProperty("recentRecordings"))
        {
            RecentRecordings recentRecordings = new RecentRecordings();
            String mapped = PropertiesMapper.objectToString(recentRecordings);
            properties.setProperty("recentRecordings", mapped);
        }
        if (!isProperty("recordingProfileDirectory"))
        {
            Path recordingProfileDirectory = CommonFiles.getRecordingProfileDirectory();
            // Resolved through CommonFiles when defaults are filled in, not kept as a fixed
            // string, so the stored value is whatever path that call returns at that moment.
            properties.setProperty("recordingProfileDirectory", recordingProfileDirectory.toString());
        }
        if (!isProperty("recordingDirectory"))
        {
            Path recordingDirectory = CommonFiles.getDefaultRecordingPath();
            properties.setProperty("recordingDirectory", recordingDirectory.toString());
        }
        if (!isProperty("showMemoryUsage"))
        {
            properties.setProperty("showMemoryUsage", "false");
        }
        if (!isProperty("showStandardRMS"))
        {
            properties.setProperty("showStandardRMS", "true");
        }
        if (!isProperty("showUSBDevicesCheck"))
        {
            properties.setProperty("showUSBDevicesCheck", "true");
        }
        if (!isProperty("xAxisDisplayAsHHMMSS"))
        {
            properties.setProperty("xAxisDisplayAsHHMMSS", "true");
        }
        if (!isProperty("xAxisTimePrecision"))
        {
            properties.setProperty("xAxisTimePrecision", "3");
        }
        if (!isProperty("xAxisTimeUnits"))
        {
            properties.setProperty("xAxisTimeUnits", "nS");
        }
        if (!isProperty("yAxisPrecision"))
        {
            properties.setProperty("yAxisPrecision", "3");
        }
    }

}
