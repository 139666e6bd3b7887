/*
 * Lets the user pick a function by name and, when that function has sub types, one of them, while
 * a help circle shows the chosen function's help text. The constructor stores three maps keyed by
 * function name and calls initialise. initialise loads the FXML layout, fills the function choice
 * box in sorted order and wires the change listeners. Any change of function or sub type, whether
 * by the user or through setCurrentValue, reaches each registered FunctionChangeListener as a
 * function name and a sub type. The sub type is null when the function has none.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import utils.javafx.InfoCircle;

/**
 * Edit a function and its sub type.
 */
public class FunctionEditor
{
   private static final Logger LOGGER = Logger.getLogger(FunctionEditor.class.getName());

   // Function to sub type mapping
   private final Map<String, List<String>> functionSubtypeMap;
   // Function to sub action mapping
   private final Map<String, List<String>> functionSubActionMap;
   // Function to help text mapping
   private final Map<String, String> helpTextMap;

   private AnchorPane pane = null;

   /**
    * Called in the order they were added, on every notification.
    */
   private final List<FunctionChangeListener> listeners = new ArrayList<>();

   private FunctionEditorController controller;
   private Label          validationErrorLabel;
   private InfoCircle     helpLabel;
   private ChangeListener<String> subTypeChangeListener;

   public FunctionEditor(Map<String, List<String>> functionSubtypeMap,
                         Map<String, List<String>> functionSubActionMap,
                         Map<String, String> helpTextMap)
   {
      this.functionSubtypeMap = functionSubtypeMap;
      this.functionSubActionMap = functionSubActionMap;
      this.helpTextMap = helpTextMap;
      initialise();
   }

   private void initialise()
   {
      URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/" +
                                       "synchls/editors/FunctionEditorController.fxml");
      FXMLLoader fxmlLoader = new FXMLLoader();
      if(fxmlLoader.getDefaultClassLoader() == null)
         fxmlLoader.setDefaultClassLoader(getClass().getClassLoader());
      fxmlLoader.setLocation(url);
      fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
      try
      {
         pane = fxmlLoader.load(url.openStream());
         controller = fxmlLoader.getController();
      }
      catch(IOException e)
      {
         LOGGER.severe("Failed to load layout for FunctionEditor");
      }
      HBox helpContainer= controller.helpContainer;
      // Created with empty text; updateHelpText replaces it with the selected function's entry
      // from helpTextMap.
      helpLabel = new InfoCircle("");
      helpContainer.getChildren().add(helpLabel.createNode());

      validationErrorLabel = new Label("The provided function and parameter set was not recognized");
      validationErrorLabel.setWrapText(true);
      validationErrorLabel.getStyleClass().add("validationErrorLabel");

      // Kept in a field so updateSubtypeContent can detach and reattach the same instance. It
      // reports the function selected at the moment of the change along with the new sub type.
      subTypeChangeListener = (observable, oldValue, newValue) -> {
         String selectedFunction = controller.functionSelector.getValue();
         notifyListeners(selectedFunction, newValue);
      };

      Set<String> functionNames = functionSubtypeMap.keySet();
      ArrayList<String> functionNamesList = new ArrayList<>(functionNames);
      // Only the displayed order is sorted. The initial selection below comes from the map's key
      // set through findAny, so it need not be the first name in the list.
      Collections.sort(functionNamesList);

      controller.functionSelector.getItems().addAll(functionNamesList);
      // This runs before the function value listener is added, so the initial selection notifies
      // no one; with an empty map nothing is selected.
      functionNames.stream().findAny().ifPresent(this::setSelectedFunction);

