package com.elnelor.struct;

/**
 * Range from startPos to endPos with a repeat count; nothing here enforces start before end.
 */
public class REPEAT_MARK {
    public String markId;
	public int markOrder;
    public int startPos;
    public int endPos;
    public int repeatCount;
}
