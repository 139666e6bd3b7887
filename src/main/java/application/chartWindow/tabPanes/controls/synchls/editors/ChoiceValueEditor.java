/*
 * Shows a named choice box with a help circle, loaded from an FXML layout, and reports the
 * selected choice as a parameter value. Both constructors store their arguments and then call
 * initialise, which loads the layout, fills the choice box and selects the default.
 * setCurrentValue maps an incoming value to a display choice through the DisplayValueProvider.
 * doValidate sets the valid flag that isValid and getOutputValue read. Both methods show or hide
 * one shared error label in the controller's error container.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import utils.javafx.InfoCircle;

public class ChoiceValueEditor implements ValueEditor
{
   private static final Logger LOGGER = Logger.getLogger(ChoiceValueEditor.class.getName());

   private final String                valueName;
   private final String                defaultValue;
   private final DisplayValueProvider displayValueProvider;
   private final List<String>          displayChoices;
   private final String                helpText;

   private AnchorPane pane = null;

   private ChoiceValueEditorController controller;
   private Label                       validationErrorLabel;

   /**
    * Starts true, so getOutputValue returns the selection until a doValidate call finds the choice
    * box empty or unset.
    */
   private boolean valid = true;

   public ChoiceValueEditor(String valueName,
                            ChoiceProvider choiceProvider,
                            String defaultValue,
                            DisplayValueProvider displayValueProvider,
                            String helpText)
   {
      this.valueName = valueName;
      this.defaultValue = defaultValue;
      this.displayValueProvider = displayValueProvider;
      // The provider is asked for its choices once, here; initialise then copies them into the
      // choice box items.
      this.displayChoices = choiceProvider.getDisplayChoices();
      this.helpText = helpText;
      initialise();
   }

   public ChoiceValueEditor(String valueName,
                            List<String> displayChoices,
                            String defaultValue,
                            DisplayValueProvider displayValueProvider,
                            String helpText)
   {
      this.valueName = valueName;
      this.defaultValue = defaultValue;
      this.displayValueProvider = displayValueProvider;
      this.displayChoices = displayChoices;
      this.helpText = helpText;
      initialise();
   }

   private void initialise()
   {
      URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors" +
                                       "/ChoiceValueEditorController.fxml");
      FXMLLoader fxmlLoader = new FXMLLoader();
      // Falls back to this class's loader only when FXMLLoader reports no default class loader.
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
         LOGGER.severe("Failed to load layout for ChoiceValueEditor");
      }
      controller.parameterNameLabel.setText(valueName);

      HBox helpContainer = controller.helpContainer;
      InfoCircle helpLabel = new InfoCircle(helpText);
      helpContainer.getChildren().add(helpLabel.createNode());

      controller.valueInput.getItems().addAll(displayChoices);
      // A null default leaves nothing selected, which doValidate then reports as an empty value.
      controller.valueInput.setValue(defaultValue);

      // One label instance is reused for every error message; the contains checks below keep it
      // from being added to the container twice.
      validationErrorLabel = new Label("");
      validationErrorLabel.setWrapText(true);
      validationErrorLabel.getStyleClass().add("validationErrorLabel");
   }

   @Override public Node getNode()
   {
      return pane;
   }

   @Override public void setCurrentValue(String value)
   {
      // Example: if the provider maps "2" to "Two", "Two" is selected and the error label is
      // cleared. If it returns empty for "x", the default is selected and the label reads "Value x
      // could not be matched to a valid selection". Neither branch changes the valid flag.
      Optional<String> displayValue = displayValueProvider.getDisplayValue(value);
      if(displayValue.isPresent())
      {
         controller.valueInput.setValue(displayValue.get());
         // Only the label changes are handed to JavaFXUtilities.runOnFxThread; the choice box
         // value is set on the calling thread.
         JavaFXUtilities.runOnFxThread(() -> {
            validationErrorLabel.setText("");
            controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
         });
      }
      else
      {
         controller.valueInput.setValue(defaultValue);
         JavaFXUtilities.runOnFxThread(() -> {
            validationErrorLabel.setText("Value " + value + " could not be matched to a valid selection");
            if(!controller.inputErrorContainer.getChildren().contains(validationErrorLabel))
               controller.inputErrorContainer.getChildren().add(validationErrorLabel);
         });
      }
   }

   @Override public String getOutputValue()
   {
      // The value is trimmed, so " a " is returned as "a"; after a failed validation the result is
      // null.
      return valid ? controller.valueInput.getValue().trim() : null;
   }

   @Override public boolean isValid()
   {
      return valid;
   }

   @Override public void doValidate()
   {
      // Valid needs a non-empty item list and a selected value that is not the empty string.
      valid = !controller.valueInput.getItems().isEmpty() &&
              controller.valueInput.getValue() != null &&
              !controller.valueInput.getValue().isEmpty();
      if(valid)
      {
         JavaFXUtilities.runOnFxThread(() -> {
            validationErrorLabel.setText("");
            controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
         });
      }
      else
      {
         JavaFXUtilities.runOnFxThread(() -> {
            validationErrorLabel.setText("Value may not be empty");
            if(!controller.inputErrorContainer.getChildren().contains(validationErrorLabel))
               controller.inputErrorContainer.getChildren().add(validationErrorLabel);
         });
      }
   }

   /**
    * Supplies the choice list for the first constructor and is called once, during construction.
    */
   public interface ChoiceProvider
   {
      List<String> getDisplayChoices();
   }

   /**
    * Maps a stored value to the choice text to select; an empty Optional makes setCurrentValue
    * fall back to the default and show an error.
    */
   public interface DisplayValueProvider
   {
      Optional<String> getDisplayValue(String value);
   }
}
