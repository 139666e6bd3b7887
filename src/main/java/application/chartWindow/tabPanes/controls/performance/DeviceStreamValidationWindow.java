/*
 * Builds a non-modal window for switching device stream validation on and off and showing its
 * results side by side. QIS results are fetched from the device controller as JSON on the left,
 * and QPS results are read from a local DeviceStreamValidationRecords on the right. The checkbox
 * pushes the enabled flag to the controller and hands the records object to the stream source,
 * while controller state updates flow back into the checkbox. Each Refresh button clears its
 * results grid and rebuilds it, sorted by group then channel, with counts, gap statistics between
 * failing indices and the first five failing indices.
 */
package application.chartWindow.tabPanes.controls.performance;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.qpsMain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;

import device.controller.CommonController;
import device.model.CommonDeviceState;

public class DeviceStreamValidationWindow {

   private final Stage stage;
   private final CommonController commonController;
   /**
    * Mirrors the controller's validation-enabled state and is the only control that changes it in
    * this window.
    */
   private final CheckBox enableQisValidationCheckbox = new CheckBox();
   private final GridPane qisResultsPane;
   private final NumberFormat numberFormat;
   /**
    * Filled by the stream source while validation is on; the same instance is kept for the
    * window's lifetime and reset on every toggle.
    */
   private final DeviceStreamValidationRecords qpsValidationRecords;
   private final GridPane qpsResultsPane;


