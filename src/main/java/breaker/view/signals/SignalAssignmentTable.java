/*
 * Shows every signal as a row of seven cells: name, connection indicator, groups, source choice,
 * glitch choice, and drive open and drive closed choices. Each row has a separator line below it.
 * A SignalRow is built once per signal at construction. updateSignalStateList detaches every row
 * and re-adds only the listed ones, while refresh pushes model values into the controls. The
 * choice box listeners send user changes to the controller. The header sits in its own grid above
 * a scroll pane, and its column widths are bound to invisible placeholders in row 0 of the table
 * so the two grids stay aligned while only the table scrolls.
 */
package breaker.view.signals;

import breaker.controller.BreakerController;
import breaker.model.state.DriveState;
import breaker.model.state.GlitchEnablement;
import breaker.model.state.SignalState;
import breaker.model.state.SourceState;
import breaker.view.ColorAndTextStateIndicator;

import chartUtils.QFontMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

public class SignalAssignmentTable {
    private static final Logger LOGGER = Logger.getLogger(SignalAssignmentTable.class.getName());

    /**
     * The color is a looked-up CSS color, so it takes effect only if a stylesheet on the scene
     * defines it.
     */
    private static final String BACKGROUND_STYLE = "-fx-background-color : -fx-elsano-color-002;";

    /**
     * getVisibleList returns this list directly, so callers see later updates and share the same
     * instance.
     */
    private final List<SignalState> visibleItems; // The list of actual signal states currently visible in the table
    private final Map<SignalState, SignalRow>
            signalRows; // The actual visual row elements that represent the signals, keyed by signal state

    private final GridPane outerContainer; // The top level container for the title row, title row line, and table
    private final GridPane titlePane; // The title row at the top of the table that explains the column labels
    private final GridPane tablePane; // Contains the table data

    private final BreakerController breakerController;

