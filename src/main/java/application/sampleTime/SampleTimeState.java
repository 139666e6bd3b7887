/*
 * Holds the sample-time setup for one device or archive source and passes user edits in
 * sample-time combo boxes to per-group recording controls. The constructor picks live or archive
 * setup depending on whether a VirtualDevice is supplied. Live setup collects fixture group
 * numbers and builds one MultiRecordingStreamSampling per group, keyed by group number. Listeners
 * route combo-box changes through handleCentralLogic or straight to sendSampleTimeUpdateToDevice,
 * which validates the text, drops repeats per group and applies the change off the UI thread. Two
 * flags, isUpdating and isProgrammaticUpdate, keep programmatic combo-box changes from re-entering
 * the listeners.
 */
package application.sampleTime;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import application.chartWindow.tabPanes.controls.MultiRecordingStreamSampling;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.UnitConverter;

import dataSource.FileSource;
import dataSource.StreamSource;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

public class SampleTimeState {

    private final Logger LOGGER = LoggerFactory.getLogger(SampleTimeState.class);

    //const
    public enum SampleTimeMode { SINGLE_RATE, MULTI_RATE }
    public enum DataSourceType { LIVE, ARCHIVE, COMPLEX_ARCHIVE }

    //state
    private SampleTimeMode sampleTimeMode;
    private DataSourceType dataSourceType;
    /**
     * In live mode these are the fixture group numbers; in archive mode they are the positions 0
     * to n-1 of the archive's sample-time channel groups.
     */
    private List <Integer> grpNumbers; // list of fixture groups
    private Fixture fixture;
    private final VirtualDevice virtualDevice;
    private final StreamSource streamSource;
    private boolean isBreakerDevice;
    private boolean isUpdating;
    /**
     * Keyed by group number and filled by initializeControls, which runs from live initialization;
     * sends and the summary label both read from it.
     */
    private Map <Integer, RecordingStreamSampling> controls;

    //configs
    private Map<Integer, List<FixtureChannel>> groupFixtureChannelsMap;
    private List<String> deviceGroups;

    /**
     * Last value accepted for each group number, used to drop a send that repeats it; a concurrent
     * map because entries are read and written from listener code while sends run asynchronously.
     */
    private final Map<Integer, String> lastSentValues = new ConcurrentHashMap<>();
    /**
     * While true, the single-combo-box listener ignores selection changes; set from outside
     * through setIgnoreListeners and briefly while a ghost update is being reverted.
     */
    private boolean isProgrammaticUpdate = false;

    public SampleTimeState(VirtualDevice virtualDevice, StreamSource streamSource) {
        LOGGER.info("Initializing SampleTimeState...");
        this.virtualDevice = virtualDevice;
        this.streamSource = streamSource;
        this.isUpdating = false;
        // Must run after both fields are assigned, because it branches on virtualDevice and
        // archive setup reads streamSource.
        initialize();
    }

    public void setIgnoreListeners(boolean ignore) {
        this.isProgrammaticUpdate = ignore;
    }

    private void initialize(){
        grpNumbers = new ArrayList<>();

        if (virtualDevice == null) {
            LOGGER.info("No VirtualDevice detected. initializing in ARCHIVE mode.");
            initializeArchiveMode();
        } else {
            LOGGER.info("VirtualDevice detected. Initializing in LIVE mode.");
            initializeLiveMode();
        }
    }

    private void initializeArchiveMode() {
        dataSourceType = DataSourceType.ARCHIVE;
        isBreakerDevice = false;

        try {
            FileSource fileSource = streamSource.getRwFileSource();
            StreamFileSet streamFileSet = fileSource.fileSet;
            // Each map entry counts as one group, so an archive with three entries yields
            // grpNumbers [0, 1, 2] and MULTI_RATE.
            Map<Long, List<ChannelInfoRecord>> dtChannels = streamFileSet.sampleTimeChannels();

            int numberGroups = dtChannels.size();
            LOGGER.debug("Found {} channel groups in archive source.", numberGroups);

            // For archive mode, create generic group numbers
            for (int i = 0; i < numberGroups; i++) {
                grpNumbers.add(i);
            }

            sampleTimeMode = numberGroups > 1 ? SampleTimeMode.MULTI_RATE : SampleTimeMode.SINGLE_RATE;
            LOGGER.info("Archive Mode initialized. Mode: {}", sampleTimeMode);

        } catch (Exception e) {
            LOGGER.error("Failed to initialize Archive Mode", e);
        }
    }

