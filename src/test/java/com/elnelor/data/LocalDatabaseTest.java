/*
 * Checks LocalDatabase and HttpUpdate as the app's startup uses them: shelf and category lists,
 * config values and saved account data that survive a reopen, book locks, and an update pass
 * against a local content server. AppSetup prepares a fresh folder before each test. The update
 * tests read the reply of HttpUpdate's finish message through AppSetup.handler.
 */
package com.elnelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnelor.account.AppSetup;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.goodbaby.StandIns;
import com.elnelor.struct.ACCOUNT_USER;
import com.elnelor.struct.BOOK_INFO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocalDatabase and HttpUpdate as MainActivity drives them at startup. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String dir;
	LocalDatabase db;

	@Before
	public void openDatabase() {
		dir = tmp.getRoot().getPath() + "/";
		db = AppSetup.database(dir);
	}

	@Test
	public void mainShelfAndCategoriesLoadFromMainBook() {
		List<BOOK_INFO> list = new ArrayList<>();
		// The list starts with one entry; finding pb01 at index 0 after the load shows that entry
		// does not stay in front.
		list.add(new BOOK_INFO());
		db.setBookCode("main");
		assertTrue(db.openBookConfig("main"));
		assertEquals(2, db.loadBookSection("LocalBook", list));
		assertEquals("pb01", list.get(0).bookCode);
		assertEquals("pb01_cover.png", list.get(0).coverPath);
		assertEquals(LocalDatabase.UI_PICBOOK, db.getBookUiType(list.get(0).bookCode));
		assertEquals(6, db.loadBookSection("Category", list));
		assertEquals("mybook", list.get(5).bookCode);
		assertEquals(1, list.get(0).tag);
		assertEquals(3, db.loadBookSection("ReviewBook", list));
	}

	@Test
	public void configIsReadAndWrittenValuesSurviveReopening() {
		// The config's value wins over the default passed in.
		assertEquals("http://127.0.0.1:8000/book", db.getConfigValue("configRoot", "https://bookcdn.example/book"));
		assertFalse(db.isReviewMode());
		assertFalse(db.isTestMode());
		db.setValue("SN", "123456");
		ACCOUNT_USER a = new ACCOUNT_USER();
		a.password = "amy";
		a.token = "t1";
		// These fields are read back under other names: accountName as userInfo.balance, age as
		// member.level, and password as account.userName.
		a.accountName = "12.50";
		a.age = 2;
		db.saveAccount(a);
		LocalDatabase again = AppSetup.reopen(dir);
		assertEquals("123456", again.getValue("SN", ""));
		assertTrue(again.isLoggedIn());
		assertEquals("12.50", again.userInfo.balance);
		assertEquals(2, again.member.level);
		assertEquals("amy", again.account.userName);
	}

	@Test
	public void lockedOrExpiredBookIsNotResumed() {
		// unlockAll still leaves tb01 locked, while pb01 can be resumed.
		db.unlockAll();
		assertFalse(canResume("tb01"));
		assertTrue(canResume("pb01"));
		// This unlock code leaves tb01 expired.
		db.applyUnlockCode("tb01:20000101");
		assertTrue(db.isBookExpired("tb01"));
		assertFalse(canResume("tb01"));
		// The textbook code then makes it resumable again.
		db.applyUnlockCode("textbook");
		assertTrue(canResume("tb01"));
	}

	// MainActivity.openReadActivity's rule
	boolean canResume(String code) {
		return !db.isBookLocked(code) && !db.isBookExpired(code);
	}

	@Test
	public void updateFetchesTheChangedFileAndReportsTheFinish() throws Exception {
		StandIns.start();
		String stub = new File("stubs/content/book").getAbsolutePath();
		String root = FileCls.readText(stub + "/root.ini");
		// Copies each root.ini entry that starts with "/" into dir, under its bare file name.
		for (String line : root.split("\r\n"))
			if (line.startsWith("/")) FileCls.writeFile(dir + FileCls.getFileName(line.split("\\|")[0]), FileCls.readText(stub + line.split("\\|")[0]));
		// The local root.ini differs from the server's only in song.ini's entry, and song.ini
		// holds old text, so exactly one file is due.
		FileCls.writeFile(dir + "root.ini", root.replace("/song/song.ini|", "/song/song.ini|1"));
		FileCls.writeFile(dir + "song.ini", "old");

		db.rootUrl = "http://127.0.0.1:" + StandIns.contentPort + "/book";
		HttpUpdate update = new HttpUpdate(db.rootUrl, BaseDB.dataDir, "/root.ini", true, AppSetup.handler());
		int[] found = {0};
		// Called once the check has counted the changed files; it records the count and starts the
		// download only when there is one.
		update.startListener = v -> {
			found[0] = update.updateCount;
			if (update.updateCount > 0) update.start();
		};
		update.checkUpdate(0);
		// The finish message carries "1" here, and an empty string when the server cannot be
		// reached.
		assertEquals("1", AppSetup.reply(HttpUpdate.MSG_FINISHED));
		assertEquals(1, found[0]);
		assertEquals(FileCls.readText(stub + "/song/song.ini"), FileCls.readText(dir + "song.ini"));
		// After the download, the local root.ini matches the server's again.
		assertEquals(root, FileCls.readText(dir + "root.ini"));
	}

	@Test
	public void unreachableServerReportsFailure() throws Exception {
		// Nothing listens on a free port, so the check fails and no root.ini is written.
		HttpUpdate update = new HttpUpdate("http://127.0.0.1:" + StandIns.freePort() + "/book", BaseDB.dataDir, "/root.ini", true, AppSetup.handler());
		update.startListener = v -> update.start();
		update.checkUpdate(0);
		assertEquals("", AppSetup.reply(HttpUpdate.MSG_FINISHED));
		assertEquals(0, update.updateCount);
		assertFalse(new File(dir + "root.ini").exists());
	}
}
