package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Symmetric cipher keyed by a whole seed (an IP address, "ip:port", a timestamp...).
 * The text is xored with a key stream drawn from SHA-256 of the seed, and written as hex
 * digits, so a cipher text never holds a separator of the protocols nor a zero byte.
 * Decrypting with another seed, or a text that is no cipher text, gives other text.
 */
public class Cipher {

	public static String crypt(String seed, String text) {
		return HexFormat.of().formatHex(xor(seed, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String seed, String text) {
		byte[] b = new byte[text.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// a digit that is no hex digit reads as 15
			b[i] = (byte) ((Character.digit(text.charAt(2 * i), 16) & 15) << 4 | (Character.digit(text.charAt(2 * i + 1), 16) & 15));
		}
		return new String(xor(seed, b), StandardCharsets.UTF_8);
	}

	private static byte[] xor(String seed, byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] key = md.digest(seed.getBytes(StandardCharsets.UTF_8));
			byte[] block = null;
			for (int i = 0; i < data.length; i++) {
				if (i % key.length == 0) {
					md.update(key);
					md.update(Integer.toString(i / key.length).getBytes(StandardCharsets.UTF_8));
					block = md.digest();
				}
				data[i] ^= block[i % key.length];
			}
			return data;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
