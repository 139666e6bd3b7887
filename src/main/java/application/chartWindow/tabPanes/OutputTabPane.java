/*
 * Builds the "Output" tab: a VBox holding a master power control and one ChannelControl per supply
 * channel described in the device's Supply XML. initFromXML reads the supply features and channel
 * params, replaces voltage and limit with device-reported values when the device responds, and
 * keeps the results in channelProperties so later resets can restore them. initLiveConnection then
 * adds the controls to the box and aligns the channel tables with the device's current output
 * mode. When the device responds at construction, the pane also listens to the virtual device
 * state, reacting to channel voltage changes sent by PatternsTabPane, and to fixture changes,
 * which re-poll the output mode and channel voltages on the FX thread.
 */
package application.chartWindow.tabPanes;

import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChannelControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.MasterPowerControl;
import application.chartWindow.tabPanes.controls.SpinnerControl;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.Utilities;

import fixtures.Fixture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import device.deviceXML.Channel;
import device.deviceXML.Feature;
import device.deviceXML.Param;
import device.deviceXML.Supply;
import device.virtualDevice.VirtualDevice;
import device.virtualDevice.VirtualDeviceStateChange;

public class OutputTabPane implements TabContent, VirtualDeviceStateChange
{
    //===========================================================================================
    // OutputTabPane

    private final VirtualDevice virtualDevice;

    /**
     * Created after channelControls is filled, because its constructor receives that map.
     */
    private MasterPowerControl masterPowerControl;

    /**
     * Keyed by channel name as given in the XML; stateChange looks channels up with the
     * lower-cased name.
     */
    private Map<String, ChannelControl> channelControls;

    /**
     * Holds the values after any device overrides, so onSetToDefaultState returns to the state
     * read at construction rather than to the XML alone.
     */
    private Map<String, ChannelProperties> channelProperties; // Used to restore the initial channel values when needed

    private final VBox anchorPaneVBox;

    public OutputTabPane(VirtualDevice virtualDevice)
    {
        this.virtualDevice = virtualDevice;

        anchorPaneVBox = new VBox();
        anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");
        anchorPaneVBox.setSpacing(5);
        anchorPaneVBox.setPadding(new Insets(5));

        initLiveConnection();

        // Listeners are registered only if the device responds at construction; otherwise the pane
        // never receives state or fixture updates.
        if (virtualDevice.isDeviceResponding())
        {
            virtualDevice.getVirtualDeviceState().addListener(this);
            
            Fixture fixture = virtualDevice.getFixture();
            
            if (fixture != null)
                fixture.addListener(this::fixtureChange);
        }
    }

    public boolean hasUsableControls()
    {
        // True when the master control has something usable or at least one supply channel exists.
        return masterPowerControl.hasUsableControls() || !channelControls.isEmpty();
    }

    @Override
    public void shutdown()
    {
    }

    private void initLiveConnection()
    {
        // Must run first: it creates channelControls and channelProperties, which everything below
        // reads.
        initFromXML();

        masterPowerControl = new MasterPowerControl(virtualDevice, channelControls);
        // The master pane is added only when it has usable controls, so the box may hold channel
        // controls alone.
        if (masterPowerControl.hasUsableControls())
        {
            anchorPaneVBox.getChildren().add(masterPowerControl.getTitledPane());
        }

        // HashMap iteration order is unspecified, so channels do not necessarily appear in XML
        // order.
        for (Map.Entry<String, ChannelControl> stringChannelControlEntry : channelControls.entrySet())
        {
            ChannelControl channelControl = stringChannelControlEntry.getValue();
            anchorPaneVBox.getChildren().add(channelControl);
        }

        initialiseChannelTables();
    }

    private void initFromXML()
    {
        // This default is kept when the device does not respond or the query fails; it only
        // decides which channel, besides 12v, gets the limit query below.
        String outputMode = "3v3"; // Default to use for disabled mode
        if (virtualDevice.isDeviceResponding())
        {
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "config:output:mode?");
            if (devResObj.isSUCCESS)
            {
                outputMode = devResObj.responseString;
                outputMode = outputMode.toLowerCase();
            }
        }

