package peace.org.tools;

import java.nio.charset.StandardCharsets;

/**
 * Turns plain values into the form the infrared-code library stores and back. The library the app
 * ships (assets/ircode/ircode.sql) stores its ids, names and pulse data as they are, so both
 * directions keep the value: an int and its decimal text give the same stored form, and a stored
 * blob is its UTF-8 text.
 */
public class EncryptionUtil {

	public static String enc2Str(String plain) {
		return plain;
	}

	public static String enc2Str(int plain) {
		return String.valueOf(plain);
	}

	public static String dec2Str(String stored) {
		return stored;
	}

	public static String dec2Str(byte[] stored) {
		return new String(stored, StandardCharsets.UTF_8);
	}

	public static int dec2Int(String stored) {
		return Integer.parseInt(stored);
	}
}
