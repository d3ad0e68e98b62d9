/*
 * Holds one paper record tied to a book by bookCode, with its exam time as text.
 */
package com.elnelor.struct;

public class EXAMHIS_PAPER {
    public String paperId;
	public String bookCode;
	public String paperName;
	public String examTime;
	public String note;
}
