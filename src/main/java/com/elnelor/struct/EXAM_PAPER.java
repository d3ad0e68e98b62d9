/*
 * Holds a paper's id, name, subject, integer score and published flag.
 */
package com.elnelor.struct;

public class EXAM_PAPER {
    public String paperId;
	public String paperName;
	public String subject;
	public int score;
    public boolean published;
}
