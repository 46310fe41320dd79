/*
 * Writes the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex digits, and turns a missing
 * MD5 algorithm into an IllegalStateException.
 */
package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class HexaBytes {

	/**
	 * The MD5 digest of a string, in hex digits.
	 */
	public static String MD5Digest(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
