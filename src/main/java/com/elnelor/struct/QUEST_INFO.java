/*
 * Holds one question with its options, answer, score, chapter and sort order.
 */
package com.elnelor.struct;

import java.util.ArrayList;
import java.util.List;

public class QUEST_INFO {
    /**
     * Created empty, so a question with no options reads as size zero rather than null.
     */
    public List<String> options = new ArrayList<>();
    public String questionId;
	public String questionType;
	public int chapterId;
    public int sortOrder;
    public String answer;
	public String content;
	public int score;
    public boolean required;
    public int difficulty;
    public int wordCount;
}
