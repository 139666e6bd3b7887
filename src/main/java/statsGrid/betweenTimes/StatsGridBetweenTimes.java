/*
 * Opens a dialog where the user enters a start and end time in one of five units (nS, uS, mS, S or
 * hms) and adds that range to the stats grid as a user time-range row. show() loads the FXML
 * window, fills the unit choices, derives the recording's minimum and maximum times in every unit
 * from the timeline's full record range and the first source's sample period, and then wires the
 * handlers. On Add, the input is parsed to nanoseconds and checked against the cached limits. It
 * is then mapped to record numbers, rejected if its times or label repeat a row already added, and
 * otherwise handed to the stats grid controller as a region cell. While a stream runs, a timer
 * recomputes the limits so they follow the growing record range.
 */
package statsGrid.betweenTimes;

import chart2d.FXChart2d;

import statsGrid.CellDataBase;
import statsGrid.RegionCellData;
import statsGrid.StatsGridContextMenu;
import statsGrid.StatsGridController;

import annotations.AnnotationTypes;

import application.ChartWindowController;
import application.Globals;

import com.elsano.qc.utils.TimeUnit;

import dataSource.SourceDetails;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.ConfigManager;

import utils.TimeFormatRecord;
import utils.TimeFormatRecordOptions;
import utils.javafx.QAnimationTimer;
import utils.pairs.StringPair;

public class StatsGridBetweenTimes {

	private final ChartWindowController chartWindowController;
	private final FXChart2d timeline2dCanvas;
	private final StatsGridController statsGridController;
	private final StatsGridContextMenu statsGridContextMenu;

	private Stage stage;
	private StatsGridBetweenTimesController controller;
	/**
	 * Start and end record numbers of the full record range multiplied by the sample period;
	 * refreshed by each initialiseMinMaxTimes call and used by add() as inclusive limits.
	 */
	private long	minTime_nS;
	private long	maxTime_nS;
	/**
	 * Ranges accepted by add(); this class only appends to it, so its size gives the next row id
	 * and the number in the default label, and it is scanned for duplicate times and labels.
	 */
	private final List<BetweenTimesRow> betweenTimesRows;
	/**
	 * Keyed by the exact unit strings put in cbTimeFormat, each holding the formatted min and max
	 * for that unit; cleared and rebuilt on every initialiseMinMaxTimes call.
	 */
	private final Map<String, StringPair> initialMinMaxTimes;

	private QAnimationTimer streamingDisplayUpdateTimer;

	public StatsGridBetweenTimes (ChartWindowController chartWindowController,
																StatsGridController statsGridController,
																StatsGridContextMenu statsGridContextMenu) {
		this.chartWindowController = chartWindowController;
		this.timeline2dCanvas = this.chartWindowController.getTimelineCanvas();
		this.statsGridController = statsGridController;
		this.statsGridContextMenu = statsGridContextMenu;
		this.betweenTimesRows = new ArrayList<>();
		this.initialMinMaxTimes = new HashMap<>();
	}

	/**
	 * initialise() must run first because it creates the stage and the controller that
	 * addListeners() and initialSelection() use. initialSelection() runs once inside initialise(),
	 * before any handler exists, and again here after addListeners(), so only this second call's
	 * fireEvent reaches the cbTimeFormat handler. Each call builds a new Stage from the FXML.
	 */
	public void show() {
		initialise();
		addListeners();
		initialSelection();
		stage.show();
	}

	public void hide() {
		stage.hide();
	}

	private void initialise () {

		URL url = getClass().getResource("StatsGridBetweenTimes.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		// A default class loader is set only when none is set, so the loader can resolve the
		// FXML's controller class with this class's loader.
		if (FXMLLoader.getDefaultClassLoader () == null) {
			FXMLLoader.setDefaultClassLoader (this.getClass ().getClassLoader ());
		}
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try {
			AnchorPane root = fxmlLoader.load();
			Scene scene = new Scene(root);
			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Statistics Range Selection");
			stage.setScene(scene);
			stage.initOwner(Globals.primaryStage);
			stage.setResizable(false);
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

				@Override
				public void handle(WindowEvent event) {
					hide();
				}
			});
		} catch (IOException exception) {
			exception.printStackTrace();
			// Returning here skips fetching the controller and all the setup that follows.
			return;
		}
		controller = fxmlLoader.getController();
		// These strings are the keys matched by initialMinMaxTimes, add(), recNosToTimes() and
		// timesToRecNos(), so any change must be made in all of them.
		controller.cbTimeFormat.getItems().addAll("nS"
																							 , "uS"
																							 , "mS"
																							 , "S"
																							 , "hms"
																							 );

