package application.chartWindow.tabPanes.controls.synchls.editors;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/**
 * The ValueEditorList is used to display lists of value
 * editors.
 *
 * Access is provided to retrieve the values of the
 * items
 */
public class FixedValueListEditor
{
   private static final Logger LOGGER = Logger.getLogger(FixedValueListEditor.class.getName());

   private final Map<String, ValueEditor> valueEditors;

   private AnchorPane pane = null;

   private FixedValueListEditorController controller;
   private Label titleLabel;

   /**
    * Creates a new, empty list of value editors
    */
   public FixedValueListEditor()
   {
      // LinkedHashMap keeps editors in insertion order, which getOutputValues relies on for
      // parameter order.
      this.valueEditors = new LinkedHashMap<>();
      initialize();
   }

   /**
    * ValueEditorList implementation:
    * The list has a title and the list of ValueEditors
    *
    * Title
    *   editorList
    *
    * The title is added to the title box when the first editor is added
    * and removed again when the list is cleared.
    */
   private void initialize()
   {
      URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/" +
                                       "synchls/editors/FixedValueListEditorController.fxml");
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
         LOGGER.severe("Failed to load layout for ValueEditorList");
      }

      titleLabel = new Label("Parameters");
      titleLabel.getStyleClass().add("sectionTitleLabel");
      AnchorPane.setLeftAnchor(titleLabel, 10.0);
      AnchorPane.setTopAnchor(titleLabel, 5.0);
   }

   public void addEditor(String parameterName,
                         ValueEditor editor)
   {
      // The title is added only with the first editor, so it appears once and only when the list
      // has content.
      if(valueEditors.isEmpty())
      {
         titleLabel.setText("Parameters");
         controller.titleContainer.getChildren().add(titleLabel);
      }

      // Adding under an existing name replaces the map entry, but the old node stays in the
      // container beside the new one.
      valueEditors.put(parameterName, editor);
      controller.valueEditorContainer.getChildren().add(editor.getNode());
   }

   public void clear()
   {
      controller.titleContainer.getChildren().remove(titleLabel);
      controller.valueEditorContainer.getChildren().clear();
      valueEditors.clear();
   }

   public void doValidate()
   {
      valueEditors.values().forEach(ValueEditor::doValidate);
   }

   public boolean isValid()
   {
      // An empty list counts as valid, via orElse(true).
      return valueEditors.values().stream().map(ValueEditor::isValid).reduce((a, b) -> a && b).orElse(true);
   }

   public Set<String> getParameterNames()
   {
      // This is the live key set of the map, so it changes when editors are added or cleared.
      return valueEditors.keySet();
   }

   public String getCurrentValue(String parameterName)
   {
      ValueEditor valueEditor = valueEditors.get(parameterName);
      // An unknown name gives a null editor here and a NullPointerException follows.
      return valueEditor.getOutputValue();
   }

   public void setCurrentValue(String parameterName, String parameterValue)
   {
      valueEditors.get(parameterName).setCurrentValue(parameterValue);
   }

   /**
    * Return a list of output command values in their output order, ignoring empty values
    * @return the list of not-empty output values
    */
   public List<String> getOutputValues()
   {
      // NOTE: Requires LinkedHashMap for values() to be ordered
      return valueEditors.values()
                         .stream()
                         .map(ValueEditor::getOutputValue)
                         .filter(s -> !s.isEmpty())
                         .collect(Collectors.toList());
   }

   public Node getNode()
   {
      return pane;
   }
}
