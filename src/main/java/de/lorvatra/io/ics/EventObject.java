package de.lorvatra.io.ics;

import java.util.Date;

/**
 * One calendar event (VEVENT) for {@link ICalWriter}: title, description, begin and whether it
 * lasts the whole day.
 */
public class EventObject
{
	private String title = "";
	private String description = "";
	private Date beginDate;
	private boolean anAllDayEvent = false;

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return this.description;
	}

	/**
	 * @param description the text; line breaks may be given as real line breaks or already as the
	 *        two characters backslash and n
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	public Date getBeginDate()
	{
		return this.beginDate;
	}

	public void setBeginDate(Date beginDate)
	{
		this.beginDate = beginDate;
	}

	public boolean isAnAllDayEvent()
	{
		return this.anAllDayEvent;
	}

	/** @param anAllDayEvent true: the event takes the whole day of the begin date */
	public void setAnAllDayEvent(boolean anAllDayEvent)
	{
		this.anAllDayEvent = anAllDayEvent;
	}
}
