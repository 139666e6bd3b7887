package ccs;

import ccs.fw.FWUpdater;
import ccs.fw.VersionBlock;

import commands.CmdStruct;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import properties.AppConfigManager;

import qis.QISIOServer;
import qis.QISManager;

import device.virtualDevice.utils.CreatedDevicesParser;
import device.virtualDevice.utils.VDEntries;

import utils.javafx.QTooltip;

//Represents a single device entry decoded from a device string.
public class CommonConnectionTVEntry {

    //Optional QTL prefix, then 4 digits, 2 digits, and 3 or 4 digits, with an optional 3 digit suffix
    private static final Pattern SERIAL_NUMBER_PATTERN = Pattern.compile("(qtl)?[0-9]{4}-[0-9]{2}-[0-9]{3,4}(-[0-9]{3})?", Pattern.CASE_INSENSITIVE);

    // Initialize attributes for device information
    private final String origDeviceString; // Original device string description
    private String deviceSpecifier; // Specific device identification
    private boolean isLocked;
    private StringProperty serialNo; // Device serial number
    private StringProperty description; // Device description
    private StringProperty connection; // Device connection type
    private StringProperty prefix;
    private StringProperty processor;
    private StringProperty fpga;
    private Button infoButton;
    private VersionBlock infoButtonVersionBlock;

    private ObservableList<ConnectionOptions> conOptsList = FXCollections.observableArrayList(); // List of connection options for the device
    private final Map<ConnectionOptions, ConnectionFeatures> conFeatures = new HashMap<>();

    private boolean isValid = false; // Indicates if the device string is valid

    private InfoOptions state = InfoOptions.NONE;

    private DeviceRecover deviceRecover;

    public CommonConnectionTVEntry(String deviceString) {
        origDeviceString = deviceString;

        DeviceStringDecoder deviceStringDecoder = new DeviceStringDecoder(deviceString);

        this.isValid = deviceStringDecoder.decode();
        if(isValid) {
            deviceSpecifier = deviceStringDecoder.deviceSpecifier;
            initialiseInfoButton();
            this.isLocked = deviceStringDecoder.isLocked();
            // Assign values after decoding the device string
            this.serialNo = new SimpleStringProperty(deviceStringDecoder.serial);
            String name = deviceStringDecoder.name;
            if (name == null || name.trim().isEmpty()) {
                name = "Failed to get device description";
            }
            this.description = new SimpleStringProperty(name);
            this.connection = new SimpleStringProperty(deviceStringDecoder.connection);
            this.processor = new SimpleStringProperty(deviceStringDecoder.processor);
            this.fpga = new SimpleStringProperty(deviceStringDecoder.fpga);

            // The first connection gets its feature entry here, so isHasStream works before any
            // other option is merged in.
            ConnectionOptions co = decodeConOption(connection.get());
            if (!conFeatures.containsKey(co)) {
                ConnectionFeatures cf = new ConnectionFeatures();
                cf.hasStream = deviceStringDecoder.supportsStreaming();

                conFeatures.put(co, cf);
            }

            // With an empty list this only adds the option and never rewrites the connection, so
            // the decoded connection stays current.
            addConOption(connection.get());

            // Compared against the display text, which for virtual devices is "VIRT"; any other
            // casing skips the QIS lookup.
            if(this.connection.get().equals("VIRT")) {
                // This blocks on the QIS server and sends a command, so building a VIRT entry is
                // not a cheap call.
                String virtDevDescription = virtualDeviceDescription();
                if(!virtDevDescription.isEmpty()) {
                    description.set(virtDevDescription);
                }
            }
        }
    }

    // Method to check equality between two CommonConnectionTVEntry objects
    public boolean equals(CommonConnectionTVEntry cctvEntry) {
        // Two entries are equal when their raw serials match, whatever their connections; a null
        // argument throws. This overloads rather than overrides Object.equals, so collections
        // still use identity.
        return cctvEntry.getRawSerialNo().equals(this.getRawSerialNo());
    }

    // Method to get the device specifier for the given connection, or the current one if null
    public String getDeviceSpecifier(String connection) {
        if(connection == null) {
            // Example: connection "USB" and serial "1999-05-001" give "USB::1999-05-001".
            return getConnection() + "::" + getRawSerialNo();
        } else {
            return connection + "::" + getRawSerialNo();
        }
    }

    public String getOrigDeviceString() {
        return origDeviceString;
    }

    private String getRawSerialNo() { return serialNo.get(); }

