/*
 * Static objects and flags that screens read and write directly, with no locking. localDatabase,
 * syncClient, keyData and debug stay null until assigned, while examDb exists from class load.
 */
package com.elnelor.data;

import com.elnelor.common.DebugCls;

/**
 * Objects shared by every screen. MainActivity fills them at startup.
 */
public class GlobalCache {
	public static LocalDatabase localDatabase;
	public static SyncClient syncClient;
	public static KeyData keyData;
	public static ExamDatabase examDb=new ExamDatabase();
	public static DebugCls debug;

	// Header field of every server request.
	public static String appId="goodbaby";
	public static String clientInfo="";
	// Account that verifyOrder falls back to when the user has none.
	public static String defaultAccount="";
	public static String orderId="";
	public static boolean helpEnabled=true;
	public static boolean playDisabled=false;
	public static int maxCards=100;

	public static String getAppVersion() {
		return "2.0";
	}
}
