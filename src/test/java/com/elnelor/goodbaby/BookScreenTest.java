/*
 * Drives BookActivity for the lesson book tb01, mostly reached through BookListTest.book on the
 * category-3 shelf, with StandIns serving the book and settings such as the home shelf and the
 * help video. Lesson rows are read with ReaderTest.row, alerts with alert, and intents with next
 * or started, the latter where a result is sent back, as from the reader. Several tests call
 * StandIns.pointApp, set what they need with StandIns.settings and only then launch, since the
 * launcher reads those settings; favouritePutsTheBookOnTheHomeShelf keeps the launcher's
 * controller so it can pause and resume it.
 */
package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.MainScreenTest.alert;
import static com.elnelor.goodbaby.MainScreenTest.dataFile;
import static com.elnelor.goodbaby.MainScreenTest.next;
import static com.elnelor.goodbaby.MainScreenTest.started;
import static com.elnelor.goodbaby.ReaderTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.data.GlobalCache;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lesson book tb01 (2 lessons of 2 parts, the first free), opened from the 课本 shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookScreenTest {
    static BookActivity openTextbook(MainActivity main) throws Exception {
        return BookListTest.book(main, main.btnCategory3, 0, BookActivity.class);
    }

    @Test
    public void lessonsAfterTheFreeOneAreLockedAndTheFreeOneOpensInTheReader() throws Exception {
        BookActivity book = openTextbook(MainScreenTest.launchOnStandIns());
        assertEquals("2024版", ((TextView) book.findViewById(R.id.bookVerText)).getText().toString());
        ListView lessons = book.findViewById(R.id.lessonList);
        // Row 0, the free lesson, hides its lock with INVISIBLE, which keeps its space; row 1
        // shows the lock.
        assertEquals(View.INVISIBLE, row(lessons, 0).findViewById(R.id.imgLock).getVisibility());
        assertEquals(View.VISIBLE, row(lessons, 1).findViewById(R.id.imgLock).getVisibility());
        // Tapping locked lesson 1 raises the paid-lesson alert.
        lessons.performItemClick(null, 1, 0);
        assertEquals("该课程需要付费购买才能使用。", alert());
        // the tests need the whole book
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The error-test button raises a new dialog with the same text, so the latest dialog must
        // differ from the one kept above, and no screen starts.
        book.btnErrTest.performClick();
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("该课程需要付费购买才能使用。", alert());
        assertNull(next(book));

        // part 2 of the free lesson, once its unit is fetched
        row(lessons, 0).findViewById(R.id.btnPart2).performClick();
        // The part-2 button fetches the unit, sets currentPage to 2 and starts the reader; started
        // returns that intent so a result can be sent back.
        Intent reader = started(book);
        assertEquals(ReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, GlobalCache.localDatabase.currentPage);
        assertTrue(dataFile("tb01_p2.png").exists());
        // back from the reader: continue where it was left
        shadowOf(book).receiveResult(reader, Activity.RESULT_CANCELED, null);
        // A cancelled reader result brings up the continue button, labelled with page 2.
        assertEquals(View.VISIBLE, book.btnEnterPage.getVisibility());
        assertEquals("2", book.btnEnterPage.getText().toString());
        // Resetting currentPage shows that the continue button sets page 2 itself instead of
        // reusing what part 2 left.
        GlobalCache.localDatabase.currentPage = 0;
        book.btnEnterPage.performClick();
        assertEquals(ReadActivity.class.getName(), next(book).getComponent().getClassName());
        assertEquals(2, GlobalCache.localDatabase.currentPage);

        // The word button of row 0 starts WordActivity with currentUnit set to U1.
        row(lessons, 0).findViewById(R.id.btnWord).performClick();
        assertEquals(WordActivity.class.getName(), started(book).getComponent().getClassName());
        assertEquals("U1", GlobalCache.localDatabase.currentUnit);
    }

    // Job 33: a member whose account is not bound to this device is offered the binding.
    @Test
    public void memberOnAnUnboundDeviceIsOfferedTheBinding() throws Exception {
        // a member opens the book from the home shelf (a shelf sends members to the exercises)
        StandIns.pointApp();
        // The home-shelf setting holds one |-separated line per book, here only tb01.
        StandIns.settings("Home/Books", "tb01|英语一年级上册|tb01_cover.png|0|");
        MainActivity main = MainScreenTest.launch();
        // a member's record (the stand-in makes nobody a member)
        GlobalCache.localDatabase.userInfo.loginToken = "token";
        // Both fields are set before btnBook1 is clicked, so the book screen opens for a logged-in
        // member.
        GlobalCache.localDatabase.userInfo.level = 1;
        main.btnBook1.performClick();
        BookActivity book = LauncherTest.follow(main, BookActivity.class);
        // The prompt appears as the book opens; confirming it starts AccountActivity.
        assertEquals("你的会员帐号还未绑定设备，现在去绑定当前设备吗?。", alert());
        MainScreenTest.confirm();
        assertEquals(AccountActivity.class.getName(), next(book).getComponent().getClassName());
    }

    @Test
    public void favouritePutsTheBookOnTheHomeShelf() throws Exception {
        StandIns.pointApp();
        // The controller is kept so the launcher can be paused and resumed after the book is
        // marked.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        BookActivity book = openTextbook(main);
        // Before marking, the home-shelf hint shows; marking switches the favourite icon to
        // word_mark_p and hides the hint.
        assertEquals(View.VISIBLE, book.imgHomeHint.getVisibility());
        book.btnFavorite.performClick();
        assertEquals(R.drawable.word_mark_p, ReaderTest.icon(book.btnFavorite));
        assertEquals(View.INVISIBLE, book.imgHomeHint.getVisibility());

        // Resuming the launcher makes it show the marked book in slot 1 and hide slot 2.
        launcher.pause().resume();
        assertEquals("英语一年级上册", main.textBook1.getText().toString());
        assertEquals(View.GONE, main.bookLayout2.getVisibility());
        main.btnBook1.performClick();
        assertEquals(BookActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void homeShelfHoldsTwoBooks() throws Exception {
        StandIns.pointApp();
        // Two books already fill the home-shelf setting, so the hint is hidden from the start and
        // marking is refused with the icon left at word_mark_n.
        StandIns.settings("Home/Books", "pb01|小熊过生日|pb01_cover.png|0|\nma01|数学练习一|ma01_cover.png|0|");
        BookActivity book = openTextbook(MainScreenTest.launch());
        assertEquals(View.INVISIBLE, book.imgHomeHint.getVisibility());
        book.btnFavorite.performClick();
        assertEquals("首页最多能放置2个课本", alert());
        assertEquals(R.drawable.word_mark_n, ReaderTest.icon(book.btnFavorite));
    }

    @Test
    public void helpVideoIsFetchedAndPlayedAndThePurchaseBarOpensItsScreens() throws Exception {
        StandIns.pointApp();
        // The help setting begins with down, followed by the video's location on the StandIns
        // content port.
        StandIns.settings("helpunlock/android", "downhttp://127.0.0.1:" + StandIns.contentPort + "/book/unlock.mp4");
        BookActivity book = openTextbook(MainScreenTest.launch());
        assertEquals(View.VISIBLE, book.helpView.getVisibility());
        // Play downloads the video into the data folder and starts VideoActivity with that file's
        // path as Param2; the bytes must match the source under stubs/content.
        book.helpPlay.performClick();
        Intent video = started(book);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(dataFile("unlock.mp4").getPath(), video.getStringExtra("Param2"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/book/unlock.mp4")), Files.readAllBytes(dataFile("unlock.mp4").toPath()));

        // The purchase bar acts as on the shelf: no balance button, ScanPayActivity with Param1
        // set to 1, AboutActivity from the shop button, and back finishing the screen.
        assertEquals(View.GONE, book.btnBalance.getVisibility());
        book.btnScanPay.performClick();
        Intent pay = next(book);
        assertEquals(ScanPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("1", pay.getStringExtra("Param1"));
        book.btnTaobao.performClick();
        assertEquals(AboutActivity.class.getName(), next(book).getComponent().getClassName());
        book.btnBack.performClick();
        assertTrue(book.isFinishing());
    }
}
