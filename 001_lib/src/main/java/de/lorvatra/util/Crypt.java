package de.lorvatra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encryption of passwords: the SHA-256 digest as lower-case hex. An empty password stays
 * empty, so "no password" can still be told apart.
 */
public class Crypt
{
	public static String encrypt(String text)
	{
		if (text == null || text.length() == 0) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
