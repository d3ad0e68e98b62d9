/*
 * Holds one book's identifying and publishing details as public fields, unset until assigned.
 */
package com.elnelor.struct;

public class BOOK_INFO {
    public String bookName;
	public String bookCode;
	public String bookTitle;
	public String author;
	public String publisher;
	public String isbn;
	public int tag;
	public String coverPath;
}
