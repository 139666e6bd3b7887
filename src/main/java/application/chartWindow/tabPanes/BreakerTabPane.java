/*
 * Builds the breaker tab in code, without FXML: a styled vertical box holding collapsible titled
 * panes, each wrapping a panel tied to the device's breaker controller. The signals and sources
 * pane and the hot-swap pane are always added and share one BreakerControlsWindow. The glitching,
 * triggering, power injection sync and lane width panes are each added only when the breaker's
 * feature set reports support. Panes appear top to bottom in the order they are built. The
 * controls window is closed by a task registered with the chart window and is shut down when this
 * tab shuts down.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.base.TabContent;

import breaker.controller.BreakerController;
import breaker.model.support.Features;
import breaker.view.BreakerControlsWindow;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.hotswap.HotSwapPanel;
import breaker.view.lane.LanePanel;
import breaker.view.powerinject.PowerInjectionSyncPanel;
import breaker.view.signals.SourcesPanel;
import breaker.view.triggering.TriggeringPanel;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import device.virtualDevice.VirtualDevice;

public class BreakerTabPane implements TabContent
{
    private final BreakerController breakerController;
    private final VBox anchorPaneVBox = new VBox();
    /**
     * This window is created once per tab and shared by the source and hot-swap panels.
     */
    private final BreakerControlsWindow breakerControlsWindow;

    public BreakerTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice)
    {
        anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");
        anchorPaneVBox.setSpacing(5);

        anchorPaneVBox.setPadding(new Insets(5));

        breakerController = virtualDevice.getBreakerController();

        // Create a new window for breaker controls
        breakerControlsWindow = new BreakerControlsWindow(breakerController, Globals.primaryStage);

        // These two panes do not depend on the feature checks below, so they always come first.
        buildSourcePane(breakerControlsWindow);
        buildHotSwapPane(breakerControlsWindow);

        // A method reference to close is registered so that the chart window's shutdown closes
        // this window, separately from this tab's own shutdown method.
        chartWindowController.registerOnShutdownTask(breakerControlsWindow::close);

        // Each feature is checked on its own, so any mix of the optional panes can appear, always
        // in this fixed order.
        Features features = breakerController.getBreakerSupport().getFeatures();

        if (features.supportsGlitch()) {
            buildGlitchPane();
        }

        if (features.supportsTriggering()) {
            buildTriggeringPane();
        }

        if (features.supportsPowerInjectionSync()) {
            buildPowerInjectionSyncPane();
        }

        if (features.supportsLaneWidth()) {
            buildLaneWidthPane();
        }

    }

    private void buildSourcePane(BreakerControlsWindow breakerControlsWindow) {
        SourcesPanel sourcesPanel = new SourcesPanel(breakerController, breakerControlsWindow);
        TitledPane sourcesTitledPane = new TitledPane("Signals and Sources", sourcesPanel.getPane());
        // Turning animation off makes the pane expand and collapse immediately; every pane built
        // here does the same.
        sourcesTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(sourcesTitledPane);
    }

    private void buildHotSwapPane(BreakerControlsWindow breakerControlsWindow) {
        HotSwapPanel hotSwapPanel = new HotSwapPanel(breakerController, breakerControlsWindow, false);
        TitledPane hotSwapTitledPane = new TitledPane("Hot-Swap", hotSwapPanel.getPane());
        hotSwapTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(hotSwapTitledPane);
    }

    private void buildGlitchPane()
    {
        GlitchingPanel glitchingPanel = new GlitchingPanel(breakerController);
        TitledPane glitchingTitledPane = new TitledPane("Signal Glitching", glitchingPanel.getPane());
        glitchingTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(glitchingTitledPane);
    }

    private void buildTriggeringPane()
    {
        TriggeringPanel triggeringPanel = new TriggeringPanel(breakerController);
        TitledPane triggeringTitledPane = new TitledPane("Triggering", triggeringPanel.getPane());
        triggeringTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(triggeringTitledPane);
    }

    private void buildPowerInjectionSyncPane()
    {
        PowerInjectionSyncPanel powerInjectionSyncPanel = new PowerInjectionSyncPanel(breakerController);
        TitledPane powerInjectSyncTitledPane = new TitledPane("Power Injection Sync", powerInjectionSyncPanel.getPane());
        powerInjectSyncTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(powerInjectSyncTitledPane);
    }

    private void buildLaneWidthPane()
    {
        LanePanel laneWidthPanel = new LanePanel(breakerController);
        TitledPane laneWidthTitledPane = new TitledPane("Lane Width", laneWidthPanel.getPane());
        laneWidthTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(laneWidthTitledPane);
    }

    /**
     * The tab shows this name, which is shorter than the titles of the panes inside it.
     */
    @Override
    public String getName() {
        return "Breaker";
    }

    @Override
    public Node getContentNode() {
        return anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {

    }

    @Override
    public void onTabSelected(boolean isActive) {

    }

    @Override
    public void onControlsDisable(EnableType type, boolean disable) {

    }

    @Override
    public void disableAll() {

    }

    @Override
    public void shutdown() {
        // This shuts the controls window down, separately from the close task registered with the
        // chart window.
        breakerControlsWindow.shutdown();
    }
}
