/*
 * Receives the nodes that FXMLLoader injects from TriggeringTabPaneUI.fxml by matching field names
 * to fx:id values. TriggeringTabPane reads the protected fields directly from within the same
 * package. The getters expose the auto-annotation nodes.
 */
package application.chartWindow.tabPanes.triggering;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * JavaFX controller class for UI defined in TriggeringTabPaneUI.fxml
 */
public class TriggeringTabPaneUI {

	@FXML protected TitledPane triggerTableTitledPane;
	@FXML public VBox titledPanesVBox;
	@FXML protected TitledPane triggerOutTitledPane;
	@FXML protected ChoiceBox<String> triggerOutActionCB;

	@FXML protected GridPane thresholdTriggerPane;

	@FXML protected TitledPane autoAnnoTitledPane;
	@FXML protected AnchorPane autoAnnoAnchorPane;
	@FXML protected VBox autoAnnoVBox;

	public TitledPane getAutoAnnoTitledPane() {
		return autoAnnoTitledPane;
	}

	public AnchorPane getAutoAnnoAnchorPane() {
		return autoAnnoAnchorPane;
	}

	public VBox getAutoAnnoVBox() {
		return autoAnnoVBox;
	}

}
