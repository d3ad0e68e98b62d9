package com.elnelor.struct;

/**
 * Range from startPos on startPage to endPos on endPage; nothing here enforces start before end.
 */
public class REPEAT_MARK {
    public String markId;
	public int startPage;
    public int startPos;
    public int endPos;
    public int endPage;
}
