/*
 * Identifies a channel by its group id and channel id taken together.
 */
package color;

public record ChannelKey(String groupId, String channelId) {
}
