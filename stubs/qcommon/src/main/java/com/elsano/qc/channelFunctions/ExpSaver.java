// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

import com.elsano.qc.utils.pairs.OSErrorPair;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves and loads an expression with the keyed channels it uses, as a JSON (.qexp) file:
 * {"expression": "...", "channels": [{"key","group","channel","unit"}, ...]}.
 */
public class ExpSaver {

	private List<KeyGroupChannelUnit> channels;
	private String expression;

	public ExpSaver() {
		this(new ArrayList<>(), "");
	}

	public ExpSaver(List<KeyGroupChannelUnit> channels, String expression) {
		this.channels = channels;
		this.expression = expression;
	}

	public List<KeyGroupChannelUnit> getChannels() {
		return channels;
	}

	public String getExpression() {
		return expression;
	}

	public OSErrorPair<Boolean> save(File file) {
		JsonObject root = new JsonObject();
		root.addProperty("expression", expression);
		JsonArray channelsJson = new JsonArray();
		for (KeyGroupChannelUnit channel : channels) {
			JsonObject channelJson = new JsonObject();
			channelJson.addProperty("key", channel.getKey());
			channelJson.addProperty("group", channel.getGroup());
			channelJson.addProperty("channel", channel.getChannel());
			channelJson.addProperty("unit", channel.getUnit());
			channelsJson.add(channelJson);
		}
		root.add("channels", channelsJson);
		try {
			Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
			return new OSErrorPair<>(true, null);
		} catch (IOException exception) {
			return new OSErrorPair<>(false, "Save error: " + exception.getMessage());
		}
	}

	/**
	 * On an error the expression and channels held before are kept.
	 */
	public OSErrorPair<Boolean> load(File file) {
		try {
			JsonObject root = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
			String loadedExpression = root.get("expression").getAsString();
			List<KeyGroupChannelUnit> loadedChannels = new ArrayList<>();
			for (JsonElement element : root.getAsJsonArray("channels")) {
				JsonObject channel = element.getAsJsonObject();
				loadedChannels.add(new KeyGroupChannelUnit(channel.get("key").getAsString(), channel.get("group").getAsString(),
						channel.get("channel").getAsString(), channel.get("unit").getAsString()));
			}
			expression = loadedExpression;
			channels = loadedChannels;
			return new OSErrorPair<>(true, null);
		} catch (IOException | RuntimeException exception) {
			return new OSErrorPair<>(false, "Load error: " + exception.getMessage());
		}
	}

	/**
	 * An expression key with the group, channel and unit it stands for.
	 */
	public static class KeyGroupChannelUnit {

		private final String key;
		private final String group;
		private final String channel;
		private final String unit;

		public KeyGroupChannelUnit(String key, String group, String channel, String unit) {
			this.key = key;
			this.group = group;
			this.channel = channel;
			this.unit = unit;
		}

		public String getKey() {
			return key;
		}

		public String getGroup() {
			return group;
		}

		public String getChannel() {
			return channel;
		}

		public String getUnit() {
			return unit;
		}
	}
}
