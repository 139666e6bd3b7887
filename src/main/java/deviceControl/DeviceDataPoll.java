package deviceControl;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The poll thread of a device. It runs queued entries one at a time against the device: first the
 * interactive actions (user changes), then the interactive responses (one-off reads), then the
 * regular data polls, which are held back while polling is disabled (e.g. while streaming). After
 * an entry has run, its GUI update is handed to the UIUpdater; a re-issuing entry is queued again
 * once that GUI update is complete. An entry already waiting in a queue is not queued twice.
 */
public class DeviceDataPoll {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDataPoll.class);

	private final DeviceCommandInterface deviceCommandInterface;
	private final UIUpdater uiUpdater;
	/**
	 * All three queues and both flags are read and written only inside methods synchronized on
	 * this object.
	 */
	private final Deque<DataPollEntry> interactiveQ = new ArrayDeque<>();
	private final Deque<DataPollEntry> interactiveResponseQ = new ArrayDeque<>();
	private final Deque<DataPollEntry> dataPollQ = new ArrayDeque<>();
	private boolean pollEnable = true;
	private boolean running = true;
	private final Thread pollThread;

	public DeviceDataPoll(DeviceCommandInterface deviceCommandInterface, UIUpdater uiUpdater) {
		this.deviceCommandInterface = deviceCommandInterface;
		this.uiUpdater = uiUpdater;
		pollThread = new Thread(this::pollLoop, "DeviceDataPoll");
		// A daemon thread does not keep the JVM running after the application thread ends.
		pollThread.setDaemon(true);
		pollThread.start();
	}

	public DeviceCommandInterface getDeviceCommandInterface() {
		return deviceCommandInterface;
	}

	public void addAsDataPoll(DataPollEntry entry) {
		add(dataPollQ, entry);
	}

	public void addAsInteractive(DataPollEntry entry) {
		add(interactiveQ, entry);
	}

	public void addAsInteractiveResponse(DataPollEntry entry) {
		add(interactiveResponseQ, entry);
	}

	public synchronized void setPollEnable(boolean enable) {
		pollEnable = enable;
		notifyAll();
	}

	/**
	 * Ends the poll thread; entries still queued are dropped.
	 */
	public synchronized void stop() {
		running = false;
		notifyAll();
	}

	private synchronized void add(Deque<DataPollEntry> queue, DataPollEntry entry) {
		// contains uses equals, and DataPollEntry does not override it, so this skips only the
		// same entry object. An entry that is running is no longer in a queue and can be added
		// again.
		if (!queue.contains(entry)) {
			queue.addLast(entry);
			notifyAll();
		}
	}

	/**
	 * Interactive entries always win, so a steady stream of them holds back data polls. After
	 * stop, null is returned even when entries remain.
	 */
	private synchronized DataPollEntry next() throws InterruptedException {
		while (running) {
			if (!interactiveQ.isEmpty()) {
				return interactiveQ.pollFirst();
			}
			if (!interactiveResponseQ.isEmpty()) {
				return interactiveResponseQ.pollFirst();
			}
			if (pollEnable && !dataPollQ.isEmpty()) {
				return dataPollQ.pollFirst();
			}
			// Released and re-checked in a loop; add, setPollEnable and stop all call notifyAll to
			// wake it.
			wait();
		}
		return null;
	}

	private void pollLoop() {
		try {
			DataPollEntry entry;
			while ((entry = next()) != null) {
				try {
					// Exceptions are logged so one failing entry does not end the poll thread.
					entry.pollData(deviceCommandInterface);
				} catch (Exception e) {
					LOGGER.error("Device poll failed", e);
				}
				// The GUI update is queued even after a failed poll, so a re-issuing entry still
				// gets its completion trigger.
				uiUpdater.getUiUpdateQ().add(entry);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the loop has ended and the thread exits.
			Thread.currentThread().interrupt();
		}
	}

}
