package application.chartWindow.tabPanes.controls.synchls;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;

/**
 * Class for adding in ChannelFunctionsTable rows.
 */
public final class ChannelFunctionsTableRowEntry {
    private int                index;
    /**
     *  Channel and group names are user editable.
     */
    private String             channelName;   // actual name e.g. "My Chan"
    private String             groupName;     // actual name e.g. "Volt"

    private String             functionName;    // non-display version of function e.g. integer
    /**
     * Function arguments provided.
     */
    private List<String> functionArguments = new ArrayList<>(); // Additional args for this function

    /**
     * The full command for this row, e.g. "stream create channel chan(myChan,Volt) add(ch1,ch2)"
     */
    private String commandExpression;

    private       SimpleBooleanProperty visible;
    private       SimpleBooleanProperty enable;
    private final SimpleStringProperty  summaryValue;

    /**
     * Constructor for Channel functions table
     * @param index table entry index
     */
    public ChannelFunctionsTableRowEntry(int index) {
        // Index takes part in equals and hashCode, so changing it alters equality while the row is
        // in a hashed collection.
        this.index = index;
        summaryValue = new SimpleStringProperty();
        visible = new SimpleBooleanProperty();
        enable = new SimpleBooleanProperty();

        // Rows start both enabled and visible.
        initialize();
    }

    private void initialize() {
        enable.set(true);
        visible.set(true);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the string to be displayed in the summaryColumn. E.g. "myChannelName,Voltage"
     */
    public String getSummaryValue() {
        return summaryValue.get();
    }

    /**
     * @param summaryValue value to display in the summary column
     */
    public void setSummaryValue(String summaryValue) {
        this.summaryValue.set(summaryValue);
    }

    /**
     * @return property to display as summary value e.g. "myChannelName,Voltage"
     */
    public SimpleStringProperty summaryValueProperty() {
        return summaryValue;
    }

    @Override
    public String toString() {
        return "ChannelFunctionsTableRowEntry{" +
                "index=" + index +
                ", channelName='" + getChannelName() + '\'' +
                ", groupName='" + getGroupName() + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        ChannelFunctionsTableRowEntry rowEntry = (ChannelFunctionsTableRowEntry) o;
        // Summary value, visible and enable are left out, so two rows differing only in those
        // flags are equal.
        return index == rowEntry.index &&
                Objects.equals(getChannelName(), rowEntry.getChannelName()) &&
                Objects.equals(getGroupName(), rowEntry.getGroupName()) &&
                Objects.equals(getFunctionName(), rowEntry.getFunctionName()) &&
                Objects.equals(getFunctionArguments(), rowEntry.getFunctionArguments()) &&
                Objects.equals(getCommandExpression(), rowEntry.getCommandExpression());
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, getChannelName(), getGroupName(), getFunctionName(), getFunctionArguments(),  getCommandExpression());
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
        // The summary column is rebuilt on every name or group change; function and argument
        // setters do not touch it.
        updateSummaryValue();
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
        updateSummaryValue();
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
        
    }

    public List<String> getFunctionArguments() {
        return functionArguments;
    }

    public void setFunctionArguments(List<String> functionArguments) {
        // The list is stored as given, not copied, so later changes by the caller show up in this
        // row.
        this.functionArguments = functionArguments;
    }

    public void clearFunctionArguments() {
        this.functionArguments = new ArrayList<>();
    }

    /**
     * @return The full command string that will used to create the channel, e.g. "{@code stream create channel chan(myChan,Volt) add(ch1,ch2)}"
     */
    public String getCommandExpression() {
        return commandExpression;
    }

    public void setCommandExpression(String commandExpression) {
        this.commandExpression = commandExpression;
    }

    private void updateSummaryValue() {
        // A missing name or group shows as "?", e.g. name "My Chan" with no group gives "My
        // Chan,?".
        String text = channelName != null ? channelName : "?";
        text += ",";
        // The group is shown in display form, e.g. "v" becomes "Voltage".
        text += groupName != null ? SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(groupName) : "?";

        summaryValue.set(text);
    }

    public boolean isVisible() {
        return visible.get();
    }

    public SimpleBooleanProperty visibleProperty() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible.set(visible);
    }

    public boolean isEnable() {
        return enable.get();
    }

    public SimpleBooleanProperty enableProperty() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable.set(enable);
    }

    public void addEnableListener(final ChangeListener<? super Boolean> changeListener) {
        enable.addListener(changeListener);
    }
}