    //Public serial number method aims to provide a serial number always beginning with QTL
    public String getSerialNo() {
        String s = serialNo.get();
        boolean validSerialNo = serialNoCheck(s);
        //First check if the serial is valid
        if(validSerialNo) {
            // Example: "1999-05-001" matches the pattern and becomes "QTL1999-05-001";
            // "qtl1999-05-001" comes back unchanged, keeping its lowercase prefix.
            if (s.toLowerCase().startsWith("qtl")) {
                //If it starts with QTL, then return it
                return s;
            } else {
                //If it doesn't start with QTL then the start must be 4 digits, add the QTL to the start
                return "QTL" + s;
            }
        } else if (isValidASCIIName(s)) {
            //Else if it is a valid letters and digits only name, return that as it is
            return s;
        } else {
            // Reached when the serial holds any character that is neither a letter nor a digit,
            // such as a space or an underscore.
            return "NO_SERIAL";
        }
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    private boolean isValidASCIIName(String str) {
        char[] charArray = str.toCharArray();
        for(char c: charArray) {
            // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
            if(!Character.isLetterOrDigit(c)) return false;
        }
        return true;
    }

    public boolean serialNoCheck(String serialNo) {
        // matches() needs the whole string to fit, so a serial with extra text before or after it
        // is rejected. A null serial throws.
        Matcher matcher = SERIAL_NUMBER_PATTERN.matcher(serialNo);
        return matcher.matches();
    }

    //Get method for serialNumber property - will allow getValues to be tracked during instance change
    public StringProperty getSerialNoProperty() {
        return serialNo;
    }

    //Sets the serial number for the device
    public void setSerialNo(String serialNo) {
        if (serialNo == null) {
            // Null becomes empty, which later makes getSerialNo return "" through the name check
            // rather than "NO_SERIAL".
            this.serialNo.set(""); // Set as an empty string
        } else {
            this.serialNo.set(serialNo);
        }
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description)   {
        this.description.set((description));
    }

    public String getConnection() {
        return this.connection.get();
    }

    public void setConnection(String connection) {
        this.connection.set(connection);
    }

    public String getVirtualSource() {
        // With no "VirtualSource:" tag the answer defaults to "Yes".
        String vSource = "Yes";
        int vSourceIndex = origDeviceString.indexOf("VirtualSource:");
        if(vSourceIndex != -1) {
            String rhs = origDeviceString.substring(vSourceIndex + "VirtualSource:".length());
            // Only the first space-separated token after the tag is kept; an empty value right
            // before a space gives "".
            String[] tokens = rhs.split(" ");
            vSource = tokens[0].trim();
        }

        return vSource;
    }

    public Button getInfoButton() {
        return this.infoButton;
    }

    public boolean isHasStream() {
        String s = getConnection();

        // The current connection is looked up again, so after a merge changes the connection, the
        // answer follows the new option.
        ConnectionOptions co = decodeConOption(s);

        if (conFeatures.containsKey(co)) {
            return conFeatures.get(co).hasStream;
        }

        return false;
    }

    public String getProcessor() {
        return this.processor.get();
    }

    public String getFpga() {
        return this.fpga.get();
    }

    // Enum decode the String conOption
    private ConnectionOptions decodeConOption(String code) {
        return ConnectionOptions.getByCode(code);
    }

    // Method to add connection options to the list if not already present
    public void addConOption(CommonConnectionTVEntry cctvEntry) {
        // Decode the connection option from the provided entry
        ConnectionOptions co = decodeConOption(cctvEntry.getConnection());

        // The first feature record for an option wins; a later entry with the same option does not
        // change hasStream.
        if (!conFeatures.containsKey(co)) {
            ConnectionFeatures cf = new ConnectionFeatures();
            cf.hasStream = cctvEntry.isHasStream();

            conFeatures.put(co, cf);
        }

        if (!conOptsList.contains(co)) {
            // A single option needs no sort and leaves the connection as it is. Once there are two
            // or more, the connection moves to the highest priority option.
            if (conOptsList.isEmpty()) {
                conOptsList.add(co); // Add the option if the list is empty
            } else {
                conOptsList.add(co);
                sortConOptions(); // Sort the list of connection options
                // Sets the display text, such as "ReST", which getByCode still maps back because
                // it lowercases its input.
                setConnection(conOptsList.getFirst().getText()); // Update the connection to the first option
            }
        }
    }

    // Method to add a connection option to the list if not already present
    public void addConOption(String con) {
        // Decode the connection option from the provided string
        ConnectionOptions conOp = decodeConOption(con);

        if (!conOptsList.contains(conOp)) {
            if (conOptsList.isEmpty()) {
                conOptsList.add(conOp); // Add the option if the list is empty
            } else {
                conOptsList.add(conOp);
                sortConOptions(); // Sort the list of connection options
                setConnection(conOptsList.getFirst().getText()); // Update the connection to the first option
            }
        }
    }

    public boolean removeConOption(String code) {
        conOptsList.remove(ConnectionOptions.getByCode(code));
        // Returns true once the entry has no options left, so the caller can drop it.
        return conOptsList.isEmpty();
    }

    // Method to sort the list of connection options based on priority
    public void sortConOptions() {
        // Priority is the index in AppConfigManager.connectionPriority. An option missing from
        // that list gets -1 and sorts ahead of every listed one.
        conOptsList.sort(new ConnectionPriorityComparator());
    }

    // Getter method to retrieve the list of connection options
    public ObservableList<ConnectionOptions> getConOptsList() {
        return conOptsList;
    }

    void setConOptsList(ObservableList<ConnectionOptions> conOptsList) {
        // This replaces the list reference; anyone holding the old list from getConOptsList will
        // not see later changes.
        this.conOptsList = conOptsList;
    }

    void setConOptsList(ConnectionOptions conOptsList) {
        // setAll keeps the same list instance, so any bound view updates.
        this.conOptsList.setAll(conOptsList);
    }

    public boolean isConnectionOptionInList(ConnectionOptions connectionOption) {
        for (ConnectionOptions conOpt : conOptsList) {
            // Compares by code, so this matches an equal option even in a list supplied through
            // setConOptsList.
            if (conOpt.getCode().equals(connectionOption.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built before the properties are set, so only valid entries have a button; getInfoButton
     * returns null for invalid ones.
     */
    private void initialiseInfoButton() {
        this.infoButton = new Button();

        int buttonWH = 20;
        infoButton.setPrefWidth(buttonWH);
        infoButton.setMinWidth(buttonWH);
        infoButton.setMaxWidth(buttonWH);
        infoButton.setPrefHeight(buttonWH);
        infoButton.setMinHeight(buttonWH);
        infoButton.setMaxHeight(buttonWH);

        infoButton.setBackground(null);

        setState(InfoOptions.NONE);

        infoButton.setOnAction(e -> {
            if(state == InfoOptions.FW_UPDATE) {
                final FWUpdater fwUpdater = new FWUpdater(null);

                // If no download directory can be set, show the error and do not start the update.
                boolean downloadDirSet = fwUpdater.getDownloadDirectory();
                if (!downloadDirSet)
                {
                    fwUpdater.showErrorDialog();

                    // Drop out here without firing the update
                    return;
                }

                // Now, check if the file is already present:
                boolean continueUpdate = fwUpdater.checkIfUpdateFileAlreadyExists(infoButtonVersionBlock);
                if (!continueUpdate)
                {
                    return;
                }

                // Run the firmware update download:
                fwUpdater.downloadUpdate(infoButtonVersionBlock);
            }
            else if(state == InfoOptions.SCAN_ISSUE) {
                onResetDevice(true);
            }
        });
    }

    //Calls the recover callback for this device
    public void onResetDevice(boolean useScanErrorWording) {
        if(deviceRecover!= null) {
            // The highest priority option is passed as the connection to recover over; an empty
            // list throws.
            ConnectionOptions connectionType = conOptsList.getFirst();
            deviceRecover.onRecoverDevice(useScanErrorWording, serialNo.get(), connectionType);
        }
    }

    public void setState(InfoOptions state) {
        this.state = state;

        int buttonWH = 20;
        double imageWidth = 18.0;
        double imageHeight = 18.0;

        // Every case but the default shows an 18 pixel icon fitted into the fixed 20 pixel button;
        // the default clears the graphic and hides the button.
        switch (state) {
            case FW_UPDATE:
                Image buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/download-button.png")).toExternalForm(), imageWidth, imageHeight,
                        true, true);
                ImageView buttonImageView = new ImageView(buttonImage);
                buttonImageView.setPreserveRatio(true);
                buttonImageView.setFitHeight(buttonWH);
                buttonImageView.setFitWidth(buttonWH);
                infoButton.setGraphic(buttonImageView);
                infoButton.setTooltip(new QTooltip("A more up to date version of the device firmware is available for download"));
                infoButton.setVisible(true);
                infoButton.setCursor(Cursor.HAND);
                break;
            case DEVICE_LOCKED:
                buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/locked.png")).toExternalForm(), imageWidth, imageHeight,
                        true, true);
                buttonImageView = new ImageView(buttonImage);
                buttonImageView.setPreserveRatio(true);
                buttonImageView.setFitHeight(buttonWH);
                buttonImageView.setFitWidth(buttonWH);
                infoButton.setGraphic(buttonImageView);
                infoButton.setTooltip(new QTooltip("This device is locked, it is either not responding, or is open in another application"));
                infoButton.setVisible(true);
                infoButton.setCursor(Cursor.DEFAULT);
                break;
            case SCAN_ISSUE:
                buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/yellow-warning-sign.png")).toExternalForm(), imageWidth, imageHeight,
                        true, true);
                buttonImageView = new ImageView(buttonImage);
                buttonImageView.setPreserveRatio(true);
                buttonImageView.setFitHeight(buttonWH);
                buttonImageView.setFitWidth(buttonWH);
                infoButton.setGraphic(buttonImageView);
                infoButton.setTooltip(new QTooltip("An error occurred while checking this device's capabilities"));
                infoButton.setVisible(true);
                infoButton.setCursor(Cursor.HAND);
                break;
            case NOT_USABLE:
                buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/block_24dp_000000_FILL0_wght400_GRAD0_opsz24.png")).toExternalForm(), imageWidth, imageHeight,
                        true, true);
                buttonImageView = new ImageView(buttonImage);
                buttonImageView.setPreserveRatio(true);
                buttonImageView.setFitHeight(buttonWH);
                buttonImageView.setFitWidth(buttonWH);
                infoButton.setGraphic(buttonImageView);
                infoButton.setTooltip(new QTooltip("This device does not have stream or breaker capabilities and is not usable by QPS"));
                infoButton.setVisible(true);
                infoButton.setCursor(Cursor.DEFAULT);
                break;
            // NONE and null both end up here, leaving a hidden button with an empty tooltip.
            case null, default:
                infoButton.setGraphic(null);
                infoButton.setTooltip(new QTooltip(""));
                infoButton.setVisible(false);
                infoButton.setCursor(Cursor.DEFAULT);
                break;
        }
    }

    public void setInfoButtonVersionBlock(VersionBlock versionBlock) {
        this.infoButtonVersionBlock = versionBlock;
    }

    public boolean isValid() {
        return isValid;
    }

    private String virtualDeviceDescription() {
        //If this is not a VIRT device then do nothing
        if(!connection.get().equals("VIRT")) return "";

        //Now attempt to find the device description from the $created devices? call
        String virtDevName = serialNo.get();

        //Get the created devices list
        CmdStruct cmd = new CmdStruct("$created devices?");
        // Blocks until a QIS server is available before sending the command.
        QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
        qisServer.executeCommand(cmd);

        //If the cmd is not valid then we have failed, quit
        if(cmd.response == null || cmd.response.isEmpty()) return "";

        //Now we need to find the VIRT device and the description
        for(int i = 0; i < cmd.response.size() -1; i++) {
            //Get the texts for this entry
            String vd = cmd.response.get(i);
            CreatedDevicesParser parser = new CreatedDevicesParser();
            boolean ok = parser.parse(vd);
            if(ok) {
                VDEntries vdEntries = parser.vdEntries;
                // Names must match exactly, case included, with the raw serial of this entry.
                if(vdEntries.getName().equals(virtDevName))
                {
                    //Grab the description from this match and return
                    return vdEntries.getDescription();
                }
            }
        }

        // An empty result tells the constructor to keep the decoded description.
        return "";
    }


    public void setDeviceReset(DeviceRecover deviceRecover) {
        this.deviceRecover = deviceRecover;
    }

    // Method to get the string representation of the CommonConnectionTVEntry object
    @Override
    public String toString() {
        return "CommonConnectionTVEntry [origDeviceString=" + origDeviceString + ", deviceSpecifier=" + deviceSpecifier + ", serialNo=" + serialNo
                + ", description=" + description + ", connection=" + connection + ", conOptsList=" + conOptsList + ", conFeatures=" + conFeatures + ", isValid="+ isValid +
                ", isLocked=" + isLocked + "]";
    }

    private static class ConnectionFeatures {
        public boolean hasStream = false;
    }

    // Comparator class for sorting connection options based on priority defined in AppConfigManager
    static class ConnectionPriorityComparator implements Comparator<ConnectionOptions> {
        @Override
        public int compare(ConnectionOptions first, ConnectionOptions second) {
            int priority0 = AppConfigManager.connectionPriority.indexOf(first);
            int priority1 = AppConfigManager.connectionPriority.indexOf(second);
            return Integer.compare(priority0, priority1);
        }
    }
}
