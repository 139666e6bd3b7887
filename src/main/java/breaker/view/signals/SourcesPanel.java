/*
 * Builds a two-column grid with a signal summary indicator and a Manage button that opens the
 * controls window on its signal assignment tab. The indicator starts from the controller's
 * summarized signal states. A state listener updates it on the FX thread with each new state's
 * summary.
 */
package breaker.view.signals;

import breaker.controller.BreakerController;
import breaker.view.BreakerControlsWindow;
import breaker.view.ColorAndTextStateIndicator;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import utils.javafx.QTooltip;

public class SourcesPanel {

    private final GridPane pane;

    public SourcesPanel(BreakerController breakerController, BreakerControlsWindow breakerControlsWindow) {
        pane = new GridPane();
        pane.setHgap(10);
        pane.setVgap(10);

        // Column 0 holds the titles at 40 percent of the width, and column 1 grows to take the
        // rest.
        for (int i = 0; i < 2; i++) {
            ColumnConstraints constraints = new ColumnConstraints();
            Priority priority = i == 1 ? /*state container*/ Priority.ALWAYS : Priority.NEVER;
            constraints.setHgrow(priority);
            if(i == 0) { // state title
                constraints.setPercentWidth(40);
            }
            pane.getColumnConstraints().add(constraints);
        }

        int row = 0;

        ColorAndTextStateIndicator signalStateIndicator = new ColorAndTextStateIndicator(breakerController.getBreakerState().getSummarizedSignalStates());
        Label signalSummaryTitle = new Label("Signal Summary");
        signalSummaryTitle.setWrapText(true);
        Node indicatorPane = signalStateIndicator.getPane();
        QTooltip.install(indicatorPane, new QTooltip("Summarizes the combined state of all signals: all connected, all disconnected or partially connected"));
        pane.addRow(row++, signalSummaryTitle, indicatorPane);

        Button manageButton = new Button("Manage");
        // Passes the tab key string to show, so the button opens the controls window on the signal
        // assignment tab.
        manageButton.setOnAction(event -> breakerControlsWindow.show("signalAssignmentTab"));
        manageButton.setTooltip(new QTooltip("Assign signals to sources and set glitch and drive per signal"));
        Label sourcesTitle = new Label("Sources");
        sourcesTitle.setWrapText(true);
        pane.addRow(row++, sourcesTitle, manageButton);

        // Adds one computed-size constraint for each added row. row is 2 after the two addRow
        // calls.
        for (int i = 0; i < row; i++) {
            RowConstraints rowConstraints = new RowConstraints(GridPane.USE_COMPUTED_SIZE);
            pane.getRowConstraints().add(rowConstraints);
        }

        // Each notification hands the new state's summary to the indicator on the FX thread.
        breakerController.addStateListener(state -> JavaFXUtilities.runOnFxThread(() -> {
            signalStateIndicator.notifyUpdate(state.getSummarizedSignalStates());
        }));
    }

    public Node getPane() {
        return pane;
    }
}