    private void initializeLiveMode() {
        dataSourceType = DataSourceType.LIVE;
        isBreakerDevice = virtualDevice instanceof BreakerMeasureDevice;
        LOGGER.debug("Is Breaker Device: {}", isBreakerDevice);

        fixture = virtualDevice.getFixture();

        if (fixture != null) {
            Queue<FixtureGroup> fixtureGroups = fixture.getFixtureGroups().getFixtureGroups();
            LOGGER.debug("Found {} fixture groups.", fixtureGroups.size());

            if (fixtureGroups.isEmpty()) {
                LOGGER.warn("No fixture groups found in the fixture.");
                sampleTimeMode = SampleTimeMode.SINGLE_RATE;
                grpNumbers.add(0);
            }

            for (FixtureGroup fg : fixtureGroups) {
                grpNumbers.add(fg.getNumber());
            }
            // Two fixture groups numbered 1 and 2 give grpNumbers [1, 2] and MULTI_RATE; a single
            // group gives SINGLE_RATE.
            sampleTimeMode = fixtureGroups.size() > 1 ? SampleTimeMode.MULTI_RATE : SampleTimeMode.SINGLE_RATE;

        } else {
            LOGGER.warn("No fixture found on VirtualDevice. Defaulting to SINGLE_RATE.");
            sampleTimeMode = SampleTimeMode.SINGLE_RATE;
        }

        LOGGER.info("Live Mode initialized. Mode: {}", sampleTimeMode);

        // Controls are built only after grpNumbers is complete, because each control is told the
        // total group count.
        initializeControls();
    }

    private void initializeControls(){
        this.controls = new HashMap<>();
        this.groupFixtureChannelsMap = new HashMap<>();
        this.deviceGroups = new ArrayList<>();

        for(int groupNumber : grpNumbers) {
            // deviceGroups is appended in grpNumbers order, so its entry i names group
            // grpNumbers.get(i).
            deviceGroups.add(fixture.getFixtureChannels().groupName(groupNumber));
            groupFixtureChannelsMap.put(groupNumber, fixture.getFixtureChannels().groupFixtureChannels(groupNumber));

            RecordingStreamSampling streamSampling = new MultiRecordingStreamSampling(virtualDevice, groupNumber);
            streamSampling.setNumberFixtureGroups(grpNumbers.size());

            controls.put(groupNumber, streamSampling);
        }
        LOGGER.debug("Controls initialized for groups: {}", grpNumbers);
    }

    /**
     * Pairs a combo box with the group it drives, so a box's key in the comboBoxes map (its UI
     * position) can differ from its group number.
     */
    public record TaggedComboBox(int groupNumber, ComboBox<String> comboBox) {
    }

