/*
 * Holds the vbox and OK/Cancel buttons that the FXML loader injects, which
 * TriggerAutoAnnotationDialog fills and wires.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

public class TriggerAutoAnnotationDialogController 
{
	@FXML
	protected	VBox							vbox;

	@FXML
	protected	Button							okButton;
	
	@FXML
	protected	Button							cancelButton;
}
