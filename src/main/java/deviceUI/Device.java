/*
 * Wraps a VirtualDevice for the user interface and keeps its DeviceConfiguration current. If the
 * device responds at construction, device properties are built, their IDN lines go into the
 * archive configuration, and listeners are registered. Fixture changes, and changes in connection
 * validity, rebuild the configuration through build(addPower()). Reset actions first ask the user
 * to confirm, then send a device command; on success they refresh the controllers and any open tab
 * panes. deviceOrdering produces the channel list for the device kind.
 */
package deviceUI;

import commands.DeviceResponseObject;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import application.userMessages.UserMessageDialog;

import fixtures.Fixture;
import fixtures.FixtureChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import device.controller.CommonController;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VChannel;
import device.virtualDevice.VConfiguredSupplyChannel;
import device.virtualDevice.VirtualDevice;

import utils.listeners.QChangeListener;

public class Device {

    private final VirtualDevice virtualDevice;

    /**
     * Rebuilt in place by fixtureChange each time a listener fires.
     */
    private final DeviceConfiguration initialConfig;
    /**
     * Gets the IDN lines from deviceProperties at construction, when the device responds.
     */
    private final DeviceConfigurationArchive archiveConfig;
    protected DeviceProperties deviceProperties;

    public Device(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
        initialConfig = new DeviceConfiguration(virtualDevice);
        archiveConfig = new DeviceConfigurationArchive(virtualDevice);
        // Properties and listeners are only set up when the device responds at build time.
        // Otherwise deviceProperties stays null until deviceProperties() builds it.
        if (virtualDevice.isDeviceResponding()) {
            deviceProperties = new DeviceProperties(virtualDevice);
            List<String[]> idnLines = deviceProperties.getIdnLines();
            archiveConfig.setIdnLines(idnLines);
            // Listeners are registered only in this branch, so a device that does not respond at
            // construction never triggers automatic rebuilds from this object.
            addListeners();
        }
    }


    private void addListeners() {

        Fixture fixture = getVirtualDevice().getFixture();

        // A device without a fixture gets only the properties listener.
        if (fixture != null) {
            FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
            fixture.addListener(fixtureChangeHandler);
        }

        DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
        getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
    }


    private class FixtureChangeHandler implements QChangeListener<Fixture> {
        @Override
        public void changedSimple(Fixture fixChange) {
            fixtureChange(fixChange);
        }
    }


    /**
     * isValidConnection starts false and a rebuild happens only on a change. Example: updates
     * valid=true, true, false trigger two rebuilds. A first update with valid=false triggers none.
     */
    private class DevicePropertiesHandler implements QChangeListener<device.virtualDevice.DeviceProperties> {
        protected boolean isValidConnection;

        @Override
        public void changedSimple(device.virtualDevice.DeviceProperties devProps) {
            if (devProps.getIsValidConnection() != isValidConnection) {
                // The flag is updated after the rebuild, so the comparison always uses the state
                // from before this update.
                deviceChange(devProps);
                isValidConnection = devProps.getIsValidConnection();
            }
        }
    }


    public VirtualDevice getVirtualDevice() {
        return virtualDevice;
    }


    public DeviceConfiguration getDeviceConfiguration() {
        return initialConfig;
    }


    /**
     * Returns the archive configuration, while getDeviceConfiguration returns the configuration
     * that is rebuilt.
     */
    public DeviceConfigurationArchive getInitialConfig() {
        return archiveConfig;
    }


    /**
     * True unless the device is a PAM_AC or a breaker measure device. fixtureChange passes this
     * flag to build.
     */
    public boolean addPower() {
        return !virtualDevice.getIdentity().isPAM_AC() && !virtualDevice.getIdentity().isBreakerMeasureDevice();
    }

    //public methods common to all device states


    public void deviceProperties() {
        // A new properties window is created only when none exists or the current one has been
        // closed. Otherwise the call does nothing and does not bring the window forward.
        if (deviceProperties == null || !deviceProperties.isShowing()) {
            deviceProperties = new DeviceProperties(virtualDevice);
            deviceProperties.show();
        }
    }

