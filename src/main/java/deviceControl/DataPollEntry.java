/*
 * Pairs a device-poll action with a matching GUI-update action so that the poll can run on a
 * polling thread and the GUI update can run later on the animation thread. If an entry is built
 * with re-issue on and its handler exposes a completion property, a listener on that property puts
 * the entry back on its DeviceDataPoll each time the property changes. The re-issue cycle
 * therefore runs in this order: poll, GUI update, guiUpdateComplete, listener, re-queue. Empty
 * entries carry no actions and are never re-issued.
 */
package deviceControl;

import commands.CmdStruct;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

// Maintains a full interface for DataUpdate and GUIUpdate. 
// This sequence is important. GUIUpdate are posted to an async queue 
// by polling threads and executed (updateGUI()) in animation timer
public class DataPollEntry {
	
	// Separate out events
	@FunctionalInterface
	public interface DataPollInterface {
		void executePoll(DeviceCommandInterface dci);		
	}
	public interface GUIUpdateInterface {
		void executeGUIUpdate();
		
		// Returns the current property that the GUI update will increment
		IntegerProperty getGUIUpdateCompleteProperty();
		
		// Increment completion monitor. Used to determine that the GUI update is complete
		default void guiUpdateComplete(IntegerProperty completeTrigger) {
			// Adding one always changes the value, so each call notifies change listeners,
			// including the re-queue listener added in the constructor.
			completeTrigger.set(completeTrigger.get() + 1);
		}
		
	}
	
	/**
	 * One object serves as both the poll and the GUI update; the static helpers judge a two-line
	 * device reply held in CmdStruct.response.
	 */
	public interface DataPollEntryHandler extends DataPollInterface, GUIUpdateInterface {
		static boolean isTwoLineResponseOK(CmdStruct cmd) {
			// Needs exactly two lines with the first equal to "OK" in any case; a reply of ["ok",
			// "x"] passes, while a single "OK" line or a three-line reply fails.
			if (cmd.response.size() == 2 && cmd.response.get(0).equalsIgnoreCase("OK")) 
				return true;
			return false;
		}
		
		// Anything other that leading FAIL
		static boolean isTwoLineResponseSuccess(CmdStruct cmd) {
			// Looser than the OK check: ["Done", "x"] passes, but ["failure", "x"] fails because
			// "FAILURE" starts with "FAIL".
			if (cmd.response.size() == 2 && !cmd.response.get(0).toUpperCase().startsWith("FAIL")) 
				return true;
			return false;
		}
	}
	
	private DataPollInterface dataPollInterface = null;	
	private GUIUpdateInterface guiUpdateInterface = null;	
	private boolean empty = false;
	private boolean reIssue = true;
	private boolean wasSkipped = false;
	/**
	 * Keeps Integer.MAX_VALUE until setPriority is called.
	 */
	private int priority = Integer.MAX_VALUE;
	private ChangeListener<? super Number> guiUpdateCompleteChangeListener;
	private DeviceDataPoll myDeviceDataPoll;
	
	/**
	 * With re-issue off and no handler, the entry built here is never re-queued.
	 */
	public DataPollEntry() {
		setReIssue(false);
	}
	
	public DataPollEntry(DataPollEntryHandler dataPollEntryHandler, boolean reIssue, DeviceDataPoll deviceDataPoll) {
		setReIssue(reIssue);
		myDeviceDataPoll = deviceDataPoll;
		// The listener is attached only when re-issue is on at construction time. It checks
		// isReIssue again when it fires, so a later setReIssue(false) stops the re-queueing.
		if (isReIssue() && dataPollEntryHandler.getGUIUpdateCompleteProperty() != null) {
			guiUpdateCompleteChangeListener = newGUIUpdateCompleteChangeListener();
			dataPollEntryHandler.getGUIUpdateCompleteProperty().addListener(guiUpdateCompleteChangeListener);
		}
		
		setDataPollEntryHandler(dataPollEntryHandler);
	}
	
	private ChangeListener<? super Number> newGUIUpdateCompleteChangeListener() {
		// Inside the anonymous listener, "this" would mean the listener, so the entry is captured
		// here for addAsDataPoll.
		final DataPollEntry localThis = this;
		return new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Re-issue the data polling
				if (isReIssue() && myDeviceDataPoll != null)
					myDeviceDataPoll.addAsDataPoll(localThis); 
						
			}
		};
		
	}
	
	public void pollData(DeviceCommandInterface dci) {
		// Each poll that actually runs clears the skipped flag.
		setWasSkipped(false);
		if (dataPollInterface != null) 
			dataPollInterface.executePoll(dci);
	}
	
	public void updateGUI() {
		if (guiUpdateInterface != null) 
			guiUpdateInterface.executeGUIUpdate();
	}
	
	public void setDataPoll(DataPollInterface poll) {
		dataPollInterface=poll; 
	}
	public void setGUIUpdate(GUIUpdateInterface update) {
		guiUpdateInterface = update; 
	}
	
	public void setDataPollEntryHandler(DataPollEntryHandler eif) {
		setDataPoll(eif);
		setGUIUpdate(eif);
	}

	/**
	 * An entry made here has no actions, so pollData and updateGUI do nothing.
	 */
	public static DataPollEntry newEmptyEntry() {
		DataPollEntry entry = new DataPollEntry();
		entry.setEmpty(true);
		return entry;
	}
	
	private void setEmpty(boolean value) {
		empty = value;
	}

	public boolean isEmpty() {
		return empty;
	}

	public boolean isReIssue() {
		return reIssue;
	}

	public void setReIssue(boolean reIssue) {
		this.reIssue = reIssue;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isWasSkipped() {
		return wasSkipped;
	}

	protected void setWasSkipped(boolean wasSkipped) {
		this.wasSkipped = wasSkipped;
	}

}
