/*
 * Shows a popover list of the capture kinds next to a button and records the picked one on the
 * shared Snapshot. buildUI runs once from the constructor: it fills the list from the enum labels
 * and wires selection changes to listViewSelection. listViewSelection maps the label back to its
 * constant, stores it through setSelection and hides the popover. show toggles the popover and
 * clears any earlier choice each time it opens, so a capture taken before a new pick uses the
 * default kind.
 */
package application;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

@SuppressWarnings("restriction")
public class SnapshotPopup {
	
	private final Snapshot snapshot;
	/**
	 * Created once by buildUI and reused on every show.
	 */
	private PopOver popOver;
	
	public SnapshotPopup(Snapshot snapshot) {
		this.snapshot = snapshot;
		buildUI();
	}
	
	private void buildUI() {
		Snapshot.SnapshotSelection[] selectionValues = Snapshot.SnapshotSelection.values();
		String[] selectionValuesStrings = new String[selectionValues.length];
		for(int i = 0; i < selectionValues.length; i++) {
			selectionValuesStrings[i] = selectionValues[i].geSelection();
		}
		
		ObservableList<String> names = FXCollections.observableArrayList(selectionValuesStrings);
		ListView<String> listView = new ListView<>(names);
		listView.setMaxSize(150, 170);
		listView.getFocusModel().focus(0);
		// Fires only when the selected item changes, passing the new label to listViewSelection.
		listView.getSelectionModel().selectedItemProperty()
	    	.addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String selection) { listViewSelection(selection); }
			});
		
		VBox popOverVBox = new VBox();

		popOverVBox.setSpacing(5);			// controls the spacing between children of the vbox
		popOverVBox.setPadding(new Insets(5, 10, 5, 10));	// top, right, bottom, left
		popOverVBox.getChildren().add(listView);
		
		popOver = new PopOver(popOverVBox);

		popOver.setHeaderAlwaysVisible(false);
		popOver.setAnimated(false);
		popOver.setHideOnEscape(true);
		// Detachable lets the user drag it off as its own window; auto-hide closes it on an
		// outside click, and Escape also closes it.
		popOver.setDetachable(true);

	    popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
	    popOver.setAutoHide(true);
	}
	
	/**
	 * Compares against each enum label in turn; a label matching none of them defaults to
	 * CHART_TIMELINE_KEY.
	 */
	private void listViewSelection(String selection) {
		Snapshot.SnapshotSelection snapshotSelection;

		if(selection.equals(Snapshot.SnapshotSelection.ENTIRE_SCREEN.geSelection())) {
			snapshotSelection = Snapshot.SnapshotSelection.ENTIRE_SCREEN;
	    } else if(selection.equals(Snapshot.SnapshotSelection.AS_DISPLAYED.geSelection())) {
	    	snapshotSelection = Snapshot.SnapshotSelection.AS_DISPLAYED;
	    } else if(selection.equals(Snapshot.SnapshotSelection.CHART_TIMELINE_KEY.geSelection())) {
	    	snapshotSelection = Snapshot.SnapshotSelection.CHART_TIMELINE_KEY;
	    } else if(selection.equals(Snapshot.SnapshotSelection.CHART.geSelection())) {
	    	snapshotSelection = Snapshot.SnapshotSelection.CHART;
	    } else if(selection.equals(Snapshot.SnapshotSelection.CHART_KEY.geSelection())) {
	    	snapshotSelection = Snapshot.SnapshotSelection.CHART_KEY;
	    } else if(selection.equals(Snapshot.SnapshotSelection.CHART_TIMELINE.geSelection())) {
	    	snapshotSelection = Snapshot.SnapshotSelection.CHART_TIMELINE;
	    } else if(selection.equals(Snapshot.SnapshotSelection.TIMELINE.geSelection())) {
	    	snapshotSelection = Snapshot.SnapshotSelection.TIMELINE;
	    } else {
	    	snapshotSelection = Snapshot.SnapshotSelection.CHART_TIMELINE_KEY;
		}
		
		snapshot.setSelection(snapshotSelection);
		hide();
	}
	
	/**
	 * Acts as a toggle: a call while the popover is showing hides it instead of reopening it.
	 */
	public void show(Node owner) {
		boolean isAlreadyShowing = false;
		if(popOver == null) {
			isAlreadyShowing = false;
		} else {
			isAlreadyShowing = popOver.isShowing();
		}
		
		// pop-over for user to select the view to snapshot
		if(isAlreadyShowing) {
			popOver.hide();
		} else {
			Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
			double buttonX = screenBounds.getMinX();
			double buttonY = screenBounds.getMinY();
			// owner must be a Button; any other node type fails this cast with a
			// ClassCastException.
			double buttonW = ((Button) owner).getWidth();
			double buttonH = ((Button) owner).getHeight();
			double buttonH2 = Math.ceil(buttonH / 2);
			
			// Places the arrow tip 6 pixels right of the button's right edge at its vertical
			// middle, rounded up, e.g. x 100, width 30, y 50, height 25 gives 136 and 63.
			double popOverX = buttonX + buttonW + 6;	// 6 is arrow indent
			double popOverY = buttonY + buttonH2;
			
			popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
			popOver.show(owner, popOverX, popOverY);
			// Opening clears the previous choice, so the controller's want-snapshot flag drops
			// until a new item is picked.
			snapshot.setSelection(null);
		}		
	}
	
	public void hide() {
		popOver.hide();
	}
	
	public boolean isShowing() {
		return popOver.isShowing();
	}
}