    /**
     * Both a picked item and typed editor text go to the same handler, so either way of entering a
     * value reaches the device; the handler's isUpdating guard stops the echoes caused when it
     * sets these same properties itself.
     */
    public void registerCentralListener(int index, ComboBox<String> comboBox, Map<Integer, TaggedComboBox> comboBoxes, Label groupSampleTimesLabel) {
        LOGGER.trace("Registering listener for ComboBox Index: {}", index);

        comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null ) {
                handleCentralLogic(index, comboBox, comboBoxes, newValue, "SELECTION", groupSampleTimesLabel);
            }
        });

        comboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                handleCentralLogic(index, comboBox, comboBoxes, newValue, "TEXT", groupSampleTimesLabel);
            }
        });
    }

    /**
     * Single-box variant that always targets group 0 and sends directly, without the label or the
     * multi-box mirroring.
     */
    public void registerCentralListener(ComboBox<String> comboBox){
        comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (isProgrammaticUpdate) return;

            if (newValue != null && !newValue.equals(oldValue)) {
                //check if trigger was mouse or keyboard
                boolean isHuman = comboBox.isShowing() || comboBox.isFocused();

                // A change is treated as user-driven only when the popup is open or the box has
                // focus; other changes, such as one fired when focus is lost, are reverted to the
                // old value.
                if (isHuman) {
                    // Pass '0' for Group 0, without re-triggering a loop
                    sendSampleTimeUpdateToDevice(0, newValue);
                } else {
                    LOGGER.warn("Ghost update detected (Focus Loss) from '{}' to '{}'. Reverting UI...", oldValue, newValue);

                    // The flag is set before runLater and cleared in finally, so the selection
                    // event fired by the revert itself is ignored.
                    isProgrammaticUpdate = true; // Lock

                    Platform.runLater(() -> {
                        try {
                            comboBox.setValue(oldValue);
                        } finally {
                            isProgrammaticUpdate = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Index 0 is the master box and applies the value to every group; index 1 also mirrors the
     * value into the master box; any other index updates only its own box and group. For example,
     * a change at index 2 whose tagged group is 3 sends only to group 3.
     */
    private void handleCentralLogic (int index, ComboBox<String> source, Map<Integer, TaggedComboBox> comboBoxes, String value, String type, Label groupSampleTimesLabel){

        // Guards against re-entry: the select and setText calls below fire this same handler
        // through the listeners, and those nested calls return here.
        if (isUpdating) return;
        isUpdating = true;

        LOGGER.trace("Handling update. Source Index: {}, Type: {}, Value: {}", index, type, value);

        try{
            if(index == 0){
                updateSampleTimeForAllGroups(value, comboBoxes);
            }
            else if( index == 1){
                // The master box is updated while isUpdating is true, so its own listener returns
                // at once instead of broadcasting to all groups.
                TaggedComboBox masterCombo = comboBoxes.get(0);
                if (masterCombo != null) {
                    masterCombo.comboBox.getSelectionModel().select(value);
                    masterCombo.comboBox.getEditor().textProperty().set(value);
                }
                source.getSelectionModel().select(value);
                source.getEditor().textProperty().set(value);
                if (comboBoxes.containsKey(index)) {
                    sendSampleTimeUpdateToDevice(comboBoxes.get(index).groupNumber, value);
                }
            }
            else {
                source.getSelectionModel().select(value);
                source.getEditor().textProperty().set(value);
                if (comboBoxes.containsKey(index)) {
                    sendSampleTimeUpdateToDevice(comboBoxes.get(index).groupNumber, value);
                }
            }
        } finally{
            // Runs even if an update throws, so the label is rebuilt and the guard is always
            // released.
            buildGroupSampleTimesLabel(groupSampleTimesLabel);
            isUpdating = false;
        }
    }

    /**
     * Iterates every entry in the map, including the master box if it is present, and each send is
     * still deduplicated per group.
     */
    public void updateSampleTimeForAllGroups(String newValue, Map<Integer, TaggedComboBox> comboBoxesMap)
    {
        LOGGER.trace("Broadcasting sample time update to all groups: {}", newValue);
        for (Map.Entry<Integer, TaggedComboBox> entry : comboBoxesMap.entrySet()) {
            TaggedComboBox taggedComboBox = entry.getValue();
            int groupNumber = taggedComboBox.groupNumber;

            taggedComboBox.comboBox.getSelectionModel().select(newValue);
            taggedComboBox.comboBox.getEditor().textProperty().set(newValue);

            sendSampleTimeUpdateToDevice(groupNumber, newValue);
        }
    }

    /**
     * Unknown group numbers are logged and ignored; invalid or repeated values return before
     * anything is sent.
     */
    public void sendSampleTimeUpdateToDevice(int groupNumber, String sampleTime) {
        RecordingStreamSampling recordingStreamSampling = controls.get(groupNumber);

        if (recordingStreamSampling != null) {
            if (!validateSampleTimeInput(sampleTime)) {
                LOGGER.warn("Invalid sample time input rejected: {}", sampleTime);
                return;
            }

            String lastSent = lastSentValues.get(groupNumber);

            if (sampleTime.equals(lastSent)) {
                LOGGER.trace("Duplicate sample time update for Group {} ({}). Ignoring.", groupNumber, sampleTime);
                return;
            }
            // The value is recorded before the asynchronous call starts, so an identical request
            // arriving in the meantime is dropped.
            lastSentValues.put(groupNumber, sampleTime);

            // The device call runs on the common fork-join pool, keeping the UI thread free; a
            // failure is logged and reported in an error dialog.
            CompletableFuture.runAsync(() -> {
                LOGGER.debug("Sending valid sample time '{}' to Group {}", sampleTime, groupNumber);
                recordingStreamSampling.setStreamResampleForSpecificGroup(sampleTime, groupNumber);
            }).exceptionally(ex -> {
                LOGGER.error("Failed to update sample time for Group {}", groupNumber, ex);
                UserMessageDialog.showError("Sample Time Error", "Failed to update sample time for Group " + groupNumber);
                return null;
            });
        } else {
            LOGGER.warn("No recording control found for groupNumber: {}", groupNumber);
        }
    }

    /**
     * Splits the text into a number part and a unit part with UnitConverter; the number part must
     * satisfy NumberUtils.isParsable and the unit must be a time unit. Null, empty or blank input
     * such as "   " is rejected before any parsing.
     */
    private boolean validateSampleTimeInput(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        String numStr = UnitConverter.removeUnits(value);
        String unitStr = UnitConverter.removeNumber(value);
        boolean isValidNumber = NumberUtils.isParsable(numStr);
        if (!isValidNumber) {
            LOGGER.trace("Validation failed: '{}' is not a parsable number.", numStr);
            return false;
        }
        UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
        UnitConverter unitConverter = new UnitConverter(unit);
        boolean isTime = unitConverter.isTime(unit);
        if (!isTime) {
            LOGGER.trace("Validation failed: '{}' is not a recognized time unit.", unitStr);
        }
        return isTime;
    }

    /**
     * With one group, or when every group reports the same sampleAveraging value, the label is
     * cleared; otherwise it lists each group's value in the map's iteration order, e.g. "1 s / 10
     * ms".
     */
    private void buildGroupSampleTimesLabel(Label groupSampleTimesLabel) {
        int numGroups = controls.size();
        if (numGroups == 1) {
            groupSampleTimesLabel.setText("");
            return;
        }
        // The sorted set is used only to count distinct values.
        TreeSet<String> uniqueSet = new TreeSet<>();
        boolean isAllGroupsSameTime = false;

        for (Map.Entry<Integer, RecordingStreamSampling> entry : controls.entrySet()) {
            String initialSampleAveraging = entry.getValue().sampleAveraging();
            uniqueSet.add(initialSampleAveraging);
        }
        if (uniqueSet.size() == 1) {
            isAllGroupsSameTime = true;
        }
        StringBuilder labelText = new StringBuilder();

        if(isAllGroupsSameTime) {
            labelText = new StringBuilder();
        }
        else {
            for(Map.Entry<Integer, RecordingStreamSampling> entry : controls.entrySet()) {
                String initialSampleAveraging = entry.getValue().sampleAveraging();
                if(!labelText.isEmpty()){
                    labelText.append(" / ");
                }
                labelText.append(initialSampleAveraging);
            }
        }
        groupSampleTimesLabel.setText(labelText.toString());
    }

    //getters
    public Fixture getFixture() { return fixture; }

    public boolean isBreakerDevice() { return isBreakerDevice; }

    /**
     * Returns a boxed Boolean, so callers that unbox it receive a primitive.
     */
    public Boolean isMultiRate() { return sampleTimeMode == SampleTimeMode.MULTI_RATE; }

    public Boolean isLive() { return dataSourceType == DataSourceType.LIVE; }

    public SampleTimeMode getSampleTimeMode() { return sampleTimeMode; }

    public DataSourceType getDataSourceType() { return dataSourceType; }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Integer> getGrpNumbers() { return grpNumbers; }

    public Map<Integer, List<FixtureChannel>> getGroupFixtureChannelsMap() { return groupFixtureChannelsMap; }

    public Map<Integer, RecordingStreamSampling> getControls() { return controls; }

    public List<String> getDeviceGroups() { return deviceGroups;  }

    public VirtualDevice getVirtualDevice() { return virtualDevice; }

    public StreamSource getStreamSource() { return streamSource; }
}
