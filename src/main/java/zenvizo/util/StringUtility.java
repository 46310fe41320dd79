package zenvizo.util;

public class StringUtility {

	/**
	 * Replaces every occurrence of from in text by to.
	 */
	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}
}
