package com.elnelor.data;

/** SKELETON: filled by issue 4. */
public class KeyData {
	public KeyData(String dir, String deviceId) {
	}
}
