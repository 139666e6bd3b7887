/*
 * Connects the loop-recording controls on the recording tab's UI controller to the singleton
 * LoopRecordingManager. The constructor first styles a small round info button, then sets a
 * disabled 10 S default in both the controls and the manager, and only then attaches listeners, so
 * the defaults set in initialise do not fire them. The listeners push the checkbox state, a
 * validated window time and the chosen unit into the manager. When dev tools are hidden, the
 * windowed pane is taken out of the layout. The info button opens a read-only PopOver of usage
 * text.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.validators.DoubleValueTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import dataSource.LoopRecordingManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.shape.Circle;

import org.controlsfx.control.PopOver;

import utils.DebugUtil;

public class LoopRecording {
    
    /**
     * Owner pane; every control used here is reached through its controller, which the listeners
     * re-read on each event.
     */
    protected RecordingTabPane recordingTabPane;
    
    public LoopRecording(RecordingTabPane recordingTabPane) {
        this.recordingTabPane = recordingTabPane;
        // The info button is styled first; initialise must run before addListener so its
        // programmatic selections reach the manager only through the explicit setter calls.
        buildInfoButton();
        initialise();
        addListener();
    }
    
    private void buildInfoButton()
    {
        RecordingTabPaneUI controller = recordingTabPane.controller;
        Button infoButton = controller.loopRecordingInfoButton;
        // With radius 8 the size string is "16.0", so the style becomes "-fx-background-radius:
        // 8.0px" with 16.0px min and max sides; setMaxSize(16, 16) below also caps the 30 px
        // preferred size.
        double radius = 8.0d;
        Circle circle = new Circle(radius);
        circle.setStyle( "-fx-fill: -fx-focus-color" );
        circle.relocate( 0, 0 );
        double buttonWH = 30;
        infoButton.setPrefWidth(buttonWH);
        infoButton.setPrefHeight(buttonWH);
        infoButton.setMaxWidth(buttonWH);
        infoButton.setMaxHeight(buttonWH);
        infoButton.setOnAction(e -> info());
        infoButton.setStyle( "-fx-fill: -fx-focus-color" );
        infoButton.setShape(circle);
        infoButton.setMinSize( 2 * radius, 2 * radius );
        infoButton.setMaxSize( 2 * radius, 2 * radius );
        String size = String.valueOf( 2 * radius );
        // setStyle replaces the whole inline style, so the "-fx-fill" style set a few lines up no
        // longer applies after this call.
        infoButton.setStyle( "-fx-background-radius: " + radius + "px; "
                + "-fx-min-width: " + size + "px; "
                + "-fx-min-height: " + size + "px; "
                + "-fx-max-width: " + size + "px; "
                + "-fx-max-height: " + size + "px; "
                + "-fx-background-color: -fx-focus-color;"
                + "-fx-background-insets: 0px; "
                + "-fx-padding: 0px;" );
    }
    
    private void initialise() 
    {
        RecordingTabPaneUI controller = recordingTabPane.controller;
        LoopRecordingManager loopRecordingManager = LoopRecordingManager.getInstance();
        // The UI text "10" with unit "S" matches setTimeWindow(10d) and setTimeUnit("S") below, so
        // the manager and the controls start in the same state.
        controller.cbEnableLoopRecording.setSelected(false);
        controller.tfWindowTimeLoopRecording.setDisable(true);
        controller.cbTimeUnitsLoopRecording.setDisable(true);
        controller.tfWindowTimeLoopRecording.setText("10");
        loopRecordingManager.setTimeWindow(10d);
        controller.cbTimeUnitsLoopRecording.getItems().addAll("uS", "mS", "S");
        // Selecting "S" here happens before the unit listener is attached, so the manager's unit
        // is set explicitly on the next line.
        controller.cbTimeUnitsLoopRecording.getSelectionModel().select("S");
        loopRecordingManager.setTimeUnit("S");
        loopRecordingManager.setEnabled(false);
        
        // With dev tools hidden, the windowed pane is both hidden and removed from anchorPaneVBox;
        // a node that is only hidden would still take layout space.
        boolean showControls = DebugUtil.isShowDevTools();
        if (!showControls)
        {
            controller.tpWindowed.setVisible(false);
            controller.anchorPaneVBox.getChildren().remove(controller.tpWindowed);
        }
    }
    
    private void addListener()
    {
        LoopRecordingManager loopRecordingManager = LoopRecordingManager.getInstance();
        
        // Checking the box enables the manager and unlocks the time field and unit box; unchecking
        // locks them but leaves the manager's window and unit as they were.
        recordingTabPane.controller.cbEnableLoopRecording.selectedProperty().addListener(new ChangeListener<Boolean>() 
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                loopRecordingManager.setEnabled(newValue);
                recordingTabPane.controller.tfWindowTimeLoopRecording.setDisable(!newValue);
                recordingTabPane.controller.cbTimeUnitsLoopRecording.setDisable(!newValue);
            }
        });
        // Commits the window time when the field loses focus; gaining focus (newValue true) does
        // nothing.
        recordingTabPane.controller.tfWindowTimeLoopRecording.focusedProperty().addListener(new ChangeListener<Boolean>() 
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) 
            {
                if (!newValue)
                {
                    String value = recordingTabPane.controller.tfWindowTimeLoopRecording.getText().trim();
                    // Accepted range is 1E-6 to 1E6; a null result means the text was rejected,
                    // which marks the field red and keeps the manager's previous window.
                    TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1E-6d, 1E6d);
                    value = textFieldValidator.validateUserInput(value);
                    if (value == null)
                    {
                        recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                        return;
                    }
                    // A null style clears the red error border left by an earlier rejected entry.
                    recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle(null);
                    // Parses the string returned by the validator rather than the raw field text.
                    double winTime = Double.parseDouble(value);
                    loopRecordingManager.setTimeWindow(winTime);
                    // The current unit is sent together with the window, so the manager holds a
                    // matching pair even if the unit was never changed.
                    String winTimeUnits = recordingTabPane.controller.cbTimeUnitsLoopRecording.getSelectionModel().getSelectedItem();
                    loopRecordingManager.setTimeUnit(winTimeUnits);
                }
            }
        });
        // Enter runs the same validate-and-commit steps as losing focus, so a value applies
        // without leaving the field.
        recordingTabPane.controller.tfWindowTimeLoopRecording.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER)
            {
                String value = recordingTabPane.controller.tfWindowTimeLoopRecording.getText().trim();
                TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1E-6d, 1E6d);
                value = textFieldValidator.validateUserInput(value);
                if (value == null)
                {
                    recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                    return;
                }
                recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle(null);
                double winTime = Double.parseDouble(value);
                loopRecordingManager.setTimeWindow(winTime);
                String winTimeUnits = recordingTabPane.controller.cbTimeUnitsLoopRecording.getSelectionModel().getSelectedItem();
                loopRecordingManager.setTimeUnit(winTimeUnits);
            }
        });
        recordingTabPane.controller.cbTimeUnitsLoopRecording.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection)
            {
                // The unit is stored before the text is checked, so an empty or invalid field
                // still changes the manager's unit.
                loopRecordingManager.setTimeUnit(newSelection);
                String winTimeStr = recordingTabPane.controller.tfWindowTimeLoopRecording.getText().trim();
                if (winTimeStr.isEmpty()) return;
                // Text rejected by the focus or Enter handlers (for example "abc") is skipped
                // here too, so the manager keeps its previous window.
                TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1E-6d, 1E6d);
                winTimeStr = textFieldValidator.validateUserInput(winTimeStr);
                if (winTimeStr == null) return;
                double winTime = Double.parseDouble(winTimeStr);
                loopRecordingManager.setTimeWindow(winTime);
            }
        });
    }
    
    private  void info()
    {
        // Each click builds a new popup anchored to the info button.
        InfoPopup infoPopup = new InfoPopup();
        infoPopup.show(recordingTabPane.controller.loopRecordingInfoButton);
    }
    
    // Small handling class for the popover show
    static class InfoPopup
    {
        /**
         * Built once per instance by buildUI; textArea must exist first because the PopOver takes
         * it as its content.
         */
        private PopOver popOver;
        private TextArea textArea;
        
        public InfoPopup()
        {
            buildUI();
        }
        
        private void buildUI()
        {
            buildTextArea();
            popOver = new PopOver(textArea);
            popOver.setTitle("Windowed Recording Info");
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated(false);
            // Escape, a click outside (auto-hide) or dragging it off as a detached window are the
            // ways the popup closes or moves.
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_BOTTOM);
            popOver.setAutoHide(true);
        }
        
        private void buildTextArea()
        {
            textArea = new TextArea();
            textArea.setEditable(false);
            textArea.setPadding(new Insets(5));
            textArea.setWrapText(true);
            textArea.setPrefWidth(300);
            textArea.setPrefHeight(340);
            // The help text is three paragraphs joined with blank lines; the area is read-only and
            // wraps, so no horizontal scrolling is needed at 300 px.
            String text = "";
            text += "This recording mode operates similar to an oscilloscope. When enabled, you specify a length of time to keep. Any data older than this will be discarded.\n\n";
            text += "With this, you can record for a long period of time without filling your disk. When you choose to stop the recording, the data can be saved or manipulated exactly the same as a regular recording.\n\n";
            text += "To enable windowed recording mode, check the Enable checkbox. Enter a time window value and select either second (S), milli-second (mS) or micro-second (uS) time units. Then select a sample rate and click Record in the same way as with standard recording. To return to standard recording, de-select the Enable checkbox.";
            textArea.setText(text);
        }
        
        public void show(Node owner)
        {
            popOver.show(owner);
        }
    }
}
