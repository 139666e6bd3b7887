package properties;

import ccs.ConnectionOptions;

import commands.CmdStruct;

import appBase.AppVersion;

import application.KeyEventUtils;
import application.userMessages.UserMessageDialog;

import chartAxis.XAxisModes;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISManager;

import utils.CommonFiles;

public class AppConfigManager extends AppUserConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppConfigManager.class);

    private final ObjectProperty<XAxisModes> xAxisModeProperty = new SimpleObjectProperty<>();

    private static final int DEFAULT_QIS_PORT = 9722;
    private static final int DEFAULT_QIS_REST_PORT = 9780;
    private static final int DEFAULT_TELNET_PORT = 9822;
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final String ALT_DEFAULT_QIS_HOST = "localhost";

    public AppConfigManager() {
        this(CommonFiles.getAppConfigurationFile());
    }

    public AppConfigManager(File appPropertiesFile) {
        super(appPropertiesFile);
    }

    @Override
    public boolean load() {
        // If the base load fails, defaults and the X axis mode are not applied.
        boolean loadOK = super.load();

        if (!loadOK) {
            return false;
        }

        // Ensure all defaults are set.
        AppPropertiesDefaultHandler appPropertiesDefaultHandler = new AppPropertiesDefaultHandler(properties);
        // Defaults must be filled before the reads below, because setXAxisMode calls equals on the
        // stored value and a missing key would give null.
        appPropertiesDefaultHandler.initialiseDefaults();

        setXAxisMode(properties.getProperty("xAxisModes"));

        validate();

        return true;
    }

    @Override
    public boolean save() {
        boolean saveOK = super.save();

        if (!saveOK) {
            return false;
        }

        try (FileWriter writer = new FileWriter(propertiesFile)) {
            // The properties are written again after the base save succeeds. Only an IOException
            // maps to false.
            properties.store(writer, "QPS App Properties File");
            return true;
        }
        catch (IOException exception) {
            return false;
        }
    }

    private void validate() {

    }

    public EndRecordingAction getEndRecordingAction() {
        String value = properties.getProperty("endRecordingAction");
        // Conversion of a missing or unknown code is left to EndRecordingAction.getByCode.
        return EndRecordingAction.getByCode(value);
    }

    public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
        properties.setProperty("endRecordingAction", endRecordingAction.getCode());
    }

    public double getHoverOpacity() {
        String value = properties.getProperty("hoverOpacity");
        // A missing or non-numeric value throws, so this relies on defaults having been loaded.
        return Double.parseDouble(value);
    }

    public void setHoverOpacity(double hoverOpacity) {
        properties.setProperty("hoverOpacity", Double.toString(hoverOpacity));
    }

    public ObjectProperty<XAxisModes> getXAxisModeProperty() {
        return xAxisModeProperty;
    }

    public XAxisModes getXAxisMode() {
        return xAxisModeProperty.get();
    }

    public void setXAxisMode(String xAxisMode) {

        XAxisModes node;
        // Comparison is case-sensitive against the enum names. Unrecognised text falls back to
        // ABSOLUTE, and null throws NullPointerException.
        if (xAxisMode.equals(XAxisModes.ABSOLUTE.toString())) {
            node = XAxisModes.ABSOLUTE;
        } else if (xAxisMode.equals(XAxisModes.RELATIVE.toString())) {
            node = XAxisModes.RELATIVE;
        } else if (xAxisMode.equals(XAxisModes.COUNT.toString())) {
            node = XAxisModes.COUNT;
        } else {
            node = XAxisModes.ABSOLUTE;
        }

        setXAxisMode(node);
    }

    /**
     * The stored text and the observable property are updated together, so listeners and the saved
     * file stay consistent.
     */
    public void setXAxisMode(XAxisModes xAxisMode) {
        properties.setProperty("xAxisModes", xAxisMode.toString());
        xAxisModeProperty.set(xAxisMode);
    }

    public UserMessageDialog.DialogShowBehaviour getUndeletedRecordingLimitNotificationBehaviour() {
        String value = properties.getProperty("undeletedRecordingLimitNotificationBehaviour");

        UserMessageDialog.DialogShowBehaviour dialogBehaviour;

        // Matching ignores case, and unknown text becomes ALWAYS_SHOW. A missing property throws
        // NullPointerException.
        if (value.equalsIgnoreCase("DO_NOT_SHOW")) {
            dialogBehaviour = UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW;
        } else if (value.equalsIgnoreCase("SHOW_IF_NOT_DUPLICATE")) {
            dialogBehaviour = UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE;
        } else if (value.equalsIgnoreCase("ALWAYS_SHOW")) {
            dialogBehaviour = UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW;
        } else {
            dialogBehaviour = UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW;
        }

        return dialogBehaviour;
    }

    public void setUndeletedRecordingLimitNotificationBehaviour(UserMessageDialog.DialogShowBehaviour undeletedRecordingLimitBehaviour) {
        String propertyValue;

        // Writes the upper-case names that the getter reads back. Any other value is stored as
        // ALWAYS_SHOW.
        if (undeletedRecordingLimitBehaviour == UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW) {
            propertyValue = "DO_NOT_SHOW";
        } else if (undeletedRecordingLimitBehaviour == UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE) {
            propertyValue = "SHOW_IF_NOT_DUPLICATE";
        } else if (undeletedRecordingLimitBehaviour == UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW) {
            propertyValue = "ALWAYS_SHOW";
        } else {
            propertyValue = "ALWAYS_SHOW";
        }

        properties.setProperty("undeletedRecordingLimitNotificationBehaviour", propertyValue);
    }

    /**
     * Method that returns Integer values for the closing Windows properties, used for reloading these types of property
     * instead of using the default values
     * @return
     */
    public int[] getClosingWindowProperties() {
        String mapped = properties.getProperty("closingWindowProperties");
        // Decoding of a missing or malformed value is left to PropertiesMapper.
        return PropertiesMapper.stringToObject(mapped, int[].class);
    }

    /**
     * Method that sets the Integer values for the closing Windows properties, used for saving the values that might be reloaded again
     * @param xywh
     */
    public void setClosingWindowProperties(int[] xywh) {
        String mapped = PropertiesMapper.objectToString(xywh);
        properties.setProperty("closingWindowProperties", mapped);
    }

    public void setClosingWindowProperties(Stage stage) {
        // The casts truncate fractional stage coordinates, for example 10.7 becomes 10. The array
        // order is x, y, width, height.
        int x = (int) stage.getX();
        int y = (int) stage.getY();
        int w = (int) stage.getWidth();
        int h = (int) stage.getHeight();

        setClosingWindowProperties(new int[]{x, y, w, h});
    }

    /**
     * Method that returns String with the window behaviour on startup.
     * @return
     */
    public String getWindowBehaviourOnStartup() {
        return properties.getProperty("windowBehaviourOnStartup");
    }

    public void setWindowBehaviourOnStartup(String behavior) {
        properties.setProperty("windowBehaviourOnStartup", behavior);
    }

    /**
     * Method that returns a Map with fonts that are used to represent in customisation Fonts screen, are used as a
     * map in order to simply store both the label and values for each control
     * @return
     */
    public Map<String, String> getAppFontsPropertiesMap() {
        String mapped = properties.getProperty("appFonts");
        // The raw Map class is used, so the entry types are not checked when decoding.
        return PropertiesMapper.stringToObject(mapped, Map.class);
    }

    /**
     * Method that sets a Map with fonts that are used to represent in customization Fonts screen, are used as a
     * map in order to simply store both the label and values for each control
     * @param appFonts
     */
    public void setAppFontsPropertiesMap(Map<String, String> appFonts) {
        String mapped = PropertiesMapper.objectToString(appFonts);
        properties.setProperty("appFonts", mapped);
    }

    public boolean getHasWhatsNewWindowBeenShown() {
        return getPropertyAsBoolean("hasWhatsNewWindowBeenShown");
    }

    public void setHasWhatsNewWindowBeenShown(boolean beenShown) {
        setPropertyAsBoolean("hasWhatsNewWindowBeenShown", beenShown);
    }

    public long getLastFWUpdateCheckUTC_S() { return getPropertyAsLong("lastFWUpdateCheckUTC_S"); }

    public void setLastFWUpdateCheckUTC_S(long lastFWUpdateCheckUTC_S) { setPropertyAsLong("lastFWUpdateCheckUTC_S", lastFWUpdateCheckUTC_S); }

    public boolean getNotifications_recordingCleanup() {
        return getPropertyAsBoolean("recordingCleanup");
    }

    public void setNotifications_recordingCleanup(boolean recordingCleanup) {
        setPropertyAsBoolean("recordingCleanup", recordingCleanup);
    }

    public int getMaxUndeletedRecordings() {
        return getPropertyAsInt("maxUndeletedRecordings");
    }

    public void setMaxUndeletedRecordings(int maxUndeletedRecordings) {
        setPropertyAsInt("maxUndeletedRecordings", maxUndeletedRecordings);
    }

    public int getMaxBitCount() {
        return getPropertyAsInt("maxBitCount");
    }

    public void setMaxBitCount(int maxBitCount) {
        setPropertyAsInt("maxBitCount", maxBitCount);
    }

    public long getDirSizeLimit_KB() {
        return getPropertyAsLong("dirSizeLimit_KB");
    }

    public void setDirSizeLimit_KB(long dirSizeLimit_KB) {
        setPropertyAsLong("dirSizeLimit_KB", dirSizeLimit_KB);
    }

    public long getMinimumFreeSpace() {
        return getPropertyAsLong("minimumFreeSpace");
    }

    public void setMinimumFreeSpace(long minimumFreeSpace) {
        setPropertyAsLong("minimumFreeSpace", minimumFreeSpace);
    }

    /**
     * Method that returns String with the default directory for the CSV files
     * @return
     */
    public String getDefaultCSVDirectory() {
        return properties.getProperty("defaultCSVDirectory");
    }

    public void setDefaultCSVDirectory(String defaultCSVDirectory) {
        properties.setProperty("defaultCSVDirectory", defaultCSVDirectory);
    }

    /**
     * Method that retrieves the preferred startup tab for the Recording screen
     * @return
     */
    public String getRecordingStartTabBehaviour() {
        return properties.getProperty("recordingStartTabBehaviour");
    }

    public void setRecordingStartTabBehaviour(String behavior) {
        properties.setProperty("recordingStartTabBehaviour", behavior);
    }


    //*** Constants and static vars ********************************************

	/** Filename base for auto properties file. */
    private static final String propsFileName = AppVersion.getAppNameAsFileName("");
    /** How many data records are written per single file. */
	public static final long maxDataRecordsPerFile = Long.MAX_VALUE;
	/** Magic labels for archive files. */
	public static final String magicFileName = "qpsArchive.txt";
	/** Archive name label for Archive class and so archive file name. */
	public static final String filesSetIDNameString = "QPS Recording";
    /** Extension for main archive files. */
	public static final String filesSetIDExt = "qps";
	/** Extension for archive data files. */
	public static final String idxExtension = "dat";
    /** OS directory separator */
    public static final String fileSeparator = File.separator;
    /** Main chart name for listeners. */
    public static final String MAIN_CHARTNameString = "MainChart";
	/** Timeline name for listeners. */
    public static final String TIMELINENameString = "Timeline";
	/** Special log viewer */
	private static final QPSLogviewer qpsLogviewer = new QPSLogviewer();

	/**
	 * If no device config file name is passed to the app on launch, this will
	 * be the default name.
	 */
	public static final String defaultDeviceConfigFileName = "default.xml";

	/**
	 * Connection options in priority order - USB first, TCP second, REST last.
	 */
	public static final ObservableList<ConnectionOptions> connectionPriority =
			FXCollections.observableArrayList();
	static {
		connectionPriority.add(ConnectionOptions.USB);
		connectionPriority.add(ConnectionOptions.TCP);
		connectionPriority.add(ConnectionOptions.REST);
	}


	
	//*** Startup properties ***************************************************

	/** True if QIS logging is switched on. */
	private boolean qisSameLogging = false;

	/** Flag indicating that the qis host has been overridden. */
	private boolean qisHostOverridden = false;

	/** Flag indicating that the qis port has been overridden. */
	private boolean qisPortOverridden = false;

	/** Flag indicating that the qis REST port has been overridden. */
	private boolean qisRestPortOverridden = false;

	/** Flag indicating that the telnet port has been overridden. */
	private boolean telnetPortOverridden = false;

	/**
	 * Checks recorded while the app starts up.
	 */
	private final List<StartupCheck> startupChecks = new ArrayList<>();

	
	//*** Filters **************************************************************
	
	private final List<String> filterNames = new ArrayList<String>();
	private final Map<String, String> filterMap = new HashMap<String, String>();


    private String qisHost = DEFAULT_HOST;
    private int qisPort = DEFAULT_QIS_PORT;
    private int qisRestPort = DEFAULT_QIS_REST_PORT;
    private int telnetPort = DEFAULT_TELNET_PORT;

	// Fonts in application.
	private final AppFonts appFonts = new AppFonts();
	
	private final KeyEventUtils keyEventUtils = new KeyEventUtils();
	
	/**
	 * -1 means no recording start time has been set.
	 */
	private long recordingStartDateTime_nS = -1;
	
	private boolean consoleLogging = false;
	private boolean commandLogging = false;

	// Whether a ready token is emitted for synchronisation.
	private boolean emitReadyToken = false;

	
	//*** public methods *******************************************************

	/**
	 * Fetches the filters list from QIS and fills the filter names and the
	 * map of filter name to sample rate.
	 */
	public void populateFilterNames() {

		// The reply is expected as a comma-separated list of name:rate pairs, for example "a:1000,
		// b:500".
		String cmdStr = "$get filters";
		CmdStruct cmdStruct = new CmdStruct(cmdStr);
		QISManager.getInstance().getQISIOServerBlocking().executeCommand(cmdStruct);

		// Any reply containing FAIL leaves the lists unchanged. Repeated calls add to the existing
		// entries rather than replacing them.
		if(!cmdStruct.response.getFirst().contains("FAIL")) {
			String[] response = cmdStruct.response.getFirst().split(",");
			// Filter names
			for(String header : response) {
				String[] parts = header.split(":");
				// An entry with no colon, or with more than one, is skipped.
				if(parts.length == 2){
					String name = parts[0].trim();
					String sampleRate = parts[1].trim();
					// Names are kept unique in the list, while the map takes the most recent rate
					// for a repeated name.
					if(!filterNames.contains(name)) {
						filterNames.add(name);
					}
					filterMap.put(name, sampleRate);
				}
			}
		}
	}
	
	public AppFonts getAppFonts() {
		return appFonts;
	}
	
	public QPSLogviewer getQpsLogviewer() {
		return qpsLogviewer;
	}
	
	public boolean getQisSameLogging() {
		return qisSameLogging;
	}

	public void setQisSameLogging(boolean loggingOn) {
		qisSameLogging = loggingOn;
	}

	/**
	 * Get whether the qis port number has been overridden.
	 * @return true if the qis port is overridden.
	 */
	public boolean isQisPortOverridden() {
		return qisPortOverridden;
	}

	/**
	 * Get whether the qis REST port number has been overridden.
	 * @return true if the qis REST port is overridden.
	 */
	public boolean isQisRestPortOverridden() {
		return qisRestPortOverridden;
	}

	/**
	 * Returns a list of the available config files in the device config folder
	 * that match a given part number.
	 *  
	 * @param partNo the given partNo. This will be broken down to its base
	 * components and matched to the config files. Only the base component will
	 * be used for matching, so differences in suffix will be ignored. For example
	 * consider if QTL2345-03 is the given partNo. This will be broken down to its
	 * base component QTL2345. This will then be used to match against the available
	 * config files, such that QTL2345-01.xml and QTL2345-02.xml etc will be returned.
	 * 
	 * @return a list of available config files for the given partNo, or an
	 * empty list if no matches are found.
	 */
	public String[] getConfigFilesFor(String partNo) {

		File f = new File(CommonFiles.getApplicationDeviceConfigPath());

		String basePartNo = "";
		// Only the text before the first hyphen is kept. For example, QTL2345-03 becomes QTL2345,
		// and a name with no hyphen is used whole.
		int pos = partNo.indexOf("-");
		if(pos < 0) {
			// partNo has no suffix, something like QTL1700.
			basePartNo = partNo;
		} else {
			// Could be something like QMB1M2-05. In this case, the base part number
			// should be QMB1M2.
			basePartNo = partNo.substring(0, pos);
		}

		final String basePartNoAsFinal = basePartNo;

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File f, String name) {
				// This is a case-insensitive prefix match, so a short base such as QTL17 also
				// matches QTL1700 files.
				return name.toUpperCase().startsWith(basePartNoAsFinal.toUpperCase());
			}
		};

		String[] files = f.list(filter);
		if(files == null) {
			return new String[0];
		}

		// The result is sorted by name, with upper case before lower case.
		String[] sorted = Arrays.copyOf(files, files.length);
		Arrays.sort(sorted);

		return sorted;
	}

	/**
	 * Get the list of startup checks.
	 * @return the list of startup checks.
	 */
	public List<StartupCheck> getStartupChecks() {
		return startupChecks;
	}
	
	/**
	 * Adds a startup check to the list of startup checks.
	 * @param eventType
	 * @param message
	 * @param timeStamp
	 */
	public void addStartupCheck(String eventType, String message, String timeStamp) {
		startupChecks.add(new StartupCheck(eventType, message, timeStamp));
	}

	/**
	 * Clears all the startup checks.
	 */
	public void clearStartupChecks() {
		startupChecks.clear();
	}
	
	/**
	 * Method that returns the filter names.
	 * @return
	 */
	public List<String> getFilterNames() {
		return filterNames;
	}

	/**
	 * Method that returns the map of filter name to sample rate.
	 * @return
	 */
	public Map<String, String> getFilterMap() {
		return filterMap;
	}
	
	/**
	 * Method that gets the KeyEventUtils object for generating key stroke
	 * sequences.
	 * @return A KeyEventUtils object that generates key stroke combinations
	 */
	public KeyEventUtils getKeyEventUtils() {
		return keyEventUtils;
	}	

	public long getRecordingStartDateTime_nS() {
		return recordingStartDateTime_nS;
	}
	
	/**
	 * Unboxing a null argument throws NullPointerException.
	 */
	public void setRecordingStartDateTime_nS(Long recordingStartDateTime_nS) {
		this.recordingStartDateTime_nS = recordingStartDateTime_nS;
	}

	public String getQisHost() {
		return qisHost;
	}

	public void setQisHost(String qisHost) {
		this.qisHostOverridden = !DEFAULT_HOST.equalsIgnoreCase(qisHost)
				&& !ALT_DEFAULT_QIS_HOST.equalsIgnoreCase(qisHost);
		this.qisHost = qisHost;
	}

	public boolean isQisHostOverridden() {
		return this.qisHostOverridden;
	}

	public int getQisPort() {
		return qisPort;
	}

	public void setQisPort(int port) {
		// The overridden flag is recomputed on every set, so setting the default port again clears
		// it.
		this.qisPortOverridden = port != DEFAULT_QIS_PORT;
		this.qisPort = port;
	}

	public int getQisRestPort() {
		return qisRestPort;
	}

	public void setQisRestPort(int port) {
		this.qisRestPortOverridden = port != DEFAULT_QIS_REST_PORT;
		this.qisRestPort = port;
	}

	public boolean isConsoleLogging() {
		return consoleLogging;
	}
	
	public void setConsoleLogging(boolean consoleLogging) {
		this.consoleLogging = consoleLogging;
	}
	
	public boolean isCommandLogging() {
		return commandLogging;
	}

	public void setCommandLogging(boolean commandLogging) { this.commandLogging = commandLogging; }

	public int getTelnetPort() {
		return telnetPort;
	}

	public void setTelnetPort(int telnetPort) {
		this.telnetPortOverridden = telnetPort != DEFAULT_TELNET_PORT;
		this.telnetPort = telnetPort;
	}

	public boolean isTelnetPortOverridden() {
		return this.telnetPortOverridden;
	}

	public boolean isEmitReadyToken() {
		return emitReadyToken;
	}

	public void setEmitReadyToken(boolean emitReadyToken) {
		this.emitReadyToken = emitReadyToken;
	}
}
