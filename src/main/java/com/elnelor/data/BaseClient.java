/*
 * Abstract runnable network client that picks a server from a small DDNS list, probes it with a
 * "Check" command, and sends encrypted comma-delimited commands through CFSCP. It tracks
 * consecutive failures to move connectState between connected and lost. Failover rotates
 * activeDdnsIndex and persists it in user.ini. Commands meant for later sending are put into
 * taskQueue as PendingTask objects, and announcement counters are kept in two MessageState objects
 * whose last ids are saved to user.ini.
 */
package com.elnelor.data;

import android.os.Handler;

import com.elnelor.common.CFSCP;
import com.elnelor.common.CTextDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Scaffolding for the networking system */
public abstract class BaseClient implements Runnable {
	DebugCls debugLog = new DebugCls(null);

	static int defaultPort = 42430;
	public int port;

	String host;
	
	String mask;
	
	static String encKey = "Nw7TVrZN]Du7LOr]Z(Q";	
	static String encIv = "7IWSJDlQfFA)JDDcG8e[zDHBSK8ze";	
	
	// 0: initial, 1: connected, 2: lost after repeated request failures
	int connectState;
	
	
	int timeoutFlag;
	int timeoutMs;

	int sessionState;
	int   loginCount;
		static final public int CODE_0	= 0;
		static final public int CODE_1	= 1;
		static final public int CODE_2	= 2;
		static final public int CODE_3	= 3;
		static final public int CODE_4	= 4;
		static final public int CODE_5	= 5;
		static final public int CODE_6	= 6;
		static final public int CODE_10	= 10;
		static final public int CODE_11	= 11;
		static final public int CODE_12	= 12;
		static final public int CODE_102 = 102;
		static final public int CODE_103 = 103;
		static final public int CODE_104 = 104;
	 
		static final public int CODE_203Find = 203;
		static final public int CODE_203play = 204;
		static final public int CODE_205 = 205;
		static final public int CODE_206 = 206;
		static final public int CODE_207 = 207;
		static final public int CODE_208 = 208;
		static final public int CODE_209 = 209;
		static final public int CODE_210 = 210;
		static final public int CODE_211 = 211;
		static final public int CODE_212 = 212;
		static final public int CODE_213 = 213;
		static final public int CODE_216 = 216;
		static final public int CODE_218 = 218;
		static final public int CODE_220 = 220;
		static final public int CODE_222 = 222;
		
		static final public int CODE_224 = 224;
		static final public int CODE_225 = 225;
		static final public int CODE_230 = 230;
		static final public int CODE_231 = 231;
		static final public int CODE_232 = 232;
		static final public int CODE_233 = 233;
		static final public int CODE_234 = 234;
		static final public int CODE_235 = 235;
		static final public int CODE_236 = 236;
		static final public int CODE_237 = 237;
		static final public int CODE_238 = 238;
		static final public int CODE_243 = 243;
		static final public int CODE_260 = 260;
				
		static final public int CODE_241 = 241;
		static final public int CODE_239 = 239;
		static final public int CODE_240 = 240;
		static final public int CODE_219 = 219;
		static final public int CODE_242 = 242;
		static final public int CODE_244 = 244;
		static final public int CODE_245 = 245;
		static final public int CODE_246 = 246;
		static final public int CODE_247 = 247;
		static final public int CODE_248 = 248;
		static final public int CODE_249 = 249;
		static final public int CODE_250 = 250;	
		static final public int CODE_261 = 261;
		
		
	public static final int CODE_0B   = 0;
	public static final int CODE_1B   = 1;
	public static final int CODE_2B   = 2;
	public static final int CODE_223  = 223;
	public static final int STATE_100 = 100;
	public static final int STATE_101 = 101;
	public static final int STATE_105 = 105;

	static int serverCount = 2;
	int serverTime;

	int ctrlRight; // 特殊权限标志
	int activeDdnsIndex;	//0-1
	String userId = "";		// 用户账号
	String userLevel;		// 用户级别
	String clientType;
	String appId;
	String channel;			// 当前频道
	String token;
	int protocolVersion;
	String platform;
	int retryIndex;

	/**
	 * Address used by requestWithFailover; an empty value makes the next request rotate to the
	 * next DDNS entry.
	 */
	String activeAddress = "";	//当前可连上的服务地址

