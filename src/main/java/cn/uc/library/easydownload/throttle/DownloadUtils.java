/*
 * Stateless static helpers. Runtime type checks filter loosely typed values into a Map or a List,
 * a file delete tolerates a null path, and formatters render sizes, speeds, remaining time and
 * percentages. The formatters use Locale.US, so the decimal separator is always a dot.
 */
package cn.uc.library.easydownload.throttle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Type checks, file removal and display formats shared by the download code.
 */
public class DownloadUtils {
	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * Whether {@code o} is a Map whose keys and values are of the given types.
	 */
	public static boolean isMapOf(Object o, Class<?> keyType, Class<?> valueType) {
		if (!(o instanceof Map)) {
			return false;
		}
		// An empty Map passes, since no entry can fail. A null key or value fails, because
		// isInstance(null) is false.
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
			if (!keyType.isInstance(entry.getKey()) || !valueType.isInstance(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The elements of a List, Collection or array that are of type T; an empty list for anything else.
	 */
	public static <T> List<T> asListOf(Object o, Class<T> type) {
		Collection<?> items;
		if (o instanceof Collection) {
			items = (Collection<?>) o;
		} else if (o instanceof Object[]) {
			items = Arrays.asList((Object[]) o);
		} else {
			return Collections.emptyList();
		}
		List<T> list = new ArrayList<>();
		for (Object item : items) {
			if (type.isInstance(item)) {
				list.add(type.cast(item));
			}
		}
		return list;
	}

	public static boolean deleteFile(String path) {
		// Returns false for a null path as well as for a file that could not be removed.
		return path != null && new File(path).delete();
	}

	public static String formatSize(long bytes) {
		double size = bytes;
		int unit = 0;
		// Divides by 1024 until the size is below 1024 or the unit reaches TB. For example, 1536
		// becomes 1.5 and prints "1.5KB", while 1023 stays "1023B", printed as the raw long.
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + UNITS[0] : String.format(Locale.US, "%.1f%s", size, UNITS[unit]);
	}

	public static String formatSpeed(long bytesPerSecond) {
		return formatSize(bytesPerSecond) + "/s";
	}

	/**
	 * The time left at the given speed, as h:mm:ss or m:ss; "--:--" while the speed is 0.
	 */
	public static String formatRemaining(long bytesPerSecond, long remainingBytes) {
		if (bytesPerSecond <= 0 || remainingBytes < 0) {
			return "--:--";
		}
		// Rounds the seconds up. For example, 1000 bytes at 300 B/s gives (1000+299)/300 = 4 s,
		// shown as "0:04", and 3725 s is shown as "1:02:05".
		long seconds = (remainingBytes + bytesPerSecond - 1) / bytesPerSecond;
		long hours = seconds / 3600;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String formatPercent(double fraction) {
		// fraction runs from 0 to 1; for example, 0.256 prints "25.6%".
		return String.format(Locale.US, "%.1f%%", fraction * 100);
	}
}
