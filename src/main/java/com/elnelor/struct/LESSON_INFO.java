/*
 * Holds one lesson's metadata together with its list of parts.
 */
package com.elnelor.struct;

import java.util.ArrayList;
import java.util.List;

public class LESSON_INFO {
    public String lessonId;
	/**
	 * Starts empty rather than null, so a lesson with no parts iterates as zero parts.
	 */
	public List<PART_INFO> partList = new ArrayList<>();
    public boolean hasWords;
    public int lessonOrder;
    public String lessonName;
	public String lessonNote;
	public int duration;
    public boolean published;
    public String iconName;
}
