package com.elnelor.data;

/** SKELETON: filled by issues 4 and 5. */
public class LocalDatabase extends BaseDB {
	public LocalDatabase() {
	}
}
