package application;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import device.virtualDevice.DeviceProperties;
import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;
import utils.listeners.QChangeListener;

/**
 * A class to handle GUI for device specific things that can happen when streaming, for example checking device faults.
 */
public class DeviceStatusGUI implements QChangeListener<DeviceProperties> {

    /**
     * Replaces any fault text containing "invalid or no longer valid". It is also used to remove
     * matching dialogs, so the text must stay the same in both places.
     */
    public static final String COMMON_DEVICE_INVALID_CONTENT = "The device appears to be no longer available. Check the device is still powered on and connected, and is not in use by another program or user.";
    // the chart window that is attached to
    private final ChartWindowController chartWindowController;

    // The stream source that this class is attached to.
    private final StreamSource streamSource;

    // whether the stream source is live or from a file
    private final ReadOnlyBooleanProperty isLiveProperty;

    // store all current device faults, e.g. from the 'tst?' command
    private final List<String> faults = new ArrayList<>();

    /**
     * Create the device status GUI for the ChartWindow and Stream Source and if the stream source is live or file
     *
     * @param chartWindowController The ChartWindow it is attached to.
     * @param streamSource The stream source it is attached to.
     * @param isLiveProperty True if the source is live, otherwise the source is file.
     */
    public DeviceStatusGUI(final ChartWindowController chartWindowController, StreamSource streamSource, ReadOnlyBooleanProperty isLiveProperty) {
        this.chartWindowController = chartWindowController;
        this.streamSource = streamSource;
        this.isLiveProperty = isLiveProperty;

        // A file source disables everything. A live source stays enabled only if the device values
        // load.
        if (!isLive()) {
            setDisableAll(true);
        } else {
            setDisableAll(false);
            initGUI();
            // get the current values from the device and use these if valid.
            boolean ok = getValuesFromDevice();

            setDisableAll(!ok);
        }

        // With no virtual device there is no poller, so fault updates never arrive.
        final VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
        if( virtualDevice != null )
        {
            // attach this change listener to the poller of the device properties
            chartWindowController.getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener( this );
        }
    }

    /**
     * Template function for loading properties from the device
     *
     * @return True if successful, false otherwise.
     */
    private boolean getValuesFromDevice() {
        return true;
    }

    /**
     * Template Function for initialising the gui
     */
    private void initGUI() {
    }

    /**
     * These faults are shown only once. Later repeats of the same generic fault are kept out of
     * new dialogs.
     */
    private static boolean isMinorChangeFault( String msg ) {
        final String lowerCaseMsg = msg.toLowerCase();
        return lowerCaseMsg.contains("out of range") || lowerCaseMsg.contains("voltage rail failure");
    }

    private void processFaults() {
        final List<String> currentFaults;
        synchronized (faults) {
            currentFaults = new ArrayList<>(faults);
        }
        if (!currentFaults.isEmpty()) {
            final ResetFaults resetFaults = new ResetFaults(chartWindowController, streamSource);
            for(String fault : currentFaults) {
                String translatedFault = fault;
                boolean showResetButton = true;
                // For this fault the device can no longer be reset, so no Reset button is offered.
                if( translatedFault.toLowerCase().contains("invalid or no longer valid")) {
                    showResetButton = false;
                    translatedFault = COMMON_DEVICE_INVALID_CONTENT;
                }

                //If it's a minor change then check if that fault already exists in the showing dialogues
                if ( isMinorChangeFault(translatedFault) && ( checkFaultExists(translatedFault))) {
                    continue;
                }

                final Map<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<>();
                if( showResetButton ) {
                    // A copy is needed because translatedFault is reassigned and so cannot be
                    // captured by the lambda.
                    final String finalTranslatedFault = translatedFault;
                    additionalButtonActions.put("Reset Faults",
                            event -> {
                                // Once the reset is done, removes the dialog for this exact text.
                                resetFaults.handle();
                                UserMessageDialog.removeError( "Device Fault", finalTranslatedFault);
                            });
                }

                final UserMessageDialog.DialogShowBehaviour showBehaviour
                        = UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE;
                UserMessageDialog.showError("Device Fault",
                        translatedFault,
                        additionalButtonActions,
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        showBehaviour,
                        UserMessageDialog.NotificationBehaviour.PASSIVE);
            }
        }
    }

    //Goes through the dialogues being shown at that time and checks if the new one matches to what's there
    private boolean checkFaultExists(final String fault) {
        // Compares only the text before the first "=". If the fault has no "=", the whole text is
        // compared.
        boolean checkFault = false;
        if(UserMessageDialog.getInstance().hasMessages()){
            List<String> allContent = UserMessageDialog.getInstance().getAllContent();
            int index = fault.indexOf("=");
            String extractGenericFault = index >= 0 ? fault.substring(0,index) : fault;
            for(String content:allContent){
                if(content.contains(extractGenericFault)){
                    checkFault = true;
                    // A match shows a passive alert again rather than a new dialog.
                    UserMessageDialog.getInstance().showPassiveAlerts(
                            "Device Fault",
                            content,
                            "error",
                            UserMessageDialog.NotificationBehaviour.PASSIVE);
                    break;
                }
            }
        }
        return checkFault;
    }

    /**
     * Template function for locking the GUI into a 'no device' state, use for when we have source file, or live streaming without a device.
     *
     * @param disable True if it should disable all GUI elements in this class.
     */
    private void setDisableAll(boolean disable) {
    }

    /**
     * Check if the stream source is live.
     *
     * @return True if this stream source is live, false otherwise.
     */
    private boolean isLive() {
        return isLiveProperty.get();
    }

    /**
     * When we receive a data properties packet, check the device status and get any faults then add them to fault array, then
     * process the faults on the FX thread.
     *
     * @param deviceProperties The object from the device, containing the information we care about.
     */
    @Override
    public void changedSimple(DeviceProperties deviceProperties) {
        // Runs on the poller's thread. The faults list is rebuilt here and read later on the FX
        // thread in processFaults.
        final String interruptState = deviceProperties.getInterruptState();
        final String testState = deviceProperties.getTestState();

        DebugUtil.devDebugMsgln( "Device Status -  *tst? response: " + testState + " - run:int? response: " + interruptState );

        // Any test state other than "OK" replaces earlier faults with one message. The second
        // response line is added when there is one.
        if (!testState.equals("OK")) {
            final List<String> testStateResponse = deviceProperties.getTestStateResponse();
            String faultMsg = testState;

            if (testStateResponse.size() >= 2) {
                faultMsg += " - " + testStateResponse.get(1);
            }
            //remove previous fault before adding new fault
            synchronized (faults) {
                faults.clear();
                if (!faultMsg.isEmpty()) {
                    faults.add(faultMsg);
                }
            }
        } else {
            synchronized (faults) {
                faults.clear();
            }
        }

        // Dialogs must be shown on the JavaFX thread.
        JavaFXUtilities.runOnFxThread( DeviceStatusGUI.this::processFaults );
    }

    /**
     * An external way to show the 'common device invalid' message.
     */
    public static void showCommonDeviceInvalidMessage() {
        // Shown with no extra buttons, because there is no device left to reset.
        final UserMessageDialog.DialogShowBehaviour showBehaviour
                = UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE;
        UserMessageDialog.showError("Device Fault",
                COMMON_DEVICE_INVALID_CONTENT,
                Collections.emptyMap(),
                UserMessageDialog.DuplicateBehaviour.REPLACE,
                showBehaviour,
                UserMessageDialog.NotificationBehaviour.PASSIVE);
    }
}
