/*
 * Signs a user in. The login button checks the trimmed account and password and sends them through
 * syncClient with a progress dialog shown; the reply arrives on resultHandler as a message whose
 * what is CODE_232. handleLoginResult then either saves the parsed account locally and closes, or
 * shows the server's message. account and password live in fields because the reply parser needs
 * them alongside the reply's own fields.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnelor.account.AccountDialog;
import com.elnelor.common.StrCls;
import com.elnelor.data.BaseClient;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.struct.ACCOUNT_USER;

/** 会员登录: account and password, signed in through the sync server (reply 232). */
public class LoginActivity extends fsActivity {

    LocalDatabase localDatabase;
    SyncClient syncClient;

    Button btnBack;
    Button btnLogin;
    Button btnRegister;
    EditText editAccount;
    EditText editPassword;

    /**
     * Set on each login click and read when the reply arrives, where AccountDialog.parseAccount
     * combines them with the reply fields.
     */
    String account;
    String password;

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                account = editAccount.getText().toString().trim();
                password = editPassword.getText().toString().trim();

                // An account or password that is empty after trimming is rejected before any
                // request is sent.
                if (account.length() == 0) {
                    showMessage("请输入帐号");
                    return;
                }
                if (password.length() == 0) {
                    showMessage("请输入密码");
                    return;
                }

                syncClient.registerSync(account, password, resultHandler);
                showProgress("正在登录...", 30);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The register screen is opened on top; this screen stays underneath.
                openActivity(RegisterActivity.class, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btnBack = findViewById(R.id.btnBack);
        btnLogin = findViewById(R.id.btnLogin);
        btnRegister = findViewById(R.id.btnRegister);
        editAccount = findViewById(R.id.editAccount);
        editPassword = findViewById(R.id.editPassword);

        btnBack.setOnClickListener(backClickListener);
        btnLogin.setOnClickListener(loginClickListener);
        btnRegister.setOnClickListener(registerClickListener);

        syncClient = GlobalCache.syncClient;
        localDatabase = GlobalCache.localDatabase;
    }

    // Reply 232: the fields AccountDialog reads, or fail|message.
    void handleLoginResult(String result) {
        // The progress dialog is hidden first, on every path, including an empty reply.
        hideProgress();
        if (StrCls.isEmpty(result)) {
            showMessage("连接服务器失败");
            return;
        }

        // The first field is the status and the second the failure message; e.g. "fail|text" shows
        // text, while "fail|" falls back to the generic failure message.
        String[] codes = StrCls.splitWithLimit(result, "|", 30);
        if (codes[0].equals("success")) {
            ACCOUNT_USER newAccount = AccountDialog.parseAccount(codes, account, password);
            // The current account is set from the parsed password before the account is saved
            // locally and the screen closes.
            syncClient.setCurrentAccount(newAccount.password);
            localDatabase.saveAccount(newAccount);

            showToast("登录成功");
            finish();
        } else if (StrCls.isEmpty(codes[1])) {
            showMessage("帐号登录失败");
        } else {
            showMessage(codes[1]);
        }
    }

    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages with any other code are ignored.
                if (msg.what == BaseClient.CODE_232) {
                    handleLoginResult((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
