/*
 * Runs a JavaFX window for adding a trigger auto-annotation or editing an existing one. show()
 * must call initialise, buildUI, prepopulate and addListeners in that order, because each step
 * reads fields the previous one set. initialise loads the FXML and stage, buildUI adds the
 * condition panes, prepopulate fills them in EDIT mode, and addListeners wires the buttons and
 * group changes. valueTitledPane is shared state that always points at the visible value pane. On
 * OK, input is validated and checked for duplicates, then stored as an AutoAnnotation in the
 * control's per group/channel store and mirrored into the table rows.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationTypes;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;
import application.chartWindow.tabPanes.controls.autoanno.Types.ConditionType;
import application.chartWindow.tabPanes.controls.autoanno.Types.CountType;

import com.elsano.channels.ChannelManager;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import utils.pairs.StringPair;

public class TriggerAutoAnnotationDialog 
{
	/**
	 * Source of the selected row and row list, and target of added or edited rows; its
	 * triggerAutoAnnoControl holds the per group/channel annotation stores.
	 */
	protected	TriggerAutoAnnoTable							triggerAutoAnnoTable;
	/**
	 * Obtained from the FXMLLoader in initialise and null before that, so buildUI and addListeners
	 * must run after initialise.
	 */
	protected	TriggerAutoAnnotationDialogController			triggerAutoAnnotationDialogController;
	
	private		Stage											stage;
	
	private final AddEditMode									addEditMode;
	/**
	 * ID of the row being edited; okButton uses it in EDIT mode to find and move the stored
	 * annotation, and isDuplicateEntry uses it to skip that row. In ADD mode the new ID comes from
	 * rowCounter instead.
	 */
	private final int											id;
	private final ChannelManager								channelManager;
	
	protected	ConditionTitledPane								groupChannelTitledPane;
	protected	ConditionTitledPane								digitalValueTitledPane;
	protected	ConditionTitledPane								nonDigitalValueTitledPane;
	/**
	 * Alias for whichever of the two value panes is visible; buildUI, prepopulate and the group
	 * listener reassign it, and okButton reads its condition and validation from it.
	 */
	protected	ConditionTitledPane								valueTitledPane;
	protected	ConditionTitledPane								timeTitledPane;
	protected	ConditionTitledPane								annotationTitledPane;
	
	/**
	 * Chooses the window title, whether prepopulate loads stored values, and whether okButton
	 * creates or updates an entry.
	 */
	public enum AddEditMode {
		ADD, EDIT
	}
	
	/**
	 * Only stores the arguments; no UI exists until show() is called.
	 */
	public TriggerAutoAnnotationDialog(TriggerAutoAnnoTable triggerAutoAnnoTable, AddEditMode addEditMode,
										int id, ChannelManager channelManager) {
		this.triggerAutoAnnoTable = triggerAutoAnnoTable;
		this.addEditMode = addEditMode;
		this.id = id;
		this.channelManager = channelManager;
	}
	
	private void initialise()
	{
		// Resolved relative to this class's package, so the FXML must sit beside this class.
		URL url = this.getClass().getResource("TriggerAutoAnnotationDialog.fxml");
		
		FXMLLoader fxmlLoader = new FXMLLoader(url);
		
		// Sets the loader's default class loader only when none is set, so classes named in the
		// FXML resolve through this class's loader.
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}
		
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		
		try {
			// load() creates both the node tree and the controller instance; the cast requires the
			// FXML root element to be an AnchorPane.
			AnchorPane root = (AnchorPane)fxmlLoader.load();
			Scene scene = new Scene(root);
			
			scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
			scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
			scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());
			
			stage = new Stage();
			
			String title = "Trigger Auto-Annotation - Add";
			
			if (addEditMode == AddEditMode.EDIT) title = "Trigger Auto-Annotation - Edit";
			
			stage.setTitle(title);
			
			stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/appBase/icons/QPS_16x16.png")));
			
			stage.setScene(scene);
			stage.setResizable(false);
			
			// Gives the window an owner but does not set a modality, so the main window stays
			// usable.
			stage.initOwner(Globals.primaryStage);
		}
		catch (IOException e) {
			e.printStackTrace();
			// An IOException from load() leaves stage and controller unassigned.
			return;
		}
		
		triggerAutoAnnotationDialogController = (TriggerAutoAnnotationDialogController)fxmlLoader.getController();
	}

	private void buildUI()
	{
		// The group/channel pane is built first because its isDigitalGroup result decides which
		// value pane starts visible.
		groupChannelTitledPane =  new GroupChannelTitledPane(this, channelManager);
		digitalValueTitledPane = new DigitalGroupValueConditionTitledPane(this);
		nonDigitalValueTitledPane = new NonDigitalGroupValueConditionTitledPane(this);
		timeTitledPane = new TimeConditionTitledPane(this);
		annotationTitledPane = new AnnotationTitledPane(this);
		
		// Both value panes are always created and added; only their visibility changes.
		if (((GroupChannelTitledPane)groupChannelTitledPane).isDigitalGroup() == true) {
			valueTitledPane = digitalValueTitledPane;
			digitalValueTitledPane.setVisible(true);
			nonDigitalValueTitledPane.setVisible(false);
		}
		else {
			valueTitledPane = nonDigitalValueTitledPane;
			digitalValueTitledPane.setVisible(false);
			nonDigitalValueTitledPane.setVisible(true);
		}
		
		// Adds 5 px padding on the left and right of the content column.
		triggerAutoAnnotationDialogController.vbox.setPadding(new Insets(0.0, 5.0, 0.0, 5.0));
		
		// The order of these adds is the on-screen order from top to bottom.
		triggerAutoAnnotationDialogController.vbox.getChildren().add(groupChannelTitledPane);
		triggerAutoAnnotationDialogController.vbox.getChildren().add(digitalValueTitledPane);
		triggerAutoAnnotationDialogController.vbox.getChildren().add(nonDigitalValueTitledPane);
		triggerAutoAnnotationDialogController.vbox.getChildren().add(annotationTitledPane);
		
		// Binding managed to visible makes the hidden value pane take no layout space, so only one
		// of the two occupies the column.
		digitalValueTitledPane.managedProperty().bind(digitalValueTitledPane.visibleProperty());
		nonDigitalValueTitledPane.managedProperty().bind(nonDigitalValueTitledPane.visibleProperty());
	}
	
	/**
	 * In ADD mode this writes default annotation text; in EDIT mode it copies the stored
	 * AutoAnnotation's conditions into the pane controls.
	 */
	private void prepopulate()
	{
		if (addEditMode == AddEditMode.ADD)
		{
			// Both branches write the same text; if neither value pane is visible, the field is
			// left untouched.
			if (digitalValueTitledPane.isVisible() == true)
			{
				String annotationText = "Annotation {COUNTER}";
				
				((AnnotationTitledPane)annotationTitledPane).annotationTextField.setText(annotationText);
			}
			else if (nonDigitalValueTitledPane.isVisible() == true)
			{
				String annotationText = "Annotation {COUNTER}";
				
				((AnnotationTitledPane)annotationTitledPane).annotationTextField.setText(annotationText);
			}
			
			// ADD mode stops here, since there is no stored entry to load.
			return;
		}
		
		// get the selected row from the list of auto annotations
		AutoAnnotationTableRowEntry selectedRow = triggerAutoAnnoTable.table.getSelectionModel().getSelectedItem();
		
		// In EDIT mode with no selected row, every field keeps its default.
		if (selectedRow == null) return;
		
		// get the ID of the selected row
		final int id = selectedRow.getId();
		// This local id shadows the id field; prepopulation is driven by the table's current
		// selection.
		String group = null;
		String channel = null;
		
		// get the group and channel from which this auto-annotation was derived
		for (int i = 0; i < triggerAutoAnnoTable.table.getItems().size(); i++) {
			AutoAnnotationTableRowEntry tableRow = triggerAutoAnnoTable.table.getItems().get(i);
			
			if (tableRow.getId() == id) {
				group = tableRow.getGroup();
				channel = tableRow.getChannel();
				break;
			}
		}
		
		if ((group == null) || (channel == null)) return;
		
		((GroupChannelTitledPane)groupChannelTitledPane).selectedGroup(group);
		((GroupChannelTitledPane)groupChannelTitledPane).selectedChannel(channel);
		
		// The test matches the group listener's case-insensitive "digital" check, so "Digital" and
		// "DIGITAL" both pick the digital pane.
		boolean isDigitalGroup = group.equalsIgnoreCase("digital");
		
		if (isDigitalGroup == true) {
			valueTitledPane = digitalValueTitledPane;
			digitalValueTitledPane.setVisible(true);
			nonDigitalValueTitledPane.setVisible(false);
		}
		else {
			valueTitledPane = nonDigitalValueTitledPane;
			digitalValueTitledPane.setVisible(false);
			nonDigitalValueTitledPane.setVisible(true);
		}
		
		// retrieve the AutoAnnotation object with the ID from the selected row
		// whenever the user adds an auto-annotation to the control,
		// a new entry is created for a group channel pairing if it does not exist
		GroupChannelAnnotations groupChannelAnnotations 
			= triggerAutoAnnoTable.triggerAutoAnnoControl.getGroupChannelAnnotations(group, channel);
		
		AutoAnnotation autoAnnotation = groupChannelAnnotations.getAutoAnnotation(id);
		
		TriggerCondition valueCondition = autoAnnotation.getValueCondition();
		TriggerCondition timeCondition = autoAnnotation.getTimeCondition();
		TriggerCondition annotationCond = autoAnnotation.getTriggerAnnotation();
		
		if (isDigitalGroup)
		{
			DigitalGroupValueConditionTitledPane valueTPane = (DigitalGroupValueConditionTitledPane)valueTitledPane;
			
			ValueCondition valueCond = (ValueCondition)valueCondition;
			
			// Choice box entries are chosen by display text, which must equal the ConditionType
			// strings "On Rising"/"On Falling" or the literal "None".
			if (valueCond.conditionType == ConditionType.ON_RISING) {
				valueTPane.risingFallingChoiceBox.getSelectionModel().select("On Rising");
			}
			else if (valueCond.conditionType == ConditionType.ON_FALLING) {
				valueTPane.risingFallingChoiceBox.getSelectionModel().select("On Falling");
			}
			else {	// None
				valueTPane.risingFallingChoiceBox.getSelectionModel().select("None");
			}
			
			// Selects the count entry by display text, e.g. CountType.COUNT selects "Count".
			String countType = valueCond.countType.getType();
			valueTPane.countChoiceBox.getSelectionModel().select(countType);							
			
			int count = valueCond.count;
			valueTPane.countTextField.setText(String.valueOf(count));
		}
		else
		{
			NonDigitalGroupValueConditionTitledPane valueTPane 
				= (NonDigitalGroupValueConditionTitledPane)valueTitledPane;
			
			ValueCondition valueCond = (ValueCondition)valueCondition;
			
			// String.valueOf on the stored double renders e.g. 3 as "3.0".
			valueTPane.valueTextFiled.setText(String.valueOf(valueCond.conditionValue));
			
			if (valueCond.conditionType == ConditionType.LESS_THAN_EQUAL_TO) {
				valueTPane.conditionChoiceBox.getSelectionModel().select(ConditionType.LESS_THAN_EQUAL_TO
																			.getType());
			}
			else if (valueCond.conditionType == ConditionType.GREATER_THAN_EQUAL_TO) {
				valueTPane.conditionChoiceBox.getSelectionModel().select(ConditionType.GREATER_THAN_EQUAL_TO
																			.getType());
			}
			else {	// None
				valueTPane.conditionChoiceBox.getSelectionModel().select("None");
			}
			
			String countType = valueCond.countType.getType();
			valueTPane.countChoiceBox.getSelectionModel().select(countType);
			
			int count = valueCond.count;
			valueTPane.countTextField.setText(String.valueOf(count));
		}
		
		TimeConditionTitledPane timeTPane = (TimeConditionTitledPane)timeTitledPane;
		TimeCondition timeCond = (TimeCondition)timeCondition;
		
		// A null time condition means the entry has none, so the time fields keep their defaults.
		if (timeCond != null) {
			timeTPane.timeTextFiled.setText(String.valueOf(timeCond.conditionTime));
			timeTPane.unitsChoiceBox.getSelectionModel().select(timeCond.conditionTimeUnits);
		}
		
		AnnotationTitledPane annotationTPane = (AnnotationTitledPane)annotationTitledPane;
		TriggerAnnotation annotation = (TriggerAnnotation)annotationCond;
		
		annotationTPane.annotationTextField.setText(annotation.getAnnotation());
		
		if (annotation.getAnnotationType() == AnnotationTypes.ANNOTATION) {
			annotationTPane.annotationRadioButton.setSelected(true);
		}
		else {
			annotationTPane.commentRadioButton.setSelected(true);
		}
		
		// A null marker is shown as the "No Marker" choice.
		if (annotation.getMarker() != null) {
			annotationTPane.markerChoiceBox.setValue(annotation.getMarker());
		}
		else {
			annotationTPane.markerChoiceBox.setValue("No Marker");
		}
		
		// The position is stored as a fraction and shown as a percentage, e.g. 0.25 becomes 25.0
		// in the spinner.
		annotationTPane.verticalPositionSpinner.getValueFactory()
		.setValue(annotation.getVerticalPosition() * 100.0);
	}

	private void addListeners()
	{
		triggerAutoAnnotationDialogController.okButton.setOnAction((event) -> okButton());
		triggerAutoAnnotationDialogController.cancelButton.setOnAction((event) -> cancelButton());
		
		// The listener below is added after prepopulate, so prepopulate's own group selection does
		// not fire it; prepopulate switches the value panes itself.
		ChoiceBox<String> groupChoiceBox = ((GroupChannelTitledPane)groupChannelTitledPane).groupChoiceBox;
		
		groupChoiceBox.getSelectionModel().selectedItemProperty()
		.addListener((observable, oldValue, group) -> {
			// A null selection, such as when the items are cleared, leaves the current pane choice
			// unchanged.
			if (group == null) return;
			if (group.equalsIgnoreCase("digital")) {
				valueTitledPane = digitalValueTitledPane;
				digitalValueTitledPane.setVisible(true);
				nonDigitalValueTitledPane.setVisible(false);
			}
			else {
				valueTitledPane = nonDigitalValueTitledPane;
				digitalValueTitledPane.setVisible(false);
				nonDigitalValueTitledPane.setVisible(true);
			}
		});
	}
	
	private void okButton()
	{
		// Clears earlier messages before revalidating; the group/channel pane's messages are not
		// reset here.
		valueTitledPane.resetValidation();
		timeTitledPane.resetValidation();
		annotationTitledPane.resetValidation();
		
		// Validation stops at the first failing pane and leaves its message visible.
		boolean isValid = validateUserInput();
		
		if (isValid == false) return;
		
		String group = ((GroupChannelTitledPane)groupChannelTitledPane).selectedGroup();
		String channel = ((GroupChannelTitledPane)groupChannelTitledPane).selectedChannel();
		
		TriggerCondition valueTriggerCondition = valueTitledPane.getTriggerCondition();
		TriggerCondition timeTriggerCondition = timeTitledPane.getTriggerCondition();
		TriggerCondition annotationTriggerCondition = annotationTitledPane.getTriggerCondition();
		
		// The duplicate message is shown on the value pane's label, and the dialog stays open.
		if (isDuplicateEntry(group, channel, valueTriggerCondition, annotationTriggerCondition) == true) {
			valueTitledPane.validationLabel.setText(
					"A similar auto-annotation has already been added to the trigger table");
			valueTitledPane.validationLabel.setVisible(true);
			
			return;
		}
		
		// whenever the user adds an auto-annotation to the control,
		// a new entry is created for the selected group and channel if it does not exist
		
		TriggerAutoAnnoControl control = triggerAutoAnnoTable.triggerAutoAnnoControl;
		
		GroupChannelAnnotations groupChannelAnnotations = null;
		
		groupChannelAnnotations = control.getGroupChannelAnnotations(group, channel);
		
		// Creates the store for a group/channel pair the first time it is used, so the
		// addAutoAnnotation calls below have a target.
		if (groupChannelAnnotations == null) {
			groupChannelAnnotations = new GroupChannelAnnotations(group, channel);
			
			control.addGroupChannelAnnotations(group, channel, groupChannelAnnotations);
		}
		
		if (addEditMode == AddEditMode.EDIT)
		{	// if editing, move auto-annotation from old entry to new entry
			// retrieve old auto-annotation and group and channel from row ID
			AutoAnnotation autoAnnotation = control.autoAnnotationFromID(id);
			StringPair id_group_channel = control.groupChannelFromID(id);
			
			// The previous store is looked up by the "group:channel" key built from the row's
			// stored pair, e.g. "Digital:Ch1".
			String id_key = id_group_channel.getKey() + ":" + id_group_channel.getValue();
			
			// retrieve old group channel annotations object
			GroupChannelAnnotations id_groupChannelAnnotations = 
					control.getGroupChannelAnnotations(id_key);
			
			// The existing AutoAnnotation object is reused, so its ID is kept when it moves to the
			// newly chosen pair.
			groupChannelAnnotations.addAutoAnnotation(autoAnnotation);
			
			// remove old auto-annotation from old group channel entry
			id_groupChannelAnnotations.removeAutoAnnotation(id);
		}
		
		if (addEditMode == AddEditMode.ADD)
		{
			// rowCounter is static, so IDs are shared by every dialog; it is incremented before
			// use, so the new ID is the previous value plus one.
			TriggerAutoAnnoTable.rowCounter++;
			
			final int new_id = TriggerAutoAnnoTable.rowCounter;
			
			AutoAnnotation autoAnnotation = new AutoAnnotation(valueTriggerCondition, timeTriggerCondition, 
																annotationTriggerCondition, new_id);
			
			groupChannelAnnotations.addAutoAnnotation(autoAnnotation);
			
			// Group and channel are set again on the row after toTableRow has built it.
			AutoAnnotationTableRowEntry rowEntry = autoAnnotation.toTableRow(group, channel);
			rowEntry.setGroup(group);
			rowEntry.setChannel(channel);
			
			triggerAutoAnnoTable.addRow(rowEntry);
		}
		else
		{	// editing
			AutoAnnotation autoAnnotation = groupChannelAnnotations.getAutoAnnotation(id);
			
			autoAnnotation.setValueCondition(valueTriggerCondition);
			autoAnnotation.setTimeCondition(timeTriggerCondition);
			autoAnnotation.setTriggerAnnotation(annotationTriggerCondition);
			
			AutoAnnotationTableRowEntry rowEntry = triggerAutoAnnoTable.getRow(id);
			rowEntry.setGroup(group);
			rowEntry.setChannel(channel);
			
			String conditionString;
			ConditionType conditionType;
			// These defaults stay in the row when only a time condition is present: no count type
			// and a count of -1.
			CountType countType = null;
			int count = -1;
			
			// validateUserInput lets only one of the value and time panes be selected; a null
			// value condition makes the time condition supply the row's text and type.
			if (valueTriggerCondition == null) {
				conditionString = timeTriggerCondition.conditionString();
				conditionType = timeTriggerCondition.getConditionType();
			}
			else {
				conditionString = valueTriggerCondition.conditionString();
				conditionType = valueTriggerCondition.getConditionType();
				countType = valueTriggerCondition.getCountType();
				count = valueTriggerCondition.getCount();
			}
			
			String annotationString = annotationTriggerCondition.conditionString();
			
			rowEntry.setAnnotation(annotationString);
			rowEntry.setAnnotationType(((TriggerAnnotation)annotationTriggerCondition).getAnnotationType());
			
			rowEntry.setCondition(conditionString);
			rowEntry.setConditionType(conditionType);
			rowEntry.setCountType(countType);
			rowEntry.setCount(count);
		}
		
		// The table is refreshed so the changed row fields show up, and then the window is hidden.
		triggerAutoAnnoTable.refreshTable();
		hide();
	}
	
	/**
	 * Checks in order: exactly one of the value and time conditions, then group/channel, then the
	 * selected condition pane, then the annotation pane. It returns false at the first failure.
	 */
	private boolean validateUserInput()
	{
		// validate value and time conditions:
		// if either or neither have been entered, produce an error
		boolean isValueSelected = valueTitledPane.isSelected();
		boolean isTimeSelected = timeTitledPane.isSelected();
		
		// When neither or both conditions are selected, both panes show the same kind of message
		// so the user sees the conflict in each.
		if ((isValueSelected == false) && (isTimeSelected == false)) 
		{
			valueTitledPane.validationLabel.setText("No value condition has been entered");
			valueTitledPane.validationLabel.setVisible(true);
			
			timeTitledPane.validationLabel.setText("No time condition has been entered");
			timeTitledPane.validationLabel.setVisible(true);
			
			return false;
		}
		
		if ((isValueSelected == true) && (isTimeSelected == true)) 
		{
			valueTitledPane.validationLabel.setText("Both value and time conditions have been entered");
			valueTitledPane.validationLabel.setVisible(true);
			
			timeTitledPane.validationLabel.setText("Both value and time conditions have been entered");
			timeTitledPane.validationLabel.setVisible(true);
			
			return false;
		}
		
		// validate group and channel titled panes
		boolean isValid = groupChannelTitledPane.validateUserInput();
		
		if (isValid == false) return false;
		
		// validate individual condition titled panes
		
		if (isValueSelected == true)
		{
			isValid = valueTitledPane.validateUserInput();
			
			if (isValid == false) return false;
		}
		
		if (isTimeSelected == true) 
		{
			isValid = timeTitledPane.validateUserInput();
			
			if (isValid == false) return false;
		}
		
		// The annotation pane is validated whichever condition type was chosen, and its result is
		// the final answer.
		isValid = annotationTitledPane.validateUserInput();
		
		return isValid;
	}
	
	/**
	 * Builds a row from the new input and compares it against every table row, other than the row being edited, with isSame;
	 * time-only conditions are never reported as duplicates.
	 */
	private boolean isDuplicateEntry(String group, String channel, TriggerCondition valueTriggerCondition, 
			TriggerCondition annotationTriggerCondition)
	{
		// only value conditions are compared against existing entries
		if (valueTriggerCondition == null) return false;
		
		// construct a temporary auto-annotation trigger table row entry for the condition the user is trying to add
		String condition = valueTriggerCondition.conditionString();
		
		// The fields are read directly from the condition and combined with the annotation's text,
		// type and marker into a row; isSame decides which of these fields count.
		ConditionType conditionType = valueTriggerCondition.conditionType;
		CountType countType = valueTriggerCondition.countType;
		int count = valueTriggerCondition.count;
		
		String annotation = 
				((TriggerAnnotation)annotationTriggerCondition).getAnnotation();
		
		AnnotationTypes annotationType = 
				((TriggerAnnotation)annotationTriggerCondition).getAnnotationType();
		
		String marker = 
				((TriggerAnnotation)annotationTriggerCondition).getMarker();
		
		AutoAnnotationTableRowEntry tempRow = new 
				AutoAnnotationTableRowEntry(group, channel, condition, conditionType, annotation, annotationType, 
						countType, count, marker);
		
		for (AutoAnnotationTableRowEntry row : triggerAutoAnnoTable.table.getItems())
		{
			// In EDIT mode the row with this dialog's ID is skipped, so saving an unchanged entry
			// is not reported as a duplicate of itself.
			if (row.isSame(tempRow) && !((addEditMode == AddEditMode.EDIT) && (row.getId() == id))) return true;
		}
		
		return false;
	}
	
	private void cancelButton()
	{
		hide();
	}
	
	/**
	 * Each call rebuilds the stage, panes and listeners from scratch in the order the later steps
	 * depend on.
	 */
	public void show()
	{
		initialise();
		buildUI();
		prepopulate();
		addListeners();
		stage.show();
	}
	
	public void hide()
	{
		// Hides the stage without disposing of it.
		stage.hide();
	}
}
