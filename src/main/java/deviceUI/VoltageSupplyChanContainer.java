/*
 * Groups voltage channel rows under one container view loaded from the VoltageLevelContainerUI
 * FXML. addChannelUI keeps each channel in a list and appends its row to the container box. Hiding
 * the container takes the box out of layout as well as out of view, and a chart mode change to
 * archive hides it.
 */
package deviceUI;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;

import device.virtualDevice.VirtualDevice;

public class VoltageSupplyChanContainer extends DeviceUIBase<VoltageLevelContainerUI> {

    List<VoltageLevelChannel> voltageLevelChannelList = new ArrayList<>();
    VoltageLevelContainerUI voltageLevelContainerUI;


    public VoltageSupplyChanContainer(VirtualDevice virtualDevice) {
        super(virtualDevice, VoltageLevelContainerUI.class.getSimpleName());
        init();
    }

    private void init() {
        this.voltageLevelContainerUI = uiRef;

        if (isLiveConnection()) {
            initLiveConnection();
        }
    }

    private void initLiveConnection() {

    }

    @Override
    public void setHidden(boolean hide) {
        // Hides the row box rather than the whole view, so the caption label stays visible.
        setManagedNodeHidden(uiRef.hboxOutputVoltage, hide);
        super.setHidden(hide);
    }

    @Override
    protected void actionArchive(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) {
        // Runs only when the base class listener sees the mode become Archive.
        setHidden(true);
    }

    public void addChannelUI(VoltageLevelChannel voltageLevelChannel) {
        voltageLevelChannelList.add(voltageLevelChannel);
        // The list keeps the channel objects, and the container view only receives their outer
        // rows.
        voltageLevelContainerUI.addChannelUI(voltageLevelChannel);
    }
}
