package com.elnelor.goodbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.elnelor.account.AccountDialog;
import com.elnelor.account.AppSetup;
import com.elnelor.common.StrCls;
import com.elnelor.data.LocalDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account screens as a user reaches them, each started as its caller opens it. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    String dir;
    LocalDatabase db;

    @BeforeClass
    public static void startServer() throws Exception {
        AppSetup.startServer();
    }

    @Before
    public void setUp() {
        dir = tmp.getRoot().getPath() + "/";
        db = AppSetup.open(dir);
    }

    @After
    public void tearDown() {
        AppSetup.close();
    }

    LoginActivity typeLogin(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.editAccount.setText(account);
        login.editPassword.setText(password);
        login.btnLogin.performClick();
        return login;
    }

    void login(String account) throws Exception {
        AppSetup.register(account, "pw1234", "");
        LoginActivity login = typeLogin(account, "pw1234");
        AppSetup.waitFor(login::isFinishing);
    }

    @Test
    public void loginWithTheStandInAccountSavesTheUserRecord() throws Exception {
        login("anna01");
        // MainActivity's VIP label reads 会员中心 when the saved record has a login token.
        LocalDatabase next = AppSetup.reopen(dir);
        assertTrue(next.isLoggedIn());
        assertFalse(StrCls.isEmpty(next.userInfo.loginToken));
        assertEquals("anna01", next.userInfo.account);
    }

    @Test
    public void emptyPasswordIsRefused() {
        LoginActivity login = typeLogin("anna01", "");
        assertEquals("请输入密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(login.isFinishing());
        assertFalse(db.isLoggedIn());
    }

    @Test
    public void vipPageShowsTheLevels() throws Exception {
        login("cara01");
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        String levels = vip.textLevels.getText().toString();
        assertTrue(levels, levels.contains("黄金会员：扫码购买9折，推荐佣金10%"));
        assertTrue(levels.contains("铂金会员") && levels.contains("钻石会员"));
        assertTrue(vip.textLevel.getText().toString().contains("普通会员"));
    }

    @Test
    public void agreeingToThePrivacyPageIsRemembered() throws Exception {
        // A config that names a privacy page, as MainActivity needs to open this screen.
        Path config = Paths.get(dir + "mainconfig.txt");
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace("PrivacyUrl=", "PrivacyUrl=http://localhost/privacy.htm").getBytes("UTF-8"));
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertEquals("http://localhost/privacy.htm", shadowOf(privacy.webPrivacy).getLastLoadedUrl());
        privacy.btnAgree.performClick();
        assertTrue(privacy.isFinishing());
        assertNotEquals(0, AppSetup.reopen(dir).settings.readInt("System", "Privacy", 0));
    }

    @Test
    public void accountViewOpensOnTheMemberCentre() throws Exception {
        login("dora01");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().visible().get();
        AccountView view = account.view;
        view.surfaceCreated(view.getHolder());
        AppSetup.waitFor(() -> view.currentDialog != null);
        view.surfaceDestroyed(view.getHolder());
        assertTrue(view.currentDialog instanceof AccountDialog);
        // Back on the first page leaves the account screen.
        account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(account.isFinishing());
    }
}
