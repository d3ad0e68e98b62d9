/*
 * Plain public holder for one info row's key, value and hint, all null until set.
 */
package com.elnelor.common;

/**
 * Key and value pair of one info row, with a hint.
 */
public class KEY_VALUE_INFO {
	public String key;
	public String value;
	public String hint;
}
