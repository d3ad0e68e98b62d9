/*
 * Plain holder: package-private fields, no methods, Java defaults of zero and null.
 */
package com.elnelor.data;

/**
 * State of one message channel (system or user) of the sync client.
 */
public class MessageState {
	int lastId;
	int lastCheck;
	int count;
	String content;
	String detail;
}
