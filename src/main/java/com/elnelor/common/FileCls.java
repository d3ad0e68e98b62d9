/*
 * Gives static helpers over plain files: UTF-8 text read and write, ini access by section and key,
 * path parts and host lookup. Every ini call rereads the whole file through readLines. findKey is
 * the one scan that both readIni and writeIniInt rely on, and writeIniInt rewrites the whole file
 * through writeFile. Read failures give empty results rather than exceptions.
 */
package com.elnelor.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Static file helpers: UTF-8 text files, ini files ([Section], Key=Value, // comment lines, CRLF
 * on write, CRLF or LF on read), path parts and host lookup.
 */
public class FileCls {

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/** Byte size, 0 when the file is missing. */
	public static int getFileSize(String path) {
		return (int) new File(path).length();
	}

	// ---- text ----

	/** Whole file as UTF-8 text, "" when it cannot be read. */
	public static String readText(String path) {
		try (InputStream in = new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Appends every line (CRLF or LF ended) to list and returns their number. */
	public static int readLines(String path, List<String> list) {
		int count = 0;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			// On an error part way, the lines already added stay and count matches them.
			for (String line; (line = reader.readLine()) != null; count++) list.add(line);
		} catch (IOException e) {
			// a missing file has no lines
		}
		return count;
	}

	/** Writes text as UTF-8, creating the parent folders. */
	public static void writeFile(String path, String text) {
		File file = new File(path);
		// A bare file name has no parent, so no folder is made for it.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Number of entries (lines `name|size`) in a download list. */
	public static int readIniValue(String path) {
		// Counts the entries HttpUpdate.parse keeps, so comment and short lines are not counted.
		return HttpUpdate.parse(readText(path)).size();
	}

	// ---- ini ----

	/** Name of a "[name]" line, or null for any other line. */
	private static String sectionName(String line) {
		String s = line.trim();
		// Trims first: "  [Net ]" gives "Net", and "[]" gives "".
		return s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1).trim() : null;
	}

	/**
	 * Index of the key's line in [section], or -1. end[0] is then where a new key goes (after the
	 * section's last non-empty line), or -1 when the section is missing.
	 */
	private static int findKey(List<String> lines, String section, String key, int[] end) {
		boolean inside = false;
		end[0] = -1;
		for (int i = 0; i < lines.size(); i++) {
			String s = lines.get(i).trim();
			String name = sectionName(s);
			if (name != null) {
				// A second header ends the searched section, so a repeat of the same section later
				// in the file is not searched.
				if (inside) break;
				inside = name.equalsIgnoreCase(section);
				if (inside) end[0] = i + 1;
			} else if (inside && s.length() > 0) {
				// Any non-empty line, comments included, moves the insertion point, so a new key
				// lands after the section's last text and before trailing blank lines.
				end[0] = i + 1;
				int eq = s.indexOf('=');
				// The name before the first "=" must match, ignoring case and spaces: "port = 80"
				// matches key "Port". A line starting with "=" has eq 0 and never matches.
				if (!s.startsWith("//") && eq > 0 && s.substring(0, eq).trim().equalsIgnoreCase(key))
					return i;
			}
		}
		return -1;
	}

	/** Value of key in [section], or null when the key or the file is missing. */
	public static String readIni(String path, String section, String key) {
		List<String> lines = new ArrayList<String>();
		readLines(path, lines);
		int i = findKey(lines, section, key, new int[1]);
		if (i < 0) return null;
		String s = lines.get(i);
		// The value is everything after the first "=", trimmed: "Url = a=b" gives "a=b".
		return s.substring(s.indexOf('=') + 1).trim();
	}

	public static int readIniInt(String path, String section, String key, int def) {
		return StrCls.toInt(readIni(path, section, key), def);
	}

	public static boolean readIniBool(String path, String section, String key, boolean def) {
		String value = readIni(path, section, key);
		// A missing key gives def; a present one goes to StrCls.parseBoolean.
		return value == null ? def : StrCls.parseBoolean(value);
	}

	/** Creates or replaces Key=value in [section]; every other line stays as it was. */
	public static void writeIniInt(String path, String section, String key, int value) {
		List<String> lines = new ArrayList<String>();
		readLines(path, lines);
		int[] end = new int[1];
		int i = findKey(lines, section, key, end);
		String entry = key + "=" + value;
		if (i >= 0) {
			lines.set(i, entry);
		} else if (end[0] >= 0) {
			// The new key goes where findKey's end points, right after the section's last
			// non-empty line.
			lines.add(end[0], entry);
		} else {
			// A missing section is appended at the end of the file with its one key.
			lines.add("[" + section + "]");
			lines.add(entry);
		}
		// The file is written back whole with CRLF endings, so lines read in with LF come out as
		// CRLF.
		writeFile(path, StrCls.join(lines, "\r\n", 0) + "\r\n");
	}

	/** Appends the raw lines of [section], comment and empty lines included; returns their number. */
	public static int readSection(String path, String section, List<String> list) {
		List<String> lines = new ArrayList<String>();
		readLines(path, lines);
		boolean inside = false;
		int count = 0;
		for (String line : lines) {
			String name = sectionName(line);
			if (name != null) {
				if (inside) break;
				inside = name.equalsIgnoreCase(section);
			} else if (inside) {
				list.add(line);
				count++;
			}
		}
		return count;
	}

	// ---- paths and hosts ----

	/** Last path segment: "a/b.jpg" gives "b.jpg". */
	public static String getFileName(String path) {
		// A path with no "/" gives itself, as lastIndexOf is -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Extension without the dot: "a/b.jpg" gives "jpg", "" when there is none. */
	public static String getFileExt(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		// Only the last segment is searched, so "a.b/c" gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** The url without its last "/segment". */
	public static String baseUrlOf(String url) {
		int i = url.lastIndexOf('/');
		return i < 0 ? "" : url.substring(0, i);
	}

	/** IP address text of host, "" when it does not resolve. Blocks, so not on the UI thread. */
	public static String resolveHost(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}
}
