/*
 * Covers the first combo box with an image label whenever the groups' selected sample rates
 * differ. Hovering the label hides it and shows the real combo box. Afterwards, leaving the combo
 * box, a change in its editor's focus, or a new selection in any listed combo box re-checks the
 * rates through the supplier. The label and the first combo box are always shown opposite each
 * other, and only the visible one takes layout space.
 */
package application.chartWindow.tabPanes.controls;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * A dummy Label that is displayed if the corresponding ComboBox is not interacted with
 */
public class MultirateDummyLabelHoverControl extends MultirateDummyControl {
    private final Color labelColour;
    private final int numGroups;
    /**
     * This field shadows the base class field, and both are set from the same constructor
     * argument.
     */
    private final boolean isMultiRate;
    private final List<ComboBox<String>> comboBoxes;
    private Label multirateLabel;
    private final Supplier<Map<Integer, String>> selectedRatesSupplier;

    public MultirateDummyLabelHoverControl(List<ComboBox<String>> comboBoxes, Color labelColour,
                                           int numGroups, boolean isMultiRate,
                                           Supplier<Map<Integer, String>> selectedRatesSupplier) {
        // getFirst throws on an empty list; only this first combo box is swapped with the label,
        // while the others only add selection listeners.
        super(isMultiRate, comboBoxes.getFirst());
        this.comboBoxes = comboBoxes;
        this.labelColour = labelColour;
        this.numGroups = numGroups;
        this.isMultiRate = isMultiRate;
        this.selectedRatesSupplier = selectedRatesSupplier;
        // initialise runs first because addListeners binds and listens on multirateLabel.
        initialise();
        addListeners();
    }

    private void initialise() {
        //create dummy Label
        int labelW = 100;
        // requireNonNull makes a missing image resource fail at construction with a
        // NullPointerException.
        Image img = new Image(Objects.requireNonNull(MultirateDummyLabelHoverControl.class.getResourceAsStream("/application/chartWindow/tabPanes/images/multirate_combobox-29.png")));
        ImageView view = new ImageView(img);
        view.setFitWidth(labelW);
        view.setPreserveRatio(true);
        multirateLabel = new Label();
        multirateLabel.setGraphic(view);
        multirateLabel.setPrefWidth(labelW);
        multirateLabel.setMinWidth(labelW);
        multirateLabel.setVisible(true);
        multirateLabel.setTextFill(labelColour);

        // These sizes replace the 100-wide settings above, while the image itself stays fitted to
        // 100 wide.
        double prefWidth = comboBox.getPrefWidth();
        multirateLabel.setMinWidth(prefWidth);
        multirateLabel.setMaxWidth(prefWidth);
        multirateLabel.setPrefWidth(prefWidth);

        double prefHeight = comboBox.getPrefHeight();
        multirateLabel.setMinHeight(prefHeight);
        multirateLabel.setMaxHeight(prefHeight);
        multirateLabel.setPrefHeight(prefHeight);
    }

    /**
     * Adds the hover, focus and selection listeners that update the dummy Label's visibility
     */
    private void addListeners() {
        //bind management properties of dummy Label and ComboBox
        comboBox.managedProperty().bind(comboBox.visibleProperty());
        multirateLabel.managedProperty().bind(multirateLabel.visibleProperty());
        //set dummy Label hover handler
        multirateLabel.setOnMouseEntered(event -> {
            // Hovering the label shows the real combo box at once, without checking the rates.
            toggleVisibility(false);
        });
        //set ComboBox mouseout handler
        comboBox.setOnMouseExited(event -> updateVisibility());
        //set ComboBox focus handler
        comboBox.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> updateVisibility());
        //set selection handler on all ComboBoxes
        for (ComboBox<String> combo : comboBoxes) {
            combo.getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> updateVisibility()
            );
        }
        // The first call sets the starting state before any event has fired.
        updateVisibility();
    }

    private void updateVisibility() {
        boolean focused = comboBox.getEditor().isFocused();
        // While the editor has focus nothing changes, so the combo box stays visible during
        // editing.
        if (!focused) {
            boolean visible = getDummyVisible();
            toggleVisibility(visible);
        }
    }

    private void toggleVisibility(boolean visible) {
        comboBox.setVisible(!visible);
        multirateLabel.setVisible(visible);
    }

    /**
     * Checks whether the dummy Label should be set as visible.
     */
    private boolean getDummyVisible() {
        // In single-rate mode, or with one group, the label is never shown.
        if (!isMultiRate || numGroups == 1) {
            return false;
        } else {
            // group sample times
            return selectedRatesSupplier.get().values().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()).size() > 1;
        }
    }

    @Override
    public Node dummyControl() {
        return multirateLabel;
    }
}