	public String currentAddress;
	/**
	 * Count of consecutive empty replies; requestRaw resets it on success.
	 */
	int failCount;
	String dataDir;
	
	int lastRequestTime;	
	int pendingAction;
	
	// comma-separated operations that may be sent; empty allows all
	String allowedOperations = "";

	MessageState userMsgState = new MessageState();
	boolean userMsgEnabled;
	MessageState sysMsgState = new MessageState();
	boolean sysMsgEnabled;
	/**
	 * Indexed by activeDdnsIndex, so it holds serverCount entries of the form "host" or
	 * "host:port".
	 */
	String[] ddnsEntries = new String[serverCount];

	List<PendingTask> taskQueue = new ArrayList<PendingTask>();

	public boolean connected	= false;
	public boolean paused	= false;
	int taskState;

	public String extraInfo;
 	 
	/**
	 * Restores the announcement ids, CtrlRight and the active DDNS index from dataDir +
	 * "user.ini". When no index has been stored, a random 0 or 1 is used as the starting server.
	 */
	BaseClient(String dataDir, String appId, String clientType, String platform, String channel) {
		this.dataDir   = dataDir;
		this.appId	  = appId;
		this.clientType = clientType;
		this.channel = channel;
		this.platform = platform;
		
		this.userLevel	= "1";
		this.userId = "";
		setHost(appId);
		
		this.extraInfo = "";
		loginCount			= 0;
		this.taskState 			= STATE_100;
		failCount = 0;
		connected			= false;
		paused = false;
		connectState = 0;
		this.timeoutMs			= 300;
 
		resetSysMsg();
		resetUserMsg();
	 	
		//保存系统消息和用户消息的上次索引，用于下次打开APP从oldId到newId
		sysMsgState.lastId	= FileCls.readIniInt(dataDir + "user.ini", "Announce", "SysMsgId", 0);
	 	 
		userMsgState.lastId	= FileCls.readIniInt(dataDir + "user.ini", "Announce", "UserMsgId", 0);
		
		ctrlRight	= FileCls.readIniInt(dataDir + "user.ini", "System", "CtrlRight", 0);
		
		activeDdnsIndex	= FileCls.readIniInt(dataDir + "user.ini", "System", "activeDDNS", randomInt(0,1));
		sysMsgEnabled	= true;
		userMsgEnabled	= true;
	}
	
       /**
        * Returns nLow plus a non-negative remainder modulo nHigh + 1; for the constructor's call
        * (0, 1) that is 0 or 1.
        */
       public int randomInt(int nLow, int nHigh)
        {
            if (nLow == nHigh)
            {
                return nLow;
            }
            Random r = new Random(System.currentTimeMillis());
            int diff = nHigh + 1;
            return nLow + (int) ((Math.abs(r.nextInt()) % diff));
        }

	void setHost(String host){
		this.host	= host;
	}
	
	String getHost(){
		return host;
	}
	
	/**
	 * The index is zero-based, so index 0 gives "DNS1".
	 */
	public String getDnsName(){
		return String.format("DNS%d", activeDdnsIndex + 1);
	}
	
	public void setActiveDdns(int activeDdnsIndex){
		this.activeDdnsIndex	= activeDdnsIndex;
		FileCls.writeIniInt(dataDir + "user.ini", "System", "activeDDNS", activeDdnsIndex);
	}
	

	
	/**
	 * Returns the cached activeAddress if there is one. Otherwise it tries up to serverCount
	 * entries starting at the active index; e.g. with index 1 and 2 servers it tries 1, then 0. An
	 * entry succeeds only if it resolves and passes checkResponse, and then its index is
	 * persisted.
	 */
	protected String fetchAddress(){
		if (activeAddress.length() > 0){
			connectState	= 1;
			return activeAddress;
		}
		
		for (int j = 0; j < serverCount; j++){
			String address = resolveAddress(ddnsEntries[activeDdnsIndex]);
			if (address.length() > 0){
				setPortFromEntry(ddnsEntries[activeDdnsIndex]);
				if (checkResponse(address)){
					setActiveDdns(activeDdnsIndex);
					return address;
				}
			}
			activeDdnsIndex = (activeDdnsIndex+1)%serverCount;
		}
		return "";
	}
	
