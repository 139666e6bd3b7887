/*
 * Keeps the per-user preferences in the inherited Properties object as strings, accessed through
 * typed getters and setters, some of which map whole objects through PropertiesMapper. load()
 * fills defaults and mirrors the x-axis settings into observable JavaFX properties. It then resets
 * an unusable recording directory to the default and creates the recording, profile and
 * per-version configuration directories, keeping their paths in fields. The setters change only
 * the in-memory properties, which reach disk when save() stores them. A StatsGridConfigManager is
 * held alongside for the stats grid settings.
 */
package properties;

import ccs.RecentIPAddresses;

import appBase.AppVersion;

import application.RecentRecordings;

import com.elsano.qc.utils.TimeUnit;

import csvUtils.CSVOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

public class UserConfigManager extends AppUserConfigManager {

    /**
     * Fallback buffer size in megabytes, returned by getQISMaxBufferMB when the stored value is
     * absent, unparsable or not positive.
     */
    public static final int DEFAULT_MAX_QIS_BUFFER_MB = 512;

    private static final Logger LOGGER = LoggerFactory.getLogger(UserConfigManager.class );

    /**
     * Holds nanoseconds only until load() replaces it with the stored value.
     */
    private final ObjectProperty<TimeUnit.TimeUnits> xAxisTimeUnitsProperty = new SimpleObjectProperty<>(TimeUnit.TimeUnits.NANOSECONDS);

    /**
     * Mirrors the xAxisDisplayAsHHMMSS property; the setter updates both, so they stay in step
     * when changed through it.
     */
    private final BooleanProperty xAxisDisplayAsHHMMSSProperty = new SimpleBooleanProperty();

    /**
     * Built with no file, so its load skips mapping and its settings stay an empty
     * StatsGridProperties.
     */
    private final StatsGridConfigManager statsGridConfigManager = new StatsGridConfigManager();

    public UserConfigManager() {
        this(CommonFiles.getUserConfigurationFile());
    }

    public UserConfigManager(File userPropertiesFile) {
        super(userPropertiesFile);
    }

    @Override
    public boolean load() {
        boolean loadOK = super.load();

        if (!loadOK) {
            return false;
        }

        // Defaults are filled before any key is read, so the getProperty calls below rely on those
        // keys being present.
        UserPropertiesDefaultHandler userPropertiesDefaultHandler = new UserPropertiesDefaultHandler(properties);
        userPropertiesDefaultHandler.initialiseDefaults();

        // Passing the stored string through the setter writes it back unchanged and sets the
        // observable property to the parsed unit.
        setXAxisTimeUnits(properties.getProperty("xAxisTimeUnits"));
        // parseBoolean treats a missing value or anything but true, in any case, as false.
        setXAxisDisplayAsHHMMSS(Boolean.parseBoolean(properties.getProperty("xAxisDisplayAsHHMMSS")));
        // The recording directory is created if possible and then validated, so a directory that
        // cannot be created or written falls back to the default before directories are set up.
        new File(properties.getProperty("recordingDirectory")).mkdirs();
        validate();

        // Can throw IllegalStateException when a directory cannot be created, so load() either
        // returns true or throws, once the base load has succeeded.
        setDirectoriesAndFiles();
        return true;
    }

    @Override
    public boolean save() {
        boolean saveOK = super.save();

        if (!saveOK) {
            return false;
        }

        // Every value set through this class, including mapped objects, is written here in one
        // store call.
        try (FileWriter writer = new FileWriter(propertiesFile)) {
            properties.store(writer, "QPS User Properties File");
        } catch (IOException exception) {
            return false;
        }

        return true;
    }

