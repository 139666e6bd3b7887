package breaker.view;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Circle;

/**
 * represents a circle indicator that is different colors based on state, with accompanying text label.
 */
public class ColorAndTextStateIndicator {
	/**
	 * Shows a colored dot next to a bold label that can wrap, both driven by one
	 * ColorAndTextIndicatable state.
	 */
	private final Circle indicatorCircle;
	private final Label indicatorLabel;
	private final GridPane gridPane;

    /**
     * circle and text graphic indicator to show a state on screen.
     * @param initialState an initial state to define color and textual information
     */
	public ColorAndTextStateIndicator(ColorAndTextIndicatable initialState) {
		gridPane = new GridPane();
        gridPane.setHgap(10.0);
        gridPane.setAlignment(Pos.CENTER_LEFT);

		//setup graphic and label elements
		indicatorCircle = new Circle(5);
		// Same conversion as notifyUpdate, so the first display matches later updates.
		indicatorCircle.setFill(initialState.getColor());
		indicatorLabel = new Label(initialState.getDisplayName().toUpperCase());
		indicatorLabel.setWrapText(true);

		indicatorLabel.setStyle("-fx-font-weight : bold;"); //makes text bold
        //put indicatorCircle and indicatorLabel on the same row.
		gridPane.addRow(0,indicatorCircle, indicatorLabel);
	}

    /**
     * Update circle indicator and label based on given state
     * @param breakerState update indicator to correspond to this state
     */
	public void notifyUpdate(ColorAndTextIndicatable breakerState) {
		indicatorCircle.setFill(breakerState.getColor());
		indicatorLabel.setText(breakerState.getDisplayName().toUpperCase()); //display state names as uppercase
	}

    /**
     * get pane representation of indicator element.
     * @return JavaFX node containing Indicator graphic and label
     */
	public Node getPane() {
		return gridPane;
	}
}
