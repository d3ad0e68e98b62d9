/*
 * The central model behind the screens. initDatabase must run first: it sets the static data
 * folder and opens the localdata.txt Store, which holds settings, the user record, unlock codes,
 * home books, reading positions, repeat marks and word flags under "Section/key" names. readIni
 * checks that store before the shipped config files. setBookCode and loadUserState choose the
 * current book, and the lesson, reader, track and word-list methods then read files named after
 * that code. Whether a book is open to the user comes from grant, run over the codes of the
 * account, KeyData and the store.
 */
package com.elnelor.data;

import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.INT_POINT;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.struct.ACCOUNT_USER;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.BOOK_ITEM;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.HOT_INFO;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.PART_INFO;
import com.elnelor.struct.PRODUCT_INFO;
import com.elnelor.struct.REPEAT_MARK;
import com.elnelor.struct.SETUI_INFO;
import com.elnelor.struct.TRACK_INFO;
import com.elnelor.struct.UI_INFO;
import com.elnelor.struct.WORD_INFO;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's local data. Read-only configuration comes from the shipped files in the data folder
 * (mainconfig, debugconfig, bookconfig and textconfig.txt, ini sections searched in that order,
 * values the app wrote to its local store first), shelves from main_book.txt and the "<code>.ini"
 * shelf files, a book's lessons from "<code>_book.txt". What the app writes itself (settings,
 * the user record, granted codes) is kept in localdata.txt.
 */
public class LocalDatabase extends BaseDB {
	// Book kinds (getBookUiType); any other value is a normal textbook
	public static final int UI_PICBOOK=1,UI_PAYPICBOOK=2,UI_PDFBOOK=3,UI_TEXTBOOK=4,UI_VIDEOBOOK=5,UI_WAVEBOOK=6;
	public static final int PLAY_SINGLE=0,PLAY_PAGE=1,PLAY_AUTO=2;
	public static final int MODE_ONCE=0,MODE_LOOP=1,MODE_REPEAT_WORD=2;
	public static final int TEST_TYPE_RAND=1,TEST_TYPE_ERR=2;
	public static final int ACTION_TEST=1;
	public static final String KEY_LESSON_STATUS="LessonStatus",KEY_PAGE_OFFSET="LessonIndex",KEY_FREE_TRACKS="FreeTracks";
	// A shelf whose VipLevel is at most this is free for members of that level (levels are 0..3)
	public static int freeLevelLimit=3;
	// Test title index that gets the book suffix, and the last test button index
	public static int bookIndexSpecial=1,maxButtonIndex=2;

	/**
	 * readIni searches these files in this order after the store, so a key in mainconfig.txt hides
	 * the same key in the later files.
	 */
	static final String[] CONFIGS={"mainconfig.txt","debugconfig.txt","bookconfig.txt","textconfig.txt"};
	static final String[] MAIN_SECTIONS={"LocalBook","Category","ReviewBook"};
	/**
	 * getScreenLevel is the index here, so "ipad" is 0 and "iphone4s" is 3, and an unknown uiName
	 * gives -1.
	 */
	static final String[] SCREENS={"ipad","iphonex","iphone5","iphone4s"};

	/**
	 * The store is in memory only until initDatabase replaces it, so anything written before then
	 * is never saved.
	 */
	Store store=new Store(null);
	public SyncClient syncClient;
	// userName is this device's identity, as KeyData gives it
	public String userName="",currentDeviceId="",deviceCode="";

	public LocalDatabase() {
	}

	/** Opens the data folder; userKey stays in KeyData, which hasLicense reads. */
	public void initDatabase(String baseDir,String userKey,String userName,String userName2,String clientInfo,String deviceModel,String appId,Object unused) {
		setDataDir(baseDir);
		store=new Store(baseDir+"localdata.txt");
		// The device id fills both userName and currentDeviceId. This must happen before
		// encodeDeviceCode, because getRawDeviceId returns currentDeviceId.
		this.userName=currentDeviceId=userName;
		deviceCode=encodeDeviceCode(getRawDeviceId());
		// loadUser runs after the store is opened, so the saved user record is what gets read.
		loadUser();
	}

	// ---- configuration ----

	public String readIni(String section,String key,String def) {
		// A value the app wrote wins even when empty, since only null moves on to the files. After
		// setConfig("TestMode", ""), isTestMode reads "" and toInt gives 0, so the files' TestMode
		// no longer counts.
		String v=store.get(section+"/"+key,null);
		for (int i=0; v==null && i<CONFIGS.length; i++) v=FileCls.readIni(dataDir+CONFIGS[i],section,key);
		return v==null? def: v;
	}

	/** (section, key) as the lesson screen asks; with no key, a is the key of a text (the scan-pay note). */
	public String getConfigString(String a,String b) {
		// With b empty, b itself is the default, so a missing text gives null when b is null and
		// "" when b is "".
		return StrCls.isEmpty(b)? getConfigText(a,b): readIni(a,b,"");
	}

	public String getConfigValue(String key,String def) { return readIni("Config",key,def); }
	public String getValue(String key,String def) { return getConfigValue(key,def); }

	/** Long display texts. */
	public String getConfigText(String key,String def) { return readIni("Text",key,def); }

	public String getAppValue(String key) { return readIni("App",key,""); }

	public void setConfig(String key,String value) { store.set("Config/"+key,value); }
	public void setValue(String key,String value) { setConfig(key,value); }
	public void setConfigInt(String key,int value) { setConfig(key,String.valueOf(value)); }

	/** The two sync server entries, "host[:port],host[:port]". */
	public String getServerAddress() { return readIni("Server","Address",""); }
	public String getServerType() { return getConfigValue("ServerType",""); }
	/**
	 * toInt gives 0 for text such as "yes", so only a non-zero number turns these on.
	 */
	public boolean isReviewMode() { return StrCls.toInt(getConfigValue("ReviewMode","0"))!=0; }
	public boolean isTestMode() { return StrCls.toInt(getConfigValue("TestMode","0"))!=0; }
	public boolean isPrimary() { return StrCls.toInt(getConfigValue("Primary","0"))!=0; }

	/** The changed config files are already in the data folder (the root.ini update); this writes the local store before the app exits. */
	public void applyUpdate() { store.save(); }

	/** This device's settings, kept in the local store by section and key. */
	public class Settings {
		// audio settings of the word list
		public int speedIndex=2,playMode,pauseSeconds=1,idleMode=MODE_ONCE;

		/**
		 * Keys are section+"/"+key in the one localdata store. A missing or non-numeric value
		 * gives def, and writeInt saves the whole file on every call.
		 */
		public int readInt(String section,String key,int def) { return StrCls.toInt(store.get(section+"/"+key,""),def); }
		public void writeInt(String section,String key,int value) { store.set(section+"/"+key,String.valueOf(value)); }
		public void save() { store.save(); }
	}
	public Settings settings=new Settings();

	/**
	 * The section here is user and key comes first, the reverse of readInt's argument order.
	 */
	public int getInt(String key,String user,int def) { return settings.readInt(user,key,def); }

	/** Forgets settings, the user record and applied codes; the saved unlock codes stay for unlockAll. */
	public void clearData() {
		// Codes/Saved is read before clear so it can be written back. That set saves a file
		// holding only this key, and loadUser then resets the in-memory record to blank fields.
		String saved=store.get("Codes/Saved","");
		store.clear();
		store.set("Codes/Saved",saved);
		loadUser();
	}

	/** Deletes the downloaded and copied files of the data folder; the two key stores stay. */
	public void clearCache() {
		File[] files=new File(dataDir).listFiles();
		// Only plain files directly in the folder are removed; subfolders stay. A missing folder
		// lists as null and nothing happens.
		for (int i=0; files!=null && i<files.length; i++)
			if (files[i].isFile() && !files[i].getName().equals("localdata.txt") && !files[i].getName().equals("keydata.txt")) files[i].delete();
	}

