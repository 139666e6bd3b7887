package deviceControl;

import java.util.concurrent.ConcurrentLinkedQueue;

import utils.javafx.QAnimationTimer;

// Handles updating the UI from a threadsafe queue. 
// This can be polled from multiple sources. The polling threads place UI updates in the queue
// and they get handled here in the animation thread
public class UIUpdater {
	
	private QAnimationTimer displayUpdateTimer;
	
	/**
	 * Filled by polling threads and drained only on the animation timer thread.
	 */
	private final ConcurrentLinkedQueue<DataPollEntry> uiUpdateQ = new ConcurrentLinkedQueue<DataPollEntry>();

	public UIUpdater() {
		
		// Create and start the display updater
    	displayUpdateTimer = new QAnimationTimer(1.0) { 
			@Override
    		public void handleUpdate(long nowNS) {
    			// Keep looping until the queue is empty
				DataPollEntry entry = null;
				// Drains every queued entry in one tick, so the work done per frame grows with the
				// backlog. An entry added during the drain may run in the same tick.
				do {
    				// Thread-safe. Can be called from multiple device polling threads.
    				entry =getUiUpdateQ().poll();
    				
    				// Get a queued entry and update the display using the interface, execute in this thread
    				if (entry != null)
    					entry.updateGUI();
    			} while (entry != null) ;
				
    		}
        };
        displayUpdateTimer.start();

	}
	
	
	public ConcurrentLinkedQueue<DataPollEntry> getUiUpdateQ() {
		return uiUpdateQ;
	}
	
	public void stop() {
		displayUpdateTimer.stop();
	}

}