    /**
     * If the recording directory is missing or not writable, both archiveRoot and
     * recordingDirectory are reset to the default recording path. This changes only the
     * properties; load() runs it before setDirectoriesAndFiles(), which reads the updated value.
     */
    private void validate() {
        String recDir = properties.getProperty("recordingDirectory");
        File dir = new File(recDir);
        if (!dir.exists() || !dir.canWrite()) {
            String archiveRoot = CommonFiles.getDefaultRecordingPath().toString();
            properties.setProperty("archiveRoot", archiveRoot);
            properties.setProperty("recordingDirectory", archiveRoot);
        }
    }


    public StatsGridConfigManager getStatsGridConfigManager() {
        return statsGridConfigManager;
    }

    public ObjectProperty<TimeUnit.TimeUnits> getXAxisTimeUnitsProperty() {
        return xAxisTimeUnitsProperty;
    }

    public TimeUnit.TimeUnits getXAxisTimeUnits() {
        return xAxisTimeUnitsProperty.get();
    }

    /**
     * The raw string is stored as given, and makeTimeUnits decides how it maps to a unit for the
     * observable property.
     */
    public void setXAxisTimeUnits(String xAxisTimeUnits) {
        properties.setProperty("xAxisTimeUnits", xAxisTimeUnits);
        TimeUnit.TimeUnits tUnit = TimeUnit.TimeUnits.makeTimeUnits(xAxisTimeUnits);
        xAxisTimeUnitsProperty.set(tUnit);
    }

    public void setXAxisTimeUnits(TimeUnit.TimeUnits xAxisTimeUnits) {
        // Stores the unit's getUnit() text, the form the String setter reads back in load().
        properties.setProperty("xAxisTimeUnits", xAxisTimeUnits.getUnit());
        xAxisTimeUnitsProperty.set(xAxisTimeUnits);
    }

    public BooleanProperty getXAxisDisplayAsHHMMSSProperty() {
        return xAxisDisplayAsHHMMSSProperty;
    }

    public void setXAxisDisplayAsHHMMSS(boolean xAxisDisplayAsHHMMSS) {
        properties.setProperty("xAxisDisplayAsHHMMSS", Boolean.toString(xAxisDisplayAsHHMMSS));
        xAxisDisplayAsHHMMSSProperty.set(xAxisDisplayAsHHMMSS);
    }

    public boolean getXAxisDisplayAsHHMMSS() {
        return xAxisDisplayAsHHMMSSProperty.get();
    }

    /**
     * Parsing goes through the base class helper, so the result for a missing or non-numeric value
     * depends on that helper.
     */
    public int getXAxisTimePrecision() {
        return getPropertyAsInt("xAxisTimePrecision");
    }

    public void setXAxisTimePrecision(int xAxisTimePrecision) {
        setPropertyAsInt("xAxisTimePrecision", xAxisTimePrecision);
    }

    public int getYAxisPrecision() {
        return getPropertyAsInt("yAxisPrecision");
    }

    public void setYAxisPrecision(int yAxisPrecision) {
        setPropertyAsInt("yAxisPrecision", yAxisPrecision);
    }

    /**
     * A missing value reads as false, because parseBoolean accepts only true, ignoring case.
     */
    public boolean getDisplayHostTime() {
        String propertyValue = properties.getProperty("displayHostTime");
        return Boolean.parseBoolean(propertyValue);
    }

    public String getImageFormatStr() {
        return properties.getProperty("imageFormatStr");
    }

    public void setImageFormatStr(String imageFormatStr) {
        properties.setProperty("imageFormatStr", imageFormatStr);
    }

    public void setDisplayHostTime(boolean displayHostTime) {
        properties.setProperty("displayHostTime", Boolean.toString(displayHostTime));
    }

    public boolean isShowMemoryUsage() {
        String propertyValue = properties.getProperty("showMemoryUsage");
        // Unlike parseBoolean, only the exact lowercase text true counts, so TRUE reads as false.
        return propertyValue.equals("true");
    }

    public void setShowMemoryUsage(boolean showMemoryUsage) {
        properties.setProperty("showMemoryUsage", Boolean.toString(showMemoryUsage));
    }

