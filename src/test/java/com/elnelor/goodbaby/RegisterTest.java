package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.ScanPayTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elnelor.account.AppSetup;
import com.elnelor.goodbaby.databinding.ActivityRegisterBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new account from the login screen's 注册, then its profile, on the sync stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Test
    public void registerThenCompleteTheProfile() throws Exception {
        MainActivity main = ScanPayTest.launcher();
        main.btnVip.performClick();
        LoginActivity login = LauncherTest.follow(main, LoginActivity.class);
        login.btnRegister.performClick();
        RegisterActivity register = LauncherTest.follow(login, RegisterActivity.class);
        ActivityRegisterBinding b = register.binding;
        b.editAccount.setText("ivy01");
        b.editPassword.setText("pw1");
        b.editPassword2.setText("pw1");
        b.editPhoneNum.setText("13800000001");
        b.btnRegister.performClick();
        assertEquals("密码最少4个字符", alert());

        b.editPassword.setText("pw12");
        b.editPassword2.setText("pw12");
        b.btnRegister.performClick();
        AppSetup.waitFor(() -> alert().equals("帐号注册成功"));
        ScanPayTest.confirm();
        assertEquals("完善资料", b.textTitle.getText().toString());
        assertEquals("提 交", b.btnRegister.getText().toString());

        b.btnRegister.performClick();
        assertEquals("请至少填写一项信息用于找回密码", alert());
        b.editNickName.setText("小艾");
        b.btnRegister.performClick();
        AppSetup.waitFor(() -> alert().equals("谢谢您的支持"));
        ScanPayTest.confirm();
        assertTrue(register.isFinishing());
        // account|password|phone|nickname of the stand-in's account file
        String accounts = AboutSuggestTest.read("accounts.txt");
        assertTrue(accounts, accounts.contains("ivy01|pw12|13800000001|小艾"));

        // the new account logs in; the launcher's VIP button then leads a non-member to the VIP page
        login.editAccount.setText("ivy01");
        login.editPassword.setText("pw12");
        login.btnLogin.performClick();
        AppSetup.waitFor(login::isFinishing);
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("会员中心", main.btnVip.getText().toString());
        main.btnVip.performClick();
        VipActivity vip = LauncherTest.follow(main, VipActivity.class);
        assertEquals("您当前的会员等级：普通会员", vip.textLevel.getText().toString());
    }
}
