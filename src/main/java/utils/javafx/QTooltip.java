/*
 * A Tooltip that stays visible for 8 seconds once shown, under either constructor.
 */
package utils.javafx;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

public class QTooltip extends Tooltip {
    public QTooltip() {
        initialise();
    }

    public QTooltip(String text) {
        super(text);
        initialise();
    }

    private void initialise() {
        setShowDuration(Duration.seconds(8));
    }
}
