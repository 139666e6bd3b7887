/*
 * Builds a modal dialog for creating or editing a synthetic channel. It loads an FXML layout and
 * indexes each function's parameters by sub-type and sub-action. It then places output-channel,
 * function, fixed-value, source-channel and command editors into the controller's containers.
 * Selecting a function calls doUpdateSelectedFunction, which rebuilds the value editors and picks
 * either a growable or a fixed source-channel editor. setCurrentValues prefills the editors from a
 * stored argument list, and OK validates every editor plus a recursion check before building a
 * DialogResult, while cancel or closing the window leaves CANCEL_RESULT.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import appBase.AboutDialog;

import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunction;
import application.chartWindow.tabPanes.controls.synchls.xml.Function;
import application.chartWindow.tabPanes.controls.synchls.xml.Parameter;
import application.qpsMain;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;
import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SyntheticChannelEditorDialog
{

	/**
	 * Shown as the output group help only when the selected function's return type allows every
	 * known group (see doUpdateSelectedFunction).
	 */
	public static final String DEFAULT_OUTPUT_GROUP_HELP_TEXT = "Synthetic channels can generate results that are in a different magnitude than the default channels in a display group.\n" +
			"e.g. a multiplier channel generating V for a voltage group where the other channels in the group produce mV.\n" +
			"In such cases specifying a new separate group may improve the readability of the results.";

	private static final Logger LOGGER = Logger.getLogger(SyntheticChannelEditorDialog.class.getName());
	private Stage stage;
	private SyntheticChannelEditorDialogController controller;
	private OutputChannelEditor outputChannelEditor;
	/**
	 * Function name to definition; its keys drive every per-function map built in initialise and
	 * the lookup in doUpdateSelectedFunction.
	 */
	private final Map<String, Function> nameFunctionMap;
	/**
	 * Per function, the distinct sub-type names other than "all"; an empty list means the function
	 * has no sub-types and its full parameter list is used.
	 */
	private Map<String, List<String>> functionNameToSubTypeNameMap;
	/**
	 * Per function and sub-type, that sub-type's parameters plus every parameter marked "all", in
	 * parameter order.
	 */
	private Map<String, Map<String, List<Parameter>>> functionNameToSubTypeToParametersMap;
	private Map<String, List<String>> functionNameToSubActionMap;
	/**
	 * Per function and sub-action, that sub-action's parameters plus every parameter marked
	 * "none".
	 */
	private Map<String, Map<String, List<Parameter>>> functionNameToActionParametersMap;
	/**
	 * At most one of the two source editors is non-null after a function is selected, because
	 * doUpdateSelectedFunction nulls the other one.
	 */
	private SourceChannelFixedListEditor sourceChannelFixedListEditor;
	private SourceChannelGrowableListEditor sourceChannelGrowableChannelListEditor;
	/**
	 * Group name to its channel names; offered to the output and source editors.
	 */
	private final Map<String, List<String>> allKnownChannels;
	protected final Map<GrpCh, ChannelPreviewData> groupChannelHeaderData;
	/**
	 * Created on the first function selection and reused after that; shut down when the dialog
	 * closes via OK or cancel.
	 */
	private CommandEditor commandEditor;
	/**
	 * Reset to CANCEL_RESULT on every show, so it only holds a real result after a successful OK.
	 */
	private DialogResult result = CANCEL_RESULT;
	private Label recursionLabel;
	private FunctionEditor functionEditor;
	private FixedValueListEditor fixedValueListEditor;

	/**
	 * All fields null and an empty parameter list; DialogResult equality is value based, so
	 * callers can compare against this.
	 */
	public static final DialogResult CANCEL_RESULT = new DialogResult(null, null, null, Collections.emptyList());

	/**
	 * initialise runs here, so the editors are built and the first function selection is applied
	 * before the constructor returns.
	 */
	public SyntheticChannelEditorDialog(Map<String, Function> nameFunctionMap, Map<String, List<String>> allKnownChannels, Map<GrpCh, ChannelPreviewData> groupChannelHeaderData)
	{
		this.nameFunctionMap = nameFunctionMap;
		this.allKnownChannels = allKnownChannels;
		this.groupChannelHeaderData = groupChannelHeaderData;
		initialise();
	}

	private void initialise()
	{
		URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/SyntheticChannelEditorDialogController.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		// Sets the default class loader only when none is set, so the controller class named in
		// the FXML can be resolved through this class's loader.
		if (FXMLLoader.getDefaultClassLoader() == null)
		{
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try
		{
			AnchorPane pane;
			pane = fxmlLoader.load(url.openStream());
			Scene scene = new Scene(pane);
			// requireNonNull makes a missing stylesheet throw NullPointerException, which the
			// IOException handler below does not catch.
			scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
			scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
			scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());
			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Edit Synthetic Channel");
			stage.setScene(scene);
			// Owned by the primary stage and application modal, so other application windows are
			// blocked while it is open.
			stage.initOwner(Globals.primaryStage);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			controller = fxmlLoader.getController();
		}
		catch (IOException e)
		{
			LOGGER.severe("Failed to load layout for Synthetic Channel Editor Dialog");
			// On failure, stage and controller stay null and no editors are built.
			return;
		}

		recursionLabel = new Label("Source channels cannot be the same as the output channel - recursion is not supported");
		recursionLabel.setWrapText(true);
		recursionLabel.getStyleClass().add("validationErrorLabel");

		functionNameToSubTypeNameMap = new LinkedHashMap<>();
		functionNameToSubTypeToParametersMap = new LinkedHashMap<>();
		functionNameToSubActionMap = new LinkedHashMap<>();
		functionNameToActionParametersMap = new LinkedHashMap<>();
		Map<String, String> helpTextMap = new LinkedHashMap<>();
		this.nameFunctionMap.forEach((name, function) -> {
			List<Parameter> parameterList = function.getParameters().getParameters();
			// Collecting into a Set removes duplicate names, so the list's order follows the set,
			// not the parameter order.
			Set<String> subTypes = parameterList.stream().map(Parameter::getFunctionSubType).filter(subTypeName -> !"all".equalsIgnoreCase(subTypeName)).collect(Collectors.toSet());
			functionNameToSubTypeNameMap.put(name, new ArrayList<>(subTypes));
			Map<String, List<Parameter>> subTypeParameterMap = functionNameToSubTypeToParametersMap.computeIfAbsent(name, s -> new HashMap<>());
			// Every sub-type's list exists before distribution, so an "all" parameter reaches each
			// sub-type wherever it appears, e.g. A(all), B(x), C(y) gives x:[A,B] and y:[A,C].
			subTypes.forEach(subType-> subTypeParameterMap.computeIfAbsent(subType, s -> new ArrayList<>()));
			parameterList.forEach(parameter -> {
				String subType = parameter.getFunctionSubType();
				if("all".equalsIgnoreCase(subType)){
					// When a function has no sub-types, the map is empty and "all" parameters are
					// stored nowhere.
					subTypeParameterMap.forEach((s, parameters) -> parameters.add(parameter));
				}
				else{
					subTypeParameterMap.get(subType).add(parameter);
				}
			});
			// Same scheme for sub-actions, with "none" marking parameters shared by every
			// sub-action.
			Set<String> subActions = parameterList.stream().map(Parameter::getFunctionSubAction).filter(subActionName -> !"none".equalsIgnoreCase(subActionName)).collect(Collectors.toSet());
			functionNameToSubActionMap.put(name, new ArrayList<>(subActions));
			Map<String, List<Parameter>> actionParameterMap = functionNameToActionParametersMap.computeIfAbsent(name, s -> new HashMap<>());
			subActions.forEach(subAction-> actionParameterMap.computeIfAbsent(subAction, s -> new ArrayList<>()));
			parameterList.forEach(parameter -> {
				String subAction = parameter.getFunctionSubAction();
				if("none".equalsIgnoreCase(subAction)){
					actionParameterMap.forEach((s, parameters) -> parameters.add(parameter));
				}
				else{
					actionParameterMap.get(subAction).add(parameter);
				}
			});
			helpTextMap.put(name, function.getDescription());
		});
		outputChannelEditor = new OutputChannelEditor(this.allKnownChannels);
		controller.outputChannelContainer.getChildren().add(outputChannelEditor.getNode());

		fixedValueListEditor = new FixedValueListEditor();
		controller.parametersContainer.getChildren().add(fixedValueListEditor.getNode());

		functionEditor = new FunctionEditor(functionNameToSubTypeNameMap, functionNameToSubActionMap, helpTextMap);
		functionEditor.addFunctionChangeListener(this::doUpdateSelectedFunction);
		controller.functionContainer.getChildren().add(functionEditor.getNode());
		// Fires the initial selection so value and source editors exist before the first show; it
		// must follow the listener registration and the creation of the output and value editors
		// that the update uses.
		functionEditor.notifyListeners();

		controller.okButton.setOnAction(event -> this.doOk());
		controller.cancelButton.setOnAction(event -> this.doCancel());
		// Closing the window is handled as a cancel.
		stage.setOnCloseRequest(event -> doCancel());
	}

	public Stage getStage(){
		return stage;
	}

	public FixedValueListEditor getFixedValueListEditor()
	{
		return fixedValueListEditor;
	}

	public SourceChannelGrowableListEditor getSourceChannelGrowableChannelListEditor()
	{
		return sourceChannelGrowableChannelListEditor;
	}

	/**
	 * The function name must be non-null; "expression" is matched ignoring case.
	 */
	public void setCurrentValues(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues){
		if(functionName.equalsIgnoreCase("expression")){
			setCurrentValues_expression(outputChannelGroup, outputChannelName, functionName, parameterValues);
		}
		else{
			setCurrentValues_non_expression(outputChannelGroup, outputChannelName, functionName, parameterValues);
		}
	}
	/**
	 * Arguments are consumed in order: one per value editor in getParameterNames order, and the
	 * rest become source channels, e.g. editor [gain] with args [2, ch1, ch2] gives gain=2 and
	 * sources [ch1, ch2].
	 */
	private void setCurrentValues_non_expression(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues){
		outputChannelEditor.setCurrentValue(outputChannelGroup, outputChannelName);
		String subType = ChannelFunction.getSubType(functionName, parameterValues);
		// Value editor names are read only after this selection is set.
		functionEditor.setCurrentValue(functionName, subType);
		List<String> dialogArguments = ChannelFunction.reifyOptionalArguments(functionName, parameterValues);
		Iterator<String> functionArgumentValues = dialogArguments.iterator();
		Set<String> fixedValueListEditorParameterNames = fixedValueListEditor.getParameterNames();
		for(String parameterName: fixedValueListEditorParameterNames){
			// With fewer arguments than value editors, the remaining editors keep their values and
			// the channel list stays empty.
			if(functionArgumentValues.hasNext()){
				fixedValueListEditor.setCurrentValue(parameterName, functionArgumentValues.next());
			}
		}
		List<String> channelArgs = new ArrayList<>();
		functionArgumentValues.forEachRemaining(channelArgs::add);

		// The fixed editor is used when present; otherwise the growable one is.
		if(sourceChannelFixedListEditor != null){
			sourceChannelFixedListEditor.setCurrentValues(channelArgs);
		}
		else if(sourceChannelGrowableChannelListEditor != null){
			sourceChannelGrowableChannelListEditor.setCurrentValues(channelArgs);
		}
	}

	/**
	 * Differs from the non-expression path in two ways: it skips the "edit" editor, and it may
	 * split each remaining argument into several source channels.
	 */
	private void setCurrentValues_expression(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues){
		outputChannelEditor.setCurrentValue(outputChannelGroup, outputChannelName);
		String subType = ChannelFunction.getSubType(functionName, parameterValues);
		functionEditor.setCurrentValue(functionName, subType);
		List<String> dialogArguments = ChannelFunction.reifyOptionalArguments(functionName, parameterValues);
		Iterator<String> functionArgumentValues = dialogArguments.iterator();
		// The 'edit' parameter is skipped here
		Set<String> fixedValueListEditorParameterNames = fixedValueListEditor.getParameterNames();
		for(String parameterName: fixedValueListEditorParameterNames){
			// The "edit" editor takes no argument, so the next argument goes to the following
			// editor.
			if(parameterName.equalsIgnoreCase("edit")) continue;
			if(functionArgumentValues.hasNext()){
				fixedValueListEditor.setCurrentValue(parameterName, functionArgumentValues.next());
			}
		}

		List<String> channelArgs = new ArrayList<>();
		while(functionArgumentValues.hasNext()){
			String srcChsArg = functionArgumentValues.next();
			List<String> chArgs = ChannelFunctionIF.toSrcChannels(srcChsArg);
			// Arguments for which toSrcChannels returns null add no channels.
			if(chArgs != null){
				channelArgs.addAll(chArgs);
			}

		}

		if(sourceChannelFixedListEditor != null){
			sourceChannelFixedListEditor.setCurrentValues(channelArgs);
		}
		else if(sourceChannelGrowableChannelListEditor != null){
			sourceChannelGrowableChannelListEditor.setCurrentValues(channelArgs);
		}
	}

	/**
	 * Prefills the editors, then blocks until the dialog closes.
	 */
	public DialogResult showAndWait(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues){
		setCurrentValues(outputChannelGroup, outputChannelName, functionName, parameterValues);
		return showAndWait();
	}
	/**
	 * Returns CANCEL_RESULT unless OK produced a valid result before the stage closed.
	 */
	public DialogResult showAndWait(){
		this.result = CANCEL_RESULT;
		stage.showAndWait();
		return result;
	}

	/**
	 * Does not block; read the outcome later through getResult.
	 */
	public void show(){
		this.result = CANCEL_RESULT;
		stage.show();
	}

	public void hide(){
		this.stage.hide();
	}

	public DialogResult getResult()
	{
		return result;
	}

	/**
	 * Each editor's doValidate runs regardless of earlier failures, so every validation error is
	 * shown at once; result is replaced only when all checks pass and otherwise keeps its previous
	 * value.
	 */
	public boolean generateResult()
	{
		boolean valid = true;
        outputChannelEditor.doValidate();
		valid &= outputChannelEditor.isValid();
		String outputChannel = outputChannelEditor.getOutputValue();

        fixedValueListEditor.doValidate();
        valid &= fixedValueListEditor.isValid();
        if (sourceChannelFixedListEditor != null) {
            sourceChannelFixedListEditor.doValidate();
            valid &= sourceChannelFixedListEditor.isValid();
        }
        if (sourceChannelGrowableChannelListEditor != null) {
            sourceChannelGrowableChannelListEditor.doValidate();
        valid &= sourceChannelGrowableChannelListEditor.isValid();
        }

        // The recursion error label is added or removed on every validation, so it disappears once
        // the conflict is fixed.
        boolean recursion = checkForRecursion(outputChannel);
		toggleRecursionError(recursion);
		valid &= !recursion;
		if (valid) {
            String outputChannelName = outputChannelEditor.getOutputNameValue();
            String outputChannelGroup = outputChannelEditor.getOutputGroupValue(true);
            String functionName = functionEditor.getOutputValue();
			// Value editor outputs come first and source channels after, the same order
			// setCurrentValues_non_expression consumes; copying keeps the added sources out of the
			// editor's own list.
			List<String> parameterValues = new ArrayList<>(fixedValueListEditor.getOutputValues());
            if (sourceChannelFixedListEditor != null) {
                // For the fixed editor, source order follows its map's iteration order.
                parameterValues.addAll(sourceChannelFixedListEditor.getOutputValues(true).values());
            }
            else if (sourceChannelGrowableChannelListEditor != null) {
                parameterValues.addAll(sourceChannelGrowableChannelListEditor.getOutputValues(true));
            }
            result = new DialogResult(outputChannelGroup, outputChannelName, functionName, parameterValues);
        }
		return valid;
	}

	protected void doOk()
	{
		boolean genOK = generateResult();
		// On failure the dialog stays open with its validation errors shown.
		if(genOK){
			stage.close();
			if(commandEditor != null){
				commandEditor.shutdown();
			}
		}
	}

	/**
	 * True when any source channel equals the output channel ignoring case; with no source editor
	 * it returns false.
	 */
	private boolean checkForRecursion(String outputChannel)
	{
		boolean recursion = false;
		if(sourceChannelFixedListEditor != null){
			for(String sourceChannel : sourceChannelFixedListEditor.getOutputValues().values()){
				recursion |= sourceChannel.equalsIgnoreCase(outputChannel);
			}
		}
		else if(sourceChannelGrowableChannelListEditor != null){
			for(String sourceChannel : sourceChannelGrowableChannelListEditor.getOutputValues()){
				recursion |= sourceChannel.equalsIgnoreCase(outputChannel);
			}
		}
		return recursion;
	}

	private void toggleRecursionError(boolean show)
	{
		if (show) {
			// The contains check prevents adding the same label twice, which JavaFX rejects as a
			// duplicate child.
			if(!this.controller.recursionErrorContainer.getChildren().contains(recursionLabel)) {
				this.controller.recursionErrorContainer.getChildren().add(recursionLabel);
			}
		}
		else{
			this.controller.recursionErrorContainer.getChildren().remove(recursionLabel);
		}
	}

	private void doCancel()
	{
		result = CANCEL_RESULT;
		stage.close();
		if(commandEditor != null){
			commandEditor.shutdown();
		}
	}

	/**
	 * Rebuilds the output group limits, value editors and source editor for the chosen function
	 * and sub-type.
	 */
	private void doUpdateSelectedFunction(String selectedFunction, String selectedSubType)
	{
		// update the available target groups
		Function function = nameFunctionMap.get(selectedFunction);
		List<String> allGroups = new ArrayList<>(allKnownChannels.keySet());
		List<String> displayGroups = ChannelFunction.getDisplayGroups(function.getReturnType(), allGroups);
		// Arbitrary group names are allowed only when the display-group list equals all groups in
		// the same order.
		boolean allowArbitraryGroupName = allGroups.equals(displayGroups);
		outputChannelEditor.setAllowArbitraryGroupName(allowArbitraryGroupName);
		String groupHelpText = allowArbitraryGroupName ? DEFAULT_OUTPUT_GROUP_HELP_TEXT : null;
		outputChannelEditor.setHelpText(groupHelpText);
		outputChannelEditor.setAllowedGroups(displayGroups);

		//update the value input parameters -
		fixedValueListEditor.clear();
		List<Parameter> parameterList = function.getParameters().getParameters();
		// For functions with sub-types, only the selected sub-type's parameters are used; an
		// unknown sub-type yields an empty list, so no value editors and an empty fixed source
		// editor.
		if(!functionNameToSubTypeNameMap.get(selectedFunction).isEmpty()){
			parameterList = functionNameToSubTypeToParametersMap.get(selectedFunction).getOrDefault(selectedSubType, Collections.emptyList());
		}
		// Parameters whose type begins with "chan", ignoring case, are channels and go to the
		// source editors rather than to value editors.
		parameterList.stream()
				.filter(parameter -> ! parameter.getType().toLowerCase().startsWith("chan"))
				.forEach(parameter -> {
					ValueEditor editor = ValueEditorFactory.createEditor(this, selectedSubType, parameter);
					fixedValueListEditor.addEditor(parameter.getName(), editor);
				});

		//update the source channels - either fixed or dynamic
		controller.sourcesContainer.getChildren().clear();
		Optional<Parameter> sourcesParameterOptional = parameterList.stream()
				.filter(Parameter::isNameSources)
				.findAny();
		// A "sources" parameter selects the growable editor, which requires at least 2 channels,
		// or 1 when an expression parameter is also present.
		if(sourcesParameterOptional.isPresent()){
			sourceChannelFixedListEditor = null;
			int minimumChannelCount = 2;
			Optional<Parameter> expressionParameterOptional = parameterList.stream().filter(
					Parameter::isNameExpression).findAny();
			if(expressionParameterOptional.isPresent()){
				minimumChannelCount = 1;
			}
			sourceChannelGrowableChannelListEditor = new SourceChannelGrowableListEditor(minimumChannelCount, allKnownChannels, sourcesParameterOptional.get().getDescription(), groupChannelHeaderData);
			controller.sourcesContainer.getChildren().add(sourceChannelGrowableChannelListEditor.getNode());
		}
		else {
			// allow for multiple parameters - each parameter is a particular source channel type e.g. CH1 (and optional CH2 etc)
			sourceChannelGrowableChannelListEditor = null;
			Map<String, Map<String, List<String>>> parameterNameGroupChannelMap = new LinkedHashMap<>();
			Map<String, String> parameterNameHelpMap = new LinkedHashMap<>();
			// Each source parameter becomes its own entry, keyed by parameter name, with its
			// allowed groups and help text.
			parameterList.stream()
					.filter(parameter -> parameter.isNameSource() || parameter.isNameSource_n())
					.forEach(parameter -> {
						Map<String, List<String>> groupToChannelMap = parameterNameGroupChannelMap.computeIfAbsent(parameter.getName(), s -> new LinkedHashMap<>());
						String group = ChannelFunction.CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.get(parameter.getType());
						// A typed channel parameter offers only the group matched by name ignoring
						// case, or an empty channel list when no such group exists.
						if(group != null){
							// we have a specific channel type
							// let's find the matching group
							List<String> channels = this.allKnownChannels.entrySet().stream()
									.filter(entry -> entry.getKey().equalsIgnoreCase(group))
									.map(
											Map.Entry::getValue).findFirst()
									.orElse(Collections.emptyList());
							groupToChannelMap.put(group, channels);
						}
						else {
							// not specific type - so all valid
							groupToChannelMap.putAll(this.allKnownChannels);
						}
						parameterNameHelpMap.put(parameter.getName(), parameter.getDescription());
					});
			sourceChannelFixedListEditor = new SourceChannelFixedListEditor(parameterNameGroupChannelMap, parameterNameHelpMap, groupChannelHeaderData);
			controller.sourcesContainer.getChildren().add(sourceChannelFixedListEditor.getNode());
		}
		if (commandEditor == null) {
			commandEditor = new CommandEditor(this);
		}
		// The command editor node is added only once, since this update runs on every function
		// change.
		if (controller.commandContainer.getChildren().isEmpty()) {
			controller.commandContainer.getChildren().add(commandEditor.getNode());
		}
	}

	/**
	 * Holds the outcome of the dialog; equality and hashing cover all four fields, and the
	 * parameter list is stored as passed, without a copy.
	 */
	public static class DialogResult
	{
		private final String outputChannelGroup;
		private final String outputChannelName;
		private final String functionName;
		private final List<String> parameterValues;

		/**
		 * Private, so only the enclosing dialog creates results.
		 */
		private DialogResult(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues)
		{
			this.outputChannelGroup = outputChannelGroup;
			this.outputChannelName = outputChannelName;
			this.functionName = functionName;
			this.parameterValues = parameterValues;
		}

		public String getOutputChannelGroup()
		{
			return outputChannelGroup;
		}

		public String getOutputChannelName()
		{
			return outputChannelName;
		}

		public String getFunctionName()
		{
			return functionName;
		}

		public List<String> getParameterValues(){  return parameterValues;}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DialogResult that = (DialogResult) o;
			return Objects.equals(outputChannelGroup, that.outputChannelGroup) &&
					Objects.equals(outputChannelName, that.outputChannelName) &&
					Objects.equals(functionName, that.functionName) &&
					Objects.equals(parameterValues, that.parameterValues);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(outputChannelGroup, outputChannelName, functionName, parameterValues);
		}

		@Override
		public String toString()
		{
			return "DialogResult{" +
					"outputChannelGroup='" + outputChannelGroup + '\'' +
					", outputChannelName='" + outputChannelName + '\'' +
					", functionName='" + functionName + '\'' +
					", parameterValues=" + parameterValues +
					'}';
		}
	}



}
