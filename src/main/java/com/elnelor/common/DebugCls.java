/*
 * Holds a reference to the object it was made for, nothing more.
 */
package com.elnelor.common;

/**
 * Debug helper handed around through GlobalCache; it keeps the owner it was made for.
 */
public class DebugCls {
	Object owner;

	public DebugCls(Object owner) {
		this.owner=owner;
	}
}
