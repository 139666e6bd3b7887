/*
 * Keeps an editable color for each UI element and channel, each in its own JavaFX property, and
 * builds these lazily on first lookup. A new entry copies its value from the mutable fallback and
 * then keeps following it; failing that it copies the fixed fallback; failing both it gets a
 * freshly generated color not already used anywhere in the chain. Every local property carries a
 * listener that sets the changes flag and notifies registered ColorProviderListeners, so edits
 * made through a color picker surface as uncommitted changes. Clearing resets entries to fallback
 * values without removing them, and committing is left to subclasses.
 */
package color;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * Implements a mutable color mapping, built for use as a user-facing implementation where colors can be assigned
 * to various UI elements.
 * <p>
 * Internally, each element/channel color is backed by a JavaFX SimpleObjectProperty for ease of use via the JavaFX UI,
 * especially the color picker element.
 */
public abstract class MutableColorPropertyMap implements MutableColorPropertyProvider {

    /**
     * Either fallback may be null; the fixed fallback is consulted only after the mutable one.
     */
    protected final ColorProvider fallbackFixedProvider;
    protected final MutableColorPropertyProvider fallbackMutablePropertyProvider;

    protected final Map<ColoredElement, ObjectProperty<Color>> elementColorMap = new ConcurrentHashMap<>();
    protected final Map<ChannelKey, ObjectProperty<Color>> channelColorMap = new ConcurrentHashMap<>();

    /**
     * Set when a local color changes or a color is generated, and read by hasUncommittedChanges;
     * nothing in this class resets it.
     */
    protected boolean changes = false;

    private final List<ColorProviderListener> listeners = new ArrayList<>();
    /**
     * Each instance loads its own copies of the bright and dark lists from the resource files, so
     * construction fails with IllegalStateException if a list cannot be read. Colors are removed
     * from these queues as they are handed out.
     */
    private final Queue<Color> brightColors = new LinkedList<>(ColorPropertyUtils.getBrightColorList());
    private final Queue<Color> darkColors = new LinkedList<>(ColorPropertyUtils.getDarkColorList());

    /**
     * Constructor accepting both immutable and mutable fallback color mappings for this color mapping.
     *
     * @param fallbackFixedProvider       A fallback color mapping that will never change.
     * @param fallbackMutablePropertyProvider A fallback color mapping that may change after this class has been constructed.
     */
    protected MutableColorPropertyMap(ColorProvider fallbackFixedProvider,
                                   MutableColorPropertyProvider fallbackMutablePropertyProvider) {
        this.fallbackFixedProvider = fallbackFixedProvider;
        this.fallbackMutablePropertyProvider = fallbackMutablePropertyProvider;
    }

    @Override
    public ObjectProperty<Color> getElementColorAsProperty(ColoredElement coloredElement) {
        // Checked before computeIfAbsent because the mapping function cannot report whether it
        // ran.
        boolean isNew = !this.elementColorMap.containsKey(coloredElement);
        ObjectProperty<Color> property = this.elementColorMap.computeIfAbsent(coloredElement, key -> {
            if (fallbackMutablePropertyProvider != null && fallbackMutablePropertyProvider.hasElementColor(coloredElement)) {
                var fallbackProperty = fallbackMutablePropertyProvider.getElementColorAsProperty(coloredElement);
                var result = new SimpleObjectProperty<>(fallbackProperty.get());
                // The copy follows every later fallback change, which also overwrites any color
                // set locally in the meantime. Through the local listener added below, each such
                // change also marks this map changed and notifies.
                fallbackProperty.addListener((observable, oldValue, newValue) -> result.set(newValue));
                return result;
            } else if (fallbackFixedProvider != null && fallbackFixedProvider.hasElementColor(coloredElement)) {
                // A fixed fallback value is copied once, with no link back to that provider.
                return new SimpleObjectProperty<>(fallbackFixedProvider.getElementColor(coloredElement));
            } else {
                // A generated color exists nowhere else yet, so it counts as an uncommitted
                // change.
                this.changes = true;
                // Example: a black background has brightness 0, which is below 0.5, so bright
                // colors are chosen for contrast; the background itself always draws from the dark
                // set. The background is read through backgroundColorWithoutLookup because this
                // code runs inside computeIfAbsent on elementColorMap, and ConcurrentHashMap
                // forbids a mapping function from modifying that same map.
                boolean useBrightSet = coloredElement != ColoredElement.BACKGROUND
                        && hasElementColor(ColoredElement.BACKGROUND)
                        && (backgroundColorWithoutLookup().getBrightness() < 0.5);
                var color = generateNewColorFromBackupSets(useBrightSet);
                return new SimpleObjectProperty<>(color);
            }
        });
        // The listener is added only when this call created the property.
        if (isNew) {
            // Fires on every later value change, whether it comes from a color picker,
            // setElementColor, clearing or a followed fallback.
            property.addListener((observable, oldValue, newValue) -> {
                changes = true;
                notifyListeners();
            });
        }
        return property;
    }

