/*
 * A table column whose header text, split on newlines, supplies a column name plus the keys used
 * to look up saved channel and statistic settings. The constructor sizes the column to fit its
 * name and units. setTreeViewNode links a checkbox tree item and sets its checked state from saved
 * visibility, when a matching saved setting exists. setUnitsFormatRecord stores the units both on
 * the channel record and in a property.
 */
package statsGrid;

import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.UnitsFormatRecord;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.text.Text;

import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

public class StatsGridTableColumn<S,T> extends TableColumn<S, T> {

    private static final int DefaultMinWidth = 20;
    private static final int DefaultMaxWidth = 200;
    private static final int DefaultPrefWidth = 100;
    private static final int DefaultAdditionalWidth = 25;

    public static final String keySeparator = ":";

    private String saveKey;
    private CheckBoxTreeItem<String> baseTreeItem;
    private final ScalableUnits scalableUnits;

    private ObjectProperty<UnitsFormatRecord> unitsFormatRecordProperty = new SimpleObjectProperty<>();

    /**
     * Kept so that toString can rebuild the full header from its parts.
     */
    private final String[] headerParts;

    private String propertiesKeyStr;
    private String statsKeyStr;
    private final String columnName;

    private final ChannelPropertyRecord channelPropertyRecord;

    public StatsGridTableColumn(String header, ChannelPropertyRecord channelPropertyRecord) {
        super(header);
        this.channelPropertyRecord = channelPropertyRecord;

        // "Ch1\nVoltage\nMean" gives the name "Voltage", the properties key "Ch1:Voltage" and the
        // stats key "Mean". "Time" gives "Time" and "Time:" with an empty stats key. Any other
        // part count gives "Unknown" and empty keys.
        headerParts = header.split("\n");
        if(headerParts.length == 1) {
            columnName = headerParts[0];
            propertiesKeyStr = headerParts[0]+":";
            statsKeyStr = "";
        } else if(headerParts.length == 3) {
            columnName = headerParts[1];
            propertiesKeyStr = headerParts[0] + ":" + headerParts[1];
            statsKeyStr = headerParts[2];
        } else {
            columnName = "Unknown";
            propertiesKeyStr = "";
            statsKeyStr =  "";
        }

        if(channelPropertyRecord != null) {
            // With no channel record there are no units, so getUnitsString returns an empty string
            // and only the name is measured.
            scalableUnits = channelPropertyRecord.getScalableUnits();
        } else {
            scalableUnits = null;
        }

        // If the width is larger than the default then increase the Prefered width,
        // if it is larger that the maximum then increase the Maximum
        String unitsStr = getUnitsString();
        Text txt = new Text(columnName + unitsStr);
        // The measured text width plus 25 pixels of padding; for example, text 60 wide gives 85,
        // which is below the default 100, so the else branch sets min 20 and max 200.
        double minTxtWidth = txt.getLayoutBounds().getWidth() + DefaultAdditionalWidth;
        setPrefWidth(DefaultPrefWidth);
        if(getPrefWidth() < minTxtWidth) {
            setMinWidth(DefaultMinWidth);
            setPrefWidth(minTxtWidth);
            // Text 190 wide gives 215, so both the preferred width and the maximum become 215
            // rather than the capped 200.
            if (minTxtWidth > DefaultMaxWidth) {
                setMaxWidth(minTxtWidth);
            } else {
                setMaxWidth(DefaultMaxWidth);
            }
        } else {
            setMinWidth(DefaultMinWidth);
            setMaxWidth(DefaultMaxWidth);
        }
    }

    private String getUnitsString() {
        if(getScalableUnits() == null) {
            return "";
        }

        return getScalableUnits().getUnits();
    }

    public void setSaveKey(String key) { saveKey = key; }
    public String getSaveKey() { return saveKey; }

    public void setTreeViewNode(CheckBoxTreeItem<String> treeItem, StatsGridProperties copyDefaultStatsGridProperties) {
        // The tree item must be assigned before setChannelProperties runs, because that method
        // sets the item's checked state.
        baseTreeItem = treeItem;
        setChannelProperties(copyDefaultStatsGridProperties);
    }
    public CheckBoxTreeItem<String> getTreeViewNode() { return baseTreeItem; }

    public void setHeaderUnitsContextMenu() {
        // Installs an empty context menu on the header.
        ContextMenu cm = new ContextMenu();
        super.setContextMenu(cm);
    }

    public ScalableUnits getScalableUnits() { return scalableUnits; }

    public ChannelPropertyRecord getChannelPropertyRecord() { return channelPropertyRecord; }

    private void setChannelProperties(StatsGridProperties copyDefaultStatsGridProperties) {
        Map<String, ChannelProperties> channels = copyDefaultStatsGridProperties.getChannels();
        // The checked state changes only when both the properties key and the stats key are
        // present in the saved settings; otherwise it is left as it was.
        if (channels.containsKey(propertiesKeyStr)) {
            ChannelProperties channel = channels.get(propertiesKeyStr);
            if(channel.getStatistics().containsKey(statsKeyStr)) {
                baseTreeItem.setSelected(channel.getStatistics().get(statsKeyStr).isVisible());
            }
        }
    }

    public void setUnitsFormatRecord(UnitsFormatRecord value) {
        // Requires a non-null channel record and value; the units string is written to the record
        // before the property is updated.
        channelPropertyRecord.setDefaultUnitsStr(value.units);
        unitsFormatRecordProperty.set(value);
    }
    public UnitsFormatRecord getUnitsFormatRecord() { return unitsFormatRecordProperty.get(); }

    public void setPropertiesKeyStr(String propertiesKeyStr) { this.propertiesKeyStr = propertiesKeyStr; }
    String getPropertiesKeyStr() { return propertiesKeyStr; }
    public void setStatsKeyStr(String statsKeyStr) {this.statsKeyStr = statsKeyStr;}
    public String getStatsKeyStr() {return statsKeyStr; }

    public BooleanProperty getVisibleProperty() { return visibleProperty(); }
    /**
     * Reports whether the column is visible, not any tree checkbox state.
     */
    public boolean isSelected() { return isVisible(); }

    @Override
    public String toString() {
        // Joins the header parts with ":", so "Ch1\nVoltage\nMean" becomes "Ch1:Voltage:Mean"; a
        // leading empty part adds no separator, so "\nA\nB" gives "A:B".
        String retVal = "";

        for(String part : headerParts) {
            if(retVal.isEmpty()) {
                retVal += part;
            } else {
                retVal += ":" + part;
            }
        }

        return retVal;
    }

}
