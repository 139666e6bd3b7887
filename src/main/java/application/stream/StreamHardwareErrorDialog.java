/*
 * Shows a non-modal error dialog, owned by the primary stage, for when a hardware device is
 * already in use. It offers two buttons: take over the device or cancel. The result converter maps
 * the pressed button's text back to a StreamErrorDialogResponse. When the dialog is shown, its
 * window is brought to the front.
 */
package application.stream;

import application.Globals;

import java.util.Arrays;

import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class StreamHardwareErrorDialog extends Dialog<StreamHardwareErrorDialog.StreamErrorDialogResponse> {
    public StreamHardwareErrorDialog(final String error) {
        //Setup dialog:
        initModality(Modality.NONE);
        initOwner(Globals.primaryStage);
        DialogPane dialogPane = getDialogPane();
        this.setTitle("Stream Error");
        this.setHeaderText(error);
        this.setContentText("The hardware device appears to already be in use. "
                + "You can attempt to take over the device by halting any ongoing stream. "
                + "This may have negative effects for another user of the device. ");
        dialogPane.getStyleClass().addAll(Arrays.asList("alert", "error"));

        final ObservableList<ButtonType> buttonTypes = dialogPane.getButtonTypes();
        buttonTypes.add(new ButtonType(StreamErrorDialogResponse.ATTEMPT_TAKEOVER.buttonText, ButtonBar.ButtonData.OK_DONE));
        buttonTypes.add(new ButtonType(StreamErrorDialogResponse.CANCEL.buttonText, ButtonBar.ButtonData.CANCEL_CLOSE));

        // Matches the button text against each constant's buttonText, so the button labels and the
        // enum texts must stay identical; any text that matches no constant resolves to CANCEL.
        this.setResultConverter(buttonType -> StreamErrorDialogResponse.fromButtonText(buttonType.getText()));

        // The dialog's pane lives in its own Stage, and that Stage is raised once shown, since a
        // non-modal dialog can otherwise sit behind other windows.
        final Stage dialogStage = (Stage) getDialogPane().getScene().getWindow();
        this.setOnShown((DialogEvent event) -> dialogStage.toFront());
    }

    public enum StreamErrorDialogResponse {
        CANCEL("Cancel"),
        ATTEMPT_TAKEOVER("Take Over");

        private final String buttonText;

        StreamErrorDialogResponse(final String buttonText) {
            this.buttonText = buttonText;
        }

        /**
         * Scans values() in declaration order, so "Take Over" yields ATTEMPT_TAKEOVER, and an
         * unknown text such as "Close" falls back to CANCEL.
         */
        private static StreamErrorDialogResponse fromButtonText(final String buttonText) {
            return Arrays.stream(StreamErrorDialogResponse.values())
                    .filter(r -> r.buttonText.equals(buttonText))
                    .findFirst()
                    .orElse(CANCEL);
        }
    }
}
