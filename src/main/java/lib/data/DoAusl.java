/*
 * Keeps the loan table: each row links one medium to one reader with a loan date, a return date
 * and a prolongation count. Booking inserts a row, raises the medium's Zustand by one, stamps the
 * reader's last-loan date and, in the professional edition, adds a statistics row. Returning goes
 * through deleteAfterWritingHistory, which may undo the Zustand increase, copies the row into the
 * history table and removes linked reminders before deleting. Related data objects are created
 * lazily and registered, and the two cached prepared statements are closed in discardStatements.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.ForeignKey;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import lib.common.Global;
import lib.common.Parameter;

public class DoAusl extends LoanDataObject {

	public final static String TABLE_NAME = "Ausleihe";

	public final static AbstractAttribute[] attributes = {
		A.MEDIEN_NI,
		A.LESER_NI,
		new DateAttribute("Ausleihdatum", "AuslDatum"),
		new DateAttribute("Rückgabedatum", "Rueckgabe"),
		new NumericAttribute("Anzahl Verlängerung", "AnzVerl"),
		A.ERFASS_ANW
	};

	public final static Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.MEDIEN_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem(A.MEDIEN_NI) }, 0) };

	public final static ForeignKey[] foreignKeys = {
			new ForeignKey(A.MEDIEN_NI, "Medien"),
			new ForeignKey(A.LESER_NI, "Leser") };

	/**
	 * Created on first need by createRelationshipIfNull or the method that uses them, then
	 * registered and reused for the life of this object.
	 */
	private DoMedien doMedien;
	private DoStatMedien doStatMedien;
	private DoMahnung doMahnung;
	private DoAuslHist doAuslHist;

	/**
	 * Prepared on first use and cached; discardStatements closes them and sets them to null so the
	 * next call prepares them again.
	 */
	private PreparedStatement statementForLastLoan;
	private PreparedStatement statementForCountLoan2;

	@Override
	public ForeignKey[] getForeignKeys() {
		return foreignKeys;
	}

	public DoAusl() {
		this(Global.getInstance());
	}

	public DoAusl(DataObjectConstructionDetails configuration) {
		super(configuration);
	}

	public DoAusl(Connection connection) {
		super(connection);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	@Override
	public Index[] getIndices() {
		return indices;
	}

	@Override
	protected void createRelationshipIfNull() {
		// Both objects share this object's connection, so their reads and writes run in the same
		// session.
		if (doMedien == null) { register(doMedien = new DoMedien(getConnection())); }
		if (doStatMedien == null) { register(doStatMedien = new DoStatMedien(getConnection())); }
		super.createRelationshipIfNull();
	}

	public int countLends(Identifier identifier) {
		return countLends(identifier.getIntIdentifier());
	}

	/**
	 * The total is the inherited count on LeserNi in this table plus the rows for the same reader
	 * in AuslK. If the second query fails, the error is logged and only the first count is
	 * returned.
	 */
	public int countLends(int identifier) {
		int result = count("LeserNi", identifier);
		try {
			if (statementForCountLoan2 == null) {
				statementForCountLoan2 = getConnection().prepareStatement("select count(LeserNi) from AuslK where LeserNi = ?");
			}
			statementForCountLoan2.setInt(1, identifier);
			ResultSet rs = statementForCountLoan2.executeQuery();
			if (rs.next()) {
				result += rs.getInt(1);
			}
			rs.close();
		} catch (SQLException exc) {
			Logger.getInstance().error(getClass(), exc);
		}
		return result;
	}

	/**
	 * True only when a return date is set and lies strictly before today: due yesterday gives
	 * true, due today gives false, and no date gives false.
	 */
	public boolean isDelayed() {
		Date returnDate = getDate("Rueckgabe");
		return (returnDate != null ? returnDate.compareTo(MustCalendar.getTodaySqlDate()) < 0 : false);
	}

	/**
	 * The return date comes from the reader's and the medium's loan rules; any exception on the
	 * way is logged and reported as false.
	 */
	public boolean book(int mediaNo, int readerNo) {
		try {
			return book(mediaNo, readerNo, getTargetDate(mediaNo, readerNo, false));
		} catch (Exception e) {
			Logger.getInstance().error(getClass(), e);
			return false;
		}
	}

	public boolean book(int mediaNo, int readerNo, int duration) {
		return book(mediaNo, readerNo, getTargetDate(duration));
	}

	public boolean book(int mediaNo, int readerNo, Date targetDate) {
		Logger.getInstance().debug(getClass(), "booking "+readerNo+"/"+mediaNo);
		createRelationshipIfNull();
		// The row buffer is shared, so the new row is filled and inserted under this object's lock
		// to keep other threads from mixing in field values.
		synchronized (this) {
			newRow();
			setInt("MedienNi", mediaNo);
			setInt("LeserNi", readerNo);
			setDate("AuslDatum", new Date(System.currentTimeMillis()));
			setDate("Rueckgabe", targetDate);
			insert();
		}
		// Stored so getLastTargetDate can report the date chosen for the latest booking or
		// prolongation.
		lastTargetDate = targetDate;

		// createRelationshipIfNull above has made sure doMedien exists, so it can be locked here.
		synchronized (doMedien) {
			doMedien.load(mediaNo);
			doMedien.setInt("Zustand", doMedien.getInt(A.ZUSTAND) + 1);
			doMedien.save();
		}
		writeStatistics(mediaNo, readerNo, false);
		return true;
	}

	public synchronized Date getTargetDate(int mediaNo, int readerNo, boolean isProlonging) {
		return getTargetDate(mediaNo, readerNo, isProlonging, new Date(System.currentTimeMillis()));
	}

	/**
	 * Takes the reader's loan group, reader group and class level, optionally previewing the next
	 * school year by parameter. It then loads only the medium's KatalogNi and leaves the period
	 * calculation to getTargetDateForKatalogNi.
	 */
	public synchronized Date getTargetDate(int mediaNo, int readerNo, boolean isProlonging, Date loanDate) {
		createRelationshipIfNull();
		int loanPeriodForKatalogNi = 0;
		int loanPeriodForOthers = 0;
		String schoolYear = "";
		loadLeserIfChanged(readerNo);
		int auslGruNi = doLeser.getInt("AuslGruNi");
		int leserGruNi = doLeser.getInt("LeserGruNi");

		schoolYear = doLeser.getKlassenstufe(Parameter.getInstance().getValueAsBoolean(Parameter.PREVIEW_NEXT_SCHOOL_YEAR));

		doMedien.load(mediaNo, "KatalogNi");
		return getTargetDateForKatalogNi(doMedien.getInt("KatalogNi"), readerNo, auslGruNi, leserGruNi, isProlonging, schoolYear, loanDate);
	}

	public boolean prolong(int mediaNo) {
		return prolong(mediaNo, (Date) null);
	}

	public boolean prolong(int mediaNo, int days) {
		return prolong(mediaNo, getTargetDate(days));
	}

	/**
	 * The loan row is loaded by the media number, and its LeserNi is used both to compute a
	 * missing target date (with isProlonging true) and for the statistics.
	 */
	public boolean prolong(int mediaNo, Date targetDate) {
		load(mediaNo);
		if (targetDate == null) {
			targetDate = getTargetDate(mediaNo, getInt("LeserNi"), true);
		}
		setDate("Rueckgabe", targetDate);
		if (MustCalendar.getDiffDays(getDate("Rueckgabe"), targetDate) > 0) {
			setInt("AnzVerl", getInt("AnzVerl") + 1);
		}
		save();
		lastTargetDate = targetDate;
		writeStatistics(mediaNo, getInt("LeserNi"), true);
		return true;
	}

	/**
	 * The reader's last-loan date is updated in every edition; everything after the edition check
	 * runs only in the professional edition.
	 */
	private void writeStatistics(int mediaNo, int readerNo, boolean isProlonging) {
		Date loanDate = new Date(System.currentTimeMillis());
		setLastLoanOnLeser(readerNo, loanDate);
		if (!Global.isProfessional()) {
			return;
		}

		createRelationshipIfNull();
		loadLeserIfChanged(readerNo);
		doMedien.load(mediaNo);
		// The catalog entry of the medium supplies the media type, system id and statistics group
		// that are copied into the statistics row.
		doKata.load(doMedien.getInt("KatalogNi"));
		synchronized (doStatMedien) {
			doStatMedien.newRow();
			doStatMedien.setInt("MedienNi", mediaNo);
			doStatMedien.setText("MedArtKb", doKata.getText("MedArtKb"));
			doStatMedien.setText("SystemId", doKata.getText("SystemId"));
			doStatMedien.setText("StatGruppe", doKata.getText("StatGruppe"));
			doStatMedien.setInt("LeserNi", readerNo);
			doStatMedien.setInt("LeserGruNi", currentLeserGruNi);
			doStatMedien.setText("PLZ", currenReaderPlz);
			doStatMedien.setInt(A.AUSLGRUNI, doLeser.getInt(A.AUSLGRUNI));
			doStatMedien.setDate("AuslDatum", loanDate);
			doStatMedien.setTime("AuslZeit", new Time(System.currentTimeMillis()));
			doStatMedien.setBoolean("Verlaeng", isProlonging);
			doStatMedien.insert();
		}
	}

	public void setLastLoanOnLeser(int leserNi, Date date) {
		try {
			if (statementForLastLoan == null) {
				statementForLastLoan = getConnection().prepareStatement("update Leser set DatAuslLtz = ? where LeserNi = ?");
			}
			statementForLastLoan.setDate(1, date);
			statementForLastLoan.setInt(2, leserNi);
			statementForLastLoan.executeUpdate();
		} catch (SQLException exc) {
			Logger.getInstance().error(getClass(), exc);
		}
	}

	public Date getLastTargetDate() {
		return lastTargetDate;
	}

	/**
	 * The order matters: the Zustand check still needs this row's AuslDatum, and the history copy
	 * must be taken before delete removes the row.
	 */
	public boolean deleteAfterWritingHistory() {
		reduceStateIfShortLoan();
		bookHistory();
		return delete();
	}

	private void reduceStateIfShortLoan() {
		// A value of 0 or less turns the check off. With 3 days and a loan taken 2 days ago,
		// 2×86,400,000 ms is at most 3×86,400,000 ms, so Zustand drops by one and the increase
		// from book is undone.
		long loanDays = Parameter.getInstance().getValueAsInt(Parameter.SHORT_LOAN_DAYS);
		if (loanDays > 0) {
			long dayMillis = 1000 * 60 * 60 * 24;
			if (System.currentTimeMillis() - getDate("AuslDatum").getTime() <= loanDays * dayMillis) {
				Logger.getInstance().debug(getClass(), "short loan reduces media state, loan date was "+getDate("AuslDatum"));
				createRelationshipIfNull();
				synchronized (doMedien) {
					doMedien.load(getInt(A.MEDIEN_NI));
					doMedien.setInt("Zustand", doMedien.getInt(A.ZUSTAND) - 1);
					doMedien.save();
				}
			}
		}
	}

	private void bookHistory() {
		if (doAuslHist == null) {
			register(doAuslHist = new DoAuslHist(getConnection()));
		}
		synchronized (doAuslHist) {
			doAuslHist.newRow();
			// Copies the fields of the current loan row into the new history row, then sets the
			// history return date to today.
			DataUtil.moveCorr(this, doAuslHist);
			doAuslHist.setReturnDateToday();
			doAuslHist.save();
		}
	}

	@Override
	public boolean delete() {
		// When either module flag is set, reminders for this medium and reader pair are removed
		// before the loan row itself is deleted.
		if (Global.areVersion61FunctionsToOffer() || Global.isInvoiceModuleOrCloud()) {
			if (doMahnung == null) {
				register(doMahnung = new DoMahnung(getConnection()));
			}
			doMahnung.deleteReaderMedia(getInt("MedienNi"), getInt("LeserNi"));
		}
		return super.delete();
	}

	@Override
	protected void discardStatements() {
		closeIfExists(statementForLastLoan);
		statementForLastLoan = null;
		closeIfExists(statementForCountLoan2);
		statementForCountLoan2 = null;
		super.discardStatements();
	}

	/*
	 * Checks if the reader has some expired medias currently on loan
	 * Bases on the return date only
	 */
    public boolean hasOverdue(int readerNi) {
		// The loop stops at the first row whose return date lies before the current time.
		boolean result = false;
		select("RUECKGABE", new WhereCondition(this, A.LESER_NI, readerNi));
		while (nextRow() && !result) {
			Date rueckgabedatum = getDate("RUECKGABE");
			Date heute = new java.sql.Date(System.currentTimeMillis());
			if (rueckgabedatum.before(heute)) {
				result = true;
			}
		}
		return result;
	}
	
	/*
	 * Lists all overdue medias currently on loan
	 */
	public List<DoMedien> getOverdueMedias(int readerNi) {
		select("RUECKGABE", new WhereCondition(this, A.LESER_NI, readerNi));
		List<DoMedien> result = new ArrayList<>();
		while (nextRow()) {
			DoMedien doMedien = new DoMedien();
			doMedien.load(getInt("MedienNi"));
			Date rueckgabedatum = getDate("RUECKGABE");
			Date heute = new java.sql.Date(System.currentTimeMillis());
			if (rueckgabedatum.before(heute)) {
				result.add(doMedien);
			}
		}
		return result;
	}

}
