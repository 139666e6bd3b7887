/*
 * FXML controller whose injected spinnerContainer receives ZoomControl's combo box.
 */
package application.chartWindow.tabPanes.controls.zoom;

import javafx.scene.layout.HBox;

public class ZoomControlLayout {

    public HBox spinnerContainer;

}
