package com.elnelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SyncClient as the screens use it, against the stand-in server (stubs/sync) run by the test. */
@RunWith(RobolectricTestRunner.class)
public class SyncClientTest {
	static Process server;
	static int port;
	static File serverData;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	List<Message> replies = new ArrayList<Message>();
	List<Thread> threads = new ArrayList<Thread>();
	Handler handler;

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		serverData = Files.createTempDirectory("sync-data").toFile();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/sync/SyncServer.java",
				String.valueOf(port), serverData.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The stand-in prints one line once it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void setUp() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		};
	}

	@After
	public void tearDown() {
		for (Thread t : threads) {
			t.interrupt();
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Started as MainActivity does, first at DNS1. */
	SyncClient start(String serverAddress) throws Exception {
		String dir = tmp.newFolder().getPath() + "/";
		FileCls.writeIniInt(dir + "user.ini", "System", "activeDDNS", 0);
		SyncClient client = new SyncClient(dir, "dev0001", "key", "goodbaby", "aid,35", "Phone-Test", null, false);
		client.serverAddress = serverAddress;
		Thread thread = new Thread(client);
		thread.setDaemon(true);
		thread.start();
		threads.add(thread);
		return client;
	}

	String await(int what) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : replies) {
				if (m.what == what) {
					replies.remove(m);
					return (String) m.obj;
				}
			}
			Thread.sleep(50);
		}
		fail("no reply " + what);
		return null;
	}

	@Test
	public void requestReachesServerAndReplyReachesHandler() throws Exception {
		SyncClient client = start("127.0.0.1:" + port);
		client.suggest("more songs please", handler);
		assertEquals("success", await(BaseClient.CODE_206));
		assertTrue(client.connected);
		String stored = new String(Files.readAllBytes(new File(serverData, "suggest.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(stored.contains("more songs please"));
	}

	@Test
	public void serverDownGivesEmptyReplyAndFailoverMovesToSecondEntry() throws Exception {
		String down = "127.0.0.1:" + freePort();
		SyncClient dead = start(down + "," + down);
		dead.suggest("hello", handler);
		assertEquals("", await(BaseClient.CODE_206));
		assertFalse(dead.connected);

		SyncClient client = start(down + ",127.0.0.1:" + port);
		client.suggest("hello", handler);
		assertEquals("success", await(BaseClient.CODE_206));
		assertEquals("DNS2", client.getDnsName());
	}

	@Test
	public void registerThenLoginGivesAccountFields() throws Exception {
		SyncClient client = start("127.0.0.1:" + port);
		client.register("tom01", "pw1234", "", "13800000000", "", "", "", "", handler);
		assertTrue(await(BaseClient.CODE_230).startsWith("success"));

		client.registerSync("tom01", "pw1234", handler);
		String[] f = StrCls.split(await(BaseClient.CODE_232), "|", 30);
		assertEquals(23, f.length);
		assertEquals("success", f[0]);
		assertEquals("0", f[7]);      // level
		assertEquals("", f[9]);       // licence key
		assertEquals("false", f[11]); // this device not bound yet
		assertEquals("0.00", f[13]);  // balance
		assertEquals(f[5], f[21]);    // token

		client.registerSync("tom01", "wrong", handler);
		f = StrCls.split(await(BaseClient.CODE_232), "|", 30);
		assertEquals("fail", f[0]);
		assertFalse(f[1].isEmpty());
	}

	@Test
	public void scanPayQueryForUnpaidOrderDoesNotUnlock() throws Exception {
		SyncClient client = start("127.0.0.1:" + port);
		client.requestPayCode("book1", 3, 98, 0, "tom02", "", handler);
		String[] code = StrCls.split(await(BaseClient.CODE_218), "|", 10);
		assertEquals("success", code[0]);
		assertEquals(10, code.length);

		client.queryScanPay(code[1], "tom02", 0, 0, handler);
		String[] query = StrCls.split(await(BaseClient.CODE_236), "|", 10);
		assertEquals("wait", query[0]);

		client.verifyAlipayPayment(code[1], "tom02", "a@b.c", "Tom", "tom", handler);
		assertNotEquals("success", StrCls.split(await(BaseClient.CODE_222), "|", 10)[0]);
	}
}
