package utils.comparators;

import Channels.ChannelInfoRecord;

import FileIndex.StreamFileIndex;

import application.Globals;
import application.StreamControlProperties;
import application.qpsMainController;

import dataSource.FileSource;
import dataSource.StreamHeader_V2;
import dataSource.StreamSource;

import fixtures.FixtureChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders channel names either alphabetically (with a numeric compare for names like 5v) or by the
 * position each name holds in the device or file channel list.
 */
public final class ChannelNameComparator
    implements Comparator<String> {

    private ChannelNameOrdering ordering;
    private List<String> fixtureChannelsNameList;


    public ChannelNameComparator() {
        this.ordering = ChannelNameOrdering.ALPHABETICAL_ORDERING;
        this.fixtureChannelsNameList = null;
    }


    public ChannelNameComparator(final ChannelNameOrdering ordering) {
        this.ordering = ordering;
        this.fixtureChannelsNameList = null;
    }


    public List<String> getFixtureChannelsNameList() {
        return this.fixtureChannelsNameList;
    }


    public void setFixtureChannelsNameList(final List<String> fixtureChannelsNameList) {
        this.fixtureChannelsNameList = fixtureChannelsNameList;
    }


    /**
     * Forces the channel list to be rebuilt from the current device or file, replacing any list
     * set by hand.
     */
    public void restoreDeviceDefaultOrdering() {
        buildFixtureChannelsList();
    }


    /**
     * With no device attached the names come from the open stream file's header, in header order;
     * otherwise from the device's own ordering. The list is replaced, never appended to.
     */
    private synchronized void buildFixtureChannelsList() {
        fixtureChannelsNameList = new ArrayList<>();

        final qpsMainController mainController = Globals.qpsMainController;
        if (mainController.getDevice() == null) {
            final StreamControlProperties streamControlProperties = Globals.STREAM_CONTROL_PROPERTIES;
            final StreamSource streamSource = streamControlProperties.getStreamSource();
            final FileSource fileSource = streamSource.getRwFileSource();
            final StreamFileIndex streamFileIndex = fileSource.getStreamFileIndex();
            final StreamHeader_V2 header = streamFileIndex.getHeader();
            final ArrayList<ChannelInfoRecord> cirs = header.getDetailsList();
            for (int i = 0; i < cirs.size(); i++) {
                final ChannelInfoRecord cir = cirs.get(i);
                fixtureChannelsNameList.add(cir.getName());
            }
        } else {
            final List<FixtureChannel> fixtureChannels = mainController.getDevice().deviceOrdering();
            for (final FixtureChannel fixtureChannel : fixtureChannels) {
                fixtureChannelsNameList.add(fixtureChannel.name);
            }
        }
    }


    public ChannelNameOrdering getOrdering() {
        return this.ordering;
    }


    public void setOrdering(final ChannelNameOrdering ordering) {
        this.ordering = ordering;
    }


    /**
     * Dropping the list makes the next device-order compare rebuild it from the current source.
     */
    public void clear() {
        if (this.fixtureChannelsNameList != null) {
            this.fixtureChannelsNameList.clear();
            this.fixtureChannelsNameList = null;
        }
    }


    @Override
    public int compare(final String s1, final String s2) {
        int result;
        if (this.ordering.isAlphabeticalOrdering()) {
            result = compare_alphabetical(s1, s2);
        } else {
            // Names are lowered here, but the list lookup ignores case anyway; the lowering only
            // affects the fallback compareTo.
            result = compare_device(s1.toLowerCase(), s2.toLowerCase());
        }
        return result;
    }


    /**
     * Null on either side counts as equal, so nulls do not move in a sort.
     */
    private int compare_alphabetical(final String s1, final String s2) {
        if (s1 != null && s2 != null) {
            final String s1Lower = s1.toLowerCase();
            final String s2Lower = s2.toLowerCase();

            // Straight equals test
            if (s1Lower.equals(s2Lower)) {
                return 0;
            }

            // Test to see if both strings have "v" in them (denoting a voltage hence 5v or 5V)
            final int s1_v_index = s1Lower.indexOf("v"); /* Note s1Lower */
            final int s2_v_index = s2Lower.indexOf("v"); /* Note s2Lower */
            if (s1_v_index != -1 && s2_v_index != -1) {
                // Ok, both strings have a "v" in them, so this could be a voltage Or it
                // could just be coincidental it so happens that both strings have a "v"
                // but they're not voltage strings so we test to see if the string
                // parse to a double value.
                final String s1ChannelNo = s1Lower.substring(0, s1_v_index); /* Note s1Lower */
                final String s2ChannelNo = s2Lower.substring(0, s2_v_index); /* Note s2Lower */
                double s1Dbl;
                double s2Dbl;
                try {
                    s1Dbl = Double.parseDouble(s1ChannelNo);
                    s2Dbl = Double.parseDouble(s2ChannelNo);
                } catch (final NumberFormatException e) {
                    // At least one of the strings isn't a double value before the "v"
                    // so just do a plain old alphabetical test
                    return s1Lower.compareTo(s2Lower);
                }

                // Both strings are voltage strings (i.e. formatted 5v or 5V)
                // so do a numeric compare.
                int result;
                // Example: "5v" against "12v" gives 5 < 12, so -1, where a text compare would put
                // "12v" first.
                if (s1Dbl < s2Dbl) {
                    result = -1;
                } else if (s1Dbl > s2Dbl) {
                    result = 1;
                } else {
                    // Same numeric value but different text (e.g. 5v and 5.0v),
                    // so fall back to an alphabetical compare.
                    result = s1Lower.compareTo(s2Lower);
                }
                return result;
            } else {
                return s1Lower.compareTo(s2Lower);
            }
        } else {
            return 0;
        }
    }


    /**
     * Names found in the list sort by their position in it and come before missing names; missing
     * names are compared as text among themselves.
     */
    private int compare_device(final String s1, final String s2) {
        final int s1Index = listIndex(s1);
        final int s2Index = listIndex(s2);
        if (s1Index != -1 && s2Index != -1) {
            return Integer.compare(s1Index, s2Index);
        } else if (s1Index != -1) {
            return -1;
        } else if (s2Index != -1) {
            return 1;
        } else {
            return s1.compareTo(s2);
        }
    }


    /**
     * Builds the list on first use, so the first device-order compare may read the device or
     * stream file.
     */
    private int listIndex(final String s) {
        if (this.fixtureChannelsNameList == null) {
            buildFixtureChannelsList();
        }
        for (int i = 0; i < this.fixtureChannelsNameList.size(); i++) {
            final String fixtureChannelName = this.fixtureChannelsNameList.get(i);
            if (fixtureChannelName.equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }
}
