package com.elnelor.common;

/** SKELETON: filled by issue 6. */
public class CFSCP {
	public void configure(int mode,int timeoutFlag) {
	}
	public void setCipher(String key,String iv) {
	}
	public String sendReceive(String address,int port,String message,int timeoutMs) {
		return "";
	}
}