        channelControls = new HashMap<>();

        boolean outputPullDown = false;
        boolean outputCapacitance = false;
        boolean outputVoltageLimit = false;

        Supply supply = virtualDevice.getSupply();

        List<Feature> features = supply.getFeatures();
        // Each flag becomes true if any supply feature has exactly that name, and the same flags
        // are passed to every channel control.
        for (Feature feature : features)
        {
            if (feature.getName().equals("OutputPullDown"))
            {
                outputPullDown = true;
            }
            if (feature.getName().equals("OutputCapacitance"))
            {
                outputCapacitance = true;
            }
            if (feature.getName().equals("OutputVoltageLimit"))
            {
                outputVoltageLimit = true;
            }
        }

        channelProperties = new HashMap<>();

        List<Channel> supplyChannels = supply.getSupplyChannels();
        for (Channel channel : supplyChannels)
        {
            String channelName = channel.getName();
            String channelType = "";
            String physicalChannel = null;
            // The voltage starts equal to the nominal voltage and is replaced by the device
            // reading when one is available.
            String opVoltageValue = "";
            String opNominalValue = "";
            String opLimitValue = "";

            List<Param> params = channel.getParam();
            for (Param param : params)
            {
                if (param.getName().equals("Type"))
                {
                    channelType = param.getValue();
                }
                if (param.getName().equals("NominalVoltage"))
                {
                    String paramValue = param.getValue();
                    opNominalValue = ScalableUnits.removeUnits(paramValue); // Nominal voltage comes with units
                    opVoltageValue = opNominalValue;
                }
                if (param.getName().equals("MaxVoltage"))
                {
                    String paramValue = param.getValue();
                    opLimitValue = ScalableUnits.removeUnits(paramValue); // Max voltage comes with units
                }
                if (param.getName().equals("PhysicalChannel"))
                {
                    physicalChannel = param.getValue();
                }
            }

            // Each channel needs NominalVoltage and MaxVoltage params that are integers once units
            // are removed; an absent one leaves "" and Integer.parseInt throws
            // NumberFormatException.
            int opVoltageValueInt = Integer.parseInt(opVoltageValue);
            int opNominalValueInt = Integer.parseInt(opNominalValue);
            int opLimitValueInt = Integer.parseInt(opLimitValue);

            if (virtualDevice.isDeviceResponding())
            {
                // Pull back a device reported value if available
                DeviceResponseObject devResObj0 = ExecuteCommand.executeCommand(virtualDevice, "sig " + channelName + " volt?");
                if (devResObj0.isSUCCESS)
                {
                    opVoltageValueInt = devResObj0.responseValueInt;
                }

                // Not every channel has the CONF:OUT:LIM? management available
                if (channelName.equalsIgnoreCase("12v") || channelName.equalsIgnoreCase(outputMode))
                {
                    String limitCmd = "CONFig:OUTput:LIMit:" + channelName + ":VOLTage?";
                    DeviceResponseObject devResObj1 = ExecuteCommand.executeCommand(virtualDevice, limitCmd);
                    if (devResObj1.isSUCCESS)
                    {
                        // Clamp the device reported limit using the XML supply config definition values
                        int opLimitValueIntDeviceXML = opLimitValueInt;
                        opLimitValueInt = devResObj1.responseValueInt;
                        // The XML value is the ceiling: with an XML max of 5000, a device reply of
                        // 6000 becomes 5000, a reply of -10 becomes 0, and 3000 stays 3000.
                        opLimitValueInt = Utilities.clamp(opLimitValueInt, 0, opLimitValueIntDeviceXML);
                    }
                }
            }

            // Simple private data class stores as a map based around the channel name
            ChannelProperties channelProps = new ChannelProperties();
            channelProps.channelName = channelName;
            channelProps.channelType = channelType;
            channelProps.physicalChannel = physicalChannel;
            channelProps.opVoltageValue = opVoltageValueInt;
            channelProps.opNominalValue = opNominalValueInt;
            channelProps.opLimitValue = opLimitValueInt;

            // A repeated channel name overwrites the earlier entry, so only one control is made
            // per name.
            channelProperties.put(channelName, channelProps);
        }

