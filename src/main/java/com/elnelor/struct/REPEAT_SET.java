package com.elnelor.struct;

/**
 * Range from startPos to endPos with status and repeat count; nothing here checks them.
 */
public class REPEAT_SET {
    public int setOrder;
    public int startPos;
    public int endPos;
    public int status;
    public int repeatCount;
}
