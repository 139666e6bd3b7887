/*
 * Shows a read-only, wrapping text area holding the command the dialog's current settings would
 * produce, followed by the range of the channels that command depends on. The constructor builds
 * the controls and starts a single-thread scheduler that calls run with no initial delay. run
 * posts refresh to the FX thread. refresh asks the dialog to generate its result, then uses
 * buildCommand for the command text and range for the min and max taken from the dialog's channel
 * header data.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;
import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.utils.pairs.DoubleMinMax;
import com.elsano.qc.utils.pairs.GrpCh;
import com.elsano.qc.utils.pairs.SSPair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * Builds a preview of the "stream create channel" command and refreshes it every 500 ms, scheduled
 * from its own thread onto the FX thread, until shutdown is called.
 */
public class CommandEditor implements Runnable
{
   private static final Logger LOGGER = Logger.getLogger(CommandEditor.class.getName());

   private final SyntheticChannelEditorDialog syntheticChannelEditorDialog;
   /**
    * Created in the constructor; its thread keeps scheduling runs until shutdown is called.
    */
   private final ScheduledExecutorService     executorService;

   private AnchorPane  pane;
   private TextArea    commandTextArea;

   public CommandEditor(SyntheticChannelEditorDialog syntheticChannelEditorDialog)
   {
      this.syntheticChannelEditorDialog = syntheticChannelEditorDialog;
      // The controls must exist before scheduling, because the first run is posted immediately.
      initialise();
      this.executorService = Executors.newSingleThreadScheduledExecutor();
      this.executorService.scheduleAtFixedRate(this,0, 500, TimeUnit.MILLISECONDS);
   }

   private void initialise()
   {
      pane = new AnchorPane();
      VBox vbox = new VBox();
      vbox.setPadding(new Insets(0, 0, 0, 10));

      Label editorLabel = new Label("Command Preview");
      editorLabel.setPadding(new Insets(0, 0, 10, 0));
      editorLabel.getStyleClass().add("sectionTitleLabel");

      commandTextArea = new TextArea();
      commandTextArea.setWrapText(true);
      commandTextArea.setEditable(false);

      ScrollPane scrollPane = new ScrollPane(commandTextArea);
      // Caps the preview at 75 pixels high, so a longer command scrolls instead of growing the
      // layout.
      scrollPane.setMaxHeight(75);
      scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
      scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

      vbox.getChildren().add(editorLabel);
      vbox.getChildren().add(scrollPane);
      pane.getChildren().add(vbox);
   }

   public Node getNode()
   {
      return pane;
   }

   public void refresh()
   {
      // generateResult must succeed before getResult is read; on failure the preview is emptied
      // rather than left showing an earlier command.
      boolean genOK = syntheticChannelEditorDialog.generateResult();

      if(!genOK)
      {
         commandTextArea.clear();
         return;
      }

      SyntheticChannelEditorDialog.DialogResult dialogResult = syntheticChannelEditorDialog.getResult();
      String command = buildCommand(dialogResult);
      // While the text area has focus its text is left alone, so selecting or copying the preview
      // is not disturbed by the periodic refresh.
      if(!commandTextArea.isFocused())
         commandTextArea.setText(command);

      // Add a blank line, then a line showing the calculated range
      // separated by a colon
      if(!commandTextArea.isFocused())
      {
         SSPair range = range(dialogResult);
         // range returns two empty strings when its min and max still hold their starting values;
         // the preview then keeps only the command set above.
         if(!range.getP().isEmpty() && !range.getQ().isEmpty())
         {
            String text = command;
            text += "\n\n";
            text += "Range: [" + range.getP() + " : " + range.getQ() + "]";
            commandTextArea.setText(text);
         }
      }
   }

   /**
    * Example: output channel "speed" in group "calc", function "sum" and parameters ["chan(a,g1)",
    * "2"] give "stream create channel chan(speed,calc) sum(chan(a,g1),2)". With no parameters the
    * result is "sum()". The name comes before the group inside chan(...).
    */
   private String buildCommand(SyntheticChannelEditorDialog.DialogResult dialogResult)
   {
      StringBuilder sb = new StringBuilder();

      sb.append("stream create channel ");

      String outputChannelGroup = dialogResult.getOutputChannelGroup();
      String outputChannelName = dialogResult.getOutputChannelName();
      String functionName = dialogResult.getFunctionName();
      List<String> parameterValues = dialogResult.getParameterValues();

      sb.append("chan");
      sb.append("(");
      sb.append(outputChannelName);
      sb.append(",");
      sb.append(outputChannelGroup);
      sb.append(")");
      sb.append(" ");
      sb.append(functionName);
      sb.append("(");

      for(int i = 0; i < parameterValues.size(); i++)
      {
         sb.append(parameterValues.get(i));
         if(i != (parameterValues.size() - 1))
            sb.append(",");
      }

      sb.append(")");
      return sb.toString();
   }

