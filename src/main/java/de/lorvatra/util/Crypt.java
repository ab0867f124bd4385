package de.lorvatra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encryption of passwords: the first 10 bytes of the SHA-256 digest as 20 lower-case hex
 * digits, so that it fits the password columns (the reader's LsPasswort holds 20 characters). An
 * empty password stays empty, so "no password" can still be told apart.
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
			for (int i = 0; i < 10; i++) {
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
