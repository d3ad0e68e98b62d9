package com.elnelor.data;

import android.os.Handler;

/** SKELETON: filled by issue 6. */
public class SyncClient extends BaseClient {
	public Handler handler;
	public String serverAddress;
	public boolean connected;

	public SyncClient(String dataDir, String userName, String userKey, String appId, String clientInfo, String deviceModel, LocalDatabase db, boolean flag) {
		super(dataDir, appId, "", "", "");
	}

	@Override
	public void run() {
	}
}
