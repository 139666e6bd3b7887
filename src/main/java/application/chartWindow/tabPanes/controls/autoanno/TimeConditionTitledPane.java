/*
 * Builds the fixed "Time Condition" pane: a time text field plus a units choice of None, nS, uS,
 * mS, S or hms. isSelected treats a units choice of "None" as meaning no time condition.
 * validateUserInput checks that the text parses as a number. getTriggerCondition wraps the time
 * and units in a TimeCondition, which converts them to nanoseconds when they are set.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TimeConditionTitledPane extends ConditionTitledPane
    {
	protected VBox 			anchorPaneVBox;
	protected TextField 	timeTextFiled;
	protected ChoiceBox<String>	unitsChoiceBox;
	
	public TimeConditionTitledPane( TriggerAutoAnnotationDialog triggerAutoAnnotationDialog )
	    {
	    super( triggerAutoAnnotationDialog );
	    titledPaneType = Types.TitledPaneType.NON_DIGITAL_VALUE;
	    initialise();
	    }
		
	private void initialise()
	    {
		setAnimated(false);
		setText("Time Condition");
		setExpanded(true);
		setCollapsible(false);
		
		buildUI();
		}
		
	private void buildUI()
	    {
		anchorPaneVBox = new VBox();
		anchorPaneVBox.setSpacing(5);
		anchorPaneVBox.setPadding(new Insets(10, 0, 0, 10) );
		VBox.setVgrow(anchorPaneVBox, Priority.ALWAYS);
		setContent(anchorPaneVBox);
		
        HBox hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setPadding(new Insets(0, 5, 5, 5));
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setPrefWidth(200);
        // Min width equal to pref width keeps the row at 200 px.
        hbox.setMinWidth(200);

        Label label = new Label("Time");
		timeTextFiled = new TextField();
		timeTextFiled.setPrefWidth(75);
		timeTextFiled.setMinWidth(75);
		
		unitsChoiceBox = new ChoiceBox<String>();
		unitsChoiceBox.getItems().addAll( "None","nS","uS","mS","S","hms" );
		// With "None" as the default, isSelected reports false until the user picks a unit.
		unitsChoiceBox.getSelectionModel().select( "None" );
		
		hbox.getChildren().add(label);
		hbox.getChildren().add(timeTextFiled);
		hbox.getChildren().add(unitsChoiceBox);

		anchorPaneVBox.getChildren().add(hbox);
        anchorPaneVBox.getChildren().add(validationLabel);
		}
	
	@Override
	public TriggerCondition getTriggerCondition()
	    {
		String time = timeTextFiled.getText().trim();
		String units = unitsChoiceBox.getSelectionModel().getSelectedItem();

		// Blank time text yields null, meaning no condition, regardless of the units choice.
		if ( time.isEmpty() )
			return null;

		TimeCondition triggerCondition = new TimeCondition();
		// The nanosecond threshold is computed here, once, from the text and units current at this
		// moment.
		triggerCondition.setConditionTimeUnits( time, units );
		// EQUAL_TO only supplies the type text that TimeCondition.conditionString prefixes; the
		// firing test itself compares with >=.
		triggerCondition.setConditionType( Types.ConditionType.EQUAL_TO );
				
		return triggerCondition;
	    }
	
	@Override
	public boolean isSelected()
	    {
		String selected = unitsChoiceBox.getSelectionModel().getSelectedItem();
		if ( selected.equals( "None" ) )
		    return false;
		return true;
	    }
    
	@Override
	public boolean validateUserInput()
	    {
		try
		    {
			String timeText = timeTextFiled.getText().trim();
			// Validation only checks decimal parsing, so a blank field fails with "Invalid time
			// entered".
			Double.parseDouble( timeText );
		    }
		catch (NumberFormatException exception)
		    {
	        validationLabel.setText( "Invalid time entered" );
	        validationLabel.setVisible( true );
			return false;	
		    }
		return true;	
	    }

	
    }