    /**
     * The explicit null check returns false, the same result parseBoolean would give.
     */
    public boolean isOverrideQISMemory() {
        String propertyValue = properties.getProperty("overrideQISMemory");
        if (propertyValue == null) {
            return false;
        }

        return Boolean.parseBoolean(propertyValue);
    }
    public void setOverrideQISMemory(boolean overrideQISMemory) {
        properties.setProperty("overrideQISMemory", Boolean.toString(overrideQISMemory));
    }

    /**
     * Blank padding is trimmed before parsing: " 768 " gives 768, "0" or "-5" gives 512, and "abc"
     * logs a warning and gives 512.
     */
    public int getQISMaxBufferMB() {
        String propertyValue = properties.getProperty("qisMaxBufferMB");
        if (propertyValue == null) {
            return DEFAULT_MAX_QIS_BUFFER_MB;
        }
        try {
            int parsed = Integer.parseInt(propertyValue.trim());
            return (parsed > 0) ? parsed : DEFAULT_MAX_QIS_BUFFER_MB;
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid qisMaxBufferMB value '{}', using default {}", propertyValue, DEFAULT_MAX_QIS_BUFFER_MB);
            return DEFAULT_MAX_QIS_BUFFER_MB;
        }
    }
    /**
     * Stored without checks; a zero or negative value is replaced by the default only when read.
     */
    public void setQISMaxBufferMB(int qisMaxBufferMB) {
        properties.setProperty("qisMaxBufferMB", Integer.toString(qisMaxBufferMB));
    }

    public CSVOptions getCsvOptions() {
        String mapped = properties.getProperty("csvSaveOptions");
        // Each call maps a new object from the stored string, so changes to the result persist
        // only after it is passed back to setCsvOptions.
        return PropertiesMapper.stringToObject(mapped, CSVOptions.class);
    }

    public void setCsvOptions(CSVOptions csvOptions) {
        String mapped = PropertiesMapper.objectToString(csvOptions);
        properties.setProperty("csvSaveOptions", mapped);
    }

    public String getFileDirectory() {
        return properties.getProperty("fileDirectory");
    }

    public void setFileDirectory(String fileDirectory) {
        properties.setProperty("fileDirectory", fileDirectory);
    }

    public String getPreviousUserDirectory() {
        return properties.getProperty("previousUserDirectory");
    }

    public void setPreviousUserDirectory(String previousUserDirectory) {properties.setProperty("previousUserDirectory", previousUserDirectory); }

    /**
     * Like the CSV options, this returns a fresh mapped copy each time; edits must go through
     * setRecentRecordings to be kept.
     */
    public RecentRecordings getRecentRecordings() {
        String mapped = properties.getProperty("recentRecordings");
        return PropertiesMapper.stringToObject(mapped, RecentRecordings.class);
    }

    public void setRecentRecordings(RecentRecordings recentRecordings) {
        String mapped = PropertiesMapper.objectToString(recentRecordings);
        properties.setProperty("recentRecordings", mapped);
    }

    public RecentIPAddresses getRecentIPAddresses() {
        String mapped = properties.getProperty("recentIPAddresses");
        return PropertiesMapper.stringToObject(mapped, RecentIPAddresses.class);
    }

    public void setRecentIPAddresses(RecentIPAddresses recentIPAddresses) {
        String mapped = PropertiesMapper.objectToString(recentIPAddresses);
        properties.setProperty("recentIPAddresses", mapped);
    }

    /**
     * A missing value or the literal text null gives INFO. Any other name goes to Level.getLevel,
     * which returns null for a name log4j does not know.
     */
    public Level getLogLevel() {
        String loggingLevel = properties.getProperty("loggingLevel");
        if (loggingLevel != null && !loggingLevel.equals("null")) {
            return Level.getLevel(loggingLevel);
        }
        else {
            return Level.INFO;
        }
    }

    public void setLogLevel(Level logLevel) {
        // Stores name(), which is the form getLevel reads back.
        properties.setProperty("loggingLevel", logLevel.name());
    }

