// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.IntIntPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Static helpers for strings, numbers, files and the running JVM.
 */
public final class Utilities {

	private static final Pattern IPV4_PATTERN =
			Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	private static final Pattern HEX_COLOUR_PATTERN = Pattern.compile("^#([0-9A-Fa-f]{8}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{3})$");
	private static final String[] FILE_SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	private Utilities() {
	}

	// ------------------------------------------------------------------------------------------
	// Strings
	// ------------------------------------------------------------------------------------------

	/**
	 * The string padded with spaces to length characters, on the left when rightJustify is set,
	 * else on the right; a longer string is returned whole.
	 */
	public static String fixedLengthString(String s, int length, boolean rightJustify) {
		String str = s == null ? "" : s;
		if (str.length() >= length) {
			return str;
		}
		String pad = " ".repeat(length - str.length());
		return rightJustify ? pad + str : str + pad;
	}

	/** The string with its first letter in upper case, e.g. "power" gives "Power". */
	public static String capitaliseFirstLetter(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/** The string padded on the right with the fill character up to length. */
	public static String padRight(String s, int length, char fill) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.append(fill);
		}
		return sb.toString();
	}

	/** The string padded on the left with the fill character up to length, e.g. "7" to "007". */
	public static String padLeft(String s, int length, char fill) {
		String str = s == null ? "" : s;
		if (str.length() >= length) {
			return str;
		}
		return String.valueOf(fill).repeat(length - str.length()) + str;
	}

	/** A string of count copies of the character. */
	public static String filledString(char c, int count) {
		return count <= 0 ? "" : String.valueOf(c).repeat(count);
	}

	public static int numberOccurrencesOf(String s, char c) {
		if (s == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	public static boolean containsCaseInsensitive(String s, String part) {
		if (s == null || part == null) {
			return false;
		}
		return s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/** The string with the characters from start (inclusive) to end (exclusive) replaced. */
	public static String replaceSubstring(String s, int start, int end, String replacement) {
		return s.substring(0, start) + replacement + s.substring(end);
	}

	/** True if both lists have the same size and equal strings, ignoring case, in order. */
	public static boolean stringListEqualsIgnoreCase(List<String> list1, List<String> list2) {
		if (list1 == null || list2 == null) {
			return list1 == list2;
		}
		if (list1.size() != list2.size()) {
			return false;
		}
		for (int i = 0; i < list1.size(); i++) {
			String a = list1.get(i);
			String b = list2.get(i);
			if (a == null ? b != null : !a.equalsIgnoreCase(b)) {
				return false;
			}
		}
		return true;
	}

	public static String[] toStringArray(List<String> list) {
		return list.toArray(new String[0]);
	}

	/** True for a web colour "#RRGGBB", "#RRGGBBAA" or "#RGB". */
	public static boolean isValidHexCode(String colour) {
		return colour != null && HEX_COLOUR_PATTERN.matcher(colour.trim()).matches();
	}

	/** True for a dotted IPv4 address such as "192.168.1.20". */
	public static boolean isValidIPAddress(String address) {
		return address != null && IPV4_PATTERN.matcher(address.trim()).matches();
	}

	/** The integer value of the string, or null if it is not an integer. */
	public static Integer toInteger(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Numbers
	// ------------------------------------------------------------------------------------------

	public static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	public static long clamp(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public static long clampToZero(long value) {
		return Math.max(0L, value);
	}

	public static int clampToZero(int value) {
		return Math.max(0, value);
	}

	public static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}

	public static boolean isEven(int value) {
		return value % 2 == 0;
	}

	/** True for a finite value without a fractional part. */
	public static boolean isInteger(double value) {
		return Double.isFinite(value) && value == Math.rint(value);
	}

	/** The part after the decimal point, with the sign of the value: 2.75 gives 0.75. */
	public static double fractionalPart(double value) {
		return value - (long) value;
	}

	/** True if a and b differ by no more than the tolerance. */
	public static boolean eq(double a, double b, double tolerance) {
		return Math.abs(a - b) <= tolerance;
	}

	/** True if a is less than b, or equal to it within the tolerance. */
	public static boolean lteq(double a, double b, double tolerance) {
		return a <= b + tolerance;
	}

	/** The value rounded half-up to exactly n decimals, e.g. (0.25, 3) gives "0.250". */
	public static String toNDecimalPlaces(double value, int n) {
		return BigDecimal.valueOf(value).setScale(Math.max(0, n), RoundingMode.HALF_UP).toPlainString();
	}

	/** The value with the given number of decimals, e.g. (1.5, 2) gives "1.50". */
	public static String formatValue(double value, int precision) {
		return String.format("%." + Math.max(0, precision) + "f", value);
	}

	public static boolean isAllValuesDistinct(long[] values) {
		Set<Long> seen = new HashSet<>();
		for (long value : values) {
			if (!seen.add(value)) {
				return false;
			}
		}
		return true;
	}

	public static double[] toDoubleArray(List<Double> values) {
		double[] array = new double[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}

	/**
	 * Splits the indices 0..size-1 into n contiguous ranges of nearly equal length, as inclusive
	 * (first, last) pairs: (3, 10) gives (0,2), (3,5), (6,9). With n above size some ranges are
	 * empty (first greater than last).
	 */
	public static IntIntPair[] array2IndexRanges(int n, int size) {
		IntIntPair[] ranges = new IntIntPair[n];
		for (int i = 0; i < n; i++) {
			int first = (int) ((long) i * size / n);
			int last = (int) ((long) (i + 1) * size / n) - 1;
			ranges[i] = new IntIntPair(first, last);
		}
		return ranges;
	}

	/**
	 * A sample count in the device's averaging notation, rounded to the nearest power of two
	 * from 1 to 32768: counts up to 512 are plain numbers, larger ones are written in k, e.g. 250
	 * gives "256" and 1000 gives "1k".
	 */
	public static String averagingNumberSamplesNearestPowerOf2(int numSamples) {
		int n = Math.max(1, numSamples);
		int lower = Integer.highestOneBit(n);
		int upper = lower << 1;
		int nearest = (n - lower <= upper - n) ? lower : upper;
		nearest = Math.min(nearest, 32768);
		if (nearest >= 1024) {
			return (nearest / 1024) + "k";
		}
		return String.valueOf(nearest);
	}

	/**
	 * A time given in a unit as a readable string in its best-fit unit (nS, uS, mS or S), with up
	 * to the given decimals and no space before the unit: (4000, "nS", 3) gives "4uS".
	 */
	public static String timeHumanReadable(long time, String unit, int decimalPlaces) {
		String withSpace = TimeUnit.timeHumanReadable(time, unit, decimalPlaces);
		return withSpace.replace(" ", "");
	}

	// ------------------------------------------------------------------------------------------
	// Files
	// ------------------------------------------------------------------------------------------

	/**
	 * The extension of the file name, without the dot: "a/b.csv" gives "csv". Empty when the
	 * name has no dot, or only a leading one.
	 */
	public static Optional<String> extension(String filePath) {
		if (filePath == null) {
			return Optional.empty();
		}
		String name = new File(filePath).getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1) {
			return Optional.empty();
		}
		return Optional.of(name.substring(dot + 1));
	}

	/** The path without the extension of its file name: "dir/rec.qps" gives "dir/rec". */
	public static String filenameNoExtension(String filePath) {
		if (filePath == null) {
			return null;
		}
		Optional<String> ext = extension(filePath);
		if (ext.isEmpty()) {
			return filePath;
		}
		return filePath.substring(0, filePath.length() - ext.get().length() - 1);
	}

	/** Deletes the directory with everything in it (or the single file); true if it is gone. */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}

	public static boolean isEmptyDir(File dir) throws IOException {
		try (java.nio.file.DirectoryStream<java.nio.file.Path> entries = java.nio.file.Files.newDirectoryStream(dir.toPath())) {
			return !entries.iterator().hasNext();
		}
	}

	/** The total size of the files in the directory and its subdirectories, or of a file. */
	public static long dirSizeBytes(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				size += dirSizeBytes(child);
			}
		}
		return size;
	}

	/** A byte count in the largest 1024-based unit, e.g. (1536, 3) gives "1.500 KB". */
	public static String readableFileSize(long bytes, int decimalPlaces) {
		double value = bytes;
		int i = 0;
		while (i < FILE_SIZE_UNITS.length - 1 && Math.abs(value) >= 1024.0) {
			value /= 1024.0;
			i++;
		}
		if (i == 0) {
			return bytes + " " + FILE_SIZE_UNITS[0];
		}
		return toNDecimalPlaces(value, decimalPlaces) + " " + FILE_SIZE_UNITS[i];
	}

	/**
	 * A path shortened to maxLength characters by replacing its middle with "...", keeping the
	 * start and the file name end: paths within maxLength are unchanged.
	 */
	public static String reducedFilePath(String path, int maxLength) {
		if (path == null || path.length() <= maxLength || maxLength < 5) {
			return path;
		}
		int keep = maxLength - 3;
		int head = keep / 3;
		int tail = keep - head;
		return path.substring(0, head) + "..." + path.substring(path.length() - tail);
	}

	/** The file for a path that may be in double quotes because it holds spaces. */
	public static File fileWithSpaces(String path) {
		return new File(stripQuotes(path));
	}

	/**
	 * True if the path (in double quotes or not) is a well-formed path for this system; an empty
	 * path is well formed ($chart snapshot takes it as "no file given").
	 */
	public static boolean isValidFilePath(String path) {
		if (path == null) {
			return false;
		}
		String p = stripQuotes(path);
		try {
			Paths.get(p);
			return true;
		} catch (InvalidPathException exception) {
			return false;
		}
	}

	/** The path normalised: quotes, "." and ".." parts and doubled separators removed. */
	public static String cleanFilePath(String path) {
		if (path == null) {
			return null;
		}
		try {
			return Paths.get(stripQuotes(path)).normalize().toString();
		} catch (InvalidPathException exception) {
			return path.trim();
		}
	}

	private static String stripQuotes(String path) {
		String p = path.trim();
		if (p.length() >= 2 && p.startsWith("\"") && p.endsWith("\"")) {
			p = p.substring(1, p.length() - 1);
		}
		return p;
	}

	/** The number of lines in the file, or -1 if it cannot be read. */
	public static int numberLinesInFile(File file) {
		try (Stream<String> lines = Files.lines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			return (int) lines.count();
		} catch (IOException | RuntimeException exception) {
			return -1;
		}
	}

	/**
	 * True if the start of the file (up to 8 KB) holds no NUL byte and mostly printable or
	 * white-space characters.
	 */
	public static boolean isTextFile(File file) throws IOException {
		byte[] head;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			head = in.readNBytes(8192);
		}
		int control = 0;
		for (byte b : head) {
			int c = b & 0xFF;
			if (c == 0) {
				return false;
			}
			if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
				control++;
			}
		}
		return control * 10 <= head.length;
	}

	/**
	 * The files as a list sorted by last-modified time, oldest first when ascending; null gives
	 * an empty list.
	 */
	public static List<File> sortByTimestamp(File[] files, boolean ascending) {
		List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
		Comparator<File> byTime = Comparator.comparingLong(File::lastModified);
		list.sort(ascending ? byTime : byTime.reversed());
		return list;
	}

	// ------------------------------------------------------------------------------------------
	// System
	// ------------------------------------------------------------------------------------------

	/** The feature version of the running Java, e.g. 25. */
	public static int javaMajorVersion() {
		return Runtime.version().feature();
	}

	/** True if the JVM was started with the debugging agent (jdwp). */
	public static boolean isDebugMode() {
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.contains("jdwp")) {
				return true;
			}
		}
		return false;
	}

	/** True if dpkg reports the Debian package as installed. */
	public static boolean checkDebianPackageInstalled(String packageName) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("dpkg-query", "-W", "-f=${Status}", packageName)
				.redirectErrorStream(true).start();
		String output;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			output = String.join("\n", reader.lines().toList());
		}
		return process.waitFor() == 0 && output.contains("install ok installed");
	}
}
