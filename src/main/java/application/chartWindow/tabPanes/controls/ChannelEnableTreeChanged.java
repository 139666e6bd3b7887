package application.chartWindow.tabPanes.controls;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;

import breaker.controller.LiveMeasurementWorker;

import devices.PowerRecordChannelOptions;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.collections.ListChangeListener;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;

import org.controlsfx.control.CheckTreeView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;
import utils.pairs.StringPair;

/**
 * Controller for the Channel Enable Controls
 */
public class ChannelEnableTreeChanged {

    /**
     * Reacts to check changes in a channel enable tree by sending record enable commands, updating
     * power record options or breaker measurement channels, then storing the last change in the
     * device configuration.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(ChannelEnableTreeChanged.class);
    private final CheckTreeView<String> checkTreeView;
    private final VirtualDevice virtualDevice;
    private final List<String> groupNames;
    private final PowerRecordChannelOptions powerRecordChannelOptions;
    private final boolean handleChannelEnable;


    public ChannelEnableTreeChanged(CheckTreeView<String> checkTreeView, VirtualDevice virtualDevice, List<String> groupNames, PowerRecordChannelOptions powerRecordChannelOptions, boolean handleChannelEnable)
    {
        this.checkTreeView = checkTreeView;
        this.virtualDevice = virtualDevice;
        this.groupNames = groupNames;
        this.powerRecordChannelOptions = powerRecordChannelOptions;
        this.handleChannelEnable = handleChannelEnable;

    }

    /**
     * Changes to Channel Enables are reacted to here
     *
     * @param change - represents info about the change
     */
    public void process(ListChangeListener.Change<? extends TreeItem<String>> change) {

        // Only applies when channel enable handling was requested and the device has a fixture;
        // otherwise the change goes straight to the per-item handling below.
        if(handleChannelEnable && virtualDevice.getFixture() != null)
        {
            int channelEnable = virtualDevice.getFixture().getFixtureChannels().getChannelEnable();

            // For PAM modules a fixture channel enable of 0 means no channel may be turned off, so
            // the whole tree is re-checked and nothing is sent to the device.
            if (isPAM())
            {
                // With PAM modules, channels cannot be disabled when the fixture channel enable is 0
                if(channelEnable == 0)
                {
                    // Re-check everything
                    checkTreeView.getCheckModel().checkAll();
                    // Refresh
                    checkTreeView.refresh();
                    // Returning here skips both the breaker path and the command path, so unchecks
                    // made while channel enable is 0 never reach the device.
                    return;
                }
            }
        }

        // If breaker measure
        if (virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {
            // Handle processing for Breaker
            processForBreaker(change, breakerMeasureDevice);
        }

        // Only the last channel touched is kept in these fields, so a change batch covering
        // several items records just the final one in the device configuration.
        String deviceCmdString;
        String actionStr;
        boolean update = false;
        String updatedGroup = "";
        String updatedChannel = "";
        String updatedState = "";

        // Permutations and updates carry no check state change; only added and removed entries,
        // meaning checks and unchecks, are acted on.
        while (change.next()) {
            if (change.wasPermutated()) {
            } else if (change.wasUpdated()) {
            } else {
                //When checkbox removed
                for (TreeItem<String> remItem : change.getRemoved()) {
                    CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) remItem;
                    String name = checkBoxTreeItem.getValue();
                    CheckBoxTreeItem<String> parent = (CheckBoxTreeItem<String>) checkBoxTreeItem.getParent();

                    // Root items have no parent and cannot be named as group:channel, so they are
                    // skipped.
                    if (parent == null) {
                        continue;
                    }

                    //If checkbox removed is power related and is not a synthetic group channel
                    if (isPower(name, parent) && !Globals.qpsMainController.getDevice().getDeviceConfiguration().isSyntheticGroupChannel(parent.getValue(), name)) {
                        processPower(name, parent, false);
                        update = true;
                        updatedGroup = "Power";
                        updatedChannel = name;
                        updatedState = "OFF";
                    } else {
                        //If checkbox removed is not a group name and its parent group is a device exist group
                        actionStr = null;
                        // Group headers only cascade to their children, which arrive as their own
                        // entries, so group names (compared in lower case) never produce a
                        // command.
                        if (!groupNames.contains(name.toLowerCase())) {
                            String parentName = parent.getValue();
                            // A command is sent only for channels the device configuration lists
                            // under this group, so tree items the device does not know are
                            // ignored.
                            if (isDeviceGroupChannel(parentName, name)) {
                                deviceCmdString = deviceCommand(name, parentName, false);
                                actionStr = deviceCmdString;
                                updatedGroup = parentName;
                                updatedChannel = name;
                                updatedState = "OFF";
                            }
                        }
                        if (actionStr != null) {
                            ExecuteCommand execCmd = new ExecuteCommand(virtualDevice);
                            execCmd.executeAction(actionStr);
                            update = true;
                        }
                    }
                }
                //When checkbox added
                for (TreeItem<String> addItem : change.getAddedSubList()) {

                    CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) addItem;
                    String name = checkBoxTreeItem.getValue();
                    CheckBoxTreeItem<String> parent = (CheckBoxTreeItem<String>) checkBoxTreeItem.getParent();

                    if (parent == null) {
                        continue;
                    }

                    //If checkbox added is power related and is not a synthetic group channel
                    if (isPower(name, parent) && !Globals.qpsMainController.getDevice().getDeviceConfiguration().isSyntheticGroupChannel(parent.getValue(), name)) {
                        processPower(name, parent, true);
                        update = true;
                        updatedGroup = "Power";
                        updatedChannel = name;
                        updatedState = "ON";

                    } else {
                        actionStr = null;

                        //If checkbox added is not a group name and its parent group name in a device exist group
                        if (!groupNames.contains(name.toLowerCase())) {
                            String parentName = parent.getValue();
                            if (isDeviceGroupChannel(parentName, name)) {
                                deviceCmdString = deviceCommand(name, parentName, true);
                                actionStr = deviceCmdString;
                                updatedGroup = parentName;
                                updatedChannel = name;
                                updatedState = "ON";
                            }
                        }

                        if (actionStr != null) {
                            ExecuteCommand execCmd = new ExecuteCommand(virtualDevice);
                            execCmd.executeAction(actionStr);
                            update = true;
                        }
                    }
                }
            }
        }

