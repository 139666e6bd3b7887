package breaker.model.state;

import breaker.view.BreakerUIConstants;
import breaker.view.ColorAndTextIndicatable;

import javafx.scene.paint.Color;

/**
 * Whether the device reports that trigger in has occurred, with the indicator text and colour.
 */
public enum TriggerDeviceState implements ColorAndTextIndicatable {
    /**
     * Triggered reuses the connected background colour and Not Triggered the disabled colour from
     * the breaker view constants.
     */
    TRIGGERED("Triggered", BreakerUIConstants.CONNECTED_BACKGROUND),
    NOT_TRIGGERED("Not Triggered", BreakerUIConstants.DISABLED);

    private final String displayName;
    private final Color color;

    TriggerDeviceState(String displayName, Color color) {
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
}
