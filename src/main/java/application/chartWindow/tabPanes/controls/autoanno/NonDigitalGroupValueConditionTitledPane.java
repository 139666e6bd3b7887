/*
 * Builds the fixed, always-expanded "Value Condition" pane of the auto-annotation trigger dialog.
 * It is a single row holding a threshold value, a units label, a comparison choice (None, >=, <=)
 * and a repeat choice with its count field. The constructor runs buildUI before addListeners,
 * because the listeners use the controls buildUI creates. One listener keeps the count field in
 * step with the repeat choice. Another follows the channel choice in the dialog's group/channel
 * pane to show that channel's units, so that pane must already be set on the dialog when this one
 * is constructed. isSelected, validateUserInput and getTriggerCondition then turn the inputs into
 * a ValueCondition.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class NonDigitalGroupValueConditionTitledPane extends ConditionTitledPane
    {

	/**
	 * Root content container; the control row and the inherited validation label are stacked in
	 * it.
	 */
	protected VBox 				anchorPaneVBox;
	protected TextField 		valueTextFiled;
    protected Label             valueUnitsLabel;
	protected ChoiceBox<String>	conditionChoiceBox;
	protected ChoiceBox<String> countChoiceBox;
	protected TextField 		countTextField;
	
	public NonDigitalGroupValueConditionTitledPane( TriggerAutoAnnotationDialog triggerAutoAnnotationDialog )
	    {
	    super( triggerAutoAnnotationDialog );
	    // Set after super() returns, so it overrides whatever type the base constructor assigned.
	    titledPaneType = Types.TitledPaneType.NON_DIGITAL_VALUE;
	    initialise();
	    }
	    
	private void initialise()
	    {
		setAnimated(false);
		setText("Value Condition");
		setExpanded(true);
		setCollapsible(false);
		
		buildUI();
		addListeners();
		}
		
	private void buildUI()
	    {
		anchorPaneVBox = new VBox();
		anchorPaneVBox.setSpacing(5);
		anchorPaneVBox.setPadding(new Insets(10, 0, 0, 10));
		VBox.setVgrow(anchorPaneVBox, Priority.ALWAYS);
		// The VBox becomes the pane body and is set to grow vertically to fill it.
		setContent(anchorPaneVBox);
		
		
        HBox hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setPadding(new Insets(0, 5, 5, 5));
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setPrefWidth(300);
        // Setting min width equal to pref width stops the row from shrinking below 300 px when the
        // dialog is narrowed.
        hbox.setMinWidth(300);

        Label valueLabel = new Label("Value");
		valueTextFiled = new TextField();
		valueTextFiled.setPrefWidth(75);
		valueTextFiled.setMinWidth(75);
		
        // Stays empty until the first channel selection change supplies the units text.
        valueUnitsLabel = new Label("");//units
        valueUnitsLabel.setMinWidth(20);
		
		conditionChoiceBox = new ChoiceBox<String>();
		conditionChoiceBox.getItems().add("None");
		conditionChoiceBox.getItems().add(">=");
		conditionChoiceBox.getItems().add("<=");
		// "None" is the default, so isSelected returns false until the user picks >= or <=.
		conditionChoiceBox.getSelectionModel().select("None");
		
		hbox.getChildren().add(valueLabel);
		hbox.getChildren().add(valueTextFiled);
		hbox.getChildren().add(valueUnitsLabel);
		hbox.getChildren().add(conditionChoiceBox);


        Label countLabel = new Label("Count");
		countChoiceBox = new ChoiceBox<String>();
		countChoiceBox.getItems().add("Once");
		countChoiceBox.getItems().add("Count");
		countChoiceBox.getItems().add("No Limit");
		// The initial "Once" state has to match the count field built below ("1", read-only),
		// because the listener only runs on later changes.
		countChoiceBox.getSelectionModel().select("Once");
		
        hbox.getChildren().add(countLabel);
        hbox.getChildren().add(countChoiceBox);
		
		countTextField = new TextField("1");
		countTextField.setEditable(false);
		countTextField.setPrefWidth(60);
		countTextField.setMinWidth(60);
        hbox.getChildren().add(countTextField);

		
		anchorPaneVBox.getChildren().add(hbox);
        // validationLabel comes from the superclass and is placed under the row, where
        // validateUserInput writes its messages.
        anchorPaneVBox.getChildren().add(validationLabel);
		}

    private void addListeners()
        {
		// Once locks the count at "1", Count unlocks the field with a default of "10", and any
		// other choice (No Limit) locks it showing "no limit".
		countChoiceBox.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<String>() {

			@Override
			public void changed( ObservableValue<? extends String> observableValue, String oldSelection, String newSelection )
				{
				if ( newSelection.equals("Once") )
					{
					countTextField.setText("1");
					countTextField.setEditable(false);
					}
				else if ( newSelection.equals("Count") )
					{
					countTextField.setText("10");
					countTextField.setEditable(true);
					}
				else
					{
					countTextField.setText("no limit");
					countTextField.setEditable(false);
					}
				}
			} );
        
        
        // Show the units of the selected channel next to the value field
        ((GroupChannelTitledPane)triggerAutoAnnotationDialog.groupChannelTitledPane).channelChoiceBox.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<String>() {

            @Override
            public void changed( ObservableValue<? extends String> observableValue, String oldSelection, String newSelection )
                {
                // A null selection returns early, so the units label keeps its previous text.
                String channel = newSelection;
                if ( channel == null )
                    return;
                
                // The group is read at the moment the channel changes, and the units are looked up
                // for that group and channel pair.
                String group = ((GroupChannelTitledPane)triggerAutoAnnotationDialog.groupChannelTitledPane).groupChoiceBox.getSelectionModel().getSelectedItem();
                String channelUnits = triggerAutoAnnoControl.getChannelUnits( group, channel );
                valueUnitsLabel.setText( channelUnits );
                }
            } );
        
        }
	
    /**
     * Maps the repeat choice to its enum, and any text other than "Once" or "Count" becomes
     * NO_LIMIT.
     */
    public Types.CountType repeatType()
        {
        String selected = countChoiceBox.getSelectionModel().getSelectedItem();
        if ( selected.equals( "Once" ) )
            return Types.CountType.ONCE;
        if ( selected.equals( "Count" ) )
            return Types.CountType.COUNT;
        return Types.CountType.NO_LIMIT;
        }
    
    @Override
    public TriggerCondition getTriggerCondition()
        {
        String valueText = valueTextFiled.getText().trim();
        // An empty value means no condition at all, so null is returned before anything is built.
        if ( valueText.isEmpty() )
            return null;

        ValueCondition triggerCondition = new ValueCondition();
        
        // Unparsable text leaves the stored value as NaN rather than throwing; validateUserInput
        // is the step that rejects such text.
        double value = Double.NaN;
        try
            {
            value = Double.parseDouble( valueText );
            }
        catch (NumberFormatException exception)
            {
            }
        
        triggerCondition.setConditionValue( value );
        
        // Every selection other than ">=", including "None", gives LESS_THAN_EQUAL_TO; "None" is
        // reported separately by isSelected.
        if ( conditionChoiceBox.getSelectionModel().getSelectedItem().equals( ">=" ))
            triggerCondition.setConditionType( Types.ConditionType.GREATER_THAN_EQUAL_TO );
        else
            triggerCondition.setConditionType( Types.ConditionType.LESS_THAN_EQUAL_TO );
        
        // The raw strings are passed on unchanged, for example "No Limit" with count "no limit",
        // or "Count" with "10".
        triggerCondition.setCountType( countChoiceBox.getSelectionModel().getSelectedItem() );
        triggerCondition.setCount( countTextField.getText() );
        
        return triggerCondition;
        }

    @Override
    public boolean isSelected()
        {
        String selected = conditionChoiceBox.getSelectionModel().getSelectedItem();
        if ( selected.equals( "None" ) )
            return false;
        return true;    
        }

    @Override
    public boolean validateUserInput()
        {
        // Double.parseDouble also throws on an empty string, so a blank value fails here, for
        // example "" or "abc" fail while "12.5" passes.
        try
            {
            String valueText = valueTextFiled.getText().trim();
            Double.parseDouble( valueText );
            }
        catch (NumberFormatException exception)
            {
            validationLabel.setText( "Invalid value entered" );
            validationLabel.setVisible( true );
            return false;
            }

        // The count is only checked for "Count", since the other two choices write fixed,
        // read-only text.
        String countSelection = countChoiceBox.getSelectionModel().getSelectedItem();
        if ( countSelection.equals( "Count" ) )
            {
            String countString = countTextField.getText().trim();
            if ( countString.isEmpty() )
                {
                validationLabel.setText( "No count value entered" );
                validationLabel.setVisible( true );
                return false;
                }
            
            int count = -1;
            try
                {
                count = Integer.parseInt( countString );
                }
            catch (NumberFormatException exception)
                {
                validationLabel.setText( "Invalid count entered" );
                validationLabel.setVisible( true );
                return false;
                }
            
            // A count that parses but is below one is still rejected, for example "0" or "-3",
            // while "10" passes.
            if ( count < 1 )
                {
                validationLabel.setText( "Invalid count entered - must be >= 1" );
                validationLabel.setVisible( true );
                return false;
                }
            }
        
        return true;
        }
        
    }
