/*
 * Holds stats grid settings as a map from channel ID to ChannelProperties. Its copy constructor
 * and setFrom share the source's ChannelProperties objects, while deepCopy replaces the whole map
 * with freshly copied ChannelProperties.
 */
package properties;

import java.util.HashMap;
import java.util.Map;

public class StatsGridProperties {

    //Channel ID: ChannelProperties
    private Map<String, ChannelProperties> channels = new HashMap<>();

    public StatsGridProperties() {
    }

    /**
     * A shallow copy: both objects hold the same ChannelProperties instances, so changing one
     * channel changes it in both.
     */
    public StatsGridProperties(StatsGridProperties statsGridProperties) {
        if (statsGridProperties.channels != null) {
            this.channels.putAll(statsGridProperties.channels);
        }
    }

    /**
     * Both branches store the value under the key, so a duplicate channel ID overwrites the
     * earlier entry.
     */
    public void addChannelProperties(String channel, ChannelProperties channelProperties) {
        if (channels.containsKey(channel)) {
            channels.replace(channel, channelProperties);
        }
        else {
            channels.put(channel, channelProperties);
        }
    }

    /**
     * Clears this map first, so channels absent from the source are dropped, and each copied
     * channel is a separate object.
     */
    public void deepCopy(StatsGridProperties statsGridProperties) {
        if (this.channels != null) {
            this.channels.clear();
        }
        else {
            this.channels = new HashMap<>();
        }

        for (String chanKey: statsGridProperties.channels.keySet()) {
            ChannelProperties src = statsGridProperties.channels.get(chanKey);
            ChannelProperties dst = new ChannelProperties();
            dst.deepCopy(src);
            this.channels.put(chanKey, dst);
        }
    }

    public void setFrom(StatsGridProperties srcStatsGridProperties) {
        // Merges without clearing: source entries overwrite matching keys by reference, and keys
        // only in this map are kept.
        channels.putAll(srcStatsGridProperties.channels);
    }

    public Map<String, ChannelProperties> getChannels() {
        return channels;
    }

}
