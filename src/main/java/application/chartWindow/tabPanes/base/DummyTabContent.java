/*
 * Placeholder tab content that shows only its name, centred in a padded grid, and implements every
 * lifecycle hook of the tab content contract as a no-op, so it can fill a tab before real content
 * exists.
 */
package application.chartWindow.tabPanes.base;

import application.chartWindow.tabPanes.EnableType;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class DummyTabContent implements TabContent {

	private final String name;
	private final GridPane content; 
	
	public DummyTabContent(String name) {	
		super();
		this.name = name;
		content = new GridPane();
		content.setPadding(new Insets(10));
		
		content.setStyle("-fx-background-color : -fx-elsano-color-002;");
				
		// The single row is told to always grow and centre vertically, so the name sits in the
		// middle of whatever height the tab gives.
		RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setVgrow(Priority.ALWAYS);
	    rowConstraints.setValignment(VPos.CENTER);	    
		content.getRowConstraints().add(rowConstraints);

		// Growing the single column and centring it horizontally completes the centring.
		ColumnConstraints colConstraints = new ColumnConstraints();
		colConstraints.setHgrow(Priority.ALWAYS);
	    colConstraints.setHalignment(HPos.CENTER);
		content.getColumnConstraints().add(colConstraints);

		content.addRow(0, new Label(name));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Node getContentNode() {
		return content;
	}
	
	/**
	 * The only control is a static label and nothing is recorded, so these hooks have nothing to
	 * reset, disable or save.
	 */
	@Override
	public void onSetToDefaultState() {		
	}

	@Override
	public void onTabSelected(boolean selected) {
	}

	@Override
	public void onControlsDisable(EnableType enableType, boolean disabled) {
	}

	@Override
	public void disableAll() {	
	}

	@Override
	public void shutdown() {		
	}
}