    public String getLogViewerDirectory() {
        return properties.getProperty("logViewerDirectory");
    }

    public void setLogViewerDirectory(String logViewerDirectory) {
        properties.setProperty("logViewerDirectory", logViewerDirectory);
    }

    public String getRecordingProfileDirectoryPath() {
        return properties.getProperty("recordingProfileDirectory");
    }

    public void setRecordingProfileDirectoryPath(String recordingProfileDirectoryPath) {
        properties.setProperty("recordingProfileDirectory", recordingProfileDirectoryPath);
    }

    public String getArchiveRoot() {
        return properties.getProperty("archiveRoot");
    }

    public void setArchiveRoot(String archiveRoot) {
        properties.setProperty("archiveRoot", archiveRoot);
    }

    public boolean getShowUSBDevicesCheck() {
        return getPropertyAsBoolean("showUSBDevicesCheck");
    }

    public void setShowUSBDevicesCheck(boolean showUSBDevicesCheck) {
        setPropertyAsBoolean("showUSBDevicesCheck", showUSBDevicesCheck);
    }

    public int getDisplayValuePrecision() {
        return getPropertyAsInt("displayValuePrecision");
    }

    public void setDisplayValuePrecision(int valuePrecision) {
        setPropertyAsInt("displayValuePrecision", valuePrecision);
    }

    public double getDisplayUpdateInterval() {
        return getPropertyAsDouble("displayUpdateInterval");
    }

    public void setDisplayUpdateInterval(double displayUpdateInterval) {
        setPropertyAsDouble("displayUpdateInterval", displayUpdateInterval);
    }

    public boolean getDigitalsShowLabels() {
        return getPropertyAsBoolean("digitalsShowLabels");
    }

    public void setDigitalsShowLabels(boolean digitalsShowLabels) {
        setPropertyAsBoolean("digitalsShowLabels", digitalsShowLabels);
    }

    public boolean getShowStandardRMS() {
        return getPropertyAsBoolean("showStandardRMS");
    }

    public void setShowStandardRMS(boolean showStandardRMS) {
        setPropertyAsBoolean("showStandardRMS", showStandardRMS);
    }

    public boolean getIsLiveCaching() {
        return getPropertyAsBoolean("isLiveCaching");
    }

    public void setIsLiveCaching(boolean isLiveCaching) {
        setPropertyAsBoolean("isLiveCaching", isLiveCaching);
    }

    public boolean getIsStatsCaching() {
        return getPropertyAsBoolean("isStatsCaching");
    }

    public void setIsStatsCaching(boolean isStatsCaching) {
        setPropertyAsBoolean("isStatsCaching", isStatsCaching);
    }

    public boolean getIsDisplayCaching() {
        return getPropertyAsBoolean("isDisplayCaching");
    }

    public void setIsDisplayCaching(boolean isDisplayCaching) {
        setPropertyAsBoolean("isDisplayCaching", isDisplayCaching);
    }

    public boolean getIsSparseDigitalStorage() {
        return getPropertyAsBoolean("isSparseDigitalStorage");
    }

    public void setIsSparseDigitalStorage(boolean isSparseDigitalStorage) {
        setPropertyAsBoolean("isSparseDigitalStorage", isSparseDigitalStorage);
    }

    // Maintain persistent reference paths for directories and files that the applications uses.
    // The following block of code initializes and creates these paths if they don't exist.
    private String nextRecordingRootPath = null;
    /**
     * Built from the user's home directory, the application name and its version, so each version
     * gets its own configuration folder.
     */
    private String applicationConfigRootPath = null;
    /**
     * Set once, on the first load, and never created on disk here.
     */
    private String applicationLOGViewerFilesPath = null;

