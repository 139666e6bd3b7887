/*
 * Stand-in for the instrument server (QIS): the statistics of one stream of a simulated module,
 * kept while "stream stats enable" is set, from the frames it actually sent for "stream bin all":
 * the bytes of each frame carrying records (all of it, and its data values only; the stand-in does
 * not compress, so the unzipped sizes are the same), the time since the frame before (or the
 * stream's start), and the packets sent (one absolute packet per record, a blank one per empty
 * frame; it sends no delta, repeat or trigger packets). Answered as JSON for "stream stats?".
 */
package qis.standin;

import java.util.Locale;

final class StreamStats {

	/** The sizes of one kind of bytes over the frames, with the speeds they went at. */
	private static final class Bytes {
		long total;
		long maxBlock;
		long minBlock = Long.MAX_VALUE;
		double maxSpeed;
		double minSpeed = Double.MAX_VALUE;

		void add(long bytes, long nanos) {
			total += bytes;
			maxBlock = Math.max(maxBlock, bytes);
			minBlock = Math.min(minBlock, bytes);
			if (nanos > 0) {
				double speed = bytes * 1e9 / nanos;
				maxSpeed = Math.max(maxSpeed, speed);
				minSpeed = Math.min(minSpeed, speed);
			}
		}
	}

	private final long startNanos;
	private long lastNanos;
	private long blocks;
	private long maxTime;
	private long minTime = Long.MAX_VALUE;
	private final Bytes frameBytes = new Bytes();
	private final Bytes dataBytes = new Bytes();
	private long absolutePackets;
	private long blankPackets;

	StreamStats(long startNanos) {
		this.startNanos = startNanos;
		this.lastNanos = startNanos;
	}

	/** A frame of records sent now: its length and the bytes of its data values. */
	void frame(int records, long length, long dataLength, long nanos) {
		long time = nanos - lastNanos;
		lastNanos = nanos;
		blocks++;
		maxTime = Math.max(maxTime, time);
		minTime = Math.min(minTime, time);
		frameBytes.add(length, time);
		dataBytes.add(dataLength, time);
		absolutePackets += records;
	}

	/** An empty frame sent while streaming. */
	void blank() {
		blankPackets++;
	}

	/** The statistics as "stream stats?" answers them; none kept gives empty objects. */
	static String json(StreamStats stats, long nanos) {
		if (stats == null) {
			return "{\"timestampNanos\":0,\"byteRateStats\":{},\"packetCountStats\":{}}";
		}
		String byteRates = "";
		if (stats.blocks > 0) {
			String frames = stats.bytes(stats.frameBytes);
			String data = stats.bytes(stats.dataBytes);
			byteRates = "\"actualDeviceBytes\":" + frames + ",\"dataValueBytes\":" + data
					+ ",\"uncompressedPacketBytes\":" + frames + ",\"uncompressedDataValueBytes\":" + data;
		}
		return "{\"timestampNanos\":" + (nanos - stats.startNanos) + ",\"byteRateStats\":{" + byteRates + "},\"packetCountStats\":{\"absolutePackets\":"
				+ stats.absolutePackets + ",\"deltaPackets\":0,\"repeatPackets\":0,\"blankPackets\":" + stats.blankPackets + ",\"triggerPackets\":0}}";
	}

	private String bytes(Bytes bytes) {
		long totalTime = lastNanos - startNanos;
		return String.format(Locale.ROOT, "{\"totalBytes\":%d,\"blockCount\":%d,\"totalTimeNanos\":%d,\"maxTimeNanos\":%d,\"minTimeNanos\":%d,"
				+ "\"averageBlockTimeNanos\":%.1f,\"maxBlockBytes\":%d,\"minBlockBytes\":%d,\"averageSpeedBps\":%.1f,\"maxSpeedBps\":%.1f,\"minSpeedBps\":%.1f}",
				bytes.total, blocks, totalTime, maxTime, minTime, (double) totalTime / blocks, bytes.maxBlock, bytes.minBlock,
				totalTime > 0 ? bytes.total * 1e9 / totalTime : 0.0, bytes.maxSpeed, bytes.minSpeed == Double.MAX_VALUE ? 0.0 : bytes.minSpeed);
	}
}
