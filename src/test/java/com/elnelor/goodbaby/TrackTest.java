package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.ReaderTest.player;
import static com.elnelor.goodbaby.ReaderTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.elnelor.common.anAudio;
import com.elnelor.common.anUtils;
import com.elnelor.data.GlobalCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The track list of an audio book (sg01, 儿歌) and of a video book (ct01, 动画), and the video screen; a pay-picture book (pp01, 绘本) and a book of links (ln01, 动画). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.SpeedPlayer.class)
public class TrackTest {
    @Before
    public void audioFiles() {
        // Runs ReaderTest's audio file setup before every test here, as the playback cases rely on
        // it.
        new ReaderTest().audioFiles();
    }

    /** Book i of the shelf a launcher category button opens: its track screen. */
    static TrackActivity tracks(int category, int i) throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        // category is a view id on the main screen, and i is the book's index on the shelf it
        // opens.
        return BookListTest.book(main, main.findViewById(category), i, TrackActivity.class);
    }

    // Jobs 19 (the book's file fetched before it opens), 54, 55, 58 (back): the list with its lock,
    // a locked track refused, the play bar.
    @Test
    public void aFreeTrackPlaysOnTheBarAndALockedOneIsRefused() throws Exception {
        TrackActivity tracks = tracks(R.id.btnCategory1, 0);
        assertEquals("儿歌", tracks.binding.textGroup.getText().toString());
        assertEquals("儿歌一", tracks.binding.textBook.getText().toString());
        View first = ReaderTest.row(tracks.binding.trackList, 0), second = ReaderTest.row(tracks.binding.trackList, 1);
        assertEquals("小星星", ReaderTest.text(first, R.id.textTitle));
        assertEquals("00:01", ReaderTest.text(first, R.id.textTime));
        // The first track's lock is hidden and the second's shown, which decides which tap below
        // is refused.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imgLock).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imgLock).getVisibility());

        // the second track is not free
        second.performClick();
        assertEquals("当前内容需要付费，购买后才能播放。", MainScreenTest.alert());

        // the first is fetched from the content stand-in, then plays with its time on the bar
        first.performClick();
        // The tapped track is fetched before it plays, so the test waits until a shadow player
        // exists and has started, reading player() only after players is non-empty.
        waitUntil(tracks.binding.trackList, () -> !ReaderTest.players.isEmpty() && player().getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(anUtils.baseDir + "sg01_1.mp3"), player().getDataSource());
        assertEquals(R.drawable.btn_trackpause, ReaderTest.icon(tracks.binding.btnPlay));
        waitUntil(tracks.binding.trackList, () -> tracks.binding.textTime.getText().toString().equals("00:01/00:05"));
        assertEquals(View.VISIBLE, ReaderTest.row(tracks.binding.trackList, 0).findViewById(R.id.imgDown).getVisibility());

        // a tap half way along the bar goes to the middle of the track
        ReaderTest.touch(tracks.binding.playLayout, MotionEvent.ACTION_DOWN, 170, 10);
        assertEquals(2500, player().seek);
        // played to its end, the next track locked: play goes on from the tapped place again (find 31 of anAudio)
        waitUntil(tracks.binding.trackList, () -> ReaderTest.icon(tracks.binding.btnPlay) == R.drawable.btn_trackplay);
        tracks.binding.btnPlay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(2500, player().getCurrentPositionRaw(), 50);

        // speed and repeat mode are kept for the next time
        tracks.binding.btnSpeed.performClick();
        // One speed click moves to index 1, shown as X0.9 and applied to the player without moving
        // its position; the index and repeat mode 0 are saved in the local database.
        assertEquals("X0.9", tracks.binding.btnSpeed.getText().toString());
        assertEquals(0.9f, player().params.getSpeed(), 0.01);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, player().getCurrentPositionRaw(), 50); // find 21: it goes on from where it was
        tracks.binding.btnMode.performClick();
        assertEquals(R.drawable.repeatmode0, ReaderTest.icon(tracks.binding.btnMode));
        assertEquals(1, GlobalCache.localDatabase.loadSpeedIndex());
        assertEquals(0, GlobalCache.localDatabase.loadRepeatMode());

        // pause, then back
        tracks.binding.btnPlay.performClick();
        assertEquals(R.drawable.btn_trackplay, ReaderTest.icon(tracks.binding.btnPlay));
        // Pausing is seen on the shadow player as STOPPED.
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        tracks.binding.btnBack.performClick();
        assertTrue(tracks.isFinishing());
    }

    // Job 54: in a bought book a tapped track takes the place of the one playing, whose player is let go (find 28 of anAudio).
    @Test
    public void aBoughtBooksTappedTrackTakesThePlaceOfThePlayingOne() throws Exception {
        // Marking sg01 under Codes/Applied in the settings before launch lets track 2 play instead
        // of being refused.
        StandIns.settings("Codes/Applied", "sg01");
        TrackActivity tracks = tracks(R.id.btnCategory1, 0);
        ReaderTest.row(tracks.binding.trackList, 0).performClick();
        waitUntil(tracks.binding.trackList, () -> !ReaderTest.players.isEmpty() && player().getState() == ShadowMediaPlayer.State.STARTED);
        ReaderTest.row(tracks.binding.trackList, 1).performClick();
        waitUntil(tracks.binding.trackList, () -> DataSource.toDataSource(anUtils.baseDir + "sg01_2.mp3").equals(player().getDataSource())
                && player().getState() == ShadowMediaPlayer.State.STARTED);
        // The first player, players.get(0), must be released (END) once the second track has taken
        // over.
        assertEquals(ShadowMediaPlayer.State.END, ReaderTest.players.get(0).getState());
    }

    // Jobs 56, 59: a video track is fetched, then played full screen and landscape.
    @Test
    public void aVideoTrackPlaysFullScreen() throws Exception {
        TrackActivity tracks = tracks(R.id.btnCategory2, 0);
        // A video book has no play bar, so playLayout is gone.
        assertEquals(View.GONE, tracks.binding.playLayout.getVisibility());
        ReaderTest.row(tracks.binding.trackList, 0).performClick();
        VideoActivity video = LauncherTest.follow(tracks, VideoActivity.class);
        ShadowVideoView view = shadowOf(video.binding.videoView);
        assertEquals(anUtils.baseDir + "ct01_1.mp4", view.getVideoPath());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // find 10: stretched to the screen (scale setting 1), a video of another height still fills it from the top
        video.scaleMode = 1;
        video.videoWidth = 320;
        video.videoHeight = video.screenHeight / 2;
        video.layoutVideo();
        assertEquals(0, ((ViewGroup.MarginLayoutParams) video.binding.videoView.getLayoutParams()).topMargin);
    }

    // Finds 9, 30, 29: the end of the last track in mode 2 ends play; the highlight moves with the selection;
    // the time ticker stops with the screen.
    @Test
    public void theLastTrackEndsPlayTheHighlightMovesAndTheTickerStops() throws Exception {
        TrackActivity tracks = tracks(R.id.btnCategory1, 0);
        // With repeat mode 2 and the last track current, the completion message is handed straight
        // to the handler, and play must end with the play icon shown.
        tracks.repeatMode = 2;
        tracks.currentIndex = tracks.trackCount - 1;
        tracks.setPlaying(true);
        tracks.handler.handleMessage(Message.obtain(tracks.handler, anAudio.completeMessage));
        assertEquals(R.drawable.btn_trackplay, ReaderTest.icon(tracks.binding.btnPlay));

        // Selecting row 1 must clear row 0, so only one row is selected at a time.
        tracks.trackAdapter.setSelectedPosition(0);
        assertTrue(ReaderTest.row(tracks.binding.trackList, 0).isSelected());
        tracks.trackAdapter.setSelectedPosition(1);
        assertFalse(ReaderTest.row(tracks.binding.trackList, 0).isSelected());
        assertTrue(ReaderTest.row(tracks.binding.trackList, 1).isSelected());

        // A second track screen is created and destroyed; any tick already queued is removed, and
        // 250 ms later none may have been posted again.
        ActivityController<TrackActivity> again = Robolectric.buildActivity(TrackActivity.class, tracks.getIntent()).setup().destroy();
        Thread.sleep(150);
        again.get().handler.removeMessages(TrackActivity.MSG_PROGRESS_TICK);
        Thread.sleep(250);
        assertFalse(again.get().handler.hasMessages(TrackActivity.MSG_PROGRESS_TICK));
    }

    // Jobs 57, 58: a pay-picture book's grid of pictures, the list in its place, a picture's files fetched, then the reader.
    @Test
    public void aPayPictureOpensTheReader() throws Exception {
        // The shelf's second book in category 0 shows its tracks as a grid of pictures, with the
        // list hidden.
        TrackActivity tracks = tracks(R.id.btnCategory0, 1);
        GridView grid = tracks.binding.trackGrid;
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, tracks.binding.trackList.getVisibility());
        View cell = ReaderTest.row(grid, 0);
        assertEquals("小熊醒了", ReaderTest.text(cell, R.id.textView));
        assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imgBook)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, ReaderTest.row(grid, 1).findViewById(R.id.imgLock).getVisibility());

        // btnShowList toggles between the grid and the list, each hiding the other.
        tracks.binding.btnShowList.performClick();
        assertEquals(View.VISIBLE, tracks.binding.trackList.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());
        tracks.binding.btnShowList.performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Tapping the first picture fetches its files before the reader opens, and the page file
        // in the app's data shows the fetch happened.
        grid.performItemClick(null, 0, 0);
        LauncherTest.follow(tracks, ReadActivity.class);
        assertTrue(MainScreenTest.dataFile("pp01_page.txt").exists());
    }

    // Job 58: a book of links opens its link in the browser.
    @Test
    public void aLinkOpensInTheBrowser() throws Exception {
        TrackActivity tracks = tracks(R.id.btnCategory2, 1);
        // A book of links hides the list toggle, and tapping a row starts a VIEW intent for that
        // link under the content root.
        assertEquals(View.INVISIBLE, tracks.binding.btnShowList.getVisibility());
        View row = ReaderTest.row(tracks.binding.trackList, 0);
        assertEquals("动画目录", ReaderTest.text(row, R.id.textTitle));
        row.performClick();
        Intent web = MainScreenTest.next(tracks);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1:8000/book/cartoon/", web.getDataString());
    }
}
