package com.elnelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnelor.common.CGRect;
import com.elnelor.common.anUtils;
import com.elnelor.data.LocalDatabase;
import com.elnelor.fsui.BaseDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account pages that ask the server, with replies routed to the page as AccountActivity does. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LocalDatabase db;
	Context context = RuntimeEnvironment.getApplication();
	// The page the replies go to, as AccountView's current page.
	BaseDialog current;
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			current.onMessage(msg.what, (String) msg.obj);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		AppSetup.startServer();
	}

	@Before
	public void setUp() {
		db = AppSetup.open(tmp.getRoot().getPath() + "/");
		anUtils.displayWidth = 640;
		anUtils.displayHeight = 1137;
	}

	@After
	public void tearDown() {
		AppSetup.close();
	}

	CGRect screen() {
		return new CGRect(0, 0, 640, 1137);
	}

	@Test
	public void customerPageListsWhoRegisteredWithTheRecommendCode() throws Exception {
		AppSetup.register("eva01", "pw1234", "");
		AppSetup.login("eva01", "pw1234");
		AppSetup.register("fay01", "pw1234", db.userInfo.recommendCode);

		CustomerDialog page = new CustomerDialog(context, context.getResources(), handler, screen());
		current = page;
		AppSetup.waitFor(() -> !page.busy);
		assertEquals(1, page.customers.size());
		assertEquals("fay01", page.customers.get(0).customerName);
	}

	@Test
	public void withdrawIsRefusedForAnUnpaidUser() throws Exception {
		AppSetup.register("gus01", "pw1234", "");
		AppSetup.login("gus01", "pw1234");

		TransAlipayDialog page = new TransAlipayDialog(context, context.getResources(), handler, screen());
		current = page;
		page.passwordEdit.setText("pw1234");
		page.withdrawClickListener.onClick(null);
		AppSetup.waitFor(() -> !page.busy);
		assertEquals("0.00", db.account.accountName);
		assertFalse(db.isVip());
	}
}
