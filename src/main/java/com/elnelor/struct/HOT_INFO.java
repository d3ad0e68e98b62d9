package com.elnelor.struct;

/**
 * Rectangle given as float x, y, width and height, with clip indexes and text fields.
 */
public class HOT_INFO {
    public int playClip;
    public float x;
    public float y;
    public float width;
    public float height;
    public int tapClip;
    public String hotTitle;
	public String content;
	public String text;
}
