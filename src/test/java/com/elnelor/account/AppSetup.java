package com.elnelor.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.goodbaby.StandIns;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What MainActivity's onCreate sets up before any other screen runs, for tests that start a screen
 * on its own: the shipped configs in the app folder, KeyData, LocalDatabase and the GlobalCache
 * names, and a SyncClient thread pointed at the sync stand-in, which runs as a subprocess.
 */
public class AppSetup {
	static int port;
	static Thread syncThread;
	static final String[] CONFIGS = {"main_book.txt", "main_setui.txt", "mainconfig.txt", "debugconfig.txt", "bookconfig.txt", "textconfig.txt"};
	/** Replies to requests made through request(), by code. */
	static Map<Integer, String> replies = new HashMap<>();

	public static void startServer() throws Exception {
		StandIns.start();
		port = StandIns.syncPort;
	}

	/** The app as MainActivity leaves it, in the folder dir (ends with "/"). */
	public static LocalDatabase open(String dir) {
		Application app = RuntimeEnvironment.getApplication();
		anUtils.baseDir = dir;
		anUtils.setResources(app.getResources(), app.getPackageName(), dir);
		for (String name : CONFIGS) {
			anUtils.rawToFile(name, true);
		}
		KeyData keyData = new KeyData(dir, "device01");
		GlobalCache.keyData = keyData;
		LocalDatabase db = reopen(dir);
		GlobalCache.localDb = GlobalCache.localDatabase = GlobalCache.database = db;
		SyncClient client = new SyncClient(dir, keyData.userName, keyData.userKey, GlobalCache.appId, "aid,35", "Phone-Test", db, false);
		client.serverAddress = "127.0.0.1:" + port;
		GlobalCache.syncClient = db.syncClient = client;
		syncThread = new Thread(client);
		syncThread.setDaemon(true);
		syncThread.start();
		return db;
	}

	/** The database over dir as the next start of the app opens it. */
	public static LocalDatabase reopen(String dir) {
		KeyData k = GlobalCache.keyData;
		LocalDatabase db = new LocalDatabase();
		db.initDatabase(dir, k.userKey, k.userName, k.userName, "aid,35", "Phone-Test", GlobalCache.appId, null);
		return db;
	}

	public static void close() {
		syncThread.interrupt();
	}

	/** Runs the main looper until done holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A handler for a request made by a test; reply(code) then gives the reply text. */
	public static Handler handler() {
		replies.clear();
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.put(msg.what, (String) msg.obj);
			}
		};
	}

	public static String reply(int code) throws Exception {
		waitFor(() -> replies.containsKey(code));
		return replies.get(code);
	}

	/** Signs in as LoginActivity does, so the user record is saved. */
	public static void login(String account, String password) throws Exception {
		GlobalCache.syncClient.registerSync(account, password, handler());
		GlobalCache.localDatabase.saveAccount(AccountDialog.parseAccount(StrCls.split(reply(232), "|", 30), account, password));
	}

	/** An account of the stand-in, registered as RegisterActivity does. */
	public static void register(String account, String password, String recommend) throws Exception {
		GlobalCache.syncClient.register(account, password, "", "13800000000", "", "", "", recommend, handler());
		assertTrue(reply(230).startsWith("success"));
	}
}
