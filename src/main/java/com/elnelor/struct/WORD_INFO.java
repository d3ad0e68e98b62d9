package com.elnelor.struct;

/**
 * Word entry; markFlag and errorFlag are ints here, not booleans.
 */
public class WORD_INFO {
    public String wordText;
	public String phonetic;
	public String meaning;
	public String content;
	public String example;
	public String audioPath;
	public String translation;
	public int forwardClip;
    public int reverseClip;
    public int sortOrder;
    public int errorFlag;
    public int markFlag;
}
