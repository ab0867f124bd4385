package de.lorvatra.middle;

/**
 * A question a transaction asks before it goes on. Its aspect (the title) identifies it: the
 * caller confirms it by calling the transaction again with this aspect as the confirmed one.
 */
public class ConfirmationMatter extends ConversationMatter
{
	public ConfirmationMatter(String title, String[] lines, String soundToPlay)
	{
		super(title, lines, soundToPlay);
	}

	/** @return the text identifying this question among the confirmations of a transaction */
	public String getAspect()
	{
		return getTitle();
	}
}
