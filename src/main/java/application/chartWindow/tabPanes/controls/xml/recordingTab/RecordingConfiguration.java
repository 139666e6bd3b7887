/*
 * Root of the recording configuration XML, grouping a header, synthetic channels and device
 * channels. A new instance stamps the current format version and the connected device's part
 * number into its header, which needs the chart window controller in Globals. updateFrom merges a
 * loaded configuration into this one: the header is replaced, synthetic channels are matched by
 * function details and device channels by display name and group, with matches updated in place
 * and the rest appended. validateRecordingConfiguration checks a loaded file against the connected
 * device and the format version.
 */
package application.chartWindow.tabPanes.controls.xml.recordingTab;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;
import application.userMessages.UserMessageDialog;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "RecordingConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingConfiguration {

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public SyntheticChannels getSyntheticChannels() {
        return syntheticChannels;
    }

    public void setSyntheticChannels(SyntheticChannels syntheticChannels) {
        this.syntheticChannels = syntheticChannels;
    }

    public DeviceChannels getDeviceChannels() {
        return deviceChannels;
    }

    public void setDeviceChannels(DeviceChannels deviceChannels) {
        this.deviceChannels = deviceChannels;
    }

    @XmlElement(name = "Header")
    private Header header = new Header();

    @XmlElement(name = "SyntheticChannels")
    private SyntheticChannels syntheticChannels = new SyntheticChannels();

    @XmlElement(name = "DeviceChannels")
    private DeviceChannels deviceChannels = new DeviceChannels();

    /**
     * JAXB also uses this constructor when unmarshalling, so these header values are set first and
     * then overwritten by whatever the file contains.
     */
    public RecordingConfiguration(){
        initialize();
    }
    private void initialize() {
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        header.setFileVersion(Header.VERSION.toString());
        header.setDeviceTarget(chartWindowController.getDeviceInfo().getPartNo());
    }

    public void updateFrom(RecordingConfiguration newConfig) {
        updateHeader(newConfig.getHeader());
        updateSyntheticChannels(newConfig.getSyntheticChannels().getSyntheticChannels());
        updateDeviceChannels(newConfig.getDeviceChannels().getDeviceChannels());
    }

    private void updateHeader(Header header) {
        // The header is taken by reference, so this configuration and newConfig share one Header
        // object afterwards.
        this.header = header;

    }

    /**
     * Each incoming channel is compared with the current list by FunctionDetails.checkEquals; the
     * first match receives the new configuration and arguments, and an incoming channel without a
     * match is appended.
     */
    public void updateSyntheticChannels(List<SyntheticChannel> newSyntheticChannels) {
        for (SyntheticChannel newChannel : newSyntheticChannels) {
            boolean exists = false;
            for (SyntheticChannel existingChannel : syntheticChannels.getSyntheticChannels()) {
                if (existingChannel.getSyntheticChannelFunction().getFunctionDetails().checkEquals(newChannel.getSyntheticChannelFunction().getFunctionDetails())) {
                    // Values are copied into the old Configuration first, so anything bound to its
                    // properties sees the change before the channel switches to the new
                    // Configuration object.
                    updateConfiguration(existingChannel.getConfiguration(), newChannel.getConfiguration());
                    existingChannel.setConfiguration(newChannel.getConfiguration());
                    existingChannel.getSyntheticChannelFunction().setFunctionArguments(newChannel.getSyntheticChannelFunction().getFunctionArguments());
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                syntheticChannels.getSyntheticChannels().add(newChannel);
            }
        }
    }

    public void deleteSyntheticChannels(List<SyntheticChannel> existingSyntheticChannels) {
        // Each entry removes at most one channel, the first with equal function details; entries
        // without a match are ignored.
        for (SyntheticChannel newChannel : existingSyntheticChannels) {
            for (SyntheticChannel existingChannel : syntheticChannels.getSyntheticChannels()) {
                if (existingChannel.getSyntheticChannelFunction().getFunctionDetails().checkEquals(newChannel.getSyntheticChannelFunction().getFunctionDetails())) {
                    // The break right after remove is needed, because continuing the for-each over
                    // a modified ArrayList throws ConcurrentModificationException.
                    syntheticChannels.getSyntheticChannels().remove(existingChannel);
                    break;
                }
            }
        }
    }

    private void updateConfiguration(Configuration existingConfig, Configuration newConfig) {
        existingConfig.setEnable(newConfig.isEnable());
        existingConfig.setVisible(newConfig.isVisible());
    }

    public void updateDeviceChannels(List<DeviceChannel> newDeviceChannels) {
        // Matches are looked up in a snapshot taken before this call, so two identical incoming
        // channels are both appended rather than the second updating the first.
        ArrayList<DeviceChannel> existingChannels = new ArrayList<>(this.deviceChannels.getDeviceChannels());
        for (DeviceChannel newChannel : newDeviceChannels) {
            boolean exists = false;

            for (DeviceChannel existingChannel : existingChannels) {
                // Only the incoming group is converted from its abbreviated form before comparing;
                // the stored group is compared as it is.
                if (existingChannel.getDisplayName().equals(newChannel.getDisplayName()) &&
                        existingChannel.getDisplayGroup().equals(SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(newChannel.getDisplayGroup()))) {
                    updateConfiguration(existingChannel.getConfiguration(), newChannel.getConfiguration());
                    exists = true;
                    break; // Channel exists, its configuration has been updated
                }
            }

            if (!exists) {
                // The group is stored in display form, so channels appended here match later
                // incoming abbreviated groups.
                newChannel.setDisplayGroup(SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(newChannel.getDisplayGroup()));
                deviceChannels.getDeviceChannels().add(newChannel);
            }
        }
    }


    public boolean validateRecordingConfiguration()
    {

        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        // Only the part number before the first hyphen is checked, as a substring of DeviceTarget;
        // for example QTL2582-01 gives QTL2582, which passes for a target of QTL2582, QTL2751.
        String[] deviceNo = chartWindowController.getDeviceInfo().getPartNo().split("-");
        if (!this.header.getDeviceTarget().contains(deviceNo[0]))
        {
            // On a device mismatch the error is shown and false is returned, so the version check
            // is not reached.
            UserMessageDialog.showError("Unable to load recording configuration!", "This recording configuration does not support the connected device; \n" +
                    "Part Number(s) of supported devices:\n " + this.header.getDeviceTarget()+"\n" +
                    "If this is incorrect please check the 'DeviceTarget' field within the recording configuration (.rcf) file and add the device. \n" +
                    " e.g. <DeviceTarget>QTL2582, QTL2751, QTL2789</DeviceTarget>");
            return false;
        }

        else if (Double.parseDouble(this.header.getFileVersion())  < Header.VERSION)
        {
            // FileVersion is parsed as a double and must be at least Header.VERSION: 2.0 and 2.5
            // pass, 1.9 fails, and a non-numeric value makes parseDouble throw
            // NumberFormatException instead of returning false.
            UserMessageDialog.showError("Unable to load recording configuration!", "File Version is too low! Expected: " + Header.VERSION + " Actual: " +this.header.getFileVersion());
            return false;
        }

        return true;
    }

    /**
     * Uses the same FunctionDetails.checkEquals rule as the update and delete methods.
     */
    public boolean checkSyntheticChannelExists(SyntheticChannel syntheticChannel) {
        for (SyntheticChannel existingChannel : syntheticChannels.getSyntheticChannels()) {
            if (existingChannel.getSyntheticChannelFunction().getFunctionDetails().checkEquals(syntheticChannel.getSyntheticChannelFunction().getFunctionDetails())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same match rule as updateDeviceChannels: equal display name, and a stored group equal to the
     * converted incoming group.
     */
    public boolean checkDeviceChannelExists(DeviceChannel deviceChannel){
        for (DeviceChannel existingChannel : deviceChannels.getDeviceChannels()) {
            if (existingChannel.getDisplayName().equals(deviceChannel.getDisplayName()) &&
                    existingChannel.getDisplayGroup().equals(SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(deviceChannel.getDisplayGroup()))) {
                return true;
            }
        }
        return false;
    }

}
