package de.lorvatra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects hints, e.g. the reasons why a record may not be deleted. Empty means no hint.
 */
public class HintContainer
{
	private final List<String> hints = new ArrayList<String>();

	/** Adds a hint; null or empty texts are ignored. */
	public void addHint(String hint)
	{
		if (hint != null && hint.length() > 0) {
			this.hints.add(hint);
		}
	}

	/** Adds all hints of another container. */
	public void addHint(HintContainer other)
	{
		if (other != null) {
			this.hints.addAll(other.hints);
		}
	}

	public boolean isEmpty()
	{
		return this.hints.isEmpty();
	}

	/** @return the hints, one per line */
	@Override
	public String toString()
	{
		return String.join("\n", this.hints);
	}
}
