/*
 * Holds the vertical box that FXML injects for the breaker measurements tab and sets its padding,
 * spacing and background style.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

public class BreakerMeasuresTabPaneUI
{
    @FXML
    protected VBox anchorPaneVBox;

    protected void initialiseAnchorPane()
    {
        anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
        anchorPaneVBox.setSpacing(5);
        anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");
    }
}
