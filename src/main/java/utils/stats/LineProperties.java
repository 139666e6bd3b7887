/*
 * Holds one row of per-key statistics (record range, bin size, count, min, max, mean, rms, sum,
 * sum of squares, integral) and converts it to and from two forms: a comma-separated line and a
 * fixed 188-byte binary record. The String constructor and linePropertiesToString use the same
 * twelve-field order. The ByteBuffer constructor and linePropertiesToBuffer also share one field
 * order, so each writer pairs with its reader. Fields start as -1 or NaN and keep those values
 * when the input lacks them.
 */
package utils.stats;

import com.elsano.qc.utils.Utilities;

import java.nio.ByteBuffer;

public class LineProperties {
	
	/**
	 * Integer fields default to -1 and doubles to NaN, marking them as unset; parsing leaves these
	 * defaults in place when a field is missing or malformed.
	 */
	public String cirKey = null;
	public long startRecNo = -1;
	public long endRecNo = -1;
	public int binSize = -1;
	public long count = -1;
	public double min = Double.NaN;
	public double max = Double.NaN;
	public double mean = Double.NaN;
	public double rms = Double.NaN;
	public double sum = Double.NaN;
	public double sumSqs = Double.NaN;
	public double integral = Double.NaN;
	
	public LineProperties() {
	}
	
	public LineProperties(String line) {
		stringParser_split(line);
	}
	
	public LineProperties(ByteBuffer bBuffer) {
		// Fields are read in exactly the order linePropertiesToBuffer writes them: a 100-byte key
		// slot, the key's used length, then the numbers. The buffer's position advances by 188
		// bytes, so the caller must place it at the start of a record.
		byte[] cirKeyBytes = new byte[100];
		
		bBuffer.get(cirKeyBytes, 0, 100);
		int cirKeyLength = bBuffer.getInt();
		// Only the first cirKeyLength bytes become the key, so any padding after the key in the
		// fixed slot is dropped.
		cirKey = new String(cirKeyBytes, 0, cirKeyLength);
		startRecNo = bBuffer.getLong();
		endRecNo = bBuffer.getLong();
		
		binSize = bBuffer.getInt();
		
		count = bBuffer.getLong();
		min = bBuffer.getDouble();
		max = bBuffer.getDouble();
		mean = bBuffer.getDouble();
		rms = bBuffer.getDouble();
		sum = bBuffer.getDouble();
		sumSqs = bBuffer.getDouble();
		integral = bBuffer.getDouble();
	}
	
	/**
	 * The output uses the same comma order that stringParser_split reads, so it can be fed back
	 * into the String constructor. NaN values print as "NaN", which Double.parseDouble accepts.
	 */
	public String linePropertiesToString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(cirKey);
		sb.append(",");
		sb.append(startRecNo);
		sb.append(",");
		sb.append(endRecNo);
		sb.append(",");
		sb.append(binSize);
		sb.append(",");

		sb.append(count);
		sb.append(",");
		sb.append(min);
		sb.append(",");
		sb.append(max);
		sb.append(",");
		sb.append(mean);
		sb.append(",");
		sb.append(rms);
		sb.append(",");
		sb.append(sum);
		sb.append(",");
		sb.append(sumSqs);
		sb.append(",");
		sb.append(integral);
		
