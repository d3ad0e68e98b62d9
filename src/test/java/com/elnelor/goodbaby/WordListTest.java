package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.ReaderTest.player;
import static com.elnelor.goodbaby.ReaderTest.row;
import static com.elnelor.goodbaby.ReaderTest.text;
import static com.elnelor.goodbaby.ReaderTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.common.anUtils;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The word list of tb01's unit U1 (3 words), from the lesson screen's word button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.SpeedPlayer.class)
public class WordListTest {
    @Before
    public void audioFiles() {
        // Runs ReaderTest's own @Before step on a throwaway instance, so these tests start from
        // the same prepared files as ReaderTest's tests.
        new ReaderTest().audioFiles();
    }

    // Jobs 47 to 51, 53: the list, its display modes, playing it and a tapped word, a marked word, back.
    @Test
    public void theUnitsWordsShowPlayAndTakeAMark() throws Exception {
        BookActivity book = BookScreenTest.openTextbook(MainScreenTest.launchOnStandIns());
        book.btnWord.performClick();
        WordActivity words = LauncherTest.follow(book, WordActivity.class);
        ListView list = (ListView) words.findViewById(R.id.wordList);
        // The book line joins the book name and the view's kind with two spaces; the mark and
        // error library views later swap the kind for 重点库 and 错题库.
        assertEquals("课本", words.textGroup.getText().toString());
        assertEquals("英语一年级上册  单词", words.textBook.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        TextView english = row(list, 0).findViewById(R.id.enText);
        assertEquals("hello", english.getText().toString());
        assertEquals(android.graphics.Typeface.BOLD, english.getTypeface().getStyle());
        assertEquals("你好", text(row(list, 0), R.id.chText));

        // 中英 → 英 (no Chinese) → 中 (no English) → 中英
        words.btnMode.performClick();
        // The button's label names the mode now shown; a hidden language is asserted as an empty
        // text, and row() is fetched again after each click.
        assertEquals("英", words.btnMode.getText().toString());
        assertEquals("", text(row(list, 0), R.id.chText));
        words.btnMode.performClick();
        assertEquals("中", words.btnMode.getText().toString());
        assertEquals("", text(row(list, 0), R.id.enText));
        assertEquals("你好", text(row(list, 0), R.id.chText));
        words.btnMode.performClick();
        assertEquals("中英", words.btnMode.getText().toString());
        // Runs the main looper's pending tasks, so work posted by the mode clicks is done before
        // playback starts.
        shadowOf(Looper.getMainLooper()).idle();

        // the list plays word by word from tb01_w1.mp3 (clips 0, 2, 4), then stops
        words.btnPlay.performClick();
        assertEquals(R.drawable.btn_pauseread, ReaderTest.icon(words.btnPlay));
        // The whole list plays from one file under anUtils.baseDir.
        assertEquals(DataSource.toDataSource(anUtils.baseDir + "tb01_w1.mp3"), player().getDataSource());
        // Each word is reached by a seek on that file: the second word at 300 and the third at
        // 600, the same steps of 300 that the tapped word shows below.
        waitUntil(list, () -> player().seek == 300);
        waitUntil(list, () -> player().seek == 600);
        ReaderTest.stopsAt(list, 750);
        // The icon returns to play only once the last word has finished.
        waitUntil(list, () -> ReaderTest.icon(words.btnPlay) == R.drawable.btn_playread);

        // a tapped word plays its own clip; the mark button marks it, and the marked list shows it alone
        list.performItemClick(null, 1, 1);
        // Tapping row 1 seeks straight to 300, the same offset the list playback used for that
        // word.
        assertEquals(300, player().seek);
        // The mark button acts on the word just tapped, so row 1 ("hi") gets the mark image and
        // the button its pressed icon.
        words.btnMark.performClick();
        assertEquals(R.drawable.word_mark_p, ReaderTest.icon(words.btnMark));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imgMark).getVisibility());
        // The first click filters the list down to the marked words (here only "hi"). The second
        // click brings back all three.
        words.btnMarkLib.performClick();
        assertEquals("英语一年级上册  重点库", words.textBook.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hi", text(row(list, 0), R.id.enText));
        words.btnMarkLib.performClick();
        assertEquals(3, list.getAdapter().getCount());

        // the error book is empty: its play button does nothing
        words.btnErrLib.performClick();
        assertEquals("英语一年级上册  错题库", words.textBook.getText().toString());
        // In the empty error view, play leaves the player unstarted and keeps the play icon.
        words.btnPlay.performClick();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(R.drawable.btn_playread, ReaderTest.icon(words.btnPlay));

        words.btnBack.performClick();
        assertTrue(words.isFinishing());
    }

    // Finds 22, 14: a row the list has not laid out yet (the mode button rebuilt them) still scrolls the
    // list when tapped; leaving the screen stops its ticker.
    @Test
    public void aRowNotLaidOutStillScrollsAndLeavingStopsTheTicker() throws Exception {
        BookActivity book = BookScreenTest.openTextbook(MainScreenTest.launchOnStandIns());
        book.btnWord.performClick();
        // The activity is built through a controller from the intent MainScreenTest.started gives
        // for book, so the test can later drive pause, stop and destroy itself.
        ActivityController<WordActivity> screen = Robolectric.buildActivity(WordActivity.class, MainScreenTest.started(book)).setup();
        WordActivity words = screen.get();
        ListView list = (ListView) words.findViewById(R.id.wordList);
        words.btnMode.performClick();
        // The counter is an array so the anonymous observer can change it. It is registered after
        // the mode click, so only changes caused by the tap are counted.
        int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Row 2 was not laid out again after the mode change; the tap must still make the adapter
        // report at least one change.
        list.performItemClick(null, 2, 2);
        assertTrue(changes[0] > 0);

        words.btnBack.performClick();
        // The click only asks the activity to finish; the controller then runs the lifecycle
        // callbacks, after which the ticker must read as stopped.
        screen.pause().stop().destroy();
        // The ticker's stopped field is private, so it is read by reflection; renaming it breaks
        // this test.
        Field stopped = WordActivity.PlaybackTicker.class.getDeclaredField("stopped");
        stopped.setAccessible(true);
        assertTrue(stopped.getBoolean(words.ticker));
    }
}
