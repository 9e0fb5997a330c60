package app.core;

import java.util.Base64;

/**
 * Base64, as the proxy authorization header and the serialized preference values use it.
 */
public class ByteEncoder {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
	/**
	 * Throws IllegalArgumentException when s is not valid Base64.
	 */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
