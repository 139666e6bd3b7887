package properties;

import javafx.scene.text.Font;

/**
 * Change event of AppFonts: either one control's new font, or a reset of all fonts to defaults.
 */
public class ControlFont {

	public final boolean isResetAll;
	public final String controlName;
	public final Font font;

	/**
	 * controlName and font are null here, so test isResetAll before using them.
	 */
	public ControlFont(boolean isResetAll) {
		this.isResetAll = isResetAll;
		this.controlName = null;
		this.font = null;
	}

	/**
	 * This constructor never makes a reset-all event.
	 */
	public ControlFont(String controlName, Font font) {
		this.isResetAll = false;
		this.controlName = controlName;
		this.font = font;
	}
}
