/*
 * Shows a pop-over with a checklist of log table column titles; checking or unchecking a title
 * shows or hides that column. The constructor builds the list and the pop-over, then sets the
 * checks to match each column's current visibility. The check listener looks each title up in the
 * table's column map and sets that column's visibility. show works as a toggle: it hides the
 * pop-over if it is showing, and otherwise places it just to the right of the button that owns it.
 */
package application.logging;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckListView;
import org.controlsfx.control.PopOver;

public class ColumnSelectionPopOver {
    protected LogEntriesTable table;
    private CheckListView<String> listView;
    private PopOver popOver;

    public ColumnSelectionPopOver(LogEntriesTable table) {
        this.table = table;
        buildUI();
        initialise();
    }

    private void buildUI() {
        // Each string must equal a column header text, because initialise matches on getText, and
        // must also be a key in table.tableColumns, which listViewSelection looks up.
        String[] selectionStrings = {"Time", "Delta Time", "Level", "Event", "Detail"};
        ObservableList<String> items = FXCollections.observableArrayList(selectionStrings);
        listView = new CheckListView<String>(items);
        listView.setMaxSize(100, 150);
        listView.getCheckModel().getCheckedItems().addListener(
            (ListChangeListener<String>) c -> {
                // Only the first change in each event is read, and only its first added or removed
                // item; checking one item at a time, as initialise does, gives single-item
                // changes.
                c.next();
                if (c.wasAdded() == true) {                    	
                	String selection = c.getAddedSubList().getFirst();
                	listViewSelection(selection, true);
                } else if (c.wasRemoved() == true) {
                	String selection = c.getRemoved().getFirst();
                	listViewSelection(selection, false);
                }
            }
        );

        VBox popOverVBox = new VBox();
        popOverVBox.setSpacing(5.0);
        popOverVBox.setPadding(new Insets(5, 10, 5, 10));    	
        popOverVBox.getChildren().add(listView);

        popOver = new PopOver(popOverVBox);
        popOver.setHeaderAlwaysVisible(false);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
        popOver.setAutoHide(true);
    }
        
    private void initialise() {
        ObservableList<TableColumn<LogEntriesTableRow, ?>> tableColumns = table.getTable().getColumns();
        for (TableColumn<LogEntriesTableRow, ?> tableColumn : tableColumns) {
        	String tableColumnText = tableColumn.getText();
        	if (tableColumn.isVisible() == true) {
        		// Checking here also fires the listener, which sets the already visible column
        		// visible again.
        		listView.getCheckModel().check(tableColumnText);
        	} else {
        		listView.getCheckModel().clearCheck(tableColumnText);
        	}
        }
    }
    
    private void listViewSelection(String selection, boolean enabled) {
    	// The selection string must be a key in the map; otherwise there is no column to change.
    	TableColumn<LogEntriesTableRow, String> tableColumn = table.tableColumns.get(selection);
    	tableColumn.setVisible(enabled);
    }
    
    public void hide() {
        popOver.hide();
    }

    public void show(Node ownerNode) {
        boolean isAlreadyShowing = false;
        if (popOver != null) isAlreadyShowing = popOver.isShowing();
        if (isAlreadyShowing == true) {
            popOver.hide();
        } else {
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(ownerNode);
            double buttonX = screenBounds.getMinX();
            double buttonY = screenBounds.getMinY();
            // ownerNode must be a Button, because its size is read through a cast.
            double buttonW = ((Button)ownerNode).getWidth();
            double buttonH = ((Button)ownerNode).getHeight();
            double buttonH2 = Math.ceil(buttonH/2);
            // Example: a button at screen (200, 100) that is 80 by 25 gives buttonH2 = ceil(12.5)
            // = 13, so the pop-over anchors at (286, 113), six pixels right of the button and
            // level with its middle.
            double popOverX = buttonX + buttonW + 6;
            double popOverY = buttonY + buttonH2;
            // LEFT_TOP replaces the LEFT_CENTER set in buildUI every time the pop-over is shown.
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
            popOver.show(ownerNode, popOverX, popOverY);
        }
    }
}
