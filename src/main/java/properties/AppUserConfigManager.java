/*
 * Holds one properties file location and its key/value pairs in memory, and converts values to and
 * from strings for the typed getters and setters. load() reads the file into the in-memory set,
 * while the setters change only memory. Every typed getter goes through getPropertyAsString, so a
 * missing key and the literal text null both come back as null.
 */
package properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public abstract class AppUserConfigManager {

    protected File propertiesFile;
    protected Properties properties;

    //**************************************************************************************************************
    public AppUserConfigManager(File propertiesFile) {
        this.propertiesFile = propertiesFile;
        this.properties = new Properties();
    }
    //**************************************************************************************************************


    //**************************************************************************************************************
    // Getters/setters for properties file
    public File getPropertiesFile() { return propertiesFile; }
    /**
     * Changing the file neither clears nor reloads the in-memory properties; call load() to read
     * the new file.
     */
    public void setPropertiesFile(File propertiesFile) { this.propertiesFile = propertiesFile; }
    public void setPropertiesFile(String propertiesFile) { setPropertiesFile(new File(propertiesFile)); }
    //**************************************************************************************************************


    //**************************************************************************************************************
    // Getters and setters for properties held by this config manager

    // Properties
    public String getPropertyAsString(String propertyName) {
        String propertyValue = properties.getProperty(propertyName);
        // The literal text null is treated the same as a missing key; both return null.
        if ("null".equals(propertyValue)) {
            return null;
        }
        else {
            return propertyValue;
        }
    }
    public void setPropertyAsString(String propertyName, String propertyValue) {
        properties.setProperty(propertyName, propertyValue);
    }


    public Boolean getPropertyAsBoolean(String propertyName) {
        String sValue = getPropertyAsString(propertyName);
        // Any text other than true, in any letter case, parses as false rather than failing.
        return sValue == null ?  null : Boolean.parseBoolean(sValue);
    }
    public Integer getPropertyAsInt(String propertyName) {
        String sValue = getPropertyAsString(propertyName);
        // Non-numeric text throws NumberFormatException; the Long and Double getters behave the
        // same way.
        return sValue == null ?  null : Integer.parseInt(sValue);
    }
    public Long getPropertyAsLong(String propertyName) {
        String sValue = getPropertyAsString(propertyName);
        return sValue == null ?  null : Long.parseLong(sValue);
    }
    public Double getPropertyAsDouble(String propertyName) {
        String sValue = getPropertyAsString(propertyName);
        return sValue == null ?  null : Double.parseDouble(sValue);
    }

    /**
     * Values are stored with String.valueOf, the same format the matching getter parses back; for
     * example, a double of 3 is stored as 3.0.
     */
    public void setPropertyAsBoolean(String propertyName, boolean propertyValue) {
        String sValue = String.valueOf(propertyValue);
        properties.setProperty(propertyName, sValue);
    }
    public void setPropertyAsInt(String propertyName, int propertyValue) {
        String sValue = String.valueOf(propertyValue);
        properties.setProperty(propertyName, sValue);
    }
    public void setPropertyAsLong(String propertyName, long propertyValue) {
        String sValue = String.valueOf(propertyValue);
        properties.setProperty(propertyName, sValue);
    }
    public void setPropertyAsDouble(String propertyName, double propertyValue) {
        String sValue = String.valueOf(propertyValue);
        properties.setProperty(propertyName, sValue);
    }
    //**************************************************************************************************************


    //**************************************************************************************************************
    // File load/save methods
    public boolean load() {

        // Load the main properties file
        try (FileInputStream inputStream = new FileInputStream(propertiesFile)) {
            // Properties.load adds to the pairs already in memory and overwrites matching keys;
            // keys absent from the file are kept.
            properties.load(inputStream);
        }
        catch (IOException exception) {
            // A missing or unreadable file surfaces as an IOException and turns into a false
            // result instead of propagating.
            return false;
        }

        return true;
    }

    public boolean save() {
        return true;
    }
    //**************************************************************************************************************
}
