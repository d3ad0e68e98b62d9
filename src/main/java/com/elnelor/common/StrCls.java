/*
 * Stateless static helpers: numbers go through one trimming parser that returns the caller's
 * default instead of throwing, strings are split and joined on literal separators with empty
 * fields kept, single bits of an int mask are set or tested, and decrypt turns Base64 ciphertext
 * into UTF-8 text with a key from CFSCP.sha256. Most public names only forward to a base method,
 * so changing toInt, setBit, split, join or isEqual changes every alias with it.
 */
package com.elnelor.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static string helpers: literal splitting and joining, lenient number parsing, bit masks, input
 * checks and the decoder of encrypted script text.
 */
public class StrCls {
	/** Key used by decrypt when it is given an empty one. */
	private static final String APP_KEY = "com.elnelor.goodbaby";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// ---- numbers ----

	/** Decimal value, or def when s is empty or not a number. */
	public static int toInt(String s, int def) {
		return parse(s, 10, def);
	}
	public static int toInt(String s) { return toInt(s, 0); }
	public static int parseInt(String s) { return toInt(s, 0); }
	public static int strToInt(String s) { return toInt(s, 0); }
	public static int parseIndex(String s) { return toInt(s, 0); }
	public static int strToIntDef(String s, int def) { return toInt(s, def); }
	public static int parseIndex(String s, int def) { return toInt(s, def); }

	/** "336699" gives 0x336699, with no alpha added; bad input gives 0. */
	public static int hexToInt(String s) {
		// No "#" or "0x" prefix is accepted, so "#336699" gives 0. "FF336699" is above
		// Integer.MAX_VALUE, so parseInt throws and that also gives 0.
		return parse(s, 16, 0);
	}

