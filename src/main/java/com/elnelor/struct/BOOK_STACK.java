/*
 * Holds a named stack within a book, tied to it by bookCode and pageNo.
 */
package com.elnelor.struct;

public class BOOK_STACK {
    public String bookCode;
	public String stackName;
	public int pageNo;
    public String itemName;
	public int capacity;
    public String note;
}
