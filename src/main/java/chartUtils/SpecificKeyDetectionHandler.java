package chartUtils;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Key handler that notes a press of one given key; the note stays until reset() clears it
 */
public class SpecificKeyDetectionHandler implements EventHandler<KeyEvent> {

	private final KeyCode keyCode;
	/**
	 * volatile, so a flag set on the event thread is seen by another thread polling isDetected().
	 */
	private volatile boolean detected = false;

	public SpecificKeyDetectionHandler(KeyCode keyCode) {
		this.keyCode = keyCode;
	}

	@Override
	public void handle(KeyEvent event) {
		// Releases and typed events never set the flag; auto-repeat presses only set it again.
		if (event.getEventType() == KeyEvent.KEY_PRESSED && event.getCode() == keyCode) {
			detected = true;
		}
	}

	public boolean isDetected() {
		return detected;
	}

	public void reset() {
		detected = false;
	}
}
