/*
 * Tracks which keys are held down by adding codes on key press and removing them on release. Every
 * event, of any type, is then passed to an optional callback. The callback therefore sees a key
 * set that already includes the current event.
 */
package utils.javafx;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class KeyEventHandler implements EventHandler<KeyEvent> {

    /**
     * Key codes currently pressed. A release never seen, for example after focus moves away,
     * leaves the code here.
     */
    private final Set<KeyCode> activeKeys = new HashSet<>();
    final EventHandler<KeyEvent> callback;


    public KeyEventHandler() {
        this.callback = null;
    }

    public KeyEventHandler(EventHandler<KeyEvent> callback) {
        this.callback = callback;
    }

    @Override
    public void handle(KeyEvent event) {
        // KEY_TYPED and other event types leave the set unchanged.
        if (KeyEvent.KEY_PRESSED.equals(event.getEventType())) {
            activeKeys.add(event.getCode());
        } else if (KeyEvent.KEY_RELEASED.equals(event.getEventType())) {
            activeKeys.remove(event.getCode());
        }
        if (callback != null)
            callback.handle(event);
    }

    /**
     * A read-only view backed by the live set, so it reflects later presses and releases.
     */
    public Set<KeyCode> getActiveKeys() {
        return Collections.unmodifiableSet(activeKeys);
    }

    public boolean containsKey(KeyCode keyCode) {
        return getActiveKeys().contains(keyCode);
    }
}
