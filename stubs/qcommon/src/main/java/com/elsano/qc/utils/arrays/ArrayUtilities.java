// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.arrays;

/**
 * Conversions and copies between primitive arrays of channel values. Each type has a marker value
 * meaning "no value available"; a source element equal to the source marker becomes the
 * destination marker, every other element is cast to the destination type.
 * <p>
 * Argument order: toDoubleArray takes (source, source marker, destination marker); the other
 * to...Array methods take (source, destination marker, source marker); copyArray takes
 * (source, destination, destination offset, length, source marker, destination marker) and
 * copies source[i] to destination[offset + i] for i below length.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	public static byte[] toByteArray(short[] src, byte dstNoValue, short srcNoValue) {
		if (src == null) {
			return null;
		}
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (byte) src[i];
		}
		return dst;
	}

	public static byte[] toByteArray(int[] src, byte dstNoValue, int srcNoValue) {
		if (src == null) {
			return null;
		}
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (byte) src[i];
		}
		return dst;
	}

	public static byte[] toByteArray(long[] src, byte dstNoValue, long srcNoValue) {
		if (src == null) {
			return null;
		}
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (byte) src[i];
		}
		return dst;
	}

	public static byte[] toByteArray(float[] src, byte dstNoValue, float srcNoValue) {
		if (src == null) {
			return null;
		}
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (byte) src[i];
		}
		return dst;
	}

	public static byte[] toByteArray(double[] src, byte dstNoValue, double srcNoValue) {
		if (src == null) {
			return null;
		}
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (byte) src[i];
		}
		return dst;
	}

	public static short[] toShortArray(byte[] src, short dstNoValue, byte srcNoValue) {
		if (src == null) {
			return null;
		}
		short[] dst = new short[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (short) src[i];
		}
		return dst;
	}

	public static short[] toShortArray(int[] src, short dstNoValue, int srcNoValue) {
		if (src == null) {
			return null;
		}
		short[] dst = new short[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (short) src[i];
		}
		return dst;
	}

	public static short[] toShortArray(long[] src, short dstNoValue, long srcNoValue) {
		if (src == null) {
			return null;
		}
		short[] dst = new short[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (short) src[i];
		}
		return dst;
	}

	public static short[] toShortArray(float[] src, short dstNoValue, float srcNoValue) {
		if (src == null) {
			return null;
		}
		short[] dst = new short[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (short) src[i];
		}
		return dst;
	}

	public static short[] toShortArray(double[] src, short dstNoValue, double srcNoValue) {
		if (src == null) {
			return null;
		}
		short[] dst = new short[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (short) src[i];
		}
		return dst;
	}

	public static int[] toIntArray(byte[] src, int dstNoValue, byte srcNoValue) {
		if (src == null) {
			return null;
		}
		int[] dst = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (int) src[i];
		}
		return dst;
	}

	public static int[] toIntArray(short[] src, int dstNoValue, short srcNoValue) {
		if (src == null) {
			return null;
		}
		int[] dst = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (int) src[i];
		}
		return dst;
	}

	public static int[] toIntArray(long[] src, int dstNoValue, long srcNoValue) {
		if (src == null) {
			return null;
		}
		int[] dst = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (int) src[i];
		}
		return dst;
	}

	public static int[] toIntArray(float[] src, int dstNoValue, float srcNoValue) {
		if (src == null) {
			return null;
		}
		int[] dst = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (int) src[i];
		}
		return dst;
	}

	public static int[] toIntArray(double[] src, int dstNoValue, double srcNoValue) {
		if (src == null) {
			return null;
		}
		int[] dst = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (int) src[i];
		}
		return dst;
	}

	public static long[] toLongArray(byte[] src, long dstNoValue, byte srcNoValue) {
		if (src == null) {
			return null;
		}
		long[] dst = new long[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (long) src[i];
		}
		return dst;
	}

	public static long[] toLongArray(short[] src, long dstNoValue, short srcNoValue) {
		if (src == null) {
			return null;
		}
		long[] dst = new long[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (long) src[i];
		}
		return dst;
	}

	public static long[] toLongArray(int[] src, long dstNoValue, int srcNoValue) {
		if (src == null) {
			return null;
		}
		long[] dst = new long[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (long) src[i];
		}
		return dst;
	}

	public static long[] toLongArray(float[] src, long dstNoValue, float srcNoValue) {
		if (src == null) {
			return null;
		}
		long[] dst = new long[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (long) src[i];
		}
		return dst;
	}

	public static long[] toLongArray(double[] src, long dstNoValue, double srcNoValue) {
		if (src == null) {
			return null;
		}
		long[] dst = new long[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (long) src[i];
		}
		return dst;
	}

	public static float[] toFloatArray(byte[] src, float dstNoValue, byte srcNoValue) {
		if (src == null) {
			return null;
		}
		float[] dst = new float[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
		return dst;
	}

	public static float[] toFloatArray(short[] src, float dstNoValue, short srcNoValue) {
		if (src == null) {
			return null;
		}
		float[] dst = new float[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
		return dst;
	}

	public static float[] toFloatArray(int[] src, float dstNoValue, int srcNoValue) {
		if (src == null) {
			return null;
		}
		float[] dst = new float[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
		return dst;
	}

	public static float[] toFloatArray(long[] src, float dstNoValue, long srcNoValue) {
		if (src == null) {
			return null;
		}
		float[] dst = new float[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
		return dst;
	}

	public static float[] toFloatArray(double[] src, float dstNoValue, double srcNoValue) {
		if (src == null) {
			return null;
		}
		float[] dst = new float[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (float) src[i];
		}
		return dst;
	}

	public static double[] toDoubleArray(byte[] src, byte srcNoValue, double dstNoValue) {
		if (src == null) {
			return null;
		}
		double[] dst = new double[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
		return dst;
	}

	public static double[] toDoubleArray(short[] src, short srcNoValue, double dstNoValue) {
		if (src == null) {
			return null;
		}
		double[] dst = new double[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
		return dst;
	}

	public static double[] toDoubleArray(int[] src, int srcNoValue, double dstNoValue) {
		if (src == null) {
			return null;
		}
		double[] dst = new double[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
		return dst;
	}

	public static double[] toDoubleArray(long[] src, long srcNoValue, double dstNoValue) {
		if (src == null) {
			return null;
		}
		double[] dst = new double[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
		return dst;
	}

	public static double[] toDoubleArray(float[] src, float srcNoValue, double dstNoValue) {
		if (src == null) {
			return null;
		}
		double[] dst = new double[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (double) src[i];
		}
		return dst;
	}

	public static void copyArray(byte[] src, byte[] dst, int dstOffset, int dstLength) {
		System.arraycopy(src, 0, dst, dstOffset, dstLength);
	}

	public static void copyArray(short[] src, byte[] dst, int dstOffset, int dstLength, short srcNoValue, byte dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (byte) src[i];
		}
	}

	public static void copyArray(int[] src, byte[] dst, int dstOffset, int dstLength, int srcNoValue, byte dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (byte) src[i];
		}
	}

	public static void copyArray(long[] src, byte[] dst, int dstOffset, int dstLength, long srcNoValue, byte dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (byte) src[i];
		}
	}

	public static void copyArray(float[] src, byte[] dst, int dstOffset, int dstLength, float srcNoValue, byte dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (byte) src[i];
		}
	}

	public static void copyArray(double[] src, byte[] dst, int dstOffset, int dstLength, double srcNoValue, byte dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (byte) src[i];
		}
	}

	public static void copyArray(byte[] src, short[] dst, int dstOffset, int dstLength, byte srcNoValue, short dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (short) src[i];
		}
	}

	public static void copyArray(short[] src, short[] dst, int dstOffset, int dstLength) {
		System.arraycopy(src, 0, dst, dstOffset, dstLength);
	}

	public static void copyArray(int[] src, short[] dst, int dstOffset, int dstLength, int srcNoValue, short dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (short) src[i];
		}
	}

	public static void copyArray(long[] src, short[] dst, int dstOffset, int dstLength, long srcNoValue, short dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (short) src[i];
		}
	}

	public static void copyArray(float[] src, short[] dst, int dstOffset, int dstLength, float srcNoValue, short dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (short) src[i];
		}
	}

	public static void copyArray(double[] src, short[] dst, int dstOffset, int dstLength, double srcNoValue, short dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (short) src[i];
		}
	}

	public static void copyArray(byte[] src, int[] dst, int dstOffset, int dstLength, byte srcNoValue, int dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (int) src[i];
		}
	}

	public static void copyArray(short[] src, int[] dst, int dstOffset, int dstLength, short srcNoValue, int dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (int) src[i];
		}
	}

	public static void copyArray(int[] src, int[] dst, int dstOffset, int dstLength) {
		System.arraycopy(src, 0, dst, dstOffset, dstLength);
	}

	public static void copyArray(long[] src, int[] dst, int dstOffset, int dstLength, long srcNoValue, int dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (int) src[i];
		}
	}

	public static void copyArray(float[] src, int[] dst, int dstOffset, int dstLength, float srcNoValue, int dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (int) src[i];
		}
	}

	public static void copyArray(double[] src, int[] dst, int dstOffset, int dstLength, double srcNoValue, int dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (int) src[i];
		}
	}

	public static void copyArray(byte[] src, long[] dst, int dstOffset, int dstLength, byte srcNoValue, long dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (long) src[i];
		}
	}

	public static void copyArray(short[] src, long[] dst, int dstOffset, int dstLength, short srcNoValue, long dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (long) src[i];
		}
	}

	public static void copyArray(int[] src, long[] dst, int dstOffset, int dstLength, int srcNoValue, long dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (long) src[i];
		}
	}

	public static void copyArray(long[] src, long[] dst, int dstOffset, int dstLength) {
		System.arraycopy(src, 0, dst, dstOffset, dstLength);
	}

	public static void copyArray(float[] src, long[] dst, int dstOffset, int dstLength, float srcNoValue, long dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (long) src[i];
		}
	}

	public static void copyArray(double[] src, long[] dst, int dstOffset, int dstLength, double srcNoValue, long dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (long) src[i];
		}
	}

	public static void copyArray(byte[] src, float[] dst, int dstOffset, int dstLength, byte srcNoValue, float dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
	}

	public static void copyArray(short[] src, float[] dst, int dstOffset, int dstLength, short srcNoValue, float dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
	}

	public static void copyArray(int[] src, float[] dst, int dstOffset, int dstLength, int srcNoValue, float dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
	}

	public static void copyArray(long[] src, float[] dst, int dstOffset, int dstLength, long srcNoValue, float dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (float) src[i];
		}
	}

	public static void copyArray(float[] src, float[] dst, int dstOffset, int dstLength) {
		System.arraycopy(src, 0, dst, dstOffset, dstLength);
	}

	public static void copyArray(double[] src, float[] dst, int dstOffset, int dstLength, double srcNoValue, float dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Double.compare(src[i], srcNoValue) == 0 ? dstNoValue : (float) src[i];
		}
	}

	public static void copyArray(byte[] src, double[] dst, int dstOffset, int dstLength, byte srcNoValue, double dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
	}

	public static void copyArray(short[] src, double[] dst, int dstOffset, int dstLength, short srcNoValue, double dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
	}

	public static void copyArray(int[] src, double[] dst, int dstOffset, int dstLength, int srcNoValue, double dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
	}

	public static void copyArray(long[] src, double[] dst, int dstOffset, int dstLength, long srcNoValue, double dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = src[i] == srcNoValue ? dstNoValue : (double) src[i];
		}
	}

	public static void copyArray(float[] src, double[] dst, int dstOffset, int dstLength, float srcNoValue, double dstNoValue) {
		for (int i = 0; i < dstLength; i++) {
			dst[dstOffset + i] = Float.compare(src[i], srcNoValue) == 0 ? dstNoValue : (double) src[i];
		}
	}

	public static void copyArray(double[] src, double[] dst, int dstOffset, int dstLength) {
		System.arraycopy(src, 0, dst, dstOffset, dstLength);
	}

}
