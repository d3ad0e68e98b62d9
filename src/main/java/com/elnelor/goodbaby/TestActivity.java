/*
 * Runs a multiple-choice word test. onCreate picks the words (the current unit's, or the
 * error-flagged ones), drops spacer rows, shuffles them, and builds one QUEST_INFO per word with
 * its answer and up to three distinct distractors from the whole "Word" list. showQuest shows the
 * question at questIndex; in the listening test playWord plays just that word's clip, which the
 * 100 ms ticker ends by polling the player. Each option tap counts a right answer or flags the
 * word as an error, then advances. words and quests share indexes, so playWord reads the word of
 * the current quest.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.common.StrCls;
import com.elnelor.common.anAudio;
import com.elnelor.common.anUtils;
import com.elnelor.common.fsTimer;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.QUEST_INFO;
import com.elnelor.struct.WORD_INFO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 单词测试: the unit's words (the error book's for the error test) in random order, each asked
 * with up to four options as the chosen test button says: 0 word to Chinese, 1 Chinese to word,
 * else the word's sound to word. A wrong answer puts the word in the error book.
 */
public class TestActivity extends fsActivity {

    LocalDatabase localDatabase;
    anAudio audioPlayer;
    /**
     * Polls the player every 100 ms so a clip stops at its stopPosition; it is stopped in
     * onDestroy.
     */
    fsTimer ticker;

    Button btnBack;
    TextView textTitle;
    TextView textQuestion;
    TextView textHint;
    ListView optionList;

    List<WORD_INFO> words = new ArrayList<WORD_INFO>();
    List<QUEST_INFO> quests = new ArrayList<QUEST_INFO>();
    /**
     * questIndex indexes quests and words alike; rightCount feeds the final percentage.
     */
    int questIndex, rightCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        btnBack = findViewById(R.id.btnBack);
        textTitle = findViewById(R.id.textTitle);
        textQuestion = findViewById(R.id.textQuestion);
        textHint = findViewById(R.id.textHint);
        optionList = findViewById(R.id.optionList);

        btnBack.setOnClickListener(backClickListener);
        textQuestion.setOnClickListener(playClickListener);
        optionList.setOnItemClickListener(optionClickListener);

        localDatabase = GlobalCache.localDatabase;
        audioPlayer = new anAudio(this, null);
        // the clip of a word ends where its timing says; anAudio stops it when polled
        ticker = new fsTimer(100, true, tickListener);

        int test = localDatabase.selectedTest;
        // The title is the selected test's label, taken by index from the pipe-separated buttons
        // config.
        textTitle.setText(StrCls.split(localDatabase.config.buttons, "|", 10)[test]);

        // The word list's test is of its unit; the lesson screen's error test is of the error book.
        boolean errorTest = localDatabase.testType == LocalDatabase.TEST_TYPE_ERR && localDatabase.pendingAction != LocalDatabase.ACTION_TEST;
        // The pending action is cleared right after it is read, so it affects only this one test.
        localDatabase.pendingAction = 0;
        List<WORD_INFO> pool = new ArrayList<WORD_INFO>();
        // The distractor pool is always the "Word" list, whichever words are being tested.
        localDatabase.loadWords("Word", pool);
        if (errorTest) {
            localDatabase.loadFiltered(false, true, words);
        } else {
            localDatabase.loadWords(localDatabase.currentUnit, words);
        }
        // Spacers are removed before the shuffle and before the quests are built, which keeps
        // words and quests aligned index for index.
        removeSpacers(words);
        removeSpacers(pool);
        // Only words is shuffled; quests are then built from it in order, so the alignment holds.
        Collections.shuffle(words);

        for (WORD_INFO word : words) {
            QUEST_INFO quest = new QUEST_INFO();
            // the error flag's key, as the word list keys its flags
            quest.questionId = localDatabase.isChineseCourse() ? word.translation : word.phonetic;
            quest.sortOrder = word.sortOrder;
            // Test 0 shows the phonetic and asks for the translation; test 1 shows the translation
            // and asks for the phonetic; any other test shows a listening prompt and asks for the
            // phonetic.
            quest.content = test == 0 ? word.phonetic : test == 1 ? word.translation : "请听发音，选出听到的单词（点此重听）";
            quest.answer = test == 0 ? word.translation : word.phonetic;
            // The answer goes in first, so it is always among the options however small the pool
            // is.
            quest.options.add(quest.answer);
            Collections.shuffle(pool);
            for (WORD_INFO other : pool) {
                String option = test == 0 ? other.translation : other.phonetic;
                // Options stop at four and repeats are skipped; e.g. answer "cat" and pool texts
                // cat, cat, dog, pen, cup give cat, dog, pen, cup. A pool with fewer distinct
                // texts gives fewer options.
                if (quest.options.size() < 4 && !quest.options.contains(option)) {
                    quest.options.add(option);
                }
            }
            // The options are shuffled so the answer's position varies.
            Collections.shuffle(quest.options);
            quests.add(quest);
        }
        showQuest();
    }

    // spacer rows (no audio file) are no words
    static void removeSpacers(List<WORD_INFO> list) {
        // The loop walks backwards so removing an element does not skip the one after it.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (StrCls.isEmpty(list.get(i).content)) list.remove(i);
        }
    }

    void showQuest() {
        if (questIndex >= quests.size()) {
            // The score is an integer percentage; e.g. 7 right of 9 gives 700 / 9 = 77. The empty
            // case is handled first, so there is no division by zero.
            textQuestion.setText(quests.size() == 0 ? "没有可测试的单词" : String.format("测试结束，得分：%d", rightCount * 100 / quests.size()));
            optionList.setVisibility(View.GONE);
            return;
        }
        QUEST_INFO quest = quests.get(questIndex);
        textQuestion.setText(String.format("%d/%d  %s", questIndex + 1, quests.size(), quest.content));
        optionList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, quest.options));
        playWord();
    }

    void playWord() {
        // Sound plays only in the listening tests, and only while a question remains.
        if (localDatabase.selectedTest < 2 || questIndex >= quests.size()) {
            return;
        }
        WORD_INFO word = words.get(questIndex);
        FLOAT_POINT range = localDatabase.getFloatPoint(word.content, word.forwardClip);
        // The current clip is stopped before the new start and stop positions are set.
        audioPlayer.stop();
        // The range is in seconds and is scaled to milliseconds; e.g. x 1.25 and y 2.5 play from
        // 1250 to 2500 ms. With no range, both positions are 0.
        audioPlayer.seekPosition = range == null ? 0 : (int) (range.x * 1000);
        audioPlayer.stopPosition = range == null ? 0 : (int) (range.y * 1000);
        audioPlayer.playFileInDir(anUtils.baseDir, localDatabase.getAudioPath(word.content));
    }

    AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                QUEST_INFO quest = quests.get(questIndex);
                // Options are distinct, so only the answer's own text can match.
                if (quest.options.get(position).equals(quest.answer)) {
                    rightCount++;
                    textHint.setText("回答正确");
                } else {
                    // WordActivity's error book and the error test read this flag
                    localDatabase.updateFlag(quest.questionId, quest.sortOrder, "error", 1);
                    localDatabase.saveProgress();
                    textHint.setText("回答错误，正确答案：" + quest.answer);
                }
                // The test advances after every tap, right or wrong.
                questIndex++;
                showQuest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                playWord();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener tickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                audioPlayer.checkStopPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The timer and audio are stopped, so no tick reaches the player after the screen is gone.
        super.onDestroy();
        ticker.stop();
        audioPlayer.stop();
    }
}
