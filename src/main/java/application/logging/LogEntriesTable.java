package application.logging;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.logging.log4j.Level;

import properties.ConfigManager;

/**
 * Table to display the QPS or QIS log entries.
 */
public class LogEntriesTable {
  protected LogViewerDialog logViewerDialog;
  protected LogEntriesType logEntriesType;

  private TableView<LogEntriesTableRow> table;

  protected Map<String, TableColumn<LogEntriesTableRow, String>> tableColumns;
  protected Map<String, Boolean> tableColumnSelection;

  /**
   * Creates an instance of this class and initialises.
   *
   * @param logViewerDialog Log viewer dialog.
   * @param logEntriesType  Log entries type to be displayed (QPS or QIS).
   */
  public LogEntriesTable(LogViewerDialog logViewerDialog, LogEntriesType logEntriesType) {
    this.logViewerDialog = logViewerDialog;
    this.logEntriesType = logEntriesType;

    buildUI();
    addListeners();
    initialise();
  }

  private void buildUI() {
    table = new TableView<>();
    table.setPlaceholder(new Label(""));

    // Time column
    TableColumn<LogEntriesTableRow, String> timeColumn = new TableColumn<>("Time");
    // Cells read the value through the row's getTime() getter, so renaming that getter or this
    // string silently blanks the column.
    timeColumn.setCellValueFactory(new PropertyValueFactory<>("time"));

    // Delta time column
    TableColumn<LogEntriesTableRow, String> deltaTimeColumn = new TableColumn<>("Delta Time");
    deltaTimeColumn.setCellValueFactory(new PropertyValueFactory<>("deltaTime"));

    // Level column
    // Sets the cell value factory and a custom callback to set the cell's factory.

    TableColumn<LogEntriesTableRow, String> levelColumn = new TableColumn<>("Level");
    levelColumn.setCellValueFactory(new PropertyValueFactory<>("level"));
    LevelColumnCallback levelColumnCallback = new LevelColumnCallback();
    levelColumn.setCellFactory(levelColumnCallback);

    // Event column
    TableColumn<LogEntriesTableRow, String> eventColumn = new TableColumn<>("Event");
    eventColumn.setCellValueFactory(new PropertyValueFactory<>("event"));

    // Detail column.
    // Displays a Detail button when there is detail available.
    TableColumn<LogEntriesTableRow, String> detailColumn = new TableColumn<>("Detail");
    DetailColumnCallback detailColumnCallback = new DetailColumnCallback();
    detailColumn.setCellFactory(detailColumnCallback);

    // Store the columns in case we wish to hide them.
    tableColumns = new HashMap<>();
    tableColumns.put("Time", timeColumn);
    tableColumns.put("Delta Time", deltaTimeColumn);
    tableColumns.put("Level", levelColumn);
    tableColumns.put("Event", eventColumn);
    tableColumns.put("Detail", detailColumn);

    // Create a hash map of which columns are selected for display (all of them).
    tableColumnSelection = new HashMap<>();
    tableColumnSelection.put("Time", true);
    tableColumnSelection.put("Delta Time", true);
    tableColumnSelection.put("Level", true);
    tableColumnSelection.put("Event", true);
    tableColumnSelection.put("Detail", true);

    // Set the column widths.
    timeColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.13));
    deltaTimeColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.10));
    levelColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.10));
    // The five width fractions add up to 1.00, so the columns fill the table width exactly;
    // changing one means rebalancing the others.
    eventColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.57));
    detailColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.10));

    // Add the columns to the table.
    table.getColumns().add(timeColumn);
    table.getColumns().add(deltaTimeColumn);
    table.getColumns().add(levelColumn);
    table.getColumns().add(eventColumn);
    table.getColumns().add(detailColumn);
  }

  private void addListeners() {
  }

  private void initialise() {
  }

  public TableView<LogEntriesTableRow> getTable() {
    return table;
  }

  public LogEntriesType getLogEntriesType() {
    return logEntriesType;
  }

  /**
   * Loads the log entries into the table.
   *
   * @param sessionLines   Log file lines of the session.
   * @param logEntriesType QPS or QIS log entries?
   */
  public void updateLogEntries(List<String> sessionLines, LogEntriesType logEntriesType) {
    // Both branches read the same showTime_mS, so the starting cutoff does not depend on the entry
    // type.
    long lastTableRowTime_mS;
    if (logEntriesType == LogEntriesType.QPS_LOG_ENTRIES) {
      lastTableRowTime_mS = logViewerDialog.logFileMonitor.showTime_mS;
    } else {
      lastTableRowTime_mS = logViewerDialog.logFileMonitor.showTime_mS;
    }

    // If we have rows in the table then find the time of the last row. We will display only
    // entries after this time (to avoid duplicates).
    ObservableList<LogEntriesTableRow> tableRows = table.getItems();
    // When the table already has rows, the last row's time replaces the starting cutoff, so only
    // strictly later entries are appended.
    if (!tableRows.isEmpty()) {
      LogEntriesTableRow tableLastRow = tableRows.getLast();
      lastTableRowTime_mS = tableLastRow.getLogEntry().instant.totalTime_mS();
    }

    // Read the log entries to add to the table and add them.
    Level appLogLevel = ConfigManager.getInstance().getUserConfigManager().getLogLevel();
    // Comparing intLevel values rather than Level instances tests whether the configured level is
    // OFF.
    if (appLogLevel.intLevel() == Level.OFF.intLevel()) {
      // Nothing is added when logging is off.
      return;
    }

    boolean scrollToLast = false;

    // Iterate through the list of log lines.
    LogEntry prevLogEntry = null;
    for (String sessionLine : sessionLines) {
      // Parse the log line and extract the details as a LogEntry instance.
      LogEntry logEntry = new LogEntry();
      boolean parseOK = logEntry.parseLine(sessionLine);
      // Parsing stops at the first line that cannot be parsed, and every line after it is ignored.
      // The return also skips the refresh and the auto scroll below.
      if (!parseOK) {
        // If we can't parse the line then we are probably the console output starting.
        return;
      }

      // Set the pointer to the previous log entry so that we can work out the time since
      // the previous log entry.
      logEntry.prevLogEntry = prevLogEntry;

      // So that we don't display duplicates only include the entry if the time is after the
      // last table entry. This is how we prevent duplication of the entries.
      long logEntryTime_mS = logEntry.instant.totalTime_mS();
      // The comparison is strict, so an entry in the same millisecond as the last row is dropped,
      // even when it is new.
      if (logEntryTime_mS > lastTableRowTime_mS) {

        // Check the level is enabled.
        Level logEntryLevel = logEntry.logLevel();
        int logLevelInt = logEntryLevel.intLevel();

        boolean add = false;
        // In Log4j, a smaller intLevel means more severe. An entry is shown when it is at least as
        // severe as the configured level, or when its level is ALL.
        if (logLevelInt == Level.ALL.intLevel()) {
          // ALL always included.
          add = true;
        } else if (logLevelInt <= appLogLevel.intLevel()) {
          // otherwise include for logging levels that are included.
          add = true;
        }

        if (add) {
          LogEntriesTableRow logEntriesTableRow = new LogEntriesTableRow(logEntry);
          table.getItems().add(logEntriesTableRow);

          scrollToLast = true;

          // A counter of the accumulated number of errors/warnings is kept.
          JavaFXUtilities.runOnFxThread(() -> {
            updateErrorsWarningsCounter(logEntryLevel);
          });
        }
      }

      prevLogEntry = logEntry;
    }

    // If entries were added then refresh the table.
    if (scrollToLast) {
      table.refresh();
    }

    // The scroll runs even when nothing was added, so a newly ticked auto scroll box takes effect
    // on the next update.
    JavaFXUtilities.runOnFxThread(this::autoScroll);
  }

  /**
   * Update the number of accumulated errors/warnings found in the log file.
   *
   * @param logEntryLevel The newly found error/warning level.
   */
  private void updateErrorsWarningsCounter(Level logEntryLevel) {
    // Only FATAL, ERROR and WARN are counted. The label text must hold the count after the first
    // ':'. Example: "Errors/Warnings: 4" becomes "Errors/Warnings: 5".
    if ((logEntryLevel == Level.FATAL) || (logEntryLevel == Level.ERROR) || (logEntryLevel == Level.WARN)) {
      // Find the counter and increment it.
      String text = logViewerDialog.errorsWarningsCounterLabel.getText();
      int commaIndex = text.indexOf(":");
      String number = text.substring(commaIndex + 1).trim();
      int count;
      try {
        count = Integer.parseInt(number);
      } catch (NumberFormatException exception) {
        // Just in case but to avoid corruption of the counter.
        count = -1;
      }
      if (count != -1) {
        count++;
        logViewerDialog.errorsWarningsCounterLabel.setText("Errors/Warnings: " + count);
      }
    }
  }

  private void autoScroll() {
    if (logViewerDialog.autoScrollCheckBox.isSelected()) {
      int numberRows = table.getItems().size();
      // On an empty table this asks to scroll to index -1.
      table.scrollTo(numberRows - 1);
    }
  }

  public void clear() {
    table.getItems().clear();
  }

  /**
   * {@code LevelColumnCallback} is a nested static cell factory callback that creates TableCells
   * for handling and displaying log level information in a table view.
   * It customises the text color of the cell based on the log level.
   */
  static class LevelColumnCallback implements Callback<TableColumn<LogEntriesTableRow, String>, TableCell<LogEntriesTableRow, String>> {
    @Override
    public TableCell<LogEntriesTableRow, String> call(TableColumn<LogEntriesTableRow, String> param) {
      TableCell<LogEntriesTableRow, String> cell = new TableCell<>() {
        @Override
        public void updateItem(String item, boolean empty) {
          super.updateItem(item, empty);

          // The cell's row index is used to read the whole LogEntry, because the cell value holds
          // only the level string.
          if (!isEmpty()) {
            // Get the LogEntry instance from the Table row.
            LogEntriesTableRow logEntriesTableRow = getTableView().getItems().get(getIndex());
            LogEntry logEntry = logEntriesTableRow.getLogEntry();
            Level level = logEntry.getLogLevel();

            // Customize cell appearance based on the log level.
            if (level == Level.ERROR || level == Level.FATAL) {
              // ERROR and FATAL are red, WARN is orange and every other level is black, so a
              // reused cell takes the colour of the level it now shows.
              setTextFill(Color.RED);
            } else if (level == Level.WARN) {
              setTextFill(Color.ORANGE);
            } else {
              setTextFill(Color.BLACK);
            }

            // Set the text of the cell.
            setText(item);
          } else {
            // Blank a reused cell that no longer holds a row.
            setText(null);
          }
        }
      };
      return cell;
    }
  }

  /**
   * Callback for creating a custom table cell.
   * This callback generates a TableCell containing a Button.
   * The Button's visibility is dependent on whether there is a thrown stack trace or a
   * really long message that should be displayed.
   */
  class DetailColumnCallback implements Callback<TableColumn<LogEntriesTableRow, String>, TableCell<LogEntriesTableRow, String>> {
    @Override
    public TableCell<LogEntriesTableRow, String> call(final TableColumn<LogEntriesTableRow, String> param) {
      final TableCell<LogEntriesTableRow, String> cell = new TableCell<>() {
        final Button button = new Button("Detail");
        boolean showDetailButton;
        DetailExceptionDialog.DetailToDisplay detailToDisplay;

        @Override
        public void updateItem(String item, boolean empty) {
          super.updateItem(item, empty);

          // If there is no item then just clear the graphic element and the text.
          // i.e. return a blank.
          if (empty) {
            setGraphic(null);
            setText(null);

          } else {
            // Get the LogEntry instance from the Table row.
            LogEntriesTableRow logEntriesTableRow = getTableView().getItems().get(getIndex());
            LogEntry logEntry = logEntriesTableRow.getLogEntry();

            // Should a detail button be displayed?
            LogEntryThrown logEntryThrown = logEntry.thrown;
            showDetailButton = false;
            button.setStyle(null);
            if (logEntryThrown != null) {
              showDetailButton = true;
              detailToDisplay = DetailExceptionDialog.DetailToDisplay.THROWN;

              // Set the button background to be red.
              button.setStyle("-fx-background-color: #F55940;");
            }

            // If we aren't showing due to a stack trace then check for a really long message.
            if (!showDetailButton) {
              String logEntryMessage = logEntry.message;
              // A message longer than 75 characters gets the Detail button even when nothing was
              // thrown.
              if (logEntryMessage.length() > 75) {
                showDetailButton = true;
                detailToDisplay = DetailExceptionDialog.DetailToDisplay.MESSAGE;
              }
            }

            // Show the button or not? And what should it display.
            button.setVisible(showDetailButton);

            // When the detail button is pressed then display a modal popup that details the
            // exception (including any message) or the message if the message is long.
            button.setOnAction(
                (ActionEvent event) -> {
                  DetailExceptionDialog detailExceptionDialog =
                      new DetailExceptionDialog(logEntriesTableRow, logViewerDialog, detailToDisplay);
                  detailExceptionDialog.show();
                }
            );

            // Set the cell to contain the Button.
            setGraphic(button);
            setText(null);
          }
        }
      };
      return cell;
    }
  }
}
