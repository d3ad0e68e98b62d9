package com.elnelor.struct;

/**
 * One settings row: a key, its display text and its sort position.
 */
public class SETUI_INFO {
    public String partName;
	public String text;
	public String settingKey;
	public int sortOrder;
}
