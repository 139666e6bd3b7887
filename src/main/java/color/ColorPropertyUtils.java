/*
 * Converts between property-file keys and color keys, supplies default element colors for dark and
 * light themes, and produces candidate colors. Element keys have the form element.<name>, and
 * channel keys have the form channel."<group>"."<channel>" with both names lowercased. The parse
 * and format methods here are inverses of each other. The color lists are read from classpath text
 * files on every call, and random colors are drawn until their brightness suits the requested
 * background.
 */
package color;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;

/**
 * Utility methods for generating and parsing color-related properties.
 */
public class ColorPropertyUtils {

    /**
     * Used with matches(), so the whole key must fit; \w+ admits underscores, which names such as
     * data_background need.
     */
    public static final Pattern ELEMENT_KEY_REGEX = Pattern.compile("element\\.(?<elementName>\\w+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group and channel names are captured between double quotes and may hold any character except
     * a quote, including dots and spaces.
     */
    public static final Pattern CHANNEL_KEY_REGEX = Pattern.compile("channel\\.\"(?<groupName>[^\"]+)\"\\.\"(?<channelName>[^\"]+)\"", Pattern.CASE_INSENSITIVE);

    public static Optional<ColoredElement> getElement(String propertyFileKey) {
        Matcher matcher = ELEMENT_KEY_REGEX.matcher(propertyFileKey);
        if (matcher.matches()) {
            // The captured name is resolved case-insensitively, so "Element.Grid" yields GRID,
            // while a well-formed key with an unknown name such as "element.foo" still gives an
            // empty Optional.
            return ColoredElement.fromFileValue(matcher.group("elementName"));
        }
        return Optional.empty();
    }

    public static String toPropertyFileKey(ColoredElement element) {
        return "element." + element.getFileValue();
    }

    public static Optional<ChannelKey> getChannelKey(String propertyFileKey) {
        var matcher = CHANNEL_KEY_REGEX.matcher(propertyFileKey);
        if (matcher.matches()) {
            // Both names are lowercased so keys that differ only in case map to the same
            // ChannelKey; for example channel."EEG"."Fp1" gives group "eeg" and channel "fp1".
            var channelKey = new ChannelKey(matcher.group("groupName").toLowerCase(), matcher.group("channelName").toLowerCase());
            return Optional.of(channelKey);
        }
        return Optional.empty();
    }

    public static String toPropertyFileKey(String groupName, String channelName) {
        return "channel.\"" + groupName.toLowerCase() + "\".\"" + channelName.toLowerCase() + "\"";
    }

    public static String toPropertyFileKey(ChannelKey channelKey) {
        return toPropertyFileKey(channelKey.groupId(), channelKey.channelId());
    }

    /**
     * Each call builds a new mutable map; only six elements get defaults, so the cursor elements
     * are absent from it.
     */
    public static Map<ColoredElement, Color> getDefaultDarkElementColors() {
        var result = new HashMap<ColoredElement, Color>();
        result.put(ColoredElement.AXIS, Color.WHITESMOKE);
        result.put(ColoredElement.BACKGROUND, Color.BLACK);
        result.put(ColoredElement.GRID, Color.DARKGRAY);
        result.put(ColoredElement.DATA_BACKGROUND, Color.BLACK);
        result.put(ColoredElement.ANNOTATIONS, Color.RED);
        result.put(ColoredElement.COMMENTS, Color.YELLOW);
        return result;
    }

    public static Map<ColoredElement, Color> getDefaultLightElementColors() {
        var result = new HashMap<ColoredElement, Color>();
        result.put(ColoredElement.AXIS, Color.BLACK);
        result.put(ColoredElement.BACKGROUND, Color.WHITE);
        result.put(ColoredElement.GRID, Color.web("#a8e2ff"));
        result.put(ColoredElement.DATA_BACKGROUND, Color.WHITE);
        result.put(ColoredElement.ANNOTATIONS, Color.web("b31a1a"));
        result.put(ColoredElement.COMMENTS, Color.YELLOW);
        return result;
    }

    public static List<Color> getBrightColorList() {
        try (var stream = ColorPropertyUtils.class.getResourceAsStream("/color/brightcolors.txt")) {
            var rawFile = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
            // Splits on runs of vertical whitespace, so blank lines between entries are skipped;
            // each remaining line is trimmed and parsed with Color.web, and the resulting list is
            // unmodifiable.
            var lines = rawFile.split("\\v+");
            return Arrays.stream(lines).map(String::trim).map(Color::web).toList();
        } catch (IOException e) {
            throw new IllegalStateException("Could not load bright color list from file", e);
        }
    }

    public static List<Color> getDarkColorList() {
        try (var stream = ColorPropertyUtils.class.getResourceAsStream("/color/darkcolors.txt")) {
            var rawFile = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
            var lines = rawFile.split("\\v+");
            return Arrays.stream(lines).map(String::trim).map(Color::web).toList();
        } catch (IOException e) {
            throw new IllegalStateException("Could not load dark color list from file", e);
        }
    }

    public static Color generateRandomColor(boolean brightColor) {
        var random = new Random();
        Color candidateColor = null;
        // Loops until the brightness fits: a bright request rejects anything below 0.5 and a dark
        // one anything above 0.5, so exactly 0.5 passes either way.
        while (candidateColor == null
                || (brightColor && candidateColor.getBrightness() < 0.5)
                || (!brightColor && candidateColor.getBrightness() > 0.5)) {
            // Scaling a double in [0, 1) by 256 and truncating gives each channel an integer from
            // 0 to 255; for example 0.999 becomes 255.
            candidateColor = Color.rgb((int) (256.0 * random.nextDouble(0.0, 1.0)),
                    (int) (256.0 * random.nextDouble(0.0, 1.0)),
                    (int) (256.0 * random.nextDouble(0.0, 1.0)));
        }
        return candidateColor;
    }

    private ColorPropertyUtils() {
    }
}
