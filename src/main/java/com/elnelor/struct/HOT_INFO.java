package com.elnelor.struct;

/**
 * Rectangle given as float x, y, width and height, with type and text fields.
 */
public class HOT_INFO {
    public int sortOrder;
    public float x;
    public float y;
    public float width;
    public float height;
    public int hotType;
    public String hotTitle;
	public String content;
	public String text;
}
