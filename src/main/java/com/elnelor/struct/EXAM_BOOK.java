/*
 * Carries only a bookCode string, which stays null until it is set.
 */
package com.elnelor.struct;

public class EXAM_BOOK {
	public String bookCode;
}
