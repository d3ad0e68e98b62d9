/*
 * Sends one encrypted text request to the sync server and reads one encrypted reply, on a fresh
 * socket for each call. setCipher must run first, since crypt uses the key and IV it derives. Both
 * sides frame each message with a length prefix.
 */
package com.elnelor.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One request and one reply over a TCP connection to the sync server. Each way a frame is a
 * 4-byte big-endian length and then that many bytes: the UTF-8 text encrypted with
 * AES/CBC/PKCS5Padding, key and IV being the first 16 bytes of SHA-256 of the strings given to
 * setCipher. The server (stubs/sync/SyncServer.java) holds its own copy of these lines.
 */
public class CFSCP {
	SecretKeySpec key;
	IvParameterSpec iv;

	// Mode 0, the only one used, is this plain request/reply; the timeout flag changes nothing here.
	public void configure(int mode,int timeoutFlag) {
	}

	public void setCipher(String key,String iv) {
		this.key = new SecretKeySpec(sha256(key), 0, 16, "AES");
		this.iv = new IvParameterSpec(sha256(iv), 0, 16);
	}

	/** Returns the reply text, or "" on any failure. */
	public String sendReceive(String address,int port,String message,int timeoutMs) {
		try (Socket socket = new Socket()) {
			// timeoutMs bounds both the connect and each read of the reply.
			socket.connect(new InetSocketAddress(address, port), timeoutMs);
			socket.setSoTimeout(timeoutMs);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The length sent is that of the ciphertext, which PKCS5 padding rounds up to a
			// multiple of 16, so 5 text bytes go out as 16.
			byte[] data = crypt(Cipher.ENCRYPT_MODE, message.getBytes(StandardCharsets.UTF_8));
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			data = new byte[in.readInt()];
			in.readFully(data);
			return new String(crypt(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure, such as a refused connect, a timeout or bad padding, gives the empty
			// string.
			return "";
		}
	}

	byte[] crypt(int mode, byte[] data) throws Exception {
		// A new Cipher is made for each call, as every message is encrypted from the same IV.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, iv);
		return cipher.doFinal(data);
	}

	static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
