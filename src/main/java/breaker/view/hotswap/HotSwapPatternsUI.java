/*
 * Builds a panel with a pattern chart above a tab pane that holds one editor tab per TIMED source,
 * and keeps the two in step. Chart events name a SourceState, and the sourceTabs map routes each
 * one to that source's tab. Selecting a tab and any controller state change both call refresh,
 * which redraws every tab and the chart. The host turns chart drawing on or off through
 * toggleTabSelected, connects key listeners through toggleStageShown, and turns drawing off
 * through shutdown.
 */
package breaker.view.hotswap;

import breaker.controller.BreakerController;
import breaker.model.state.SourceState;
import breaker.model.support.SourceType;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * UI to allow the user to specify the delay and glitch pattern to be applied to sources.
 *
 */
public class HotSwapPatternsUI
{
    
    private static final String BACKGROUND_STYLE = "-fx-background-color : -fx-elsano-color-002;";

    private final VBox outerContainer;

    private final TabPane tabPane;

    /**
     * Only sources of type TIMED become keys, and the chart listener below looks up tabs here by
     * the SourceState it reports.
     */
    private final Map<SourceState, SourceEditorTab> sourceTabs;

    private final SourcePatternChart sourcePatternChart;

    public HotSwapPatternsUI(BreakerController breakerController)
    {
        this.sourceTabs = new HashMap<>();

        outerContainer = new VBox(10);
        outerContainer.setStyle(BACKGROUND_STYLE);
        outerContainer.setPadding(new Insets(10));

        // Added to the outer container so these tab styles reach the tab pane and every editor tab
        // inside it.
        final String stylesheet =
                getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
        outerContainer.getStylesheets().add(stylesheet);

        sourcePatternChart = new SourcePatternChart(breakerController);
        outerContainer.getChildren().add(sourcePatternChart.getNode());

        tabPane = new TabPane();
        // Ties the minimum height to the current height so the VBox does not squeeze the tab pane
        // below the size it already has.
        tabPane.minHeightProperty().bind(tabPane.heightProperty());
        breakerController.getBreakerState().getSourceStates().stream()
                .filter(sourceState -> sourceState.getSourceType() == SourceType.TIMED)
                .forEach(source -> sourceTabs.put(source, new SourceEditorTab(source, breakerController)));
        // Tabs are added in HashMap iteration order, which need not match the order of the
        // controller's source list.
        sourceTabs.forEach((key, value) -> tabPane.getTabs().add(value.getTab()));
        // Any change of tab refreshes all tabs and the chart, so selectFirst on the next line also
        // triggers a first refresh when at least one tab exists.
        tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> refresh());
        tabPane.getSelectionModel().selectFirst();

        // refresh hands its work to JavaFXUtilities.runOnFxThread, so this listener does not touch
        // controls directly.
        breakerController.addStateListener(state -> refresh());

        // Each callback forwards to the tab of the reported source; choosing a source in the chart
        // selects its tab, which in turn fires the selection listener and a full refresh.
        sourcePatternChart.addChartSourceChangeListener(new SourcePatternChart.ChartSourceChangeListener()
        {

            @Override
            public void notifySourceSelected(SourceState sourceState)
            {
                tabPane.getSelectionModel().select(sourceTabs.get(sourceState).getTab());
            }

            @Override
            public void notifyProposedDelay(SourceState sourceState, Duration proposedDuration)
            {
                sourceTabs.get(sourceState).notifyProposedDelay(proposedDuration);
            }

            @Override
            public void notifyProposedLength(SourceState sourceState, Duration proposedDuration)
            {
                sourceTabs.get(sourceState).notifyProposedLength(proposedDuration);
            }

            @Override
            public void notifyActualPowerDownDelay(SourceState sourceState, Duration powerDownDelay)
            {
                sourceTabs.get(sourceState).notifyActualPowerDownDelay(powerDownDelay);
            }

            @Override
            public void notifyProposedPowerDownDelay(SourceState sourceState, Duration proposedDuration)
            {
                sourceTabs.get(sourceState).notifyProposedPowerDownDelay(proposedDuration);
            }

            @Override
            public void notifyProposedOtherSourceDelayChange(SourceState sourceState, Duration proposedDelta)
            {
                sourceTabs.get(sourceState).notifyProposedOtherSourceDelayChange(proposedDelta);
            }

        });

        outerContainer.getChildren().add(tabPane);
    }

    public Node getNode()
    {
        return outerContainer;
    }

    public void refresh()
    {
        JavaFXUtilities.runOnFxThread(() ->
        {
            sourceTabs.forEach((state, sourceEditorTab) -> sourceEditorTab.refresh());
            sourcePatternChart.refresh(false);
        });
    }

    /**
     * Toggle the visibility of the UI
     *
     * @param visible whether the UI is visible (i.e. the UI tab is selected)
     */
    public void toggleTabSelected(boolean visible)
    {
        sourcePatternChart.toggleDraw(visible);
    }

    /**
     * Called when the Stage the UI is in toggles showing
     *
     * @param visible whether the owner the UI is in is shown
     * @param stage   the stage the UI resides in
     */
    public void toggleStageShown(boolean visible, Stage stage)
    {
        // Key listeners are connected only when the stage is shown and known; hiding the stage
        // leaves them as they are.
        if (visible && stage != null)
        {
            sourcePatternChart.connectKeyListeners(stage);
        }
    }

    public void shutdown()
    {
        // Only stops chart drawing; the tabs and listeners stay in place.
        sourcePatternChart.toggleDraw(false);
    }

}
