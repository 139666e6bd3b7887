/*
 * Owns the configuration directory, the app and user properties files and one config manager for
 * each, behind a lazily created shared instance. Callers first choose the file locations with
 * initialiseToCommonFiles, initialiseToUnitTestFiles or the setters. They then call initialise,
 * which creates any missing folder and files and builds the two managers, and only after that load
 * or save. The app and user property accessors delegate to those managers, so they need initialise
 * to have run.
 */
package properties;

import com.elsano.qc.utils.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

public class ConfigManager {

    private final Logger LOGGER = LoggerFactory.getLogger(ConfigManager.class);

    private AppConfigManager appConfigManager;
    private UserConfigManager userConfigManager;
    private File configDir;
    private File appConfigFile;
    private File userConfigFile;


    //**************************************************************************************************************
    // Initialisation and constructor
    private static volatile ConfigManager instance = null;
    /**
     * Double-checked locking with a volatile field; the private constructor leaves every field
     * null until an initialise method runs.
     */
    public static ConfigManager getInstance() {
        if(instance == null) {
            synchronized(ConfigManager.class) {
                if( instance == null ) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    private ConfigManager() {}
    //**************************************************************************************************************


    //**************************************************************************************************************
    // Set up default file locations
    public void initialiseToCommonFiles() {
        this.configDir = CommonFiles.getConfigurationDirectory();
        this.appConfigFile = CommonFiles.getAppConfigurationFile();
        this.userConfigFile = CommonFiles.getUserConfigurationFile();
    }
    //**************************************************************************************************************

    //**************************************************************************************************************
    // Set up config directory/properties files to point to easy-to-find unit test files
    public void initialiseToUnitTestFiles() {
        // On systems that are neither Windows nor macOS, the method returns early and leaves the
        // three file fields as they were.
        if(OS.isWindows()) {
            configDir = new File("C:\\Temp\\files\\Config");
        }
        else if (OS.isMac()) {
            configDir = new File("/Users/testuser/sample/files");
        }
        else
        {
            return;
        }
        // Both files sit directly in the chosen folder, joined with the platform separator.
        appConfigFile = new File(configDir + File.separator + "app.properties");
        userConfigFile = new File(configDir + File.separator + "user.properties");
    }
    //**************************************************************************************************************

    //**************************************************************************************************************
    // Initialise any missing directories/files before attempting to use the class
    public void initialise() {
        // Ensure that the /config folder and the app.properties and user.properties files exist, creating them if not

        if (!configDir.exists()) {
            boolean makeOK = configDir.mkdirs();
            if (!makeOK) {
                // A failed mkdirs is only logged. The file creation below then fails and is logged
                // too, and initialise still goes on to build the managers.
                LOGGER.error("Error creating the app/user /config directory");
            }
        }

        if (!appConfigFile.exists()) {
            try {
                // createFile throws if the file already exists, which the exists check avoids; the
                // resulting empty file loads as an empty set of properties.
                Files.createFile(appConfigFile.toPath());
            }
            catch (IOException exception) {
                LOGGER.error("Error creating the app.properties file");
            }
        }

        if (!userConfigFile.exists()) {
            try {
                Files.createFile(userConfigFile.toPath());
            }
            catch (IOException exception) {
                LOGGER.error("Error creating the user.properties file");
            }
        }

        // Create the app/user config managers for the properties files
        appConfigManager = new AppConfigManager(appConfigFile);
        userConfigManager = new UserConfigManager(userConfigFile);
    }
    //**************************************************************************************************************


    //**************************************************************************************************************
    // load/save methods
    public boolean load() {
        boolean loadOK;

        // Load both properties files
        loadOK = appConfigManager.load();
        if (!loadOK) {
            return false;
        }
        loadOK = userConfigManager.load();
        if (!loadOK) {
            return false;
        }

        return true;
    }

    public boolean save() {
        boolean saveOK;

        // Save both properties files
        saveOK = appConfigManager.save();
        if (!saveOK) {
            return false;
        }
        saveOK = userConfigManager.save();
        if (!saveOK) {
            return false;
        }

        return true;
    }
    //**************************************************************************************************************

    //**************************************************************************************************************
    // Getters and setters for file objects
    public File getConfigDir() {
        return configDir;
    }
    /**
     * Setting a file here does not affect managers already built; call initialise again for them
     * to use it.
     */
    public void setConfigDir(File configDir) {
        this.configDir = configDir;
    }
    public File getAppConfigFile() {
        return appConfigFile;
    }
    public void setAppConfigFile(File appConfigFile) {
        this.appConfigFile = appConfigFile;
    }
    public File getUserConfigFile() {
        return userConfigFile;
    }
    public void setUserConfigFile(File userConfigFile) {
        this.userConfigFile = userConfigFile;
    }
    //**************************************************************************************************************


    //**************************************************************************************************************
    // Getter methods for app/user config managers
    public AppConfigManager getAppConfigManager() {
        // Null until initialise has run.
        return appConfigManager;
    }
    public UserConfigManager getUserConfigManager() {
        return userConfigManager;
    }
    //**************************************************************************************************************


    //**************************************************************************************************************
    // Getter and setter methods for config file item(s)
    public String getAppPropertyAsString(String propertyName) {
        // A missing key and the stored text null both return null, as decided by
        // getPropertyAsString.
        return appConfigManager.getPropertyAsString(propertyName);
    }
    public void setAppPropertyAsString(String propertyName, String propertyValue) {
        appConfigManager.setPropertyAsString(propertyName, propertyValue);
    }

    public String getUserPropertyAsString(String propertyName) {
        return userConfigManager.getPropertyAsString(propertyName);
    }
    public void setUserPropertyAsString(String propertyName, String propertyValue) {
        userConfigManager.setPropertyAsString(propertyName, propertyValue);
    }
    //**************************************************************************************************************
}
