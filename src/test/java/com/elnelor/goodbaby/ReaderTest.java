/*
 * Tests ReadActivity on the picture book pb01 and the textbook lesson tb01: page turns,
 * tap-to-read, continuous play, repeat ranges and marks, settings, full screen and shutdown.
 * SpeedPlayer replaces Robolectric's media player, and the @Before method makes every file a 5000
 * ms clip and records each player, so player() is always the newest. waitUntil advances real time
 * and looper time together and redraws the view, because the reader's timers run on their own
 * threads while its results show up on the main thread. Page positions come from
 * GlobalCache.localDatabase.currentPage, and screen coordinates assume the 320 × 400 page view.
 */
package com.elnelor.goodbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnelor.account.AppSetup;
import com.elnelor.common.FileCls;
import com.elnelor.common.anUtils;
import com.elnelor.common.fsTimer;
import com.elnelor.data.GlobalCache;
import com.elnelor.uictrl.FSSwitch;
import com.elnelor.uictrl.PageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The picture-book reader, opened from the launcher's first book (pb01) or a textbook lesson (tb01). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.SpeedPlayer.class)
public class ReaderTest {
    /**
     * Robolectric's player keeps no playback speed and plays on from where it was stopped; a
     * device's keeps the speed and starts a prepared file from its beginning. This one does as a
     * device does, and keeps the last seek.
     */
    @Implements(MediaPlayer.class)
    public static class SpeedPlayer extends ShadowMediaPlayer {
        /**
         * The last params set, read back by tests to check the speed. Before any call it holds
         * default PlaybackParams.
         */
        public PlaybackParams params = new PlaybackParams();
        /**
         * The last position passed to seekTo. It stays as is while the clip plays on, so tests use
         * it to tell which area a clip started from.
         */
        public int seek;
        @Override
        @Implementation
        protected void prepare() {
            super.prepare();
            // Resetting to 0 after prepare makes a re-prepared file start from its beginning
            // instead of where the last clip stopped.
            setCurrentPosition(0);
        }
        @Override
        @Implementation
        protected void seekTo(int ms) {
            seek = ms;
            // super is still called so the shadow's clock moves to the new position.
            super.seekTo(ms);
        }
        @Implementation
        protected PlaybackParams getPlaybackParams() { return params; }
        @Implementation
        protected void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    /** The players the screens made, last one last; every file is a 5 s clip. */
    static List<SpeedPlayer> players = new ArrayList<>();

    @Before
    public void audioFiles() {
        players.clear();
        // MediaInfo(5000, 0) gives every source a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The cast holds only because the class's @Config installs SpeedPlayer as the MediaPlayer
        // shadow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add((SpeedPlayer) shadow));
    }

    static SpeedPlayer player() {
        // Throws IndexOutOfBounds if no player has been created yet.
        return players.get(players.size() - 1);
    }

    /** Lets time pass as on a device: the app's timer threads, the player's clock and the screen's frames. */
    static void waitUntil(View screen, BooleanSupplier done) throws Exception {
        // createBitmap throws for a zero width or height, so screen must already be laid out.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // At most 400 rounds of 25 ms, about 10 s. The sleep gives the app's own threads real
        // time, and idleFor moves looper time and the player's clock by the same step. If done is
        // still false, the assertion after the loop fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            screen.draw(new Canvas(frame));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The clip playing ends at end ms (the player's clock moves in steps of 25 ms). */
    static void stopsAt(View screen, int end) throws Exception {
        waitUntil(screen, () -> player().getState() == ShadowMediaPlayer.State.STOPPED);
        // The 50 ms tolerance is two steps of the 25 ms clock, so a stop detected one or two
        // rounds late still passes.
        assertEquals(end, player().getCurrentPositionRaw(), 50);
    }

    /** Waits for the alert that asks message. */
    static void asked(View screen, String message) throws Exception {
        waitUntil(screen, () -> message.equals(MainScreenTest.alert()));
    }

    public static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time equals event time and meta state is 0. Idling after each event runs its posted
        // work before the next event is sent.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(View v, int x, int y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    static ReadActivity openPictureBook(MainActivity main) throws Exception {
        main.btnBook1.performClick();
        return LauncherTest.follow(main, ReadActivity.class);
    }

