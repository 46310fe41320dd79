package zenvizo.util;

public class StringFormatter {

	/**
	 * Formats a value in a C style format such as "%-15s" or "%5s".
	 */
	public static String printf(String value, String format) {
		return String.format(format, value);
	}
}
