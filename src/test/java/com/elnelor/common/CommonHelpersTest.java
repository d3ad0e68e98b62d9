/*
 * Pins down the string and ini-file helpers in plain JUnit: each test feeds in edge cases and
 * checks the exact output. The ini test writes, updates and reads back one file in a temporary
 * folder.
 */
package com.elnelor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of StrCls and FileCls that callers depend on. */
public class CommonHelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// ---- StrCls ----

	@Test
	public void splitUsesLiteralSeparatorsAndDoesNotPad() {
		// The separator is taken literally, not as a regular expression.
		assertArrayEquals(new String[] {"a", "b", "c"}, StrCls.split("a.b.c", "."));
		// Empty fields are kept, trailing ones included.
		assertArrayEquals(new String[] {"a", "", "b", ""}, StrCls.split("a,,b,", ","));
		// A limit above the field count does not pad, and a limit of 2 leaves the rest unsplit.
		assertEquals(2, StrCls.split("a,b", ",", 5).length);
		assertArrayEquals(new String[] {"a", "b|c"}, StrCls.split("a|b|c", "|", 2));
	}

	@Test
	public void splitPairPads() {
		// Unlike split, splitPair pads to the count with empty strings.
		assertArrayEquals(new String[] {"abc", ""}, StrCls.splitPair("abc", ".", 2));
	}

	@Test
	public void joinWithCount() {
		// Only the first count items are joined, so the null is never reached; a count of 0 joins
		// everything.
		assertEquals("a,b", StrCls.join(new String[] {"a", "b", null}, ",", 2));
		assertEquals("x\r\ny\r\nz", StrCls.join(Arrays.asList("x", "y", "z"), "\r\n", 0));
	}

	@Test
	public void toIntWithDefault() {
		assertEquals(12, StrCls.toInt("12", 30));
		assertEquals(30, StrCls.toInt("", 30));
		assertEquals(30, StrCls.toInt("x1", 30));
	}

	@Test
	public void hexToIntGivesThePlainValue() {
		assertEquals(0x336699, StrCls.hexToInt("336699"));
		assertEquals(0, StrCls.hexToInt("zz"));
	}

	// ---- FileCls ----

	@Test
	public void iniRoundTripKeepsSectionsAndComments() throws Exception {
		String path = new File(tmp.getRoot(), "sub/user.ini").getPath();
		// Mixed line endings go in, and every rewritten line comes out ending in \r\n.
		FileCls.writeFile(path, "// user data\r\n[Announce]\r\nSysMsgId=3\r\n// kept\r\n"
				+ "UserMsgId=4\r\n\r\n[System]\nCtrlRight=1\n");

		// An existing key is changed in place, leaving comments and blank lines untouched.
		FileCls.writeIniInt(path, "Announce", "SysMsgId", 9);
		// A new key goes at the end of its section, and a new section at the end of the file.
		FileCls.writeIniInt(path, "System", "activeDDNS", 1);
		FileCls.writeIniInt(path, "Other", "Count", 2);

		assertEquals("// user data\r\n[Announce]\r\nSysMsgId=9\r\n// kept\r\nUserMsgId=4\r\n\r\n"
				+ "[System]\r\nCtrlRight=1\r\nactiveDDNS=1\r\n[Other]\r\nCount=2\r\n",
				FileCls.readText(path));
		assertEquals(9, FileCls.readIniInt(path, "Announce", "SysMsgId", 0));
		assertEquals(7, FileCls.readIniInt(path, "System", "Missing", 7));
		assertTrue(FileCls.readIniBool(path, "System", "CtrlRight", false));

		List<String> lines = new ArrayList<String>();
		// The count covers every line up to the next header, comments and the blank line included.
		assertEquals(4, FileCls.readSection(path, "Announce", lines));
		assertEquals(Arrays.asList("SysMsgId=9", "// kept", "UserMsgId=4", ""), lines);
	}

	@Test
	public void readTextOfMissingFileIsEmpty() {
		assertEquals("", FileCls.readText(new File(tmp.getRoot(), "none.txt").getPath()));
	}

	@Test
	public void resolveHostOfUnknownNameIsEmpty() {
		assertEquals("", FileCls.resolveHost("no-such-host.invalid"));
	}
}
