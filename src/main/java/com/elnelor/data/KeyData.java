/*
 * Wraps a Store over dir+"keydata.txt". The constructor reads Key and RegisterCode into public
 * fields, and every setter writes both the field and the file, so the fields match the file only
 * while changes go through these methods. A pending scan-pay order is kept field by field under
 * "Pay/" keys, with a "Pay" marker key that getScanPayInfo checks.
 */
package com.elnelor.data;

import com.elnelor.common.StrCls;
import com.elnelor.struct.SCAN_PAY_INFO;

/**
 * This device's key store under the data folder (keydata.txt): the device identity, the licence
 * key and order code the server granted this device, the random seed, and the pending scan-pay
 * order. Only server replies put codes here.
 */
public class KeyData {
	// userName is the device identity (the id MainActivity passes), userKey the stored licence key
	public String userName,userKey,registerCode;
	final BaseDB.Store store;

	public KeyData(String dir, String deviceId) {
		store=new BaseDB.Store(dir+"keydata.txt");
		userName=deviceId;
		userKey=store.get("Key","");
		registerCode=store.get("RegisterCode","");
	}

	/** 0 while no seed was stored. */
	public int getSeed() {
		return StrCls.toInt(store.get("Seed",""),0);
	}
	public void setSeed(int seed) {
		store.set("Seed",String.valueOf(seed));
	}

	public void setKey(String key) {
		userKey=key;
		store.set("Key",key);
	}

	/** Forgets everything stored for this device. */
	public void reset() {
		store.clear();
		store.save();
		// userName is kept, since it is the device id and not stored data.
		userKey=registerCode="";
	}

	public void setMode(int mode) {
		store.set("Mode",String.valueOf(mode));
	}

	/** The code of a Taobao order the server verified; "" clears it. */
	public void setRegisterCode(String code) {
		registerCode=code;
		store.set("RegisterCode",code);
	}

	public String getDeviceId() {
		return userName;
	}

	/** The pending scan-pay order, or null when there is none. */
	public SCAN_PAY_INFO getScanPayInfo() {
		if (store.get("Pay","").isEmpty()) return null;
		SCAN_PAY_INFO info=new SCAN_PAY_INFO();
		store.getFields("Pay/",info);
		return info;
	}

	public void saveScanPayInfo(SCAN_PAY_INFO info) {
		// Clearing "Pay" first removes the marker and every old field, and the final set writes
		// all of it in one save.
		store.removeAll("Pay");
		store.putFields("Pay/",info);
		store.set("Pay","1");
	}

	public void clearScanPayInfo() {
		store.removeAll("Pay");
		store.save();
	}
}
