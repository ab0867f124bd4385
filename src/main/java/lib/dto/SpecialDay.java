package lib.dto;

import java.util.Date;

/**
 * A row of a special-day window: a period from beginingDate to endingDate (which may be empty for
 * a single day), and whether the row is marked for deletion.
 */
public class SpecialDay {

	public Date beginingDate;
	public Date endingDate;
	public boolean isToDelete;
}