        // The device configuration is updated only if at least one item produced a power change or
        // a device command.
        if (update) {
            Globals.qpsMainController.getDevice().getDeviceConfiguration().updateGroupChannel(updatedGroup, updatedChannel, updatedState);
        }
    }

    /**
     * For breaker devices. Processing of the checkbox is handled in this method to update the measurement channel enabled status.
     *
     * @param change - represents info about the change
     * @param breakerMeasureDevice - the virtualDevice being used in this session
     */
    public void processForBreaker(ListChangeListener.Change<? extends TreeItem<String>> change,
                                               BreakerMeasureDevice breakerMeasureDevice) {

        // Get Live Measurement Worker
        LiveMeasurementWorker measurementWorker = breakerMeasureDevice.getLiveMeasurementWorker();

        // These start empty, and the configuration update at the end always runs, so a batch with
        // no channel item stores empty strings.
        String updatedGroup = "";
        String updatedChannel = "";
        String updatedState = "";

        while (change.next()) {

            if (change.wasPermutated()) {
            } else if (change.wasUpdated()) {
            } else {
                //When checkbox removed
                for (TreeItem<String> remitem : change.getRemoved()) {

                    CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) remitem;
                    String name = checkBoxTreeItem.getValue();
                    CheckBoxTreeItem<String> parent = (CheckBoxTreeItem<String>) checkBoxTreeItem.getParent();

                    if (parent == null) {
                        continue;
                    }
                    //If checkbox removed is not a group name
                    if (!groupNames.contains(name.toLowerCase())) {
                        String parentName = parent.getValue();
                        // Update Measurement Channel Enabled
                        measurementWorker.updateMeasurementChannelEnabled(parentName, name, false);
                        updatedGroup = parentName;
                        updatedChannel = name;
                        updatedState = "OFF";
                    }

                }

                //When checkbox added
                for (TreeItem<String> additem : change.getAddedSubList()) {

                    CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) additem;
                    String name = checkBoxTreeItem.getValue();
                    CheckBoxTreeItem<String> parent = (CheckBoxTreeItem<String>) checkBoxTreeItem.getParent();

                    if (parent == null) {
                        continue;
                    }

                    //If checkbox added is not a group name
                    if (!groupNames.contains(name.toLowerCase())) {
                        String parentName = parent.getValue();
                        // Update Measurement Channel Enabled
                        measurementWorker.updateMeasurementChannelEnabled(parentName, name, true);
                        updatedGroup = parentName;
                        updatedChannel = name;
                        updatedState = "ON";
                    }

                }
            }

        }

        // Unlike process(), this runs even when nothing changed, passing whatever values were last
        // set.
        Globals.qpsMainController.getDevice().getDeviceConfiguration().updateGroupChannel(updatedGroup, updatedChannel, updatedState);
    }

    /**
     * A helper method to determine if the checkbox added / removed is the main "Power" checkbox or one of its children
     *
     * @param checkboxName The name of the checkbox changed
     * @param parent       The parent item of the checkbox
     * @return true if the checkbox is affiliated with "Power"
     */
    private boolean isPower(String checkboxName, CheckBoxTreeItem<String> parent) {
        // Either the top level Power item itself or any direct child of an item named Power
        // counts, matched by exact case.
        if (checkboxName.equals("Power")) {
            return true;
        } else if (parent != null) {
            return parent.getValue().equals("Power");
        }
        return false;
    }

    /**
     * A helper method to process checkbox removed and added that represents the total power or a power channel
     *
     * @param checkboxName The name of the checkbox changed
     * @param parent       The parent item of the checkbox
     * @param checked      Boolean that indicates whether the checkbox is checked
     */
    private void processPower(String checkboxName, CheckBoxTreeItem<String> parent, boolean checked) {
        String logMsg = "";

        if (checkboxName.equals("Power")) {

            // The Power item turns every power channel on or off together; a child only changes
            // its own channel.
            powerRecordChannelOptions.setAll(checked);
            logMsg = "Total Power = " + checked;

        } else if (parent != null) {

            if (parent.getValue().equals("Power")) {
                powerRecordChannelOptions.setPower(checkboxName, checked);
                logMsg = "Channel " + checkboxName + " Power = " + checked;
            }
        }
        DebugUtil.devDebugMsgln(logMsg);
        LOGGER.debug(logMsg);
    }

    private String deviceCommand(String channel, String group, boolean enable) {
        // PPM devices take channel before group, others take group before channel, e.g. group
        // "Volt", channel "12V" gives "RECord:Volt:12V:ENAble ON" on a non PPM device.
        String identifier = isPPM() ? (channel + ":" + group) : (group + ":" + channel);
        String parameter = enable ? "ON" : "OFF";
        return "RECord:" + identifier + ":ENAble " + parameter;
    }

    /**
     * Method used to check for ppm capabilities
     */
    private boolean isPPM() {
        return virtualDevice.getIdentity().isPPM();
    }

    /**
     * true if the module is PAM
     */
    private boolean isPAM() {
        return virtualDevice.getIdentity().isPAM();
    }

    /**
     * Checks whether the device configuration has the channel in the given group (case insensitive)
     */
    private boolean isDeviceGroupChannel(String group, String channel)
    {
        // Both group and channel are matched ignoring case, and only the key of each pair is
        // compared to the channel.
        Map<String, TreeSet<StringPair>> groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getGroupChannels();

        for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet())
        {
            String grp = entry.getKey();
            TreeSet<StringPair> grpList = entry.getValue();

            if(grp.equalsIgnoreCase(group))
            {
                for(StringPair pair : grpList)
                {
                    if(pair.getKey().equalsIgnoreCase(channel))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