	// ---- content server ----

	public String rootUrl="",bookUrl="",videoUrl="";
	// server path and text of the config the next shelf screen lists
	public String configPath="",configText="";

	/** URL of a book's or shelf's files on the content server; the shelf screen checks the one asked last. */
	public String getBookUrl(String code,int uiType) { return bookDir=serverDir(code,uiType); }
	/**
	 * An empty code gives the root as it is; otherwise one "/" joins them, so root R and code "b1"
	 * give "R/b1". Only UI_VIDEOBOOK picks videoUrl, and getBookUrl also stores the result in
	 * bookDir.
	 */
	String serverDir(String code,int uiType) {
		String root=uiType==UI_VIDEOBOOK? videoUrl: rootUrl;
		return StrCls.isEmpty(code)? root: root+"/"+code;
	}
	public String getBookDir(int uiType) { return getBookUrl(getCurrentShelf(),uiType); }

	/** Text of "<name>" in the data folder; the root.ini update brings it there, the shipped copy stands in until then. */
	public String readConfigFile(String rootIni,String path) {
		// Only the last name in path counts, so "a/b/x.ini" reads x.ini in the data folder.
		return fileText(FileCls.getFileName(path));
	}

	String fileText(String name) {
		// rawToFile runs before every read, so a shipped copy can be put into the data folder
		// first.
		anUtils.rawToFile(name);
		return FileCls.readText(dataDir+name);
	}

	// ---- the user record ----

	/** The user record under the names the dialogs read; userInfo, member and profile are this one object. */
	public static class UserRecord {
		public String loginToken="",sessionId="",account="",accountName="",password="",token="",userId="",deviceList="",balance="0.00",
				recommendCode="",referrer="",discount="",customDiscount="",nickName="",email="",qq="",ww="",unlockKeys="";
		public int level,growth,nextLevelGrowth,levelYear;

		public void setUnlockKeys(String keys) { unlockKeys=keys; }
	}
	/**
	 * All three names refer to one object. loadUser and logout reassign all three together, so
	 * assigning only one would split them.
	 */
	public UserRecord userInfo=new UserRecord(),member=userInfo,profile=userInfo;
	// The same record under the login reply's names (password holds the account, idCard the password, ...)
	public ACCOUNT_USER account=new ACCOUNT_USER();
	/**
	 * Each pair is {ACCOUNT_USER field, UserRecord field}. One account field can feed several
	 * record fields, so when copying back the later pair wins: password ends up holding
	 * accountName, and token holds sessionId.
	 */
	static final String[][] SAME={{"password","account"},{"password","accountName"},{"idCard","password"},{"token","loginToken"},{"token","sessionId"},
			{"userPhone","token"},{"userNo","userId"},{"userCode","deviceList"},{"accountName","balance"},{"registerTime","recommendCode"},
			{"age","level"},{"referrer","referrer"},{"userRole","nickName"},{"userEmail","email"},{"key","unlockKeys"},
			{"gender","growth"},{"userLevel","nextLevelGrowth"},{"loginCount","levelYear"}};

