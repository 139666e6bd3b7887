// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

/**
 * A device's preview of one stream channel, as text: name, group, units and value range.
 */
public record ChannelPreviewData(String name, String group, String units, String minValue, String maxValue) {
}
