/*
 * Pairs a real combo box with a locked combo box showing only the "Multi-Rate" text. The bindings
 * show exactly one of the two at a time, and the hidden one takes no layout space. The copy is
 * sized to match the real box so the two can swap without moving the layout.
 */
package application.chartWindow.tabPanes.controls;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public class MultirateDummyComboBoxControl extends MultirateDummyControl {
    private ComboBox<String> multirateCombo;

    public MultirateDummyComboBoxControl(boolean isMultiRate, ComboBox<String> comboBox) {
        super(isMultiRate, comboBox);
        initialise();
    }

    private void initialise() {
        multirateCombo = new ComboBox<>();
        multirateCombo.getItems().add(multirateString);
        multirateCombo.getSelectionModel().select(0);
        multirateCombo.setMouseTransparent(true);
        multirateCombo.setVisible(true);

        // Because visibility is bound, the copy appears whenever the real combo box is hidden and
        // disappears when it is shown again.
        multirateCombo.visibleProperty().bind(
                comboBox.visibleProperty().not()
        );

        // Binding managed to visible drops the hidden control from layout, so the pair occupies
        // one slot in turn.
        comboBox.managedProperty().bind(
          comboBox.visibleProperty()
        );

        multirateCombo.managedProperty().bind(
                multirateCombo.visibleProperty()
        );

        // The real box's preferred size is read once here and fixed as min, max and pref, so later
        // size changes to the real box are not followed.
        double prefWidth = comboBox.getPrefWidth();
        multirateCombo.setMinWidth(prefWidth);
        multirateCombo.setMaxWidth(prefWidth);
        multirateCombo.setPrefWidth(prefWidth);

        double prefHeight = comboBox.getPrefHeight();
        multirateCombo.setMinHeight(prefHeight);
        multirateCombo.setMaxHeight(prefHeight);
        multirateCombo.setPrefHeight(prefHeight);
    }

    @Override
    public Node dummyControl() {
        return multirateCombo;
    }
}