    @Override
    public ObjectProperty<Color> getChannelColorAsProperty(String groupId, String channelId) {
        // Ids are lowercased before both the check and the lookup, so "EEG"/"Fp1" and "eeg"/"fp1"
        // share one property.
        boolean isNew = !this.channelColorMap.containsKey(new ChannelKey(groupId.toLowerCase(), channelId.toLowerCase()));
        ObjectProperty<Color> property = this.channelColorMap.computeIfAbsent(new ChannelKey(groupId.toLowerCase(), channelId.toLowerCase()), channelKey -> {
            // The fallbacks are asked with the original-case ids.
            if (fallbackMutablePropertyProvider != null && fallbackMutablePropertyProvider.hasChannelColor(groupId, channelId)) {
                var fallbackProperty = fallbackMutablePropertyProvider.getChannelColorAsProperty(groupId, channelId);
                var result = new SimpleObjectProperty<>(fallbackProperty.get());
                fallbackProperty.addListener((observable, oldValue, newValue) -> result.set(newValue));
                return result;
            } else if (fallbackFixedProvider != null && fallbackFixedProvider.hasChannelColor(groupId, channelId)) {
                return new SimpleObjectProperty<>(fallbackFixedProvider.getChannelColor(groupId, channelId));
            } else {
                this.changes = true;
                // Unlike the element path, this reads the background through getElementColor. That
                // works because it touches elementColorMap rather than channelColorMap, but it may
                // create a local background entry as a side effect.
                boolean useBrightSet = this.hasElementColor(ColoredElement.BACKGROUND) && (this.getElementColor(ColoredElement.BACKGROUND).getBrightness() < 0.5);
                // Prefers a hue shared with same-named channels in other groups before falling
                // back to the preset lists.
                var color = generateNewColorFromExistingChannels(channelId, useBrightSet);
                return new SimpleObjectProperty<>(color);
            }
        });
        // A property that was already mapped got its listener when it was created, so adding
        // another would notify twice for each change.
        if (isNew) {
            property.addListener((o, oldValue, newValue) -> {
                changes = true;
                notifyListeners();
            });
        }
        return property;
    }

    protected ObjectProperty<Color> getChannelColorAsPropertyNoGeneration(String groupId, String channelId) {
        // A plain read that returns null when the key is absent and never generates a color; ids
        // are used as given, so callers must pass them already lowercased, as stored.
        return this.channelColorMap.get(new ChannelKey(groupId, channelId));
    }

    @Override
    public boolean hasElementColor(ColoredElement coloredElement) {
        // Looks only at keys, so it creates nothing; a true result can come from either fallback
        // even when no local property exists yet.
        return elementColorMap.containsKey(coloredElement)
                || (fallbackMutablePropertyProvider != null && fallbackMutablePropertyProvider.hasElementColor(coloredElement))
                || (fallbackFixedProvider != null && fallbackFixedProvider.hasElementColor(coloredElement));
    }

