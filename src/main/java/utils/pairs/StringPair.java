package utils.pairs;

import java.util.Comparator;

import utils.comparators.ChannelNameComparator;

/**
 * A key and value pair of strings, e.g. group and channel, or channel and state. Natural order is
 * by key only, so a value changed through setValue keeps the pair's place in a sorted set.
 */
public class StringPair implements Comparable<StringPair> {

	public enum ComparatorType {
		/** Orders by key as channel names, with names like 5v and 12v compared by voltage */
		CHANNEL_VOLTAGES
	}

	private final String key;
	private String value;

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The type argument is never read: every type gives the channel-name order. Each call builds a
	 * new comparator.
	 */
	public static Comparator<StringPair> comparator(ComparatorType type) {
		ChannelNameComparator channelNameComparator = new ChannelNameComparator();
		return (pair1, pair2) -> channelNameComparator.compare(pair1.key, pair2.key);
	}

	@Override
	public int compareTo(StringPair other) {
		// Equal keys with different values compare as equal, so a sorted set keeps only the first
		// pair. A null key throws.
		return key.compareTo(other.key);
	}
}
