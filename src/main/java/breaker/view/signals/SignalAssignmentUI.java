/*
 * Builds a JavaFX panel for filtering the breaker's signals and changing the source, glitch and
 * drive settings of every matched signal at once. The constructor stacks four grid rows: the
 * filter controls, the signal assignment table, the "set all" controls and a connection-state
 * table. It also registers a controller listener that runs refresh on the FX thread. A change to
 * any filter control calls filterTable, which asks the breaker state for the matching signals,
 * stores them in filteredSignalStates, updates the match count and pushes the list into the table.
 * refresh and the Apply button recompute the filter without applying it, and add an asterisk to
 * the count when the result would differ from the list shown.
 */
package breaker.view.signals;

import breaker.controller.BreakerController;
import breaker.model.state.DriveState;
import breaker.model.state.GlitchEnablement;
import breaker.model.state.SignalState;
import breaker.model.state.SourceState;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckComboBox;

/**
 * The signal assignment UI requires a lot of well coordinated controls and a good table; it makes
 * sense to have its own separate container for those elements, of which this is that container.
 */
public class SignalAssignmentUI {

    private static final Logger LOGGER = Logger.getLogger(SignalAssignmentUI.class.getName());

    /**
     * The Apply handler compares the chooser's value to this string by equality and makes no
     * source change when they match.
     */
    private static final String NO_SOURCE_CHANGE = "No Source Change";
    private static final String BACKGROUND_STYLE = "-fx-background-color : -fx-elsano-color-002;";

    /**
     * Each of these three sentinels is the first and default item of its chooser, and the Apply
     * handler skips the matching step while it is selected.
     */
    private static final String NO_GLITCH_CHANGE = "No Glitch Change";
    private static final String NO_DRIVE_OPEN_CHANGE = "No Drive Open Change";
    private static final String NO_DRIVE_CLOSED_CHANGE = "No Drive Closed Change";

    /**
     * Caps the width of each filter CheckComboBox so the flow pane can wrap the filters instead of
     * widening the row.
     */
    private static final int MAX_COMBOBOX_WIDTH = 200;

    private final BreakerController breakerController;
    private final SignalAssignmentTable signalAssignmentTable;
    /**
     * Created at field initialisation because createFilterControls sets its initial text and
     * places it in the layout.
     */
    private final Label countLabel = new Label();
    private final ConnectionStateTable connectionStateTable;
    private final GridPane pane;

    private TextField nameSearchField;
    private CheckComboBox<String> groupCheckComboBox;
    private CheckComboBox<String> sourceNamesComboBox;
    private CheckComboBox<String> glitchStatesComboBox;
    private CheckComboBox<String> driveStateComboBox;

    /**
     * Holds the list last pushed into the table by filterTable. refresh and Apply compare a fresh
     * filter result against it to decide whether the count is stale.
     */
    private List<SignalState> filteredSignalStates;

    public SignalAssignmentUI(BreakerController breakerController) {
        this.breakerController = breakerController;

        pane = new GridPane(10, 10);
        pane.setPadding(new Insets(10));
        pane.setStyle(BACKGROUND_STYLE);

        // Starts as every signal, so the count and the stale check have a baseline before any
        // filter has been applied.
        filteredSignalStates = breakerController.getBreakerState().getAllSignalStates();

        int row = 0;

        GridPane filterContainer = createFilterControls();
        pane.addRow(row++, filterContainer);

        signalAssignmentTable = new SignalAssignmentTable(breakerController);
        pane.addRow(row++, signalAssignmentTable.getNode());

        GridPane setAllControls = createSetAllControls();
        pane.addRow(row++, setAllControls);

        connectionStateTable = new ConnectionStateTable(() -> breakerController.getBreakerState().getSourceStates());
        pane.addRow(row++, connectionStateTable.getComponent());

        // The four constraints match the four rows added above. Row 1, the signal table, never
        // grows vertically, and the other three rows always do.
        for (int i = 0; i < 4; i++) {
            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setVgrow(i == 1 ? Priority.NEVER : Priority.ALWAYS);
            pane.getRowConstraints().add(rowConstraints);
        }

        // refresh touches scene controls, so each state notification is routed through
        // runOnFxThread rather than calling refresh directly.
        breakerController.addStateListener(state -> JavaFXUtilities.runOnFxThread(this::refresh));
    }

    /**
     * Redraws the table and connection state but keeps the current filtered list. If re-running
     * the filter would now give a different list, the count gets an asterisk. For example, this
     * happens when a signal moved to another source no longer matches the checked sources.
     * List.equals compares elements in order.
     */
    public void refresh() {
        signalAssignmentTable.refresh();
        connectionStateTable.refreshConnectionState();

        List<SignalState> revisedSignalStates = getFilteredSignalStates();
        updateMatchCountLabel(!revisedSignalStates.equals(filteredSignalStates));
    }

