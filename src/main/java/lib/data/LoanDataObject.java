package lib.data;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import lib.common.Global;
import lib.common.Parameter;

/**
 * Base of the loan tables (DoAusl, DoLizenz): computes return dates and caches the reader of the
 * last computation.
 */
public abstract class LoanDataObject extends DataObjectWithSessionData {

	protected DateFormat dateFormatDdMmYyyy = new SimpleDateFormat("ddMMyyyy");

	protected DoLeser doLeser;
	protected DoKata doKata;
	private DoMedArt doMedArt;
	private DoLeserGru doLeserGru;
	private DoKataNutz doKataNutz;
	private DoSpecialDay doSpecialDay;
	private PreparedStatement statementForCourse;

	/**
	 * 0 means no reader loaded yet, so the first call of loadLeserIfChanged always loads.
	 */
	private int lastReader;
	protected String currenReaderPlz = "";
	protected int currentLeserGruNi;
	/**
	 * Slot i holds the reader's FrSpra(i+1)Id, compared with FrSpra(i+1)Id and NutzDauer(i+1) of
	 * the catalogue entry.
	 */
	private String[] currenReaderLanguages = new String[4];
	protected Date lastTargetDate;

	public LoanDataObject(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public LoanDataObject(Connection connection) {
		super(connection);
	}

	/**
	 * Creates the helper objects on this object's connection, once per instance.
	 */
	protected void createRelationshipIfNull() {
		if (doLeser == null) { register(doLeser = new DoLeser(getConnection())); }
		if (doKata == null) { register(doKata = new DoKata(getConnection())); }
		if (doMedArt == null) { register(doMedArt = new DoMedArt(getConnection())); }
		if (doLeserGru == null) { register(doLeserGru = new DoLeserGru(getConnection())); }
		if (doSpecialDay == null) { register(doSpecialDay = new DoSpecialDay(getConnection())); }
	}

	/**
	 * Reloads the reader only when the number differs from the cached one, so repeated bookings
	 * for one reader skip the database.
	 */
	protected void loadLeserIfChanged(int leserNi) {
		createRelationshipIfNull();
		if (lastReader != leserNi) {
			Logger.getInstance().debug(getClass(), "loading new reader with ID " + leserNi);
			doLeser.load(leserNi);
			currenReaderPlz = doLeser.getText("PLZ");
			currentLeserGruNi = doLeser.getInt(A.LESERGRUNI);
			for (int i = 0; i < currenReaderLanguages.length; i++) {
				currenReaderLanguages[i] = doLeser.getText("FrSpra" + (i + 1) + "Id");
			}
			lastReader = leserNi;
		}
	}

	/**
	 * The name of the user of the session, or an empty string without a known user.
	 */
	public String getRecordingUser() {
		if (edocd != null && edocd.getCurrentUser() != null) {
			return edocd.getCurrentUser().getUserName();
		}
		return "";
	}

	public Date getTargetDateForKatalogNi(int katalogNi, int leserNi, int auslGruNi, int leserGruNi, boolean isProlonging) {
		return getTargetDateForKatalogNi(katalogNi, leserNi, auslGruNi, leserGruNi, isProlonging, "");
	}

	public Date getTargetDateForKatalogNi(int katalogNi, int leserNi, int auslGruNi, int leserGruNi, boolean isProlonging,
			String schoolYear) {
		return getTargetDateForKatalogNi(katalogNi, leserNi, auslGruNi, leserGruNi, isProlonging, schoolYear,
				new Date(System.currentTimeMillis()));
	}

	/**
	 * The return date of a loan of the catalogue entry made on loanDate. A global special lend
	 * date wins. Learning aids are due at the end of a school year; other media after the loan
	 * period of the media type, replaced by a positive period of the reader group, and by a
	 * positive prolongation period of the media type when prolonging. Returns null if the school
	 * year end cannot be parsed.
	 */
	public synchronized Date getTargetDateForKatalogNi(int katalogNi, int leserNi, int auslGruNi, int leserGruNi,
			boolean isProlonging, String schoolYear, Date loanDate) {
		if (Global.getInstance().getSpecialLendDate() != null) {
			return Global.getInstance().getSpecialLendDate();
		}
		createRelationshipIfNull();
		int schoolYearEnd = Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE);
		doKata.load(katalogNi);
		if (isLearningAidHandling(schoolYearEnd, doKata)) {
			if (leserNi > 0 || lastReader != 0) {
				loadLeserIfChanged(leserNi);
			}
			return getTargetDateForLearningAid(katalogNi, leserNi, schoolYear, schoolYearEnd, loanDate);
		}

		int days = 0;
		if (doMedArt.load(doKata.getText(A.MEDART_KB))) {
			days = doMedArt.getInt(A.FRIST);
		}
		if (leserGruNi > 0 && doLeserGru.load(leserGruNi) && doLeserGru.getInt(A.FRIST) > 0) {
			days = doLeserGru.getInt(A.FRIST);
		}
		if (isProlonging && doMedArt.getInt("FristVerl") > 0) {
			days = doMedArt.getInt("FristVerl");
		}
		return getTargetDate(days, loanDate);
	}

