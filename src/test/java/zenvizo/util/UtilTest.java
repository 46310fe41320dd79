/*
 * Checks Cipher and StringParser. A cipher is lowercase hex that decrypts back to the text only
 * with the exact seed it was made with. The parser keeps empty tokens before, between and after
 * separators.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void cipherIsBoundToTheWholeSeed() {
		String text = "OKKA120000:CAT,APPLI.NAME:127.0.0.1:1797550447307";
		String c = Cipher.crypt("127.0.0.1:8080", text);
		assertTrue(c.matches("[0-9a-f]+"), c);
		assertEquals(text, Cipher.decrypt("127.0.0.1:8080", c));
		// A seed that is only a prefix of the one used, here without the port, gives different
		// text.
		assertNotEquals(text, Cipher.decrypt("127.0.0.1", c));
		assertNotEquals(Cipher.crypt("127.0.0.1", text), c);
		// no cipher text: other text, no exception
		assertFalse(Cipher.decrypt("1797550447307", "BAD:fake-license").startsWith("BAD:"));
	}

	@Test
	void stringParserKeepsEmptyTokens() {
		assertEquals(List.of(""), tokens("", ","));
		assertEquals(List.of("", "CAT"), tokens(",CAT", ","));
		assertEquals(List.of("a", "", "b", ""), tokens("a::b:", ":"));
		// A token of Long.MAX_VALUE's digits comes back as the same text.
		assertEquals(List.of("1", "2", "9223372036854775807"), tokens("1-2-9223372036854775807", "-"));
	}

	/**
	 * Drains the parser with hasMoreTokens and nextToken so that each test compares the whole
	 * token sequence.
	 */
	private static List<String> tokens(String s, String sep) {
		List<String> l = new ArrayList<>();
		StringParser sp = new StringParser(s, sep);
		while (sp.hasMoreTokens()) {
			l.add(sp.nextToken());
		}
		return l;
	}
}