    /** The first lesson of tb01, from the launcher's 课本 shelf; its files come from the content stand-in. */
    static ReadActivity openTextbookLesson() throws Exception {
        BookActivity book = BookScreenTest.openTextbook(MainScreenTest.launchOnStandIns());
        ((ListView) book.findViewById(R.id.lessonList)).performItemClick(null, 0, 0);
        return LauncherTest.follow(book, ReadActivity.class);
    }

    /** Row i of a list, laid out on the test's 320 × 400 screen area. */
    static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        // findViewHolderForAdapterPosition gives null for rows outside the laid-out area, so i
        // must lie within the first 400 px.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Row or cell i of a list or grid, as its adapter makes it. */
    static View row(AbsListView list, int i) {
        // The adapter builds a fresh row with no view to reuse; the row is never attached to the
        // list.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Top of the red box, and of hot area i of the page, in the screen's layout. */
    static int redBoxTop(ReadActivity read) {
        // The red box is hotView, placed by its top margin.
        return ((ViewGroup.MarginLayoutParams) read.hotView.getLayoutParams()).topMargin;
    }

    static int areaTop(ReadActivity read, int i) {
        // The area's page y plus topOffset gives its top on screen; the red box sits on area i
        // when this equals redBoxTop.
        return (int) (read.hotInfos[i].y + read.topOffset);
    }

    /** A tap on option i of a setting switch. */
    public static void press(FSSwitch fs, int i) {
        // Touches the centre of option i. For example, width 300 with 4 options gives x = 300 × 3
        // / 8 = 112 for i = 1, inside the second quarter 75–150. Only a DOWN is sent.
        touch(fs, MotionEvent.ACTION_DOWN, fs.getWidth() * (2 * i + 1) / (2 * fs.getCount()), fs.getHeight() / 2);
    }

    static int pixels(View v, int color) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Colours must match exactly, so blended edge pixels do not count; a single exact
                // pixel is enough for a positive count.
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    static int page() {
        return GlobalCache.localDatabase.currentPage;
    }

    /** The page's explain buttons, in layout order. */
    static List<Button> explainButtons(ReadActivity read) {
        List<Button> out = new ArrayList<>();
        for (int i = 0; i < read.binding.backLayout.getChildCount(); i++) {
            View v = read.binding.backLayout.getChildAt(i);
            // Only direct children of backLayout whose text is exactly "说明" are collected.
            if (v instanceof Button && "说明".equals(((Button) v).getText().toString())) out.add((Button) v);
        }
        return out;
    }

    static int icon(View v) {
        // getCreatedFromResId names the drawable resource the background came from, so a button's
        // icon state can be compared against R.drawable ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    // Jobs 34, 36: the page with its picture and script text; tap-to-read, a page link, a long press.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesShowTheirTextAndATapReadsItsArea() throws Exception {
        // Opens the picture book on page 0, the cover.
        ReadActivity read = openPictureBook(MainScreenTest.launch());
        // the cover: the script's title in black, no page number, no hot areas, no play button
        assertTrue(pixels(read.pageView, 0xff000000) > 0);
        assertEquals("", read.pageLabelLeft.getText().toString());
        assertEquals("本页无点读", read.binding.hintLabel.getText().toString());
        assertEquals(View.VISIBLE, read.binding.hintLabel.getVisibility());
        assertEquals(View.INVISIBLE, read.btnPlay.getVisibility());

        // a swipe to the left turns to page 1, whose text line is drawn in the text colour
        touch(read.pageView, MotionEvent.ACTION_DOWN, 250, 200);
        touch(read.pageView, MotionEvent.ACTION_MOVE, 150, 200);
        touch(read.pageView, MotionEvent.ACTION_UP, 150, 200);
        waitUntil(read.pageView, () -> "第1页".equals(read.pageLabelLeft.getText().toString()));
        assertTrue(pixels(read.pageView, 0xffa52a2a) > 0);
        assertEquals(View.INVISIBLE, read.binding.hintLabel.getVisibility());
        assertEquals(View.VISIBLE, read.btnPlay.getVisibility());

        // a tap on the first area plays its clip 0.00-0.25 s of the book's story.mp3, in a red box with its caption
        tap(read.pageView, 100, 100);
        // This clip comes from the raw resource pb01_story.mp3, not from a file in the data dir.
        assertEquals(anUtils.getRawId("pb01_story.mp3"), player().getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(0, player().getCurrentPositionRaw());
        assertEquals(View.VISIBLE, read.hotView.getVisibility());
        assertEquals(View.VISIBLE, read.hotTextView.getVisibility());
        assertEquals("小熊醒了。", read.hotTextView.getText().toString());
        // The first area covers 0–250 ms of the clip, so playback stops at 250.
        stopsAt(read.pageView, 250);

        // the second area has no caption: its clip 0.25-0.50 s plays in the red box alone
        tap(read.pageView, 100, 280);
        // The second area starts by seeking to 250 and stops at 500.
        assertEquals(250, player().seek);
        assertEquals(View.INVISIBLE, read.hotTextView.getVisibility());
        stopsAt(read.pageView, 500);

        // page 2's link area goes to page 3, the last: no next button there
        read.btnNext.performClick();
        waitUntil(read.pageView, () -> page() == 2 && "第2页".equals(read.pageLabelLeft.getText().toString()));
        // (270, 380) lies in page 2's link area; the tap jumps straight to page 3.
        tap(read.pageView, 270, 380);
        assertEquals(3, page());
        assertEquals("第3页", read.pageLabelLeft.getText().toString());
        assertEquals(View.INVISIBLE, read.btnNext.getVisibility());

        // a press held for a second plays on from that area, and stops at the book's end
        touch(read.pageView, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding the press while time passes turns the play icon to pause: continuous play starts
        // from the held area.
        waitUntil(read.pageView, () -> icon(read.btnPlay) == R.drawable.btn_pauseread);
        touch(read.pageView, MotionEvent.ACTION_UP, 100, 100);
        // On page 3 the area at (100, 100) starts at 750, and play ends near 1000 without turning
        // the page.
        assertEquals(750, player().seek);
        waitUntil(read.pageView, () -> icon(read.btnPlay) == R.drawable.btn_playread);
        assertEquals(1000, player().getCurrentPositionRaw(), 50);
        assertEquals(3, page());

        // play from page 1 passes page 2's link area and goes on to the book's end
        read.btnPrev.performClick();
        waitUntil(read.pageView, () -> "第2页".equals(read.pageLabelLeft.getText().toString()));
        read.btnPrev.performClick();
        waitUntil(read.pageView, () -> "第1页".equals(read.pageLabelLeft.getText().toString()));
        read.btnPlay.performClick();
        // Play started on page 1 is not diverted by page 2's link area; it reaches page 3's area
        // at 750.
        waitUntil(read.pageView, () -> page() == 3 && player().seek == 750);
        waitUntil(read.pageView, () -> icon(read.btnPlay) == R.drawable.btn_playread);

        // a flip past the last page, as auto play makes at a page's end, still lets the pages turn back
        read.flipToNextPage(300);
        read.btnPrev.performClick();
        assertEquals(2, page());
    }

    // Jobs 37, 38: continuous play through a lesson, turning pages, up to the first page a non-buyer may not read.
    @Test
    public void playGoesOnOverPagesUntilAPaidPage() throws Exception {
        ReadActivity read = openTextbookLesson();
        // The first lesson of tb01 opens at page 1, not at a cover.
        assertEquals(1, page());
        read.btnPlay.performClick();
        assertEquals(R.drawable.btn_pauseread, icon(read.btnPlay));
        // Lesson audio is a file in the data dir, so the player's data source is a path rather
        // than a raw resource.
        String file = GlobalCache.localDatabase.dataDir + "tb01_u1.mp3";
        assertEquals(DataSource.toDataSource(file), player().getDataSource());
        // The first area ends at 300. After a pause the next area starts by seeking to 300, and
        // page 2 then begins at 600.
        stopsAt(read.pageView, 300);
        // the next area after a pause, then page 2 on its own
        waitUntil(read.pageView, () -> player().seek == 300 && player().getState() == ShadowMediaPlayer.State.STARTED);
        waitUntil(read.pageView, () -> page() == 2 && player().seek == 600);
        // page 3 begins the second lesson, which is not free
        asked(read.pageView, "后面的课程需要付费，您确定现在去购买吗？");
        // The reader stays on page 2 with play stopped while it asks; confirming closes the
        // reader.
        assertEquals(2, page());
        assertEquals(R.drawable.btn_playread, icon(read.btnPlay));
        MainScreenTest.confirm();
        assertTrue(read.isFinishing());
    }

    // Jobs 41, 39, 40, 38: contents, a range marked for repeating, the marks list, back from the first page.
    @Test
    public void contentsAndAMarkedRangeThatRepeats() throws Exception {
        MainActivity main = MainScreenTest.launch();
        ReadActivity read = openPictureBook(main);
        read.binding.btnCategory.performClick();
        assertEquals(View.VISIBLE, read.binding.categoryList.getVisibility());
        // Row 1 of the contents list is the second lesson; its page shows as [2].
        View lesson = row(read.binding.categoryList, 1);
        assertEquals("S2 生日会", text(lesson, R.id.textTitle));
        assertEquals("[2]", text(lesson, R.id.textPage));
        // Choosing row 0 goes to page 1 and hides the contents list.
        row(read.binding.categoryList, 0).performClick();
        assertEquals(1, page());
        assertEquals("第1页", read.pageLabelLeft.getText().toString());
        assertEquals(View.INVISIBLE, read.binding.categoryList.getVisibility());

        // a range from the first area to the second, kept as a mark; it then plays over and over
        read.binding.btnRepeat.performClick();
        assertEquals("请选择起始句", read.binding.hintLabel.getText().toString());
        assertEquals(R.drawable.btn_repeat_p, icon(read.binding.btnRepeat));
        tap(read.pageView, 100, 100);
        assertEquals("请选择结束句", read.binding.hintLabel.getText().toString());
        tap(read.pageView, 100, 280);
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, read.hotViews[i].getVisibility());
            assertEquals(R.drawable.shape_rec_blue, icon(read.hotViews[i]));
        }
        asked(read.pageView, "是否确定要把这段复读语句标记为重点句？");
        MainScreenTest.confirm();
        // The red box moves to area 1 and then back to area 0 while playing, which shows that the
        // range loops.
        waitUntil(read.pageView, () -> redBoxTop(read) == areaTop(read, 1));
        waitUntil(read.pageView, () -> redBoxTop(read) == areaTop(read, 0) && player().getState() == ShadowMediaPlayer.State.STARTED);
        // a page turned by hand ends the repeating
        read.btnNext.performClick();
        // The repeat icon resets as soon as the page is turned by hand, before the new page's
        // label appears.
        assertEquals(R.drawable.btn_repeat_n, icon(read.binding.btnRepeat));
        waitUntil(read.pageView, () -> "第2页".equals(read.pageLabelLeft.getText().toString()));

        // the mark in the list: a first tap goes to its page, a second plays it
        read.binding.btnMark.performClick();
        View mark = row(read.binding.markList, 0);
        // A mark's title is its number followed by its page.
        assertEquals("1:第1页", text(mark, R.id.textTitle));
        // The first click only turns to the mark's page; the second closes the list and plays the
        // mark.
        mark.performClick();
        assertEquals(1, page());
        mark.performClick();
        assertEquals(View.INVISIBLE, read.binding.markList.getVisibility());
        assertEquals(R.drawable.btn_pauseread, icon(read.btnPlay));
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // a second mark, page 2's first area, joins the open list; its own row replays it
        read.btnNext.performClick();
        waitUntil(read.pageView, () -> page() == 2);
        read.binding.btnRepeat.performClick();
        // Choosing the same area as start and end marks that one area. Its clip starts at 500,
        // which the wait below checks.
        tap(read.pageView, 100, 100);
        tap(read.pageView, 100, 100);
        asked(read.pageView, "是否确定要把这段复读语句标记为重点句？");
        MainScreenTest.confirm();
        waitUntil(read.pageView, () -> player().seek == 500 && player().getState() == ShadowMediaPlayer.State.STARTED);
        read.btnPrev.performClick();
        waitUntil(read.pageView, () -> page() == 1);
        read.binding.btnMark.performClick();
        View second = row(read.binding.markList, 1);
        assertEquals("2:第2页", text(second, R.id.textTitle));
        second.performClick();
        assertEquals(2, page());
        // The second row, like the first, needs one click to turn to the page and another to play.
        second.performClick();
        waitUntil(read.pageView, () -> player().seek == 500 && player().getState() == ShadowMediaPlayer.State.STARTED);

        // back to the cover, and back once more from there closes the book
        read.btnPrev.performClick();
        waitUntil(read.pageView, () -> "第1页".equals(read.pageLabelLeft.getText().toString()));
        // Prev from page 1 goes to the cover, page 0, with an empty label; one more prev closes
        // the reader.
        read.btnPrev.performClick();
        waitUntil(read.pageView, () -> page() == 0 && "".equals(read.pageLabelLeft.getText().toString()));
        read.btnPrev.performClick();
        assertTrue(read.isFinishing());

        // reopened, the list is read from the saved marks, each row with its own
        ReadActivity again = openPictureBook(main);
        again.binding.btnMark.performClick();
        row(again.binding.markList, 1).performClick();
        assertEquals(2, page());
    }

    // Jobs 45, 44, 42, 43, 46: all hot areas, an explain button, the settings, full screen, back.
    @Test
    public void settingsAreSavedAndAppliedAndBackStopsTheReading() throws Exception {
        MainActivity main = MainScreenTest.launch();
        ReadActivity read = openPictureBook(main);
        read.btnNext.performClick();
        waitUntil(read.pageView, () -> "第1页".equals(read.pageLabelLeft.getText().toString()));

        // three taps beside the hot areas show them all
        for (int i = 0; i < 3; i++) {
            assertEquals(View.INVISIBLE, read.hotViews[0].getVisibility());
            tap(read.pageView, 310, 230);
        }
        assertEquals(View.VISIBLE, read.hotViews[0].getVisibility());
        assertEquals(View.VISIBLE, read.hotViews[1].getVisibility());
        assertEquals(View.INVISIBLE, read.hotViews[2].getVisibility());

        // the page's explain button opens its text, and closes it again
        List<Button> explains = explainButtons(read);
        // The last explain button is used. After a page is turned away and back, the count must be
        // exactly one, so turning pages does not pile up buttons.
        Button explain = explains.get(explains.size() - 1);
        explain.performClick();
        assertEquals(View.VISIBLE, read.explainEdit.getVisibility());
        // The explanation keeps its \r\n line break as it is.
        assertEquals("小熊今天过生日，\r\n它一醒来就很高兴。", read.explainEdit.getText().toString());
        explain.performClick();
        assertEquals(View.INVISIBLE, read.explainEdit.getVisibility());
        // a page turned away and back has its one explain button again
        read.btnNext.performClick();
        waitUntil(read.pageView, () -> "第2页".equals(read.pageLabelLeft.getText().toString()));
        read.btnPrev.performClick();
        waitUntil(read.pageView, () -> "第1页".equals(read.pageLabelLeft.getText().toString()));
        assertEquals(1, explainButtons(read).size());

        // speed 0.5, each area twice, hot areas shown: a tap on the page closes the panel and reads
        read.binding.btnSet.performClick();
        assertEquals(View.VISIBLE, read.binding.setLayout.getVisibility());
        assertEquals(4, read.settingSwitches.size());
        // The speed switch starts at index 2; pressing option 0 sets speed 0.5, as checked after
        // the tap.
        assertEquals(2, read.settingSwitches.get(0).getSelectedIndex());
        press(read.settingSwitches.get(0), 0);
        press(read.settingSwitches.get(1), 1);
        press(read.settingSwitches.get(2), 1);
        // A tap on the page while the settings panel is open both closes the panel and reads the
        // area under it.
        tap(read.pageView, 100, 100);
        assertEquals(View.INVISIBLE, read.binding.setLayout.getVisibility());
        assertEquals(0.5f, player().params.getSpeed(), 0.01);
        stopsAt(read.pageView, 250);
        // With each area read twice, the clip starts again after stopping at 250.
        waitUntil(read.pageView, () -> player().getState() == ShadowMediaPlayer.State.STARTED);

        // full screen: the bars hide; a tap at the top shows the top bar for 3 s
        read.binding.btnFullScreen.performClick();
        assertEquals(R.drawable.btn_normalscreen, icon(read.binding.btnFullScreen));
        waitUntil(read.pageView, () -> read.binding.topLayout.getVisibility() == View.INVISIBLE && read.binding.bottomLayout.getVisibility() == View.INVISIBLE);
        // A tap near the top, y 50, brings back the top bar, which hides again as time passes.
        tap(read.pageView, 310, 50);
        assertEquals(View.VISIBLE, read.binding.topLayout.getVisibility());
        waitUntil(read.pageView, () -> read.binding.topLayout.getVisibility() == View.INVISIBLE);

        // the back key stops the reading and leaves; the settings hold when the book opens again
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        assertTrue(read.isFinishing());
        ReadActivity again = openPictureBook(main);
        // The changed settings are saved and read back when the book reopens.
        assertEquals(0, again.settingSwitches.get(0).getSelectedIndex());
        assertEquals(1, again.settingSwitches.get(1).getSelectedIndex());
        assertEquals(1, again.settingSwitches.get(2).getSelectedIndex());
    }

    // Find 24: a closed reader's poll thread ends; so does its page view's timer (find 15 of PageView).
    @Test
    public void closedReaderStopsPolling() throws Exception {
        MainActivity main = MainScreenTest.launch();
        main.btnBook1.performClick();
        // The reader is built here rather than through follow, so the controller is kept for the
        // pause, stop and destroy calls.
        ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, MainScreenTest.started(main)).setup();
        // The count is taken while the reader runs; after destroy it must drop by exactly one.
        long polls = polls();
        reader.pause().stop().destroy();
        AppSetup.waitFor(() -> polls() == polls - 1);
        // refreshTimer, worker and stopped are private fields reached by reflection, so renaming
        // any of them breaks this test.
        Field timer = PageView.class.getDeclaredField("refreshTimer"), worker = fsTimer.class.getDeclaredField("worker");
        timer.setAccessible(true);
        worker.setAccessible(true);
        Object ticks = worker.get(timer.get(reader.get().pageView));
        Field stopped = ticks.getClass().getDeclaredField("stopped");
        stopped.setAccessible(true);
        assertTrue(stopped.getBoolean(ticks));
    }

