/*
 * Holds a fixed set of element and channel colors, filled only through the protected put methods.
 * It answers lookups from its own maps before deferring to an optional fallback provider, which
 * may itself chain further. Channel ids are lowercased when stored and when looked up locally, but
 * the fallback receives them in their original case. Listener registration is a no-op.
 */
package color;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.paint.Color;

/**
 * Implements a fixed color mapping.
 */
public abstract class ImmutableColorMap implements ColorProvider {

    protected final ColorProvider fallbackProvider;
    /**
     * ConcurrentHashMap rejects null keys and values, so a null color passed to a put method
     * throws NullPointerException.
     */
    protected final Map<ColoredElement, Color> elementColorMap = new ConcurrentHashMap<>();
    protected final Map<ChannelKey, Color> channelColorMap = new ConcurrentHashMap<>();

    public ImmutableColorMap() {
        this(null);
    }

    public ImmutableColorMap(ColorProvider fallbackProvider) {
        this.fallbackProvider = fallbackProvider;
    }

    public abstract Properties toProperties(boolean includeFallbacks);

    protected void putElementColor(ColoredElement coloredElement, Color color) {
        this.elementColorMap.put(coloredElement, color);
    }

    protected void putChannelColor(String groupId, String channelId, Color color) {
        putChannelColor(new ChannelKey(groupId.toLowerCase(), channelId.toLowerCase()), color);
    }

    protected void putChannelColor(ChannelKey channelKey, Color color) {
        this.channelColorMap.put(channelKey, color);
    }

    @Override
    public boolean hasElementColor(ColoredElement coloredElement) {
        // A local entry wins; the fallback is asked only when there is none, and a null fallback
        // counts as no.
        return elementColorMap.containsKey(coloredElement) || (fallbackProvider != null && fallbackProvider.hasElementColor(coloredElement));
    }

    @Override
    public Color getElementColor(ColoredElement coloredElement) {
        // Because null values cannot be stored, a null here always means there is no local entry,
        // which triggers the fallback lookup.
        Color color = this.elementColorMap.get(coloredElement);
        if (color == null && fallbackProvider != null) {
            return fallbackProvider.getElementColor(coloredElement);
        }
        return color;
    }

    @Override
    public boolean hasChannelColor(String groupId, String channelId) {
        return channelColorMap.containsKey(new ChannelKey(groupId.toLowerCase(), channelId.toLowerCase())) || (fallbackProvider != null && fallbackProvider.hasChannelColor(groupId, channelId));
    }

    @Override
    public Color getChannelColor(String groupId, String channelId) {
        Color color = this.channelColorMap.get(new ChannelKey(groupId.toLowerCase(), channelId.toLowerCase()));
        if (color == null && fallbackProvider != null) {
            return fallbackProvider.getChannelColor(groupId, channelId);
        }
        return color;
    }

    @Override
    public boolean hasColor(Color color) {
        // Compares with Color.equals against every stored value here, then along the fallback
        // chain.
        return elementColorMap.containsValue(color) || channelColorMap.containsValue(color) || (fallbackProvider != null && fallbackProvider.hasColor(color));
    }

    @Override
    public void addColorProviderListener(ColorProviderListener listener) {
        // Explicitly do nothing here - this color provider will never change
    }

    @Override
    public Set<ColoredElement> knownColoredElements(boolean includeFallback) {
        // Copies the key set so the caller gets an independent HashSet; the fallback is always
        // asked with true, so its own fallbacks are included too.
        var result = new HashSet<>(elementColorMap.keySet());
        if (includeFallback && fallbackProvider != null) {
            result.addAll(fallbackProvider.knownColoredElements(true));
        }
        return result;
    }

    @Override
    public Set<ChannelKey> knownChannels(boolean includeFallback) {
        var result = new HashSet<>(channelColorMap.keySet());
        if (includeFallback && fallbackProvider != null) {
            result.addAll(fallbackProvider.knownChannels(true));
        }
        return result;
    }
}
