package deviceUI;

import java.net.URL;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

import device.virtualDevice.VirtualDevice;

/**
 * Base for a UI wrapper around an FXML controller of type T. A null VirtualDevice gives an offline
 * view: all device references stay null and no chart-mode listener is added.
 */
public class DeviceUIBase <T> {

    protected T uiRef = null;
    protected final VirtualDevice virtualDeviceRef;
    protected final DeviceConnection deviceConnectionRef;
    protected final ObjectProperty<ChartMode> chartModePropertyRef;

    /**
     Loads the FXML UI and populates the uiRef variable. The FXML file should have the same name as the created UI class and be located in the same folder.
     @param virtualDevice VirtualDevice to associate
     @param fxmlClassSimpleName Simple name of the FXML class to load. The FXML class should be in the same package as this class.
     */
    @SuppressWarnings("unchecked")
    public DeviceUIBase(VirtualDevice virtualDevice, String fxmlClassSimpleName) {
        // load the UI
        uiRef = (T) loadFromFXML(this.getClass().getResource(fxmlClassSimpleName + ".fxml"));

        // The three final fields must be assigned on both branches, so the null case sets them
        // explicitly.
        if (virtualDevice != null) {
            this.virtualDeviceRef = virtualDevice;
            this.deviceConnectionRef = virtualDevice.getDeviceConnection();
            this.chartModePropertyRef = virtualDevice.getChartModeProperty();

            // The listener holds this object, so the wrapper stays reachable for as long as the
            // chart-mode property does.
            chartModePropertyRef.addListener(this::onChartModeChange);
        } else {
            this.virtualDeviceRef = null;
            this.deviceConnectionRef = null;
            this.chartModePropertyRef = null;
        }
    }

    /**
     Perform the javafx grunt work to load the FXML UI and return the controller.
     @param url URL of the FXML file
     @return Returns an Object which is meant to be cast to T and set as uiRef
     */
    public static Object loadFromFXML(URL url) {
        FXMLLoader fxmlLoader = new FXMLLoader(url);
        // A default class loader is set only when none exists, so one set earlier is kept.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(DeviceUIBase.class.getClassLoader());
        }
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        // Any load failure is printed and null is returned, so uiRef can be null and subclasses
        // then fail on first use of it.
        try {
            fxmlLoader.load();
            return fxmlLoader.getController();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only a change into Archive is forwarded; leaving Archive triggers nothing.
     */
    private void onChartModeChange(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) {
        if (newValue == ChartMode.Archive) {
            actionArchive(observable, oldValue, newValue);
        }
    }

    /**
     Invoked when the archive mode is set.
     By default, this does nothing.
     */
    protected void actionArchive(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) {
    }

    /**
     * Clearing managed as well as visible lets the layout reclaim the node's space instead of
     * leaving a gap.
     */
    protected void setManagedNodeHidden(Node managedNode, boolean hide) {
        managedNode.setVisible(!hide);
        managedNode.setManaged(!hide);
    }

    public VirtualDevice getVirtualDevice() {
        return virtualDeviceRef;
    }

    /**
     * A connection exists only when a VirtualDevice was supplied, so this also tells offline views
     * apart.
     */
    public boolean isLiveConnection() {
        return deviceConnectionRef != null;
    }

    private boolean isHidden = false;

    // only call this method when setting the hide state. Actual code should be implemented by the subclass.
    public void setHidden(boolean hide) {
        isHidden = hide;
    }

    public boolean isHidden() {
        return isHidden;
    }
}
