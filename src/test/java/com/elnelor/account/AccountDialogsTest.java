/*
 * Drives AccountActivity's member-centre pages in Robolectric the way a user would: PageDriver
 * taps labels, types into edits, and reads the texts, messages and toasts a page draws. Each test
 * registers a fresh account through the sync client set up by MainScreenTest.launchOnStandIns,
 * logs it in and opens the activity. It then uses AppSetup.waitFor to wait for replies, which
 * arrive on the main looper. Some state is changed behind the app: the saved user record through
 * db, and the server's files under StandIns.syncData. Reopening the database over dir checks what
 * was persisted.
 */
package com.elnelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.BaseSurfaceView;
import com.elnelor.fsui.PageDriver;
import com.elnelor.goodbaby.AccountActivity;
import com.elnelor.goodbaby.LoginActivity;
import com.elnelor.goodbaby.MainScreenTest;
import com.elnelor.goodbaby.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elnelor.fsui.PageDriver.message;
import static com.elnelor.fsui.PageDriver.messageInput;
import static com.elnelor.fsui.PageDriver.tap;
import static com.elnelor.fsui.PageDriver.texts;
import static com.elnelor.fsui.PageDriver.toast;
import static com.elnelor.fsui.PageDriver.type;

/**
 * The pages of the account screen, driven on its surface as a user taps them; replies of the
 * sync stand-in reach the current page through AccountActivity's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    /**
     * The database's data folder, kept so AppSetup.reopen can read back what reached disk.
     */
    String dir;
    LocalDatabase db;
    AccountActivity activity;
    BaseSurfaceView view;

    @Before
    public void setUp() throws Exception {
        // db is read from GlobalCache only after this launch has run.
        MainScreenTest.launchOnStandIns();
        db = GlobalCache.localDatabase;
        dir = db.dataDir;
    }

    /** A new account of the stand-in, logged in on the login screen. */
    void login(String account) throws Exception {
        AppSetup.register(account, "pw1234", "");
        // Uses the password the register call just set, which the later password prompts also
        // expect.
        MainScreenTest.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, "pw1234");
    }

    /** The account screen as its callers open it; its first page is drawn once. */
    AccountDialog open() throws Exception {
        activity = Robolectric.buildActivity(AccountActivity.class).setup().visible().get();
        // The account screen's surface is the content view's first child, and firstPage reads the
        // current page from it.
        view = (BaseSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (AccountDialog) PageDriver.firstPage(view);
    }

    /**
     * The stand-in makes nobody a member (level 0, nothing paid), so the member view with its
     * buttons opens for a record saved as a member's (level 1); the stand-in's refresh then says 0.
     */
    void saveAsMember() {
        db.userInfo.level = 1;
        db.saveUserInfo();
    }

    /** The member centre once the stand-in's refresh asked to bind this device. */
    AccountDialog openRefreshed() throws Exception {
        AccountDialog page = open();
        // Because this returns only once the bind prompt is up, the test's next tap answers that
        // prompt.
        AppSetup.waitFor(() -> message(page).equals("帐号未绑定当前设备，是否要绑定当前设备？"));
        return page;
    }

    /** Sets the last two fields (the Alipay account and the agent mark) of the stand-in's account line by hand. */
    void setLastFields(String account, String lastFields) throws Exception {
        Path file = StandIns.syncData.resolve("accounts.txt");
        List<String> lines = Files.readAllLines(file);
        // Only the line whose first field is the account matches, because the "|" stops a longer
        // name with the same start; the line's last character is dropped before lastFields is
        // appended.
        lines.replaceAll(line -> line.startsWith(account + "|") ? line.substring(0, line.length() - 1) + lastFields : line);
        Files.write(file, lines);
    }

    /** The Back key as the account screen gets it. */
    void back() {
        // Calls the activity's onKeyDown directly, so only its own Back handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void memberCentreBindsTheDeviceAndRefusesAnUnbindWithoutPoints() throws Exception {
        login("amy01");
        AccountDialog page = openRefreshed();
        assertTrue(texts(page).containsAll(List.of("帐号：", "amy01", "积分：", "0", "0 部")));
        // the surface refreshes a page it returns to; a guest's page has no balance to show
        page.onActivate();

        // Accepting the bind prompt; the toast comes back later, hence the wait.
        tap(page, "确定");
        AppSetup.waitFor(() -> toast(page).equals("绑定成功"));
        String device = "Phone:" + db.currentDeviceId;
        // The device count goes from 0 to 1, and the list shows this device marked as current.
        assertTrue(texts(page).containsAll(List.of("1 部", "[当前设备]", device)));
        assertTrue(db.isDeviceBound());

        // an unbind costs 20 points, and the stand-in gives none
        tap(page, device);
        assertEquals("解绑设备需要扣除20积分,您的积分不足无法解绑。", toast(page));
        assertTrue(texts(page).contains(device));
        // Reopening shows that the refused unbind left the saved binding in place.
        assertTrue(AppSetup.reopen(dir).isDeviceBound());

        // the nickname row opens the account page only with the password
        tap(page, "(amy01)");
        // A wrong password gets an error toast and no page opens, so the row is tapped again for a
        // second try.
        type(page, messageInput(page), "pw9999");
        tap(page, "确定");
        assertEquals("密码错误", toast(page));
        tap(page, "(amy01)");
        type(page, messageInput(page), "pw1234");
        tap(page, "确定");
        // The account page opens as an intent whose URL carries the account name and a token.
        assertTrue(MainScreenTest.started(activity).getDataString().startsWith("http://127.0.0.1:8000/account.htm?accountname=amy01&token="));
    }

    @Test
    public void logoutAndAStalePasswordLeaveTheAccountScreen() throws Exception {
        login("bob01");
        AccountDialog page = openRefreshed();
        // Dismisses the bind prompt first, so the logout button gets the tap.
        tap(page, "取消");
        tap(page, "退出登录");
        assertEquals("确定要退出当前帐号吗？", message(page));
        tap(page, "确定");
        // Confirming logout finishes the activity, and reopening the database shows the logout was
        // saved.
        AppSetup.waitFor(activity::isFinishing);
        assertFalse(AppSetup.reopen(dir).isLoggedIn());

        // the password was changed on another device since this one logged in
        MainScreenTest.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "bob01", "pw1234");
        // idCard is where the saved password sits, as the password test's reopen check shows; a
        // different value here makes the refresh on open refuse it.
        db.account.idCard = "pw0000";
        db.persistAccount();
        AccountDialog stale = open();
        AppSetup.waitFor(() -> message(stale).equals("密码错误"));
        // A refused password logs the account out before its message is even dismissed.
        assertFalse(db.isLoggedIn());
        tap(stale, "确定");
        AppSetup.waitFor(activity::isFinishing);
    }

    @Test
    public void levelAndRecommendPagesShowTheStandInsFigures() throws Exception {
        login("cat01");
        String code = db.userInfo.recommendCode;
        // dan01 signs up with cat01's recommend code, which makes dan01 cat01's one customer.
        AppSetup.register("dan01", "pw1234", code);
        // a commission row of the stand-in's trans.txt, of a past year
        Files.writeString(StandIns.syncData.resolve("trans.txt"), "c0001|cat01|commission|2020-05-01 10:00:00|1|dan01|12.50\n");
        saveAsMember();
        AccountDialog page = openRefreshed();
        tap(page, "取消");

        tap(page, "会员等级");
        // Each tap that opens a page makes that page the surface's currentDialog.
        BaseDialog level = view.currentDialog;
        assertTrue(texts(level).containsAll(List.of("普通会员", "成长值:0/1000", "下一等级:黄金会员(扫码购买9折，推荐佣金10%)", "等级有效期：无期限", "扫码购买折扣：无", "推荐佣金：无")));
        // The agent-centre entry is offered only for an account marked as an agent, and cat01 is
        // not marked yet.
        assertFalse(texts(level).contains("代理中心"));
        // Back on a page over the member centre returns to it
        back();
        AppSetup.waitFor(() -> view.currentDialog == page);
        assertFalse(activity.isFinishing());

        tap(page, "推荐收益");
        BaseDialog recommend = view.currentDialog;
        AppSetup.waitFor(() -> texts(recommend).contains("1 人"));
        // The 12.50 total comes from the hand-written commission row; the other figure stays 0
        // because that row is not from this month.
        assertTrue(texts(recommend).containsAll(List.of("我的推荐码:" + code, "余额:0.00元", "0 元", "12.50 元", "下一等级：黄金会员(您还需要1000点成长值可升级)")));
        tap(recommend, "累计收益：");
        BaseDialog orders = view.currentDialog;
        assertTrue(orders instanceof CommissionOrderDialog);
        AppSetup.waitFor(() -> texts(orders).contains("12.50 元"));
        back();
        AppSetup.waitFor(() -> view.currentDialog == recommend);
        tap(recommend, "本月收益：");
        // With nothing earned this month, the tap shows a message instead of opening a page, and
        // the page must not stay busy afterwards.
        assertEquals("您目前还没有推荐收益", message(recommend));
        assertFalse(recommend.busy);
        tap(recommend, "确定");

        tap(recommend, "我的客户：");
        BaseDialog customers = view.currentDialog;
        AppSetup.waitFor(() -> texts(customers).contains("dan01"));
        tap(customers, 5, 5);

        // no Alipay account on file: 提现 opens the page that sets one
        tap(view.currentDialog, "提现");
        assertTrue(MainScreenTest.started(activity).getDataString().startsWith("http://127.0.0.1:8000/alipay.htm?accountname=cat01&token="));

        // marked an agent by hand: once the member centre has refreshed, the level page offers 代理中心
        setLastFields("cat01", "|1");
        // The earlier refresh stored level 0, so the member record is saved again before
        // reopening.
        saveAsMember();
        AccountDialog agent = openRefreshed();
        tap(agent, "取消");
        tap(agent, "会员等级");
        tap(view.currentDialog, "代理中心");
        // The agent URL carries the recommend code and the exact token stored in db.account.
        assertEquals("http://127.0.0.1:8000/agent.htm?accountname=cat01&recommendcode=" + code + "&token=" + db.account.token,
                MainScreenTest.started(activity).getDataString());
    }

    @Test
    public void balancePayAndWithdrawAreRefusedForABalanceOfZero() throws Exception {
        login("eve01");
        // an Alipay account on file: field 17 of the stand-in's account line
        setLastFields("eve01", "eve@pay.example|");
        // Sets the current book, whose name and price the pay page shows.
        db.setBookCode("tb01");
        saveAsMember();
        AccountDialog page = openRefreshed();
        tap(page, "取消");
        // no button of the code opens this page: it is shown on the account surface
        BalancePayDialog pay = new BalancePayDialog(activity, activity.getResources(), activity.uiHandler, page.screen);
        page.showDialog(pay, true);
        assertTrue(texts(pay).containsAll(List.of("英语一年级上册,人教版", "会员优惠价：30元 ", "需付款：30.00 元", "当前余额：0.00 元")));

        type(pay, pay.passwordEdit, "pw1234");
        tap(pay, "购买");
        // The right password still fails on the zero balance; the message shows at once, without
        // waiting for the server.
        assertEquals("您的余额不足", message(pay));
        tap(pay, "确定");

        tap(pay, "购买记录");
        BaseDialog records = view.currentDialog;
        // The purchase records come from the server, hence the wait.
        AppSetup.waitFor(() -> texts(records).contains("没有记录"));

        // Tapped on the member centre itself, not on the pay page.
        tap(page, "提现");
        TransAlipayDialog withdraw = (TransAlipayDialog) view.currentDialog;
        assertTrue(texts(withdraw).contains("支付宝帐号：eve@pay.example"));
        type(withdraw, withdraw.passwordEdit, "pw1234");
        tap(withdraw, "提现");
        // Here the refusal comes back from the server and is awaited; account.accountName, which
        // holds the balance, stays 0.00.
        AppSetup.waitFor(() -> message(withdraw).equals("余额不足，当前余额 0.00 元"));
        assertEquals("0.00", db.account.accountName);
    }

    @Test
    public void modifiedPasswordHoldsOnTheStandIn() throws Exception {
        login("fay01");
        saveAsMember();
        AccountDialog page = openRefreshed();
        tap(page, "取消");
        // no button of the code opens this page: it is shown on the account surface
        ModifyPasswordDialog modify = new ModifyPasswordDialog(activity, activity.getResources(), activity.uiHandler, page.screen);
        page.showDialog(modify, true);
        type(modify, modify.oldPasswordEdit, "pw1234");
        type(modify, modify.newPasswordEdit, "abcd99");
        // The mismatch is caught on the page itself, so the message shows without a wait.
        type(modify, modify.confirmPasswordEdit, "abcd98");
        tap(modify, "提交");
        assertEquals("密码与确认确密码不相同", message(modify));
        tap(modify, "确定");

        // Only the confirm field is retyped; the other two keep their text.
        type(modify, modify.confirmPasswordEdit, "abcd99");
        tap(modify, "提交");
        AppSetup.waitFor(() -> message(modify).equals("修改密码成功"));
        tap(modify, "确定");
        // Dismissing the success message closes the page and returns to the member centre.
        assertTrue(view.currentDialog == page);
        assertEquals("abcd99", AppSetup.reopen(dir).account.idCard);
        // The server's account file now has the new password right after the name.
        assertTrue(StandIns.syncFile("accounts.txt").contains("fay01|abcd99|"));
    }
}
