/*
 * Chooses and wires the sample-time UI from a SampleTimeState derived from the virtual device and
 * stream source. initializeGuiControls must run first: it creates the SampleTimeControl and picks
 * a setup by data source type (live or archive) and mode (single or multi-rate). For multi-rate it
 * runs the setup before the pop-over initialiser, so the pop-over gets the label and button.
 * initializeControlListeners then hands the resulting combo boxes to the state's central listeners
 * for live sources only.
 */
package application.sampleTime;

import dataSource.StreamSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

import device.virtualDevice.VirtualDevice;

public class SampleTimeController {

    private SampleTimeControl sampleTimeControl;
    private final SampleTimeState sampleTimeState;

    public SampleTimeController(VirtualDevice virtualDevice,
                                StreamSource streamSource) {

        this.sampleTimeState = new SampleTimeState(virtualDevice, streamSource);

    }

    /**
     * Each call replaces the control and adds to the HBox without clearing it, so calling it more
     * than once on the same HBox stacks duplicate controls.
     */
    public void initializeGuiControls(HBox sampleTimeHBox) {

        this.sampleTimeControl = new SampleTimeControl(sampleTimeHBox);

        switch (this.sampleTimeState.getDataSourceType()) {

            case LIVE -> {
                switch (this.sampleTimeState.getSampleTimeMode()) {
                    case SINGLE_RATE -> {
                        sampleTimeControl.setupSingleRateControl();
                        // Live single-rate uses the sampling at key 0 in the controls map both for
                        // the initial averaging value and as the stream sampling.
                        sampleTimeControl.setupToolbarMultiRateControl(this.sampleTimeState.getControls()
                                        .get(0)
                                        .sampleAveraging(),
                                this.sampleTimeState.getControls().get(0));
                    }
                    case MULTI_RATE -> {

                        sampleTimeControl.setupMultiRateControl(this.sampleTimeState.getGrpNumbers(),
                                this.sampleTimeState.isMultiRate());

                        sampleTimeControl.initialiseLivePopOver(this.sampleTimeState.getControls(),
                                this.sampleTimeState.getGroupFixtureChannelsMap(),
                                this.sampleTimeState.getDeviceGroups());

                        sampleTimeControl.setupToolbarMultiRateControl(this.sampleTimeState
                                        .getControls()
                                        .get(0)
                                        .sampleAveraging(),
                                this.sampleTimeState.getControls().get(0));
                    }
                }
            }
            case ARCHIVE -> {
                switch (this.sampleTimeState.getSampleTimeMode()) {
                    case SINGLE_RATE -> {
                        sampleTimeControl.setupSingleRateControl();

                        // Archive single-rate takes the first key of the file set's sample-time
                        // channel map as the time in nanoseconds; an empty map makes next() throw.
                        long sampleTime_nS = this.sampleTimeState.getStreamSource().getRwFileSource().fileSet
                                .sampleTimeChannels().keySet().iterator().next();

                        sampleTimeControl.setupSingleRateControlArchive(sampleTime_nS);
                    }
                    case MULTI_RATE -> {
                        sampleTimeControl.setupMultiRateControlArchive(this.sampleTimeState.getGrpNumbers(),
                                this.sampleTimeState.isMultiRate());

                        sampleTimeControl.initialiseArchivePopOver(this.sampleTimeState.getStreamSource());
                    }
                }
            }
        }
    }

    /**
     * Listeners are registered only for live sources; archive controls get none.
     */
    public void initializeControlListeners() {

        switch (this.sampleTimeState.getDataSourceType()) {

            case LIVE -> {
                switch (this.sampleTimeState.getSampleTimeMode()) {
                    case SINGLE_RATE -> {
                        ComboBox<String> comboBox = sampleTimeControl.comboBoxes().getFirst();
                        this.sampleTimeState.registerCentralListener(comboBox);
                    }
                    case MULTI_RATE -> {

                        List<ComboBox<String>> comboBoxes = sampleTimeControl.comboBoxes();

                        Map<Integer, SampleTimeState.TaggedComboBox> taggedComboBoxMap =
                                getIntegerTaggedComboBoxMap(comboBoxes);

                        for (Map.Entry<Integer, SampleTimeState.TaggedComboBox> entry :
                                taggedComboBoxMap.entrySet()) {

                            int index = entry.getKey();
                            ComboBox<String> comboBox = entry.getValue().comboBox();

                            // Each combo is registered with the full tagged map and the group
                            // sample-times label, so its listener can reach every other box.
                            sampleTimeState.registerCentralListener(index, comboBox, taggedComboBoxMap,
                                    sampleTimeControl.getGroupSampleTimesLabel());
                        }
                    }
                }
            }

        }
    }

    /**
     * Key 0 holds the first box of the list passed in with tag 0, and pop-over box i gets key i+1
     * and tag i. For example, three pop-over boxes give keys 0-3 with tags 0, 0, 1, 2, so tags
     * alone do not tell the toolbar box from the first pop-over box.
     */
    public Map<Integer, SampleTimeState.TaggedComboBox> getIntegerTaggedComboBoxMap(List<ComboBox<String>> comboBoxes) {

        // Requires a pop-over, so this works only after the multi-rate setup has initialised one.
        List<ComboBox<String>> multiRateComboBoxes = sampleTimeControl.getMultiRateComboBoxes();

        Map<Integer, SampleTimeState.TaggedComboBox> taggedComboBoxMap = new HashMap<>();
        taggedComboBoxMap.put(0, new SampleTimeState.TaggedComboBox(0, comboBoxes.getFirst()));

        for (int i = 0; i < multiRateComboBoxes.size(); i++) {
            taggedComboBoxMap.put(i + 1, new SampleTimeState.TaggedComboBox(i, multiRateComboBoxes.get(i)));
        }

        return taggedComboBoxMap;
    }

    public SampleTimeControl getSampleTimeControl() {
        return sampleTimeControl;
    }

    public SampleTimeState getSampleTimeState() {
        return sampleTimeState;
    }

}
