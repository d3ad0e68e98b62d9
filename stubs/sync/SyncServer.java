/*
 * STAND-IN for the app's sync server, which cannot be had: a small local server for development
 * and tests, not the real service. It speaks the client's wire format (com.elnelor.common.CFSCP)
 * on 127.0.0.1 and keeps its data in plain text files in one folder. Sign-in is real against its
 * own account file; billing is not: it takes no payments, so every payment command answers as for
 * a user who has not paid and unlocks nothing.
 *
 *   java stubs/sync/SyncServer.java [port] [dataDir] [contentUrl]
 *   (defaults: 42430, stubs/sync/data, http://127.0.0.1:8000, the content stand-in of start.sh,
 *   which serves the pay-code picture paycode.png)
 *
 * Files in dataDir: accounts.txt (one account a line, fields below joined by "|"; growth, the
 * Alipay account and the agent mark are only ever set by hand), orders.txt (scan-pay orders), trans.txt (commission
 * and balance records, the fields of a TransRecord row; nothing here writes it, as nothing is
 * paid; RecommendInfo sums an account's commission rows), suggest.txt (suggestions), config.txt
 * (optional: its change time is the config time of the Sync reply, so touching it makes the
 * clients reload their config).
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SyncServer {
	// The same strings as BaseClient.encKey and encIv, and the same derivation as CFSCP.setCipher.
	static final String KEY = "Nw7TVrZN]Du7LOr]Z(Q";
	static final String IV = "7IWSJDlQfFA)JDDcG8e[zDHBSK8ze";

	// Fields of an accounts.txt line.
	static final int ACCOUNT = 0, PASSWORD = 1, PHONE = 2, NICKNAME = 3, EMAIL = 4, QQ = 5, WW = 6,
			CODE = 7, REFERRER = 8, POINTS = 9, BALANCE = 10, DEVICES = 11, LOGINS = 12,
			LAST_LOGIN = 13, TOKEN = 14, GROWTH = 15, ALIPAY = 16, AGENT = 17, FIELDS = 18;
	// Fields of an orders.txt line.
	static final int ORDER_NO = 0, PAY_CODE = 1, BOOK_KEY = 2, AMOUNT = 5, USER = 6, CREATED = 7, LIFETIME = 8;
	// Fields of a trans.txt line, also the row of a TransRecord reply.
	static final int TRANS_ACCOUNT = 1, TRANS_TYPE = 2, TRANS_DATE = 3, TRANS_AMOUNT = 6;
	// The growth each member level starts at, levels 0..3 (the app's [Level] names).
	static final int[] LEVEL_GROWTH = {0, 1000, 5000, 20000};
	static final int ORDER_SECONDS = 1200;
	// Points an unbind of a device costs.
	static final int UNBIND_POINTS = 20;

	static Path dir;
	static String contentUrl;
	static int orderSeq;
	static Random random = new Random();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 42430;
		dir = Paths.get(args.length > 1 ? args[1] : "stubs/sync/data");
		contentUrl = args.length > 2 ? args[2] : "http://127.0.0.1:8000";
		Files.createDirectories(dir);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		// Tests wait for this line.
		System.out.println("sync stand-in listening on 127.0.0.1:" + port + ", data in " + dir.toAbsolutePath());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	// One frame in, one frame out: 4-byte length, then AES/CBC/PKCS5Padding of the UTF-8 text.
	static void serve(Socket socket) {
		try (socket) {
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			String reply = handle(new String(crypt(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8));
			data = crypt(Cipher.ENCRYPT_MODE, reply.getBytes(StandardCharsets.UTF_8));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		} catch (Exception e) {
			System.err.println("request dropped: " + e);
		}
	}

	static byte[] crypt(int mode, byte[] data) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(sha.digest(KEY.getBytes(StandardCharsets.UTF_8)), 0, 16, "AES"),
				new IvParameterSpec(sha.digest(IV.getBytes(StandardCharsets.UTF_8)), 0, 16));
		return cipher.doFinal(data);
	}

	/**
	 * A request is "cmd,platform,channel,host,userId,clientType,clientInfo,extraInfo:params", the
	 * params joined by "|". Only cmd and userId of the header are read; clientInfo may hold a comma.
	 */
	static synchronized String handle(String request) throws Exception {
		int colon = request.indexOf(':');
		String[] header = request.substring(0, colon).split(",", -1);
		String[] p = request.substring(colon + 1).split("\\|", -1);
		long now = System.currentTimeMillis() / 1000;
		List<String[]> accounts = load("accounts.txt");
		List<String[]> orders = load("orders.txt");
		String[] a;
		String[] o;
		String fail;
		switch (header[0]) {
		case "Check":
			return "success|" + now;
		case "Sync":
			Path config = dir.resolve("config.txt");
			return "success|" + now + "|" + (Files.exists(config) ? Files.getLastModifiedTime(config).toMillis() / 1000 : 0);
		case "Suggest":
			Files.writeString(dir.resolve("suggest.txt"), now + "|" + header[4] + "|" + p[0] + "\n", StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return "success";

		// ---- accounts: account|password|nickName|phone|email|qq|ww|recommend ----
		case "Register":
			if (find(accounts, ACCOUNT, p[0]) != null) {
				return "fail|帐号已存在";
			}
			if (!p[7].isEmpty() && find(accounts, CODE, p[7]) == null) {
				return "fail|推荐人代码不存在";
			}
			a = new String[FIELDS];
			Arrays.fill(a, "");
			a[ACCOUNT] = p[0];
			a[PASSWORD] = p[1];
			a[NICKNAME] = p[2];
			a[PHONE] = p[3];
			a[EMAIL] = p[4];
			a[QQ] = p[5];
			a[WW] = p[6];
			// Each account's own recommend code: 6 digits, unique.
			a[CODE] = String.valueOf(100001 + accounts.size());
			a[REFERRER] = p[7];
			a[POINTS] = "0";
			a[BALANCE] = "0.00";
			a[LOGINS] = "0";
			a[GROWTH] = "0";
			accounts.add(a);
			save("accounts.txt", accounts);
			return "success|" + a[ACCOUNT];
		case "Login": // account|password|device
			a = find(accounts, ACCOUNT, p[0]);
			if ((fail = checkPassword(a, p[1])) != null) {
				return fail;
			}
			a[LOGINS] = String.valueOf(Integer.parseInt(a[LOGINS]) + 1);
			a[LAST_LOGIN] = dateTime();
			a[TOKEN] = Long.toHexString(random.nextLong());
			save("accounts.txt", accounts);
			// The fields AccountDialog reads for code 232. Level 0, no licence key, no products:
			// nothing is ever paid here. Then the account's growth, the next level's growth and the
			// year the level holds to (this one), and the Alipay account. Field 3 is the agent mark.
			return String.join("|", "success", a[ACCOUNT], a[NICKNAME], a[AGENT], a[NICKNAME], a[TOKEN],
					String.valueOf(accounts.indexOf(a) + 1), "0", a[POINTS], "", a[DEVICES],
					String.valueOf(devices(a).contains(p[2])), "", a[BALANCE], a[CODE], a[REFERRER], a[GROWTH],
					String.valueOf(LEVEL_GROWTH[1]), dateTime().substring(0, 4), a[ALIPAY], a[LAST_LOGIN], a[TOKEN], "");
		case "Logout": // account
			a = find(accounts, ACCOUNT, p[0]);
			if (a != null) {
				a[TOKEN] = "";
				save("accounts.txt", accounts);
			}
			return "success";
		case "UpdateProfile": // account|password|nickName|phone|email|qq|ww|""|""
			a = find(accounts, ACCOUNT, p[0]);
			if ((fail = checkPassword(a, p[1])) != null) {
				return fail;
			}
			a[NICKNAME] = p[2];
			a[PHONE] = p[3];
			a[EMAIL] = p[4];
			a[QQ] = p[5];
			a[WW] = p[6];
			save("accounts.txt", accounts);
			return "success";
		case "ModifyPassword": // account|old|new
			a = find(accounts, ACCOUNT, p[0]);
			if ((fail = checkPassword(a, p[1])) != null) {
				return fail;
			}
			a[PASSWORD] = p[2];
			save("accounts.txt", accounts);
			return "success";
		case "BindDevice": // account|password|device; reply success|licence key|devices
			a = find(accounts, ACCOUNT, p[0]);
			if ((fail = checkPassword(a, p[1])) != null) {
				return fail;
			}
			List<String> bound = devices(a);
			if (!bound.contains(p[2])) {
				bound.add(p[2]);
			}
			a[DEVICES] = String.join(",", bound);
			save("accounts.txt", accounts);
			return "success||" + a[DEVICES];
		case "UnbindDevice": // account|password|device; reply success|licence key|devices|points
			a = find(accounts, ACCOUNT, p[0]);
			if ((fail = checkPassword(a, p[1])) != null) {
				return fail;
			}
			if (Integer.parseInt(a[POINTS]) < UNBIND_POINTS) {
				return "fail|解绑设备需要扣除20积分,您的积分不足";
			}
			bound = devices(a);
			if (!bound.remove(p[2])) {
				return "fail|该设备未绑定";
			}
			a[DEVICES] = String.join(",", bound);
			a[POINTS] = String.valueOf(Integer.parseInt(a[POINTS]) - UNBIND_POINTS);
			save("accounts.txt", accounts);
			return "success||" + a[DEVICES] + "|" + a[POINTS];
		case "Unbind": // code|device: frees the device from every account
			int count = 0;
			for (String[] each : accounts) {
				bound = devices(each);
				if (bound.remove(p[1])) {
					each[DEVICES] = String.join(",", bound);
					count++;
				}
			}
			save("accounts.txt", accounts);
			return "success|" + count;
		case "RecommendInfo": // account|sessionId|recommendCode; reply success|month|year|total|customers
			count = 0;
			for (String[] each : accounts) {
				if (!p[2].isEmpty() && each[REFERRER].equals(p[2])) {
					count++;
				}
			}
			// The account's commission rows of trans.txt, summed for this month, this year and in all;
			// "0" yuan is the figure RecommendDialog reads as no income.
			String[] periods = {dateTime().substring(0, 7), dateTime().substring(0, 4), ""};
			double[] sums = new double[3];
			for (String[] each : load("trans.txt")) {
				for (int i = 0; i < 3; i++) {
					if (each[TRANS_ACCOUNT].equals(p[0]) && each[TRANS_TYPE].equals("commission") && each[TRANS_DATE].startsWith(periods[i])) {
						sums[i] += Double.parseDouble(each[TRANS_AMOUNT]);
					}
				}
			}
			return "success|" + yuan(sums[0]) + "|" + yuan(sums[1]) + "|" + yuan(sums[2]) + "|" + count;
		case "CustomerInfo": // account|recommendCode; reply success|n, then name|code|gender|level|points each
			List<String> rows = new ArrayList<>();
			for (String[] each : accounts) {
				if (!p[1].isEmpty() && each[REFERRER].equals(p[1])) {
					rows.add(String.join("|", each[NICKNAME].isEmpty() ? each[ACCOUNT] : each[NICKNAME], each[CODE], "0", "0", each[POINTS]));
				}
			}
			return list(rows);
		case "TransRecord": // account|type|period; reply success|n, then id|account|type|date|status|remark|amount each
			rows = new ArrayList<>();
			// month or year: the dates that start with this month or year
			String period = p[2].equals("month") ? dateTime().substring(0, 7) : p[2].equals("year") ? dateTime().substring(0, 4) : "";
			if (p[1].equals("scanorder")) {
				// The user's scan-pay orders, all unpaid (status 0).
				for (String[] each : orders) {
					String date = LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(each[CREATED])), ZoneId.systemDefault()).format(DATE);
					if (!p[0].isEmpty() && each[USER].equals(p[0]) && date.startsWith(period)) {
						rows.add(String.join("|", each[ORDER_NO], each[USER], p[1], date, "0", each[BOOK_KEY], each[AMOUNT]));
					}
				}
			} else {
				for (String[] each : load("trans.txt")) {
					if (each[TRANS_ACCOUNT].equals(p[0]) && each[TRANS_TYPE].equals(p[1]) && each[TRANS_DATE].startsWith(period)) {
						rows.add(String.join("|", each));
					}
				}
			}
			return list(rows);

		// ---- payments: all answer as for a user who has not paid ----
		case "BalancePay": // password|group|mask|price|referrer, by the header's account
			a = find(accounts, ACCOUNT, header[4]);
			if ((fail = checkPassword(a, p[0])) != null) {
				return fail;
			}
			return "fail|余额不足，当前余额 " + a[BALANCE] + " 元";
		case "ScanPayCode": // bookKey|mask|price|option|userName|referrer
			// The pay code is the cents taken off the price, so each order has its own amount.
			int cents = 1 + random.nextInt(99);
			String amount = String.format(Locale.ROOT, "%.2f", Integer.parseInt(p[2]) - cents / 100.0);
			o = new String[] {String.format("%d%04d", now, ++orderSeq % 10000), String.valueOf(cents), p[0], p[1],
					p[2], amount, p[4], String.valueOf(now), String.valueOf(ORDER_SECONDS)};
			orders.add(o);
			save("orders.txt", orders);
			// success|orderNo|payCode|price|amount|lifetime|remark|account||QR picture's address
			return String.join("|", "success", o[ORDER_NO], o[PAY_CODE], p[2], amount, o[LIFETIME], o[ORDER_NO], "", "", contentUrl + "/paycode.png");
		case "ScanPayQuery": // orderNo|userName|retryCount|waitCount
			o = find(orders, ORDER_NO, p[0]);
			if (o == null) {
				return "fail|||订单不存在";
			}
			if (now > Long.parseLong(o[CREATED]) + Long.parseLong(o[LIFETIME])) {
				return "timeout|||订单已过期";
			}
			return "wait|30||未收到付款";
		case "ScanPayVerify": // orderNo|userName|alipayAccount|realName|nickname
			return find(orders, ORDER_NO, p[0]) == null ? "fail|||订单不存在" : "fail|||未找到付款记录";
		case "ScanPayCancel": // orderNo
			o = find(orders, ORDER_NO, p[0]);
			if (o == null) {
				return "fail|||订单不存在";
			}
			orders.remove(o);
			save("orders.txt", orders);
			return "success";
		case "VerifyOrder": // sn|deviceCode|userId|account|seq|pollCount; no shop, so no order is known
			return "fail|||订单号不存在";
		case "SyncBook": // bookKey; nothing is ever bought here
			return "fail|未购买";
		case "Withdraw": // account|password|amount; the balance only grows by payments, so it stays 0.00
			a = find(accounts, ACCOUNT, p[0]);
			if ((fail = checkPassword(a, p[1])) != null) {
				return fail;
			}
			return "fail|余额不足，当前余额 " + a[BALANCE] + " 元";
		default:
			return "fail|不支持的命令 " + header[0];
		}
	}

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static String dateTime() {
		return LocalDateTime.now().format(DATE);
	}

	static String yuan(double sum) {
		return sum == 0 ? "0" : String.format(Locale.ROOT, "%.2f", sum);
	}

	// success|n, then the rows' fields
	static String list(List<String> rows) {
		rows.add(0, "success|" + rows.size());
		return String.join("|", rows);
	}

	// null when the password is right
	static String checkPassword(String[] a, String password) {
		if (a == null) {
			return "fail|帐号不存在";
		}
		return a[PASSWORD].equals(password) ? null : "fail|密码错误";
	}

	static List<String> devices(String[] a) {
		List<String> list = new ArrayList<>(Arrays.asList(a[DEVICES].split(",")));
		list.remove("");
		return list;
	}

	static String[] find(List<String[]> rows, int field, String value) {
		for (String[] row : rows) {
			if (row[field].equals(value)) {
				return row;
			}
		}
		return null;
	}

	static List<String[]> load(String name) throws Exception {
		List<String[]> rows = new ArrayList<>();
		Path path = dir.resolve(name);
		if (Files.exists(path)) {
			for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
				if (!line.isEmpty()) {
					rows.add(line.split("\\|", -1));
				}
			}
		}
		return rows;
	}

	static void save(String name, List<String[]> rows) throws Exception {
		List<String> lines = new ArrayList<>();
		for (String[] row : rows) {
			lines.add(String.join("|", row));
		}
		Files.write(dir.resolve(name), lines, StandardCharsets.UTF_8);
	}
}
