package timeline;

import application.ChartWindowController;
import application.Globals;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

import properties.ConfigManager;

/**
 * This is a modal dialog that sets the main chart window to a start and end time typed in one of
 * the formats nS, uS, mS, S or hms.
 */
public class TimelineBetweenTimes {
    // reference to the main chart WindowLocationManager
    private final WindowLocationManager locationManager;

    // reference to format routines
    private final DurationStringFormat durationStringFormat;

    /*
     * ---------------------------------  Time Range Selector window
     */
    private Stage stage; // Stage for time range selection
    private TimelineBetweenTimesController controller = null;
    private final MainChartTimelineContextMenu mainChartTimelineContextMenu;

    public TimelineBetweenTimes(ChartWindowController chartWindowController,
                                MainChartTimelineContextMenu mainChartTimelineContextMenu) {
        this.locationManager = chartWindowController.getMainChartWindowLocationManager();
        this.mainChartTimelineContextMenu = mainChartTimelineContextMenu;
        this.durationStringFormat = new DurationStringFormat(
                ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision()
        );
    }

    public void show() {
        // initialise also calls initialSelection before the listeners are added, so the fields are
        // filled even without a format-change event. The second call below fills them again after
        // the listener exists.
        initialise();
        addListeners();
        initialSelection();
        // This blocks until the stage closes, because the stage is application modal.
        stage.showAndWait();
    }

    public void hide() {
        stage.hide();
    }

    /**
     * Initialise controller. Actions:
     * <p>
     * 1: load TimelineBetweenTimes.fxml to create the window and layout;
     * <p>
     * 2: get the controller bound to the window components (buttons, choice list, text fields).
     * <p>
     * 3: load default values into the components.
     * - Load the combo box with the time format strings
     * - Set selection from the previous selection and the current window location
     */
    private void initialise() {
        // URL of the FXML file top-level anchorPane
        URL url = this.getClass().getResource("TimelineBetweenTimes.fxml");

        // initialise the FXML loader and associate it with our anchor pane
        FXMLLoader fxmlLoader = new FXMLLoader();
        // A class loader is set only when none is present, so one that is already set is kept.
        if (fxmlLoader.getDefaultClassLoader() == null) {
            fxmlLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        // Initialise the stage
        try {
            AnchorPane root = fxmlLoader.load(url.openStream());
            Scene scene = new Scene(root);
            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Time Range Selection");
            stage.setScene(scene);
            stage.initOwner(Globals.primaryStage);
            stage.setResizable(false);
            stage.setOnCloseRequest(event -> hide());
            stage.initModality(Modality.APPLICATION_MODAL);
        } catch (IOException e) {
            e.printStackTrace();
            // If loading fails, stage and controller are left unset, and the calls that follow in
            // show() use them.
            return;
        }

        // Get controller from the fxmlLoader
        controller = fxmlLoader.getController();
        // Set up the time format items.
        // * combo box for unit ns. us, ms, s, hms
        controller.cbTimeFormat.getItems().addAll("nS", "uS", "mS", "S", "hms");

        // - Set selection from previous selection, or nS if this is the first time
        initialSelection();
    }

    /**
     * Add listeners for the time format selection and the OK and Cancel buttons.
     */
    private void addListeners() {
        // Listener to update start and end times and boundary times, when combo box (time format) clicked
        controller.cbTimeFormat.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // choose the new string to use for the text output
            Duration minimumExtent = locationManager.getMinimumExtent();
            Duration maximumExtent = locationManager.getMaximumExtent();

            // Output as minTime and maxTime, based on user format choice.
            String minTimeOutput = durationStringFormat.inputStringFromDuration(minimumExtent, newVal);
            String maxTimeOutput = durationStringFormat.inputStringFromDuration(maximumExtent, newVal);

            // calculate start time string.
            // If have a text box entry in oldVal units, convert to newVal and output
            String startTime = controller.tfStartTime.getText();
            if (startTime != null && !startTime.isEmpty()) {
                // have text in oldVal units, convert to duration
                Duration duration = durationStringFormat.parseDurationFromInputString(startTime, oldVal);
                if (duration != null) {
                    String revisedStartTime = durationStringFormat.inputStringFromDuration(duration, newVal);
                    controller.tfStartTime.setText(revisedStartTime);
                }
            }

            // calculate end time string
            String endTime = controller.tfEndTime.getText();
            if (endTime != null && !endTime.isEmpty()) {
                // have text in oldVal units, convert to duration
                Duration duration = durationStringFormat.parseDurationFromInputString(endTime, oldVal);
                if (duration != null) {
                    String revisedEndTime = durationStringFormat.inputStringFromDuration(duration, newVal);
                    controller.tfEndTime.setText(revisedEndTime);
                }
            }

            controller.labelMinTime.setText(minTimeOutput);
            controller.labelMaxTime.setText(maxTimeOutput);
        });

