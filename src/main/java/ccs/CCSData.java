/*
 * Holds one application-wide state object, created when the class loads and reached through
 * getInstance. It stores the current recording, an exit flag, how the application was launched,
 * whether the connection is to an archive or a device, and an observable placeholder text. Callers
 * read and write these through the public fields or the accessors.
 */
package ccs;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Class to hold member variables which can be modified by the CCSController
 */
public class CCSData {

    private static final CCSData INSTANCE = new CCSData();
    public static final String SCANNING_FOR_DEVICES_TEXT = "Scanning for Devices";
    public static final String CONNECTING_TO_QIS_TEXT = "Connecting to QIS";
    public String recording = null;
    public boolean exitRequested = false;
    public CCSData.LaunchType launchType;
    private final StringProperty placeholderTextProperty = new SimpleStringProperty("");
    private CCSData.ConnectionType connectionType;

    public static CCSData getInstance() {
        return INSTANCE;
    }

    public CCSData.ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public void setConnectionType(CCSData.ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public enum ConnectionType {
        ARCHIVE,
        DEVICE
    }

    public enum LaunchType {
        MAIN,
        NEW_CONNECTION
    }

    /**
     * Restore default values
     */
    public void clear() {
        // Only recording and exitRequested are reset here; launchType, connectionType and the
        // placeholder text keep their values.
        recording = null;
        exitRequested = false;
    }

    public StringProperty getPlaceholderTextProperty() {
        return placeholderTextProperty;
    }
}