      // Sub type content is rebuilt first, so the sub type passed on is the first entry of the new
      // function's list, or null for a function without sub types.
      controller.functionSelector.valueProperty().addListener((observable, oldValue, newValue) -> {
         updateSubtypeContent();
         updateHelpText();
         boolean hasSubTypes = !functionSubtypeMap.get(newValue).isEmpty();
         String subType = hasSubTypes ? controller.subTypeSelector.getValue() : null;
         notifyListeners(newValue, subType);
      });
   }

   // Set the currently selected function
   private void setSelectedFunction(String functionName)
   {
      controller.functionSelector.setValue(functionName);
      updateSubtypeContent();
      updateHelpText();
   }

   private void updateSubtypeContent()
   {
      String selectedFunction = controller.functionSelector.getValue();
      List<String> subTypes = functionSubtypeMap.get(selectedFunction);
      // The listener is detached while the items are cleared and the first sub type is set, so
      // rebuilding fires no sub type notification. The function listener sends one combined
      // notification instead.
      controller.subTypeSelector.valueProperty().removeListener(subTypeChangeListener);
      controller.subTypeSelector.getItems().clear();
      if(subTypes.isEmpty())
      {
         // For a function without sub types the listener stays detached and the selector hidden
         // until a function with sub types is chosen.
         controller.subTypeSelector.setVisible(false);
      }
      else
      {
         controller.subTypeSelector.getItems().addAll(subTypes);
         controller.subTypeSelector.setValue(subTypes.getFirst());
         controller.subTypeSelector.valueProperty().addListener(subTypeChangeListener);
         controller.subTypeSelector.setVisible(true);
      }
   }

   public void setCurrentValue(String functionName, String subType)
   {
      // Matching ignores case, and the map's own spelling is used from then on; for example "SUM"
      // is accepted as "sum" when "sum" is a key.
      Optional<String> recognisedFunctionName = functionSubtypeMap.keySet()
                                                                  .stream()
                                                                  .filter(functionName::equalsIgnoreCase)
                                                                  .findAny();
      // Three mismatches are rejected: an unknown function, a sub type given for a function
      // without any, and a missing or unknown sub type for a function that has some. Each shows
      // the error label once and returns before the selection or any listener is touched.
      if(recognisedFunctionName.isEmpty())
      {
         LOGGER.severe("The supplied functionName " + functionName + " and subType " +
                       subType + " could not be matched to a known group and channel");
         if(!controller.inputErrorContainer.getChildren().contains(validationErrorLabel))
            controller.inputErrorContainer.getChildren().add(validationErrorLabel);
         return;
      }

      functionName = recognisedFunctionName.get();

      List<String> subTypes = functionSubtypeMap.get(functionName);
      if(subTypes.isEmpty() && subType != null)
      {
         LOGGER.severe("The supplied functionName " + functionName + " and subType " +
                       subType + " could not be matched to a known group and channel");
         if(!controller.inputErrorContainer.getChildren().contains(validationErrorLabel))
            controller.inputErrorContainer.getChildren().add(validationErrorLabel);
         return;
      }

      // Sub types are also compared ignoring case, but the caller's spelling is what gets set on
      // the selector below.
      if(!subTypes.isEmpty() && (subType == null || subTypes.stream().noneMatch(subType::equalsIgnoreCase)))
      {
         LOGGER.severe("The supplied functionName " + functionName + " and subType " +
                       subType + " could not be matched to a known group and channel");
         if(!controller.inputErrorContainer.getChildren().contains(validationErrorLabel))
            controller.inputErrorContainer.getChildren().add(validationErrorLabel);
         return;
      }

      // Done with the checks
      controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
      // Listeners can hear this change more than once. The function value listener fires if the
      // function changed, the sub type listener fires if the sub type changed, and the explicit
      // call below always fires.
      setSelectedFunction(functionName);
      // For a function without sub types this sets null on the hidden selector.
      controller.subTypeSelector.setValue(subType);
      notifyListeners(functionName, subType);
   }

   public String getOutputValue()
   {
      // Only the function name is returned; the sub type reaches callers through the listeners.
      return controller.functionSelector.getValue();
   }

   public Node getNode()
   {
      return pane;
   }

   private void updateHelpText()
   {
      String selectedFunction = controller.functionSelector.getValue();
      // A function with no entry in helpTextMap passes null to the help circle.
      helpLabel.setTextToDisplay(helpTextMap.get(selectedFunction));
   }

   /**
    * Re-sends the current selection on request. The sub type is derived the same way as in the
    * function listener: the selector's value, or null when the function has none.
    */
   public void notifyListeners()
   {
      String functionName = controller.functionSelector.getValue();
      String subType = !functionSubtypeMap.get(functionName).isEmpty() ? controller.subTypeSelector.getValue() : null;
      notifyListeners(functionName, subType);
   }

   private void notifyListeners(String selectedFunction, String selectedSubType)
   {
      listeners.forEach(listener -> listener.notifyFunctionChange(selectedFunction, selectedSubType));
   }

   public void addFunctionChangeListener(FunctionChangeListener listener)
   {
      listeners.add(listener);
   }

   /**
    * Receives the function name and the selected sub type, or null for a function without sub
    * types.
    */
   public interface FunctionChangeListener
   {
      void notifyFunctionChange(String functionName, String subType);
   }
}