        controller.btnOK.setOnAction(event -> ok());
        controller.btnCancel.setOnAction(event -> hide());
    }

    /**
     * Initial list selection, selecting the previously used format.
     */
    private void initialSelection() {
        // With no confirmed earlier choice, the dialog falls back to nS.
        if (mainChartTimelineContextMenu.getTimelineBetweenTimesPreviousSelection() == null) {
            controller.cbTimeFormat.getSelectionModel().select("nS");
        } else {
            controller.cbTimeFormat.getSelectionModel().select(
                    mainChartTimelineContextMenu.getTimelineBetweenTimesPreviousSelection());
        }

        // output the current start, end, min and max times
        String selectedFormat = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

        // calculate start and end times
        WindowLocation location = locationManager.getCurrentWindowLocation();
        // The fields always start from the main chart's current window, not from the last values
        // entered.
        String startTimeValue = durationStringFormat.inputStringFromDuration(location.getStartTime(), selectedFormat);
        String endTimeValue   = durationStringFormat.inputStringFromDuration(location.getEndTime(), selectedFormat);

        controller.tfStartTime.setText(startTimeValue);
        controller.tfEndTime.setText(endTimeValue);

        controller.labelMinTime.setText(durationStringFormat.inputStringFromDuration(locationManager.getMinimumExtent(), selectedFormat));
        controller.labelMaxTime.setText(durationStringFormat.inputStringFromDuration(locationManager.getMaximumExtent(), selectedFormat));
    }


    /**
     * OK button pressed.
     * Test the selection options.
     *  - only valid entries applied. If any one is invalid, block with a retry until all are changed and valid.
     *  - start time >= min time
     *  - end time <= max time
     *  - end time > start time
     *
     * If all valid, apply the selection and close this window.
     */
    private void ok() {
        // get selected units
        String selectedFormat = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

        // ensure the entered values are valid
        String startTime = controller.tfStartTime.getText();
        String endTime = controller.tfEndTime.getText();
        startTime = startTime.trim();
        endTime = endTime.trim();

        // ensure starttime validates
        boolean validStartTime = DurationStringFormat.validateUserInput(startTime, selectedFormat);
        if (!validStartTime) {
            controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        } else {
            controller.tfStartTime.setStyle(null);
        }

        // ensure endtime validates
        boolean validEndTime = DurationStringFormat.validateUserInput(endTime, selectedFormat);
        if (!validEndTime) {
            controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        } else {
            controller.tfEndTime.setStyle(null);
        }

        // get the start and end times in as Duration
        Duration startDuration = durationStringFormat.parseDurationFromInputString(startTime, selectedFormat);
        Duration endDuration = durationStringFormat.parseDurationFromInputString(endTime, selectedFormat);

        // create local min and max times to be evaluated
        Duration minimumExtent = locationManager.getMinimumExtent();
        Duration maximumExtent = locationManager.getMaximumExtent();

        // Start time >= minimum extent
        if (startDuration == null || startDuration.compareTo(minimumExtent) < 0) {
            controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        }

        // End time <= maximum extent
        if (endDuration == null || endDuration.compareTo(maximumExtent) > 0) {
            controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        }

        // end time > start time
        if (endDuration.compareTo(startDuration) <= 0) {
            controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        }

        // it is all valid, so clear the red boxes and action the update
        // remove any outline boxes
        controller.tfStartTime.setStyle(null);
        controller.tfEndTime.setStyle(null);

        // set the new start and end times for the main chart window.
        locationManager.setFixedLocation(startDuration, endDuration, VerticalBounds.MAXIMIZED_BOUNDS);
        // The format is saved only after a successful apply, so a cancelled dialog leaves the
        // earlier choice in place.
        mainChartTimelineContextMenu.setTimelineBetweenTimesPreviousSelection(selectedFormat);

        // close the window
        hide();
    }
}
