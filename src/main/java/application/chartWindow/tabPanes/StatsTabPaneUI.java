/*
 * FXML controller for the statistics tab's root VBox. StatsTabPane calls initialiseAnchorPane
 * after loading to set padding, spacing and background.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

public class StatsTabPaneUI {

    @FXML protected VBox anchorPaneVBox;

    protected void initialiseAnchorPane() {
        anchorPaneVBox.setPadding(new Insets(5,5,0,5));
        anchorPaneVBox.setSpacing(5.0);
        anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");
    }
}
