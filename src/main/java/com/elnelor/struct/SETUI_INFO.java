package com.elnelor.struct;

/**
 * One settings row: a key, its display text, its options and its default value.
 */
public class SETUI_INFO {
    public String key;
	public String text;
	public String options;
	public int defaultValue;
}
