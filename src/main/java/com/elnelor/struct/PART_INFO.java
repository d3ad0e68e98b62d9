package com.elnelor.struct;

/**
 * Part record; startPage is a plain int and stays zero until set.
 */
public class PART_INFO {
    public String partId;
	public String partTitle;
	public String partName;
	public int startPage;
}
