/*
 * Shows the user's current member level and, for levels 1 to 3, a line with the level's name, its
 * scan-purchase discount text and its commission rate, followed by a hint taken from config.
 * Everything is read from the local database once in onCreate; nothing updates while the screen is
 * open.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnelor.account.LevelDialog;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;

/** 会员等级: what each member level gives, for a logged-in user who is not a member yet. */
public class VipActivity extends fsActivity {

    LocalDatabase localDatabase;

    Button btnBack;
    TextView textLevel;
    TextView textLevels;
    TextView textHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);

        btnBack = findViewById(R.id.btnBack);
        textLevel = findViewById(R.id.textLevel);
        textLevels = findViewById(R.id.textLevels);
        textHint = findViewById(R.id.textHint);

        btnBack.setOnClickListener(backClickListener);

        localDatabase = GlobalCache.localDatabase;

        textLevel.setText(String.format("您当前的会员等级：%s", localDatabase.getLevelName(localDatabase.userInfo.level)));

        // Levels run 1..3, as in the account pages.
        String levels = "";
        for (int level = 1; level <= 3; level++) {
            // %d%% prints the rate followed by a literal percent sign; e.g. rate 10 prints "10%".
            // Every line ends in a newline, which the trim below removes from the last one.
            levels += String.format("%s：扫码购买%s，推荐佣金%d%%\n", localDatabase.getLevelName(level), localDatabase.getDiscountText(level, ""), localDatabase.getCommissionRate(level));
        }
        textLevels.setText(levels.trim());

        textHint.setText(localDatabase.getConfigText("Level_Android", LevelDialog.LEVEL_TEXT));
    }
}