        for (Map.Entry<String, ChannelProperties> entry : channelProperties.entrySet())
        {

            String channelName = entry.getKey();

            ChannelProperties channelProps = entry.getValue();
            String channelType = channelProps.channelType;
            String physicalChannel = channelProps.physicalChannel;
            int opVoltageValue = channelProps.opVoltageValue;
            int opNominalValue = channelProps.opNominalValue;
            int opLimitValue = channelProps.opLimitValue;

            ChannelControl channelControl = new ChannelControl(virtualDevice, channelName, channelType, physicalChannel, opVoltageValue, outputPullDown, outputCapacitance, outputVoltageLimit, opLimitValue, 100);
            channelControl.setNominalVoltage(opNominalValue);
            // The XML or device-clamped limit serves both as the control's limit and as its
            // maximum output voltage.
            channelControl.setMaximumVoltage(opLimitValue);
            channelControl.setOutputVoltageToMaximum(true);
            channelControl.addToolTips();
            channelControls.put(channelName, channelControl);

            // Binding managed to visible makes a hidden channel control give up its space in the
            // VBox.
            channelControl.managedProperty().bind(channelControl.visibleProperty());
        }
    }

    /**
     * No device queries are made here, so voltage comes from NominalVoltage and limit from
     * MaxVoltage unchanged.
     */
    public void reInitialiseToXML()
    {
        // Takes the same approach as initFromXML of reading values from XML,
        // but re-sets the existing channel controls instead of creating new ones.

        Supply supply = virtualDevice.getSupply();

        // This local map shadows the field, so the stored construction-time values used by
        // onSetToDefaultState are left as they were.
        Map<String, ChannelProperties> channelProperties = new HashMap<>();

        List<Channel> supplyChannels = supply.getSupplyChannels();
        for (Channel channel : supplyChannels)
        {
            String channelName = channel.getName();
            String channelType = "";
            String physicalChannel = null;
            String opVoltageValue = "";
            String opNominalValue = "";
            String opLimitValue = "";

            List<Param> params = channel.getParam();
            for (Param param : params)
            {
                if (param.getName().equals("Type"))
                {
                    channelType = param.getValue();
                }
                if (param.getName().equals("NominalVoltage"))
                {
                    String paramValue = param.getValue();
                    opNominalValue = ScalableUnits.removeUnits(paramValue); // Nominal voltage comes with units
                    opVoltageValue = opNominalValue;
                }
                if (param.getName().equals("MaxVoltage"))
                {
                    String paramValue = param.getValue();
                    opLimitValue = ScalableUnits.removeUnits(paramValue); // Max voltage comes with units
                }
                if (param.getName().equals("PhysicalChannel"))
                {
                    physicalChannel = param.getValue();
                }
            }

            int opVoltageValueInt = Integer.parseInt(opVoltageValue);
            int opNominalValueInt = Integer.parseInt(opNominalValue);
            int opLimitValueInt = Integer.parseInt(opLimitValue);

            // Simple private data class stores as a map based around the channel name
            ChannelProperties channelProps = new ChannelProperties();
            channelProps.channelName = channelName;
            channelProps.channelType = channelType;
            channelProps.physicalChannel = physicalChannel;
            channelProps.opVoltageValue = opVoltageValueInt;
            channelProps.opNominalValue = opNominalValueInt;
            channelProps.opLimitValue = opLimitValueInt;

            channelProperties.put(channelName, channelProps);
        }

        for (Map.Entry<String, ChannelProperties> entry : channelProperties.entrySet())
        {

            String channelName = entry.getKey();

            ChannelProperties channelProps = entry.getValue();
            int opVoltageValue = channelProps.opVoltageValue;
            int opLimitValue = channelProps.opLimitValue;

            // The lookup expects the same channel names the controls were built with at
            // construction.
            ChannelControl channelControl = channelControls.get(channelName);
            channelControl.setToDefaultState(opVoltageValue, opLimitValue);
        }
    }

    /**
     * Tells the master control which mode table is active: a reply of "3v3" (any case) gives old
     * "5v" and new "3v3", and any other reply, such as "5v" or "disabled", gives old "3v3" and new
     * "5v".
     */
    private void initialiseChannelTables()
    {
        if (virtualDevice.isDeviceResponding())
        {
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "conf:out:mode?");
            if (devResObj.isSUCCESS)
            {
                String selectedChannel = devResObj.responseString;
                String oldSelection;
                String newSelection;

                if (selectedChannel.equalsIgnoreCase("3v3"))
                {
                    oldSelection = "5v";
                    newSelection = "3v3";
                }
                else
                {
                    oldSelection = "3v3";
                    newSelection = "5v";
                }

                masterPowerControl.updateChannelTables(oldSelection, newSelection);
            }
        }
    }

    public String getOutputMode()
    {
        // Answered by the master control, not by a fresh device query.
        return masterPowerControl.getOutputMode();
    }

    /**
     * Per-channel values captured by initFromXML, including any device overrides and limit
     * clamping.
     */
    private static class ChannelProperties
    {
        String channelName = "";
        String channelType = "";
        String physicalChannel = null;
        int opVoltageValue, opNominalValue, opLimitValue;
    }

    @Override
    public void stateChange(Object sender, String key, String value)
    {
            // This is about voltage level changes of a channel, most likely a custom
            // pattern has changed it's self between 5v and 3v3, which will be
            // reflected in the simple pattern front end too.  So watch for custom
            // patterns, and change the voltage level fields accordingly.
            // NB this will change any "global" knowledge of the voltage level at the pattern or simple level

            String keyLower = key.toLowerCase();
            // Events raised by this pane or by senders other than PatternsTabPane are ignored, as
            // are keys not holding both "sig:" and ":volt?".
            if ((this != sender)
                    && (sender instanceof PatternsTabPane) // Only interested in changes to channel voltage initiated by pattern generation
                    && keyLower.contains("sig:")
                    && keyLower.contains(":volt?"))
            {
                int sigIndex = key.indexOf("sig:");
                int voltIndex = key.indexOf(":volt?");
                // The contains checks use the lower-cased key but indexOf uses the original, so a
                // key such as "SIG:5V:VOLT?" passes the first test and returns here.
                if (sigIndex == -1 || voltIndex == -1)
                {
                    return;
                }

                // Channel between
                String channel = key.substring(sigIndex + "sig:".length(), voltIndex);

                // Should be an integer as value
                int voltage = Integer.parseInt(value);

                ChannelControl channelControl = channelControls.get(channel.toLowerCase());

                // Sets the channel's output voltage from the pattern's reported integer value,
                // passing true as the second argument.
                channelControl.setOutputVoltage(voltage, true); // Flagging for auto correct
            }
    }

    public void fixtureChange(Fixture fixChange)
    {
        // Computed before the FX-thread hop; an invalid fixture connection means the controls
        // should be disabled.
        boolean disable = !fixChange.getFixtureProperties().isValidConnection();
        JavaFXUtilities.runOnFxThread(() -> {

            // Need to check current state without making any changes, update if necessary
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "config:output:mode?");
            // Stays null when the query fails, which the two update methods treat as an unknown
            // mode.
            String outputMode = null;
            if (devResObj.isSUCCESS)
            {
                outputMode = devResObj.responseString;
                outputMode = outputMode.toLowerCase();
            }

            // Refreshes the mode choice box first, then the channel spinners for that mode, then
            // applies the fixture's disable state.
            updateOutputMode(outputMode);
            updateChannelControls(outputMode);

            onControlsDisable(EnableType.FIXTURE, disable);
        });
    }

    private void updateOutputMode(String outputMode)
    {
        // A null mode, "disabled", or a master control without a mode choice box leaves the choice
        // box untouched.
        if (outputMode != null)
        {
            if (outputMode.equalsIgnoreCase("disabled"))
            {
                return;
            }
            ChoiceBoxControl choiceBoxControl = masterPowerControl.getOutputModeChoiceBoxControl();
            if (choiceBoxControl == null)
            {
                return;
            }
            // Action is switched off around setValue so showing the device's mode does not run the
            // choice box's own action.
            choiceBoxControl.setActionEnabled(false);
            choiceBoxControl.getChoiceBox().setValue(outputMode);
            choiceBoxControl.setActionEnabled(true);
        }
    }

    private void updateChannelControls(String outputMode)
    {
        Set<String> update = new HashSet<>();
        // With an unknown mode both "3v3" and "5v" are refreshed; with mode "5v" only the 5v
        // channel is polled, and channels such as 12v are never refreshed here.
        if (outputMode == null)
        {
            update.add("3v3");
            update.add("5v");
        }
        else
        {
            update.add(outputMode);
        }

        for (Map.Entry<String, ChannelControl> entry : channelControls.entrySet())
        {
            ChannelControl channelControl = entry.getValue();

            String channel = channelControl.getChannel().toLowerCase();
            boolean toUpdate = update.contains(channel);
            if (toUpdate)
            {
                String outputVoltagePoll = channelControl.pollCommand_Voltage();
                DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, outputVoltagePoll);
                if (devResObj.isSUCCESS)
                {
                    int _sigVoltage = devResObj.responseValueInt;
                    SpinnerControl outputVoltageSpinner = channelControl.getOutputVoltageSpinner();
                    // setValueNoAction shows the polled value without running the spinner's
                    // action; a failed poll leaves the spinner unchanged.
                    outputVoltageSpinner.setValueNoAction(_sigVoltage);
                }

                String limitVoltagePoll = channelControl.pollCommand_Limit();
                devResObj = ExecuteCommand.executeCommand(virtualDevice, limitVoltagePoll);
                if (devResObj.isSUCCESS)
                {
                    int _limitVoltage = devResObj.responseValueInt;
                    SpinnerControl outputLimitSpinner = channelControl.getOutputLimitSpinner();
                    outputLimitSpinner.setValueNoAction(_limitVoltage);
                }
            }
        }
    }

    //===========================================================================================
    // TabContent

    @Override
    public String getName()
    {
        return "Output";
    }
    
    @Override
    public Node getContentNode()
    {
        return anchorPaneVBox;
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled)
    {
    }

    @Override
    public void onSetToDefaultState()
    {
        // The master mode choice box, if present, re-reads its value from the device.
        ChoiceBoxControl getoutputModeChoiceBoxControl = masterPowerControl.getOutputModeChoiceBoxControl();
        if (getoutputModeChoiceBoxControl != null)
        {
            getoutputModeChoiceBoxControl.pollDevice();
        }

        for (Map.Entry<String, ChannelControl> entry : channelControls.entrySet())
        {

            String channel = entry.getKey();

            ChannelControl channelControl = entry.getValue();
            // Each channel returns to the voltage and limit captured at construction, including
            // any device-reported overrides.
            ChannelProperties chProperties = channelProperties.get(channel);
            int opVoltageValue = chProperties.opVoltageValue;
            int opLimitValue = chProperties.opLimitValue;

            channelControl.setToDefaultState(opVoltageValue, opLimitValue);
        }
    }

    @Override
    public void onTabSelected(boolean selected)
    {
        // nothing to do here yet
    }

    @Override
    public void disableAll()
    {
        // Disables each child: the master power pane, if it was added, and every channel control.
        anchorPaneVBox.getChildren().forEach(node -> node.setDisable(true));
    }
}
