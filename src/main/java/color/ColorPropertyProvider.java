/*
 * Adds access to element and channel colors as observable properties that callers can listen to or
 * set.
 */
package color;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

public interface ColorPropertyProvider extends ColorProvider {

    ObjectProperty<Color> getElementColorAsProperty(ColoredElement element);

    ObjectProperty<Color> getChannelColorAsProperty(String groupId, String channelId);
}