    public void resetToDefaultState() {

        boolean proceed = showUserConfirmationDialog_default("Confirm Resetting of the Device to Default State");
        // Declining, or closing the dialog, returns before any command is sent.
        if (!proceed) return;

        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "CONFig:DEFault STATE");
        // The tabs are refreshed only when the device reports success. On failure the device state
        // is not reloaded.
        if (devResObj.isOK) {
            resetTabs();
        } else {
            String title = "Reset to Default State";
            String headerText = "An error occurred resetting the device to its default state.";
            String contentText = "Check the configuration and retry.";
            // Only the header and content are shown. The error dialog gets no title.
            showErrorDialog(headerText, contentText);
        }
    }


    public void resetToFactoryState() {

        boolean proceed = showUserConfirmationDialog_factory("Confirm Resetting of the Device to Factory Settings");
        if (!proceed) return;

        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "CONFig:DEFault FACTory");
        if (devResObj.isOK) {
            resetTabs();
        } else {
            String title = "Reset to Factory State";
            String headerText = "An error occurred resetting the device to its factory settings.";
            String contentText = "Check the configuration and retry.";
            showErrorDialog(headerText, contentText);
        }
    }

    /**
     * Reloads the common controller state first, then tells each existing tab pane it is back at
     * its default state. Panes that are not open (null) are skipped.
     */
    private void resetTabs() {
        CommonController commonController = virtualDevice.getCommonController();
        if (commonController != null) commonController.refreshFullState();

        TabManager tabManager = Globals.chartWindowClass.getTabManager();

        OutputTabPane outputTabPane = tabManager.outputTabPane();
        if (outputTabPane != null) outputTabPane.onSetToDefaultState();

        RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
        if (recordingTabPane != null) recordingTabPane.onSetToDefaultState();

        PatternsTabPane patternsTabPane = tabManager.patternsTabPane();
        if (patternsTabPane != null) patternsTabPane.onSetToDefaultState();

        TriggeringTabPane triggeringTabPane = tabManager.triggeringTabPane();
        if (triggeringTabPane != null) triggeringTabPane.onSetToDefaultState();

        // Do same for breaker data (if breaker):

        if (virtualDevice.supportsBreaker()) {
            // Breaker state lives in its own controller, so it needs a separate refresh.
            virtualDevice.getBreakerController().refreshFullState();
        }

    }

    /**
     * No is the default button, so pressing Enter declines. Closing the dialog gives an empty
     * Optional, which also returns false.
     */
    private boolean showUserConfirmationDialog_default(final String title) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(Globals.primaryStage);
        alert.setTitle(title);
        alert.setHeaderText("Confirm the resetting of the device.");
        String contextText = "Are you sure you want to reset the device?";
        alert.setContentText(contextText);
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);
        Optional<ButtonType> option = alert.showAndWait();
        return option.filter(ButtonType.YES::equals).isPresent();
    }

    private boolean showUserConfirmationDialog_factory(final String title) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(Globals.primaryStage);
        alert.setTitle(title);
        alert.setHeaderText("Confirm the resetting of the device.");
        String contextText = "Are you sure you want to reset the device?";
        // Same as the default-state dialog, plus a warning that the LAN settings may need to be
        // reset.
        contextText += "\n\nNote that resetting the device to factory settings may require the LAN settings to be reset.";
        alert.setContentText(contextText);
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);
        Optional<ButtonType> option = alert.showAndWait();
        return option.filter(ButtonType.YES::equals).isPresent();
    }

    private void showErrorDialog(String headerText, String contentText) {
        UserMessageDialog.showError(headerText, contentText);
    }

    /**
     * Checks run in order: PAM or PPM_PAM, then PPM, then breaker measure. Any other identity
     * returns null, not an empty list.
     */
    public List<FixtureChannel> deviceOrdering() {

        List<FixtureChannel> fixtureChannels = null;

        if (virtualDevice.getIdentity().isPAM() || virtualDevice.getIdentity().isPPM_PAM()) {
            fixtureChannels = deviceOrdering_PAM();
        } else if (virtualDevice.getIdentity().isPPM()) {
            fixtureChannels = deviceOrdering_PPM();
        } else if (virtualDevice.getIdentity().isBreakerMeasureDevice()) {
            fixtureChannels = deviceOrderingBreakerMeasures();
        }

        return fixtureChannels;
    }

    private List<FixtureChannel> deviceOrderingBreakerMeasures() {
        // A device that identifies as a breaker measure device but is not a BreakerMeasureDevice
        // gets an empty list. Stream.toList returns an unmodifiable list.
        if (virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {

            //Get the measurement names to build the initial (non-Fixture) ordering

            return breakerMeasureDevice.getBreakerSupport().getMeasurementsAsList().stream()
                    .map(measurement -> {
                        FixtureChannel fixtureChannel = new FixtureChannel();
                        fixtureChannel.name = measurement.getName();
                        return fixtureChannel;
                    }).toList();
        } else {
            return Collections.emptyList();
        }
    }

    //Based on the configured supply channels of the VirtualDevice, create a new
    // list of FixtureChannel's that represents this configuration.
    private List<FixtureChannel> deviceOrdering_PPM() {

        // Builds one FixtureChannel per configured supply channel, in configured order. Only the
        // name is set.
        List<FixtureChannel> fixtureChannels = new ArrayList<>();

        List<VConfiguredSupplyChannel> vConfiguredSupplyChannels = virtualDevice.getVSupply().getConfiguredChannelList();

        for (int i = 0; i < vConfiguredSupplyChannels.size(); i++) {
            VConfiguredSupplyChannel vConfiguredSupplyChannel = vConfiguredSupplyChannels.get(i);
            VChannel vChannel = vConfiguredSupplyChannel.getvChannel();
            String name = vChannel.name;
            FixtureChannel fixtureChannel = new FixtureChannel();
            fixtureChannel.name = name;
            fixtureChannels.add(fixtureChannel);
        }
        return fixtureChannels;
    }

    private List<FixtureChannel> deviceOrdering_PAM() {
        // Returns the fixture's own list rather than building new FixtureChannel entries, unlike
        // the other orderings.
        return virtualDevice.getFixture().getFixtureChannels().getFixtureChannels();
    }

    /**
     * devProps is not used. The current fixture is read again, so a connection change rebuilds the
     * configuration the same way a fixture change does.
     */
    private void deviceChange(device.virtualDevice.DeviceProperties devProps) {
        Fixture fixChange = getVirtualDevice().getFixture();
        fixtureChange(fixChange);
    }

    /**
     * fixChange is not used. The rebuild depends only on the virtual device's state through
     * addPower.
     */
    public void fixtureChange(Fixture fixChange) {
        //Rebuild the configuration
        initialConfig.build(addPower());
    }


}
