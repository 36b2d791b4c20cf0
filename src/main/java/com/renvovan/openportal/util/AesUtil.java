/*
 * Encrypts UTF-8 text with AES/ECB/PKCS5Padding under a fixed built-in key and returns the
 * ciphertext as lowercase hex. For example, a 5-byte input pads to one 16-byte block, which gives
 * 32 hex characters.
 */
package com.renvovan.openportal.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES 加密，结果为十六进制字符串，可直接拼在 url 上 */
public class AesUtil {

	private static final String KEY = "renvovanportal16";

	public static String encrypt(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
		byte[] bytes = cipher.doFinal(content.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops sign extension, so each byte yields exactly two digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
