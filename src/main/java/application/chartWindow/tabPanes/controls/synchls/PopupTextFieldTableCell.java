/*
 * Builds editable text cells for a table column that show, on hover, the full create command of
 * the row the cell names. The cell text is expected as "name,group", the summary format of row
 * entries. That pair is looked up in the channel functions table given at construction. If the
 * text has another shape or no row matches, the raw cell text is shown instead.
 */
package application.chartWindow.tabPanes.controls.synchls;

import java.util.Optional;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

public class PopupTextFieldTableCell<S, T> extends TextFieldTableCell<S, T> {
    private final ChannelFunctionsTable channelFunctionsTable;

    public PopupTextFieldTableCell(ChannelFunctionsTable channelFunctionsTable) {
        this.channelFunctionsTable = channelFunctionsTable;
    }

    public Callback<TableColumn<S, String>, TableCell<S, String>>
            forTableColumnWithPopup() {
        return forTableColumnWithPopup(new DefaultStringConverter());
    }

    public Callback<TableColumn<S, String>, TableCell<S, String>>
            forTableColumnWithPopup(final StringConverter<String> converter) {
        return column -> {
            // The factory returns plain TextFieldTableCell instances. This class's own instance
            // only supplies the table that the listener reads.
            TextFieldTableCell<S, String> result = new TextFieldTableCell<>(converter);

            // One popup per cell, reused for every hover
            Popup popup = new Popup();
            popup.setAutoHide(true);

            EventHandler<MouseEvent> hoverListener =
                    event -> {
                        String  cellText  = result.getText();
                        if (cellText == null || cellText.isEmpty()) {
                            return;
                        }

                        // For example, "myChan, Voltage" splits into two tokens, trimmed to myChan
                        // and Voltage. A name that itself contains a comma yields three or more
                        // tokens and skips the lookup.
                        String[] tokens = cellText.split(",");
                        if (tokens.length == 2) {
                            String chName = tokens[0];
                            String displayGrp = tokens[1];
                            // In the correct format
                            chName = chName.trim();
                            displayGrp = displayGrp.trim();
                            Optional<ChannelFunctionsTableRowEntry> row = channelFunctionsTable.getRowFromNameAndGroup(chName, displayGrp);
                            if (row.isPresent()) {
                                cellText = row.get().getCommandExpression();
                            }

                        }


                        Label popupContent = new Label(cellText);
                        popupContent.getStyleClass().add("tooltip");
                        // The content is rebuilt on both enter and exit, so the next hover shows
                        // the current cell text and command.
                        popup.getContent().clear();
                        popup.getContent().addAll(
                                popupContent);

                        if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
                            popup.hide();
                        } else if (event.getEventType() == MouseEvent.MOUSE_ENTERED) {
                            // The popup is anchored to this cell, 10 screen pixels right of the
                            // pointer.
                            popup.show(result, event.getScreenX() + 10, event.getScreenY());
                        }
                    };

            // One handler serves both events and branches on the event type.
            result.setOnMouseEntered(hoverListener);
            result.setOnMouseExited(hoverListener);
            return result;
        };
    }
}
