/*
 * Holds one exam entry linking an exam to a lesson and a question; its times are strings.
 */
package com.elnelor.struct;

public class EXAM_INFO {
    public String examId;
	public String examName;
	public String lessonId;
	public String startTime;
	public String examDate;
	public String questionId;
	public String questionType;
	public String examNote;
}