    @Override
    public Color getElementColor(ColoredElement coloredElement) {
        // Goes through the property getter, so a first call creates and keeps a local property,
        // possibly with a generated color; getChannelColor behaves the same way.
        return this.getElementColorAsProperty(coloredElement).get();
    }

    @Override
    public boolean hasChannelColor(String groupId, String channelId) {
        // The local check lowercases to match the stored keys.
        return channelColorMap.containsKey(new ChannelKey(groupId.toLowerCase(), channelId.toLowerCase()))
                || (fallbackMutablePropertyProvider != null && fallbackMutablePropertyProvider.hasChannelColor(groupId, channelId))
                || (fallbackFixedProvider != null && fallbackFixedProvider.hasChannelColor(groupId, channelId));
    }

    @Override
    public Color getChannelColor(String groupId, String channelId) {
        return this.getChannelColorAsProperty(groupId, channelId).get();
    }

    @Override
    public boolean hasUncommittedChanges() {
        return changes;
    }

    @Override
    public void setElementColor(ColoredElement coloredElement, Color color) {
        // Properties made here notify listeners like those from the getters.
        if (this.elementColorMap.containsKey(coloredElement)) {
            // The existing property's own listener sets changes and notifies when the value
            // actually differs. A property copied from the mutable fallback will still be
            // overwritten by later fallback changes.
            elementColorMap.get(coloredElement).set(color);
        } else {
            var property = new SimpleObjectProperty<>(color);
            // The listener is attached after the initial value is stored, so this first assignment
            // neither sets changes nor notifies; only later changes do.
            property.addListener((o, p, q) -> {
                this.changes = true;
                notifyListeners();
            });
            this.elementColorMap.put(coloredElement, property);
        }
    }

    @Override
    public void setChannelColor(String groupId, String channelId, Color color) {
        var key = new ChannelKey(groupId.toLowerCase(), channelId.toLowerCase());
        if (this.channelColorMap.containsKey(key)) {
            channelColorMap.get(key).set(color);
        } else {
            var property = new SimpleObjectProperty<>(color);
            property.addListener((o, p, q) -> {
                this.changes = true;
                notifyListeners();
            });
            this.channelColorMap.put(key, property);
        }
    }

    @Override
    public boolean hasColor(Color color) {
        // Compares every local property value with Color.equals, then asks the mutable fallback
        // and then the fixed one.
        return elementColorMap.values().stream().anyMatch(prop -> prop.get().equals(color))
                || channelColorMap.values().stream().anyMatch(prop -> prop.get().equals(color))
                || (fallbackMutablePropertyProvider != null && fallbackMutablePropertyProvider.hasColor(color))
                || (fallbackFixedProvider != null && fallbackFixedProvider.hasColor(color));
    }

    @Override
    public void clearCustomColors() {
        // The key sets are copied into arrays before iterating. Entries stay in the maps and are
        // only reset to fallback values, so an entry with no fallback keeps its color.
        this.clearElementColors(this.elementColorMap.keySet().toArray(new ColoredElement[0]));
        this.clearChannelColors(this.channelColorMap.keySet().toArray(new ChannelKey[0]));
    }

    @Override
    public void addColorProviderListener(ColorProviderListener listener) {
        // Listeners are kept in registration order and called in that order by notifyListeners;
        // the same listener can be added more than once.
        this.listeners.add(listener);
    }

    @Override
    public Set<ColoredElement> knownColoredElements(boolean includeFallback) {
        // Returns a fresh HashSet that callers may modify; with includeFallback it adds the keys
        // of both fallback chains, each asked with true.
        var outputSet = new HashSet<>(this.elementColorMap.keySet());
        if (includeFallback) {
            if (fallbackMutablePropertyProvider != null) {
                outputSet.addAll(fallbackMutablePropertyProvider.knownColoredElements(true));
            }
            if (fallbackFixedProvider != null) {
                outputSet.addAll(fallbackFixedProvider.knownColoredElements(true));
            }
        }
        return outputSet;
    }

