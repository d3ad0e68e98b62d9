/*
 * Holds two public strings, both null until set.
 */
package com.elnelor.common;

/**
 * Key and value pair of one info row.
 */
public class KEY_VALUE {
	public String key;
	public String value;
}
