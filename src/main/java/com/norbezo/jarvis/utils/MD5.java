/*
 * Hashes a string with MD5 into hex, or returns null if MD5 is unavailable.
 */
package com.norbezo.jarvis.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static String calculate(String str) {
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			byte [] data = str.getBytes();
			m.update(data, 0, data.length);
			// Signum 1 keeps the value non-negative; toString(16) drops leading zeros, so results
			// can be shorter than 32 characters.
			BigInteger i = new BigInteger(1,m.digest());
			return i.toString(16);
		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
