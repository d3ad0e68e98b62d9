/*
 * Drives the shelves that the launcher's category buttons open, with shelf and book as helpers the
 * other screen tests reuse. shelf clicks a category, follows to the BookListActivity and waits
 * until its grid has an adapter; book then clicks item i and follows to the screen it opens. Most
 * tests launch on the StandIns servers, so shelf and book files are fetched into the data folder
 * before listing; files are checked through MainScreenTest.dataFile and started screens through
 * next. The tests cover locked books, reopening where reading stopped, the kinds of book, deleting
 * from the user's own shelf, and a shelf listed without the update check.
 */
package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.MainScreenTest.alert;
import static com.elnelor.goodbaby.MainScreenTest.dataFile;
import static com.elnelor.goodbaby.MainScreenTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elnelor.account.AppSetup;
import com.elnelor.data.GlobalCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shelves the launcher's categories open. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    /** The shelf of a category button, once it is listed. */
    static BookListActivity shelf(MainActivity main, View category) throws Exception {
        category.performClick();
        BookListActivity shelf = LauncherTest.follow(main, BookListActivity.class);
        // Listing completes after the files arrive, so the helper waits for the grid's adapter
        // before returning.
        AppSetup.waitFor(() -> shelf.bookGrid.getAdapter() != null);
        return shelf;
    }

    /** Book i of a category's shelf: the screen it opens. */
    static <T extends Activity> T book(MainActivity main, View category, int i, Class<T> screen) throws Exception {
        BookListActivity shelf = shelf(main, category);
        // Positions count from 0 in grid order.
        shelf.bookGrid.performItemClick(null, i, 0);
        return LauncherTest.follow(shelf, screen);
    }

    @Test
    public void lockedPictureBookIsRefusedAndThePurchaseBarOpensItsScreens() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        BookListActivity shelf = shelf(main, main.btnCategory0);
        // the shelf file and its book's file came from the content stand-in before listing
        assertTrue(alert().startsWith("请等待["));
        // The book's own file is already in the data folder once the shelf is listed.
        assertTrue(dataFile("pb01.ini").exists());
        assertEquals("绘本", shelf.textTitle.getText().toString());
        // Three columns and a visible lock on cell 0 mark a shelf for sale whose first book is
        // locked.
        assertEquals(3, shelf.bookGrid.getNumColumns());
        View cell = ReaderTest.row(shelf.bookGrid, 0);
        assertEquals("小熊过生日", ReaderTest.text(cell, R.id.textView));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.imgLock).getVisibility());

        // A tap on the locked book only raises an alert; next returning null shows that no screen
        // was started.
        shelf.bookGrid.performItemClick(null, 0, 0);
        assertEquals("该绘本“黄金会员”免费", alert());
        assertNull(next(shelf));

        // The balance button stays hidden; scan-pay starts ScanPayActivity with Param1 set to 1,
        // and the shop button starts AboutActivity.
        assertEquals(View.GONE, shelf.btnBalance.getVisibility());
        shelf.btnScanPay.performClick();
        Intent pay = next(shelf);
        assertEquals(ScanPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("1", pay.getStringExtra("Param1"));
        shelf.btnTaobao.performClick();
        assertEquals(AboutActivity.class.getName(), next(shelf).getComponent().getClassName());
        shelf.btnBack.performClick();
        assertTrue(shelf.isFinishing());
    }

    // Job 20: a book flagged "enter" opens the reader where it was left.
    @Test
    public void enterBookOpensTheReaderWhereItWasLeft() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        BookListActivity shelf = shelf(main, main.btnCategory4);
        // On the category-4 shelf, book 0 opens the reader at page 0; row 1 of the contents then
        // jumps to page 2.
        shelf.bookGrid.performItemClick(null, 0, 0);
        ReadActivity read = LauncherTest.follow(shelf, ReadActivity.class);
        assertEquals(0, ReaderTest.page());
        read.binding.btnCategory.performClick();
        ReaderTest.row(read.binding.categoryList, 1).performClick();
        assertEquals(2, ReaderTest.page());
        // Back leaves the reader, so the page it showed is kept.
        read.binding.btnBack.performClick();

        // Opening the same book again restores page 2, which the left page label shows once the
        // page view draws; waitUntil polls for it.
        shelf.bookGrid.performItemClick(null, 0, 0);
        ReadActivity again = LauncherTest.follow(shelf, ReadActivity.class);
        ReaderTest.waitUntil(again.pageView, () -> "第2页".equals(again.pageLabelLeft.getText().toString()));
    }

    // Job 19, 20: on a shelf not for sale, a picture book opens the reader at its start, an e-book
    // is refused, and a package lists its own books.
    @Test
    public void bookKindsOpenTheirScreens() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        BookListActivity shelf = shelf(main, main.btnCategory4);
        // Positions map to kinds here: 2 is refused with an alert, 1 opens the reader at page 0,
        // and 3 opens another BookListActivity.
        shelf.bookGrid.performItemClick(null, 2, 0);
        assertEquals("当前版本不支持此功能", alert());
        shelf.bookGrid.performItemClick(null, 1, 0);
        LauncherTest.follow(shelf, ReadActivity.class);
        assertEquals(0, ReaderTest.page());
        shelf.bookGrid.performItemClick(null, 3, 0);
        BookListActivity pack = LauncherTest.follow(shelf, BookListActivity.class);
        // The package's shelf is listed in the same way, so its adapter is awaited too.
        AppSetup.waitFor(() -> pack.bookGrid.getAdapter() != null);
        assertEquals("练习合集", pack.textTitle.getText().toString());
        assertEquals(1, pack.bookGrid.getAdapter().getCount());
    }

    // Job 21: a book fetched from a shelf is on 我的书架, which deletes the checked books and their files.
    @Test
    public void myShelfDeletesTheCheckedBooks() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        BookListActivity practice = shelf(main, main.btnCategory4);
        // Book 0 is opened twice, yet the category-5 shelf afterwards lists it once, together with
        // its page file pe01_page.txt.
        for (int i = 0; i < 2; i++) {
            practice.bookGrid.performItemClick(null, 0, 0);
            LauncherTest.follow(practice, ReadActivity.class);
        }
        assertTrue(dataFile("pe01_page.txt").exists());
        BookListActivity shelf = shelf(main, main.btnCategory5);
        assertEquals(View.GONE, shelf.bottomBar.getVisibility());
        assertEquals(1, shelf.bookGrid.getAdapter().getCount());
        assertEquals("练习本一", ReaderTest.text(ReaderTest.row(shelf.bookGrid, 0), R.id.textView));
        // a check left by a cancelled delete mode is cleared when it starts again
        shelf.btnDel.performClick();
        // Checks book 0 in a first delete mode; the next two taps end that mode and start a new
        // one, which must begin with nothing checked.
        shelf.bookGrid.performItemClick(null, 0, 0);
        shelf.btnDel.performClick();
        shelf.btnDel.performClick();
        // In delete mode the button shows the cancel text and the delete bar appears; checking
        // book 0 makes the delete-all button count 1.
        assertEquals("取消", shelf.btnDel.getText().toString());
        assertEquals(View.VISIBLE, shelf.deleteBar.getVisibility());
        shelf.bookGrid.performItemClick(null, 0, 0);
        assertEquals("删除(1)", shelf.btnDelAll.getText().toString());

        // Confirming deletes the checked book: the grid empties, the button text goes back, and
        // both mybook.ini and the book's page file are removed.
        shelf.btnDelAll.performClick();
        assertEquals("确认要删除选中的课本吗？", alert());
        MainScreenTest.confirm();
        assertEquals(0, shelf.bookGrid.getAdapter().getCount());
        assertEquals("删除", shelf.btnDel.getText().toString());
        assertFalse(dataFile("mybook.ini").exists());
        assertFalse(dataFile("pe01_page.txt").exists());
    }

    // Find 19: a shelf whose page number skips the update check is listed at once.
    @Test
    public void shelfThatSkipsTheUpdateCheckIsListed() throws Exception {
        MainActivity main = MainScreenTest.launch();
        main.btnCategory4.performClick();
        // pageNo is set after the click and before the shelf is built, so the shelf starts with
        // -100 and lists its 4 books directly.
        GlobalCache.localDatabase.pageNo = -100;
        // Built from the intent the launcher started and run through setup at once, so the count
        // is read straight after.
        BookListActivity shelf = Robolectric.buildActivity(BookListActivity.class, next(main)).setup().get();
        assertEquals(4, shelf.bookGrid.getAdapter().getCount());
    }
}
