/*
 * Plain FXML controller: FXMLLoader injects its public fields, and the dialog fills these
 * containers with editors and wires both buttons.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

public class SyntheticChannelEditorDialogController
{
	public HBox outputChannelContainer;
	public HBox functionContainer;
	public HBox sourcesContainer;
	public HBox parametersContainer;
	public HBox recursionErrorContainer;
	public HBox commandContainer;
	public Button okButton;
	public Button cancelButton;
}