	public boolean isLearningAidHandling(DoKata doKata) {
		return isLearningAidHandling(Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE), doKata);
	}

	/**
	 * Learning aids need the module, a school year end (ddmm) and, if the parameter is set, at
	 * least that many media of the catalogue entry.
	 */
	public boolean isLearningAidHandling(int schoolYearEnd, DoKata doKata) {
		int leastLendStuffAmount = Parameter.getInstance().getValueAsInt(Parameter.MINIMAL_ITEM_AMOUNT_TO_APPLY_SCHOOLYEAR_ENDING);
		return Global.isLearnigAidStuffToOffer() && schoolYearEnd > 0
				&& (leastLendStuffAmount == 0 || doKata.hasGotItemsOrMore(leastLendStuffAmount));
	}

	/**
	 * The years of use come from the catalogue entry loaded in doKata. If it matches the reader, a
	 * positive duration of a course of the reader in this school year overrides them; otherwise
	 * the first matching usage variant decides. Zero years count as one.
	 */
	private Date getTargetDateForLearningAid(int katalogNi, int leserNi, String schoolYear, int schoolYearEnd, Date loanDate) {
		int years = doKata.getInt(A.NUTZUNGSDAUER);
		Integer matchingYears = getMatchingYears(doKata);
		if (matchingYears != null) {
			years = matchingYears;
			int yearsOfCourse = getYearsOfCourse(katalogNi, leserNi, schoolYear);
			if (yearsOfCourse > 0) {
				years = yearsOfCourse;
				Logger.getInstance().debug(getClass(), "changing lend years to " + years + " due to Kurs");
			}
		}
		else {
			if (doKataNutz == null) {
				register(doKataNutz = new DoKataNutz(getConnection()));
			}
			synchronized (doKataNutz) {
				doKataNutz.select(new WhereConditionForPrepStmts(A.KATALOG_NI, katalogNi));
				while (doKataNutz.nextRow()) {
					if ((matchingYears = getMatchingYears(doKataNutz)) != null) {
						years = matchingYears;
						break;
					}
				}
				doKataNutz.closeQuery();
			}
		}
		if (years == 0) {
			years = 1;
		}
		Logger.getInstance().debug(getClass(), "Looking for return date with " + years + " years to use");

		Calendar loanCalendar = Calendar.getInstance();
		loanCalendar.setTime(loanDate);
		try {
			// The school year end is stored as ddmm, e.g. 3107 for 31 July; 107 means 1 July.
			String ddmm = String.valueOf(schoolYearEnd);
			while (ddmm.length() < 4) {
				ddmm = "0" + ddmm;
			}
			java.util.Date end = dateFormatDdMmYyyy.parse(ddmm + loanCalendar.get(Calendar.YEAR));
			Calendar target = Calendar.getInstance();
			target.setTime(end);
			// While the end of the loan year is still ahead, counting starts at last year's end:
			// end 31 July and one year give 31.07.2024 for a loan in March 2024 and 31.07.2025 for
			// one in September 2024.
			if (loanDate.getTime() < end.getTime() && !Parameter.getInstance().getValueAsBoolean(Parameter.PREVIEW_NEXT_SCHOOL_YEAR)) {
				target.add(Calendar.YEAR, -1);
				Logger.getInstance().debug(getClass(), "assuming it is probably a pupil joining the class lately");
			}
			target.add(Calendar.YEAR, years);
			return new Date(target.getTimeInMillis());
		}
		catch (ParseException e) {
			Logger.getInstance().error(getClass(), e);
		}
		return null;
	}

	/**
	 * Duration in years of a course of the reader in the school year that is linked to the
	 * catalogue entry; 0 if there is none.
	 */
	private int getYearsOfCourse(int katalogNi, int leserNi, String schoolYear) {
		int result = 0;
		try {
			if (statementForCourse == null) {
				statementForCourse = getConnection().prepareStatement("select KataKurse.NutzDauer from KataKurse "
						+ "join LeserKurse on KataKurse.KursKb = LeserKurse.KursKb and KataKurse.Jahrgang = LeserKurse.Jahrgang "
						+ "where LeserKurse.LeserNi = ? and LeserKurse.Jahrgang = ? and KataKurse.KatalogNi = ?");
			}
			synchronized (statementForCourse) {
				statementForCourse.setInt(1, leserNi);
				statementForCourse.setString(2, schoolYear == null ? "" : schoolYear);
				statementForCourse.setInt(3, katalogNi);
				ResultSet rs = statementForCourse.executeQuery();
				if (rs.next()) {
					result = rs.getInt(1);
				}
				rs.close();
			}
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
		}
		return result;
	}

	/**
	 * A non-empty branch, bilingual or religion id of the row must equal the reader's, and so
	 * must each language of the reader that is set. Returns the years of use of the row, replaced
	 * by the positive NutzDauerN of the first matching language; null when the row does not match.
	 */
	private Integer getMatchingYears(DataObject row) {
		String[] ids = { A.ZWEIGID.getFieldName(), A.BILINGUAL_ID.getFieldName(), A.RELIGIONID.getFieldName() };
		for (String id : ids) {
			if (row.getText(id).length() > 0 && !row.getText(id).equals(doLeser.getText(id))) {
				return null;
			}
		}
		int years = row.getInt(A.NUTZUNGSDAUER);
		for (int i = 0; i < currenReaderLanguages.length; i++) {
			if (currenReaderLanguages[i] != null && currenReaderLanguages[i].length() > 0) {
				if (!row.getText("FrSpra" + (i + 1) + "Id").equals(currenReaderLanguages[i])) {
					return null;
				}
				if (row.getInt("NutzDauer" + (i + 1)) > 0) {
					years = row.getInt("NutzDauer" + (i + 1));
					Logger.getInstance().debug(getClass(), "changing lend years to " + years + " due to FrSpra" + (i + 1) + "Id");
					break;
				}
			}
		}
		return years;
	}

	public Date getTargetDate(int days) {
		return getTargetDate(days, new Date(System.currentTimeMillis()));
	}

	/**
	 * The day that lies the given days after the start day, moved on to the next day the library
	 * is open. Closed periods of DoSpecialDay close a day, its opening periods open a day outside
	 * the regular opening days. At most a year is skipped, so a calendar without open days still
	 * ends.
	 */
	public synchronized Date getTargetDate(int days, Date from) {
		createRelationshipIfNull();
		List<java.util.Date[]> closed = doSpecialDay.getPeriods(DoSpecialDay.SpecialDayType.CLOSED);
		List<java.util.Date[]> opened = doSpecialDay.getPeriods(DoSpecialDay.SpecialDayType.OPEN);
		boolean[] regularOpen = Parameter.getInstance().getRegularOpenDays();
		Calendar day = Calendar.getInstance();
		day.setTime(from);
		day.add(Calendar.DAY_OF_YEAR, days);
		for (int i = 0; i < 366 && !isOpen(day, regularOpen, closed, opened); i++) {
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		return MustCalendar.getSqlDate(day);
	}

	/**
	 * regularOpen is indexed from 0 = Monday to 6 = Sunday; null or no day set means every day is
	 * a regular opening day.
	 */
	private boolean isOpen(Calendar day, boolean[] regularOpen, List<java.util.Date[]> closed, List<java.util.Date[]> opened) {
		if (DoSpecialDay.contains(closed, day.getTime())) {
			return false;
		}
		if (DoSpecialDay.contains(opened, day.getTime())) {
			return true;
		}
		boolean anyOpen = false;
		for (int i = 0; regularOpen != null && i < regularOpen.length; i++) {
			anyOpen |= regularOpen[i];
		}
		int index = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		return !anyOpen || (index < regularOpen.length && regularOpen[index]);
	}

	@Override
	protected void discardStatements() {
		closeIfExists(statementForCourse);
		statementForCourse = null;
		super.discardStatements();
	}
}
