package properties;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.text.Font;

import utils.listeners.QChangeHandler;
import utils.listeners.QChangeListener;

public class AppFonts {
	private final Map<String, Font> appFonts = new HashMap<>();
	private final Map<String, Font> appFontDefaults = new HashMap<>();
	private boolean isDefaults;
	private final QChangeHandler<ControlFont> registeredListeners;

	public AppFonts() {
		// The defaults must be built before the working fonts are copied from them.
		buildDefaults();
		initialiseToDefaults();
		isDefaults = true;
		// The listener handler is created last, so no listener can fire during construction.
		registeredListeners = new QChangeHandler<>();
	}

	private void buildDefaults() {

		Font defaultFont = Font.getDefault();

		appFontDefaults.put("X Axis", new Font(defaultFont.getName(), 10.0));
		appFontDefaults.put("Y Axes", new Font(defaultFont.getName(), 10.0));
		appFontDefaults.put("Annotations", new Font(defaultFont.getName(), 12.0));
		appFontDefaults.put("Summary Grid", new Font(defaultFont.getName(), 12.0));
		appFontDefaults.put("Channels Tree", new Font(defaultFont.getName(), 12.0));
		appFontDefaults.put("Statistics Grid", new Font(defaultFont.getName(), 12.0));

	}

	private void initialiseToDefaults() {

		// Each entry is copied so that later changes to a working font never alter its default.
		for (Map.Entry<String, Font> entry : appFontDefaults.entrySet()) {
			String controlName = entry.getKey();
			Font font = entry.getValue();
			Font fontCopy = new Font(font.getName(), font.getSize());
			appFonts.put(controlName, fontCopy);
		}
	}

	public Map<String, Font> getAppFonts() {
		return appFonts;
	}

	public Map<String, Font> getAppFontDefaults() { return appFontDefaults; }

	public void setToDefaults() {
		appFonts.clear();
		initialiseToDefaults();
		isDefaults = true;
		// Fire the change listeners so the UI can be updated
		ControlFont controlFont = new ControlFont(true);
		// A ControlFont built with true signals a full reset rather than a change to a single
		// control.
		registeredListeners.fire(controlFont);
	}

	public Font getFont(String controlName) {
		return appFonts.get(controlName);
	}

	/**
	 * Returns the size of the font as an int for the given control name,
	 * or -1 if the controlName is not found.
	 * @param controlName the name of the control for which to return the
	 * font size.
	 */
	public int getFontSize(String controlName) {
		Font font = appFonts.get(controlName);
		if (font == null) {
			return -1;
		}
		return (int) font.getSize();
	}

	/**
	 * Method for setting a specific font size
	 * @param controlName
	 * @param fontSize
	 */
	public boolean setFontSize(String controlName, int fontSize) {
		// Only controls present in the defaults can be changed. Unknown names return false and
		// fire nothing.
		Font font = appFonts.get(controlName);
		if (font == null)
			return false;

		Font fontReplacement = new Font(font.getName(), fontSize);
		appFonts.remove(controlName);

		appFonts.put(controlName, fontReplacement);

		// The new font's text is also written into the stored config map, so the app configuration
		// must already hold a fonts map.
		Map<String, String> fontMap = ConfigManager.getInstance().getAppConfigManager().getAppFontsPropertiesMap();
		fontMap.put(controlName, fontReplacement.toString());
		ConfigManager.getInstance().getAppConfigManager().setAppFontsPropertiesMap(fontMap);

		// This lookup cannot return null, because the working font keys always equal the default
		// keys.
		int defaultFontSize = (int) appFontDefaults.get(controlName).getSize();

		// The flag reflects only the control changed last, not whether every font is at its
		// default.
		if (defaultFontSize == fontSize)
			isDefaults = true;
		else
			isDefaults = false;

		ControlFont controlFont = new ControlFont(controlName, fontReplacement);
		registeredListeners.fire(controlFont);

		return true;
	}

	/**
	 * Used to save and retrieve the fonts from config properties using String to Map mapper
	 * @param fonts
	 */
	public void setFontSizes(Map<String, String> fonts) {

		// replace adds no new keys, so unknown control names in the map are ignored.
		for (Map.Entry<String, String> entry : fonts.entrySet()) {

			String controlName = entry.getKey();
			String font = entry.getValue();

			// The listeners are not fired here, and the stored config map is left unchanged.
			Font fontCopy = parseFontString(font);

			appFonts.replace(controlName, fontCopy);
		}
	}

	/**
	 * Method for parsing a String font value, extracting the font number portion of the string and returning this as a
	 * Font with the number portion as 'size'.
	 * @param fontString
	 * @return
	 */
	private Font parseFontString(String fontString) {
		// Assume a default size of 12
		double size = 12;
		// Only the last space-separated token is checked for a size. For example, "... size=14.0]"
		// yields 14, because only the first run of digits is read and the decimal part is dropped.
		String[] parts = fontString.split(" ");
		String partSize = parts[parts.length -1];
		if (partSize.contains("size")) {
			// Extract the number from the string using regex
			Pattern pattern = Pattern.compile("\\d+");
			Matcher matcher = pattern.matcher(partSize);
			if (matcher.find())
				size = Double.parseDouble(matcher.group());
		}
		// The whole string is passed as the family name. When the token has no "size" text, the
		// size stays at 12.
		return Font.font(fontString, size);
	}

	public boolean isDefaults() {
		return isDefaults;
	}

	public Font getDefaultFont(String controlName) {
		return appFontDefaults.get(controlName);
	}

	/**
	 * Returns the size of the default font as an int for the given control name,
	 * or -1 if the controlName is not found.
	 * @param controlName the name of the control for which to return a
	 * default font size, or -1 if the controlName is not found.
	 */
	public int getDefaultFontSize(String controlName) {
		Font font = appFontDefaults.get(controlName);
		if (font == null) {
			return -1;
		}
		return (int) font.getSize();
	}

	/**
	 * Utility method to add a ChangeListener to these fonts
	 */
	public void addListener(QChangeListener<ControlFont> cl) {
		this.registeredListeners.addListener(cl);
	}

	public void removeListener(QChangeListener<ControlFont> cl) {
		this.registeredListeners.removeListener(cl);
	}
}
