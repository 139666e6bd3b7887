package application.chartWindow.tabPanes.controls.shunt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * ShuntState holds the state of shunt resistance settings for data channels.
 * It manages shunt values and units for each channel and provides methods to access and modify them.
 */
public class ShuntState {
    private final Map<String, String> channelIdNameMap = Collections.synchronizedMap(new TreeMap<>());
    private final Map<String, Integer> channelShuntValues = Collections.synchronizedMap(new TreeMap<>());
    private final Map<String, ShuntUnit> channelUnits = Collections.synchronizedMap(new TreeMap<>());
    private int min = 1;
    private int max = 999;
    private final Set<ShuntUnit> permittedUnits = new TreeSet<>();
    private final List<ShuntStateRefreshListener> refreshListeners = new ArrayList<>();

    public ShuntState() {
        permittedUnits.addAll(Arrays.asList(ShuntUnit.values()));
    }

    /**
     * @param channelId The unique identifier for the channel
     * @synchronized
     */
    public synchronized String getChannelName(String channelId) {
        return channelIdNameMap.get(channelId);
    }

    /**
     * Gets the mapping of channel IDs to channel names
     * @return the synchronized map of channel identifiers to the user-facing names
     * @synchronized
     */
    public synchronized Map<String, String> getChannelIdNameMap() {
        return channelIdNameMap;
    }

    /**
     * Gets the shunt value for a specific channel, or the minimum if none is set
     * @param channelId identifier for specific channel
     * @synchronized
     */
    public synchronized Integer getChannelShuntValue(String channelId) {
        // A channel with no stored value reports min, so a new row starts at the lowest permitted
        // value.
        return channelShuntValues.getOrDefault(channelId, min);
    }

    /**
     * Sets the shunt value for a specific channel
     * @param channelId The unique identifier for the channel
     * @param value The shunt value in appropriate integer value between min and max
     * @synchronized
     */
    public synchronized void setChannelShuntValue(String channelId, Integer value) {
        channelShuntValues.put(channelId, value);
    }

    /**
     * Gets the user-facing unit string for a specific channel
     * @param channelId The unique identifier for the channel
     * @return String representation of the unit
     * @synchronized
     */
    public synchronized String getChannelUnitDisplayValue(String channelId) {
        // Channels without a stored unit fall back to OHM, both here and in the XML form below.
        return channelUnits.getOrDefault(channelId, ShuntUnit.OHM).getDisplayValue();
    }

    /**
     * Sets the unit for a specific channel
     * @param channelId The unique identifier for the channel
     * @param uiString The shunt unit in String format ready for the GUI
     * @synchronized
     */
    public synchronized void setChannelUnit(String channelId, String uiString) {
        // The display string is mapped back to a unit; the combo box only offers display values of
        // permitted units.
        channelUnits.put(channelId, ShuntUnit.fromDisplayValue(uiString));
    }

    /**
     * Gets the unit for a specific channel in XML format
     * @param channelId The unique identifier for the channel
     * @return String representation of the unit in XML format
     * @synchronized
     */
    public synchronized String getChannelUnitXmlUnit(String channelId) {
        return channelUnits.getOrDefault(channelId, ShuntUnit.OHM).getXmlId();
    }

    public synchronized void setChannelValues(String channelId, String channelName, Integer shuntValue, String xmlUnit) {
        // Converts the XML unit id, then stores through the unit overload so all three maps are
        // updated together.
        setChannelValues(channelId, channelName, shuntValue, ShuntUnit.fromXmlId(xmlUnit));
    }

    /**
     * Sets name, shunt value and unit for a specific channel
     * @param channelId The unique identifier for the channel
     * @param channelName The user-facing name for the channel
     * @param shuntValue The shunt value
     * @param unit The shunt unit
     * @synchronized
     */
    public synchronized void setChannelValues(String channelId, String channelName, Integer shuntValue, ShuntUnit unit) {
        // All three maps receive the same key, so each named channel also has a value and a unit.
        channelIdNameMap.put(channelId, channelName);
        channelShuntValues.put(channelId, shuntValue);
        channelUnits.put(channelId, unit);
    }

    /**
     * Only stores the limits; listeners are not notified here, and the editor picks them up on the
     * next triggerRefresh.
     */
    public synchronized void setFixtureCapabilities(int min, int max, Set<ShuntUnit> permittedUnits) {
        this.min = min;
        this.max = max;
        this.permittedUnits.clear();
        this.permittedUnits.addAll(permittedUnits);
    }

    /**
     * Read without the object lock, unlike the setters, so a reader may see min and max from
     * different updates.
     */
    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public Set<ShuntUnit> getPermittedUnits() {
        // Returns the live set, not a copy; the editor copies display values out of it on each
        // refresh.
        return permittedUnits;
    }

    /**
     * Clears the name/value maps and resets the fixture capabilities to their defaults
     * @synchronized
     */
    public synchronized void clear() {
        // The defaults match the constructor and field initializers: range 1..999 and every
        // ShuntUnit permitted.
        min = 1;
        max = 999;
        channelIdNameMap.clear();
        channelShuntValues.clear();
        channelUnits.clear();
        permittedUnits.clear();
        permittedUnits.addAll(Arrays.asList(ShuntUnit.values()));
    }

    /**
     * Adds a listener to be notified when the state is refreshed
     * @param listener The listener to be added
     */
    public void addShuntStateRefreshListener(ShuntStateRefreshListener listener) {
        refreshListeners.add(listener);
    }

    /**
     * Notifies all registered refresh listeners
     */
    public void triggerRefresh() {
        // Listeners run on the caller's thread; the editor's listener hands its work to the FX
        // thread itself.
        refreshListeners.forEach(ShuntStateRefreshListener::stateRefreshed);
    }

    /**
     * @return A String representation of this shunt state
     */
    @Override
    public String toString() {
        return "ShuntState{" +
                "channelIdNameMap=" + channelIdNameMap +
                ", channelShuntValues=" + channelShuntValues +
                ", channelUnits=" + channelUnits +
                ", min=" + min +
                ", max=" + max +
                ", permittedUnits=" + permittedUnits +
                '}';
    }

    /**
     * Interface for listening to refresh events of the shunt state
     */
    public interface ShuntStateRefreshListener {
        /**
         * Called when the shunt state is refreshed, to trigger appropriate UI updates.
         */
        void stateRefreshed();
    }
}
