/*
 * Lists the current book's exam papers, locks those past the free count unless the book is paid,
 * then walks the chosen paper's questions one at a time while adding up a score. onCreate fills
 * papers and the list rows in the same loop, so a clicked row's position indexes papers directly.
 * Choosing a paper loads its questions and resets questionIndex and score. Every answer, from an
 * option tap or the submit button, goes through answer, which scores it, advances the index and
 * redraws. showPapers and showQuestion only switch which views are visible, and back reads the
 * paper list's visibility to tell list mode from paper mode.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.ExamDatabase;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.struct.EXAM_PAPER;
import com.elnelor.struct.EXAM_QUEST_INFO;

import java.util.ArrayList;
import java.util.List;

/** 练习题: the papers of the current book; a paper's questions are answered one by one and scored. */
public class ExamBookActivity extends fsActivity {

    LocalDatabase localDb;
    ExamDatabase examDb;

    Button btnBack;
    Button btnSubmit;
    TextView textTitle;
    TextView textQuestion;
    EditText editAnswer;
    ListView paperList;
    ListView optionList;

    /**
     * Filled once in onCreate; row i of paperList is papers.get(i) because rows are added in the
     * same loop.
     */
    List<EXAM_PAPER> papers = new ArrayList<EXAM_PAPER>();
    /**
     * Reloaded each time a paper is opened; questionIndex points into it and equals its size once
     * the paper is finished.
     */
    List<EXAM_QUEST_INFO> questions = new ArrayList<EXAM_QUEST_INFO>();
    /**
     * Its name and full score head the result line shown after the last question.
     */
    EXAM_PAPER currentPaper;
    /**
     * Both are reset to 0 whenever a paper is opened, so reopening a paper starts it over.
     */
    int questionIndex, score;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_book);

        btnBack = findViewById(R.id.btnBack);
        btnSubmit = findViewById(R.id.btnSubmit);
        textTitle = findViewById(R.id.textTitle);
        textQuestion = findViewById(R.id.textQuestion);
        editAnswer = findViewById(R.id.editAnswer);
        paperList = findViewById(R.id.paperList);
        optionList = findViewById(R.id.optionList);

        btnBack.setOnClickListener(backClickListener);
        btnSubmit.setOnClickListener(submitClickListener);
        paperList.setOnItemClickListener(paperClickListener);
        optionList.setOnItemClickListener(optionClickListener);

        localDb = GlobalCache.localDatabase;
        examDb = GlobalCache.examDb;

        String code = localDb.getBookCode();
        // The book's exam file is handled before examDb selects the data directory; keep this
        // order.
        anUtils.rawToFile(code + "_exam.txt");
        examDb.selectBook(LocalDatabase.dataDir);
        textTitle.setText(localDb.getBookName());

        // As the lesson screen locks lessons: unless the book is paid (or the user a member), the
        // papers from the LessonStatus index on (1 when not set) are locked.
        boolean isMember = localDb.isPaid(code);
        // With no status stored the index falls back to 1, so only paper 0 is open; e.g. three
        // papers, not paid, freeCount 1 gives papers 1 and 2 locked.
        int freeCount = StrCls.parseIndex(localDb.getConfigString(code, LocalDatabase.KEY_LESSON_STATUS), 1);
        List<String> rows = new ArrayList<String>();
        int count = examDb.loadPapers(code, papers);
        for (int i = 0; i < count; i++) {
            EXAM_PAPER paper = papers.get(i);
            // Here published means locked: it is true only when the book is not paid and the
            // paper's index is at or past freeCount.
            paper.published = !isMember && i >= freeCount;
            rows.add(String.format("%s  %s  %d分%s", paper.paperName, paper.subject, paper.score, paper.published ? "  （未解锁）" : ""));
        }
        paperList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        // The screen always starts in list mode.
        showPapers();
    }

    void showPapers() {
        paperList.setVisibility(View.VISIBLE);
        textQuestion.setVisibility(View.GONE);
        optionList.setVisibility(View.GONE);
        editAnswer.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.GONE);
    }

    void showQuestion() {
        // Past the last question, or at once when the paper has no questions, the result replaces
        // the question text and all answer controls are hidden.
        if (questionIndex >= questions.size()) {
            textQuestion.setText(String.format("%s\n得分：%d / %d", currentPaper.paperName, score, currentPaper.score));
            optionList.setVisibility(View.GONE);
            editAnswer.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);
            return;
        }
        EXAM_QUEST_INFO quest = questions.get(questionIndex);
        textQuestion.setText(String.format("%d/%d  %s", questionIndex + 1, questions.size(), quest.questionText));
        // choice questions are answered from the options, fill questions by typing
        boolean choice = quest.questionType.equals("choice");
        // The adapter is set even for typed questions, so options must exist on every question.
        optionList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, quest.options));
        optionList.setVisibility(choice ? View.VISIBLE : View.GONE);
        editAnswer.setVisibility(choice ? View.GONE : View.VISIBLE);
        // Submit is shown only for typed answers, because an option tap answers at once.
        btnSubmit.setVisibility(choice ? View.GONE : View.VISIBLE);
    }

    void answer(String text) {
        EXAM_QUEST_INFO quest = questions.get(questionIndex);
        // The text is trimmed but must otherwise match exactly; e.g. " B " matches "B", but "b"
        // does not.
        if (text.trim().equals(quest.answer)) {
            score += quest.score;
        }
        // The index advances whether the answer was right or wrong, so each question gets one try.
        questionIndex++;
        showQuestion();
    }

    AdapterView.OnItemClickListener paperClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EXAM_PAPER paper = papers.get(position);
                // A locked paper stops here before any question is loaded, so the current paper's
                // state is left as it was.
                if (paper.published) {
                    showMessage("该试卷需要付费购买才能使用。");
                    return;
                }
                currentPaper = paper;
                examDb.loadQuestions(localDb.getBookCode(), paper.paperId, questions);
                questionIndex = 0;
                score = 0;
                paperList.setVisibility(View.GONE);
                textQuestion.setVisibility(View.VISIBLE);
                showQuestion();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The tapped option's text is the answer, so a choice question's answer must equal
                // one option's text to score.
                answer(questions.get(questionIndex).options.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String text = editAnswer.getText().toString();
                // The field is cleared before answering, so the next typed question starts empty.
                editAnswer.setText("");
                answer(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // In a paper, back returns to the paper list.
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A visible paper list means list mode, and back leaves the screen; inside a paper
                // or on its result, back returns to the list without clearing the question state.
                if (paperList.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    showPapers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
