/*
 * Provides SHA-1 hex digests, plus AES encryption and decryption with one fixed key for user
 * server frames and another for message server frames. The four public AES methods differ only in
 * mode and key.
 */
package com.welvorix.dpsiplib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and the AES encoding of the frames exchanged with the user server and the message server.
 */
public class MyFunction {
	private static final byte[] USER_KEY = "Wv7uSr#k2Q9pLx4e".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] MSG_KEY = "Mg3tZq!8dH5wNc1y".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Returns the SHA-1 of the UTF-8 bytes of text as lowercase hex.
	 */
	public static String SHA1(String text) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// Each byte becomes two hex digits, so the 20-byte SHA-1 digest becomes 40 characters. For
		// example, byte 0xF0 gives "f0", with the masks keeping the sign bits out.
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

	public static byte[] AesEncodeUserToByte(byte[] data) throws Exception {
		return aes(Cipher.ENCRYPT_MODE, USER_KEY, data);
	}

	public static byte[] AesDecodeUserToByte(byte[] data) throws Exception {
		return aes(Cipher.DECRYPT_MODE, USER_KEY, data);
	}

	public static byte[] AesEncodeMsgToByte(byte[] data) throws Exception {
		return aes(Cipher.ENCRYPT_MODE, MSG_KEY, data);
	}

	public static byte[] AesDecodeMsgToByte(byte[] data) throws Exception {
		return aes(Cipher.DECRYPT_MODE, MSG_KEY, data);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		// PKCS5 padding rounds the output up to the next 16-byte block: 5 bytes encrypt to 16, and
		// 16 bytes encrypt to 32. Decrypting with the wrong key or a bad length throws.
		return cipher.doFinal(data);
	}
}
