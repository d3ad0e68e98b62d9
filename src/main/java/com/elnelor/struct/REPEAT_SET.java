package com.elnelor.struct;

/**
 * Range from startPos on startPage to endPos on endPage, with a status; nothing here checks them.
 */
public class REPEAT_SET {
    public int startPage;
    public int startPos;
    public int endPos;
    public int status;
    public int endPage;
}
