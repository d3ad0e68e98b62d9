/*
 * Holds one item of a book, keyed by bookCode with page and index; checked and deleted start
 * false.
 */
package com.elnelor.struct;

public class BOOK_ITEM {
    public int pageNo;
    public String bookCode;
	public String itemName;
	public String itemType;
	public int itemIndex;
    public int quantity;
    public String note;
	public boolean checked;
    public int status;
    public int tag;
    public boolean deleted;
    public String iconPath;
}
