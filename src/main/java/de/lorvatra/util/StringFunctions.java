package de.lorvatra.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers: literal replacing, splitting into lines and elements, digit parts of class
 * names, search and sort forms of catalogue texts, check digits.
 */
public class StringFunctions
{
	private static final int SORT_VALUE_LENGTH = 254;

	/** Replaces every occurrence of the literal text from by to; null stays null. */
	public static String replaceAll(String s, String from, String to)
	{
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		return s.replace(from, to == null ? "" : to);
	}

	/** Splits a text at its line breaks (\r\n, \n or \r); a null or empty text has no lines. */
	public static String[] getStringLines(String s)
	{
		if (s == null || s.length() == 0) {
			return new String[0];
		}
		return s.split("\r\n|\n|\r");
	}

	/**
	 * Splits a text at the literal delimiter; each element is trimmed. A null or blank text has no
	 * elements.
	 */
	public static String[] getElements(String s, String delimiter)
	{
		if (s == null || s.trim().length() == 0) {
			return new String[0];
		}
		List<String> result = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(delimiter, start)) >= 0) {
			result.add(s.substring(start, pos).trim());
			start = pos + delimiter.length();
		}
		result.add(s.substring(start).trim());
		return result.toArray(new String[result.size()]);
	}

	/** @return the first run of digits in s, e.g. "09" for "09/10"; "" if there is none */
	public static String extractDigitPart(String s)
	{
		if (s == null) {
			return "";
		}
		int start = 0;
		while (start < s.length() && !Character.isDigit(s.charAt(start))) {
			start++;
		}
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return s.substring(start, end);
	}

	/** Adds one to a digit string, keeping its width with leading zeros ("09" gives "10"). */
	public static String increaseDigits(String digits)
	{
		return changeDigits(digits, 1);
	}

	/** Subtracts amount from a digit string, keeping its width with leading zeros. */
	public static String decreaseDigits(String digits, int amount)
	{
		return changeDigits(digits, -amount);
	}

	private static String changeDigits(String digits, int delta)
	{
		long value = Long.parseLong(digits) + delta;
		String result = Long.toString(Math.abs(value));
		while (result.length() < digits.length()) {
			result = "0" + result;
		}
		return value < 0 ? "-" + result : result;
	}

	/**
	 * The form a text is stored and searched in (the ...SF columns): upper case, German umlauts
	 * and ß written out (Ä = AE, ß = SS), other accents removed.
	 */
	public static String getSearchValue(String s)
	{
		if (s == null) {
			return "";
		}
		String u = s.toUpperCase();
		u = u.replace("Ä", "AE").replace("Ö", "OE").replace("Ü", "UE").replace("ẞ", "SS");
		return removeAccents(u);
	}

	/**
	 * The form a text is sorted by: upper case, umlauts sorted with their base letter, ß as SS,
	 * cut to the width of the sort column.
	 */
	public static String getSortValue(String s)
	{
		if (s == null) {
			return "";
		}
		String u = removeAccents(s.toUpperCase().replace("ẞ", "SS")).trim();
		return u.length() > SORT_VALUE_LENGTH ? u.substring(0, SORT_VALUE_LENGTH) : u;
	}

	private static String removeAccents(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	/**
	 * Tells whether a barcode looks typed with caps lock (German keyboard): it holds the shifted
	 * characters of the digit row, or letters that are all lower case.
	 */
	public static boolean seemsToBeCapsLock(String s)
	{
		if (s == null) {
			return false;
		}
		boolean letters = false;
		boolean upper = false;
		for (char c : s.toCharArray()) {
			if ("!\"§$%&/()=".indexOf(c) >= 0) {
				return true;
			}
			if (Character.isLetter(c)) {
				letters = true;
				upper |= Character.isUpperCase(c);
			}
		}
		return letters && !upper;
	}

	/** Appends a modulo 10 check digit (Luhn) computed over the digits of s. */
	public static String addCheckDigit(String s)
	{
		int sum = 0;
		boolean doubled = true;
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				int d = c - '0';
				if (doubled) {
					d *= 2;
					if (d > 9) {
						d -= 9;
					}
				}
				sum += d;
				doubled = !doubled;
			}
		}
		return s + ((10 - sum % 10) % 10);
	}
}