	/**
	 * A reply passes only if it is non-empty and its first SEPARATOR field (split into at most 4)
	 * is "success"; any exception counts as a failure.
	 */
	private boolean checkResponse(String address) {
		try {
			String reply	= requestRaw(address, "Check", "0");
			String[] fields	= StrCls.split(reply, CTextDB.SEPARATOR, 4);
			if (reply.length() == 0){
				return false;
			}
			if (fields[0].equals("success")){
				return true;
			}
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	
	}

	/**
	 * Strips a ":port" suffix, so "a.b:8000" resolves "a.b". A colon at index 0 is not treated as
	 * a port separator.
	 */
	String resolveAddress(String name){
		String host;
		int colonIndex = name.indexOf(":");
		if (colonIndex > 0){
			host	= name.substring(0, colonIndex);
		}
		else{
			host	= name;
		}
		
		return FileCls.resolveHost(host);
	}
	
	/**
	 * Sets the shared port field used by requestRaw: "a.b:8000" gives 8000, and no colon gives
	 * defaultPort 42430.
	 */
	void setPortFromEntry(String name){
		int colonIndex = name.indexOf(":");
		if (colonIndex > 0){
			port	= StrCls.toInt(name.substring(colonIndex + 1, name.length()));
		}
		else{
			port	= defaultPort;
		}

	}
	
	String requestWithArgs(String address, String cmd, String[] arrParams, int n){
		return requestRaw(address, cmd, StrCls.join(arrParams, CTextDB.SEPARATOR, n));
	}
	
	/**
	 * Sends eight comma-separated header fields, then ":" and the params, with a 5000 ms timeout.
	 * An empty reply increments failCount; when it reaches 3 (e.g. going from 2 to 3),
	 * currentAddress is cleared and a connected state becomes lost (2). Any non-empty reply marks
	 * the client connected.
	 */
	String requestRaw(String address, String cmd, String params)
	{
		lastRequestTime	= StrCls.timestamp();
		String message = String.format("%s,%s,%s,%s,%s,%s,%s,%s:%s", cmd, platform, channel, host, userId, clientType, GlobalCache.clientInfo, extraInfo, params);
		 CFSCP Sockcmd = new CFSCP();
		 Sockcmd.configure(0, this.timeoutFlag);
		 Sockcmd.setCipher(encKey, encIv);
		 String result = Sockcmd.sendReceive(address, port, message, 5000);
		 if (result.equals("")){
			 if(++failCount >= 3){
				 currentAddress = "";
				 if (connectState==1){
					 connectState=2;
				 }
			 }
			 return "";
		 }
		 else{
			 failCount = 0;
			 connectState=1;
			 return result;
		 }
	}
	
	
	/**
	 * Persists the new index so the next start begins from this server.
	 */
	public int nextDdns(){
		activeDdnsIndex = (activeDdnsIndex + 1)%serverCount;
		FileCls.writeIniInt(dataDir + "user.ini", "System", "activeDDNS", activeDdnsIndex);
		return activeDdnsIndex;
	}
	
	/**
	 * Each of the serverCount rounds first retries the cached address. On an empty reply it
	 * rotates, re-resolves into activeAddress and probes. If the probe passes, the result of one
	 * more request is returned even if it is empty. An unresolvable entry leaves activeAddress
	 * empty, so the next round goes straight to rotation.
	 */
	String requestWithFailover(String cmd, String params){
		for (int j = 0; j < serverCount; j++){
			if (activeAddress.length() > 0){
				String reply	= requestRaw(activeAddress, cmd, params);
				if (!StrCls.isEmpty(reply)){
					return reply;
				}
			}
			
			nextDdns();
			activeAddress	= resolveAddress(ddnsEntries[activeDdnsIndex]);
			if (activeAddress.length() > 0){
				setPortFromEntry(ddnsEntries[activeDdnsIndex]);
				if (checkResponse(activeAddress)){
					return requestRaw(activeAddress, cmd, params);
				}
			}
		}
		return "";

	}	

				   	
	@Override public abstract void run();
	
	private void sleep(int n){
	    try {
			Thread.sleep(n);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * maxTime is in seconds, split into 100 ms ticks, so 3 gives 30 sleeps. With loggingIn set, it
	 * returns false as soon as taskState leaves STATE_100/101. Otherwise it returns true after the
	 * full wait.
	 */
	protected boolean waitFor(int maxTime, boolean loggingIn){
	    for (int i = 0; i < maxTime * 10; i++){
	    	if (loggingIn == true){
	    		if (taskState != STATE_100 && taskState != STATE_101){
	    			return false;
	    		}
	    	}
			sleep(100);
		}
	    return true;
	}

	
	/**
	 * Only the first count parameters are joined, so callers can pass a larger, mostly empty
	 * array. Adding a task always sets taskState to CODE_103, the same as markPending.
	 */
	void enqueueTask(String cmd, String[] arrParams, int count, int messageId, Handler callbackHand) {
		PendingTask task = new PendingTask();

		task.command = cmd;
		task.params = StrCls.join(arrParams, CTextDB.SEPARATOR, count);
		task.messageId = messageId;
		task.handler = callbackHand;
		taskQueue.add(task);
		
		setTaskState(CODE_103); 
	}

	/**
	 * Ignored once requestRaw has cleared currentAddress after repeated failures.
	 */
	public void setPendingAction(int action){
		if (!currentAddress.equals("")){
			pendingAction = action;
		}
	}
	
	 void setTaskState(int code){
		 taskState = code;
	 }
	 
	void markPending() {
		setTaskState(CODE_103);
	} 
	 
	void enqueueSync(String currentTime) {
		String[] arrParams = new String[10];
		arrParams[0] = currentTime;
		enqueueTask("Sync", arrParams, 1, 0, null);
	}

	/**
	 * System messages are handled before user messages, and only one kind is cleared per call. Its
	 * lastId is incremented and saved so the next app start resumes from there.
	 * userMsgState.lastCheck is updated only when no system message was pending.
	 */
	boolean takeAnnouncement(MessageState msgs) {
		sysMsgState.lastCheck	= StrCls.timestamp();
		if (sysMsgState.count > 0) {//有系统消息
			resetSysMsg();
			
			sysMsgState.lastId++;
			FileCls.writeIniInt(dataDir + "user.ini", "Announce", "SysMsgId", sysMsgState.lastId);
			return true;
		}
		userMsgState.lastCheck = StrCls.timestamp();
		if (userMsgState.count > 0) {		
			resetUserMsg();
			
			userMsgState.lastId++;
			FileCls.writeIniInt(dataDir + "user.ini", "Announce", "UserMsgId", userMsgState.lastId);
			return true;
		}

		return false;
	}

	void resetUserMsg() {
		userMsgState.content	= "";
		userMsgState.lastCheck = 0;
		userMsgState.count	= 0;
		userMsgState.detail	= "";
	}
	
	void resetSysMsg() {
		sysMsgState.content	= "";
		sysMsgState.lastCheck = 0;
		sysMsgState.count	= 0;
		sysMsgState.detail	= "";
	}

	
	/** Send a user's action in the sandbox for this app */	 
	public void sendUserOperate(String operate, String extra) {
		// only make calls if they are allowed
		if (allowedOperations.length() > 0 && allowedOperations.indexOf("," + operate + ",") < 0) {
			// The match needs commas on both sides, so the list must start and end with a comma:
			// ",Share," allows "Share", but "Share,Login" blocks "Share".
			return;
		}
		String[] arrParams = new String[10];
		arrParams[0] = operate;
		arrParams[1] = extra;
		enqueueTask("UserOperate", arrParams, 2, CODE_206, null);
	}

	/** Send a user's suggestion. */
	public void suggest(String message, Handler callbackHand) {
		// Unlike sendUserOperate, this passes the caller's Handler along with the task and applies
		// no operation filter.
		String[] arrParams = new String[10];
		arrParams[0] = message;
		enqueueTask("Suggest", arrParams, 1, CODE_206, callbackHand);
	}
	
	/**
	 * Never returns less than serverTime; if the server clock is ahead of the local clock, the
	 * server's seconds are used.
	 */
	public int currentTime() {
		int now = (int) (System.currentTimeMillis() / 1000);
		return (serverTime > now) ? serverTime : now;
	}
}
