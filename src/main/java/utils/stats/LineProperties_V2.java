/*
 * Holds one version 2 line-properties record: a key, start and end record numbers, and min and max
 * values. It converts the record to and from a comma-separated line and a fixed 136-byte binary
 * form, big-endian by ByteBuffer default. The binary form has a 100-byte space-padded key, its
 * byte length as an int, two longs and two doubles.
 */
package utils.stats;

import com.elsano.qc.utils.Utilities;

import java.nio.ByteBuffer;

public class LineProperties_V2 extends LineProperties {
	
	public LineProperties_V2() {
	}
	
	public LineProperties_V2(String line) {
		this.stringParser_split(line);
	}
	
	/**
	 * Reads fields in the order linePropertiesToBuffer writes them. The stored length trims the
	 * padding. For example, key "AB" is stored with 98 trailing spaces and length 2.
	 */
	public LineProperties_V2(ByteBuffer bBuffer) {
		byte[] cirKeyBytes = new byte[100];
		bBuffer.get(cirKeyBytes, 0, 100);
		int cirKeyLength = bBuffer.getInt();
		this.cirKey = new String(cirKeyBytes, 0, cirKeyLength);
		
		this.startRecNo = bBuffer.getLong();
		this.endRecNo = bBuffer.getLong();
		this.min = bBuffer.getDouble();
		this.max = bBuffer.getDouble();
	}
	
	
	
	@Override
	public String linePropertiesToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(cirKey).append(",").append(startRecNo).append(",").append(endRecNo);
		sb.append(",").append(min).append(",").append(max);
		
		return sb.toString();
	}
	
	@Override
	public ByteBuffer linePropertiesToBuffer() {
		// The stored length and the padded key are both in platform-default bytes, cut to the
		// 100-byte field.
		String cirKeyPadded = Utilities.padRight(this.cirKey, 100, ' ');
		ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyPadded.getBytes(), 0, 100);
		int cirKeyLength = Math.min(this.cirKey.getBytes().length, 100);
		
		int sizeBytes = linePropertiesBufferSizeBytes();
		ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);
		bBuffer.put(cirKeyBuffer);
		bBuffer.putInt(cirKeyLength);
		bBuffer.putLong(startRecNo);
		bBuffer.putLong(endRecNo);
		bBuffer.putDouble(min);
		bBuffer.putDouble(max);
		bBuffer.rewind();
		
		return bBuffer;
	}
	
	
	
	@Override
	public String toString() {
		return "LineProperties [cirKey=" + cirKey + ", startRecNo=" + startRecNo + ", endRecNo=" + endRecNo
				+ ", min=" + min + ", max=" + max + "]";
	}
	
	
	/**
	 * Missing or unparsable tokens leave that field at its prior value, and no error is reported.
	 * Example: "K1,10,20,0.5,x" sets key, start, end and min, but leaves max unchanged.
	 */
	private void stringParser_split(String line) {
		String[] tokens = line.split(",");
		if (tokens.length >= 1) {
			this.cirKey = tokens[0];
		}
		if (tokens.length >= 2) {
			try {
				this.startRecNo = Long.parseLong(tokens[1]);
			
			} catch (NumberFormatException e) {
			
			}
		}
		if (tokens.length >= 3) {
			try {
				this.endRecNo = Long.parseLong(tokens[2]);
			
			} catch (NumberFormatException e) {
			
			}
		}
		if (tokens.length >= 4) {
			try {
				this.min = Double.parseDouble(tokens[3]);
			
			} catch (NumberFormatException e) {
			
			}
		}
		if (tokens.length >= 5) {
			try {
				this.max = Double.parseDouble(tokens[4]);
			
			} catch (NumberFormatException e) {
				
			}
		}
	}
	
	
	
	/**
	 * 100 key bytes + 4 length + 8 + 8 + 8 + 8 = 136 bytes per record.
	 */
	public static int linePropertiesBufferSizeBytes() {
		int sizeBytes = 0;
		sizeBytes += 100;
		sizeBytes += 4;
		sizeBytes += Long.BYTES;
		sizeBytes += Long.BYTES;
		sizeBytes += Double.BYTES;
		sizeBytes += Double.BYTES;
		
		
		return sizeBytes;
	}
	
	
}
