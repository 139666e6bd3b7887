/*
 * Enum of the two channel name orderings; each constant overrides just one of the two predicates
 * to return true, and ChannelNameComparator branches on isAlphabeticalOrdering.
 */
package utils.comparators;

public enum ChannelNameOrdering {

    ALPHABETICAL_ORDERING("ALPHABETICAL_ORDERING") {
        @Override
        public boolean isAlphabeticalOrdering() {
            return true;
        }
    },


    DEVICE_ORDERING("DEVICE_ORDERING") {
        @Override
        public boolean isDeviceOrdering() {
            return true;
        }
    };


    /**
     * Set from the constant's name; setOrdering changes it for every user of the constant.
     */
    private String ordering;


    ChannelNameOrdering(final String ordering) {
        this.ordering = ordering;
    }


    public String getOrdering() {
        return this.ordering;
    }


    public void setOrdering(final String ordering) {
        this.ordering = ordering;
    }


    public boolean isAlphabeticalOrdering() {
        return false;
    }


    public boolean isDeviceOrdering() {
        return false;
    }
}