		return sb.toString();
	}
	
	public ByteBuffer linePropertiesToBuffer() {
		String cirKeyPadded = Utilities.padRight(cirKey, 100, ' ');
		ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyPadded.getBytes(), 0, 100);
		// This stores the key's byte count, limited to the 100-byte slot.
		int cirKeyLength = Math.min(cirKey.getBytes().length, 100);
		
		int sizeBytes = linePropertiesBufferSizeBytes();
		
		ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);
		
		// Copies the 100 bytes between the wrapped buffer's position and limit, filling the fixed
		// key slot.
		bBuffer.put(cirKeyBuffer);
		bBuffer.putInt(cirKeyLength);
		
		bBuffer.putLong(startRecNo);
		bBuffer.putLong(endRecNo);
		
		bBuffer.putInt(binSize);
		
		bBuffer.putLong(count);
		bBuffer.putDouble(min);
		bBuffer.putDouble(max);
		bBuffer.putDouble(mean);
		bBuffer.putDouble(rms);
		bBuffer.putDouble(sum);
	    bBuffer.putDouble(sumSqs);
	    bBuffer.putDouble(integral);

	    // Every slot has been filled, so rewinding sets the position to 0 with the limit at
	    // capacity. The buffer is then ready for a channel write or for the ByteBuffer
	    // constructor.
	    bBuffer.rewind();
		
		return bBuffer;
	}
	
	/**
	 * Compares every field. Doubles go through doubleToLongBits, so two NaN values count as equal
	 * while 0.0 and -0.0 do not.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LineProperties other = (LineProperties) obj;
		if (binSize != other.binSize)
			return false;
		if (cirKey == null) {
			if (other.cirKey != null)
				return false;
		} else if (!cirKey.equals(other.cirKey))
			return false;
		if (count != other.count)
			return false;
		if (endRecNo != other.endRecNo)
			return false;
		if (Double.doubleToLongBits(integral) != Double.doubleToLongBits(other.integral))
			return false;
		if (Double.doubleToLongBits(max) != Double.doubleToLongBits(other.max))
			return false;
		if (Double.doubleToLongBits(mean) != Double.doubleToLongBits(other.mean))
			return false;
		if (Double.doubleToLongBits(min) != Double.doubleToLongBits(other.min))
			return false;
		if (Double.doubleToLongBits(rms) != Double.doubleToLongBits(other.rms))
			return false;
		if (startRecNo != other.startRecNo)
			return false;
		if (Double.doubleToLongBits(sum) != Double.doubleToLongBits(other.sum))
			return false;
		if (Double.doubleToLongBits(sumSqs) != Double.doubleToLongBits(other.sumSqs))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "LineProperties [cirKey=" + cirKey + ", startRecNo=" + startRecNo + ", endRecNo=" + endRecNo
				+ ", binSize=" + binSize + ", count=" + count + ", min=" + min + ", max=" + max + ", mean=" + mean
				+ ", rms=" + rms + ", sum=" + sum + ", sumSqs=" + sumSqs + ", integral=" + integral + "]";
	}

	private void stringParser_split(String line) {
		// String.split drops trailing empty tokens, so a line with fewer than twelve fields fills
		// only the leading ones, and a field that fails to parse keeps its default. For example
		// "k,5,9" sets cirKey, startRecNo=5 and endRecNo=9, and leaves binSize at -1 and every
		// double at NaN.
		String[] tokens = line.split(",");
		
		if (tokens.length >= 1) {
			cirKey = tokens[0];
		}
		if (tokens.length >= 2) {
			try {
				startRecNo = Long.parseLong(tokens[1]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 3) {
			try {
				endRecNo = Long.parseLong(tokens[2]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 4) {
			try {
				binSize = Integer.parseInt(tokens[3]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 5) {
			try {
				count = Long.parseLong(tokens[4]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 6) {
			try {
				min = Double.parseDouble(tokens[5]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 7) {
			try {
				max = Double.parseDouble(tokens[6]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 8) {
			try {
				mean = Double.parseDouble(tokens[7]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 9) {
			try {
				rms = Double.parseDouble(tokens[8]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 10) {
			try {
				sum = Double.parseDouble(tokens[9]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 11) {
			try {
				sumSqs = Double.parseDouble(tokens[10]);
			} catch (NumberFormatException e) {}
		}
		if (tokens.length >= 12) {
			try {
				integral = Double.parseDouble(tokens[11]);
			} catch (NumberFormatException e) {}
		}
	}
	
	/**
	 * Sums the fixed record layout: 100 key bytes + 4 (key length) + 8 + 8 (record numbers) + 4
	 * (bin size) + 8 (count) + 7 × 8 doubles = 188 bytes. The field order in the buffer methods
	 * must match this sum.
	 */
	public static int linePropertiesBufferSizeBytes() {
		int sizeBytes = 0;
		
		sizeBytes += 100;
		sizeBytes += Integer.SIZE/8;
		sizeBytes += Long.SIZE/8;
		sizeBytes += Long.SIZE/8;
		sizeBytes += Integer.SIZE/8;
		sizeBytes += Long.SIZE/8;  // count
		sizeBytes += Double.SIZE/8;  // min
		sizeBytes += Double.SIZE/8;  // max
		sizeBytes += Double.SIZE/8;  // mean
		sizeBytes += Double.SIZE/8;  // rms
		sizeBytes += Double.SIZE/8;  // sum
		sizeBytes += Double.SIZE/8;  // sumSqs
		sizeBytes += Double.SIZE/8;  // integral

		return sizeBytes;
	}
}
