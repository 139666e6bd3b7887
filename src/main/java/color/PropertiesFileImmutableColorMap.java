/*
 * Reads color entries from a properties file or Properties object into the parent's element and
 * channel color maps once, at construction, and writes them back out as web color strings. Each
 * key is checked against both element and channel key formats through ColorPropertyUtils, and keys
 * matching neither are ignored. Values must parse as web colors.
 */
package color;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import javafx.scene.paint.Color;

import utils.javafx.ColorUtil;

/**
 * An immutable color map that is backed by a properties file.
 * You have to create a new instance to change colors.
 */
public class PropertiesFileImmutableColorMap extends ImmutableColorMap
{
    /**
     * Loads without a fallback provider.
     */
    public PropertiesFileImmutableColorMap(File file)
    {
        populateLocal(file);
    }

    public PropertiesFileImmutableColorMap(File file, ColorProvider fallbackProvider)
    {
        super(fallbackProvider);
        populateLocal(file);
    }

    public PropertiesFileImmutableColorMap(Properties properties, ColorProvider fallbackProvider)
    {
        super(fallbackProvider);
        populateLocal(properties);
    }

    /**
     * Fallback entries are added first so this map's own entries overwrite any with the same key;
     * fallbacks are included only when the fallback is also this class, recursing through its own
     * fallbacks.
     */
    @Override
    public Properties toProperties(boolean includeFallbacks)
    {
        Properties outputProperties = new Properties();

        if (includeFallbacks && fallbackProvider != null && fallbackProvider instanceof PropertiesFileImmutableColorMap fallbackProps)
        {
            outputProperties.putAll(fallbackProps.toProperties(true));
        }

        elementColorMap.forEach((element, color) ->
        {
            String key = ColorPropertyUtils.toPropertyFileKey(element);
            String webColor = ColorUtil.toWebColor(color);
            outputProperties.put(key, webColor);
        });

        channelColorMap.forEach((channelKey, color) ->
        {
            String key = ColorPropertyUtils.toPropertyFileKey(channelKey);
            String webColor = ColorUtil.toWebColor(color);
            outputProperties.put(key, webColor);
        });

        return outputProperties;
    }

    // Helper method to populate values from a file
    private void populateLocal(File file)
    {
        Properties properties = new Properties();
        // try-with-resources closes the reader; any read failure is rethrown as
        // IllegalArgumentException without the original cause.
        try (FileReader reader = new FileReader(file))
        {
            properties.load(reader);
            populateLocal(properties);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("File " + file + " could not be parsed as a color properties file");
        }
    }

    // Helper method to populate values from properties on construction
    private void populateLocal(Properties properties)
    {
        // A key is tried as both an element and a channel key; Color.web throws
        // IllegalArgumentException on an unparseable value, which escapes the constructor.
        properties.stringPropertyNames().forEach(s ->
        {
            ColorPropertyUtils.getElement(s).ifPresent(element ->
            {
                String rawColor = properties.get(s).toString();
                Color color = Color.web(rawColor);

                putElementColor(element, color);
            });

            ColorPropertyUtils.getChannelKey(s).ifPresent(channelKey ->
            {
                String rawColor = properties.get(s).toString();
                Color color = Color.web(rawColor);
                putChannelColor(channelKey, color);
            });
        });
    }
}
