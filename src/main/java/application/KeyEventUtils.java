package application;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class KeyEventUtils {

    /**
     * Maps each key code to the character it types; several keys may share one character, for
     * example PLUS and ADD both map to '+'.
     */
    private final HashMap<KeyCode, Character> keyCodes = new HashMap<>();
    /**
     * Holds one key code per character; when keys share a character, whichever entry the HashMap
     * yields first is kept by createReverseMapping.
     */
    private final HashMap<Character, KeyCode> reverseKeyCodes = new HashMap<>();

    public KeyEventUtils() {
        initializeKeyCodes();
    }

    private void initializeKeyCodes() {
        keyCodes.put(KeyCode.PLUS, '+');
        keyCodes.put(KeyCode.ADD, '+');
        keyCodes.put(KeyCode.SUBTRACT, '-');
        keyCodes.put(KeyCode.MINUS, '-');
        keyCodes.put(KeyCode.EQUALS, '=');
        // Add more keys here easily

        // Create a reverse mapping for easy lookups
        createReverseMapping();
    }

    public HashMap<KeyCode, Character> getKeyCodes() {
        return keyCodes;
    }

    /**
     * Overwrites any earlier reverse entry for the character, unlike createReverseMapping, which
     * keeps the first.
     */
    public void addKeyCode(KeyCode keyCode, Character character) {
        keyCodes.put(keyCode, character);
        reverseKeyCodes.put(character, keyCode);  // Update reverse mapping for easy lookups
    }

    public KeyCode getKeyCodeByCharacter(Character character) {
        return reverseKeyCodes.get(character);
    }

    public void consumeKeyEvents(Node node) {
        node.addEventFilter(KeyEvent.KEY_TYPED, event -> {

            //Check if key entry corresponds to a control key code
            String strCharacter = event.getCharacter();
            if(strCharacter == null || strCharacter.isEmpty()) return;
            char character = event.getCharacter().charAt(0);
            // Only characters present in the mapping trigger a zoom; any other typed key passes
            // through untouched.
            if(keyCodes.containsValue(character)) {

                // The cast fails if Globals.chartWindowClass is not a ChartWindowController when a
                // mapped key is typed.
                ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
                chartWindowController.handleZoomEvent(event, reverseKeyCodes.get(character)); //handle keyboard zoom event
            }
        });
    }

    // Ensures each character in the mapping has a unique KeyCode
    private void createReverseMapping() {
        for (Map.Entry<KeyCode, Character> entry : keyCodes.entrySet()) {
            KeyCode keyCode = entry.getKey();
            Character character = entry.getValue();
            reverseKeyCodes.putIfAbsent(character, keyCode);
        }
    }
}