    public Node getPane() {
        return pane;
    }

    private GridPane createFilterControls() {
        GridPane container = new GridPane();
        container.setHgap(5);
        container.setVgap(10);

        groupCheckComboBox = new CheckComboBox<>();
        // Group names are sorted before adding, while source names keep the order the support
        // object returns.
        breakerController.getBreakerSupport().getSignalGroups().getAllGroupNames().stream().sorted().forEach(s -> groupCheckComboBox.getItems().add(s));
        // Each check or uncheck refilters immediately, so the table always follows the checked
        // items.
        groupCheckComboBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) c -> filterTable());
        groupCheckComboBox.setMaxWidth(MAX_COMBOBOX_WIDTH);

        sourceNamesComboBox = new CheckComboBox<>();
        breakerController.getBreakerSupport().getSources().getAllSourceNames().forEach(s -> sourceNamesComboBox.getItems().add(s));
        sourceNamesComboBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) c -> filterTable());
        sourceNamesComboBox.setMaxWidth(MAX_COMBOBOX_WIDTH);

        nameSearchField = new TextField();
        // Every keystroke refilters the table.
        nameSearchField.textProperty().addListener((observable, oldValue, newValue) -> filterTable());

        glitchStatesComboBox = new CheckComboBox<>();
        // "N/A" and "Permitted" are pseudo entries placed before the enum values. All checked
        // strings go to getFilteredSignalStates unchanged, which decides what they match.
        glitchStatesComboBox.getItems().addAll("N/A", "Permitted");
        Arrays.stream(GlitchEnablement.values()).forEach(s -> glitchStatesComboBox.getItems().add(s.toString()));
        glitchStatesComboBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) c -> filterTable());
        glitchStatesComboBox.setMaxWidth(MAX_COMBOBOX_WIDTH);

        driveStateComboBox = new CheckComboBox<>();
        driveStateComboBox.getItems().addAll("N/A", "Permitted");
        // Each DriveState name appears twice, once with the "Open > " prefix and once with "Closed
        // > ", so one box filters both drive conditions. With values A and B the items are N/A,
        // Permitted, Open > A, Open > B, Closed > A, Closed > B.
        Stream.of("Open > ", "Closed > ").flatMap(s -> Arrays.stream(DriveState.values()).map(driveState -> s + driveState.name()))
                .forEach(s -> driveStateComboBox.getItems().add(s));
        driveStateComboBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) c -> filterTable());
        driveStateComboBox.setMaxWidth(MAX_COMBOBOX_WIDTH);

        List<HBox> hBoxes = Arrays.asList(
                createFilterComponentContainer("Name", nameSearchField, "Filter by signal name, case insensitive"),
                createFilterComponentContainer("Group", groupCheckComboBox, "Filter by group name - match signals that have at least one of the selected groups"),
                createFilterComponentContainer("Source", sourceNamesComboBox, "Filter by source - match signals that are assigned to one of the selected sources"),
                createFilterComponentContainer("Glitch", glitchStatesComboBox, "Filter by glitch state - match signals that have the selected glitch conditions. N/A indicates signals that do" +
                        " not support glitch, permitted indicates signals that support glitching regardless of state."),
                createFilterComponentContainer("Drive", driveStateComboBox, "Filter by drive state - match signals that have the selected drive conditions. N/A indicates signals that do" +
                        " not support drive, permitted indicates signals that  support drive regardless of state.")
        );

        hBoxes.forEach(hBox -> hBox.setAlignment(Pos.CENTER_LEFT));

        FlowPane flowPane = new FlowPane();
        flowPane.getChildren().addAll(hBoxes);
        flowPane.setHgap(10);
        flowPane.setVgap(10);

        // No filter has run yet, so the label starts as total over total, which matches
        // filteredSignalStates holding every signal.
        int total = breakerController.getBreakerState().getAllSignalStates().size();
        countLabel.setText("Matched " + total + "/" + total);

        Button refreshFilterButton = new Button();
        // Re-applies the current filter unchanged, which refreshes the table contents and clears
        // any asterisk on the count.
        refreshFilterButton.setOnAction(event -> filterTable());
        // The icon must be on the classpath, because getResource returns null for a missing
        // resource and construction then fails.
        Image refreshImage = new Image(getClass().getResource("/application/icons/refresh.png").toExternalForm());
        ImageView refreshImageView = new ImageView(refreshImage);
        refreshImageView.setFitWidth(20);
        refreshImageView.setFitHeight(20);
        refreshFilterButton.setGraphic(refreshImageView);
        refreshFilterButton.setTooltip(new Tooltip("Refresh search results without changing filter"));

        Button clearFilterButton = new Button();
        // Clearing a control fires its own listener and can run filterTable several times. The
        // final explicit call covers the case where nothing was set, so no listener fired.
        clearFilterButton.setOnAction(event -> {
            nameSearchField.setText("");
            groupCheckComboBox.getCheckModel().clearChecks();
            sourceNamesComboBox.getCheckModel().clearChecks();
            glitchStatesComboBox.getCheckModel().clearChecks();
            driveStateComboBox.getCheckModel().clearChecks();
            filterTable();
        });
        Image clearImage = new Image(getClass().getResource("/application/icons/backspace_20dp.png").toExternalForm());
        ImageView clearImageView = new ImageView(clearImage);
        clearImageView.setFitWidth(20);
        clearImageView.setFitHeight(20);
        clearFilterButton.setGraphic(clearImageView);
        clearFilterButton.setTooltip(new Tooltip("Clear filter"));

        HBox filterButtonsContainer = new HBox(refreshFilterButton, clearFilterButton);
        filterButtonsContainer.setAlignment(Pos.CENTER);
        filterButtonsContainer.setSpacing(5);

        VBox countContainer = new VBox(countLabel, filterButtonsContainer);
        countContainer.setSpacing(5);

        // Columns are the title label, the filter flow pane (the only one that grows), the count
        // and buttons, and the vertical sizer.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints constraints = new ColumnConstraints();
            Priority priority = i != 1 ? Priority.NEVER : /*filters*/ Priority.ALWAYS;
            constraints.setHgrow(priority);
            container.getColumnConstraints().add(constraints);
        }

        Label filterByLabel = new Label("Filter By");
        filterByLabel.setStyle("-fx-font-weight : bold;");
        // Enable text wrap
        filterByLabel.setWrapText(true);

        int row = 0;

        // An empty pane in column 1 whose width follows the column. Binding the flow pane's max
        // width to it makes the filters wrap at the column width instead of pushing the column
        // wider.
        AnchorPane horizontalSizer = new AnchorPane();
        flowPane.maxWidthProperty().bind(horizontalSizer.widthProperty());
        flowPane.setMinHeight(FlowPane.USE_COMPUTED_SIZE);
        container.add(horizontalSizer, 1, row++);

        AnchorPane verticalSizer = new AnchorPane();
        container.add(filterByLabel, 0, row);
        container.add(flowPane, 1, row);
        // The count and buttons span two rows starting at the filters' row.
        container.add(countContainer, 2, row, 1, 2);
        // Its minimum height is set by the width listener below, which forces the row tall enough
        // for the wrapped filters.
        container.add(verticalSizer, 3, row);

        // In response to change in width of the anchor pane, the flow pane is still initially computed to
        // need more vertical space.  Resize elements based on minHeight each time the horizontal sizer changes width.  The value
        // is bigger than we want, so it works out.
        horizontalSizer.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Takes the flow pane's minimum height for the sizer's new width and adds 10 px. For
            // example, a 70 px requirement gives the sizer a minimum of 80 px.
            double computedHeight = flowPane.minHeight(newValue.doubleValue());
            verticalSizer.setMinHeight(computedHeight + 10);
        });

        return container;
    }

    /**
     * Installs the tooltip on the whole box, so hovering the label or the control shows it.
     */
    private HBox createFilterComponentContainer(String name, Node component, String tooltip) {
        HBox result = new HBox(5, new Label(name), component);
        Tooltip.install(result, new Tooltip(tooltip));
        return result;
    }

    /**
     * The label is updated without an asterisk because the shown list is now the fresh result.
     */
    private void filterTable() {
        filteredSignalStates = getFilteredSignalStates();
        updateMatchCountLabel(false);
        signalAssignmentTable.updateSignalStateList(filteredSignalStates);
    }

    /**
     * Reads the total fresh on each call. With 12 of 40 signals matched and a stale list, the text
     * becomes "Matched 12/40*".
     */
    private void updateMatchCountLabel(boolean updateSinceFilter) {
        int filteredCount = filteredSignalStates.size();
        int total = breakerController.getBreakerState().getAllSignalStates().size();
        String text = "Matched " + filteredCount + "/" + total;
        if (updateSinceFilter) {
            text += "*";
        }
        countLabel.setText(text);
    }

    /**
     * Copies each control's checked items into a HashSet. This collapses duplicates and gives a
     * snapshot that later check changes do not alter.
     */
    private List<SignalState> getFilteredSignalStates() {
        String searchTerm = nameSearchField.getText();
        Set<String> groups = new HashSet<>(groupCheckComboBox.getCheckModel().getCheckedItems());
        Set<String> sources = new HashSet<>(sourceNamesComboBox.getCheckModel().getCheckedItems());
        Set<String> glitches = new HashSet<>(glitchStatesComboBox.getCheckModel().getCheckedItems());
        Set<String> drives = new HashSet<>(driveStateComboBox.getCheckModel().getCheckedItems());

        return breakerController.getBreakerState().getFilteredSignalStates(searchTerm, groups, sources, glitches, drives);
    }

    /**
     * Builds the "set all" row: one chooser each for source, glitch, drive open and drive closed,
     * plus an Apply button that writes the chosen values through the controller.
     */
    private GridPane createSetAllControls() {
        GridPane container = new GridPane();
        container.setHgap(5);
        container.setVgap(10);
        container.setAlignment(Pos.CENTER_LEFT);

        int row = 0;

        Label setAllVisibleLabel = new Label("Set all matched to:");
        setAllVisibleLabel.setWrapText(true);

        ChoiceBox<String> sourceChooser = new ChoiceBox<>();
        sourceChooser.getItems().add(NO_SOURCE_CHANGE);
        // The source list is read once here. Both the chooser items and the Apply lookup use this
        // list, so only sources present at build time are offered.
        List<SourceState> sourceStates = breakerController.getBreakerState().getSourceStates();
        sourceStates.stream().map(SourceState::getDisplayName).forEach(s -> sourceChooser.getItems().add(s));
        sourceChooser.setValue(NO_SOURCE_CHANGE);
        sourceChooser.setTooltip(new Tooltip("Set the selected source on all matched signals when the apply button is pressed, or make no change by selecting "
                + NO_SOURCE_CHANGE));

        ChoiceBox<String> glitchChooser = new ChoiceBox<>();
        glitchChooser.getItems().add(NO_GLITCH_CHANGE);
        // Items use each constant's toString, while Apply converts back with valueOf. The two line
        // up only while toString returns the constant's name.
        Arrays.stream(GlitchEnablement.values()).map(Objects::toString).forEach(s -> glitchChooser.getItems().add(s));
        glitchChooser.setValue(NO_GLITCH_CHANGE);
        // When glitch is unsupported, the disabled chooser stays on its sentinel, so Apply skips
        // the glitch step.
        if (!breakerController.getBreakerSupport().getFeatures().supportsGlitch()) {
            glitchChooser.setDisable(true);
        }
        glitchChooser.setTooltip(new Tooltip("Set the selected glitch value on all matched signals that support glitch when the apply button is pressed, or make no change by selecting "
                + NO_GLITCH_CHANGE));

        // The drive choosers use name(), so Apply's valueOf always maps an item back to its
        // constant.
        List<String> driveStateNames = Arrays.stream(DriveState.values()).map(Enum::name).toList();

        ChoiceBox<String> driveOpenChoiceBox = new ChoiceBox<>();
        driveOpenChoiceBox.getItems().add(NO_DRIVE_OPEN_CHANGE);
        driveOpenChoiceBox.getItems().addAll(driveStateNames);
        driveOpenChoiceBox.setValue(NO_DRIVE_OPEN_CHANGE);
        driveOpenChoiceBox.setTooltip(new Tooltip("Set the selected drive open value on all matched signals that support drive open when the apply button is pressed, or make no change by selecting "
                + NO_DRIVE_OPEN_CHANGE));

        ChoiceBox<String> driveClosedChoiceBox = new ChoiceBox<>();
        driveClosedChoiceBox.getItems().add(NO_DRIVE_CLOSED_CHANGE);
        driveClosedChoiceBox.setValue(NO_DRIVE_CLOSED_CHANGE);
        driveClosedChoiceBox.getItems().addAll(driveStateNames);
        driveClosedChoiceBox.setTooltip(new Tooltip("Set the selected drive closed value on all matched signals that support drive closed when the apply button is pressed, or make no change by selecting "
                + NO_DRIVE_CLOSED_CHANGE));

        if (!breakerController.getBreakerSupport().getFeatures().supportsDrive()) {
            driveOpenChoiceBox.setDisable(true);
            driveClosedChoiceBox.setDisable(true);
        }

        Button setAllButton = new Button("Apply");
        setAllButton.setTooltip(new Tooltip("Apply any changes from the \"set all\" controls to all matched signals, where applicable"));
        // Runs four independent steps, each skipped while its chooser shows the sentinel. The
        // steps act on the table's visible list, not on filteredSignalStates.
        setAllButton.setOnAction(event -> {
            String sourceValue = sourceChooser.getValue();
            if (!sourceValue.equals(NO_SOURCE_CHANGE)) {
                // Finds the source by display name. If two sources share a name, only the first is
                // used. Source assignment is not limited to permitted signals, unlike the steps
                // below.
                sourceStates.stream().filter(sourceState -> sourceState.getDisplayName().equals(sourceValue)).findFirst().ifPresent(sourceState -> {
                    signalAssignmentTable.getVisibleList().forEach(signalState -> {
                        breakerController.setSignalSource(signalState, sourceState);
                    });
                });
            }
            String glitchValue = glitchChooser.getValue();
            if (!glitchValue.equals(NO_GLITCH_CHANGE)) {
                GlitchEnablement enablement = GlitchEnablement.valueOf(glitchValue);
                // Only signals with isGlitchPermitted receive the new glitch enablement, and the
                // others are left as they are.
                signalAssignmentTable.getVisibleList().stream().filter(SignalState::isGlitchPermitted).forEach(signalState -> {
                    breakerController.setSignalGlitchEnablement(signalState, enablement);
                });
            }
            String driveOpenValue = driveOpenChoiceBox.getValue();
            if (!driveOpenValue.equals(NO_DRIVE_OPEN_CHANGE)) {
                DriveState driveState = DriveState.valueOf(driveOpenValue);
                // Drive open and drive closed both use isDrivePermitted to pick which signals
                // change.
                signalAssignmentTable.getVisibleList().stream().filter(SignalState::isDrivePermitted).forEach(signalState -> {
                    breakerController.setSignalDriveOpen(signalState, driveState);
                });
            }
            String driveClosedValue = driveClosedChoiceBox.getValue();
            if (!driveClosedValue.equals(NO_DRIVE_CLOSED_CHANGE)) {
                DriveState driveState = DriveState.valueOf(driveClosedValue);
                signalAssignmentTable.getVisibleList().stream().filter(SignalState::isDrivePermitted).forEach(signalState -> {
                    breakerController.setSignalDriveClosed(signalState, driveState);
                });
            }
            // Redraws the table so the edited values show.
            signalAssignmentTable.refresh();

            // The edits may change which signals match the filter. For example, setting every
            // matched signal to another source while filtering by source does this, so the count
            // is marked stale rather than refiltered.
            List<SignalState> revisedSignalStates = getFilteredSignalStates();
            updateMatchCountLabel(!revisedSignalStates.equals(filteredSignalStates));
        });

        FlowPane flowPane = new FlowPane(sourceChooser, glitchChooser, driveOpenChoiceBox, driveClosedChoiceBox);
        flowPane.setHgap(10);
        flowPane.setVgap(10);

        for (int i = 0; i < 4; i++) {
            ColumnConstraints constraints = new ColumnConstraints();
            // Columns are the label, the choosers' flow pane (growing and filling), the Apply
            // button and the vertical sizer.
            Priority priority = i != 1 ? /*setAllVisibleLabel and setAllButton*/ Priority.NEVER : /*sourceChooser and glitchChooser*/ Priority.ALWAYS;
            constraints.setHgrow(priority);
            if (i == 1) {
                constraints.setFillWidth(true);
            }

            container.getColumnConstraints().add(constraints);
        }

        // Uses the same sizing scheme as the filter row: the flow pane wraps to this pane's width,
        // and the vertical sizer reserves the resulting height.
        AnchorPane horizontalSizer = new AnchorPane();
        flowPane.maxWidthProperty().bind(horizontalSizer.widthProperty());
        flowPane.setMinHeight(FlowPane.USE_PREF_SIZE);
        container.add(horizontalSizer, 1, row++);

        AnchorPane verticalSizer = new AnchorPane();
        // Places the label, choosers, button and sizer in the row below the horizontal sizer.
        container.addRow(row, setAllVisibleLabel, flowPane, setAllButton, verticalSizer);

        // In response to change in width of the anchor pane, the flow pane is still initially computed to
        // need more vertical space.  Resize elements based on minHeight each time the horizontal sizer changes width.  The value
        // is bigger than we want, so it works out.
        horizontalSizer.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Minimum height for the new width plus 10 px becomes the sizer's minimum, which keeps
            // the row tall enough for wrapped choosers.
            double computedHeight = flowPane.minHeight(newValue.doubleValue());
            verticalSizer.setMinHeight(computedHeight + 10);
        });

        return container;
    }

}
