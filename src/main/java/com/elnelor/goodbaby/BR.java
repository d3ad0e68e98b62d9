/*
 * Holds one constant, _all, equal to zero.
 */
package com.elnelor.goodbaby;

public class BR {
	public static final int _all = 0;
}
