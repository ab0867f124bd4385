package de.lorvatra.middle;

import java.util.Base64;

/**
 * Conversion of binary data (e.g. images) to text.
 */
public class ByteUtil
{
	/** @return the bytes as Base64 text */
	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}
}
