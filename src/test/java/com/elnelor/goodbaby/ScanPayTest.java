package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.MainScreenTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elnelor.account.AppSetup;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.PageDriver;
import com.elnelor.goodbaby.databinding.ActivityScanPayBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Buying the 课本 shelf by scan pay, from the launcher, against the stand-in that takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class ScanPayTest {
    /** Gets a pay code for the checked books and waits for its countdown. */
    static void payCode(ActivityScanPayBinding b) throws Exception {
        b.btnPayCode.performClick();
        // Polls instead of asserting because the countdown text appears only after the pay request
        // has been answered.
        AppSetup.waitFor(() -> b.textTime.getText().toString().startsWith("请在 19分"));
    }

    static int codeWidth(ActivityScanPayBinding b) {
        return ((BitmapDrawable) b.btnPayCode.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void booksArePricedAndAPayCodeNeedsALogin() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        BookListActivity shelf = BookListTest.shelf(main, main.btnCategory3);
        shelf.btnScanPay.performClick();
        ScanPayActivity pay = LauncherTest.follow(shelf, ScanPayActivity.class);
        ActivityScanPayBinding b = pay.binding;
        CheckBox book = pay.checkBoxes[0];
        assertEquals(" 英语一年级上册", book.getText().toString());
        // The shelf fills only the first check box, so the second is hidden but keeps its layout
        // space.
        assertEquals(View.INVISIBLE, pay.checkBoxes[1].getVisibility());
        assertEquals("会员优惠价：30元 + 随机立减", b.textPrice.getText().toString());
        assertEquals("购买可获得10积分（解绑一次设备需要20积分）", b.textBind.getText().toString());
        // The book starts checked, and this click unchecks it, which is why the later pay-code
        // request is refused for lack of a selection.
        book.performClick();
        assertEquals("扫码购买随机立减", b.textPrice.getText().toString());

        b.btnPayCode.performClick();
        // With no book checked and nobody logged in, the login refusal comes first, so the login
        // is checked before the selection.
        assertEquals("必须登录会员，才能进行扫码购买。", alert());
        MainScreenTest.confirm();
        AppSetup.register("gil01", "pw1234", "");
        MainScreenTest.login(LauncherTest.follow(pay, LoginActivity.class), "gil01", "pw1234");
        b.btnPayCode.performClick();
        assertEquals("请先选择要购买的课本", alert());

        book.performClick();
        payCode(b);
        String amount = b.textPrice.getText().toString().replace("请扫码付款", "").trim();
        // The price is 30 less a random reduction, so here it reads like "29.37 元"; the same
        // figure without the unit must appear in the alert's manual-entry hint.
        assertTrue(amount, amount.matches("29\\.\\d\\d 元"));
        assertTrue(alert().contains("手工输入付款金额 " + amount.replace(" 元", "")));
        // the code's picture comes from the address in the reply: the content stand-in's 128 px placeholder
        AppSetup.waitFor(() -> codeWidth(b) == 128);

        // the pending payment is still shown when the screen is opened again
        b.btnBack.performClick();
        assertTrue(pay.isFinishing());
        shelf.btnScanPay.performClick();
        ScanPayActivity again = LauncherTest.follow(shelf, ScanPayActivity.class);
        // The restored price line must end with exactly the amount string read before the screen
        // was closed.
        AppSetup.waitFor(() -> again.binding.textPrice.getText().toString().endsWith(amount));
        assertEquals(" 英语一年级上册", again.checkBoxes[0].getText().toString());
        assertTrue(again.checkBoxes[0].isChecked());
        assertEquals(View.INVISIBLE, again.checkBoxes[1].getVisibility());
        AppSetup.waitFor(() -> codeWidth(again.binding) == 128);
    }

    @Test
    public void unpaidOrderIsRefusedThenTheManualFormAndTheRecords() throws Exception {
        MainActivity main = MainScreenTest.launchOnStandIns();
        main.btnVip.performClick();
        AppSetup.register("hal01", "pw1234", "");
        MainScreenTest.login(LauncherTest.follow(main, LoginActivity.class), "hal01", "pw1234");
        BookListActivity shelf = BookListTest.shelf(main, main.btnCategory3);
        shelf.btnScanPay.performClick();
        ScanPayActivity pay = LauncherTest.follow(shelf, ScanPayActivity.class);
        ActivityScanPayBinding b = pay.binding;
        payCode(b);

        // unlocking needs this device bound to the account: the account screen binds it
        b.btnUnlock.performClick();
        assertEquals("请先绑定设备才能解锁", alert());
        MainScreenTest.confirm();
        // The account screen is built by hand from the intent the pay screen started; its first
        // page offers to bind this device, confirming binds it, and back closes the screen.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, MainScreenTest.next(pay)).setup().visible().get();
        BaseDialog centre = PageDriver.firstPage(account.view);
        AppSetup.waitFor(() -> PageDriver.message(centre).startsWith("帐号未绑定当前设备"));
        PageDriver.tap(centre, "确定");
        AppSetup.waitFor(() -> PageDriver.toast(centre).equals("绑定成功"));
        account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(account.isFinishing());

        // nothing is paid: the stand-in answers "wait", once more when its 30 s timer asks again
        b.btnUnlock.performClick();
        AppSetup.waitFor(() -> pay.waitCount == 1);
        pay.messageHandler.sendEmptyMessage(ScanPayActivity.MSG_WAIT_RETRY);
        AppSetup.waitFor(() -> b.confirmLayout.getVisibility() == View.VISIBLE);
        assertEquals("未找到你的付款记录，如果你确定已经付款，请填写支付宝付款信息", b.confirmHint.getText().toString());
        // While the manual form is shown, back does not finish the screen.
        b.btnBack.performClick();
        assertFalse(pay.isFinishing());

        b.btnOK.performClick();
        assertEquals("请输入付款支付宝帐号", alert());
        b.editAlipay.setText("hal@example.com");
        b.editRealName.setText("张三");
        b.editNickName.setText("hal");
        b.btnOK.performClick();
        AppSetup.waitFor(() -> alert().equals("未找到付款记录"));
        assertEquals(View.INVISIBLE, b.confirmLayout.getVisibility());

        b.btnRecord.performClick();
        PayRecordActivity records = LauncherTest.follow(pay, PayRecordActivity.class);
        ListView list = records.recordList;
        // The records list gets its adapter only after loading, hence the wait; it holds the one
        // pending order, marked unfinished.
        AppSetup.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("未完成"));
        // With the form hidden, back on the pay screen now finishes it.
        b.btnBack.performClick();
        assertTrue(pay.isFinishing());
    }
}
