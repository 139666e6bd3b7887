/*
 * Holds the patterns tab controls, injected by FXMLLoader when PatternsTabPane loads the tab's
 * FXML and takes this object as its controller; PatternsTabPane then reads the fields directly to
 * fill choices and add listeners.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class PatternsTabPaneUI {

	protected Tab tabPatterns;
	@FXML protected AnchorPane tabAnchorPane;

	@FXML protected ScrollPane scrollPane;
	/**
	 * Returned as the tab's content node; each physical supply channel's pattern table pane is
	 * appended here.
	 */
	@FXML public VBox anchorPaneVBox;
	
	@FXML protected Button patternSaveBtn;
	@FXML protected Button patternLoadBtn;
	@FXML protected CheckBox showRepeatsCB;
	@FXML protected CheckBox cbShowPattern;

	@FXML protected Button patternRunPatternBtn;

	@FXML protected ToggleButton patternStoppedBtn;
	@FXML protected Button patternStopNowBtn;
	@FXML protected Button patternStopAtEndBtn;

	@FXML protected ChoiceBox <String> patternRepeatModeCB;
	/**
	 * Enabled only for COUNT mode; ONCE forces 1 and CYCLE forces 65535.
	 */
	@FXML protected Spinner <Integer> patternRepeatCountSpin;
	@FXML protected ChoiceBox <String> patternTriggerSourceCB;
	@FXML protected ChoiceBox <String> patternTriggerTypeCB;
	
}
