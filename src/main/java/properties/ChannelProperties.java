/*
 * Maps keys to ChannelPropertyRecord entries and can rebuild that map by deep-copying another
 * instance.
 */
package properties;

import java.util.HashMap;
import java.util.Map;

public class ChannelProperties {

    private Map<String, ChannelPropertyRecord> statistics;

    public ChannelProperties() {
        statistics = new HashMap<>();
    }

    public Map<String, ChannelPropertyRecord> getStatistics() {
        return statistics;
    }

    /**
     * Either branch leaves the key mapped to the new record, so a duplicate key simply replaces
     * the old entry.
     */
    public void addChannelProperties(String key, ChannelPropertyRecord channelPropertyRecord) {
        if (statistics.containsKey(key)) {
            statistics.replace(key, channelPropertyRecord);
        }
        else {
            statistics.put(key, channelPropertyRecord);
        }
    }

    public void setStatistics(Map<String, ChannelPropertyRecord> statistics) {
        this.statistics = statistics;
    }

    public void deepCopy(ChannelProperties channelProperties) {

        // Clearing first drops keys found only in this map; each source record is copied into a
        // new record rather than shared.
        this.statistics.clear();
        for (String srcKey : channelProperties.statistics.keySet()) {
            ChannelPropertyRecord src = channelProperties.statistics.get(srcKey);
            ChannelPropertyRecord dst = new ChannelPropertyRecord();
            dst.deepCopy(src);
            this.statistics.put(srcKey, dst);
        }
    }
}
