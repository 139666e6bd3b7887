package csvUtils;

import javafx.scene.control.CheckBox;

/**
 * Row model of the CSV export channel selection table: the channel's checkbox, its group and its
 * name, read through PropertyValueFactory by the getter names.
 */
public class ChannelSelectionTableRowEntry
{
    private final CheckBox checkbox;
    private final String group;
    private final String channel;

    public ChannelSelectionTableRowEntry(CheckBox checkbox, String group, String channel)
    {
        this.checkbox = checkbox;
        this.group = group;
        this.channel = channel;
    }

    /**
     * Returns the stored CheckBox itself, so its selected state is whatever was last set on that
     * control.
     */
    public
    CheckBox getCheckbox()
    {  return checkbox;  }

    public
    String getGroup()
    {  return group;  }

    public
    String getChannel()
    {  return channel;  }
}