    public SignalAssignmentTable(BreakerController breakerController) {
        this.visibleItems = new ArrayList<>();
        this.signalRows = new HashMap<>();
        this.breakerController = breakerController;

        this.tablePane = new GridPane();
        tablePane.setHgap(10.0);

        /* The groups column gets a fixed share of the width, all other columns grow */
        for (int i = 0; i < 7; i++) {
            ColumnConstraints tableConstraint = new ColumnConstraints();

            if (i == 2) {
                tableConstraint.setPercentWidth(20.0);
            } else {
                tableConstraint.setHgrow(Priority.ALWAYS);
            }

            tablePane.getColumnConstraints().add(tableConstraint);
        }

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setContent(tablePane);

        tablePane.setStyle(BACKGROUND_STYLE);

        List<SignalState> signalStates = breakerController.getBreakerState().getAllSignalStates();
        // Rows must exist before updateSignalStateList runs, because it only places rows found in
        // signalRows.
        signalStates.forEach(signalState -> signalRows.put(signalState, new SignalRow(signalState)));
        updateSignalStateList(signalStates);

        this.titlePane = new GridPane();
        titlePane.setHgap(10.0);
        titlePane.setPrefHeight(Region.USE_PREF_SIZE);

        List<Label> titleLabels = Arrays.asList(
                createTitleLabel("Signal"), createTitleLabel("Connection State"),
                createTitleLabel("Groups"), createTitleLabel("Source"), createTitleLabel(
                        "Glitch"), createTitleLabel("Drive Open"), createTitleLabel("Drive Closed"));
        // For each column, an empty AnchorPane in table row 0 gets a minimum width equal to the
        // title text width. The matching header column's pref and max width are bound to that
        // placeholder's actual width, so a header column is never wider than its table column
        // below.
        for (int i = 0; i < 7; i++) {
            Label label = titleLabels.get(i);
            // Placeholder in the table's first row keeps each column at least as wide as its title
            double minWidth = QFontMetrics.computeStringWidth(label.getFont(),
                                                              label.getText());

            AnchorPane node = new AnchorPane();
            node.setMinWidth(minWidth);
            // Placeholders live in row 0, which updateSignalStateList never clears, because it
            // removes only SignalRow nodes and starts data at row 1.
            tablePane.add(node, i, 0);

            ColumnConstraints titleConstraint = new ColumnConstraints();
            titleConstraint.prefWidthProperty().bind(node.widthProperty());
            titleConstraint.maxWidthProperty().bind(node.widthProperty());
            titlePane.getColumnConstraints().add(titleConstraint);
            titlePane.add(label, i, 0);

            // Header layout is forced as soon as a bound width changes, so the titles move along
            // with the table columns without waiting for the next layout pass.
            titleConstraint.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
                titlePane.requestLayout();
                titlePane.layout();
            });
        }

        // The header separator is a 1-pixel-high pane whose only visible part is a 2-pixel white
        // top border. It is anchored left and right so it spans the full width, with 10 pixels of
        // padding above and below.
        AnchorPane titleLineContainer = new AnchorPane();
        AnchorPane rect = new AnchorPane();
        titleLineContainer.getChildren().add(rect);
        titleLineContainer.setPadding(new Insets(10.0, 0.0, 10.0, 0.0));
        AnchorPane.setTopAnchor(rect, 0.0);
        AnchorPane.setLeftAnchor(rect, 0.0);
        AnchorPane.setRightAnchor(rect, 0.0);

        rect.setPrefHeight(1.0);
        rect.setMaxHeight(1.0);
        rect.setMinWidth(1.0);
        rect.setBorder(new Border(new BorderStroke(Color.WHITE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY,
                new BorderWidths(2.0, 0.0, 0.0, 0.0))));

        this.outerContainer = new GridPane();

        // Three rows for header, separator and scroll pane. Only the scroll pane row grows
        // vertically, so extra height goes to the table.
        for (int i = 0; i < 3; i++) {
            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setVgrow(i == 2 ? Priority.ALWAYS : Priority.NEVER);
            outerContainer.getRowConstraints().add(rowConstraints);
        }

        int outerRow = 0;
        outerContainer.addRow(outerRow, titlePane);
        ++outerRow;

        outerContainer.addRow(outerRow, titleLineContainer);
        ++outerRow;

        outerContainer.addRow(outerRow, scrollPane);
        ++outerRow;

        // Fills each control from the model once the rows exist, which also fires the control
        // listeners for any value that changes.
        refresh();
    }

    /**
     * Replaces the visible set. Rows are placed in the order of updatedList, and signals without a
     * SignalRow are skipped.
     */
    public void updateSignalStateList(List<SignalState> updatedList) {
        /* Clear whatever was there before */
        visibleItems.clear();

        /* Set in our new list */
        visibleItems.addAll(updatedList);

        // Every row is detached first, including rows that stay visible. JavaFX rejects adding a
        // node that is already a child of the same pane, and rows left out of the new list must
        // disappear.
        signalRows.values().forEach(SignalRow::removeFromGridPane);
        ObservableList<RowConstraints> rowConstraints = tablePane.getRowConstraints();
        rowConstraints.clear();

        // An AtomicInteger serves as a counter the lambda can change, because captured local
        // variables must be effectively final. It starts at 1 because row 0 holds the width
        // placeholders.
        AtomicInteger row = new AtomicInteger(1);

        visibleItems.forEach(signalState -> {
            SignalRow signalRow = signalRows.get(signalState);
            if (signalRow != null) {
                signalRow.addToGridPane(row.get());
                // Each signal takes two grid rows, data then separator. For example, three signals
                // use data rows 1, 3 and 5 and separators on rows 2, 4 and 6.
                row.addAndGet(2);
            }
        });

        // Adds size + 1 computed-size constraints, so four for three signals. Rows past those have
        // no constraint and use GridPane's default sizing.
        for (int i = 0; i < updatedList.size() + 1; i++) {
            RowConstraints rowConstraint = new RowConstraints(-1);
            rowConstraints.add(rowConstraint);
        }
    }

    public List<SignalState> getVisibleList() {
        return visibleItems;
    }

    public Node getNode() {
        return outerContainer;
    }

    /**
     * Updates every row, hidden ones included. Setting a choice box value fires its listener when
     * the value changes, so the controller setters receive the model's own values back.
     */
    public void refresh() {
        signalRows.values().forEach(SignalRow::refreshData);
    }

    private Label createTitleLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight : bold;");
        label.setWrapText(true);
        return label;
    }

    /**
     * Holds all nodes for one signal. The nodes are built once and moved in and out of tablePane
     * by addToGridPane and removeFromGridPane, which must list the same nodes.
     */
    private class SignalRow {
        private final SignalState signalState;
        private final Label nameLabel;
        private final ColorAndTextStateIndicator signalStateIndicator;
        private final FlowPane groupFlowPane;
        private final ChoiceBox<String> sourceChoiceBox;

        /**
         * A choice box field is null when the feature is unavailable. Its node field then holds an
         * "N/A" label, so layout code can treat both cases alike, while refreshData checks for
         * null.
         */
        private final ChoiceBox<GlitchEnablement> glitchChoiceBox;
        private final Node glitchNode;

        private final ChoiceBox<DriveState> driveOpenChoiceBox;
        private final Node driveOpenNode;

        private final ChoiceBox<DriveState> driveClosedChoiceBox;
        private final Node driveClosedNode;

        private final AnchorPane rectContainer;
        private final AnchorPane rect;

        public SignalRow(SignalState signalState) {
            this.rectContainer = new AnchorPane();
            this.rect = new AnchorPane();

            this.signalState = signalState;
            nameLabel = new Label(signalState.getName());
            nameLabel.setWrapText(true);

            signalStateIndicator = new ColorAndTextStateIndicator(
                    signalState.getSourceState().getHotPlugState());
            Tooltip.install(signalStateIndicator.getPane(),
                            new Tooltip("Indicates whether this signal is currently connected"));

            this.groupFlowPane = new FlowPane();
            groupFlowPane.setHgap(5.0);
            groupFlowPane.setAlignment(Pos.CENTER_LEFT);

            // Group names are sorted, and a comma is added to every name except the last. For
            // example, {"b", "a"} becomes "a," and "b". For an empty set, size() - 1 is -1, so the
            // loop does not run.
            Set<String> groupNames = signalState.getGroupNames();
            List<String> modifiedGroupNames = new ArrayList<>(groupNames);
            modifiedGroupNames.sort(String::compareTo);
            for (int i = 0; i < modifiedGroupNames.size() - 1; i++) {
                // Add comma after each except for last
                String nameWithComma = modifiedGroupNames.get(i) + ",";
                modifiedGroupNames.set(i, nameWithComma);
            }

            // Each name gets its own label, so the FlowPane can wrap between names instead of
            // breaking one long string.
            modifiedGroupNames.stream().map(s -> {
                Label label = new Label(s);
                label.setWrapText(true);
                return label;
            }).forEach(label -> groupFlowPane.getChildren().add(label));

            // The choices are the source display names read at construction. The selection is
            // mapped back to a source by display name.
            sourceChoiceBox = new ChoiceBox<>(FXCollections.observableArrayList(
                    breakerController.getBreakerState().getSourceStates()
                                     .stream()
                                     .map(SourceState::getDisplayName)
                                     .collect(Collectors.toList())));
            // The first source whose display name equals the new value is sent to the controller.
            // With duplicate names the first match wins. A null value matches nothing and sends
            // nothing.
            sourceChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                breakerController.getBreakerState()
                                 .getSourceStates()
                                 .stream()
                                 .filter(sourceState -> sourceState.getDisplayName()
                                                                   .equals(
                                                                           newValue))
                                 .findFirst()
                                 .ifPresent(sourceState -> breakerController.setSignalSource(
                                         signalState,
                                         sourceState));
            });
            sourceChoiceBox.setTooltip(new Tooltip("Assign this signal to a source"));

            // The glitch choice appears only when the device supports glitching and this signal
            // permits it.
            if (breakerController.getBreakerSupport().getFeatures().supportsGlitch() && signalState.isGlitchPermitted()) {
                glitchChoiceBox = new ChoiceBox<>();
                glitchChoiceBox.getItems().addAll(GlitchEnablement.values());
                glitchChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                    breakerController.setSignalGlitchEnablement(signalState, newValue);
                });
                glitchNode = glitchChoiceBox;
                glitchChoiceBox.setTooltip(new Tooltip("Set whether this signal will glitch"));
            } else {
                glitchChoiceBox = null;
                glitchNode = new Label("N/A");
            }

            List<DriveState> combinedPermittedDriveStates = signalState.getCombinedPermittedDriveStates();
            // Drive choices need device support, signal permission and at least one permitted
            // state. Open and closed offer the same combined list, and both are shown or both are
            // N/A.
            if (breakerController.getBreakerSupport()
                                 .getFeatures()
                                 .supportsDrive() && signalState.isDrivePermitted() && !combinedPermittedDriveStates.isEmpty()) {
                driveOpenChoiceBox = new ChoiceBox<>();
                driveOpenChoiceBox.getItems().addAll(combinedPermittedDriveStates);
                driveOpenChoiceBox.valueProperty()
                                  .addListener((observable, oldValue, newValue) -> breakerController.setSignalDriveOpen(
                                          signalState,
                                          newValue));
                driveOpenNode = driveOpenChoiceBox;
                driveOpenChoiceBox.setTooltip(new Tooltip(
                        "Set whether this signal will drive open, and what value to use"));

                driveClosedChoiceBox = new ChoiceBox<>();
                driveClosedChoiceBox.getItems().addAll(combinedPermittedDriveStates);
                driveClosedChoiceBox.valueProperty()
                                    .addListener(
                                            (observable, oldValue, newValue) -> breakerController.setSignalDriveClosed(
                                                    signalState,
                                                    newValue));
                driveClosedNode = driveClosedChoiceBox;
                driveClosedChoiceBox.setTooltip(new Tooltip(
                        "Set whether this signal will drive closed, and what value to use"));
            } else {
                driveOpenChoiceBox = null;
                driveOpenNode = new Label("N/A");
                driveClosedChoiceBox = null;
                driveClosedNode = new Label("N/A");
            }

            // The row separator is built like the header line, but with a 1-pixel dark gray
            // border.
            rectContainer.getChildren().add(rect);
            rectContainer.setPadding(new Insets(10.0, 0.0, 10.0, 0.0));
            AnchorPane.setTopAnchor(rect, 0.0);
            AnchorPane.setLeftAnchor(rect, 0.0);
            AnchorPane.setRightAnchor(rect, 0.0);

            rect.setPrefHeight(1.0);
            rect.setMaxHeight(1.0);
            rect.setMinWidth(1.0);
            rect.setBorder(new Border(new BorderStroke(Color.DARKGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY,
                    new BorderWidths(1.0, 0.0, 0.0, 0.0))));
        }

        /**
         * Only the choice boxes that exist are updated. The indicator and source choice are always
         * present.
         */
        private void refreshData() {
            signalStateIndicator.notifyUpdate(signalState.getSourceState().getHotPlugState());
            sourceChoiceBox.setValue(signalState.getSourceState().getDisplayName());

            if (glitchChoiceBox != null) {
                glitchChoiceBox.setValue(signalState.getGlitchEnablement());
            }

            if (driveOpenChoiceBox != null) {
                driveOpenChoiceBox.setValue(signalState.getDriveOpen());
            }

            if (driveClosedChoiceBox != null) {
                driveClosedChoiceBox.setValue(signalState.getDriveClosed());
            }
        }

        /**
         * Places the seven cells in the given row and the separator across all seven columns in
         * row + 1. The caller reserves both rows by stepping the row counter by 2.
         */
        private void addToGridPane(int row) {
            tablePane.addRow(row,
                             nameLabel,
                             signalStateIndicator.getPane(),
                             groupFlowPane,
                             sourceChoiceBox,
                             glitchNode,
                             driveOpenNode,
                             driveClosedNode);

            tablePane.add(rectContainer, 0, row + 1, 7, 1);
        }

        private void removeFromGridPane() {
            // removeAll ignores nodes that are not in the pane, so detaching a row that was never
            // placed is harmless.
            tablePane.getChildren().removeAll(getAllNodes());
        }

        /**
         * Includes rectContainer so the separator is detached together with the cells.
         */
        private List<Node> getAllNodes() {
            return Arrays.asList(nameLabel,
                                 signalStateIndicator.getPane(),
                                 groupFlowPane,
                                 sourceChoiceBox,
                                 glitchNode,
                                 driveOpenNode,
                                 driveClosedNode,
                                 rectContainer);
        }
    }
}
