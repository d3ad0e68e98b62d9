/*
 * Exercises LocalDatabase the way the book, track, reader and word screens call it, on sample
 * books in a temporary folder that AppSetup prepares before each test. Each test sets a book code,
 * opens that book's config, and checks loaded lists, lock limits and derived values. Several
 * reopen the database over the same folder to check that marks, settings and word flags reached
 * disk.
 */
package com.elnelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnelor.account.AppSetup;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.HOT_INFO;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.TRACK_INFO;
import com.elnelor.struct.WORD_INFO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocalDatabase as the lesson, track, reader and word screens call it, on the sample books. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String dir;
	LocalDatabase db;

	@Before
	public void openDatabase() {
		// The trailing slash matters, because paths are built by appending file names to dir.
		dir = tmp.getRoot().getPath() + "/";
		db = AppSetup.database(dir);
	}

	// BookActivity
	@Test
	public void textbookLessonsAreLockedFromLessonStatusForNonMembers() {
		db.setBookCode("tb01");
		String user = db.currentUser();
		db.loadUserState(user);
		List<LESSON_INFO> lessons = new ArrayList<>();
		assertEquals(2, db.loadLessons(lessons, false));
		assertEquals(2, lessons.get(1).partList.size());
		assertFalse(db.isMemberUser(user) || db.hasLicense(user));
		// With lesson status 1, the free part ends where the second lesson begins.
		assertEquals(1, StrCls.parseIndex(db.getConfigString(db.getBookId(user), LocalDatabase.KEY_LESSON_STATUS), 1));
		// the reader stops a non-member at the first locked lesson
		assertEquals(lessons.get(1).lessonOrder, db.freePageLimit);
		assertFalse(db.isPaidUser());
		// its unit download lists only the free pages' files
		db.writeDownloadInfo("unit_down.ini", lessons.get(0).lessonOrder, lessons.get(1).lessonOrder);
		String list = FileCls.readText(dir + "unit_down.ini");
		assertTrue(list.contains("tb01_p2.png|") && list.contains("tb01_u1.mp3|"));
		assertFalse(list.contains("tb01_p3.png") || list.contains("tb01_u2.mp3"));
	}

	// TrackActivity
	@Test
	public void trackBookGivesANonBuyerOneFreeTrack() {
		// The song book's config is copied from the stubs into dir, where the database reads it.
		FileCls.writeFile(dir + "sg01.ini", FileCls.readText("stubs/content/book/song/sg01.ini"));
		db.setBookCode("sg01");
		db.bookFileName = "sg01.ini";
		List<TRACK_INFO> tracks = new ArrayList<>();
		assertEquals(2, db.loadTracks(tracks, db.getBookUiType(db.getCurrentBookKey())));
		assertEquals("sg01_2.mp3", tracks.get(1).trackPath);
		String key = db.getCurrentBookKey();
		assertFalse(db.isBookPurchased(key) || db.isAllUnlocked());
		assertTrue(db.hasFreeTracks(key));
		// The group's free-track count is 1, read with 1 as the default.
		assertEquals(1, StrCls.toInt(db.getGroupValue(db.getGroupKey(key), LocalDatabase.KEY_FREE_TRACKS), 1));
	}

	// ReadActivity, PageView
	@Test
	public void readerPageHasHotAreasWithTimings() {
		openPictureBook(db);
		assertTrue(db.isCoverPage(db.currentPage));
		assertTrue(db.canGoNext());
		List<HOT_INFO> hots = new ArrayList<>();
		assertEquals(2, db.loadHotList(hots));
		assertEquals("pb01_p1.png", db.getPageFileName(db.currentPage));
		assertEquals(600f, hots.get(1).y, 0);
		// A hot area's text keeps the raw config value, with the numbers and the caption joined by
		// "|".
		assertEquals("60,380,520,80|小熊醒了。", hots.get(0).text);
		FLOAT_POINT clip = db.getFloatPoint(hots.get(1).content, hots.get(1).playClip);
		// getFloatPoint takes the hot area's content and playClip and gives 0.25 and 0.5 as x and
		// y.
		assertEquals(0.25f, clip.x, 0.001);
		assertEquals(0.5f, clip.y, 0.001);
		assertEquals("pb01_story.mp3", db.getAudioPath(db.getBookCode() + "_" + hots.get(1).content));
		// After changePage, the hot list is loaded for the new page.
		assertTrue(db.changePage(2));
		assertEquals(2, db.loadHotList(hots));
		assertEquals("3", hots.get(1).content);
	}

	@Test
	public void repeatMarkSurvivesReload() {
		openPictureBook(db);
		db.addRepeatMark(1, 1, 2, 0);
		LocalDatabase again = AppSetup.reopen(dir);
		openPictureBook(again);
		assertEquals(2, again.getRepeatMark(0).endPage);
		// Only one mark was added, so index 1 has none.
		assertNull(again.getRepeatMark(1));
		List<String> labels = new ArrayList<>();
		assertEquals(1, again.loadMarkList(labels));
		// A label is the mark's number, a colon, then its page range.
		assertEquals("1:第1页-第2页", labels.get(0));
	}

	@Test
	public void changedUserSetValueIsReadBack() {
		openPictureBook(db);
		assertEquals(2, db.userSet.speedLevel);
		db.settings.writeInt("UserSet", "speedLevel", 3);
		// The write goes only to settings: loadUserSettings copies it into userSet, and the reopen
		// shows that save put it on disk.
		db.settings.save();
		db.loadUserSettings();
		assertEquals(3, db.userSet.speedLevel);
		LocalDatabase again = AppSetup.reopen(dir);
		openPictureBook(again);
		assertEquals(3, again.userSet.speedLevel);
	}

	void openPictureBook(LocalDatabase d) {
		d.setBookCode("pb01");
		assertTrue(d.openBookConfig("pb01"));
		assertTrue(d.openReadConfig("pb01"));
		// The picture book keeps freePageLimit at -1, unlike the textbook with its lesson lock.
		assertEquals(-1, d.freePageLimit);
	}

	// WordActivity
	@Test
	public void unitWordsMarksAndErrorBook() {
		db.setBookCode("tb01");
		db.loadUserState(db.currentUser());
		assertTrue(db.openWordConfig(db.currentUser()));
		assertTrue(db.setCurrentLesson("U1"));
		List<WORD_INFO> words = new ArrayList<>();
		assertEquals(3, db.loadWords(db.currentUnit, words));
		WORD_INFO hi = words.get(1);
		assertEquals("嗨", hi.translation);
		// A word's reverse clip comes from its content through getFloatPoint.
		assertEquals(0.45f, db.getFloatPoint(hi.content, hi.reverseClip).x, 0.001);
		db.updateFlag(hi.phonetic, hi.sortOrder, "mark", 1);
		// The mark lives only in memory until saveProgress writes it, and needsSave reports that.
		assertTrue(db.needsSave());
		db.saveProgress();
		LocalDatabase again = AppSetup.reopen(dir);
		again.setBookCode("tb01");
		assertEquals(1, again.loadFiltered(true, false, words));
		assertEquals("hi", words.get(0).phonetic);
		// This error flag is set on db and never saved, yet db's own loadFiltered already sees it.
		db.updateFlag("goodbye", 2, "error", 1);
		assertEquals(1, db.loadFiltered(false, true, words));
		db.clearErrorBook();
		assertEquals(0, db.loadFiltered(false, true, words));
	}
}
