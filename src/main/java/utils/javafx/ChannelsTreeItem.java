package utils.javafx;

/**
 * One entry of the saved channels tree order: a "group" or a "channel" and its name.
 */
public class ChannelsTreeItem {

	public final String type;
	public final String name;

	/**
	 * Neither argument is checked; a null type or name is stored as given.
	 */
	public ChannelsTreeItem(String type, String name) {
		this.type = type;
		this.name = name;
	}
}
