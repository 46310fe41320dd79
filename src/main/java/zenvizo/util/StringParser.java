package zenvizo.util;

import java.util.NoSuchElementException;

/**
 * Splits a text on every separator and keeps the empty tokens: n separators give n+1 tokens,
 * and "" gives one empty token.
 */
public class StringParser {
	String text;
	String separator;
	int position = 0;

	public StringParser(String s, char sep) {
		this(s, String.valueOf(sep));
	}

	public StringParser(String s, String sep) {
		text = s;
		separator = sep;
	}

	public boolean hasMoreTokens() {
		return position <= text.length();
	}

	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		int end = text.indexOf(separator, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + separator.length();
		return token;
	}
}