		initialSelection();
		// Passing true fills both text fields with the full range in nS; later calls pass false so
		// typed values are kept.
		initialiseMinMaxTimes("nS", true);
		initialiseText();

		initialiseTimer();

		ReadOnlyBooleanProperty isStreamRunningProperty = this.chartWindowController.getIsStreamRunningProperty();
		isStreamRunningProperty.addListener((obs, oldV, newV) -> this.onStreamRunningChange(newV));
		// The listener fires only on changes, so a stream already running when the dialog opens
		// has to start the timer here.
		if (isStreamRunningProperty.get()) {
			this.streamingDisplayUpdateTimer.start();
		}
	}

	private void addListeners () {
		// The limits are first rebuilt in the new unit. If both fields still equal some unit's
		// full-range pair, the user has not edited them, so they are replaced with the full range
		// in the new unit. Edited values are left as typed, in the old unit. For example, with a
		// precision of 3, "0" and "5000000" in nS become "0.000" and "5000.000" on switching to
		// uS.
		controller.cbTimeFormat.setOnAction(event -> {
			String timeFormat = this.controller.cbTimeFormat.getSelectionModel().getSelectedItem();
			this.initialiseMinMaxTimes(timeFormat, false);
			StringPair minMaxPair = this.initialMinMaxTimes.get(timeFormat);
			String minTime = minMaxPair.getKey();
			String maxTime = minMaxPair.getValue();
			// check if startTime and endTime are set to be initial min and max times
			boolean isInitialMinMaxSelection = false;
			Iterator<Map.Entry<String, StringPair>> it = this.initialMinMaxTimes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, StringPair> pair = it.next();
				StringPair initialMinMax = pair.getValue();
				if (this.controller.tfStartTime.getText().equals(initialMinMax.getKey()) &&
						this.controller.tfEndTime.getText().equals(initialMinMax.getValue())) {
					isInitialMinMaxSelection = true;
					break;
				}
			}
			if (isInitialMinMaxSelection) {
				// set min and max times for this selection
				this.controller.tfStartTime.setText(minTime);
				this.controller.tfEndTime.setText(maxTime);
			}
		});
		controller.btnAdd.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				add();
			}
		});
		controller.btnClose.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				close();
			}
		});
	}

	/**
	 * Restores the unit last used by a range that passed add()'s checks, as stored on the context
	 * menu, and fires an action so the handler converts the fields; on first use "nS" is selected
	 * without firing.
	 */
	private void initialSelection () {
		if (this.statsGridContextMenu.getStatsGridBetweenTimesPreviousSelection() == null) {
			controller.cbTimeFormat.getSelectionModel().select("nS");
		} else {
			controller.cbTimeFormat.getSelectionModel().select(this.statsGridContextMenu.getStatsGridBetweenTimesPreviousSelection());
			controller.cbTimeFormat.fireEvent(new ActionEvent());
		}
	}

	/**
	 * Example: records 0 to 5000 with a 1000 nS period give minTime_nS 0 and maxTime_nS 5,000,000,
	 * and with a precision of 3 the "S" pair is "0.000" and "0.005". The labels are always
	 * updated; the text fields only when the flag is true.
	 */
	private void initialiseMinMaxTimes (String timeFormat, boolean setStartEndTimeTextFields) {
		long[] fullRecRange = this.timeline2dCanvas.getFullRecordRange();
		SourceDetails[] sourceDetails = this.timeline2dCanvas.getSourceDetails();
		long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
		long startRecNo = fullRecRange[0];
		long endRecNo = fullRecRange[1];
		String[] timeStrings;
		this.initialMinMaxTimes.clear();
		timeStrings = recNosToTimes(startRecNo, endRecNo, samplePeriod_nS, "nS");
		this.initialMinMaxTimes.put("nS", new StringPair(timeStrings[0], timeStrings[1]));
		timeStrings = recNosToTimes(startRecNo, endRecNo, samplePeriod_nS, "uS");
		this.initialMinMaxTimes.put("uS", new StringPair(timeStrings[0], timeStrings[1]));
		timeStrings = recNosToTimes(startRecNo, endRecNo, samplePeriod_nS, "mS");
		this.initialMinMaxTimes.put("mS", new StringPair(timeStrings[0], timeStrings[1]));
		timeStrings = recNosToTimes(startRecNo, endRecNo, samplePeriod_nS, "S");
		this.initialMinMaxTimes.put("S", new StringPair(timeStrings[0], timeStrings[1]));
		timeStrings = recNosToTimes(startRecNo, endRecNo, samplePeriod_nS, "hms");
		this.initialMinMaxTimes.put("hms", new StringPair(timeStrings[0], timeStrings[1]));
		this.minTime_nS = startRecNo * samplePeriod_nS;
		this.maxTime_nS = endRecNo * samplePeriod_nS;
		StringPair startEndTimePair = this.initialMinMaxTimes.get(timeFormat);
		String minTime = startEndTimePair.getKey();
		String maxTime = startEndTimePair.getValue();
		this.controller.labelMinTime.setText(minTime);
		this.controller.labelMaxTime.setText(maxTime);
		if (setStartEndTimeTextFields) {
			this.controller.tfStartTime.setText(minTime);
			this.controller.tfEndTime.setText(maxTime);
		}
	}

	/**
	 * The default label counts the rows already added, so after two rows it reads "Range2".
	 */
	private void initialiseText () {
		int rowIndexCounter = this.betweenTimesRows.size();
		String text = "Range" + rowIndexCounter;
		this.controller.tfText.setText(text);
	}

	/**
	 * Each update recomputes the limits in the selected unit without touching the text fields, so
	 * the labels and add()'s range checks follow a growing record range.
	 */
	private void initialiseTimer () {
		this.streamingDisplayUpdateTimer = new QAnimationTimer(1) {

			@Override
			public void handleUpdate(long nowInNs) {
				String timeFormat = controller.cbTimeFormat.getSelectionModel().getSelectedItem();
				initialiseMinMaxTimes(timeFormat, false);
			}
		};
	}

	private void add() {

		String timeFormat = this.controller.cbTimeFormat.getSelectionModel().getSelectedItem();
		String startTimeStr = this.controller.tfStartTime.getText();
		String endTimeStr = this.controller.tfEndTime.getText();
		startTimeStr = startTimeStr.trim();
		endTimeStr = endTimeStr.trim();
		// Validation here checks syntax only; the first failing field gets a red border and the
		// method stops.
		boolean validStartTime = validateUserInput(startTimeStr, timeFormat);
		if (!validStartTime) {
			this.controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		} else {
			this.controller.tfStartTime.setStyle(null);
		}
		boolean validEndTime = validateUserInput(endTimeStr, timeFormat);
		if (!validEndTime) {
			this.controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		} else {
			this.controller.tfEndTime.setStyle(null);
		}
		double startTime_nS;
		double endTime_nS;
		// Both values are converted to nanoseconds as doubles, for example "2.5" in mS gives
		// 2,500,000 and "0:01:30.5" in hms gives 90.5 s, which becomes 90,500,000,000.
		if (timeFormat.equals("hms")) {
			startTime_nS = hms_to_seconds(startTimeStr);
			endTime_nS = hms_to_seconds(endTimeStr);
			startTime_nS *= 1e9;
			endTime_nS *= 1e9;
		} else {
			startTime_nS = Double.parseDouble(startTimeStr);
			endTime_nS = Double.parseDouble(endTimeStr);
			if (timeFormat.equals("nS")) {
			} else if (timeFormat.equals("uS")) {
				startTime_nS *= 1000;
				endTime_nS *= 1000;
			} else if (timeFormat.equals("mS")) {
				startTime_nS *= 1000000;
				endTime_nS *= 1000000;
			} else if (timeFormat.equals("S")) {
				startTime_nS *= 1000000000;
				endTime_nS *= 1000000000;
			}
		}
		// the displayed min and max times are rounded, so an entered value within 0.1% of
		// this.minTime_nS or this.maxTime_nS is taken as that limit and not range checked
		boolean startIsMin = false;
		boolean endIsMax = false;
		// The zero checks avoid dividing by zero, so with minTime_nS of 0 the start is always
		// range checked. Example: maxTime_nS 5,000,000 and an entered end of 5,003,000 give a
		// ratio of 1.0006, so endIsMax is set and the end skips the range check.
		if (this.minTime_nS != 0) {
			double startRatio = startTime_nS / this.minTime_nS;
			if (Math.abs(startRatio - 1.0) < 0.001) {
				startIsMin = true;
			}
		}
		if (this.maxTime_nS != 0) {
			double endRatio = endTime_nS / this.maxTime_nS;
			if (Math.abs(endRatio - 1.0) < 0.001) {
				endIsMax = true;
			}
		}
		// The start must be non-negative and strictly before the end, so equal times are rejected.
		// An hms field that passed the colon check but holds non-numeric parts converts to -1 s,
		// or -1e9 nS, and is rejected by this test or by the start >= end test.
		if (startTime_nS < 0 || startTime_nS >= endTime_nS) {
			this.controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		} else {
			this.controller.tfStartTime.setStyle(null);
		}
		if (endTime_nS < 0) {
			this.controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		} else {
			this.controller.tfEndTime.setStyle(null);
		}
		// The range checks are inclusive at both limits.
		if (!startIsMin) {
			if (startTime_nS < this.minTime_nS || startTime_nS > this.maxTime_nS) {
				this.controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
				return;
			} else {
				this.controller.tfStartTime.setStyle(null);
			}
		}
		if (!endIsMax) {
			if (endTime_nS < this.minTime_nS || endTime_nS > this.maxTime_nS) {
				this.controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
				return;
			} else {
				this.controller.tfEndTime.setStyle(null);
			}
		}
		SourceDetails[] sourceDetails = this.timeline2dCanvas.getSourceDetails();
		long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
		// The casts truncate the double nanosecond values toward zero.
		long startTime_nSl = (long)startTime_nS;
		long endTime_nSl = (long)endTime_nS;
		// Record numbers are derived again from the trimmed strings rather than from the
		// nanosecond values above.
		long[] recNos = timesToRecNos(startTimeStr, endTimeStr, samplePeriod_nS, timeFormat);
		// The unit is remembered once the range checks pass, even if the row is then rejected as a
		// duplicate.
		this.statsGridContextMenu.setStatsGridBetweenTimesPreviousSelection(timeFormat);
		String text = this.controller.tfText.getText();
		addTimeRangeRow(startTime_nSl, endTime_nSl, recNos[0], recNos[1], text);
	}

	private void close() {
		hide();
	}

	/**
	 * Rejects null, empty or space-containing text. For hms it only requires exactly two colons.
	 * Other units must parse as a double, so forms like "1e3" or "-5" pass here and signs are
	 * checked later.
	 */
	private boolean validateUserInput(String timeStr, String timeFormat) {
		if (timeStr == null || timeStr.isEmpty()) {
			return false;
		}
		if (timeStr.contains(" ")) {
			return false;
		}
		if (timeFormat.equals("hms")) {
			int semiColonCount = 0;
			int i = timeStr.indexOf(":");
			while (i >= 0) {
				semiColonCount++;
				i = timeStr.indexOf(":", i + 1);
			}
			if (semiColonCount != 2) {
				return false;
			} else {
				return true;
			}
		} else {
			try {
				Double.parseDouble(timeStr);
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Expects hours:minutes:seconds, where the hours part may carry a day prefix such as "1d02".
	 * Minutes must be whole numbers and seconds may have a fraction. Example: "1d02:03:04.5" gives
	 * 86400 + 7200 + 180 + 4.5 = 93784.5. Any parse failure returns -1.
	 */
	private double hms_to_seconds(String timeStr) {
		boolean ok = validateUserInput(timeStr, "hms");
		if (!ok) {
			return -1;
		}
		int hoursIndex = timeStr.indexOf(":");
		int minutesIndex = timeStr.indexOf(":", hoursIndex + 1);
		if (hoursIndex == -1 || minutesIndex == 1) {
			return -1;
		}
		double numberSecs = 0.0;
		String hoursStr = timeStr.substring(0, hoursIndex);
		String minutesStr = timeStr.substring(hoursIndex + 1, minutesIndex);
		String secondsStr = timeStr.substring(minutesIndex + 1);
		try {
			if (hoursStr.contains("d")) {
				String daysStr = hoursStr.substring(0, hoursStr.indexOf("d"));
				String hoursOnlyStr = hoursStr.substring(hoursStr.indexOf("d") + 1);
				hoursOnlyStr = hoursOnlyStr.trim();
				int daysInt = Integer.parseInt(daysStr);
				int hoursInt = Integer.parseInt(hoursOnlyStr);
				numberSecs += 24 * 3600 * daysInt;
				numberSecs += 3600 * hoursInt;
			} else {
				int hoursInt = Integer.parseInt(hoursStr);
				numberSecs += 3600 * hoursInt;
			}
			int minutesInt = Integer.parseInt(minutesStr);
			numberSecs += 60 * minutesInt;
			double secondsDbl = Double.parseDouble(secondsStr);
			numberSecs += secondsDbl;
		} catch (NumberFormatException e) {
			return -1;
		}
		return numberSecs;
	}

	/**
	 * The nS strings are exact integers. uS, mS and S divide by 1e3, 1e6 or 1e9 and format with
	 * the configured x-axis precision, and hms is delegated. An unknown unit leaves both entries
	 * null.
	 */
	private String[] recNosToTimes (long startRecNum, long endRecNum, long samplePeriod_nS, String timeUnits) {
		String[] retVal = new String[2];
		long minTime_nS = startRecNum * samplePeriod_nS;
		long maxTime_nS = endRecNum * samplePeriod_nS;
		if (timeUnits.equals("nS")) {
			retVal[0] = String.valueOf(minTime_nS);
			retVal[1] = String.valueOf(maxTime_nS);
		} else if (timeUnits.equals("uS")) {
			double s_uS = minTime_nS / 1e3;
			double e_uS = maxTime_nS / 1e3;
			int precision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();
			String formatter = "%." + precision + "f";
			retVal[0] = String.format(formatter, s_uS);
			retVal[1] = String.format(formatter, e_uS);
		} else if (timeUnits.equals("mS")) {
			double s_mS = minTime_nS / 1e6;
			double e_mS = maxTime_nS / 1e6;
			int precision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();
			String formatter = "%." + precision + "f";
			retVal[0] = String.format(formatter, s_mS);
			retVal[1] = String.format(formatter, e_mS);
		} else if (timeUnits.equals("S")) {
			double s_S = minTime_nS / 1e9;
			double e_S = maxTime_nS / 1e9;
			int precision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();
			String formatter = "%." + precision + "f";
			retVal[0] = String.format(formatter, s_S);
			retVal[1] = String.format(formatter, e_S);
		} else if (timeUnits.equals("hms")) {
			retVal = recNosToTimes_hms(startRecNum, endRecNum, samplePeriod_nS);
		}
		return retVal;
	}

	/**
	 * The formatter is given the sample period as its time base, the configured precision and
	 * x-axis mode, and the raw start and end record numbers.
	 */
	private String[] recNosToTimes_hms (long startRecNum, long endRecNum, long samplePeriod_nS) {
		TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();
		timeFormatRecordOptions.setTimeBase_nS(samplePeriod_nS);
		timeFormatRecordOptions.setFractionDigits(ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision());
		TimeFormatRecord tfr = new TimeFormatRecord(timeFormatRecordOptions);
		tfr.setUseHHMMSS(true);
		tfr.setxAxisMode(ConfigManager.getInstance().getAppConfigManager().getXAxisMode());
		tfr.setValues(TimeUnit.TimeUnits.NANOSECONDS, startRecNum, endRecNum);
		return tfr.getFormattedStrings();
	}

	/**
	 * Times are converted to nanoseconds with the same factors as add(). The proportional mapping
	 * cancels out: recNoRange * (t / (recNoRange * period)) is t / period, truncated. Example: a
	 * period of 1000 and t of 2,500,000 give record 2500.
	 */
	private long[] timesToRecNos (String startTimeStr, String endTimeStr, long samplePeriod_nS, String timeUnits) {
		long[] retVal = new long[2];
		double sTime_nS = 0;
		double eTime_nS = 0;
		if (timeUnits.equals("nS")) {
			sTime_nS = Double.parseDouble(startTimeStr);
			eTime_nS = Double.parseDouble(endTimeStr);
		} else if (timeUnits.equals("uS")) {
			sTime_nS = 1e3 * Double.parseDouble(startTimeStr);
			eTime_nS = 1e3 * Double.parseDouble(endTimeStr);
		} else if (timeUnits.equals("mS")) {
			sTime_nS = 1e6 * Double.parseDouble(startTimeStr);
			eTime_nS = 1e6 * Double.parseDouble(endTimeStr);
		} else if (timeUnits.equals("S")) {
			sTime_nS = 1e9 * Double.parseDouble(startTimeStr);
			eTime_nS = 1e9 * Double.parseDouble(endTimeStr);
		} else if (timeUnits.equals("hms")) {
			double startTimeSeconds = hms_to_seconds(startTimeStr);
			// -1 is hms_to_seconds' failure value; the conversion still runs, but the null return
			// is taken below.
			if (startTimeSeconds == -1) {
				retVal = null;
			}
			double endTimeSeconds = hms_to_seconds(endTimeStr);
			if (endTimeSeconds == -1) {
				retVal = null;
			}
			sTime_nS = 1e9 * startTimeSeconds;
			eTime_nS = 1e9 * endTimeSeconds;
		}
		if (retVal == null) {
			return null;
		}
		long[] fullRecRange = this.timeline2dCanvas.getFullRecordRange();
		long startRecNo = fullRecRange[0];
		long endRecNo = fullRecRange[1];
		double recNoRange = endRecNo - startRecNo;
		double maxTime_nS = recNoRange * samplePeriod_nS;
		double sf = sTime_nS / maxTime_nS;
		long sRecNo = (long)(recNoRange * sf);
		double ef = eTime_nS / maxTime_nS;
		long eRecNo = (long)(recNoRange * ef);
		retVal[0] = sRecNo;
		retVal[1] = eRecNo;
		return retVal;
	}

	/**
	 * Clears earlier red borders, then rejects a range whose nanosecond start and end both equal
	 * an existing row's, or whose label repeats one, marking the offending fields and returning
	 * false. Otherwise it builds an annotation over the record numbers, and turns it into region
	 * cell data flagged as a user time range with its end record set. That data becomes a new grid
	 * row followed by a full refresh, and only then is the range recorded locally.
	 */
	private boolean addTimeRangeRow (long startTime_nS, long endTime_nS, long startRecNo, long endRecNo, String text) {
		this.controller.tfStartTime.setStyle(null);
		this.controller.tfEndTime.setStyle(null);
		this.controller.tfText.setStyle(null);
		// Ids follow insertion order: 0, 1, 2 and so on.
		int id = this.betweenTimesRows.size();
		BetweenTimesRow betweenTimesRow = new BetweenTimesRow(id, startTime_nS, endTime_nS, startRecNo, endRecNo, text);
		boolean isRowTimes = isRowTimes(betweenTimesRow);
		if (isRowTimes) {
			this.controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			this.controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return false;
		}
		boolean isRowText = isRowText(betweenTimesRow);
		if (isRowText) {
			this.controller.tfText.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return false;
		}
		AnnotationTypes annotationType = AnnotationTypes.ANNOTATION;
		BetweenTimesAnnotation annotation = new BetweenTimesAnnotation(annotationType, startRecNo, endRecNo, text);
		RegionCellData rcd = this.statsGridController.createRegionCellData(annotation);
		rcd.setRangeEndRecordNumber(endRecNo);
		rcd.setIsUserTimeRange(true);
		Map<String, CellDataBase> row = this.statsGridController.newRow(rcd, false);
		this.statsGridController.addRow(row);
		this.statsGridController.fullRefresh();
		this.betweenTimesRows.add(betweenTimesRow);
		return true;
	}

	private boolean isRowTimes (BetweenTimesRow betweenTimesRow) {
		for (BetweenTimesRow r : this.betweenTimesRows) {
			if (betweenTimesRow.startTime_nS == r.startTime_nS &&
					betweenTimesRow.endTime_nS == r.endTime_nS) {
				return true;
			}
		}
		return false;
	}

	private boolean isRowText (BetweenTimesRow betweenTimesRow) {
		for (BetweenTimesRow r : this.betweenTimesRows) {
			// Labels are compared with equals, so the match is exact and case-sensitive.
			if (betweenTimesRow.text.equals(r.text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the limit-refresh timer running only while the stream running property is true.
	 */
	private void onStreamRunningChange (boolean running) {

		if (running) {
			this.streamingDisplayUpdateTimer.start();
		} else {
			this.streamingDisplayUpdateTimer.stop();
		}
	}

	/**
	 * Holds one accepted range; the duplicate checks in this class read only its times and text.
	 */
	private static class BetweenTimesRow {

		public int	id;
		public long	startRecNo;
		public long	endRecNo;
		public long	startTime_nS;
		public long	endTime_nS;
		public String text;

		public BetweenTimesRow(int id, long startTime_nS, long endTime_nS, long startRecNo, long endRecNo, String text) {
			this.id = id;
			this.startTime_nS = startTime_nS;
			this.endTime_nS = endTime_nS;
			this.startRecNo = startRecNo;
			this.endRecNo = endRecNo;
			this.text = text;
		}
	}
}
