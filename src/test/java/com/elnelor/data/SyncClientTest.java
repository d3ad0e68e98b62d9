/*
 * Exercises SyncClient end to end against the StandIns sync server, which StandIns.start launches
 * once for the whole class before any test runs. Each test builds a client through start, which
 * gives it a fresh temporary data folder, points it at one or more server entries and runs it on
 * its own daemon thread. Requests are then made as screens make them, passing AppSetup.handler(),
 * and the answers are read back with AppSetup.reply, keyed by a BaseClient code. The threads are
 * collected so tearDown can interrupt them after every test.
 */
package com.elnelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elnelor.account.AppSetup;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.goodbaby.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SyncClient as the screens use it, against the stand-in server (stubs/sync). */
@RunWith(RobolectricTestRunner.class)
public class SyncClientTest {
	/**
	 * Gives each client its own data folder, removed after each test, so one test's user.ini never
	 * reaches another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every client thread started by start; JUnit makes a new instance per test, so the list
	 * begins empty each time.
	 */
	List<Thread> threads = new ArrayList<Thread>();

	@BeforeClass
	public static void startServer() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() {
		for (Thread t : threads) {
			// Interrupting only signals the thread; because these are daemon threads, any that
			// keep running do not hold the JVM open.
			t.interrupt();
		}
	}

	/** Started as MainActivity does, first at DNS1. */
	SyncClient start(String serverAddress) throws Exception {
		String dir = tmp.newFolder().getPath() + "/";
		// Seeds activeDDNS as 0 in the new user.ini before the client is constructed, so it starts
		// from the first comma-separated entry of serverAddress.
		FileCls.writeIniInt(dir + "user.ini", "System", "activeDDNS", 0);
		SyncClient client = new SyncClient(dir, "dev0001", "key", "goodbaby", "aid,35", "Phone-Test", null, false);
		// Set after construction but before the thread starts; a comma-separated value lists the
		// entries to fail over through in order.
		client.serverAddress = serverAddress;
		Thread thread = new Thread(client);
		thread.setDaemon(true);
		thread.start();
		threads.add(thread);
		return client;
	}

	@Test
	public void requestReachesServerAndReplyReachesHandler() throws Exception {
		SyncClient client = start("127.0.0.1:" + StandIns.syncPort);
		client.suggest("more songs please", AppSetup.handler());
		assertEquals("success", AppSetup.reply(BaseClient.CODE_206));
		assertTrue(client.connected);
		// Checks the server side as well: the suggestion text was written into the server's
		// suggest.txt.
		assertTrue(StandIns.syncFile("suggest.txt").contains("more songs please"));
	}

	@Test
	public void serverDownGivesEmptyReplyAndFailoverMovesToSecondEntry() throws Exception {
		// freePort gives a port with no listener, so both entries of this first client fail; an
		// empty reply with connected false is how a failed request shows.
		String down = "127.0.0.1:" + StandIns.freePort();
		SyncClient dead = start(down + "," + down);
		dead.suggest("hello", AppSetup.handler());
		assertEquals("", AppSetup.reply(BaseClient.CODE_206));
		assertFalse(dead.connected);

		// Only the first entry is down here, so a success together with DNS2 from getDnsName shows
		// the client moved on to the second entry.
		SyncClient client = start(down + ",127.0.0.1:" + StandIns.syncPort);
		client.suggest("hello", AppSetup.handler());
		assertEquals("success", AppSetup.reply(BaseClient.CODE_206));
		assertEquals("DNS2", client.getDnsName());
	}

	@Test
	public void registerThenLoginGivesAccountFields() throws Exception {
		SyncClient client = start("127.0.0.1:" + StandIns.syncPort);
		client.register("tom01", "pw1234", "", "13800000000", "", "", "", "", AppSetup.handler());
		assertTrue(AppSetup.reply(BaseClient.CODE_230).startsWith("success"));

		client.registerSync("tom01", "pw1234", AppSetup.handler());
		// Splits the login reply on | into at most 30 fields; exactly 23 come back, with the
		// status in field 0.
		String[] f = StrCls.split(AppSetup.reply(BaseClient.CODE_232), "|", 30);
		assertEquals(23, f.length);
		assertEquals("success", f[0]);
		assertEquals("0", f[7]);      // level
		assertEquals("", f[9]);       // licence key
		assertEquals("false", f[11]); // this device not bound yet
		assertEquals("0.00", f[13]);  // balance
		// Fields 5 and 21 carry the same token.
		assertEquals(f[5], f[21]);    // token

		// A wrong password gives fail in field 0 and a nonempty reason in field 1.
		client.registerSync("tom01", "wrong", AppSetup.handler());
		f = StrCls.split(AppSetup.reply(BaseClient.CODE_232), "|", 30);
		assertEquals("fail", f[0]);
		assertFalse(f[1].isEmpty());
	}

	@Test
	public void scanPayQueryForUnpaidOrderDoesNotUnlock() throws Exception {
		SyncClient client = start("127.0.0.1:" + StandIns.syncPort);
		// The pay-code reply has ten fields, with the order code in field 1; the next two calls
		// use it.
		client.requestPayCode("book1", 3, 98, 0, "tom02", "", AppSetup.handler());
		String[] code = StrCls.split(AppSetup.reply(BaseClient.CODE_218), "|", 10);
		assertEquals("success", code[0]);
		assertEquals(10, code.length);

		client.queryScanPay(code[1], "tom02", 0, 0, AppSetup.handler());
		String[] query = StrCls.split(AppSetup.reply(BaseClient.CODE_236), "|", 10);
		// Nobody has paid the order, so the query answers wait.
		assertEquals("wait", query[0]);

		client.verifyAlipayPayment(code[1], "tom02", "a@b.c", "Tom", "tom", AppSetup.handler());
		// Verifying an unpaid order must not answer success, so nothing is unlocked.
		assertNotEquals("success", StrCls.split(AppSetup.reply(BaseClient.CODE_222), "|", 10)[0]);
	}
}
