// Part of the stand-in for the maker's library (qcommon): a helper the data-file classes share.
package com.elsano.qc.files.utils;

import com.elsano.qc.utils.DataType;

import java.nio.ByteBuffer;

/**
 * Reads and writes single values of a DataType in a buffer (big-endian, relative). Each type's
 * no-value marker (the integral minimum, Float.MIN_VALUE, negative infinity) reads back as
 * negative infinity and is written from it.
 */
public final class ValueCodec {

	public static final double NO_VALUE = Double.NEGATIVE_INFINITY;

	private ValueCodec() {
	}

	public static double get(ByteBuffer buffer, DataType type) {
		if (type.isByte()) {
			byte value = buffer.get();
			return value == Byte.MIN_VALUE ? NO_VALUE : value;
		}
		if (type.isShort()) {
			short value = buffer.getShort();
			return value == Short.MIN_VALUE ? NO_VALUE : value;
		}
		if (type.isInt()) {
			int value = buffer.getInt();
			return value == Integer.MIN_VALUE ? NO_VALUE : value;
		}
		if (type.isLong()) {
			long value = buffer.getLong();
			return value == Long.MIN_VALUE ? NO_VALUE : value;
		}
		if (type.isFloat()) {
			float value = buffer.getFloat();
			return value == Float.MIN_VALUE ? NO_VALUE : value;
		}
		return buffer.getDouble();
	}

	public static void put(ByteBuffer buffer, DataType type, double value) {
		boolean noValue = value == NO_VALUE;
		if (type.isByte()) {
			buffer.put(noValue ? Byte.MIN_VALUE : (byte) Math.round(value));
		} else if (type.isShort()) {
			buffer.putShort(noValue ? Short.MIN_VALUE : (short) Math.round(value));
		} else if (type.isInt()) {
			buffer.putInt(noValue ? Integer.MIN_VALUE : (int) Math.round(value));
		} else if (type.isLong()) {
			buffer.putLong(noValue ? Long.MIN_VALUE : Math.round(value));
		} else if (type.isFloat()) {
			buffer.putFloat(noValue ? Float.MIN_VALUE : (float) value);
		} else {
			buffer.putDouble(value);
		}
	}
}
