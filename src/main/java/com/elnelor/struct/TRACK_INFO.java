/*
 * Holds one track entry for a page, with its path, note and downloaded, required and published
 * flags.
 */
package com.elnelor.struct;

public class TRACK_INFO {
    public int pageNo;
    public int tag;
    public String title;
	public String itemName;
	public String extraFile;
	public boolean downloaded;
    public String trackPath;
	public boolean required;
    public String trackNote;
	public boolean published;
}
