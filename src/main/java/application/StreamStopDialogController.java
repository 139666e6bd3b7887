/*
 * Backs the stream stop dialog: it shows the stream state and a shortened recording location, and
 * lets the user choose, with two radio buttons in one toggle group, whether the recording is
 * deleted or kept on close. FXML calls initialize first, then the dialog calls initialise with the
 * shared data, after which the toggle listener writes each choice into its deleteOnClose flag.
 */
package application;

import com.elsano.qc.utils.Utilities;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

public class StreamStopDialogController {
	@FXML private Label lblStreamState;
	@FXML private Label lblRecordingLocation;
	@FXML private RadioButton rbDeleteOnClose;
	@FXML private RadioButton rbPreserveOnClose;
	@FXML private Button btnOK;
	
	final ToggleGroup toggleGroup = new ToggleGroup();

			
	/**
	 * Stays null until initialise runs, so toggle changes made earlier are not recorded.
	 */
	private volatile StreamStopDialogData streamStopDialogData = null;
	
	@FXML
    protected void initialize() {

		btnOK.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {				
				((Node)event.getSource()).getScene().getWindow().hide();
			}
		});
		
		rbDeleteOnClose.setToggleGroup(toggleGroup);
		// This default selection fires the listener while the data is still null, so it does not
		// overwrite the data's flag.
		rbDeleteOnClose.setSelected(true);
		rbPreserveOnClose.setToggleGroup(toggleGroup);
        toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            public void changed(ObservableValue<? extends Toggle> ov,
                Toggle old_toggle, Toggle new_toggle) {
            	
            	if (streamStopDialogData == null) {
               		return;
            	}
            	
                if (toggleGroup.getSelectedToggle().equals(rbPreserveOnClose)) {
                	streamStopDialogData.deleteOnClose = false;
                 } else {
                	streamStopDialogData.deleteOnClose = true; 
                 }
            } 
        });

	}
	
	public void initialise(StreamStopDialogData streamStopDialogData) {
		
		this.streamStopDialogData = streamStopDialogData;

		// With null data the labels keep their FXML text and the listener never writes.
		if (streamStopDialogData != null) {
			// Bound, so the label follows later changes to the data's stream state while the
			// dialog is open.
			lblStreamState.textProperty().bind(streamStopDialogData.streamState);
			String recLocation = Utilities.reducedFilePath(streamStopDialogData.recordingLocation, 60);
			// Strips one trailing separator, e.g. "/data/run1/" is shown as "/data/run1".
			if (recLocation.endsWith(File.separator)) {
				recLocation = recLocation.substring(0, recLocation.length() - 1);
			}
			lblRecordingLocation.setText(recLocation);
			// Selecting the button that matches the flag fires the listener, which writes the same
			// value back, so screen and data agree.
			if (streamStopDialogData.deleteOnClose) {
				rbDeleteOnClose.setSelected(true);
			} else {
				rbPreserveOnClose.setSelected(true);
			}
		}
	}
}
