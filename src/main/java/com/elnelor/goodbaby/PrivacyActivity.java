/*
 * Shows the privacy policy page whose address is the app value PrivacyUrl, and records consent.
 * The agree button writes 1 to the Privacy key of the System section of settings and closes the
 * screen. Back closes without writing, so the flag stays as it was.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;

/** 隐私政策: the PrivacyUrl page; agreeing sets System/Privacy, so MainActivity does not show it again. */
public class PrivacyActivity extends fsActivity {

    LocalDatabase localDb;

    Button btnBack;
    Button btnAgree;
    WebView webPrivacy;

    View.OnClickListener agreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The flag is written before finish, so it is stored by the time this screen
                // closes.
                localDb.settings.writeInt("System", "Privacy", 1);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        btnBack = findViewById(R.id.btnBack);
        btnAgree = findViewById(R.id.btnAgree);
        webPrivacy = findViewById(R.id.webPrivacy);

        btnBack.setOnClickListener(backClickListener);
        btnAgree.setOnClickListener(agreeClickListener);

        localDb = GlobalCache.localDatabase;

        webPrivacy.loadUrl(localDb.getAppValue("PrivacyUrl"));
    }
}
