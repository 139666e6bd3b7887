/*
 * Loads the window icons from classpath resources next to this class. A missing file is logged and
 * skipped, so the list can be shorter or even empty.
 */
package appBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's window icons, in the sizes the stages pick from.
 */
public class IconsFX
{
	private static final Logger LOGGER = LoggerFactory.getLogger(IconsFX.class);

	/**
	 * Small icon first, then the full-size icon.
	 */
	private static final String[] APP_ICON_FILES = { "icons/QPS_16x16.png", "icons/QPS.png" };

	public static List<Image> getAppIcons()
	{
		List<Image> icons = new ArrayList<>();
		for (String iconFile : APP_ICON_FILES)
		{
			InputStream stream = IconsFX.class.getResourceAsStream(iconFile);
			if (stream == null)
				LOGGER.warn("Application icon {} not found", iconFile);
			else
				icons.add(new Image(stream));
		}
		return icons;
	}
}
