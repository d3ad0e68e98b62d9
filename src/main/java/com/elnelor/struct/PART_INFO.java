package com.elnelor.struct;

/**
 * Part record; partOrder is a plain int and stays zero until set.
 */
public class PART_INFO {
    public String partId;
	public String partTitle;
	public String partName;
	public int partOrder;
	public String code;
	public String title;
	public int startPage;
}