   private SSPair range(SyntheticChannelEditorDialog.DialogResult dialogResult)
   {
      List<String> parameters = dialogResult.getParameterValues();

      Pattern channelSpecifierPattern = Pattern.compile(
            "(?<wholeParameter>chan" + "\\s*" +
            "\\(" + "(?<channelName>[^),:]+)" +  ","  + "(?<channelGroup>[^,):]+)" + "\\))" +
            "(\\s*,\\s*)?",
            Pattern.CASE_INSENSITIVE);
      List<GrpCh> dependentChs = new ArrayList<>();

      for(String parameter : parameters)
      {
         // Every channel reference in each parameter is collected through the named groups
         // channelGroup and channelName. Both are lowercased, so lookups ignore the case typed by
         // the user. A channel named twice is added twice, which leaves the min and max unchanged.
         Matcher channelMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(parameter);
         while(channelMatcher.find())
         {
            String channelGroup = channelMatcher.group("channelGroup");
            String channelName = channelMatcher.group("channelName");
            GrpCh dependentCh = new GrpCh(channelGroup.toLowerCase(), channelName.toLowerCase());
            dependentChs.add(dependentCh);
         }
      }

      // Starts with min at Double.MAX_VALUE and max at -Double.MAX_VALUE; the check below treats
      // both still holding these values as no header data found.
      DoubleMinMax minMax = new DoubleMinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
      for(GrpCh dependentCh : dependentChs)
      {
         ChannelPreviewData grpChHeaderData = syntheticChannelEditorDialog.groupChannelHeaderData.get(dependentCh);
         if(grpChHeaderData == null)
         {
            // In the case of a dependency on a previous synthetic channel, the
            // group channel name will be abbreviated, but the group channel
            // headers will be using the display group channel name, so lookup
            // again using the display group channel
            String grpDisplay = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(dependentCh.getGroup());
            GrpCh tempGrpCh = new GrpCh(grpDisplay.toLowerCase(), dependentCh.getChannel());
            grpChHeaderData = syntheticChannelEditorDialog.groupChannelHeaderData.get(tempGrpCh);
         }

         if(grpChHeaderData != null)
         {
            String minValue = grpChHeaderData.minValue();
            String maxValue = grpChHeaderData.maxValue();
            // Header min and max are stored as strings and must parse as doubles. A value such as
            // "abc" makes Double.parseDouble throw a NumberFormatException out of refresh.
            double min = Double.parseDouble(minValue);
            double max = Double.parseDouble(maxValue);
            minMax.updateMin(min);
            minMax.updateMax(max);
         }
      }

      SSPair pair;
      if(minMax.getMin() == Double.MAX_VALUE &&
         minMax.getMax() == -Double.MAX_VALUE)
      {
         pair = new SSPair("", "");
      }
      else
      {
         // The cast truncates toward zero, so a min of -12.9 shows as -12 and a max of 1234567.8
         // as 1234567. %,d then groups digits by the default locale, giving "1,234,567" in an
         // English locale.
         long minLong = (long) minMax.getMin();
         long maxLong = (long) minMax.getMax();
         String minLongStr = String.format("%,d", minLong);
         String maxLongStr = String.format("%,d", maxLong);
         pair = new SSPair(minLongStr, maxLongStr);
      }
      return pair;
   }

   @Override public void run()
   {
      // refresh reads and changes the dialog's controls and result, so it runs on the FX thread,
      // and not once shutdown has been called there on OK or Cancel.
      Platform.runLater(() -> {
         if(!executorService.isShutdown())
            refresh();
      });
   }

   public void shutdown()
   {
      // Stops further scheduled runs. A refresh already posted to the FX queue is not removed; the
      // isShutdown check in run makes it do nothing.
      executorService.shutdown();
   }
}