    // Find 13 of PageTextView: a script's picture row is drawn at its own place on the page.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScriptPictureIsDrawnAtItsPlace() throws Exception {
        MainActivity main = MainScreenTest.launch();
        // The book's script is replaced before opening: Enc=0, with one Image row on page 0 at
        // 100,100 and size 40 × 40.
        FileCls.writeFile(MainScreenTest.dataFile("pb01_script.txt").getPath(), "[System]\r\nEnc=0\r\n[Page0]\r\nImage|blue_color.png|100,100,40,40\r\n");
        ReadActivity read = openPictureBook(main);
        Bitmap page = Bitmap.createBitmap(read.pageView.getWidth(), read.pageView.getHeight(), Bitmap.Config.ARGB_8888);
        read.pageView.draw(new Canvas(page));
        // The expected colour is sampled from the same picture scaled to 40 × 40, so the test does
        // not depend on the file's colour.
        int blue = anUtils.scaleBitmapPath("blue_color.png", 40, 40).getPixel(20, 20);
        // (120, 120) is the centre of the 100–140 square; (20, 20) lies outside it.
        assertEquals(blue, page.getPixel(120, 120));
        assertNotEquals(blue, page.getPixel(20, 20));
    }

    /** Live threads of readers' PollTasks. */
    static long polls() {
        // A thread counts only while a ReadActivity$PollTask frame is on its stack, so a thread
        // that has left its task is no longer counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("ReadActivity$PollTask"))).count();
    }

    // Job 35: a user who bought the book reads without the top bar, with a floating back button.
    @Test
    public void aBuyerReadsFullHeightWithAFloatingBackButton() throws Exception {
        // Codes/Applied names pb01 before launch, so the book counts as bought.
        StandIns.settings("Codes/Applied", "pb01");
        ReadActivity read = openPictureBook(MainScreenTest.launch());
        assertEquals(View.INVISIBLE, read.binding.topLayout.getVisibility());
        // With no top bar, the page takes the full screen height.
        assertEquals(anUtils.screenHeight, read.pageHeight);
        assertEquals(View.VISIBLE, read.btnBack.getVisibility());
        read.btnBack.performClick();
        assertTrue(read.isFinishing());
    }
}
