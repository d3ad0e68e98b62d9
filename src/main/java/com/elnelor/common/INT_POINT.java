/*
 * Holds one public int, zero until set.
 */
package com.elnelor.common;

/**
 * One int value of a UI_INFO entry.
 */
public class INT_POINT {
	public int value;
}
