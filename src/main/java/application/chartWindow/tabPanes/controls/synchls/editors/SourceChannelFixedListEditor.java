/*
 * Builds a JavaFX panel with one SourceChannelEditor row per parameter name, in the iteration
 * order of the supplied parameter map, each row paired with a help icon. A comma-separated
 * parameter string is checked against the ChannelFunctionIF list pattern and split into channel
 * strings. Those strings are handed to the editors by position, and an error label appears when
 * the string fails to parse or its channel count differs from the editor count. Output values are
 * collected per parameter in row order and joined with commas, and validation is delegated to
 * every editor.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;
import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import utils.javafx.InfoCircle;

public class SourceChannelFixedListEditor
   {

   private static final Logger LOGGER = Logger.getLogger (SourceChannelFixedListEditor.class.getName ());

   private final Map<String, Map<String, List<String>>> parameterNameGroupChannelMap;
   private final Map<String, String> parameterNameHelpMap;

   /**
    * Insertion order matters: positional assignment in both string and list setters and the joined
    * output all follow the order rows were created, which is the key order of the parameter map.
    */
   private final Map<String, SourceChannelEditor> editorMap = new LinkedHashMap<> ();

   private final Map<GrpCh, ChannelPreviewData> groupChannelHeaderData;

   private AnchorPane pane = null;
   private SourceChannelFixedListEditorController controller;

   private Label parseErrorLabel;

   public SourceChannelFixedListEditor(final Map<String, Map<String, List<String>>> parameterNameGroupChannelMap,
      final Map<String, String> parameterNameHelpMap, final Map<GrpCh, ChannelPreviewData> groupChannelHeaderData)
      {
      this.parameterNameGroupChannelMap = parameterNameGroupChannelMap;
      this.parameterNameHelpMap = parameterNameHelpMap;
      this.groupChannelHeaderData       = groupChannelHeaderData;
      initialise ();
      }

   private void initialise()
      {
      final URL url = this.getClass ().getResource (
         "/application/chartWindow/tabPanes/controls/synchls/editors/SourceChannelFixedListEditorController.fxml");

      final FXMLLoader fxmlLoader = new FXMLLoader ();
      // The default class loader is set only when none is configured, so a loader already set
      // elsewhere is not replaced.
      if (FXMLLoader.getDefaultClassLoader () == null)
         {
         FXMLLoader.setDefaultClassLoader (this.getClass ().getClassLoader ());
         }
      fxmlLoader.setLocation (url);
      fxmlLoader.setBuilderFactory (new JavaFXBuilderFactory ());

      try
         {
         pane = fxmlLoader.load (url.openStream ());
         // The controller exists only after load, and every later UI step reaches the FXML
         // containers through it.
         this.controller = fxmlLoader.getController ();
         }
      catch (final IOException e)
         {
         LOGGER.severe ("Failed to load layout for SourceChannelListEditor");
         }

      // With a single parameter the title from the FXML is kept; two or more switch it to the
      // plural.
      if (parameterNameGroupChannelMap.size () > 1)
         {
         controller.titleLabel.setText ("Sources");
         }

      // This one label instance is added to and removed from the error container. The contains
      // checks stop it being added twice, which the scene graph would reject as a duplicate child.
      parseErrorLabel = new Label ("The previous source values cannot be parsed or contained too few channels");
      parseErrorLabel.getStyleClass ().add ("validationErrorLabel");

      int chRowIndex = 0;
      for (final String parameterName : parameterNameGroupChannelMap.keySet ())
         {
         // chRowIndex gives rows 0, 1, 2 and so on, in key order.
         createEditorRow (chRowIndex++, parameterName, parameterNameGroupChannelMap.get (parameterName),
            parameterNameHelpMap.get (parameterName));
         }
      }

   private void createEditorRow(final int chRowIndex, final String parameterName,
      final Map<String, List<String>> groupChannelMap, final String helpText)
      {

      final SourceChannelEditor editor = new SourceChannelEditor (chRowIndex, groupChannelMap, groupChannelHeaderData);

      // Keys come from a map, so each parameter name owns exactly one editor.
      this.editorMap.put (parameterName, editor);
      final InfoCircle helpLabel = new InfoCircle (helpText);

      final Node editorNode = editor.getNode ();
      final Node helpLabelNode = helpLabel.createNode ();

      final AnchorPane row = new AnchorPane (editorNode, helpLabelNode);
      // The help icon is pinned to the row's top-right corner, 15 px down and 10 px in from the
      // right.
      AnchorPane.setTopAnchor (helpLabelNode, 15.0);
      AnchorPane.setRightAnchor (helpLabelNode, 10.0);

      this.controller.editorContainer.getChildren ().add (row);

      VBox.setMargin (row, Insets.EMPTY);
      }

   public void setCurrentValues(final String parameterListString)
      {
      final Matcher listMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_LIST_PATTERN.matcher (parameterListString);
      if (listMatcher.matches ())
         {
         // Clearing the label first means a successful parse hides an error left from an earlier
         // call.
         controller.inputErrorContainer.getChildren ().remove (parseErrorLabel);
         final List<String> channelStrings = new ArrayList<> ();
         final Matcher channelMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher (parameterListString);
         while (channelMatcher.find ())
            {
            final String parameter = channelMatcher.group ("wholeParameter");
            channelStrings.add (parameter);
            }

         // Example: three channel strings for two editors shows the error. The first two strings
         // are still applied and the third is dropped.
         if(channelStrings.size () != editorMap.size () && !controller.inputErrorContainer.getChildren ().contains (parseErrorLabel))
            {
            controller.inputErrorContainer.getChildren ().add (parseErrorLabel);
            }

         final List<String> parameterNames = new ArrayList<> (editorMap.keySet ());

         // Pairs the nth editor name with the nth channel string up to the shorter length. With
         // two strings and three editors, the third editor keeps its old value. Names are
         // distinct, so toMap meets no duplicate key.
         final Map<String, String> parameterNameValueMap = IntStream.range (0, Math.min (channelStrings.size (), parameterNames.size ()))
                                                                    .boxed ()
                                                                    .collect (Collectors.toMap (parameterNames::get, channelStrings::get));

         setCurrentValues (parameterNameValueMap);
         }
      else if (!controller.inputErrorContainer.getChildren ().contains (parseErrorLabel))
         {
         controller.inputErrorContainer.getChildren ().add (parseErrorLabel);
         }
      }

   /**
    * Each key must be a parameter name given at construction; values go straight to that
    * parameter's editor.
    */
   public void setCurrentValues(final Map<String, String> parameterNameValueMap)
      {
      for (final Map.Entry<String, String> entry : parameterNameValueMap.entrySet ())
         {
         this.editorMap.get (entry.getKey ()).setCurrentValue (entry.getValue ());
         }
      }

   public void setCurrentValues(final List<String> parameterValues)
      {
      final Iterator<String> i = parameterValues.iterator ();
      // Values are assigned positionally. Extra values are ignored, and editors past the end of
      // the list keep their current value.
      for (final SourceChannelEditor editor : editorMap.values ())
         {
         if(i.hasNext ())
            editor.setCurrentValue (i.next ());
         }
      }

   public String getCompleteOutputValue()
      {
      final Map<String, String> outputValues = getOutputValues ();
      // Example: outputs "a" and "b" give "a,b".
      return String.join (",", outputValues.values ());
      }

   public Map<String, String> getOutputValues()
      {
      return getOutputValues (false);
      }

   public Map<String, String> getOutputValues(final boolean abbreviate)
      {
      final Map<String, String> result = new LinkedHashMap<> ();
      // The abbreviate flag is passed through to each editor unchanged.
      editorMap.forEach ((key, value) -> result.put (key, value.getOutputValue (abbreviate)));
      return result;
      }

   public Node getNode()
      {
      return pane;
      }

   public void doValidate()
      {
      this.editorMap.values ().forEach (SourceChannelEditor::doValidate);
      }

   public boolean isValid()
      {
      // Combines every editor's result with AND. Each isValid is still called because map and
      // reduce do not short-circuit, and an empty editor map counts as valid.
      return editorMap.values ().stream ().map (SourceChannelEditor::isValid).reduce ((a, b) -> a && b).orElse (true);
      }
   }
