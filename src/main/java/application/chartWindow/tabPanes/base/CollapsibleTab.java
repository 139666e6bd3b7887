package application.chartWindow.tabPanes.base;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

/**
 * Tab that can be collapsed to a thin strip with the title rotated to 
 * 90 degrees. Use with a ToggleButton to collapse.
 *
 */
public class CollapsibleTab extends Tab {
	
	private final AnchorPane expandedContentParent;
	
	/**
	 * Fixed at 1 pixel wide so the collapsed tab shows as a thin strip.
	 */
	private final AnchorPane collapsedContent = new AnchorPane();
	private final Label label;
	private final ToggleButton tabButton;
	

	/**
	 * Creates the tab, with the expanded content placed in a scroll pane.
	 * 
	 * @param name Name of the tab and displayed when tab is expanded
	 * @param expandedContent The content to be displayed when tab is expanded
	 * @param defaultWidth default width for the content
	 */
	public CollapsibleTab(String name, Node expandedContent, double defaultWidth) {
				
		// AnchorPane to contain expanded content.
		expandedContentParent = new AnchorPane();
		
		// populate with ScrollPane
		ScrollPane scrollPane = new ScrollPane();
		AnchorPane.setTopAnchor(scrollPane, 0.0);
		AnchorPane.setBottomAnchor(scrollPane, 0.0);
		AnchorPane.setLeftAnchor(scrollPane, 0.0);
		AnchorPane.setRightAnchor(scrollPane, 0.0);
		expandedContentParent.getChildren().add(scrollPane);
		
		scrollPane.setFitToWidth(true);
		scrollPane.setFitToHeight(true);
		scrollPane.setContent(expandedContent);
		
		// The expanded pane gets equal min, pref and max widths, so it keeps this width whatever
		// its content.
		setContentWidth(defaultWidth);
		
		// configure collapsed content
		collapsedContent.setMaxWidth(1);
		collapsedContent.setMinWidth(1);
		collapsedContent.setPrefWidth(1);

		// default to collapsed content
		this.setContent(collapsedContent);
		
		tabButton = new ToggleButton();
		tabButton.setStyle("-fx-focus-color: transparent;");
	    // This call replaces the style set just above, so only the background setting takes
	    // effect.
	    tabButton.setStyle("-fx-background-color : -fx-elsano-color-002;");
		Text text = new Text(name);
	    // The unrotated text width is measured so the label and the button can be sized to it.
	    // That keeps the rotated title from widening the tab.
	    Bounds b = text.getBoundsInLocal();
	    double w = b.getWidth();

		label = new Label(name);
		label.setStyle("-fx-background-color : -fx-elsano-color-002;");
	    // This call replaces the background style set just above, so only the text fill applies.
	    label.setStyle("-fx-text-fill: -fx-elsano-color-001;");
	    label.setMaxWidth(w);
	    label.setMinWidth(w);
	    label.setPrefWidth(w);
	    label.setRotate(-90);
	    
	    // Wrapping the label in a Group makes the layout use the rotated bounds, so the button is
	    // sized to the vertical text.
	    tabButton.setGraphic(new Group(label));
	    tabButton.setMaxWidth(w);
	    tabButton.setMinWidth(w);
	    tabButton.setPrefWidth(w);

		// Only the label colour follows the toggle. Actually collapsing the tab needs setCollapsed
		// to be called by the owner.
		tabButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
			    label.setStyle("-fx-text-fill: -fx-elsano-color-003;");
			}
			else {
			    label.setStyle("-fx-text-fill: -fx-elsano-color-001;");
			}
		});
	    
	    setGraphic(tabButton);
	    
	    this.setStyle("-fx-background-color : -fx-elsano-color-002;");

		// The tab name is stored as user data so the tab can be identified later.
		setUserData(name);
	}
	
	/**
	 * Switches between the 1-pixel strip and the scroll pane holding the expanded content. The tab
	 * starts out collapsed.
	 */
	public void setCollapsed(boolean collapsed) {
		if (collapsed) {
			setContent(collapsedContent);
		}
		else {
			setContent(expandedContentParent);
		}
	}

	/**
	 * Width is pinned by setting min, pref and max to the same value.
	 */
	public void setContentWidth(double width) {			
		expandedContentParent.setPrefWidth(width);
		expandedContentParent.setMinWidth(width);
		expandedContentParent.setMaxWidth(width);
	}
	
	public ToggleButton getToggleButton() {
		return tabButton;
	}
}