    @Override
    public Set<ChannelKey> knownChannels(boolean includeFallback) {
        var outputSet = new HashSet<>(this.channelColorMap.keySet());
        if (includeFallback) {
            if (fallbackMutablePropertyProvider != null) {
                outputSet.addAll(fallbackMutablePropertyProvider.knownChannels(true));
            }
            if (fallbackFixedProvider != null) {
                outputSet.addAll(fallbackFixedProvider.knownChannels(true));
            }
        }
        return outputSet;
    }

    @Override
    public void clearElementColors(ColoredElement... elements) {
        for (var element : elements) {
            var colorObjectProperty = this.elementColorMap.get(element);
            // Elements that were never looked up or set here have no local property and are
            // skipped.
            if (colorObjectProperty == null) {
                continue;
            }
            // The mutable fallback takes precedence. If neither fallback defines the element, its
            // color is left as it is; a reset that changes the value fires the listener, which
            // sets changes and notifies.
            if (this.fallbackMutablePropertyProvider != null && this.fallbackMutablePropertyProvider.hasElementColor(element)) {
                colorObjectProperty.set(this.fallbackMutablePropertyProvider.getElementColor(element));
            } else if (this.fallbackFixedProvider != null && this.fallbackFixedProvider.hasElementColor(element)) {
                colorObjectProperty.set(this.fallbackFixedProvider.getElementColor(element));
            }
        }
    }

    @Override
    public void clearChannelColor(String groupId, String channelId) {
        // Uses the generating getter, so a channel without a local property first gets one
        // created, possibly with a new color, before the reset.
        var colorObjectProperty = this.getChannelColorAsProperty(groupId, channelId);
        if (colorObjectProperty != null) {
            if (this.fallbackMutablePropertyProvider != null && this.fallbackMutablePropertyProvider.hasChannelColor(groupId, channelId)) {
                colorObjectProperty.set(this.fallbackMutablePropertyProvider.getChannelColor(groupId, channelId));
            } else if (this.fallbackFixedProvider != null && this.fallbackFixedProvider.hasChannelColor(groupId, channelId)) {
                colorObjectProperty.set(this.fallbackFixedProvider.getChannelColor(groupId, channelId));
            }
        }
    }

    @Override
    public void clearChannelColors(ChannelKey... keys) {
        for (var key : keys) {
            this.clearChannelColor(key.groupId(), key.channelId());
        }
    }

