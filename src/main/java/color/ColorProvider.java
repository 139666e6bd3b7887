package color;

import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Supplies colors for UI elements and channels; implementations may delegate to a fallback
 * provider when they hold no color themselves.
 */
public interface ColorProvider {


    /**
     * Determines whether this color provider knows about a specific element that should receive a color.
     *
     * @param coloredElement Element for which to check if there is a color definition.
     * @return True if there is a color definition for the provided element; false otherwise.
     */
    boolean hasElementColor(ColoredElement coloredElement);

    /**
     * Returns the color associated with a given element.
     *
     * @param coloredElement Element for which to return the color.
     * @return Color value for the provided element, or null if no color is defined for the element.
     */
    Color getElementColor(ColoredElement coloredElement);

    /**
     * Determines whether this color provider knows about a specific channel that should receive a color.
     *
     * @param groupId   Group id of the channel for which to check for a color definition.
     * @param channelId Channel id of the channel for which to check for a color definition.
     * @return True if there is a color definition for the provided channel; false otherwise.
     */
    boolean hasChannelColor(String groupId, String channelId);

    /**
     * Returns the color associated with a given channel.
     *
     * @param groupId   Group id of the channel for which to return the color.
     * @param channelId Channel id of the channel for which to return the color.
     * @return Color value for the provided channel, or null if no color is defined for the channel.
     */
    Color getChannelColor(String groupId, String channelId);

    /**
     * Answers whether this color provider uses a particular color value.
     *
     * @param color Color to be checked.
     * @return True if the color is currently in use by some element or channel; false otherwise.
     */
    boolean hasColor(Color color);

    /**
     * Listeners hear about color changes; providers that never change may ignore registration.
     */
    void addColorProviderListener(ColorProviderListener listener);

    /**
     * With includeFallback true, the result also holds whatever the fallback chain knows, not only
     * local entries.
     */
    Set<ColoredElement> knownColoredElements(boolean includeFallback);

    Set<ChannelKey> knownChannels(boolean includeFallback);
}
