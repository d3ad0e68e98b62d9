/*
 * Loads an exam book's papers and questions from one sectioned text file through
 * LocalDatabase.items. selectBook must set the folder first, since both loaders build the path as
 * bookDir+code+"_exam.txt". Each loader clears its list before filling it and returns the count.
 */
package com.elnelor.data;

import com.elnelor.common.StrCls;
import com.elnelor.struct.EXAM_PAPER;
import com.elnelor.struct.EXAM_QUEST_INFO;

import java.util.List;

/**
 * The exam book that the exercise screen works on: "<code>_exam.txt" in the selected folder,
 * [Papers] lines paper id|name|subject|full score, [<paper id>] lines
 * id|type (choice or fill)|question|options (comma list)|answer|score.
 */
public class ExamDatabase {
	// folder of the selected exam book's files
	public String bookDir="";

	public void selectBook(String dir) {
		bookDir=dir;
	}

	/** The book's papers; which of them are locked (published) is the screen's to set. */
	public int loadPapers(String code,List<EXAM_PAPER> list) {
		list.clear();
		for (String[] f : LocalDatabase.items(bookDir+code+"_exam.txt","Papers")) {
			EXAM_PAPER paper=new EXAM_PAPER();
			paper.paperId=f[0];
			paper.paperName=f[1];
			paper.subject=f[2];
			// A missing or non-numeric score reads as 0.
			paper.score=StrCls.toInt(f[3]);
			list.add(paper);
		}
		return list.size();
	}

	/** The questions of a paper, in the file's order. */
	public int loadQuestions(String code,String paperId,List<EXAM_QUEST_INFO> list) {
		list.clear();
		for (String[] f : LocalDatabase.items(bookDir+code+"_exam.txt",paperId)) {
			EXAM_QUEST_INFO quest=new EXAM_QUEST_INFO();
			quest.questionId=f[0];
			quest.questionType=f[1];
			quest.questionText=f[2];
			// An empty options field leaves options untouched, since splitting "" would add one
			// empty option.
			if (!f[3].isEmpty()) StrCls.splitToList(f[3],",",quest.options);
			quest.answer=f[4];
			quest.score=StrCls.toInt(f[5]);
			quest.sortOrder=list.size();
			list.add(quest);
		}
		return list.size();
	}
}