	/** Copies the shared values from account to userInfo (toUser) or back. */
	void copyUser(boolean toUser) {
		for (String[] pair : SAME) {
			try {
				// A name missing from either class throws NoSuchFieldException, which is printed,
				// and that pair is skipped.
				Field a=ACCOUNT_USER.class.getField(pair[0]),u=UserRecord.class.getField(pair[1]);
				Object v=toUser? a.get(account): u.get(userInfo);
				// A null account value is written as "".
				if (toUser) u.set(userInfo,v==null? "": v);
				else a.set(account,v);
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
		// These run after the loop in both directions. So userName always mirrors password,
		// vipLevel mirrors age, and deviceId is this device's, whatever was stored.
		account.userName=account.password;
		account.vipLevel=account.age;
		account.deviceId=currentDeviceId;
	}

	void loadUser() {
		account=new ACCOUNT_USER();
		userInfo=member=profile=new UserRecord();
		store.getFields("Account/",account);
		store.getFields("User/",userInfo);
		// displayName is kept under its own key through setDisplayName and getDisplayName, not
		// through the field copy.
		account.setDisplayName(store.get("Account/displayName",""));
		// The User/ values are copied onto the account last, so for shared fields they override
		// what Account/ held.
		copyUser(false);
	}

	void saveUser() {
		// Old keys are dropped first so emptied or removed fields do not linger. None of this
		// reaches disk until the final set saves the whole store.
		store.removeAll("Account/");
		store.removeAll("User/");
		store.putFields("Account/",account);
		store.putFields("User/",userInfo);
		store.set("Account/displayName",account.getDisplayName());
	}

	public void saveAccount(ACCOUNT_USER a) {
		account=a;
		persistAccount();
	}
	public void persistAccount() {
		// The account is the source here, and the record is filled from it; saveUserInfo copies
		// the other way.
		copyUser(true);
		saveUser();
	}
	public void saveUserInfo() {
		copyUser(false);
		saveUser();
	}
	public void saveMemberInfo() { saveUserInfo(); }

	public void logout() {
		account=new ACCOUNT_USER();
		userInfo=member=profile=new UserRecord();
		// Saving the blank objects replaces every stored user field with "" or 0.
		copyUser(false);
		saveUser();
	}

	public boolean isLoggedIn() { return !StrCls.isEmpty(userInfo.loginToken); }
	public boolean isLoggedOut() { return !isLoggedIn(); }
	/** A signed-in account, whose purchases need this device bound (the lesson screen offers it). */
	public boolean needsPurchase() { return isLoggedIn(); }
	public boolean isVip() { return userInfo.level>0; }
	/**
	 * Membership needs a non-empty loginToken and a level above 0; isVip alone checks only the
	 * level.
	 */
	public boolean isMember() { return isLoggedIn() && isVip(); }
	/** The login reply's field 3 (bankCard) marks an agent: "1" for an agent, empty otherwise. */
	public boolean isAgent() { return "1".equals(account.bankCard); }

	// ---- device ----

	public class DeviceInfo {
		public String getDeviceId() { return currentDeviceId; }
	}
	public DeviceInfo deviceInfo=new DeviceInfo();

	public String getRawDeviceId() { return currentDeviceId; }

	/** The device id made fit for a URL or a request field. */
	public String encodeDeviceCode(String raw) {
		try {
			// URLEncoder turns spaces into "+" and reserved characters into %XX, so "a b/c" gives
			// "a+b%2Fc".
			return URLEncoder.encode(raw,"UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return raw;
		}
	}
	/**
	 * The text takes deviceCode through one %s. With none configured, the default "%s" gives the
	 * device code itself.
	 */
	public String getBookText(String deviceCode) { return String.format(getConfigText("BookText","%s"),deviceCode); }
	public String getShopUrl(String deviceCode) { return String.format(getConfigValue("ShopUrl",""),deviceCode); }

	/** An order number as typed, without spaces or punctuation. */
	public String normalizeSn(String typed) { return typed.replaceAll("[^0-9A-Za-z]",""); }

	/** Bound devices are "Kind:id" entries of the account's device list. */
	public boolean isDeviceBound() {
		// Only the first ":" splits an entry, so "Phone:abc,Pad:xyz" counts as bound for device
		// xyz. An entry without ":" has an empty id.
		for (String entry : StrCls.split(userInfo.deviceList,","))
			if (StrCls.splitPadded(entry,":",2)[1].equals(currentDeviceId)) return true;
		return false;
	}
	/**
	 * Empty entries count too, so "a,,b" gives 3. An empty list gives 0 rather than split's single
	 * empty piece.
	 */
	public int getBindCount() { return StrCls.isEmpty(userInfo.deviceList)? 0: StrCls.split(userInfo.deviceList,",").length; }
	public int getDeviceCount() { return getBindCount(); }
	public boolean requiresBinding() { return isLoggedIn(); }

	// ---- granted codes ----
	// A code the server grants lists "code" or "code:yyyymmdd" (last day paid) entries, comma
	// separated; a book counts as paid when an entry names it or its sale group (getBookKey).

	/** 1 when an entry grants the book now, -1 when its entries have all ended, 0 when none names it. */
	int grant(String codes,String code) {
		// today is yyyyMMdd in the device's time zone, so string order is date order. An end day
		// equal to today still grants, since compareTo gives 0.
		String key=getBookKey(code),today=new SimpleDateFormat("yyyyMMdd").format(new Date());
		int state=0;
		for (String entry : StrCls.split(codes,",")) {
			String[] e=StrCls.splitPadded(entry.trim(),":",2);
			// && binds tighter than ||, so an entry is skipped when its name is empty or matches
			// neither the code nor its sale group. trim lets " b1" match "b1".
			if (e[0].isEmpty() || !e[0].equals(code) && !e[0].equals(key)) continue;
			// The first current entry returns at once. With "G:old,G", where old is a day before
			// today and G the group, the first entry sets -1 and the second returns 1; "G:old"
			// alone gives -1.
			if (e[1].isEmpty() || e[1].compareTo(today)>=0) return 1;
			state=-1;
		}
		return state;
	}
	// codes this device holds: the KeyData licence key and order code, and the applied unlock codes
	String deviceCodes() {
		KeyData keyData=GlobalCache.keyData;
		// Without KeyData only the applied codes count. Empty parts add empty entries, which grant
		// skips.
		return (keyData==null? "": keyData.userKey+","+keyData.registerCode)+","+store.get("Codes/Applied","");
	}

	/**
	 * A member (logged in, level above 0) has every code. Anyone else needs the account's
	 * unlockKeys to name the code or its group.
	 */
	public boolean isMemberUser(String user) { return isMember() || grant(userInfo.unlockKeys,user)>0; }
	/** A member on this device id, bound or not. */
	public boolean isMemberUser(String user,String deviceId) { return isMemberUser(user) && !StrCls.isEmpty(deviceId); }
	public boolean hasLicense(String user) { return grant(deviceCodes(),user)>0; }
	/**
	 * A code is paid through the account or through the codes this device holds.
	 */
	public boolean isPaid(String code) { return isMemberUser(code) || hasLicense(code); }
	public boolean hasModule(String name) { return isPaid(name); }

	/** A book with prices (of its sale group) that is not paid. */
	public boolean isBookLocked(String code) { return !StrCls.isEmpty(getBookPrices(getBookKey(code))) && !isPaid(code); }
	/**
	 * -1 needs every naming entry to have ended. A book never granted gives 0 and is not expired,
	 * and members never count as expired.
	 */
	public boolean isBookExpired(String code) { return !isMember() && grant(userInfo.unlockKeys+","+deviceCodes(),code)<0; }
	/** Locked, but with free lessons to try. */
	public boolean isTrial(String code) { return isBookLocked(code) && StrCls.parseIndex(getConfigString(code,KEY_LESSON_STATUS),1)>0; }

	/**
	 * Duplicates are kept. grant returns on the first current match, so a repeated code changes
	 * nothing.
	 */
	String addCode(String codes,String code) { return StrCls.isEmpty(code)? codes: StrCls.isEmpty(codes)? code: codes+","+code; }
	public void applyUnlockCode(String code) { store.set("Codes/Applied",addCode(store.get("Codes/Applied",""),code)); }
	public void saveUnlockCode(String code) { store.set("Codes/Saved",addCode(store.get("Codes/Saved",""),code)); }
	/** Applies again every unlock code the server gave; it opens nothing those codes do not pay for. */
	public void unlockAll() { applyUnlockCode(store.get("Codes/Saved","")); }
	/**
	 * Needs GlobalCache.keyData to be set, unlike deviceCodes, which allows null.
	 */
	public void saveRegisterCode(String code) { GlobalCache.keyData.setRegisterCode(code); }
	/**
	 * Stores the time in whole seconds under Register/Time.
	 */
	public void resetRegisterTime(String code) { settings.writeInt("Register","Time",StrCls.timestamp()); }
	/** The device's licence key, held by KeyData. */
	public void setKey(String key) { GlobalCache.keyData.setKey(key); }

	// ---- levels and prices ----

	/** Entry level of the comma list [Level] key (Names, Rates, Commissions), "" past the end. */
	String levelItem(String key,int level) {
		// Items are trimmed, so Rates "1, 0.9, 0.85" gives "0.9" for level 1. A negative or too
		// large level gives "" instead of throwing.
		String[] items=StrCls.split(readIni("Level",key,""),",");
		return level>=0 && level<items.length? items[level].trim(): "";
	}
	public String getLevelName(int level) { return levelItem("Names",level); }

	/** Price multiplier: the level's rate, or 95% for a referred buyer of level 0. */
	public float getDiscountRate(int level,String referrer) {
		// A missing or non-numeric rate gives 1, no discount.
		if (level>0) return StrCls.toFloat(levelItem("Rates",level),1);
		return StrCls.isEmpty(referrer)? 1: 0.95f;
	}
	/** The rate as shown: 0.9 gives "9折", 0.85 "85折", no discount "". */
	public String getDiscountText(int level,String referrer) {
		int percent=Math.round(getDiscountRate(level,referrer)*100);
		// A rate of 1 or more gives "". Whole tens shorten, so a rate of 0.7 gives "7折" and 0
		// gives "0折".
		if (percent>=100) return "";
		return (percent%10==0? percent/10: percent)+"折";
	}
	/** The user's own discount when there is one, else the level's. */
	public String getLevelDiscount(int level,String discount) { return StrCls.isEmpty(discount)? getDiscountText(level,""): discount; }
	public int getCommissionRate(int level) { return StrCls.toInt(levelItem("Commissions",level)); }

	public int getVipLevel(String shelf) { return StrCls.toInt(readIni(shelf,"VipLevel","0")); }
	/** Comma list: entry n-1 is the price in yuan of n books; "" means nothing to buy. */
	public String getBookPrices(String bookKey) { return readIni(bookKey,"Prices",""); }
	public String getPriceList(String group) { return getBookPrices(group); }
	public String getShelfInfo(String shelf) { return getBookPrices(shelf); }

	/** The categories of the main shelf that are for sale. */
	public int loadProducts(List<PRODUCT_INFO> list) {
		list.clear();
		// Prices are looked up by the category code itself, not through getBookKey, and categories
		// without Prices are left out.
		for (String[] f : items(dataDir+"main_book.txt","Category")) {
			if (StrCls.isEmpty(getBookPrices(f[0]))) continue;
			PRODUCT_INFO p=new PRODUCT_INFO();
			p.productCode=p.category=f[0];
			p.productName=f[1];
			p.price=getBookPrices(f[0]);
			list.add(p);
		}
		return list.size();
	}
	public String getCurrentProduct() { return getCurrentBook(); }
	public String getProductGroup(String product) { return getBookKey(product); }
	/** Books bought: times is the mask of the group's books. */
	public int getProductAmount(int times) { return Integer.bitCount(times); }
	/** Titles of the group's books whose bit is set in times. */
	public int fillProductList(String code,int times,List<String> out) {
		out.clear();
		// f[6] is the tag, and a tagged line is kept when times has that bit: times 5 (bits 0 and
		// 2) keeps tags 0 and 2. The title is column 2 before its first comma.
		for (String[] f : HttpUpdate.parse(fileText(code+".ini")))
			if (!f[6].isEmpty() && StrCls.isBitSet(times,StrCls.toInt(f[6]))) out.add(StrCls.splitPair(f[2],",",2)[0]);
		return out.size();
	}

	public String transType="",recordFilter="",recordType="",commissionTimeType="",orderType="";
	// check-box index of the current book in its sale group
	public int scanPayIndex;

	// ---- books and shelves ----

	public String currentBookCode="",bookName="",bookAuthor="",categoryName="";
	public int bookTag;
	// what the shelf screen lists: title note ("title,desc"), shelf file, page, files' URL (bookDir)
	public String note="",bookFileName="",itemName="",bookDir="";
	public int pageNo;
	// 4th HttpUpdate argument of the shelf screen: its file is a list on the server
	public boolean remoteShelfList=true;
	public int pageIndex,readPage,readMode,lessonOrder=-1,lessonIndex=-1,startLesson=-1,selectedIndex,selectedTest,orientation;
	String bookConfigPath="",readCode="",uiName="";

	/** Makes code the current book or shelf; the shelf screen starts from its title, its "<code>.ini" and page 0. */
	public void setBookCode(String code) {
		currentBookCode=code;
		note=bookName=titleOf(code);
		// a book's files are in its sale group's folder, as a shelf's are in its own
		bookServerUrl=serverDir(getBookKey(code),0);
		// serverDir reads rootUrl and videoUrl now, so both must be set before setBookCode. Later
		// changes to them leave these URLs as they were.
		videoServerUrl=serverDir(getBookKey(code),UI_VIDEOBOOK);
		bookFileName=code+".ini";
		pageNo=0;
		// A book with no PayIndex gets check box 0.
		scanPayIndex=StrCls.toInt(readIni(code,"PayIndex","0"));
	}
	public String getBookCode() { return currentBookCode; }
	public String getCurrentBook() { return getBookCode(); }
	public String getCurrentBookKey() { return getBookCode(); }
	public String getCurrentShelf() { return getBookCode(); }
	/** Per-book state of this device's user is kept under the book code. */
	public String currentUser() { return getBookCode(); }

	public void setBookName(String name) { bookName=name; }
	public String getBookName() { return bookName; }
	public void setBookAuthor(String author) { bookAuthor=author; }
	public void setBookNote(String text) { note=text; }

	/** Title of a code: its main shelf entry, else bookconfig's Title, else the code. */
	public String titleOf(String code) {
		// Sections are searched LocalBook, Category, ReviewBook, and the first match wins.
		// main_book.txt is read again for each section on every call.
		for (String section : MAIN_SECTIONS)
			for (String[] f : items(dataDir+"main_book.txt",section)) if (f[0].equals(code)) return f[1];
		return readIni(code,"Title",code);
	}

	public int getBookUiType(String code) { return StrCls.toInt(readIni(code,"UiType","0")); }
	/** Group of a book ("" for none); a group equal to the code makes the book a shelf. */
	public String getGroupCode(String code) { return readIni(code,"Group",""); }
	public String getGroupKey(String bookKey) { return getGroupCode(bookKey); }
	/** The code the book is sold under: its group, or itself. */
	public String getBookKey(String book) { return StrCls.isEmpty(getGroupCode(book))? book: getGroupCode(book); }
	/**
	 * Commas around both sides keep "a" from matching inside "ab". Entries are not trimmed, so
	 * Flags "x, url" does not have url.
	 */
	public boolean hasFlag(String code,String flag) { return (","+readIni(code,"Flags","")+",").contains(","+flag+","); }
	public String getBookSuffix() { return readIni(getBookCode(),"BookSuffix",""); }
	/** Chinese courses: "[page]" lesson rows, exercises, and word lists of characters and their sounds. */
	public boolean isChineseCourse() { return StrCls.toInt(readIni(getBookCode(),"Chinese","0"))!=0; }

	/** Lines of [section] of a shelf or book file, as HttpUpdate.parse gives them. */
	static List<String[]> items(String path,String section) {
		List<String> lines=new ArrayList<String>();
		FileCls.readSection(path,section,lines);
		// The section's lines are joined back into one text, so HttpUpdate.parse splits them as it
		// does a whole shelf file.
		return HttpUpdate.parse(String.join("\n",lines));
	}

	/** Opens "<code>_book.txt" (main_book.txt for "main"), copying the shipped one if need be. */
	public boolean openBookConfig(String code) {
		anUtils.rawToFile(code+"_book.txt");
		// bookConfigPath must be set before the testText reads below. For a missing file they all
		// give "", and only the return value tells.
		bookConfigPath=dataDir+code+"_book.txt";
		config.titles=testText("Titles");
		config.books=testText("Books");
		config.buttons=testText("Buttons");
		return FileCls.fileExists(bookConfigPath);
	}

	String testText(String key) { return testText(key,"Test"); }
	String testText(String key,String section) {
		String v=FileCls.readIni(bookConfigPath,section,key);
		return v==null? "": v;
	}

	/** The test screen's texts of the open book ([Test]): titles and buttons "|" lists, books a comma list. */
	public static class TestConfig {
		public String titles="",books="",buttons="";
	}
	public TestConfig config=new TestConfig();

	/** Books of a section of the open book file, one per line: code|title|cover|tag|author. */
	public int loadBookSection(String section,List<BOOK_INFO> list) {
		list.clear();
		for (String[] f : items(bookConfigPath,section)) list.add(bookOf(f));
		return list.size();
	}
	static BOOK_INFO bookOf(String[] f) {
		BOOK_INFO book=new BOOK_INFO();
		book.bookCode=f[0];
		book.bookName=f[1];
		book.coverPath=f[2];
		book.tag=StrCls.toInt(f[3]);
		book.author=f[4];
		return book;
	}

	/** The books the user put on the home page, lines like loadBookSection's. */
	public int loadUserBooks(List<BOOK_INFO> list) {
		list.clear();
		for (String[] f : HttpUpdate.parse(store.get("Home/Books",""))) list.add(bookOf(f));
		return list.size();
	}
	public int getUserBookCount() { return loadUserBooks(new ArrayList<BOOK_INFO>()); }

	/** Lessons of the current book: [Lesson] id|name|first page|icon|has words (1), [Part] lesson id|part id|title|first page. */
	public int loadLessons(List<LESSON_INFO> list,boolean unused) {
		list.clear();
		// Reads the current book's file from getBookCode, not bookConfigPath, so it can differ
		// from what openBookConfig last opened.
		String path=dataDir+getBookCode()+"_book.txt";
		for (String[] f : items(path,"Lesson")) {
			LESSON_INFO lesson=new LESSON_INFO();
			lesson.lessonId=f[0];
			lesson.lessonName=f[1];
			lesson.lessonOrder=StrCls.toInt(f[2]);
			lesson.iconName=f[3];
			// Only "1" means the lesson has words; "true" or "2" mean none.
			lesson.hasWords=f[4].equals("1");
			list.add(lesson);
		}
		for (String[] f : items(path,"Part")) {
			for (LESSON_INFO lesson : list) {
				// A part joins every lesson whose id matches, so parts naming no lesson are
				// dropped, and each lesson keeps its parts in file order.
				if (!lesson.lessonId.equals(f[0])) continue;
				PART_INFO part=new PART_INFO();
				part.partId=f[1];
				part.partName=f[2];
				part.startPage=StrCls.toInt(f[3]);
				lesson.partList.add(part);
			}
		}
		return list.size();
	}

	/**
	 * Readies the reader's files of code ("<code>_page.txt" and kin) and opens it at its first
	 * page, with the user's settings; false without a page file. Pages from the first locked
	 * lesson on need payment unless the book is paid.
	 */
	public boolean openReadConfig(String code) {
		// All four files are put in place first, so the page, timing, text and script reads find
		// them.
		for (String part : Arrays.asList("page","wave","txt","script")) anUtils.rawToFile(code+"_"+part+".txt");
		readCode=code;
		String path=dataDir+code+"_page.txt";
		pages=items(path,"Pages");
		// Without a [Book] section the page is 640 by 960 base units.
		bookConfig.baseWidth=FileCls.readIniInt(path,"Book","Width",640);
		bookConfig.baseHeight=FileCls.readIniInt(path,"Book","Height",960);
		bookConfig.textMode=FileCls.readIniInt(path,"Book","TextMode",0);
		List<LESSON_INFO> lessons=new ArrayList<LESSON_INFO>();
		// LessonStatus is the index of the first lesson that is not free, 1 when unset, and it is
		// looked up per code.
		int free=StrCls.parseIndex(getConfigString(code,KEY_LESSON_STATUS),1),count=loadLessons(lessons,false);
		// -1 means no page limit: an unlocked book, or a locked one with at least as many free
		// lessons as lessons. LessonStatus 2 with five lessons limits pages to those before the
		// first page of the third lesson. A locked book without lessons gets 0, so no page is
		// free.
		freePageLimit=!isBookLocked(code)? -1: free<count? lessons.get(free).lessonOrder: count==0? 0: -1;
		// Both start at 0, so needsSave starts false unless something was left unsaved.
		currentPage=savedPage=0;
		loadUserSettings();
		playActive=0;
		// loadUserSettings must come first, since the default play state is read from the new
		// userSet.
		setAudioMode(userSet.defaultPlayState);
		return FileCls.fileExists(path);
	}

	/** Screen class: "ipad", "iphonex", "iphone5" or "iphone4s". */
	public void setUiName(String name) { uiName=name; }
	public int getScreenLevel() { return Arrays.asList(SCREENS).indexOf(uiName); }
	/**
	 * An out-of-range level leaves uiName unchanged.
	 */
	public void applyScreen(int level) { if (level>=0 && level<SCREENS.length) uiName=SCREENS[level]; }
	public int getOrientation() { return StrCls.toInt(readIni(getBookCode(),"Orientation","0")); }
	public void setOrientation(int value) { orientation=value; }

	/** Saved reading position of the current book (-1: none). */
	public int getLessonOrder() { return settings.readInt(getBookCode(),"LessonOrder",-1); }
	/** The reader starts at order, unless the book is locked or expired (MainActivity's rule for its fields). */
	public void setLessonOrder(int order) {
		lessonOrder=order;
		// lessonOrder is kept even when the page is not opened, and changePage refuses an order
		// past the last page.
		if (order>=0 && !isBookLocked(getBookCode()) && !isBookExpired(getBookCode())) changePage(order);
	}
	/**
	 * Written by saveCurrentPageIndex under currentUser(), which is the same book code.
	 */
	public int getLessonIndex() { return settings.readInt(getBookCode(),"LessonIndex",-1); }
	public String getBookPath(String code) { return code; }
	public int getPageIndex(String section,String key) { return settings.readInt(section,key,-1); }

	/**
	 * Books of a shelf file ("<shelf>.ini", else configText). A line is also a download entry:
	 * file|bytes|title,desc|book code|page|icon|tag|free; lines without a tag are plain files.
	 * A book of a shelf for sale is locked unless free (1) or paid.
	 */
	public int loadBooks(String shelf,List<BOOK_ITEM> list) {
		list.clear();
		// configText is used only when the shelf file's text comes back empty.
		String text=fileText(shelf+".ini");
		boolean forSale=!StrCls.isEmpty(getShelfInfo(shelf));
		for (String[] f : HttpUpdate.parse(text.isEmpty()? configText: text)) {
			if (f[6].isEmpty()) continue;
			BOOK_ITEM item=new BOOK_ITEM();
			item.itemName=f[0];
			item.note=f[2];
			item.bookCode=f[3];
			item.pageNo=StrCls.toInt(f[4]);
			item.iconPath=f[5];
			item.tag=StrCls.toInt(f[6]);
			// deleted marks a locked item. It is true only when the shelf has prices, the line is
			// not marked free with "1", and neither the shelf nor the book is paid.
			item.deleted=forSale && !f[7].equals("1") && !isPaid(shelf) && !isPaid(item.bookCode);
			list.add(item);
		}
		return list.size();
	}

	/** Drops the book's line from the current shelf file. */
	public void removeRecord(String code) {
		List<String> lines=new ArrayList<String>(),kept=new ArrayList<String>();
		FileCls.readLines(dataDir+getCurrentShelf()+".ini",lines);
		// Column 3 is the book code; padding to 10 keeps short lines from throwing, and such lines
		// stay. The file is rewritten with CRLF endings and a final CRLF, so an emptied shelf
		// holds one blank line.
		for (String line : lines) if (!StrCls.splitPadded(line.trim(),"|",10)[3].equals(code)) kept.add(line);
		FileCls.writeFile(dataDir+getCurrentShelf()+".ini",StrCls.join(kept,"\r\n",0)+"\r\n");
	}

	/** Deletes the book's files ("<code>.*", "<code>_*") from the data folder. */
	public void deleteBook(String code) {
		// The "." or "_" after code keeps deleteBook("b1") from removing "b12_page.txt".
		File[] files=new File(dataDir).listFiles();
		for (int i=0; files!=null && i<files.length; i++)
			if (files[i].getName().startsWith(code+".") || files[i].getName().startsWith(code+"_")) files[i].delete();
	}

	// ---- the lesson screen ----

	// the lesson screen's layout, from [UI] of the book file (loadUserState)
	public UI_INFO uiInfo=new UI_INFO();
	// set by the lesson screen: first locked lesson's order and index (-1: none), page offset, test kind
	public int lastLessonId=-1,lastLessonIndex=-1,pageOffset,testType;
	// the book's folder on the content server (setBookCode)
	public String bookServerUrl="",videoServerUrl="";
	// HttpUpdate's 4th argument for the lesson and track screens: their download lists are written here
	public boolean updateConfig,remoteTrackList;

	/** The shipped edition is a paid one: no free mode, nothing unlocked at once. */
	public boolean isFreeMode() { return false; }
	public boolean isAllUnlocked() { return isFreeMode(); }

	/** Opens the user's book for the lesson screen: book file (lessons, tests, [UI]) and reader pages. */
	public void loadUserState(String user) {
		openBookConfig(user);
		// openBookConfig sets bookConfigPath, which the [UI] reads below need. Missing UI keys
		// give "", so numbers read as 0 and visible as false.
		openReadConfig(user);
		uiInfo=new UI_INFO();
		uiInfo.caption=testText("caption","UI");
		uiInfo.backgroundName=testText("backgroundName","UI");
		uiInfo.textSize=StrCls.toInt(testText("textSize","UI"));
		uiInfo.visible=testText("visible","UI").equals("1");
		uiInfo.bottomRight=new INT_POINT();
		uiInfo.bottomRight.value=StrCls.toInt(testText("bottomRight","UI"));
	}
	public String getBookId(String user) { return user; }

	/** The home page: the books the user put there (Home/Books, lines like loadBookSection's), at most 2. */
	public boolean isFavorite(String user) {
		// Home/Books is parsed again on every call.
		for (BOOK_INFO book : homeBooks()) if (book.bookCode.equals(user)) return true;
		return false;
	}
	List<BOOK_INFO> homeBooks() {
		List<BOOK_INFO> list=new ArrayList<BOOK_INFO>();
		loadUserBooks(list);
		return list;
	}
	/**
	 * A book that is already there counts as addable; otherwise there must be fewer than 2 books.
	 */
	public boolean canAddHomeBook(String user) { return isFavorite(user) || getUserBookCount()<2; }
	/** Puts the user's book on the home page, when it is not there and there is room. */
	public void saveFavorite(String user,boolean isMember,boolean unused) {
		if (!canAddHomeBook(user) || isFavorite(user)) return;
		String cover=user+"_cover.png";
		// The cover defaults to "<user>_cover.png". A LocalBook line for the book replaces it, and
		// the last such line wins.
		for (String[] f : items(dataDir+"main_book.txt","LocalBook")) if (f[0].equals(user)) cover=f[2];
		String text=store.get("Home/Books","");
		// The line takes bookName, bookTag and bookAuthor from the current fields rather than from
		// user, so they must already describe this book.
		store.set("Home/Books",(text.isEmpty()? "": text+"\n")+user+"|"+getBookName()+"|"+cover+"|"+bookTag+"|"+bookAuthor);
	}
	public void saveFavorite(String user,boolean isMember) { saveFavorite(user,isMember,false); }
	public void removeFavorite(String user) {
		List<String> kept=new ArrayList<String>();
		// The "|" after user keeps "b1" from removing "b12|..." lines. An empty store splits into
		// one "" line that is kept, so "" is written back.
		for (String line : store.get("Home/Books","").split("\n")) if (!line.startsWith(user+"|")) kept.add(line);
		store.set("Home/Books",StrCls.join(kept,"\n",0));
	}

	/** The reader's position on the lesson screen ("LastPage"); setLastPage also opens the reader there. */
	public void clearLastPage(String user) { settings.writeInt(user,"LastPage",0); }
	public void setLastPage(int order) {
		// Recording before moving leaves savedPage equal to currentPage, so saveProgress will not
		// record the page a second time.
		saveCurrentPageIndex(order);
		changePage(order);
	}
	/** The lesson screen's locks are worked out again when it opens. */
	public void resetLastState(String user) { lastLessonId=lastLessonIndex=-1; }
	public int getDefaultLessonId() {
		List<LESSON_INFO> lessons=new ArrayList<LESSON_INFO>();
		// The first lesson's first page, or 0 when the book has no lessons.
		return loadLessons(lessons,false)>0? lessons.get(0).lessonOrder: 0;
	}

	/** "<code>_<name>.ini": the download list of the whole book ("path|bytes" lines). */
	public String getPayConfig(String name) { return getBookCode()+"_"+name+".ini"; }
	public int getPayCount(String name) {
		anUtils.rawToFile(getPayConfig(name));
		return FileCls.readIniValue(dataDir+getPayConfig(name));
	}
	public void clearDownloadConfig(String file) { FileCls.deleteFile(dataDir+file); }
	/**
	 * Adds to the download list file the book's files of the pages below limit (the first locked
	 * lesson), or of every page when limit is not past order: page images and their audio.
	 */
	public void writeDownloadInfo(String file,int order,int limit) {
		Set<String> names=new HashSet<String>();
		// limit <= order lifts the page limit, so limit -1 (no locked lesson), or any limit not
		// past order, takes every page. Limit 10 with order 3 takes pages 0 to 9.
		for (int page=0; page<pages.size() && (limit<=order || page<limit); page++) {
			names.add(getPageFileName(page));
			// Each hot area's content column becomes the file name "<readCode>_<content>".
			for (String[] f : items(dataDir+readCode+"_page.txt","Page"+page)) names.add(readCode+"_"+f[1]);
		}
		writeDownloads(file,names);
	}
	/** Adds to the download list file the audio of the words of unit ("": the current unit). */
	public void writeDownloadUnit(String file,String unit) {
		List<WORD_INFO> words=new ArrayList<WORD_INFO>();
		loadWords(StrCls.isEmpty(unit)? currentUnit: unit,words);
		Set<String> names=new HashSet<String>();
		// Word audio names are used as written, with no book prefix.
		for (WORD_INFO word : words) names.add(word.content);
		writeDownloads(file,names);
	}
	// appends the lines of the book's download list that name one of the files
	void writeDownloads(String file,Set<String> names) {
		// The list is appended to and never pruned. Lines of the book's "<code>_pay.ini" are
		// matched by file name alone, so a wanted name is added from every folder that has it.
		StringBuilder text=new StringBuilder(FileCls.readText(dataDir+file));
		for (String[] f : HttpUpdate.parse(fileText(getPayConfig("pay"))))
			if (names.contains(FileCls.getFileName(f[0]))) text.append(f[0]).append("|").append(f[1]).append("\r\n");
		FileCls.writeFile(dataDir+file,text.toString());
	}

	// ---- tracks and videos ----

	public int pageLockFlag,readLockFlag,autoPlayFlag;
	public String currentTrack="";

	/** A key of the book's bookconfig section ("url": a book of links). */
	public boolean hasBookKey(String bookKey,String name) { return !StrCls.isEmpty(readIni(bookKey,name,"")); }
	public String getGroupValue(String groupKey,String key) { return readIni(groupKey,key,""); }
	public boolean isBookPurchased(String bookKey) { return isPaid(bookKey); }
	/** Tracks are free to non-buyers while the group's FreeTracks (1 when not set) is above 0. */
	public boolean hasFreeTracks(String bookKey) { return StrCls.toInt(getGroupValue(getGroupKey(bookKey),KEY_FREE_TRACKS),1)>0; }
	/** Kept for the book; it grants nothing. */
	public void saveBookState(String bookKey,boolean purchased,boolean unused) { settings.writeInt(bookKey,"Purchased",purchased? 1: 0); }
	public void saveBookState(String bookKey,boolean purchased) { saveBookState(bookKey,purchased,purchased); }

	/**
	 * Tracks of the current book's list (bookFileName, which the shelf screen downloaded), one per
	 * line: file|bytes|title,time|extra file|page|item file|tag; downloaded when the file is here.
	 */
	public int loadTracks(List<TRACK_INFO> list,int uiType) {
		list.clear();
		for (String[] f : HttpUpdate.parse(fileText(bookFileName))) {
			TRACK_INFO track=new TRACK_INFO();
			// The title column splits at its first comma, and a missing note gives "".
			String[] title=StrCls.splitPadded(f[2],",",2);
			track.trackPath=f[0];
			track.title=title[0];
			track.trackNote=title[1];
			track.extraFile=f[3];
			track.pageNo=StrCls.toInt(f[4]);
			track.itemName=f[5];
			track.tag=StrCls.toInt(f[6]);
			// Downloaded means a file of that name is in the data folder, whatever folder the path
			// names.
			track.downloaded=FileCls.fileExists(dataDir+FileCls.getFileName(f[0]));
			list.add(track);
		}
		return list.size();
	}
	public int loadPayPicTracks(List<TRACK_INFO> list) { return loadTracks(list,UI_PAYPICBOOK); }

	public void saveSpeedIndex(int index) { settings.writeInt("Track","Speed",index); }
	/**
	 * With nothing stored, speed is 0 and repeat mode is 2.
	 */
	public int loadSpeedIndex() { return settings.readInt("Track","Speed",0); }
	public void saveRepeatMode(int mode) { settings.writeInt("Track","RepeatMode",mode); }
	public int loadRepeatMode() { return settings.readInt("Track","RepeatMode",2); }

	/** Writes path ("path|0": HttpUpdate asks the server for the size) as the list's first or next entry. */
	public void addDownloadItem(String listFile,String path,boolean newList) {
		// newList drops the old text; otherwise the whole file is read and written back with one
		// more line.
		FileCls.writeFile(dataDir+listFile,(newList? "": FileCls.readText(dataDir+listFile))+path+"|0\r\n");
	}
	public void setCurrentTrack(String path) { currentTrack=path; }
	public void setBookFile(String name) { bookFileName=name; }

	// ---- the reader ----

	/** The page file's [Book]: size of the hot areas' base units, text mode; the word list's book names. */
	public static class BookConfig {
		public int baseWidth=640,baseHeight=960,textMode;
		public String bookNames="";
	}
	public BookConfig bookConfig=new BookConfig();

	/** The reader's settings, UserSet keys named as the fields (main_setui.txt [ReadSet]), autoHideBtn. */
	public static class UserSet {
		/**
		 * loadUserSettings starts from these defaults, so a field with no ReadSet row keeps its
		 * value here.
		 */
		public int speedLevel=2,playMode,showHotAreas,autoHideButtons,playInterval=1,showText=1,defaultPlayState=PLAY_SINGLE,repeatMode;
	}
	public UserSet userSet=new UserSet();

	// pages of the open book ([Pages]: image|printed number), the page shown and the one last recorded
	List<String[]> pages=new ArrayList<String[]>();
	public int currentPage,freePageLimit=-1;
	int savedPage;
	// playActive (reader) and playState (word list): 1 while a play chain runs
	public int playActive,playState,pendingAction;
	int audioMode;

	/** The open book's reader pages are paid for. */
	public boolean isPaidUser() { return isPaid(getBookCode()); }

	/** Rows of a main_setui.txt section: key|label|option labels|default option. */
	public List<SETUI_INFO> getSetUiList(String section) {
		List<SETUI_INFO> list=new ArrayList<SETUI_INFO>();
		anUtils.rawToFile("main_setui.txt");
		for (String[] f : items(dataDir+"main_setui.txt",section)) {
			SETUI_INFO row=new SETUI_INFO();
			row.key=f[0];
			row.text=f[1];
			row.options=f[2];
			row.defaultValue=StrCls.toInt(f[3]);
			list.add(row);
		}
		return list;
	}
	public void loadUserSettings() {
		userSet=new UserSet();
		for (SETUI_INFO row : getSetUiList("ReadSet")) {
			try {
				// Each ReadSet key must name a public int field of UserSet. A missing field is
				// printed and skipped, and a non-numeric stored value gives the row's default.
				UserSet.class.getField(row.key).setInt(userSet,settings.readInt("UserSet",row.key,row.defaultValue));
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
		// The stored key is autoHideBtn, not the field's name, so it is read on its own after the
		// loop.
		userSet.autoHideButtons=settings.readInt("UserSet","autoHideBtn",0);
	}

	/**
	 * Out of range gives ten empty strings, so the file name and printed number are "" instead of
	 * throwing, and an unknown page counts as a cover.
	 */
	String[] page(int page) { return page>=0 && page<pages.size()? pages.get(page): StrCls.splitPadded("","|",10); }
	/** Background image of a page, relative to the data folder (else a drawable of that name). */
	public String getPageFileName(int page) { return page(page)[0]; }
	/** The printed number of a page ("" for the cover). */
	public String getPageText(int page) { return page(page)[1]; }
	public boolean isCoverPage(int page) { return getPageText(page).isEmpty(); }
	/** The next page, -1 after the last. */
	public int getNextPage(int page) { return page+1<pages.size()? page+1: -1; }
	/** Next hides on the last page. */
	public boolean alwaysShowNext() { return false; }
	/**
	 * Any page outside the list is refused, and currentPage stays as it was.
	 */
	public boolean changePage(int page) {
		if (page<0 || page>=pages.size()) return false;
		currentPage=page;
		return true;
	}
	/** Move to the previous or next page; false at the first or last. */
	public boolean canGoPrev() { return changePage(currentPage-1); }
	/**
	 * Both really move: true means currentPage has changed. After the last page, getNextPage gives
	 * -1, which changePage refuses.
	 */
	public boolean canGoNext() { return changePage(getNextPage(currentPage)); }

	/** Hot areas of the current page, in base units: x,y,w,h|content|play timing|tap timing|caption box|caption. */
	public int loadHotList(List<HOT_INFO> list) {
		list.clear();
		for (String[] f : items(dataDir+readCode+"_page.txt","Page"+currentPage)) {
			// Missing coordinates read as 0.
			String[] r=StrCls.splitPadded(f[0],",",4);
			HOT_INFO hot=new HOT_INFO();
			hot.x=StrCls.toFloat(r[0],0);
			hot.y=StrCls.toFloat(r[1],0);
			hot.width=StrCls.toFloat(r[2],0);
			hot.height=StrCls.toFloat(r[3],0);
			hot.content=f[1];
			// -1 marks a missing clip index.
			hot.playClip=StrCls.toInt(f[2],-1);
			hot.tapClip=StrCls.toInt(f[3],-1);
			// text is "caption box|caption", or "" when the box column is empty, even if a caption
			// is there.
			hot.text=f[4].isEmpty()? "": f[4]+"|"+f[5];
			hot.hotTitle=f[5];
			// Rows past 200 are skipped, so the count never exceeds 200.
			if (list.size()<200) list.add(hot);
		}
		return list.size();
	}

	/** Clip index of an audio file: start and end seconds (x, y) from "<code>_wave.txt", null when missing. */
	public FLOAT_POINT getFloatPoint(String content,int index) {
		// The section is the audio file's name, with one line per clip: index 1 reads the second
		// line.
		List<String[]> clips=items(dataDir+getBookCode()+"_wave.txt",content);
		if (index<0 || index>=clips.size()) return null;
		FLOAT_POINT point=new FLOAT_POINT();
		point.x=StrCls.toFloat(clips.get(index)[0],0);
		point.y=StrCls.toFloat(clips.get(index)[1],0);
		return point;
	}
	/** Audio files are in the data folder (or raw resources) under their key. */
	public String getAudioPath(String key) { return key; }
	/** Reopen the audio file for every clip: anAudio drops its player when a file plays to its end. */
	public boolean canResume() { return true; }

	/** Play mode: PLAY_* in the reader, MODE_* in the word list. */
	public int getAudioMode() { return audioMode; }
	public void setAudioMode(int mode) { audioMode=mode; }

	/** The book script "<code>_script.txt" (PageTextView). */
	public String readString(String section,String key,String def) {
		String v=FileCls.readIni(dataDir+getBookCode()+"_script.txt",section,key);
		return v==null? def: v;
	}
	public int readSection(String section,List<String> list) { return FileCls.readSection(dataDir+getBookCode()+"_script.txt",section,list); }

	/**
	 * Records page as the reading position of the user's book: LastPage (the lesson screen), and
	 * the lesson that holds it (the main shelf's resume). Written to the file by saveProgress.
	 */
	public void saveCurrentPageIndex(int page) {
		List<LESSON_INFO> lessons=new ArrayList<LESSON_INFO>();
		int index=-1,count=loadLessons(lessons,false);
		// Keeps the last lesson in file order whose first page is at or below page. Lessons at 0,
		// 10 and 20 with page 15 give index 1 and order 10; a page before every lesson gives -1
		// and -1.
		for (int i=0; i<count; i++) if (lessons.get(i).lessonOrder<=page) index=i;
		// setProperty skips the file write that set would do, and unsaved tells saveProgress to
		// write it later.
		store.setProperty(currentUser()+"/LastPage",String.valueOf(page));
		store.setProperty(currentUser()+"/LessonIndex",String.valueOf(index));
		store.setProperty(currentUser()+"/LessonOrder",String.valueOf(index<0? -1: lessons.get(index).lessonOrder));
		savedPage=page;
		unsaved=true;
	}

	// a change not yet written to the file (the screens' ticker threads write it)
	volatile boolean unsaved;
	public boolean needsSave() { return unsaved || savedPage!=currentPage; }
	public synchronized void saveProgress() {
		// Synchronized, so ticker threads do not save at once. A page moved since the last record
		// is recorded first, then one save writes every pending change, word flags included.
		if (savedPage!=currentPage) saveCurrentPageIndex(currentPage);
		unsaved=false;
		store.save();
	}

	/** Repeat marks of the book, "startPage,startPos,endPage,endPos" separated by ";". */
	List<String[]> marks() {
		List<String[]> list=new ArrayList<String[]>();
		// Empty entries, such as those from an unset key, are skipped, and missing fields of a
		// mark read as 0.
		for (String mark : StrCls.split(store.get("Marks/"+getBookCode(),""),";")) if (!mark.isEmpty()) list.add(StrCls.splitPadded(mark,",",4));
		return list;
	}
	public REPEAT_MARK getRepeatMark(int index) {
		List<String[]> list=marks();
		if (index<0 || index>=list.size()) return null;
		REPEAT_MARK mark=new REPEAT_MARK();
		// markId counts from 1, one above the index.
		mark.markId=String.valueOf(index+1);
		mark.startPage=StrCls.toInt(list.get(index)[0]);
		mark.startPos=StrCls.toInt(list.get(index)[1]);
		mark.endPage=StrCls.toInt(list.get(index)[2]);
		mark.endPos=StrCls.toInt(list.get(index)[3]);
		return mark;
	}
	public REPEAT_MARK addRepeatMark(int startPage,int startPos,int endPage,int endPos) {
		String text=store.get("Marks/"+getBookCode(),"");
		store.set("Marks/"+getBookCode(),(text.isEmpty()? "": text+";")+startPage+","+startPos+","+endPage+","+endPos);
		// The new mark is the last one, so its index is the count minus one. Start and end are not
		// checked against each other.
		return getRepeatMark(marks().size()-1);
	}
	/** Labels of the marks as the reader shows a new one. */
	public int loadMarkList(List<String> list) {
		list.clear();
		// getRepeatMark is called with 0, 1, 2 and so on until it gives null, and it reads the
		// stored text again for every mark.
		for (REPEAT_MARK m; (m=getRepeatMark(list.size()))!=null; )
			list.add(m.startPage==m.endPage? String.format("%s:第%d页",m.markId,m.startPage): String.format("%s:第%d页-第%d页",m.markId,m.startPage,m.endPage));
		return list.size();
	}
	/** 0 repeats the chosen mark, 2 stops after the last, else all marks in turn. */
	public int getRepeatMode() { return userSet.repeatMode; }

	// ---- the word list ----

	// the unit the word list shows: a lesson id, or "Word" for the whole book
	public String currentUnit="";

	/** The word list of the user's book ("<code>_wordlessoninfo.txt"); false without one. */
	public boolean openWordConfig(String user) {
		bookConfig.bookNames=titleOf(user);
		// The word file is copied and read only to see that it has text.
		return !fileText(user+"_wordlessoninfo.txt").isEmpty();
	}
	/** Makes unit (a lesson id or "Word") the word list's; false when it has no words. */
	public boolean setCurrentLesson(String unit) {
		currentUnit=unit;
		// currentUnit changes even when the unit has no words and false comes back.
		return loadWords(unit,new ArrayList<WORD_INFO>())>0;
	}
	/** The book's group among the main shelf's categories, its code and its title. */
	public int currentGroupIndex() {
		List<String[]> list=items(dataDir+"main_book.txt","Category");
		// -1 when the book's group is not a Category of the main shelf.
		for (int i=0; i<list.size(); i++) if (list.get(i)[0].equals(getGroupKey(getBookCode()))) return i;
		return -1;
	}
	public String lookupGroup(int index) {
		List<String[]> list=items(dataDir+"main_book.txt","Category");
		return index>=0 && index<list.size()? list.get(index)[0]: "";
	}
	/** Title of the current unit: its lesson, or 单词 for the whole book. */
	public String loadGroupName() {
		List<LESSON_INFO> lessons=new ArrayList<LESSON_INFO>();
		loadLessons(lessons,false);
		// The result is trimmed, so a lesson with no name shows just its id.
		for (LESSON_INFO lesson : lessons) if (lesson.lessonId.equals(currentUnit)) return (lesson.lessonId+" "+lesson.lessonName).trim();
		return "Word".equals(currentUnit)? "单词": currentUnit;
	}
	/** Row height of the word list on phones (tablets use 250). */
	public int getItemHeight() { return 150; }

	/**
	 * Words of a unit ("Word" or "": every lesson's), [<lesson id>] lines of the word file:
	 * audio file|timing index|second timing index|word|Chinese|note; marks and errors from the store.
	 */
	public int loadWords(String unit,List<WORD_INFO> list) {
		list.clear();
		String path=dataDir+getBookCode()+"_wordlessoninfo.txt";
		List<String> units=new ArrayList<String>();
		List<LESSON_INFO> lessons=new ArrayList<LESSON_INFO>();
		loadLessons(lessons,false);
		// "" and "Word" take every lesson in file order. An id that matches no lesson gives no
		// words, even if the file has that section.
		for (LESSON_INFO lesson : lessons) if (StrCls.isEmpty(unit) || unit.equals("Word") || unit.equals(lesson.lessonId)) units.add(lesson.lessonId);
		boolean bilingual=isChineseCourse();
		for (String id : units) {
			List<String[]> lines=items(path,id);
			for (int i=0; i<lines.size(); i++) {
				String[] f=lines.get(i);
				WORD_INFO word=new WORD_INFO();
				word.content=f[0];
				word.forwardClip=StrCls.toInt(f[1],-1);
				word.reverseClip=StrCls.toInt(f[2],-1);
				word.phonetic=f[3];
				word.translation=f[4];
				word.meaning=f[5];
				word.sortOrder=i;
				// Flags follow the Chinese column in Chinese courses and the word column
				// otherwise, plus the row's place in its unit. So the same text at two places
				// keeps two flags, and reordering the file moves flags to other words.
				String key=bilingual? word.translation: word.phonetic;
				word.markFlag=wordFlag(key,i,"mark");
				word.errorFlag=wordFlag(key,i,"error");
				list.add(word);
			}
		}
		return list.size();
	}
	// flags of a word (its text and place in the unit): "mark" (the word list), "error" (tests)
	String flagKey(String key,int sortOrder,String flag) { return "Words/"+getBookCode()+"/"+flag+"/"+key+"#"+sortOrder; }
	int wordFlag(String key,int sortOrder,String flag) { return StrCls.toInt(store.get(flagKey(key,sortOrder,flag),"0")); }
	public void updateFlag(String key,int sortOrder,String flag,int value) {
		store.setProperty(flagKey(key,sortOrder,flag),String.valueOf(value));
		// The change stays in memory until saveProgress writes the store.
		unsaved=true;
	}
	/** The book's marked (重点库) or error (错题库) words. */
	public int loadFiltered(boolean marked,boolean errors,List<WORD_INFO> list) {
		loadWords("Word",list);
		// && binds tighter than ||: with both true a word needs both flags, and with both false
		// nothing is removed.
		list.removeIf(w -> marked && w.markFlag<=0 || errors && w.errorFlag<=0);
		return list.size();
	}
	public void clearErrorBook() {
		// The trailing "/" limits this to error flags, and the change waits for saveProgress.
		store.removeAll("Words/"+getBookCode()+"/error/");
		unsaved=true;
	}
}
