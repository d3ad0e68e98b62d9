/*
 * Runs one worker thread that turns screen requests into server commands. run() first spreads
 * serverAddress over ddnsEntries and resolves an address. It then loops: it takes the oldest
 * PendingTask, sends it through requestWithFailover and posts the reply to the task's Handler.
 * When the queue is empty and SYNC_INTERVAL seconds pass without a request, it queues its own
 * Sync, whose reply updates serverTime and may notify the addHandler listeners. The public methods
 * only enqueue a command with string parameters; serverAddress must be set before the thread
 * starts, since run reads it once.
 */
package com.elnelor.data;

import android.os.Handler;

import com.elnelor.common.CTextDB;
import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's link to its sync server, run on its own thread. The screens' requests are queued and
 * sent in turn; each reply reaches the request's Handler as a Message with what = the reply code
 * and obj = the reply text, "" when no server answered.
 */
public class SyncClient extends BaseClient {
	// Seconds without any request after which a Sync is sent.
	static final int SYNC_INTERVAL = 60;

	public Handler handler;
	// The two DDNS entries "host[:port],host[:port]"; a single entry serves as both.
	public String serverAddress;

	// Handlers that get message 211 when a Sync reply says the server's config changed.
	List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	// Config time of the last Sync reply; -1 before the first.
	int configTime = -1;
	// This device as the server lists bound devices: "Pad:<id>" or "Phone:<id>".
	String deviceEntry;

	/**
	 * For example, deviceModel "Pad-X" with userName "7" gives deviceEntry "Pad:7".
	 */
	public SyncClient(String dataDir, String userName, String userKey, String appId, String clientInfo, String deviceModel, LocalDatabase db, boolean flag) {
		super(dataDir, appId, deviceModel, "android", "");
		// This is a static field, so the most recently built client sets it for the whole process.
		GlobalCache.clientInfo = clientInfo;
		// deviceModel is "Pad-<model>" or "Phone-<model>", and userName is the device id.
		deviceEntry = StrCls.split(deviceModel, "-", 2)[0] + ":" + userName;
		// Tasks are added on the screens' threads and taken on this client's own.
		taskQueue = Collections.synchronizedList(new ArrayList<PendingTask>());
	}

