package de.lorvatra.util;

/**
 * Replaces terms in a text by the terms a customer wants to see instead (set with
 * {@link Miscellaneous#setTermSwapping(TermSwapping)}).
 */
public interface TermSwapping
{
	/** @return the text with its terms replaced */
	String swap(String text);
}
