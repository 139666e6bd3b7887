/*
 * Styles a tab pane's FXML-injected box with padding, five-pixel spacing and background; injection
 * must precede initialiseAnchorPane.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

public class CursorsTabPaneUI {

    @FXML
    protected VBox anchorPaneVBox;
    protected void initialiseAnchorPane() {
        anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
        anchorPaneVBox.setSpacing(5);
        anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");
    }
}
