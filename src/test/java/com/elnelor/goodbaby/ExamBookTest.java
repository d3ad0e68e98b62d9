/*
 * Walks the exam screen from the launcher's second book. The test follows the started intent into
 * ExamBookActivity, opens the first paper, answers it through the option list and the typed answer
 * field, and checks the score line. It then goes back and checks that the second paper is refused
 * with an alert while the paper list stays on screen. choose picks an option by the exact text of
 * its adapter item.
 */
package com.elnelor.goodbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sample exam book ma01, opened from the launcher's shelf. */
@RunWith(RobolectricTestRunner.class)
public class ExamBookTest {
    /**
     * Clicks the first row whose adapter item equals option. If no row matches, nothing is clicked
     * and the test carries on, so a mistyped option only shows up later as a wrong score.
     */
    void choose(ExamBookActivity exam, String option) {
        ListAdapter options = exam.optionList.getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItem(i).equals(option)) {
                exam.optionList.performItemClick(null, i, 0);
                return;
            }
        }
    }

    @Test
    public void paperIsScoredAndALockedPaperRefused() throws Exception {
        MainActivity main = MainScreenTest.launch();
        main.btnBook2.performClick();
        ExamBookActivity exam = LauncherTest.follow(main, ExamBookActivity.class);
        assertEquals("数学练习一", exam.textTitle.getText().toString());

        // Row 0 of the paper list is the first paper; opening it replaces the list with its first
        // question.
        exam.paperList.performItemClick(null, 0, 0);
        assertTrue(exam.textQuestion.getText().toString().contains("1+2=?"));
        choose(exam, "3");
        choose(exam, "3");
        // The typed answer only counts once btnSubmit is clicked; the choice after it goes to the
        // next question.
        exam.editAnswer.setText("6");
        exam.btnSubmit.performClick();
        choose(exam, "9");
        assertTrue(exam.textQuestion.getText().toString().contains("得分：75 / 100"));

        // the second paper is locked for a non-member
        exam.btnBack.performClick();
        // btnBack has returned to the paper list, so row 1 is the second paper again; the list
        // still being VISIBLE shows that the refusal opened nothing.
        exam.paperList.performItemClick(null, 1, 0);
        assertEquals("该试卷需要付费购买才能使用。", MainScreenTest.alert());
        assertEquals(View.VISIBLE, exam.paperList.getVisibility());
    }
}
