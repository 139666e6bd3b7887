/*
 * Receives the buttons and channel table injected from FXML, which ChannelSelectionDialog reads to
 * fill rows and attach button handlers.
 */
package csvUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;

public class ChannelSelectionDialogController {

    @FXML protected Button selectAllButton;
    @FXML protected Button deselectAllButton;
    @FXML protected TableView<ChannelSelectionTableRowEntry> channelsTable;
    @FXML protected Button okButton;
    @FXML protected Button cancelButton;

}
