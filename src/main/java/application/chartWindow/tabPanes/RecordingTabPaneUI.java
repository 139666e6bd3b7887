/*
 * Holds the recording tab's JavaFX controls, which an FXML loader injects into the @FXML fields by
 * matching each field name to an fx:id. The class has no logic of its own.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class RecordingTabPaneUI {
  @FXML public VBox anchorPaneVBox;
  /**
   * Protected fields can be reached from subclasses and from other classes in this package. Of all
   * these fields, only anchorPaneVBox is public.
   */
  @FXML protected TitledPane tpMemory;
  @FXML protected TitledPane tpWindowed;
  @FXML protected TitledPane tpRecordTrigger;

  @FXML protected Spinner<Integer> preTriggerSpin;
  @FXML protected Label preTriggerLabel;

  @FXML protected CheckBox cbSetMaxRecordingTime;
  @FXML protected TextField tfRecordingTime;
  @FXML protected ChoiceBox<String> cbMaxRecordingTimeUnits;

  @FXML protected CheckBox cbEnableLoopRecording;
  @FXML protected TextField tfWindowTimeLoopRecording;
  @FXML protected ChoiceBox<String> cbTimeUnitsLoopRecording;
  @FXML protected Button loopRecordingInfoButton;

  @FXML protected ChoiceBox<String> recordTriggerSelectorCB;
  @FXML protected ChoiceBox<String> recordTriggerTypeCB;
  @FXML protected CheckBox recordTriggerStateCB;
  @FXML protected HBox triggerChannelEnableContainer;
}
