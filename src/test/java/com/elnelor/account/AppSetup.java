/*
 * Prepares a data folder and database the way the app's startup does, for tests of the data layer
 * that run without an activity, and collects the replies to sync-client requests. database must
 * run before reopen, because reopen reads GlobalCache.keyData. handler and reply pair up through
 * the static replies map.
 */
package com.elnelor.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnelor.common.anUtils;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What MainActivity's onCreate sets up, for tests of the data layer: the shipped configs in the app
 * folder, KeyData and LocalDatabase; and the replies of the sync stand-in to a test's requests.
 */
public class AppSetup {
	static final String[] CONFIGS = {"main_book.txt", "main_setui.txt", "mainconfig.txt", "debugconfig.txt", "bookconfig.txt", "textconfig.txt"};
	/** Replies to requests made through handler(), by code. */
	static Map<Integer, String> replies = new HashMap<>();

	/** The database as MainActivity leaves it, in the folder dir (ends with "/"). */
	public static LocalDatabase database(String dir) {
		Application app = RuntimeEnvironment.getApplication();
		anUtils.baseDir = dir;
		anUtils.setResources(app.getResources(), app.getPackageName(), dir);
		for (String name : CONFIGS) {
			anUtils.rawToFile(name, true);
		}
		// A fixed device id, so every database opened over dir gets the same keys.
		GlobalCache.keyData = new KeyData(dir, "device01");
		return reopen(dir);
	}

	/** The database over dir as the next start of the app opens it. */
	public static LocalDatabase reopen(String dir) {
		KeyData k = GlobalCache.keyData;
		// A new object that reads only what is on disk, so a test sees what survives a restart.
		LocalDatabase db = new LocalDatabase();
		db.initDatabase(dir, k.userKey, k.userName, k.userName, "aid,35", "Phone-Test", GlobalCache.appId, null);
		return db;
	}

	/** Runs the main looper until done holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier done) throws Exception {
		// 300 passes of about 50 ms give the 15 s. Each pass runs what is queued on the main
		// looper, which is where handler replies are delivered.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checks the condition once more, so a timeout fails as an assertion.
		assertTrue(done.getAsBoolean());
	}

	/** A handler for a request made by a test; reply(code) then gives the reply text. */
	public static Handler handler() {
		// Clearing here stops a reply left from an earlier request from satisfying reply().
		replies.clear();
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A later message with the same code replaces the earlier reply.
				replies.put(msg.what, (String) msg.obj);
			}
		};
	}

	public static String reply(int code) throws Exception {
		waitFor(() -> replies.containsKey(code));
		return replies.get(code);
	}

	/** An account of the stand-in, registered as RegisterActivity does. */
	public static void register(String account, String password, String recommend) throws Exception {
		GlobalCache.syncClient.register(account, password, "", "13800000000", "", "", "", recommend, handler());
		assertTrue(reply(230).startsWith("success"));
	}
}
