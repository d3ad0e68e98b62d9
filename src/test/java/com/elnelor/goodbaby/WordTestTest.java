/*
 * Follows textbook tb01 from its screen through the word list and the test-ready screen into a 英译中
 * test and answers wrongly on purpose. It then checks that the word reaches the error book, both
 * in GlobalCache.localDatabase and in the word list's error view. The WordActivity opened first is
 * kept and driven again after the test screen, where the error book is cleared through a confirm
 * dialog.
 */
package com.elnelor.goodbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elnelor.data.GlobalCache;
import com.elnelor.struct.WORD_INFO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The word test of tb01, reached from the launcher's 课本 shelf through the word list and the test screen; the error book it fills, cleared. */
@RunWith(RobolectricTestRunner.class)
public class WordTestTest {
    @Test
    public void wrongAnswerPutsTheWordInTheErrorBookWhichClears() throws Exception {
        // the shelf downloads the book's word file from the content stand-in
        BookActivity book = BookScreenTest.openTextbook(MainScreenTest.launchOnStandIns());
        book.btnWord.performClick();
        WordActivity words = LauncherTest.follow(book, WordActivity.class);
        words.btnTest.performClick();
        TestReadyActivity ready = LauncherTest.follow(words, TestReadyActivity.class);
        // the title, group and book, and one button per test
        assertEquals("单词测试", ready.binding.textTitle.getText().toString());
        assertEquals("课本", ready.binding.textGroup.getText().toString());
        assertEquals("英语一年级上册", ready.binding.textBook.getText().toString());
        String[] tests = {"英译中", "中译英", "听音选词"};
        for (int i = 0; i < tests.length; i++) {
            // The test buttons carry the tags "0", "1" and "2" in the order of the names above.
            assertEquals(tests[i], ((Button) ready.binding.backLayout.findViewWithTag(String.valueOf(i))).getText().toString());
        }
        ready.binding.backLayout.findViewWithTag("0").performClick();
        TestActivity test = LauncherTest.follow(ready, TestActivity.class);

        // 英译中: the word asked, and an option that is not its meaning
        Map<String, String> meaning = new HashMap<>();
        meaning.put("hello", "你好");
        meaning.put("hi", "嗨");
        meaning.put("goodbye", "再见");
        // The question shows a prefix and the word separated by two spaces; the second part is the
        // word.
        String word = test.textQuestion.getText().toString().split("  ")[1];
        ListAdapter options = test.optionList.getAdapter();
        // Always picks a wrong option: if option 0 is the meaning, position 1 is clicked,
        // otherwise position 0. For example, with "hi" and option 0 "嗨", the click goes to 1.
        test.optionList.performItemClick(null, options.getItem(0).equals(meaning.get(word)) ? 1 : 0, 0);
        assertTrue(test.textHint.getText().toString().startsWith("回答错误"));

        List<WORD_INFO> errors = new ArrayList<>();
        // The same query is asked again at the end and must then count 0.
        assertEquals(1, GlobalCache.localDatabase.loadFiltered(false, true, errors));
        words.btnErrLib.performClick();
        assertEquals(1, words.wordCount);
        // The error row's phonetic field carries the asked English word.
        assertEquals(word, words.words.get(0).phonetic);

        // the row after the errors clears the error book, once confirmed
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) words.findViewById(R.id.wordList)).performItemClick(null, 1, 1);
        assertEquals("确定要清空错误库吗？", MainScreenTest.alert());
        MainScreenTest.confirm();
        assertEquals(0, words.wordCount);
        assertEquals(0, GlobalCache.localDatabase.loadFiltered(false, true, errors));
    }
}