	@Override
	public void run() {
		// With fewer entries than serverCount, the last one fills the remaining slots: "a,b" gives
		// a and b, while "a" gives a and a.
		String[] entries = StrCls.split(serverAddress, ",", serverCount);
		for (int i = 0; i < serverCount; i++) {
			ddnsEntries[i] = entries[Math.min(i, entries.length - 1)].trim();
		}
		// Resolved once, before any task is sent.
		activeAddress = fetchAddress();
		// connected is refreshed from connectState after every request, so it reflects the latest
		// attempt.
		connected = connectState == 1;
		while (true) {
			if (taskQueue.isEmpty()) {
				// While idle, the thread polls in 100 ms steps; with the last request at 1000, a
				// Sync is queued once timestamp() reaches 1060.
				if (StrCls.timestamp() - lastRequestTime < SYNC_INTERVAL) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt ends the thread; tasks still queued are never sent and
						// their handlers get nothing.
						return;
					}
					continue;
				}
				enqueueSync(String.valueOf(currentTime()));
			}
			// Tasks run in queue order, one per loop pass.
			PendingTask task = taskQueue.remove(0);
			String reply = requestWithFailover(task.command, task.params);
			connected = connectState == 1;
			// The client's own state is updated before the handler sees the same reply text.
			if (task.command.equals("Sync")) {
				onSync(reply);
			}
			// Sync tasks queued by the loop itself may have no handler; their reply is then only
			// used by onSync.
			if (task.handler != null) {
				task.handler.obtainMessage(task.messageId, reply).sendToTarget();
			}
		}
	}

	// Sync reply: success|serverTime|configTime
	void onSync(String reply) {
		String[] fields = StrCls.splitPadded(reply, CTextDB.SEPARATOR, 3);
		// A failed or empty reply leaves serverTime and configTime unchanged.
		if (!fields[0].equals("success")) {
			return;
		}
		serverTime = StrCls.toInt(fields[1]);
		int time = StrCls.toInt(fields[2]);
		// The first successful Sync only records the time while configTime is -1; after that,
		// times 100 then 105 send 211 once to each handler.
		if (configTime >= 0 && time != configTime) {
			// CopyOnWriteArrayList lets addHandler run on other threads during this loop without a
			// ConcurrentModificationException.
			for (Handler h : handlers) {
				h.obtainMessage(CODE_211, reply).sendToTarget();
			}
		}
		configTime = time;
	}

	public void setToken(String loginToken) {
		token = loginToken;
	}

	public void addHandler(Handler h) {
		handlers.add(h);
	}

	public void setCurrentAccount(String account) {
		userId = account;
	}

	/**
	 * The whole varargs array is passed on with its length, in the order the caller gave.
	 */
	void send(String cmd, int code, Handler h, String... params) {
		enqueueTask(cmd, params, params.length, code, h);
	}

	// Login; the server also tells whether this device is bound to the account.
	public void registerSync(String account, String password, Handler h) {
		// deviceEntry tells the server which device is logging in.
		send("Login", CODE_232, h, account, password, deviceEntry);
	}

	public void bindSync(String account, String password, Handler h) {
		send("BindDevice", CODE_234, h, account, password, deviceEntry);
	}

	public void unbindDevice(String account, String password, String device, Handler h) {
		send("UnbindDevice", CODE_235, h, account, password, device);
	}

	// Frees this device from every account it is bound to.
	public void unbind(String code, Handler h) {
		// Only the code and this device are sent, no account.
		send("Unbind", CODE_212, h, code, deviceEntry);
	}

	/**
	 * This two-argument overload sends Unbind for this device, while the four-argument one sends
	 * UnbindDevice for a named device.
	 */
	public void unbindDevice(String code, Handler h) {
		unbind(code, h);
	}

	public void cancelSync(String account, Handler h) {
		send("Logout", CODE_233, h, account);
	}

	public void register(String account, String password, String nickName, String phone, String email, String qq, String ww, String recommend, Handler h) {
		send("Register", CODE_230, h, account, password, nickName, phone, email, qq, ww, recommend);
	}

	public void updateProfile(String account, String password, String nickName, String phone, String email, String qq, String ww, String extra1, String extra2, Handler h) {
		send("UpdateProfile", CODE_237, h, account, password, nickName, phone, email, qq, ww, extra1, extra2);
	}

	public void modifyPassword(String account, String oldPassword, String newPassword, Handler h) {
		send("ModifyPassword", CODE_238, h, account, oldPassword, newPassword);
	}

	public void getRecommendInfo(String account, String sessionId, String recommendCode, Handler h) {
		send("RecommendInfo", CODE_242, h, account, sessionId, recommendCode);
	}

	// The account paying is the current one (setCurrentAccount).
	public void buyWithBalance(String password, String group, int mask, int price, String referrer, Handler h) {
		// Numbers go out as decimal strings, e.g. price 300 as "300".
		send("BalancePay", CODE_248, h, password, group, String.valueOf(mask), String.valueOf(price), referrer);
	}

	public void requestPayCode(String bookKey, int mask, int price, int option, String userName, String referrer, Handler h) {
		send("ScanPayCode", CODE_218, h, bookKey, String.valueOf(mask), String.valueOf(price), String.valueOf(option), userName, referrer);
	}

	public void queryScanPay(String orderNo, String userName, int retryCount, int waitCount, Handler h) {
		send("ScanPayQuery", CODE_236, h, orderNo, userName, String.valueOf(retryCount), String.valueOf(waitCount));
	}

	public void verifyAlipayPayment(String orderNo, String userName, String alipayAccount, String realName, String nickname, Handler h) {
		send("ScanPayVerify", CODE_222, h, orderNo, userName, alipayAccount, realName, nickname);
	}

	public void cancelScanPay(String orderNo, Handler h) {
		send("ScanPayCancel", CODE_239, h, orderNo);
	}

	public void verifyOrder(String sn, String deviceCode, String userId, String account, int seq, int pollCount, Handler h) {
		send("VerifyOrder", CODE_216, h, sn, deviceCode, userId, account, String.valueOf(seq), String.valueOf(pollCount));
	}

	public void syncBook(String bookKey, Handler h) {
		// With code 0, the reply reaches the handler as a Message with what 0.
		send("SyncBook", 0, h, bookKey);
	}

	// Customers who registered with the recommend code.
	public void getCustomers(String account, String recommendCode, Handler h) {
		send("CustomerInfo", CODE_241, h, account, recommendCode);
	}

	// Records of the account: type scanorder, commission or buy; period month, year or all.
	public void getTransRecords(String account, String type, String period, Handler h) {
		send("TransRecord", CODE_243, h, account, type, period);
	}

	// Withdraws the amount of the balance to the account's Alipay account.
	public void withdraw(String account, String password, String amount, Handler h) {
		// amount is sent as the caller's text, without any parsing or formatting here.
		send("Withdraw", CODE_244, h, account, password, amount);
	}
}