   public DeviceStreamValidationWindow(ChartWindowController chartWindowController) {

      commonController = chartWindowController.getVirtualDevice().getCommonController();

      // Channels whose source equals "calculated", in any letter case, are not tracked. A null
      // source counts as not calculated, so those channels are tracked.
      qpsValidationRecords = new DeviceStreamValidationRecords(channelInfoRecord -> {
         String source = channelInfoRecord.getChannelSource();
         boolean isCalculated = source != null && source.equalsIgnoreCase("calculated");
         return !isCalculated;
      });

      // --------------------------------------------------------------------------------
      // Configure base layout
      // --------------------------------------------------------------------------------

      GridPane pane = new GridPane(10, 10);
      pane.setPadding(new Insets(10));

      // Two equally growing columns: column 0 holds QIS output and column 1 QPS output, while
      // full-width rows span both.
      for (int i = 0; i<2; ++i) {
         ColumnConstraints columnConstraints = new ColumnConstraints();
         columnConstraints.setHgrow(Priority.ALWAYS);
         pane.getColumnConstraints().add(columnConstraints);
      }

      int row = 0;

      // --------------------------------------------------------------------------------
      // Top section - contains the checkbox to enabled/disable
      // --------------------------------------------------------------------------------

      enableQisValidationCheckbox.setOnAction(event -> {
         // The stream source receives the records only while the box is selected and null
         // otherwise. The records are then cleared, so each enable or disable starts from empty
         // counts.
         commonController.setDeviceStreamValidationEnabled(enableQisValidationCheckbox.isSelected());
         DeviceStreamValidationRecords qpsRecords = this.enableQisValidationCheckbox.isSelected() ? this.qpsValidationRecords : null;
         chartWindowController.getStreamSource().setDeviceStreamValidationRecords(qpsRecords);
         qpsValidationRecords.reset();
      });
      // Starts disabled if a stream is already running; the listener below keeps this in step with
      // later start and stop changes, so validation cannot be toggled mid-stream.
      enableQisValidationCheckbox.setDisable(chartWindowController.getIsStreamRunningProperty().get());
      chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, running) -> enableQisValidationCheckbox.setDisable(running));

      pane.add(new HBox(10, new Label("Enable Device Stream Validation"), enableQisValidationCheckbox), 0, row, 2, 1);
      row++;

      // --------------------------------------------------------------------------------
      // Explanations
      // --------------------------------------------------------------------------------

      Label regularValidation = new Label("Data validation checks apply to incoming data on QIS and QPS. Enable validation, then hit stream for a period of time before hitting refresh to see results.");
      regularValidation.setWrapText(true);
      pane.add(regularValidation, 0, row, 2, 1);
      row++;

      Label renderWarning = new Label("Render validation can only be applied while the main chart is zoomed in such that each record covers one or more pixels. Zoom in on already streamed data from when validation was on and hit Refresh QPS to see if the number changes.");
      renderWarning.setWrapText(true);
      pane.add(renderWarning, 0, row, 2, 1);
      row++;

      // --------------------------------------------------------------------------------
      // QIS and QPS Results Section
      // --------------------------------------------------------------------------------

      pane.add(createTitleLabel("QIS Validation Results:"), 0, row);
      pane.add(createTitleLabel("QPS Validation Results:"), 1, row);
      row++;

      Button refreshQisResults = new Button("Refresh QIS");
      refreshQisResults.setOnAction(event -> {
         // A false return shows the failure text at once; otherwise results arrive later through
         // the onProcessQisResults callback.
         boolean success = commonController.getDeviceStreamValidationResults(this::onProcessQisResults);
         if (!success) {
            onRefreshQisResultFail();
         }
      });
      pane.add(refreshQisResults, 0, row);

      Button refreshQpsResults = new Button("Refresh QPS");
      // QPS results need no request: they are read straight from the local records inside the
      // click handler.
      refreshQpsResults.setOnAction(event -> onProcessQpsResults());
      pane.add(refreshQpsResults, 1, row);
      row++;

      qisResultsPane = new GridPane(10, 10);
      // Placeholder that lasts only until the first refresh, since every refresh clears the grid's
      // children.
      qisResultsPane.addRow(0, new Label("No results to display - hit refresh to retrieve results"));
      pane.add(qisResultsPane, 0, row);

      qpsResultsPane = new GridPane(10, 10);
      qpsResultsPane.addRow(0, new Label("No results to display - hit refresh to retrieve results"));
      pane.add(qpsResultsPane, 1, row);
      //noinspection UnusedAssignment
      row++;

      // --------------------------------------------------------------------------------
      // Configure window / scene
      // --------------------------------------------------------------------------------

      ScrollPane scrollPane = new ScrollPane(pane);
      scrollPane.setFitToWidth(true);

      Scene scene = new Scene(scrollPane);
      scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
      scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
      scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

      stage = new Stage();
      stage.getIcons().addAll(Globals.applicationIcons);
      stage.setTitle("Device Stream Validation");
      stage.setScene(scene);
      // Owned by the primary stage but non-modal, so the main window stays usable while this one
      // is open.
      stage.initOwner(Globals.primaryStage);
      stage.initModality(Modality.NONE);
      stage.setResizable(true);
      stage.setWidth(1000);
      stage.setHeight(750);
      stage.setOnCloseRequest(event -> stage.close());

      // Registering the listener and then calling it once with the current state makes the
      // checkbox correct before any update arrives.
      commonController.addStateListener(this::onStateUpdate);
      onStateUpdate(commonController.getCommonDeviceState());

      // Formats counts, gaps and indices with locale grouping and at most three decimals; for
      // example, a mean gap of 12.34567 shows as 12.346. Only the refresh paths read it, and they
      // run after construction.
      numberFormat = DecimalFormat.getNumberInstance();
      numberFormat.setMaximumFractionDigits(3);
   }


   public void show() {
      stage.show();
   }


   public void onShutdown() {
      stage.close();
   }


   private void onStateUpdate(CommonDeviceState state) {
      // The checkbox change goes through runOnFxThread so it happens on the FX thread whatever
      // thread sends the state. Setting the selection in code does not fire the checkbox's action
      // handler, so the stream source and records are left as they are.
      JavaFXUtilities.runOnFxThread(() -> {
         boolean enabled = state.isDeviceStreamValidationEnabled();
         enableQisValidationCheckbox.setSelected(enabled);
      });
   }


   private void onRefreshQisResultFail() {

      // Replaces any earlier results or placeholder with a single failure message.
      JavaFXUtilities.runOnFxThread(() -> {

         qisResultsPane.getChildren().clear();
         qisResultsPane.addRow(0, new Label("Failed to retrieve QIS validation results"));
      });
   }


   /**
    * Expects an object whose "validationResults" array holds one object per channel with group,
    * channel, valuesProcessedCount, errorCount, tooManyErrors and validationFailedIndices; a
    * missing per-channel field makes the Gson getters throw.
    */
   private void onProcessQisResults(JsonElement jsonContainerElement) {

      JavaFXUtilities.runOnFxThread(() -> {

         qisResultsPane.getChildren().clear();

         int row = 0;

         // A missing array and an empty array both show the same message.
         if (!jsonContainerElement.getAsJsonObject().has("validationResults")) {
            qisResultsPane.addRow(row, new Label("No results to display"));
            return;
         }

         JsonArray array = jsonContainerElement.getAsJsonObject().get("validationResults").getAsJsonArray();

         if (array.isEmpty()) {
            qisResultsPane.addRow(row, new Label("No results to display"));
            return;
         }

         // Sorted by group, then by channel within a group, using String.compareTo, so ordering is
         // case-sensitive and uppercase letters sort before lowercase.
         List<JsonElement> sortedResults = array.asList().stream().sorted((e1, e2) -> {

            String group1 = e1.getAsJsonObject().get("group").getAsString();
            String channel1 = e1.getAsJsonObject().get("channel").getAsString();

            String group2 = e2.getAsJsonObject().get("group").getAsString();
            String channel2 = e2.getAsJsonObject().get("channel").getAsString();

            int groupComparison = group1.compareTo(group2);
            if (groupComparison != 0) {return groupComparison;}
            return channel1.compareTo(channel2);

         }).toList();

         for (JsonElement jsonElement : sortedResults) {

            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String group = jsonObject.get("group").getAsString();
            String channel = jsonObject.get("channel").getAsString();
            long valuesProcessedCount = jsonObject.get("valuesProcessedCount").getAsLong();
            long validationErrorCount = jsonObject.get("errorCount").getAsLong();
            boolean tooManyErrors = jsonObject.get("tooManyErrors").getAsBoolean();

            List<Long> validationFailedIndices = jsonObject.get("validationFailedIndices").getAsJsonArray().asList().stream().map(JsonElement::getAsLong).toList();

            String title = group + " / " + channel;
            qisResultsPane.add(createTitleLabel(title), 0, row, 2, 1);
            row++;

            qisResultsPane.addRow(row, new Label("Values Processed:"), new Label(numberFormat.format(valuesProcessedCount)));
            row++;
            qisResultsPane.addRow(row, new Label("Validation Errors:"), new Label(numberFormat.format(validationErrorCount)));
            row++;

            if (tooManyErrors) {
               qisResultsPane.add(new Label("Too many errors - only first 100 error indices have been used for stats"), 0, row, 2, 1);
               row++;
            }

            // Gaps need at least two indices. Each gap is the difference between neighbouring
            // indices: for example, indices 10, 15 and 30 give gaps 5 and 15, so min is 5, max is
            // 15 and mean is 20 / 2 = 10.
            if (validationFailedIndices.size() > 1) {

               // minGap starts at Long.MAX_VALUE and maxGap at 0 so the first gap replaces them;
               // gaps follow list order, and the list is not sorted first.
               long minGap = Long.MAX_VALUE;
               long maxGap = 0L;
               long totalGap = 0L;

               for (int i = 1; i<validationFailedIndices.size(); ++i) {

                  long gap = validationFailedIndices.get(i) - validationFailedIndices.get(i - 1);
                  if (gap < minGap) {
                     minGap = gap;
                  }
                  if (gap > maxGap) {
                     maxGap = gap;
                  }
                  totalGap += gap;
               }

               double meanGap = (double) totalGap / (double) (validationFailedIndices.size() - 1);
               qisResultsPane.addRow(row, new Label("Mean Gap:"), new Label(numberFormat.format(meanGap)));
               row++;
               qisResultsPane.addRow(row, new Label("Min Gap:"), new Label(numberFormat.format(minGap)));
               row++;
               qisResultsPane.addRow(row, new Label("Max Gap:"), new Label(numberFormat.format(maxGap)));
               row++;
            }

            // Shows at most five indices and appends " ..." when there are more; for example,
            // seven indices show the first five followed by "...".
            if (!validationFailedIndices.isEmpty()) {

               List<String> indicesToDisplay = validationFailedIndices.stream().limit(5).map(numberFormat::format).toList();
               String summaryString = String.join(", ", indicesToDisplay);
               if (validationFailedIndices.size() > 5) {
                  summaryString += " ...";
               }

               qisResultsPane.addRow(row, new Label("Failed Indices:"), new Label(summaryString));
               row++;
            }
         }
      });
   }


   /**
    * Unlike the QIS path, this runs directly without runOnFxThread, since its only caller is the
    * button handler. The layout matches the QIS grid plus a Render Errors row.
    */
   private void onProcessQpsResults() {

      qpsResultsPane.getChildren().clear();

      List<DeviceStreamValidationRecords.ValidationResult> results = qpsValidationRecords.getValidationResults();

      if (results.isEmpty()) {
         qpsResultsPane.addRow(0, new Label("No results to display"));
         return;
      }

      int row = 0;

      // Same group-then-channel ordering as the QIS side.
      List<DeviceStreamValidationRecords.ValidationResult> sortedResults = results.stream().sorted((r1, r2) -> {

         String group1 = r1.group();
         String channel1 = r1.channel();

         String group2 = r2.group();
         String channel2 = r2.channel();

         int groupComparison = group1.compareTo(group2);
         if (groupComparison != 0) {return groupComparison;}
         return channel1.compareTo(channel2);

      }).toList();

      for (DeviceStreamValidationRecords.ValidationResult result : sortedResults) {

         String title = result.group() + " / " + result.channel();
         qpsResultsPane.add(createTitleLabel(title), 0, row, 2, 1);
         row++;

         qpsResultsPane.addRow(row, new Label("Values Processed:"), new Label(numberFormat.format(result.valuesProcessedCount())));
         row++;
         qpsResultsPane.addRow(row, new Label("Validation Errors:"), new Label(numberFormat.format(result.errorCount())));
         row++;

         // Set by DeviceStreamValidationRecords once a channel's stored indices reach 100, so the
         // gap stats and index list below use only the first 100 while the error count covers them
         // all.
         if (result.tooManyErrors()) {
            qpsResultsPane.add(new Label("Too many errors - only first 100 error indices have been used for stats"), 0, row, 2, 1);
            row++;
         }

         // Render error counts appear only on the QPS side.
         qpsResultsPane.addRow(row, new Label("Render Errors:"), new Label(numberFormat.format(result.renderErrorCount())));
         row++;

         List<Long> validationFailedIndices = result.validationFailedIndices();

         // Same gap calculation as the QIS side, over the stored indices, of which there are at
         // most 100.
         if (validationFailedIndices.size() > 1) {

            long minGap = Long.MAX_VALUE;
            long maxGap = 0L;
            long totalGap = 0L;

            for (int i = 1; i<validationFailedIndices.size(); ++i) {

               long gap = validationFailedIndices.get(i) - validationFailedIndices.get(i - 1);
               if (gap < minGap) {
                  minGap = gap;
               }
               if (gap > maxGap) {
                  maxGap = gap;
               }
               totalGap += gap;
            }

            double meanGap = (double) totalGap / (double) (validationFailedIndices.size() - 1);
            qpsResultsPane.addRow(row, new Label("Mean Gap:"), new Label(numberFormat.format(meanGap)));
            row++;
            qpsResultsPane.addRow(row, new Label("Min Gap:"), new Label(numberFormat.format(minGap)));
            row++;
            qpsResultsPane.addRow(row, new Label("Max Gap:"), new Label(numberFormat.format(maxGap)));
            row++;
         }

         if (!validationFailedIndices.isEmpty()) {

            List<String> indicesToDisplay = validationFailedIndices.stream().limit(5).map(numberFormat::format).toList();
            String summaryString = String.join(", ", indicesToDisplay);
            if (validationFailedIndices.size() > 5) {
               summaryString += " ...";
            }

            qpsResultsPane.addRow(row, new Label("Failed Indices:"), new Label(summaryString));
            row++;
         }
      }
   }


   /**
    * Bold, wrapping label used for section headings and for the per-channel "group / channel"
    * titles.
    */
   private Label createTitleLabel(String text) {
      Label label = new Label(text);
      label.setStyle("-fx-font-weight : bold;");
      label.setWrapText(true);
      return label;
   }
}
