/*
 * Reads settings from System properties and falls back to the given default when a key is unset.
 */
package cn.uc.library.easydownload.throttle;

/**
 * Download settings, read from the System properties that EasyDownloader writes.
 */
public class EasyConfig {

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		// Boolean.parseBoolean is true only for "true" in any letter case, so any other value that
		// is set reads as false rather than as the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public static int getInt(String key, int defaultValue) {
		try {
			// An unset key makes parseInt(null) throw NumberFormatException, which reaches the
			// same fallback as a non-numeric value.
			return Integer.parseInt(System.getProperty(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
