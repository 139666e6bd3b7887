/*
 * Adds editing to the property-based provider: setting and clearing element and channel colors,
 * checking for differences from fallbacks or for uncommitted changes, and committing, either by
 * default or to a given file with an overwrite flag.
 */
package color;

import java.io.File;

import javafx.scene.paint.Color;

public interface MutableColorPropertyProvider extends ColorPropertyProvider {

    boolean hasUncommittedChanges();

    void setElementColor(ColoredElement element, Color color);

    void clearElementColors(ColoredElement... element);

    boolean hasCustomElementColors(ColoredElement...elements);

    void setChannelColor(String groupId, String channelId, Color color);

    void clearChannelColor(String groupId, String channelId);

    void clearChannelColors(ChannelKey... channelKeys);

    boolean commit();

    boolean commit(File file, boolean overwrite);

    void clearCustomColors();
}
