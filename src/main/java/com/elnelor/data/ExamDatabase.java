package com.elnelor.data;

/**
 * The exam book that the exercise screen works on.
 */
public class ExamDatabase {
	// folder of the selected exam book's files
	public String bookDir="";

	public void selectBook(String dir) {
		bookDir=dir;
	}
}
