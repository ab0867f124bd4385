package lib.wui;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.common.FrSpecialDayInterface;
import lib.data.A;
import lib.data.DoSpecialDay;
import lib.dto.SpecialDay;

/**
 * The smallest implementer of FrSpecialDayInterface, in place of the missing special-day windows
 * (Main special-days): it holds the stored periods of one day type, checks a new period with
 * checkValues against the periods of the other type, and stores it in SpecialDay when it passes.
 * Status texts and the failing line go to the terminal.
 */
public class SpecialDayList implements FrSpecialDayInterface
{
	private final DoSpecialDay.SpecialDayType type;
	private final PrintStream out;
	private final List<SpecialDay> days = new ArrayList<SpecialDay>();

	public SpecialDayList(DoSpecialDay.SpecialDayType type, PrintStream out)
	{
		this.type = type;
		this.out = out;
		DoSpecialDay doSpecialDay = new DoSpecialDay();
		for (Date[] period : doSpecialDay.getPeriods(type)) {
			days.add(newDay(period[0], period[1]));
		}
		doSpecialDay.free();
	}

	private static SpecialDay newDay(Date from, Date to)
	{
		SpecialDay day = new SpecialDay();
		day.beginingDate = from;
		day.endingDate = to;
		return day;
	}

	/**
	 * Adds the period (to may be null for one day) and stores it, unless checkValues refuses the
	 * list; returns whether it was stored.
	 */
	public boolean add(Date from, Date to, String description)
	{
		SpecialDay day = newDay(from, to);
		days.add(day);
		if (!checkValues(toSpecialDayList(), getInverseDayList())) {
			days.remove(day);
			return false;
		}
		DoSpecialDay doSpecialDay = new DoSpecialDay();
		doSpecialDay.newRowWithNextIdentifierAllocation();
		doSpecialDay.setDate(A.SPECIAL_DAY_START.getFieldName(), from);
		doSpecialDay.setDate(A.SPECIAL_DAY_END.getFieldName(), to);
		doSpecialDay.setText(A.SPECIAL_DAY_DESCRIPTION.getFieldName(), description);
		doSpecialDay.setText(A.SPECIAL_DAY_TYPE.getFieldName(), type.toString());
		boolean stored = doSpecialDay.insert();
		doSpecialDay.free();
		if (!stored) {
			days.remove(day);
		}
		out.println(type + " " + from + (to == null ? "" : " - " + to) + (stored ? " stored" : " not stored"));
		return stored;
	}

	@Override
	public DoSpecialDay.SpecialDayType getTypeOfDay()
	{
		return type;
	}

	@Override
	public DoSpecialDay.SpecialDayType getInverseTypeOfDay()
	{
		return type == DoSpecialDay.SpecialDayType.CLOSED ? DoSpecialDay.SpecialDayType.OPEN : DoSpecialDay.SpecialDayType.CLOSED;
	}

	@Override
	public String getInverseDayWindowName()
	{
		return getInverseTypeOfDay().toString();
	}

	@Override
	public List<SpecialDay> toSpecialDayList()
	{
		return days;
	}

	@Override
	public void setRemainingStatus(String statusText)
	{
		out.println(statusText);
	}

	@Override
	public void selectLine(int rowNumber)
	{
		SpecialDay day = days.get(rowNumber);
		out.println(type + " " + day.beginingDate + (day.endingDate == null ? "" : " - " + day.endingDate) + ":");
	}
}
