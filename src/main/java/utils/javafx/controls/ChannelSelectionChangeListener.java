/*
 * Callback interface run after a channel selection is changed.
 */
package utils.javafx.controls;

public interface ChannelSelectionChangeListener {
	void notifyChanged();
}
