package application.chartWindow.tabPanes;

import commands.DeviceResponseObject;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Wires the pattern load, save, run and stop buttons, and polls the device's run state while a
 * pattern is running.
 */
public class PatternRunHandler {

	protected PatternsTabPane patternsTabPane;
	protected PatternsTabPaneUI controller;
	/**
	 * A single scheduler thread does the run-state polling. shutdown() must be called to release
	 * it.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> scheduledFuture;
	private String runningState;

	public PatternRunHandler(PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;
		this.controller = patternsTabPane.controller;
		init();
	}

	private void init() {

		// instantiate the PatternFileIO instance utilities
		PatternFileIO patternFileIO = new PatternFileIO(patternsTabPane);

		// set up our pattern load button to load a pattern file.
		controller.patternLoadBtn.setOnAction(event -> {
			if (patternFileIO.loadFromFile()) {
				patternsTabPane.patternTables.updateDevice();
				patternsTabPane.patternTables.updateDisplay();
			}
		});

		// set up our pattern save button to save the current pattern to a .pat file.
		controller.patternSaveBtn.setOnAction(event -> {
			patternFileIO.saveToFile();
		});

		controller.patternStoppedBtn.setDisable(true);
		controller.patternRunPatternBtn.setDisable(false);

		controller.patternRunPatternBtn.setOnAction(event -> {

			controller.patternRunPatternBtn.setDisable(true);
			runButtonOn();
			controller.patternStopAtEndBtn.setDisable(false);
			controller.patternStopNowBtn.setDisable(false);

			// start the pattern
			runPattern();
			// The state is set after the run command is sent, and the first poll fires immediately
			// (delay 0).
			runningState = "RUNNING";

			// we have started the pattern.  Now we need to monitor the run state. A thread gets kicked off
			// to execute every second. When we find the runState to equal "STOPPED" we can stop this thread
			// by canceling the scheduledFuture object (i.e. stopping the thread)
			// A poller left from a run stopped before it saw the stopped state is cancelled first,
			// so it cannot cancel the new one and poll on.
			if (scheduledFuture != null) {
				scheduledFuture.cancel(false);
			}
			scheduledFuture = scheduler.scheduleAtFixedRate(
			        new RunPatternThread(), 0, 1, TimeUnit.SECONDS);
		});

		controller.patternStoppedBtn.setDisable(true);
		runButtonOff();

		controller.patternStopNowBtn.setDisable(true);
		controller.patternStopNowBtn.setOnAction(event -> {
			boolean extMode = false;
			// In EXTERNAL trigger mode, Stop Now stops the current run but re-arms the external
			// trigger. The buttons stay in the running state and the Stopped button is enabled.
			if (controller.patternTriggerSourceCB.getValue().equals("EXTERNAL")) {
				extMode = true;
			}
			if (extMode) {
				controller.patternStoppedBtn.setDisable(false);
				stopPatternNow();
				patternsTabPane.cmdSetPatTriggerExt(true);
			} else {
				runButtonOff();
				controller.patternRunPatternBtn.setDisable(false);
				controller.patternStopNowBtn.setDisable(true);
				controller.patternStopAtEndBtn.setDisable(true);
				stopPatternNow();
			}
		});

		controller.patternStopAtEndBtn.setDisable(true);
		controller.patternStopAtEndBtn.setOnAction(event -> {
			runButtonOff();
			controller.patternStopNowBtn.setDisable(true);
			controller.patternStopAtEndBtn.setDisable(true);
			controller.patternRunPatternBtn.setDisable(false);
			stopPatternAtCycleEnd();
			// As with Stop Now, the external trigger is re-armed only in EXTERNAL trigger mode.
			if (controller.patternTriggerSourceCB.getValue().equals("EXTERNAL")) {
				patternsTabPane.cmdSetPatTriggerExt(true);
			}
		});

	}

	public void shutdown() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		scheduler.shutdown();
	}

	private void runButtonOff() {
		controller.patternStoppedBtn.setSelected(false);
		controller.patternStoppedBtn.setText("Stopped");
		controller.patternStoppedBtn.setStyle("-fx-background-color: red;-fx-text-fill: white;");
	}

	private void runButtonOn() {
		controller.patternStoppedBtn.setSelected(true);
		controller.patternStoppedBtn.setText("Running");
		controller.patternStoppedBtn.setStyle("-fx-background-color: green;-fx-text-fill: black;");
	}

	private void runPattern() {
		// The repeat mode maps to the run argument: CYCLE sends "cycle", COUNT sends the spinner
		// value, and ONCE sends "1". Any other mode sends nothing.
		if (controller.patternRepeatModeCB.getValue().equals("CYCLE")) {
			patternsTabPane.cmdRunPattern("cycle");
		} else if (controller.patternRepeatModeCB.getValue().equals("COUNT")) {
			String strCount = Integer.toString(controller.patternRepeatCountSpin.getValue());
			patternsTabPane.cmdRunPattern(strCount);
		} else if (controller.patternRepeatModeCB.getValue().equals("ONCE")) {
			patternsTabPane.cmdRunPattern("1");
		}
	}

	private void stopPatternNow() {
		patternsTabPane.cmdRunPattern("stop");
		queryDevice();
	}

	private void stopPatternAtCycleEnd() {
		patternsTabPane.cmdRunPattern("end");
		queryDevice();
	}

	/**
	 * Device queries are blocking, so they run on a new thread rather than the FX thread.
	 */
	protected void queryDevice() {
		Thread thread = new Thread(new QueryDeviceThread());
		thread.start();
	}

	/**
	 * Reads each channel's voltage from the device and stores it in the virtual device state under
	 * the query string as its key.
	 */
	private class QueryDeviceThread implements Runnable {

		@Override
		public void run() {
			// query the tables
			patternsTabPane.patternTables.queryDevice();

			// lets get the channels in a local variable
			Set<String> channels = patternsTabPane.patternTables.getPatternTables().keySet();

			// lets loop thru the channels
			Iterator<String> it = channels.iterator();
			while (it.hasNext()) {
				final DeviceResponseObject devResObj;
				String channel = it.next();
				devResObj = ExecuteCommand.executeCommand(patternsTabPane.getVirtualDevice(),
				        "sig:" + channel + ":volt?");
				if (devResObj.isSUCCESS) {
					int valueInt = devResObj.responseValueInt;
					String value = Integer.toString(valueInt);
					patternsTabPane.getVirtualDevice().getVirtualDeviceState().setDeviceStateProperty(patternsTabPane,
					        "sig:" + channel + ":volt?", value);
				}
			}
		}

	}

	/**
	 * Polls once a second. When the device reports "STOPPED", it cancels its own schedule and
	 * restores the buttons on the FX thread, because controls must only be touched there.
	 */
	private class RunPatternThread implements Runnable {

		@Override
		public void run() {
			runningState = patternsTabPane.cmdGetRunPattern();
			// A failed query gives null; the next poll asks again.
			if ("STOPPED".equals(runningState)) {
				// A cancel with false lets this current run finish.
				scheduledFuture.cancel(false);

				Platform.runLater(new Runnable() {
					public void run() {
						runButtonOff();
						controller.patternRunPatternBtn.setDisable(false);
						controller.patternStopNowBtn.setDisable(true);
						controller.patternStopAtEndBtn.setDisable(true);
						queryDevice();
					}
				});

			}
		}

	}

}
