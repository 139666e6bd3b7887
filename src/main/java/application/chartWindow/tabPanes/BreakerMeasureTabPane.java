/*
 * Builds the breaker measurements tab: it loads an FXML vertical box, then fills it with a title
 * box and a measurement panel made from the device's breaker controller. Only a
 * BreakerMeasureDevice supplies a live measurement worker, and every other device gets a panel
 * built with a null worker. Tab selection and shutdown are passed straight to the measurement
 * panel.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.base.TabContent;

import breaker.controller.BreakerController;
import breaker.controller.LiveMeasurementWorker;
import breaker.view.measurement.MeasurementPanel;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

public class BreakerMeasureTabPane implements TabContent
{
    protected BreakerMeasuresTabPaneUI controller;
    private MeasurementPanel measurementPanel;
    private TabTitleBox tabTitleBox;

    public BreakerMeasureTabPane(VirtualDevice virtualDevice)
    {
        URL location = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/BreakerMeasuresTabPaneUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        fxmlLoader.setLocation(location);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try
        {
            // An IOException becomes an unchecked exception, so a missing or unreadable layout
            // stops construction.
            fxmlLoader.load(location.openStream());
            controller = fxmlLoader.getController();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        BreakerController breakerController = virtualDevice.getBreakerController();

        // The lambda reads measurementPanel when the button is clicked, and by then the assignment
        // below has run.
        tabTitleBox = new TabTitleBox("Breaker Measurements", "View basic measurements from the breaker", "Breaker measurement settings", param -> {
            measurementPanel.getMeasurementPanelPopOver().show(tabTitleBox.getConfigButton());
            return null;
        });

        // The pattern variable gives typed access to the live measurement worker without a
        // separate cast.
        if (virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {
            LiveMeasurementWorker measurementWorker = breakerMeasureDevice.getLiveMeasurementWorker();
            measurementPanel = new MeasurementPanel(breakerController, measurementWorker);
        } else {
            measurementPanel = new MeasurementPanel(breakerController, null);
        }

        controller.initialiseAnchorPane();
        // The title is added before the panel so it sits above it in the vertical box.
        controller.anchorPaneVBox.getChildren().addAll(tabTitleBox.titleBorderPane(), measurementPanel.getNode());
    }


    @Override
    public String getName() {
        return "Breaker Measures";
    }

    @Override
    public Node getContentNode() {
        return controller.anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {

    }

    @Override
    public void onTabSelected(boolean isActive) {
        // The panel is told about deselection as well as selection.
        measurementPanel.onChangeVisible(isActive);
    }

    @Override
    public void onControlsDisable(EnableType type, boolean disable) {}

    @Override
    public void disableAll() {}

    @Override
    public void shutdown() {
        measurementPanel.shutdown();
    }
}
