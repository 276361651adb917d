package com.zenveria.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of strings: API call signatures, PDF file names and stored password and PIN hashes.
 */
public class Hasher {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of str, for example "" gives
	 * "d41d8cd98f00b204e9800998ecf8427e". null gives null.
	 */
	public static String getHashFromString(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				int b = digest[i] & 0xff;
				out[i * 2] = HEX[b >>> 4];
				out[i * 2 + 1] = HEX[b & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
