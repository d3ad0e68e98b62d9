/*
 * Holds one question with its text, answer, score and display settings such as fontSize.
 */
package com.elnelor.struct;

import java.util.ArrayList;
import java.util.List;

public class EXAM_QUEST_INFO {
    /**
     * Starts as an empty list, so options can be added without a null check.
     */
    public List<String> options = new ArrayList<>();
    public String questionId;
	public String questionType;
	public String questionText;
	public int sortOrder;
    public String answer;
	public int score;
    public boolean required;
    public int chapterId;
    public String content;
	public int difficulty;
    public int wordCount;
    public int fontSize;
}
