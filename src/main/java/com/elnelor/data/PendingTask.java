/*
 * Field-only record read once by the client loop; a null handler drops the reply.
 */
package com.elnelor.data;

import android.os.Handler;

/**
 * A request waiting in the sync client's queue; the reply goes to handler with messageId.
 */
public class PendingTask {
	String command;
	String params;
	int messageId;
	Handler handler;
}