    @Override
    public boolean hasCustomElementColors(ColoredElement... elements) {
        // Without any fallback there is nothing to differ from, so the answer is false; an empty
        // element list also yields false.
        if (this.fallbackMutablePropertyProvider == null && this.fallbackFixedProvider == null) {
            return false;
        }
        for (var element : elements) {
            if (this.elementColorMap.containsKey(element)) {
                var testColor = this.elementColorMap.get(element).get();
                // Each fallback is compared on its own, so differing from either counts: a local
                // red GRID with red in the mutable fallback and blue in the fixed one returns
                // true.
                if (this.fallbackMutablePropertyProvider != null && this.fallbackMutablePropertyProvider.hasElementColor(element)) {
                    if (!this.fallbackMutablePropertyProvider.getElementColor(element).equals(testColor)) {
                        return true;
                    }
                }
                if (this.fallbackFixedProvider != null && this.fallbackFixedProvider.hasElementColor(element)) {
                    if (!this.fallbackFixedProvider.getElementColor(element).equals(testColor)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void notifyListeners() {
        // Runs on the thread that changed the property, in registration order.
        listeners.forEach(ColorProviderListener::notifyChange);
    }

    // Reads the background color without inserting into elementColorMap; only call when it has one.
    private Color backgroundColorWithoutLookup() {
        var localProperty = this.elementColorMap.get(ColoredElement.BACKGROUND);
        if (localProperty != null) {
            return localProperty.get();
        }
        if (fallbackMutablePropertyProvider != null && fallbackMutablePropertyProvider.hasElementColor(ColoredElement.BACKGROUND)) {
            return fallbackMutablePropertyProvider.getElementColor(ColoredElement.BACKGROUND);
        }
        // Reached only when neither the local map nor the mutable fallback has a background. The
        // caller's prior hasElementColor(BACKGROUND) check then guarantees the fixed fallback
        // exists and defines one.
        return fallbackFixedProvider.getElementColor(ColoredElement.BACKGROUND);
    }

    // Derives a new color from the hue of other channels that share the same channel id
    private Color generateNewColorFromExistingChannels(String channelId, boolean useBrightBackupSet) {
        // Gathers a color for every known channel, local or from either fallback, whose channel id
        // matches in any case, whatever its group.
        var knownColorsForChannelId = knownChannels(true).stream()
                .filter(channelKey -> channelKey.channelId().equalsIgnoreCase(channelId))
                .map(channelKey -> {
                    // Reads without generation, so looking up siblings never creates entries; the
                    // mutable fallback's own map is read the same way, but only when it is a
                    // MutableColorPropertyMap.
                    var existingColorProperty = getChannelColorAsPropertyNoGeneration(channelKey.groupId(), channelKey.channelId());
                    if (existingColorProperty == null && this.fallbackMutablePropertyProvider != null) {
                        var provider = this.fallbackMutablePropertyProvider;
                        if (provider instanceof MutableColorPropertyMap mutableMap) {
                            existingColorProperty = mutableMap.getChannelColorAsPropertyNoGeneration(channelKey.groupId(), channelKey.channelId());
                        }
                    }
                    if (existingColorProperty != null && existingColorProperty.get() != null) {
                        return existingColorProperty.get();
                    }
                    if (this.fallbackFixedProvider != null) {
                        var result = this.fallbackFixedProvider.getChannelColor(channelKey.groupId(), channelKey.channelId());
                        if (result != null) {
                            return result;
                        }
                    }
                    // A sibling with no resolvable color still contributes white, whose hue is 0,
                    // so that hue becomes the base if this sibling comes last.
                    return Color.WHITE;
                })
                .toList();
        if (!knownColorsForChannelId.isEmpty()) {
            // The list follows the iteration order of a HashSet, so insertion order does not
            // decide which sibling supplies the hue.
            var baseColor = knownColorsForChannelId.getLast();
            double hue = baseColor.getHue();
            Color candidateColor = null;
            Random random = new Random();
            // Brightness is drawn from [0.5, 1.0) for a dark background and from [0.1, 0.5) for a
            // light one, and saturation from [0.25, 1.0). Example: a sibling of hue 120 on a black
            // background may give hsb(120, 0.6, 0.8).
            double minimumBrightness = useBrightBackupSet ? 0.5 : 0.1;
            double maximumBrightness = useBrightBackupSet ? 1.0 : 0.5;
            // Retries until the candidate matches no sibling and no color used anywhere in this
            // map or its fallbacks.
            while (candidateColor == null || knownColorsForChannelId.contains(candidateColor) || hasColor(candidateColor)) {
                candidateColor = Color.hsb(hue, random.nextDouble(0.25, 1.0), random.nextDouble(minimumBrightness, maximumBrightness));
            }
            return candidateColor;
        }
        // No sibling channel exists, so the preset lists are used.
        return generateNewColorFromBackupSets(useBrightBackupSet);
    }

    private Color generateNewColorFromBackupSets(boolean useBrightSet) {
        Color candidateColor = null;
        // Polling removes each preset, so a preset that is already in use is discarded and never
        // offered again by this instance. Once the matching queue is empty, random colors of the
        // right brightness are drawn until an unused one appears.
        while (candidateColor == null || hasColor(candidateColor)) {
            if (useBrightSet && !this.brightColors.isEmpty()) {
                candidateColor = this.brightColors.poll();
            } else if (!useBrightSet && !darkColors.isEmpty()) {
                candidateColor = this.darkColors.poll();
            } else {
                candidateColor = ColorPropertyUtils.generateRandomColor(useBrightSet);
            }
        }
        return candidateColor;
    }
}
