// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Reads the device's "stream text header preview" reply. Every JSON object in it that has a
 * "name" and a "group" describes one channel, with optional "units", "minValue" and "maxValue";
 * the objects may sit in an array or in other objects at any depth.
 */
public final class ChannelPreviewJson {

	private static final ChannelPreviewJson INSTANCE = new ChannelPreviewJson();

	public static ChannelPreviewJson getInstance() {
		return INSTANCE;
	}

	private ChannelPreviewJson() {
	}

	/**
	 * Throws a JSON exception when the text is not JSON.
	 */
	public ChannelPreviewDataMap fromJsonToMap(String json) {
		ChannelPreviewDataMap map = new ChannelPreviewDataMap();
		collect(JsonParser.parseString(json), map);
		return map;
	}

	private static void collect(JsonElement element, ChannelPreviewDataMap map) {
		if (element.isJsonArray()) {
			element.getAsJsonArray().forEach(child -> collect(child, map));
		} else if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			if (object.has("name") && object.has("group")) {
				map.put(new ChannelPreviewData(text(object, "name"), text(object, "group"), text(object, "units"),
						text(object, "minValue"), text(object, "maxValue")));
			} else {
				for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
					collect(entry.getValue(), map);
				}
			}
		}
	}

	private static String text(JsonObject object, String member) {
		JsonElement value = object.get(member);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}
}
