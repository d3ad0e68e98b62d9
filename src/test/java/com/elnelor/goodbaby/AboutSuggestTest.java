/*
 * Drives the about screen, opened from the purchase bar of the category-3 shelf, and the
 * suggestion screen, opened from the launcher, against the StandIns servers. Screens are followed
 * with LauncherTest.follow, alerts are read with MainScreenTest.alert and answered with confirm,
 * and StandIns files are read or edited directly, both to check what reached the server and to put
 * an account into a chosen state. The typed-command test installs the security manager from
 * MainScreenTest.refuseExit and puts the previous one back in finally.
 */
package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.MainScreenTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elnelor.account.AppSetup;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about screen from the 课本 shelf, and the suggestion box from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AboutSuggestTest {
    /** The stand-in's account as bound to another device (field 11 of its account file). */
    static void boundElsewhere(String account) throws IOException {
        // Each account is one |-separated line of accounts.txt in the sync data folder.
        Path file = StandIns.syncData.resolve("accounts.txt");
        List<String> lines = Files.readAllLines(file);
        // The account name is matched with its separator so longer names that share the prefix are
        // left alone; the regex captures the first 11 fields with their separators, so
        // Phone:device02 is inserted at the start of field 11, counting from 0.
        lines.replaceAll(line -> line.startsWith(account + "|") ? line.replaceFirst("^((?:[^|]*\\|){11})", "$1Phone:device02") : line);
        Files.write(file, lines);
    }

    @Test
    public void aboutShowsTheDeviceAndRefusesAnUnpaidOrder() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        BookListActivity shelf = BookListTest.shelf(main, main.btnCategory3);
        shelf.btnTaobao.performClick();
        AboutActivity about = LauncherTest.follow(shelf, AboutActivity.class);
        LocalDatabase db = GlobalCache.localDatabase;
        assertEquals("本机编码：" + db.deviceCode, about.textBook.getText().toString());
        assertEquals("设备ID: " + GlobalCache.keyData.getDeviceId(), about.textDeviceId.getText().toString());
        assertEquals("淘宝店铺购买，付款后使用淘宝订单号注册解锁。", about.textHint.getText().toString());
        // the light turns green each second while the sync stand-in answers
        AppSetup.waitFor(() -> about.imgLight.getDrawable() != null && shadowOf(about.imgLight.getDrawable()).getCreatedFromResId() == R.drawable.light_green);

        // Input with a space is refused at once; a dashed code is reduced to its 12 digits before
        // sending, and the server knows no such order.
        about.editSN.setText("12 34");
        about.btnRegister.performClick();
        assertEquals("输入有误", alert());
        about.editSN.setText("1234-5678-9012");
        about.btnRegister.performClick();
        assertEquals("123456789012", about.editSN.getText().toString());
        AppSetup.waitFor(() -> alert().equals("订单号不存在"));

        // The shop button asks first; once confirmed it opens the shop page with the device code
        // as its code parameter.
        about.btnTaobao.performClick();
        MainScreenTest.confirm();
        assertEquals("http://127.0.0.1:8000/shop.htm?code=" + db.deviceCode, MainScreenTest.next(about).getDataString());

        // an account bound to another device must bind this one before an order unlocks it
        AppSetup.register("jon01", "pw1234", "");
        // Registered first so the account line exists, then marked as bound elsewhere before the
        // login.
        boundElsewhere("jon01");
        main.btnVip.performClick();
        MainScreenTest.login(LauncherTest.follow(main, LoginActivity.class), "jon01", "pw1234");
        // Logged in with an account bound elsewhere, registering asks for a binding, and
        // confirming starts AccountActivity.
        about.btnRegister.performClick();
        assertEquals("绑定设备才能解锁。", alert());
        MainScreenTest.confirm();
        assertEquals(AccountActivity.class.getName(), MainScreenTest.next(about).getComponent().getClassName());

        // Entered as an order code, 000000 ends in the same unbind-success alert as in the
        // suggestion box.
        about.editSN.setText("000000");
        about.btnRegister.performClick();
        AppSetup.waitFor(() -> alert().equals("解除绑定成功"));
    }

    @Test
    public void suggestionReachesTheStandIn() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        main.btnSuggest.performClick();
        SuggestActivity suggest = LauncherTest.follow(main, SuggestActivity.class);
        // An empty submission keeps the screen open.
        suggest.btnSubmit.performClick();
        assertFalse(suggest.isFinishing());

        suggest.editSuggest.setText("希望多一些儿歌");
        suggest.btnSubmit.performClick();
        // With text, the hint changes and the screen finishes at once, while the file check waits
        // with waitFor.
        assertEquals("留言成功", suggest.textHint.getText().toString());
        assertTrue(suggest.isFinishing());
        AppSetup.waitFor(() -> StandIns.syncFile("suggest.txt").contains("希望多一些儿歌"));
    }

    @Test
    public void typedCommandsOfTheSuggestionBox() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        main.btnSuggest.performClick();
        SuggestActivity suggest = LauncherTest.follow(main, SuggestActivity.class);
        LocalDatabase db = GlobalCache.localDatabase;
        // each command ends the app; here the exit is refused so the test goes on
        SecurityManager before = MainScreenTest.refuseExit();
        // The commands run in turn on one screen and one database; each exit they ask for is
        // refused by the installed security manager.
        try {
            suggest.editSuggest.setText("set hwp8");
            suggest.btnSubmit.performClick();
            // set stores the rest of the line as the termctrl config value.
            assertEquals("hwp8", db.getConfigValue("termctrl", ""));

            suggest.editSuggest.setText("ulove");
            suggest.btnSubmit.performClick();
            // After ulove, isBookLocked reports tb01 as locked.
            assertTrue(db.isBookLocked("tb01"));

            suggest.editSuggest.setText("activedns 1");
            suggest.btnSubmit.performClick();
            // activedns 1 moves the running client to its second entry, DNS2.
            assertEquals("DNS2", GlobalCache.syncClient.getDnsName());

            suggest.editSuggest.setText("000000");
            suggest.btnSubmit.performClick();
            AppSetup.waitFor(() -> alert().equals("解除绑定成功"));
            // an empty reply is a failure, with no success after it
            suggest.resultHandler.obtainMessage(212, "").sendToTarget();
            // Running the main looper delivers the posted message before the alert is read.
            shadowOf(suggest.getMainLooper()).idle();
            assertEquals("操作失败", alert());

            suggest.editSuggest.setText("reset");
            suggest.btnSubmit.performClick();
            // reset removes mainconfig.txt from the data folder.
            assertFalse(new File(db.dataDir + "mainconfig.txt").exists());
        } finally {
            // Put back even when an assertion fails, so the refusing manager does not outlive this
            // test.
            System.setSecurityManager(before);
        }
    }
}
