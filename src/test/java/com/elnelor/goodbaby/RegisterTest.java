package com.elnelor.goodbaby;

import static com.elnelor.goodbaby.MainScreenTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        MainActivity main = MainScreenTest.launchOnStandIns();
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
        // A three-character password is refused at once, with no request made, while the
        // four-character one below is accepted.
        assertEquals("密码最少4个字符", alert());

        b.editPassword.setText("pw12");
        b.editPassword2.setText("pw12");
        b.btnRegister.performClick();
        AppSetup.waitFor(() -> alert().equals("帐号注册成功"));
        MainScreenTest.confirm();
        assertEquals("完善资料", b.textTitle.getText().toString());
        assertEquals("提 交", b.btnRegister.getText().toString());

        // A profile with every field empty is refused, and one filled field, the nickname here, is
        // enough.
        b.btnRegister.performClick();
        assertEquals("请至少填写一项信息用于找回密码", alert());
        b.editNickName.setText("小艾");
        b.btnRegister.performClick();
        AppSetup.waitFor(() -> alert().equals("谢谢您的支持"));
        MainScreenTest.confirm();
        assertTrue(register.isFinishing());
        // account|password|phone|nickname of the stand-in's account file
        String accounts = StandIns.syncFile("accounts.txt");
        assertTrue(accounts, accounts.contains("ivy01|pw12|13800000001|小艾"));
    }
}
