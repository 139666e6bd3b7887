/*
 * Lays out a grid of sources: a bold title spanning three columns, a header row, then one row per
 * source with its name, a hot-plug indicator and its type. The supplier is read only once, at
 * construction. The indicator of each source is stored in a map keyed by its SourceState, so
 * refreshConnectionState can later re-read each source's hot-plug state and push it to the
 * matching indicator without rebuilding the grid.
 */
package breaker.view.signals;

import breaker.model.state.HotPlugState;
import breaker.model.state.SourceState;
import breaker.view.ColorAndTextStateIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class ConnectionStateTable {
    private final GridPane gridPane;

    /**
     * Keyed by the SourceState object itself. If the supplier returns equal entries, both get
     * rows, but only the last indicator stays in the map and is refreshed.
     */
    private final Map<SourceState, ColorAndTextStateIndicator> connectionStateLabels;

    public ConnectionStateTable(Supplier<List<SourceState>> sourceStateSupplier) {
        this.connectionStateLabels = new HashMap<>();

        gridPane = new GridPane();
        gridPane.setVgap(5);
        gridPane.setHgap(10);
        gridPane.setAlignment(Pos.CENTER_LEFT);

        int row = 0;

        Label titleLabel = new Label("Sources");
        titleLabel.setStyle("-fx-font-weight : bold;");
        // Spans three columns so the title sits above the name, state and type columns.
        gridPane.add(titleLabel, 0, row, 3, 1);
        ++row;

        Label nameColumnTitle = new Label("Name");
        nameColumnTitle.setStyle("-fx-font-weight : bold;");
        Label connectionStateTitle = new Label("Connection State");
        connectionStateTitle.setStyle("-fx-font-weight : bold;");
        Label typeColumnTitle = new Label("Type");
        typeColumnTitle.setStyle("-fx-font-weight : bold;");
        gridPane.addRow(row, nameColumnTitle, connectionStateTitle, typeColumnTitle);
        ++row;

        for (SourceState sourceState : sourceStateSupplier.get()) {
            Label nameLabel = new Label(sourceState.getDisplayName());
            ColorAndTextStateIndicator stateIndicator = new ColorAndTextStateIndicator(
                    sourceState.getHotPlugState());
            // The indicator starts at the hot-plug state read now, and only refreshConnectionState
            // changes it later.
            connectionStateLabels.put(sourceState, stateIndicator);

            Label typeLabel = new Label(sourceState.getSourceType().getDisplayName());
            gridPane.addRow(row++, nameLabel, stateIndicator.getPane(), typeLabel);
        }
    }

    /**
     * Reads each stored source's current hot-plug state, not a fresh supplier list, so sources
     * added after construction never appear. The indicators are independent, so the HashMap's
     * iteration order has no effect.
     */
    public void refreshConnectionState() {
        connectionStateLabels.forEach((sourceState, stateIndicator) -> {
            HotPlugState hotPlugState = sourceState.getHotPlugState();
            stateIndicator.notifyUpdate(hotPlugState);
        });
    }

    public Node getComponent() {
        return gridPane;
    }
}
