/*
 * Holds a mutable set of element and channel colours loaded from a properties file or a Properties
 * object, and writes them back out. Construction reads every key that ColorPropertyUtils maps to
 * an element or channel, then fills any element still missing from a dark or light default set,
 * chosen by the brightness of the background colour. toProperties keeps only colours that differ
 * from the fallback providers. commit writes those colours to a file, optionally merged over the
 * fallback maps' own properties.
 */
package color;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

import utils.javafx.ColorUtil;

public class PropertiesFileMutableColorPropertyMap extends MutableColorPropertyMap
{
	/**
	 * Null when the map is built from a Properties object, in which case the no-argument commit
	 * writes nothing and returns false.
	 */
	private final File startFile;

	public PropertiesFileMutableColorPropertyMap(File startFile, 
										 		 ColorProvider fallbackFixedProvider, 
										 		 MutableColorPropertyProvider fallbackMutablePropertyProvider)
	{
		super(fallbackFixedProvider, fallbackMutablePropertyProvider);

		this.startFile = startFile;
		// A file that does not exist loads as empty, so every element colour then comes from the
		// defaults.
		populateLocal(startFile);
	}

	public PropertiesFileMutableColorPropertyMap(Properties startingProperties,
												 ColorProvider fallbackFixedProvider, 
												 MutableColorPropertyProvider fallbackMutablePropertyProvider)
	{
		super(fallbackFixedProvider, fallbackMutablePropertyProvider);
		
		startFile = null;
		populateLocal(startingProperties);
	}

	public Properties toProperties()
	{
		Properties properties = new Properties();
		// An element is left out when the mutable fallback holds the very same property or an
		// equal colour, or when the fixed fallback holds an equal colour, so only overrides are
		// saved; e.g. a local black background over a fixed black background writes no key.
		elementColorMap.forEach((element, colorObjectProperty) -> {
			if (fallbackMutablePropertyProvider != null && fallbackMutablePropertyProvider.hasElementColor(element))
			{
				ObjectProperty<Color> fallbackProperty = fallbackMutablePropertyProvider.getElementColorAsProperty(element);
				if (fallbackProperty == colorObjectProperty || fallbackProperty.get().equals(colorObjectProperty.get()))
					return;
			}
			if (fallbackFixedProvider != null && fallbackFixedProvider.hasElementColor(element))
			{
				Color fallbackColor = fallbackFixedProvider.getElementColor(element);
				if (fallbackColor.equals(colorObjectProperty.get()))
					return;
			}
			String key = ColorPropertyUtils.toPropertyFileKey(element);
			String webColor = ColorUtil.toWebColor(colorObjectProperty.get());

			properties.put(key, webColor);
		});

		// Channels get the same override filtering as elements, looked up by group id and channel
		// id.
		channelColorMap.forEach((channelKey, colorObjectProperty) -> {
			if (fallbackMutablePropertyProvider != null
					&& fallbackMutablePropertyProvider.hasChannelColor(channelKey.groupId(), channelKey.channelId()))
			{
				final ObjectProperty<Color> fallbackProperty =
						fallbackMutablePropertyProvider.getChannelColorAsProperty(channelKey.groupId(), channelKey.channelId());
				if (fallbackProperty == colorObjectProperty || fallbackProperty.get().equals(colorObjectProperty.get()))
					return;
			}
			if (fallbackFixedProvider != null
					&& fallbackFixedProvider.hasChannelColor(channelKey.groupId(), channelKey.channelId()))
			{
				final Color fallbackColor = fallbackFixedProvider.getChannelColor(channelKey.groupId(), channelKey.channelId());
				if (fallbackColor.equals(colorObjectProperty.get()))
					return;
			}

			String key = ColorPropertyUtils.toPropertyFileKey(channelKey);
			String webColor = ColorUtil.toWebColor(colorObjectProperty.get());

			properties.put(key, webColor);
		});

		return properties;
	}

	@Override
	public boolean commit()
	{
		if (startFile != null)
		{
			return commit(startFile, false);
		}
		return false;
	}

	@Override
	public boolean commit(File file, boolean includeFallbacks)
	{
		final Properties outputProperties = new Properties();

		// Fixed fallback entries go in first, then mutable fallback entries, then this map's own,
		// so on a duplicate key the later putAll wins and local overrides replace fallback values.
		if (includeFallbacks && fallbackFixedProvider != null
			&& fallbackFixedProvider instanceof PropertiesFileImmutableColorMap fallbackImmutableMap)
		{
			outputProperties.putAll(fallbackImmutableMap.toProperties(true));
		}

		if (includeFallbacks && fallbackMutablePropertyProvider != null
			&& fallbackMutablePropertyProvider instanceof PropertiesFileMutableColorPropertyMap fallbackMutableMap)
		{
			outputProperties.putAll(fallbackMutableMap.toProperties());
		}

		outputProperties.putAll(toProperties());

		try (FileWriter writer = new FileWriter(file))
		{
			outputProperties.store(writer, null);

			// The changes flag is cleared only after store succeeds; a write failure becomes an
			// IllegalStateException rather than a false return.
			changes = false;
			return true;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("File " + file + " could not be written as a color properties file");
		}
	}

	private void populateLocal(File file)
	{
		Properties properties = new Properties();
		// A missing or null file is treated as empty properties; an existing file that cannot be
		// read raises IllegalArgumentException.
		if (file != null && file.exists())
		{
			try (FileReader reader = new FileReader(file))
			{
				properties.load(reader);
			}
			catch (IOException e)
			{
				throw new IllegalArgumentException("File " + file + " could not be parsed as a color properties file");
			}
		}
		populateLocal(properties);
	}

	private void populateLocal(Properties properties)
	{
		// A key may match an element, a channel, or neither, and keys that match nothing are
		// skipped; Color.web throws IllegalArgumentException for a value it cannot parse, which
		// aborts construction.
		properties.stringPropertyNames().forEach(s -> {
			ColorPropertyUtils.getElement(s).ifPresent(element -> {
				String rawColor = properties.get(s).toString();
				final Color color = Color.web(rawColor);

				setElementColor(element, color);
			});
			ColorPropertyUtils.getChannelKey(s).ifPresent(channelKey -> {
				String rawColor = properties.get(s).toString();
				final Color color = Color.web(rawColor);

				setChannelColor(channelKey.groupId(), channelKey.channelId(), color);
			});
		});

		// Populate any remaining default elements
		Map<ColoredElement, Color> defaultDarkElementColors = ColorPropertyUtils.getDefaultDarkElementColors();
		Map<ColoredElement, Color> defaultLightElementColors = ColorPropertyUtils.getDefaultLightElementColors();

		// Define background colour if none is set
		if (!hasElementColor(ColoredElement.BACKGROUND))
		{
			setElementColor(ColoredElement.BACKGROUND, defaultDarkElementColors.get(ColoredElement.BACKGROUND));
		}
		// The background must already be set here because its brightness picks the defaults: 0.3
		// selects the dark set, 0.5 or more the light set.
		boolean useDarkElementDefaults = getElementColor(ColoredElement.BACKGROUND).getBrightness() < 0.5;

		Map<ColoredElement, Color> defaultsMap =
				useDarkElementDefaults ? defaultDarkElementColors : defaultLightElementColors;

		// Only elements with no colour yet are filled, so loaded colours are never replaced by
		// defaults.
		for (Map.Entry<ColoredElement, Color> entry : defaultsMap.entrySet())
		{
			if (!hasElementColor(entry.getKey()))
			{
				setElementColor(entry.getKey(), entry.getValue());
			}
		}
	}
}