	/**
	 * Input is trimmed and a sign is allowed, so " -12 " gives -12. "1.5", "0x10" and anything
	 * beyond the int range throw inside Integer.parseInt and give def instead.
	 */
	private static int parse(String s, int radix, int def) {
		if (isEmpty(s)) return def;
		try {
			return Integer.parseInt(s.trim(), radix);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static float toFloat(String s, float def) {
		if (isEmpty(s)) return def;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "true" in any case or a non-zero number. */
	public static boolean parseBoolean(String s) {
		// Null and "" reach toInt and give 0, so they are false. "yes" and "1.0" are false too,
		// while "2" and "-1" are true.
		return "true".equalsIgnoreCase(s) || toInt(s) != 0;
	}

	public static boolean intToBool(int v) {
		return v != 0;
	}

	public static String intToStr(int v) {
		return String.valueOf(v);
	}
	public static String encodeValue(int v) { return intToStr(v); }
	public static String payCodeOf(int v) { return intToStr(v); }

	// ---- bit masks ----

	/** Sets bit i of mask when v is non-zero, clears it otherwise. */
	public static int setBit(int mask, int i, int v) {
		// Java's shift uses only the low five bits of i, so bit 32 acts as bit 0. setBit(5, 1, 1)
		// gives 7, and setBit(7, 0, 0) gives 6.
		return v != 0 ? mask | (1 << i) : mask & ~(1 << i);
	}
	public static int addTag(int mask, int tag, int v) { return setBit(mask, tag, v); }
	public static int nextIndex(int mask, int i, int v) { return setBit(mask, i, v); }

	public static boolean isBitSet(int mask, int i) {
		return (mask & (1 << i)) != 0;
	}

	// ---- split and join ----

	/**
	 * Splits on the literal sep, keeping empty fields. At most n pieces when n > 0, the last one
	 * holding the unsplit rest. "" gives one empty piece; there is no padding.
	 */
	public static String[] split(String s, String sep, int n) {
		List<String> parts = new ArrayList<String>();
		int start = 0, i;
		// With n > 0 the loop stops after n-1 pieces, so split("a,b,c", ",", 2) gives "a" and
		// "b,c". With n <= 0 every separator splits, so "a,,b" gives "a", "", "b" and "a," ends
		// with an empty piece. s must not be null.
		while ((n <= 0 || parts.size() < n - 1) && (i = s.indexOf(sep, start)) >= 0) {
			parts.add(s.substring(start, i));
			start = i + sep.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
	public static String[] split(String s, String sep) { return split(s, sep, 0); }
	public static String[] splitString(String s, String sep, int n) { return split(s, sep, n); }
	public static String[] splitWithLimit(String s, String sep, int n) { return split(s, sep, n); }

	/** Like split, but always exactly n entries, missing ones "". */
	public static String[] splitPadded(String s, String sep, int n) {
		String[] parts = split(s, sep, n);
		// copyOf fills slots past the pieces with null, and fill turns them into "", so
		// splitPadded("a|b", "|", 4) gives a, b, "", "". n must be at least 1: with 0 the fill
		// range runs backwards and Arrays.fill throws.
		String[] res = Arrays.copyOf(parts, n);
		Arrays.fill(res, parts.length, n, "");
		return res;
	}
	public static String[] splitPair(String s, String sep, int n) { return splitPadded(s, sep, n); }

	/** Appends the pieces of s to list and returns their number. */
	public static int splitToList(String s, String sep, List<String> list) {
		String[] parts = split(s, sep, 0);
		list.addAll(Arrays.asList(parts));
		return parts.length;
	}

	public static String getPart(String s, String sep, int index) {
		return split(s, sep, 0)[index];
	}

	/** Joins the first n entries; later slots are ignored. */
	public static String join(String[] items, String sep, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) sb.append(sep);
			sb.append(items[i]);
		}
		return sb.toString();
	}
	public static String joinStrings(String[] items, String sep, int n) { return join(items, sep, n); }

	/** Joins the first n items, or all of them when n <= 0. */
	public static String join(List<String> items, String sep, int n) {
		return join(items.toArray(new String[0]), sep, n > 0 ? n : items.size());
	}

	// ---- comparing ----

	public static int compare(String a, String b) {
		return a.compareTo(b);
	}
	public static int compareString(String a, String b) { return compare(a, b); }

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
	public static boolean equalsText(String a, String b) { return isEqual(a, b); }
	public static boolean sameText(String a, String b) { return isEqual(a, b); }

	public static boolean containsText(String s, String part) {
		return s.contains(part);
	}

	public static boolean startsWith(String s, String prefix) {
		return s.startsWith(prefix);
	}

	public static int indexOf(String s, String part) {
		return s.indexOf(part);
	}

	/** At most count chars from start; shorter strings are not an error. */
	public static String subString(String s, int start, int count) {
		// start must lie within s. A count past the end is clipped, so subString("abc", 1, 10)
		// gives "bc", but a negative count puts end before start and substring throws.
		return s.substring(start, Math.min(s.length(), start + count));
	}

	// ---- input checks ----

	/** True when every char is 0-9, so also for "". */
	public static boolean isDigits(String s) {
		return s.matches("[0-9]*");
	}

	/** ASCII letters and digits only; callers check the length. */
	public static boolean isValidChars(String s) {
		return s.matches("[A-Za-z0-9]*");
	}

	public static boolean isValidEmail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	// ---- time and random ----

	/** Random seed, never 0 since 0 means unset. */
	public static int randomInt() {
		// nextInt gives 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE and cannot overflow.
		return 1 + new Random().nextInt(Integer.MAX_VALUE);
	}

	public static long currentMillis() {
		return System.currentTimeMillis();
	}

	public static long getNowSeconds() {
		return currentMillis() / 1000;
	}

	public static int timestamp() {
		return (int) getNowSeconds();
	}

	// ---- script text ----

	/**
	 * Decodes Base64 text encrypted with AES/CBC/PKCS5Padding, zero IV, the key being the first 16
	 * bytes of SHA-256 of key (of APP_KEY when key is empty). Gives "" when it cannot decode.
	 */
	public static String decrypt(String text, String key) {
		try {
			byte[] hash = CFSCP.sha256(isEmpty(key) ? APP_KEY : key);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// An empty or null key has already become APP_KEY. The key is bytes 0 to 15 of the
			// hash, an AES-128 key, so the hash must be at least 16 bytes long.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"),
					new IvParameterSpec(new byte[16]));
			byte[] plain = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Every failure ends here, whether bad Base64, bad padding from a wrong key or a
			// missing cipher, so a caller cannot tell a failed decode from an empty plaintext.
			return "";
		}
	}
}
