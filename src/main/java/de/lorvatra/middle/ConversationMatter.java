package de.lorvatra.middle;

/**
 * Something a transaction has to tell the user: a title, the lines of the message and the sound to
 * play with it.
 */
public class ConversationMatter
{
	private final String title;
	private final String[] lines;
	private final String soundToPlay;

	public ConversationMatter(String title, String[] lines, String soundToPlay)
	{
		this.title = title;
		this.lines = lines;
		this.soundToPlay = soundToPlay;
	}

	public String getTitle()
	{
		return title;
	}

	public String[] getLines()
	{
		return lines;
	}

	public String getSoundToPlay()
	{
		return soundToPlay;
	}
}
