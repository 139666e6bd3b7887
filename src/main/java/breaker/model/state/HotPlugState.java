/*
 * Connection state of a hot-plug source, disconnected, connected or partial, each with a display
 * name and a background color so views can show it as colored text.
 */
package breaker.model.state;

import breaker.view.BreakerUIConstants;
import breaker.view.ColorAndTextIndicatable;

import java.util.Arrays;

import javafx.scene.paint.Color;

public enum HotPlugState implements ColorAndTextIndicatable {
    DISCONNECTED("Disconnected", BreakerUIConstants.DISCONNECTED_BACKGROUND),
    CONNECTED("Connected", BreakerUIConstants.CONNECTED_BACKGROUND),
    PARTIAL("Partial", BreakerUIConstants.PARTIAL_BACKGROUND);

    private final String displayName;
    private final Color color;

    HotPlugState(String displayName, Color color) {
        this.displayName = displayName;
        this.color = color;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Matches the display name ignoring case, so "partial" gives PARTIAL; null or unknown text
     * gives null.
     */
    public static HotPlugState fromDisplayName(final String displayName) {
        return Arrays.stream(values()).filter((sourceConnectionState) ->
            sourceConnectionState.displayName.equalsIgnoreCase(displayName)).findFirst().orElse(null);
    }
}