    /**
     * Works in order: recording, profiles, then configuration root. A directory that is missing
     * and cannot be created logs an error and throws IllegalStateException, leaving later paths
     * unset.
     */
    private void setDirectoriesAndFiles() {
        //setup and create the user RW directory path.
        nextRecordingRootPath = properties.getProperty("recordingDirectory");
        File recordingDirectoryFile = new File(nextRecordingRootPath);

        if (!recordingDirectoryFile.exists()) {
            boolean success = recordingDirectoryFile.mkdirs();
            if (!success) {
                LOGGER.error("Could not create default recording directory");
                throw new IllegalStateException("Unable to setup default directories");
            }
        }

        // Setup and create the profiles directory path.
        String userProfilesDirectoryPath = properties.getProperty("recordingProfileDirectory");
        File profilesDirectoryFile = new File(userProfilesDirectoryPath);
        if (!profilesDirectoryFile.exists()) {
            boolean success = profilesDirectoryFile.mkdirs();
            if (!success) {
                LOGGER.error("Could not create default profiles directory");
                throw new IllegalStateException("Unable to setup default directories");
            }
        }

        //Setup and create the preferences directory path.
        String userHome = System.getProperty("user.home");

        // This check is case-sensitive and looks for Windows, unlike the lowercase win test used
        // to launch the log viewer.
        if(System.getProperty("os.name").contains("Windows")) {
            // On Windows the path is under AppData\Local in the home directory, followed by a
            // vendor folder, the app name with _ as separator, and the version; elsewhere it goes
            // under a hidden folder in the home directory.
            this.applicationConfigRootPath = Paths.get(userHome, "AppData","Local", "Elsano",AppVersion.getAppNameAsFileName("_"), AppVersion.getAppVersion()).toString();
        }else {
            this.applicationConfigRootPath = Paths.get(userHome, ".elsano", AppVersion.getAppNameAsFileName("_"), AppVersion.getAppVersion()).toString();
        }

        File applicationPreferencesDirectory = new File(this.applicationConfigRootPath);
        if (!applicationPreferencesDirectory.exists()) {
            boolean success = applicationPreferencesDirectory.mkdirs();
            if (!success) {
                LOGGER.error("Could not create default prefs directory");
                throw new IllegalStateException("Unable to setup default directories");
            }
        }

        //Setup the LOGViewer files directory path.
        if(this.applicationLOGViewerFilesPath == null) {
            // Points at a LogViewer folder in the home directory; the null check keeps the first
            // value across repeated loads.
            this.applicationLOGViewerFilesPath = Paths.get(userHome, "LogViewer").toString();
        }

    }

    /**
     * Reads the stored preference, which can differ from getNextRecordingRootPath after either one
     * is changed by its setter.
     */
    public String getRecordingDirectoryPreference() {
        return properties.getProperty("recordingDirectory");
    }

    public void setRecordingDirectoryPreference(String recordingDirectory) {
        properties.setProperty("recordingDirectory", recordingDirectory);
    }

    //User Preferences Dir

    public String getApplicationConfigRootPath() {
        // Null until load() has run setDirectoriesAndFiles.
        return applicationConfigRootPath;
    }

    //User RW Dir

    public String getNextRecordingRootPath() {
        // Captured from recordingDirectory during load(); after that it changes only through its
        // own setter.
        return nextRecordingRootPath;
    }

    public void setNextRecordingRootPath(String newUserRWDirectoryPath) {
        // Changes only this field; the recordingDirectory property and the saved file are left as
        // they were.
        this.nextRecordingRootPath = newUserRWDirectoryPath;
    }

    public String getApplicationLOGViewerFilesPath() {
        return applicationLOGViewerFilesPath;
    }

    public String getMutableColorPropertiesDirectoryPath() {
        // Depends on load() having set the root; before that, string concatenation makes the path
        // begin with the text null.
        return applicationConfigRootPath + File.separator + "colors";
    }

    public String getImportedBreakerConfigsDirectoryPath() {
        return applicationConfigRootPath + File.separator + "imported_breaker_configs";
    }

}
