package application;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Window;

/**
 * In order to avoid the scenario where a user makes a mouse (or key) gesture that
 * results in parameters being modified and so a new stimulus display set being created
 * just after the user has initiated an archive update and just before it has finished
 * the archive holds stimulus display sets for the mouse or key change and also the
 * original stimulus display set. This causes a problem if the archive contains two
 * consecutive processing sets with identical timestamps (and stream parameters) where
 * the change has occurred between them. This is because playback cannot show the image
 * and backgroundImage layers for both sets and in a repeatable fashion (because each
 * of the images is transiently referenced by one or other of the two layers depending
 * on which set is being played back and which layer has been updated most recently).
 * 
 * To minimise this problem the mouse is monitored and if it is used
 * then the minimum archive update delay is changed to a low
 * value so that the archive will be updated after a user has completed their
 * change. If no change has been made for some time then the delay period is
 * increased once again.
 * 
 * The monitor is also sensitive to the use of key presses.
 */
public class ApplicationMouseAndKeyListener {
	/**
	 * While input is arriving, the archive's minimum update delay drops to this value so an update
	 * follows soon after the user finishes a change.
	 */
	private final double archiveActiveUpdateValue_S = 0.2;
	/**
	 * The delay restored once input has stopped for longer than unChanged_mS.
	 */
	private final double archiveIdleUpdateValue_S = 5.0;
	/**
	 * Written on the FX thread by handler and read by the background task, with no
	 * synchronisation.
	 */
	private long changeTimestamp_mS = 0L;
	private final long unChanged_mS = 1_000L;
	private Service<Void> updateService;
	private boolean isEnabled = true;
	private final boolean debug = false;
	// Held so that the same filter instances can be removed again
	private final EventHandler<MouseEvent> mouseFilter = this::mouseHandler;
	private final EventHandler<ScrollEvent> scrollFilter = this::scrollHandler;
	private final EventHandler<KeyEvent> keyFilter = this::keyHandler;
	
	public ApplicationMouseAndKeyListener() {
		initialise();
	}
	
	/**
	 * Link mouse, scroll and key event filters to new windows as they open
	 * and unlink them from windows as they close.
	 */
	private void initialise() {
		ObservableList<Window> windows = Window.getWindows();
		windows.addListener(new ListChangeListener<Window>() {
			@Override
			public void onChanged(Change<? extends Window> chg) {
				while (chg.next()) {
					// Permutations and updates neither add nor remove windows, so no filters
					// change.
					if (chg.wasUpdated() || chg.wasPermutated()) {
						continue;
					}
					// Remove old windows
					for (Window removedItem : chg.getRemoved()) {
						// Assumes every window opened or closed has a scene at that moment;
						// otherwise this throws.
						removedItem.getScene().removeEventFilter(MouseEvent.ANY, mouseFilter);
						removedItem.getScene().removeEventFilter(ScrollEvent.ANY, scrollFilter);
						removedItem.getScene().removeEventFilter(KeyEvent.ANY, keyFilter);
					}
					// Add new windows
					for (Window addedItem : chg.getAddedSubList()) {
						addedItem.getScene().addEventFilter(MouseEvent.ANY, mouseFilter);
						addedItem.getScene().addEventFilter(ScrollEvent.ANY, scrollFilter);
						addedItem.getScene().addEventFilter(KeyEvent.ANY, keyFilter);						
					}
				}
			}
		});
		// The service starts at construction, and the polling task runs for the life of the
		// application.
		updateService = new UpdateService();
		updateService.start();
	}
	
	/**
	 * On a mouse event change archive
	 * update frequency. Perform only when streaming is not running.
	 */
	private void mouseHandler(MouseEvent mouseEvent) {
		handler(mouseEvent);
	}
	
	/**
	 * On a mouse scroll event change archive
	 * update frequency. Perform only when streaming is not running.
	 */
	private void scrollHandler(ScrollEvent scrollEvent) {
		handler(scrollEvent);
	}
	
	/**
	 * On a key event change archive
	 * update frequency. Perform only when streaming is not running.
	 */
	private void keyHandler(KeyEvent keyEvent) {
		handler(keyEvent);
	}
	
	private void handler(InputEvent inputEvent) {
		// Disabling only stops input from lowering the delay. The background task can still
		// restore the idle value.
		if (!isEnabled) {
			return;
		}
		
		// Do not change the archive update frequency if there is no chart window controller
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		if (chartWindowController == null) {
			return;
		}

		ReadOnlyBooleanProperty isStreaming = chartWindowController.getIsStreamRunningProperty();
		// Do not bother to change the archive update frequency if streaming is running
		if (isStreaming.get()) {
			return;
		}
		
		DoubleProperty updateMinDelayPeriodSeconds = chartWindowController.updateMinDelayPeriodSecondsProperty();
		// Exact double comparison is enough because the property is only ever set to one of these
		// two constants here. Skipping an equal set avoids needless change notifications.
		if (updateMinDelayPeriodSeconds.get() != archiveActiveUpdateValue_S) {
			updateMinDelayPeriodSeconds.set(archiveActiveUpdateValue_S);
		}
		changeTimestamp_mS = System.currentTimeMillis();
	}
	
	private class UpdateService extends Service<Void> {		
		public UpdateService() {
			initialise();
		}
		
		private void initialise() {			
			this.setOnSucceeded(e -> {
				// A Service must be reset before it can start again. This restarts the task
				// whenever it succeeds, but the loop in call never exits normally.
				this.reset();
				this.start();
			});
		}

		@Override
		protected Task<Void> createTask() {
			return new UpdateTask();
		}		
	}
	
	private class UpdateTask extends Task<Void> {		
		@Override
		protected Void call() throws Exception {
			// The result is never set true, so the loop ends only on interruption or an exception,
			// which causes failure rather than success.
			boolean result = false;
			while (!result) {
				// Polls every 750 ms against a 1000 ms threshold, so the idle value is restored
				// about 1 to 1.75 s after the last input.
				Thread.sleep(750L);
				long now_mS = System.currentTimeMillis();
				long elapsed_mS = now_mS - changeTimestamp_mS;
				if (elapsed_mS > unChanged_mS) {
					// No input event in at least the last threshold period
					
					// Do not change the archive update frequency if there is no chart window controller
					ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
					if (chartWindowController == null) {
						continue;
					}
					
					ReadOnlyBooleanProperty isStreaming = chartWindowController.getIsStreamRunningProperty();
					// Do not bother to change the archive update frequency if streaming is running
					if (isStreaming.get()) {
						continue;
					}

					boolean isInitialTimelineRead = chartWindowController.getInitialTimelineRead();
					// Do not bother to change the archive update frequency if stream review is required
					// but not yet completed
					if (isInitialTimelineRead) {
						continue;
					}
					
					DoubleProperty updateMinDelayPeriodSeconds = chartWindowController.updateMinDelayPeriodSecondsProperty();
					// This property is set from the background thread, not the FX application
					// thread, so any listeners on it also run on this thread.
					if (updateMinDelayPeriodSeconds.get() != archiveIdleUpdateValue_S) {
						updateMinDelayPeriodSeconds.set(archiveIdleUpdateValue_S);
					}
				}
			}
			return null;
		}		
	}
	
	public boolean isEnabled() {
		return this.isEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}
}
