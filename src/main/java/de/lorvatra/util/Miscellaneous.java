package de.lorvatra.util;

/**
 * Miscellaneous helpers; holds the term swapping applied to texts shown to the user.
 */
public class Miscellaneous
{
	private static TermSwapping termSwapping;

	public static void setTermSwapping(TermSwapping swapping)
	{
		termSwapping = swapping;
	}

	/** @return the text with the customer's terms, or the text itself while no swapping is set */
	public static String getReplacement(String text)
	{
		TermSwapping swapping = termSwapping;
		if (swapping == null || text == null) {
			return text;
		}
		return swapping.swap(text);
	}
}
