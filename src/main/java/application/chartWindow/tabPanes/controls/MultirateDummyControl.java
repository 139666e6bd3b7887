/*
 * Holds the multi-rate flag and the real combo box, and leaves it to subclasses to supply the node
 * shown in its place.
 */
package application.chartWindow.tabPanes.controls;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public abstract class MultirateDummyControl {
    protected final String multirateString = "Multi-Rate";
    protected final boolean isMultiRate;
    protected ComboBox<String> comboBox;

    public MultirateDummyControl(boolean isMultiRate, ComboBox<String> comboBox) {
        this.isMultiRate = isMultiRate;
        this.comboBox = comboBox;
    }

    /**
     * isSingleRate goes through isMultiRate(), so a subclass overriding that method changes both
     * answers.
     */
    public boolean isSingleRate() {
        return !this.isMultiRate();
    }

    public boolean isMultiRate() {
        return this.isMultiRate;
    }

    public abstract Node dummyControl();
}
