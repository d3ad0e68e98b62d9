/*
 * Exercises the launcher, MainActivity, and holds helpers that the other screen tests share: files
 * in the app's files dir, the next started intent, the latest alert and its OK button, logging in,
 * and blocking System.exit. Inputs such as debugconfig.txt or StandIns settings are set before
 * launch, because the screen reads them while it is set up. Later changes to config files only
 * take effect once message 211 is posted to messageHandler and the main looper is idled.
 */
package com.elnelor.goodbaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.account.AppSetup;
import com.elnelor.data.GlobalCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's jobs: review shelf, content update, buttons, announce, notice, prompts, back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The app's own files dir. Tests seed it before a launch or inspect it afterwards, for example
     * root.ini or mainconfig.txt.
     */
    static File dataFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static Intent next(Activity from) {
        // getNextStartedActivity consumes the intent it returns; a second call gives the one
        // started after it, or null.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The next screen from starts, once a download before it is done. */
    public static Intent started(Activity from) throws Exception {
        // The one-slot array lets the lambda keep the intent it found. Once it is set, the ||
        // short-circuits, so next is not called again and a later intent is not consumed.
        Intent[] next = new Intent[1];
        AppSetup.waitFor(() -> next[0] != null || (next[0] = next(from)) != null);
        return next[0];
    }

    /** The message of the last alert, "" before any. */
    static String alert() {
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into the text "null", so an alert without one
        // still gives a string to compare.
        return last == null ? "" : String.valueOf(shadowOf(last).getMessage());
    }

    /** Taps the last alert's OK and lets its click run. */
    static void confirm() {
        // getLatestAlertDialog is null before any alert, so confirm may only follow a shown alert;
        // idling runs the click handler that the button posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launch() {
        // setup runs create, start, resume and makes the screen visible, so views are attached and
        // the start-up work has run when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The launcher, with its settings pointed at the stand-ins. */
    public static MainActivity launchOnStandIns() throws Exception {
        // pointApp must come before launch, since the launcher reads those settings during setup.
        StandIns.pointApp();
        return launch();
    }

    /** Logs in on the login screen and waits for it to close. */
    public static void login(LoginActivity login, String account, String password) throws Exception {
        login.editAccount.setText(account);
        login.editPassword.setText(password);
        login.btnLogin.performClick();
        // The wait only ends when the login screen closes itself, which it does after a successful
        // login; a refused login leaves it open.
        AppSetup.waitFor(login::isFinishing);
    }

    /** Makes System.exit throw SecurityException("exit " + status); returns the manager to set back. */
    static SecurityManager refuseExit() {
        SecurityManager before = System.getSecurityManager();
        // The replacement manager permits every other check, so the rest of the test, including
        // putting the old manager back, still works. Only exit is refused, and it throws out of
        // the caller instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Callers must restore this in a finally block, or every later System.exit in the run
        // would throw.
        return before;
    }

    @Test
    public void reviewModeAsksForPrivacyAndShowsTheReviewShelfUntilAnUpdateEndsIt() throws Exception {
        // ReviewMode=1 is written before launch, so the launcher starts in review mode and first
        // opens the privacy screen.
        Files.write(dataFile("debugconfig.txt").toPath(), "[Config]\nReviewMode=1\n".getBytes());
        StandIns.settings("App/PrivacyUrl", "http://127.0.0.1:8000/privacy.htm");
        MainActivity main = launch();
        PrivacyActivity privacy = LauncherTest.follow(main, PrivacyActivity.class);
        assertEquals("http://127.0.0.1:8000/privacy.htm", shadowOf(privacy.webPrivacy).getLastLoadedUrl());
        privacy.btnAgree.performClick();
        assertTrue(privacy.isFinishing());
        // Agreeing is persisted: a fresh reopen of the data dir's settings reads a nonzero
        // System/Privacy.
        assertNotEquals(0, AppSetup.reopen(GlobalCache.localDatabase.dataDir).settings.readInt("System", "Privacy", 0));
        // In review mode the normal book layout is hidden and the books sit in backLayout, where
        // they are found by tag.
        assertEquals(View.INVISIBLE, main.bookLayout.getVisibility());
        // without an AppUrl of its own the review shelf hides suggest and the app link
        assertEquals(View.INVISIBLE, main.btnSuggest.getVisibility());
        assertEquals(View.INVISIBLE, main.btnHand.getVisibility());
        main.backLayout.findViewWithTag(1).performClick();
        assertEquals(ExamBookActivity.class.getName(), next(main).getComponent().getClassName());
        // a book whose group is its own code is a shelf
        main.backLayout.findViewWithTag(2).performClick();
        assertEquals(BookListActivity.class.getName(), next(main).getComponent().getClassName());

        // Review mode is switched off in the file first; posting message 211 then makes the
        // launcher act on the change, which ends with the update-complete alert.
        Files.write(dataFile("debugconfig.txt").toPath(), "[Config]\nReviewMode=0\n".getBytes());
        main.messageHandler.obtainMessage(211, "").sendToTarget();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("应用更新完成", alert());
    }

    @Test
    public void contentUpdateFetchesTheShelfFiles() throws Exception {
        StandIns.pointApp();
        launch();
        // the list is kept once every file it names is in
        byte[] root = Files.readAllBytes(Paths.get("stubs/content/book/root.ini"));
        // Waiting for the shipped length and then comparing bytes shows that root.ini was written
        // whole, not just created. cartoon.ini is another shelf file fetched in the same update.
        AppSetup.waitFor(() -> dataFile("root.ini").length() == root.length);
        assertArrayEquals(root, Files.readAllBytes(dataFile("root.ini").toPath()));
        assertTrue(dataFile("cartoon.ini").exists());
    }

    @Test
    public void vipButtonOpensLoginThenTheVipPage() throws Exception {
        MainActivity main = launchOnStandIns();
        // Before login the button offers login; after a successful result it reads as the member
        // centre.
        assertEquals("会员登录", main.btnVip.getText().toString());
        main.btnVip.performClick();
        LoginActivity login = LauncherTest.follow(main, LoginActivity.class);
        login.editAccount.setText("main01");
        login.btnLogin.performClick();
        // An account with no password is refused with an alert, and the login screen stays open.
        assertEquals("请输入密码", alert());
        assertFalse(login.isFinishing());
        // The account is registered only now, so the first attempt above could not have succeeded
        // for a wrong reason.
        AppSetup.register("main01", "pw1234", "");
        login(login, "main01", "pw1234");
        // Robolectric does not pass results back by itself, so the login's RESULT_OK is handed to
        // main directly; that is what relabels btnVip.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        assertEquals("会员中心", main.btnVip.getText().toString());
        // the stand-in's member has level 0 and no balance
        main.btnVip.performClick();
        VipActivity vip = LauncherTest.follow(main, VipActivity.class);
        assertEquals("您当前的会员等级：普通会员", vip.textLevel.getText().toString());
        // contains is used because textLevels lists several levels in one text.
        assertTrue(vip.textLevels.getText().toString().contains("黄金会员：扫码购买9折，推荐佣金10%"));
    }

    @Test
    public void suggestAppLinkAndAnnounce() {
        MainActivity main = launch();
        main.btnSuggest.performClick();
        assertEquals(SuggestActivity.class.getName(), next(main).getComponent().getClassName());
        main.btnHand.performClick();
        assertEquals("http://127.0.0.1:8000/app.htm", next(main).getDataString());
        assertEquals("使用说明", main.btnAnnounce.getText().toString());
        // The cast fails unless the background is a plain ColorDrawable; 0xFF336699 is compared
        // with its alpha included.
        assertEquals(0xFF336699, ((ColorDrawable) main.btnAnnounce.getBackground()).getColor());
        assertEquals(Color.WHITE, main.btnAnnounce.getCurrentTextColor());
    }

    @Test
    public void noticeClosesAndAChangedConfigRefreshesIt() throws Exception {
        MainActivity main = launch();
        assertEquals("欢迎使用！", main.textNotice.getText().toString());
        main.btnCloseNotice.performClick();
        assertEquals(View.GONE, main.noticeLayout.getVisibility());

        // the server's config changed: an image notice that copies a code, an announce with a link
        try (OutputStream out = new FileOutputStream(dataFile("down_notice.png"))) {
            // An 8 × 2 PNG is written to the file the image notice is read from, before the config
            // names the notice.
            Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The notice row becomes an image notice with a copy action, and the announce row gets a
        // link. The assertions below show that the click copies GB2024 and alerts the last field.
        String config = new String(Files.readAllBytes(dataFile("mainconfig.txt").toPath()), "UTF-8")
                .replace("0,0,0,0,欢迎使用！", "1,0,0,0,新活动,copy#GB2024#邀请码已复制")
                .replace("#使用说明", "#新说明#http://127.0.0.1:8000/help.htm");
        Files.write(dataFile("mainconfig.txt").toPath(), config.getBytes("UTF-8"));
        // Message 211 makes the launcher re-read mainconfig.txt; idling the looper runs that work
        // before the assertions.
        main.messageHandler.obtainMessage(211, "").sendToTarget();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.noticeLayout.getVisibility());
        assertNotNull(((BitmapDrawable) main.imgNotice.getDrawable()).getBitmap());
        main.btnNotice.performClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals("GB2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("邀请码已复制", alert());
        assertEquals("新说明", main.btnAnnounce.getText().toString());
        main.btnAnnounce.performClick();
        assertEquals("http://127.0.0.1:8000/help.htm", next(main).getDataString());
    }

    // Find 20: a mall named in the config shows its button, which opens the mall.
    @Test
    public void namedMallShowsItsButton() throws Exception {
        // The arguments are key/value pairs. With a mall name and URL set, the mall button is
        // shown and opens that URL.
        StandIns.settings("System/MallName", "商城", "System/MallUrl", "http://127.0.0.1:8000/mall.htm");
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.btnMall.getVisibility());
        main.btnMall.performClick();
        assertEquals("http://127.0.0.1:8000/mall.htm", next(main).getDataString());
    }

    @Test
    public void forceUpdateOpensTheNewVersion() throws Exception {
        // The alert shows the text after the second comma, and confirming it opens the URL in the
        // middle field.
        StandIns.settings("Config/ForceUpdateInfo", "1,http://127.0.0.1:8000/goodbaby.apk,请安装新版本");
        MainActivity main = launch();
        assertEquals("请安装新版本", alert());
        confirm();
        assertEquals("http://127.0.0.1:8000/goodbaby.apk", next(main).getDataString());
    }

    @Test
    public void pictureBookReopensAtTheLessonLastRead() throws Exception {
        MainActivity main = launch();
        ReadActivity read = ReaderTest.openPictureBook(main);
        assertEquals(0, GlobalCache.localDatabase.currentPage);
        read.btnNext.performClick();
        // Saving the page runs apart from the tap. Waiting until needsSave is false makes sure
        // page 1 is stored before the book closes; otherwise the reopen could still read page 0.
        AppSetup.waitFor(() -> GlobalCache.localDatabase.currentPage == 1 && !GlobalCache.localDatabase.needsSave());
        read.binding.btnBack.performClick();
        ReaderTest.openPictureBook(main);
        assertEquals(1, GlobalCache.localDatabase.currentPage);
    }

    @Test
    @SuppressWarnings("removal")
    public void firstBackOnlyWarnsTheSecondLeaves() {
        MainActivity main = launch();
        // The same down event is sent twice. The first press only shows the toast and leaves the
        // activity running.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // the second press ends the process: stopped here at System.exit
        SecurityManager before = refuseExit();
        try {
            // The exception stops the handler at System.exit with status 0. Because isFinishing is
            // true afterwards, finish must have run before exit.
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
    }
}
