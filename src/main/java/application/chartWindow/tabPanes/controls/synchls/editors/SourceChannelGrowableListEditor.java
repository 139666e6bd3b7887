/*
 * Edits a single parameter as a variable-length list of SourceChannelEditor rows. The list starts
 * with minimumChannelCount blank rows, and an add button appends more. Each row has its own remove
 * button, enabled only while the row count exceeds the minimum. The editors list, the
 * remove-button list and the container's children are kept in the same order, and row indices are
 * renumbered after any removal. Parsing a parameter string rebuilds every row from its channels
 * and pads to the minimum with blank rows, flagging an error when padding is needed.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;
import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import utils.javafx.InfoCircle;

public class SourceChannelGrowableListEditor
   {

   private static final Logger LOGGER = Logger.getLogger (SourceChannelGrowableListEditor.class.getName ());

   private final int minimumChannelCount;
   private final Map<String, List<String>> groupChannelMap;
   private final Map<GrpCh, ChannelPreviewData> groupChannelHeaderData;
   private final String helpText;

   /**
    * Parallel lists: createEditorRow appends to both, removeRow removes from both, and clearAll
    * empties both, so their positions always match the visible rows.
    */
   private final List<SourceChannelEditor> editors = new ArrayList<> ();
   private final List<Button> removeButtons = new ArrayList<> ();

   private AnchorPane pane = null;
   private SourceChannelGrowableListEditorController controller;

   private Label parseErrorLabel;

   public SourceChannelGrowableListEditor(final int minimumChannelCount, final Map<String, List<String>> groupChannelMap,
      final String helpText, final Map<GrpCh, ChannelPreviewData> groupChannelHeaderData)
      {
      this.minimumChannelCount = minimumChannelCount;
      this.groupChannelMap = groupChannelMap;
      this.helpText = helpText;
      this.groupChannelHeaderData = groupChannelHeaderData;
      initialise ();
      }

   private void initialise()
      {
      final URL url = this.getClass ().getResource (
         "/application/chartWindow/tabPanes/controls/synchls/editors/SourceChannelGrowableListEditorController.fxml");

      final FXMLLoader fxmlLoader = new FXMLLoader ();
      // The default class loader is set only when none is configured, so an existing one is kept.
      if (FXMLLoader.getDefaultClassLoader () == null)
         {
         FXMLLoader.setDefaultClassLoader (this.getClass ().getClassLoader ());
         }
      fxmlLoader.setLocation (url);
      fxmlLoader.setBuilderFactory (new JavaFXBuilderFactory ());

      try
         {
         pane = fxmlLoader.load (url.openStream ());
         this.controller = fxmlLoader.getController ();
         }
      catch (final IOException e)
         {
         LOGGER.severe ("Failed to load layout for SourceChannelListEditor");
         }

      final HBox helpContainer = controller.helpContainer;
      final InfoCircle helpLabel = new InfoCircle (this.helpText);
      helpContainer.getChildren ().add (helpLabel.createNode ());

      // Initial rows have no value and get indices 0 up to minimumChannelCount minus one.
      for (int i = 0; i < minimumChannelCount; i++)
         {
         createEditorRow ();
         }
      refreshDeleteEnabled ();

      // Each click appends a blank row at the next index, then re-evaluates the remove buttons.
      // With a minimum of 1, the first added row enables both buttons.
      controller.addButton.setOnAction (event -> {
         createEditorRow ();
         refreshDeleteEnabled ();
      });

      // One label instance is reused; callers check contains before adding it, because the scene
      // graph rejects a duplicate child.
      parseErrorLabel = new Label ("The previous sources value cannot be parsed or contained too few channels");
      parseErrorLabel.getStyleClass ().add ("validationErrorLabel");
      }

   private void createEditorRow()
      {
      // The new row's index equals the current count, so three rows give index 3.
      final int rowIndex = editors.size ();
      createEditorRow (rowIndex, null);
      }

   private void createEditorRow(final int rowIndex, final String currentValue)
      {
      final SourceChannelEditor editor = new SourceChannelEditor (rowIndex, groupChannelMap, groupChannelHeaderData);
      // A null value leaves the editor blank.
      if (null != currentValue)
         {
         editor.setCurrentValue (currentValue);
         }

      final Button removeButton = new Button ("-");
      removeButton.setId ("removeRow");
      final AnchorPane row = new AnchorPane (editor.getNode (), removeButton);
      AnchorPane.setTopAnchor (removeButton, 10.0);
      AnchorPane.setRightAnchor (removeButton, 10.0);

      // The handler captures this row's own nodes, so removal finds them by identity wherever the
      // row has moved to.
      removeButton.setOnAction (event -> removeRow (row, editor, removeButton));

      editors.add (editor);
      removeButtons.add (removeButton);

      this.controller.editorContainer.getChildren ().add (row);

      VBox.setMargin (row, Insets.EMPTY);
      }

   private void removeRow(final Node row, final SourceChannelEditor editor, final Button removeButton)
      {
      this.controller.editorContainer.getChildren ().remove (row);
      editors.remove (editor);
      removeButtons.remove (removeButton);

      // Renumbering keeps indices contiguous: removing row 1 of rows 0, 1, 2 turns old row 2 into
      // row 1.
      for (int i = 0; i < editors.size (); i++)
         {
         final SourceChannelEditor sourceChannelEditor = editors.get (i);
         sourceChannelEditor.setRowIndex (i);
         }
      refreshDeleteEnabled ();
      }

   private void clearAll()
      {
      // This only empties rows; callers are responsible for the error label and the remove-button
      // state afterwards.
      this.controller.editorContainer.getChildren ().clear ();
      editors.clear ();
      removeButtons.clear ();
      }

   private void refreshDeleteEnabled()
      {
      // With a minimum of 2, two rows leave both buttons disabled and a third enables all three.
      final boolean disabled = removeButtons.size () <= minimumChannelCount;
      removeButtons.forEach (button -> button.setDisable (disabled));
      }

   public void setCurrentValues(final String parameterListString)
      {
      final Matcher listMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_LIST_PATTERN.matcher (parameterListString);
      if (listMatcher.matches ())
         {
         // On a match, any earlier error is cleared first. The list setter re-adds it only when
         // the string yields fewer channels than the minimum.
         controller.inputErrorContainer.getChildren ().remove (parseErrorLabel);
         final List<String> channelStrings = new ArrayList<> ();
         final Matcher channelMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher (parameterListString);
         while (channelMatcher.find ())
            {
            final String parameter = channelMatcher.group ("wholeParameter");
            channelStrings.add (parameter);
            }
         setCurrentValues (channelStrings);
         }
      else if (!controller.inputErrorContainer.getChildren ().contains (parseErrorLabel))
         {
         controller.inputErrorContainer.getChildren ().add (parseErrorLabel);
         }

      }

   public void setCurrentValues(final List<String> parameterValues)
      {
      // Replaces all rows rather than updating them, so the row count follows the number of
      // values.
      clearAll ();
      for (int i = 0; i < parameterValues.size (); i++)
         {
         createEditorRow (i, parameterValues.get (i));
         }
      // Example: minimum 2 with values ["x"] gives row 0 holding x, a blank row 1, and the error
      // label. This method only ever adds the label; the string overload is what removes it.
      if (parameterValues.size () < minimumChannelCount)
         {
         final int extras = minimumChannelCount - parameterValues.size ();
         for (int i = 0; i < extras; i++)
            {
            createEditorRow ();
            }
         if(!controller.inputErrorContainer.getChildren ().contains (parseErrorLabel))
            {
            controller.inputErrorContainer.getChildren ().add (parseErrorLabel);
            }
         }
      refreshDeleteEnabled ();
      }

   public String getCompleteOutputValue()
      {
      // Example: outputs "a" and "b" give "a,b"; with no rows the result is an empty string.
      return String.join (",", getOutputValues ());
      }

   public List<String> getOutputValues()
      {
      return getOutputValues (false);
      }

   public List<String> getOutputValues(final boolean abbreviate)
      {
      // Output follows visible row order, and abbreviate is passed to each editor.
      return editors.stream ().map (e -> e.getOutputValue (abbreviate)).collect (Collectors.toList ());
      }

   public Node getNode()
      {
      return pane;
      }

   public void doValidate()
      {
      editors.forEach (SourceChannelEditor::doValidate);
      }

   public boolean isValid()
      {
      // Combines every row's result with AND; each isValid is evaluated, and no rows count as
      // valid.
      return editors.stream ().map (SourceChannelEditor::isValid).reduce ((a, b) -> a && b).orElse (true);
      }
   }
