package lib.data;

import java.sql.Date;

/**
 * Data of one reminder letter: the reader's media at one dunning level, with the date of the last
 * reminder sent.
 */
public class ReminderData extends LetterData {

	public int dunningLevel;
	public Date lastReminder;
}
