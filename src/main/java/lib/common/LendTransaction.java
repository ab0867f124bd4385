/*
 * Handles the circulation desk's lending, prolonging and returning of library copies through
 * long-lived data objects for loans, copies, titles, reservations and readers. Each of lend,
 * prolong and returnMedia first tries the barcode as a copy; if that fails, lend also tries a
 * purchase code, a title lend code or a digital licence key, while prolong and returnMedia try
 * only the title lend code. A chain of checks follows, and any of them can stop with a BookResult
 * carrying a message and a sound, or ask for confirmation through the inherited isToConfirme and
 * isToBreak. The data objects are fields shared across calls, so the public booking methods are
 * synchronized and query helpers lock the object they iterate. After each completed booking and
 * each interrupted confirmation, registered LoanObservers receive every reader's overdue charges,
 * which come from three day and price levels read from parameters.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.PrepStatementHolder;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.ConfirmationMatter;
import de.lorvatra.middle.ConversationMatter;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.middle.ImmediateCertifier;
import de.lorvatra.middle.StandardDecimalFormat;
import de.lorvatra.middle.Transaction;
import de.lorvatra.util.DateString;
import de.lorvatra.util.MustCalendar;
import de.lorvatra.util.MustDate;
import de.lorvatra.util.StringFunctions;

import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoAuslK;
import lib.data.DoBedarPos;
import lib.data.DoBedarfPl;
import lib.data.DoBeschaed;
import lib.data.DoKata;
import lib.data.DoKauf;
import lib.data.DoLegrMedart;
import lib.data.DoLeser;
import lib.data.DoLeserBuchInfo;
import lib.data.DoLeserGru;
import lib.data.DoLizenz;
import lib.data.DoMahnung;
import lib.data.DoMedArt;
import lib.data.DoMedien;
import lib.data.DoNichtVf;
import lib.data.DoRechnung;
import lib.data.DoSperrKat;
import lib.data.DoSperrung;
import lib.data.DoStatMedien;
import lib.data.DoVormerkung;
import lib.wui.LoanObserver;

/**
 * Keeps session state between scans: the last reader handled, the title whose duplicate-copy
 * warning was already settled, and cached confirmation matters. That state decides whether later
 * scans show prompts and title changes again.
 */
public class LendTransaction extends Transaction
{

	/**
	 * subscribeToLoanObserver keeps this list free of duplicates, and notifyLoanObservers walks it
	 * in insertion order.
	 */
	private final List<LoanObserver> loanObservers = new ArrayList<>();

	/**
	 * Every data object is built from these session resources, and all user texts are fetched
	 * through getAppResStr.
	 */
	private ExtendedSessionResources esd;

	/**
	 * Used only in lend, outside RFID mode, when learning aids are offered; while it is null the
	 * "not to issue" prompt is skipped.
	 */
	private IssueDecider issueDecider;

	/**
	 * Adds fields the desk UI reads after a lend, prolong or return, on top of the inherited
	 * message, booked flag and sound.
	 */
	public class BookResult extends Transaction.BookResult
	{
		/**
		 * Holds the borrower whose loan was prolonged or returned, taken from the loan record
		 * rather than from the caller's reader.
		 */
		public Identifier leserId;

		/**
		 * Filled only when prolong or returnMedia meets a reader different from the last one; it
		 * joins a localized prefix, the reader's titled name and, if present, the lending group
		 * name.
		 */
		public String newTitle;

		/**
		 * Set together with newTitle when the reader changes, so the caller can start a fresh
		 * protocol for the new reader.
		 */
		public boolean protocolToClear;

		/**
		 * Set in lend when the scanned copy was already on loan to the same reader, so the scan
		 * became a prolongation; it also picks activity code 1 instead of 0 for the report.
		 */
		public boolean prolong;

		/**
		 * One display row, usually media type short code, title or message, barcode, then a due
		 * date or a placeholder; returns add optional columns in between.
		 */
		public Object[] visualItems;

		/**
		 * Points to the record behind the row: a copy, a title-based loan, or a title; rejected
		 * rows carry null.
		 */
		public Identifier identifier;

		/**
		 * Set when the reader record has non-empty Nachricht text, so the caller can show it.
		 */
		public boolean messagePending;

		public BookResult()
		{
			super(LendTransaction.this);
		}

		/**
		 * Replaces the previous row rather than appending, so a later call in the same booking
		 * overwrites an earlier one; paths that assign visualItems directly leave identifier
		 * untouched.
		 */
		public void addIndexedRow(Object[] objects, Identifier identifier)
		{
			visualItems = objects;
			this.identifier = identifier;
		}
	}

	/**
	 * Filled by returnMedia when the returned title is reserved; it holds the shared doKata and
	 * doLeserFremd objects themselves, so a later call that reloads them also changes what this
	 * info shows.
	 */
	public class ReservationInfo
	{
		public DoKata doKata;
		public DoLeser doLeser;

		public ReservationInfo(DoKata doKata, DoLeser doLeser)
		{
			this.doKata = doKata;
			this.doLeser = doLeser;
		}
	}

	/**
	 * Added to returnEvents for each completed return when the caller supplied a set;
	 * medienOrKatalogNi is a copy id for copy loans and a title id when auslk is true. The class
	 * defines no equals or hashCode, so each event stays a separate set entry.
	 */
	public class ReturnEvent
	{
		public int leserNi;
		public int medienOrKatalogNi;
		public Date auslDatum;
		public Date rueckgabe;
		public boolean auslk;

		public ReturnEvent(int leserNi, int medienOrKatalogNi, Date auslDatum, Date rueckgabe)
		{
			this(leserNi, medienOrKatalogNi, auslDatum, rueckgabe, false);
		}

		public ReturnEvent(int leserNi, int medienOrKatalogNi, Date auslDatum, Date rueckgabe, boolean auslk)
		{
			this.leserNi = leserNi;
			this.medienOrKatalogNi = medienOrKatalogNi;
			this.auslDatum = auslDatum;
			this.rueckgabe = rueckgabe;
			this.auslk = auslk;
		}
	}

	/**
	 * Look-back window in years for the repeated-loan warning in lend; zero or less turns the
	 * check off.
	 */
	private int yearsNoRepeatedLoan = Parameter.getInstance().getValueAsInt(Parameter.WARN_ALREADY_LOAN_YEARS);
	/**
	 * When true, the repeated-loan warning applies only to titles whose media type equals
	 * StaticShortDescriptions[0].
	 */
	private boolean bookOnly = Parameter.getInstance().getValueAsBoolean(Parameter.WARN_BOOK_ONLY);
	/**
	 * Computed once on first need as now minus yearsNoRepeatedLoan years, then kept for the life
	 * of this instance.
	 */
	private Date limitDate;

	/**
	 * doAusl holds the loan of the copy being booked, while doAuslForCounting runs the row-by-row
	 * charge and count queries so that those scans never replace doAusl's loaded row.
	 */
	private DoAusl doAusl;
	private DoAusl doAuslForCounting;

	/**
	 * doMedien holds the scanned copy; doMedienFor2ndAccess loads other copies while the charge
	 * list is built, leaving doMedien unchanged.
	 */
	private DoMedien doMedien;
	private DoMedien doMedienFor2ndAccess;
	private DoVormerkung doVormerkung;
	private DoKata doKata;
	private DoSperrKat doSperrKat1;
	private DoNichtVf doNichtVf;
	private DoAuslGru doAuslGru;
	private DoLeserGru doLeserGru;

	private DoStatMedien doStatMedien;
	/**
	 * Holds a reader other than the identified one: either the current borrower of a scanned copy
	 * or the reader of the first reservation.
	 */
	private DoLeser doLeserFremd;
	private DoKauf doKauf;
	private DoBeschaed doBeschaed;
	private DoLegrMedart doLegrMedart;
	private DoLeserBuchInfo doLeserBuchInfo;

	/**
	 * Like doAuslK, doLizenz, doMahnung and doRechnung below, this is created on first use and may
	 * stay null.
	 */
	private DoBedarPos doBedarPos;

	private DoAuslK doAuslK;
	private DoLizenz doLizenz;

	private DoMahnung doMahnung;

	private DoRechnung doRechnung;

	/**
	 * Prepared statement that counts the copies of one title a reader already has on loan; created
	 * on first need in lend.
	 */
	private PrepStatementHolder statementHolderForLoanCount;

	/**
	 * In RFID mode, several checks that would otherwise ask for confirmation reject outright, and
	 * the repeated-loan prompt is skipped.
	 */
	private boolean rfidMode;

	/**
	 * When true, returnMedia refuses a copy on loan to a reader other than the identified one.
	 */
	private boolean acceptReturnFromIdentifiedReaderOnly;

	/**
	 * lastLeserNi is used by prolong and returnMedia, lastLeserNiInLoan by lend, to spot a reader
	 * change; -1 means no reader yet. applicableBedarfPlId uses -9 to mean not yet looked up, so
	 * the demand plan is looked up once per instance.
	 */
	private int lastLeserNi = -1;
	private int lastLeserNiInLoan = -1;
	private int currentLeserNi;
	private int applicableBedarfPlId = -9;

	/**
	 * Reset at the start of the reservation step of each return, so it only describes the most
	 * recent return.
	 */
	private ReservationInfo reservationInfo;

	/**
	 * Confirmation matters kept as fields so that isToConfirme can test the one from the previous
	 * prompt before a new one is built.
	 */
	private ConfirmationMatter reservationMatter;
	private ConfirmationMatter repeatedLoanMatter;
	private ConfirmationMatter alreadyOnLoanMatter;
	private ConfirmationMatter isToChargeMatter;
	private ConfirmationMatter alreadyACopyMatter;
	private ConfirmationMatter overdueMatter;

	/**
	 * Stays null when activity logging is off or the report could not be opened; each log call
	 * checks for null first.
	 */
	private CounterActivityReport car;

	/**
	 * True when at least one charge level has a positive price; while false, every charge method
	 * returns zero without querying.
	 */
	private boolean anyDueCharges = false;

	/**
	 * Day thresholds of the three charge levels, lowest index first; a threshold of zero or less
	 * switches its level off.
	 */
	private int[] days = new int[3];

	/**
	 * Prices of the three levels, parameter values scaled by 0.01, so a parameter of 250 becomes
	 * 2.5.
	 */
	private double[] charges = new double[3];

	/**
	 * Caller-owned set that returnMedia adds to; null means returns are not recorded.
	 */
	private HashSet<ReturnEvent> returnEvents;

	/**
	 * Title whose duplicate-copy warning was confirmed or needed no confirmation for the current
	 * lending reader; lend resets it to -1 when the reader changes, so the warning is not raised
	 * again for further copies of the same title.
	 */
	private int lastCopyConfirmedKatalogNi = -1;
	/**
	 * Upper bound on AnzVerl; a loan can be prolonged only while its count is below this value.
	 */
	private int prolongMax = Parameter.getInstance().getValueAsInt(Parameter.PROLONGATION_MAX_AMOUNT);

	/**
	 * Not usable from outside; an instance built this way would have no session resources and no
	 * data objects.
	 */
	private LendTransaction() {
	}

	public LendTransaction(ExtendedSessionResources esd) {
		this.esd = esd;

		// Day thresholds are read in level order, so index 0 is the first level.
		days[0] = Parameter.getInstance().getValueAsInt(Parameter.DUE_CHARGE_LEVEL1_DAYS);
		days[1] = Parameter.getInstance().getValueAsInt(Parameter.DUE_CHARGE_LEVEL2_DAYS);
		days[2] = Parameter.getInstance().getValueAsInt(Parameter.DUE_CHARGE_LEVEL3_DAYS);

		// Example: a level 2 parameter of 150 gives charges[1] = 1.5.
		charges[0] = Parameter.getInstance().getValueAsInt(Parameter.DUE_CHARGE_LEVEL1_PRICE) * 0.01;
		charges[1] = Parameter.getInstance().getValueAsInt(Parameter.DUE_CHARGE_LEVEL2_PRICE) * 0.01;
		charges[2] = Parameter.getInstance().getValueAsInt(Parameter.DUE_CHARGE_LEVEL3_PRICE) * 0.01;

		// One positive price is enough to turn charge computation on for all three levels.
		for (double charge : charges) {
			if (charge > 0d) {
				anyDueCharges = true;
			}
		}

		// These data objects are built eagerly and released in free; the others are created on
		// first use.
		doAusl = new DoAusl(esd);
		doMedien = new DoMedien(esd);
		doVormerkung = new DoVormerkung(esd);
		doKata = new DoKata(esd);
		doSperrKat1 = new DoSperrKat(esd);
		doNichtVf = new DoNichtVf(esd);
		doAuslGru = new DoAuslGru(esd);
		doLeserGru = new DoLeserGru(esd);
		doBeschaed = new DoBeschaed(esd);
		doLegrMedart = new DoLegrMedart(esd);
		// Runs once here, before lend first calls isLinked on this object.
		doLegrMedart.ensureMetaDataIsAvailableForAllColumns();

		// The activity report is opened only when the parameter is set, the program is neither a
		// web app nor the cloud version, and a non-empty user name exists; if opening fails, the
		// error is logged and car stays null.
		if (Parameter.getInstance().getValueAsBoolean(Parameter.LOG_COUNTER_ACTIVITY) && !GlobalStd.isTomcatWebapp()
			&& !GlobalStd.cloudVersion) {
			if (esd.getUserName() != null) {
				if (!"".equals(esd.getUserName())) {
					try {
						car = new CounterActivityReport(esd);
					} catch (IOException e) {
						Logger.getInstance().error(getClass(), e);
						car = null;
					}
				}
			}
		}
	}

	/**
	 * Duplicates, judged by the observer's equals, are ignored.
	 */
	public void subscribeToLoanObserver(LoanObserver observer)
	{
		if (!loanObservers.contains(observer)) {
			loanObservers.add(observer);
		}
	}

	/**
	 * Removing an observer that was never added does nothing.
	 */
	public void unsubscribeToLoanObserver(LoanObserver observer)
	{
		loanObservers.remove(observer);
	}

	/**
	 * Passing null turns off the "not to issue" prompt in lend.
	 */
	public void setIssueDecider(IssueDecider issueDecider) {
		this.issueDecider = issueDecider;
	}

	public void setRfidMode(boolean b) {
		rfidMode = b;
	}

	public void setAcceptReturnFromIdentifiedReaderOnly(boolean b) {
		acceptReturnFromIdentifiedReaderOnly = b;
	}

	/**
	 * The set is used directly, not copied, so the caller sees each event as soon as returnMedia
	 * adds it.
	 */
	public void setReturnEvents(HashSet<ReturnEvent> returnEvents) {
		this.returnEvents = returnEvents;
	}

	/**
	 * Loads the copy's loan into doAuslForCounting; a copy that is not on loan gives false,
	 * otherwise the answer is whether its borrower owes anything across all of their loans, not
	 * only this one.
	 */
	public boolean isToChargeMedium(int medienNi)
	{
		if (doAuslForCounting == null) {
			doAuslForCounting = new DoAusl(esd);
		}
		if (doAuslForCounting.load(medienNi)) {
			return isToChargeReader(doAuslForCounting.getInt("LeserNi"));
		}
		return false;
	}

	/**
	 * Collects the distinct readers into a list first, because getDueChargeForReader runs its own
	 * query on doAuslForCounting and would replace this open result set.
	 */
	public double getGlobalDueCharges()
	{
		double dueCharges = 0d;

		if (doAuslForCounting == null) {
			doAuslForCounting = new DoAusl(esd);
		}

		doAuslForCounting.openQuery("SELECT DISTINCT " + A.LESER_NI.getFieldName() + " FROM Ausleihe;");

		List<Integer> readers = new ArrayList<>();
		while (doAuslForCounting.nextRow()) {
			readers.add(doAuslForCounting.getInt(A.LESER_NI));
		}

		for (Integer reader : readers) {
			dueCharges += getDueChargeForReader(reader);
		}

		return dueCharges;
	}

	public boolean isToChargeReader(int leserNi)
	{
		return getDueChargeForReader(leserNi) > 0d;
	}

	/**
	 * Adds, for each overdue loan of the reader, the charge of the highest level reached by its
	 * days past due; levels do not add up. With days {7,14,28} and prices {1,2,5}, loans 20 and 3
	 * days late give 2 + 0 = 2.
	 */
	public double getDueChargeForReader(int leserNi)
	{
		if (!anyDueCharges) {

			return 0;
		}

		if (doAuslForCounting == null) {
			doAuslForCounting = new DoAusl(esd);
		}

		double sum = 0d;

		// Locked because doAuslForCounting is shared by several methods and its rows are walked
		// here.
		synchronized (doAuslForCounting) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(A.LESER_NI, leserNi);
			doAuslForCounting.select(wc);

			while (doAuslForCounting.nextRow()) {
				if (doAuslForCounting.isDelayed()) {
					double charge = 0d;
					Date returnDate = doAuslForCounting.getDate("Rueckgabe");
					// Counts days from the due date to now; getChargeForDays turns that count into
					// a price.
					int diffDays = MustCalendar.getDiffDays(returnDate, new Date(System.currentTimeMillis()));
					charge = getChargeForDays(diffDays);

					sum += charge;
				}
			}

			doAuslForCounting.closeQuery();
		}

		return sum;
	}

	/**
	 * Scans from the highest level downwards and returns the first price whose threshold is
	 * reached; for example, with days {7,14,28}, 20 days fails 28, meets 14 and yields charges[1],
	 * and 5 days yields 0. A level whose threshold is zero or less is skipped.
	 */
	public double getChargeForDays(int diffDays)
	{
		double result = 0d;

		for (int i = days.length - 1; i >= 0; i--) {
			if (days[i] > 0) {
				if (diffDays >= days[i]) {
					result = charges[i];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Books a copy or title for the identified reader. Every rejection returns early with a bad
	 * sound; a prompt the user declines returns through isToBreak after notifying observers. Only
	 * paths that finish a booking reach the reservation removal and the activity log at the end.
	 */
	public synchronized BookResult lend(DoLeser identifiedReader, String mediaBarcode,
			String confirmedAspect, ImmediateCertifier immediateCertifier) {
		// A long scanned string is treated as a QR code and cut to the configured window, begin
		// being 1-based and ending inclusive; for example, begin 5 and ending 20 take characters 5
		// to 20. The cut is used only if it looks like a digital book key.
		if (mediaBarcode.length() > 30 &&
				mediaBarcode.length() > Parameter.getInstance().getValueAsInt(Parameter.QR_LICENSE_ENDING) &&
				Parameter.getInstance().getValueAsInt(Parameter.QR_LICENSE_BEGIN) > 0)
		{
			Logger.getInstance().debug(getClass(), "extracting license key from QR code " + mediaBarcode);
			String possibleCode = mediaBarcode.substring(
					Parameter.getInstance().getValueAsInt(Parameter.QR_LICENSE_BEGIN) - 1,
					Parameter.getInstance().getValueAsInt(Parameter.QR_LICENSE_ENDING) );
			if (Global.isDigitalBookKey(possibleCode))
				mediaBarcode = possibleCode;
		}

		Logger.getInstance().debug(this.getClass(), "loan process starts for " + identifiedReader.getIdentifyValueInt() + "/" + mediaBarcode);

		int ausnahmefrist = 0;
		// Sets the subject of the inherited Transaction bookkeeping; a non-null confirmedAspect
		// from an earlier prompt is then passed to setConfirmed.
		setAbout(identifiedReader.getIdentifier() + mediaBarcode);

		if (confirmedAspect != null) {
			setConfirmed(confirmedAspect);
		}

		BookResult result = new BookResult();

		currentLeserNi = identifiedReader.getIdentifyValueInt();
		
		// A new lending reader clears the remembered duplicate-copy confirmation from the previous
		// reader.
		if (currentLeserNi != lastLeserNiInLoan) {
			lastCopyConfirmedKatalogNi = -1;
			lastLeserNiInLoan = currentLeserNi;
		}

		boolean overtime = false;
		if (mediaBarcode.trim().length() == 0)
		{
			result.message = esd.getAppResStr("Medien-Barcode_muss_eingegeben_werden");
			result.booked = false;
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		// The barcode is not a copy, so the other readings are tried in order: purchase code (only
		// with the invoice module or cloud), title lend code, digital book key, and otherwise "not
		// found".
		if (!doMedien.loadByBarcode(mediaBarcode))
		{
			if (Global.isInvoiceModuleOrCloud() && doKata.loadByKaufcode(mediaBarcode))
			{
				if (doKauf == null) {
					doKauf = new DoKauf(esd);
				}
				// An existing purchase record of this title for this reader refuses a second sale.
				if (doKauf.load(currentLeserNi, doKata.getIdentifyValueInt())) {
					result.visualItems = new Object[] { doKata.getText("MedArtKb"), esd.getAppResStr("Medium_an_Leser_bereits_verkauft"),
							mediaBarcode, "(-)"};
					result.message = esd.getAppResStr("Medium_an_Leser_bereits_verkauft");
					result.booked = false;
					result.soundToPlay = "BadNbr.wav";
					return result;
				}

				if (doLeserBuchInfo == null) {
					doLeserBuchInfo = new DoLeserBuchInfo(esd);
				}

				String decision = "";
				// An individual decision of DECISION_LEIHE for this reader and title means lending
				// was chosen, so the purchase is refused.
				if (doLeserBuchInfo.load(currentLeserNi, doKata.getIdentifyValueInt()))
				{
					decision = doLeserBuchInfo.getText("EntscheiKL");
					if (ApplConst.DECISION_LEIHE.getKey().equals(decision)) {
						result.addIndexedRow( new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"), mediaBarcode, "(-)" }, null);
						result.message = esd.getAppResStr("Individuelle_Leihentscheidung");
						result.booked = false;
						result.soundToPlay = "BadNbr.wav";
						return result;
					}
				}

				// The purchase itself is recorded by KaufTransaction; only the display row and
				// sound are produced here.
				KaufTransaction.getInstance().book(currentLeserNi, doKata.getIdentifyValueInt());

				result.addIndexedRow( new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"), mediaBarcode,
						esd.getAppResStr("Kauf") }, new Identifier(doKata.getIdentifyValueInt()));
				result.booked = true;
				result.setUniqueSound("GoodNbr.wav");
				
				notifyLoanObservers();
				
				return result;
			}

			if (doKata.loadByLeihcode(mediaBarcode))
			{
				if (doAuslK == null) {
					doAuslK = new DoAuslK(esd);
				}

				// Title lend codes allow one loan record per reader and title, so an existing
				// record refuses the scan.
				if (doAuslK.load(currentLeserNi, doKata.getIdentifyValueInt()))
				{
					result.visualItems = new Object[] { doKata.getText("MedArtKb"), esd.getAppResStr("Medium_bereits_ausgeliehen"),
							mediaBarcode, "(-)" };
					result.message = esd.getAppResStr("Medium_bereits_ausgeliehen");
					result.booked = false;
					result.soundToPlay = "BadNbr.wav";
					return result;
				}

				// The due date is worked out by doAusl from the title, reader and lending group;
				// doAuslK then stores the loan under that date.
				Date targetDate = doAusl.getTargetDateForKatalogNi(
						doKata.getIdentifyValueInt(), currentLeserNi, identifiedReader.getInt("AuslGruNi"), 0, false);
				doAuslK.book(doKata.getIdentifyValueInt(), currentLeserNi, targetDate);

				result.addIndexedRow(new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"), mediaBarcode, targetDate },
						doAuslK.getIdentifier());
				result.booked = true;
				result.setUniqueSound("GoodNbr.wav");
				
				notifyLoanObservers();
				
				return result;
			}

			if (Global.isDigitalBookKey(mediaBarcode)) {
				if (doLizenz == null) {
					register(doLizenz = new DoLizenz(esd));
				}

				// Locked because doLizenz is a shared field and load, check and book must see the
				// same row.
				synchronized (doLizenz) {
					if (doLizenz.load(mediaBarcode)) {
						// A licence with a reader already set has been handed out and cannot be
						// given again.
						if (doLizenz.getInt(A.LESER_NI) > 0) {
							result.visualItems = new Object[] {
									DoMedArt.StaticShortDescriptions[6],
									esd.getAppResStr("Lizenz_bereits_weitergegeben"),
									DoLizenz.getPresentationOf(mediaBarcode), "(-)" };

							result.message = esd.getAppResStr("Lizenz_bereits_weitergegeben");
							result.booked = false;
							result.soundToPlay = "BadNbr.wav";
							return result;
						}
						else {
							String title = esd.getAppResStr("unbestimmtes_eBook");
							// The title comes from the catalog only when the licence is linked to
							// one; otherwise the generic eBook text stays.
							if (doLizenz.getInt(A.KATALOG_NI) > 0) {
								doKata.load(doLizenz.getInt(A.KATALOG_NI));
								title = doKata.getText("RAKkurz");
							}

							Date targetDate = doLizenz.getTargetDateForKatalogNi(doLizenz.getInt(
									A.KATALOG_NI), identifiedReader);
							doLizenz.book(currentLeserNi, targetDate);

							result.visualItems = new Object[] { DoMedArt.StaticShortDescriptions[6], title,
									DoLizenz.getPresentationOf(mediaBarcode),
									targetDate };
							result.booked = true;
							result.soundToPlay = "GoodNbr.wav";

							notifyLoanObservers();

							return result;
						}
					}
				}



				// Reached when the key is not yet known as a licence: a new licence is booked with
				// title id 0 and the generic eBook title.
				int katalogNi = 0;
				String title = esd.getAppResStr("unbestimmtes_eBook");
				Date targetDate = doLizenz.getTargetDateForKatalogNi(0, identifiedReader);

				doLizenz.book(mediaBarcode, katalogNi, currentLeserNi, targetDate);

				result.visualItems = new Object[] { DoMedArt.StaticShortDescriptions[6], title,
						DoLizenz.getPresentationOf(mediaBarcode),
						targetDate };
				result.booked = true;
				result.soundToPlay = "GoodNbr.wav";

				notifyLoanObservers();

				return result;
			}

			result.message = esd.getAppResStr("Medium_nicht_gefunden");

			// When the barcode looks as if caps lock was on, the message also asks the user to
			// turn it off.
			if (StringFunctions.seemsToBeCapsLock(mediaBarcode)) {
				result.message += " - " + esd.getAppResStr("Bitte_deaktivieren_Sie_die_Umschalttaste");
			}

			result.addIndexedRow(new Object[] { "", esd.getAppResStr("nicht_gefunden"), mediaBarcode, "" }, null);
			result.booked = false;
			result.soundToPlay = "BadNbr.wav";
			return result;
		}
		// Called before any check that could reject, so a copy that is found but refused is still
		// processed by setInventoryToday.
		doMedien.setInventoryToday();

		// The stored location is the current user's location, replaced by the reader's lending
		// group location when that is positive.
		if (Parameter.getInstance().getValueAsBoolean(Parameter.SAVE_LOCATION)) {
			int stOrtNi = 0;
			if (esd.getCurrentUser() != null) {
				stOrtNi = esd.getCurrentUser().getStandort();
			}

			if (identifiedReader.getInt(A.AUSLGRUNI) > 0) {
				doAuslGru.load(identifiedReader.getInt(A.AUSLGRUNI));
				if (doAuslGru.getInt(A.STORTNI) > 0) {
					stOrtNi = doAuslGru.getInt(A.STORTNI);
					if (Parameter.getInstance().getValueAsBoolean(Parameter.LIMIT_LOCATION)
							&& stOrtNi != doMedien.getInt(A.STORTNI)) {
					}
				}
			}
			doMedien.setLocation(stOrtNi);
		}

		doKata.load(doMedien.getInt("KatalogNi"));

		// In the order module, purchase-only titles cannot be lent, and a demand plan position for
		// the lending group and title with KaufVerm set refuses the loan.
		if (Global.isOrderModule()) {
			if (doKata.getBoolean("NurKauf")) {
				result.addIndexedRow(new Object[] { "", esd.getAppResStr("nur_Kauf"), mediaBarcode, "" }, null);
				result.message = esd.getAppResStr("nur_Kauf");
				result.booked = false;
				result.soundToPlay = "BadNbr.wav";
				return result;
			}

			int auslGruNi = identifiedReader.getInt("AuslGruNi");

			if (applicableBedarfPlId == -9) {
				applicableBedarfPlId = new DoBedarfPl(esd).getApplicableIdentifierValueInt();
			}

			if (applicableBedarfPlId > 0 && auslGruNi > 0) {
				if (doBedarPos == null) {
					doBedarPos = new DoBedarPos(esd);
				}

				if (doBedarPos.load(applicableBedarfPlId, auslGruNi, doMedien.getInt("KatalogNi")))
				{
					if (doBedarPos.getBoolean("KaufVerm")) {
						result.addIndexedRow(new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"), mediaBarcode, "(-)" }, null);
						result.message = esd.getAppResStr("Kaufentscheid_bei_der_Bedarfsplanung");
						result.booked = false;
						result.soundToPlay = "BadNbr.wav";
						return result;
					}
				}
			}
		}

		// A stored individual decision for purchase or own initiative for this reader and title
		// refuses the loan.
		if (Global.isInvoiceModule())
		{
			if (doLeserBuchInfo == null) {
				doLeserBuchInfo = new DoLeserBuchInfo(esd);
			}

			String decision = "";
			if (doLeserBuchInfo.load(currentLeserNi, doKata.getIdentifyValueInt()))
			{
				decision = doLeserBuchInfo.getText("EntscheiKL");
				if (ApplConst.DECISION_KAUF.getKey().equals(decision)) {
					result.addIndexedRow( new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"), mediaBarcode, "(-)" }, null);
					result.message = esd.getAppResStr("Individuelle_Kaufentscheidung");
					result.booked = false;
					result.soundToPlay = "BadNbr.wav";
					return result;
				}
				else if (ApplConst.DECISION_EIGENINITIATIVE.getKey().equals(decision))
				{
					result.addIndexedRow( new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"), mediaBarcode, "(-)" }, null);
					result.message = esd.getAppResStr("Eigeninitiative");
					result.booked = false;
					result.soundToPlay = "BadNbr.wav";
					return result;
				}
			}
		}

		// A copy marked not available is refused unless its reason has a positive Frist, which
		// then becomes a special loan period with a warning sound.
		int nichtVfNi;
		if ((nichtVfNi = doMedien.getInt("NichtVfNi")) > 0)
		{
			doNichtVf.load(nichtVfNi);
			String nichtVfBz = doNichtVf.getText("NichtVfBz");
			ausnahmefrist = doNichtVf.getInt("Frist");
			if (ausnahmefrist <= 0)
			{
				result.addIndexedRow(new Object[] { "", esd.getAppResStr("ist_nicht_verfuegbar") + nichtVfBz, mediaBarcode, "" },
						null);
				result.message = esd.getAppResStr("Medium_nicht_verfuegbar") + nichtVfBz;
				result.booked = false;
				result.soundToPlay = "BadNbr.wav";
				return result;
			}
			else
			{
				result.message = ausnahmefrist + " " + esd.getAppResStr("Tage_Sonderausleihe_-_Grund") + ": " + nichtVfBz;
				result.soundToPlay = "bus_horn.wav";
			}
		}

		// A lock category on the title works the same way and, when both apply, its Frist replaces
		// the one from the copy; for example, 7 from the copy and 3 from the title give 3, while a
		// category Frist of 0 refuses.
		int sperrKatNi;
		if ((sperrKatNi = doKata.getInt("SperrKatNi")) > 0)
		{
			doSperrKat1.load(sperrKatNi);
			String sperrKatBz = doSperrKat1.getText("SperrKatBz");
			ausnahmefrist = doSperrKat1.getInt("Frist");
			if (ausnahmefrist <= 0)
			{
				result.addIndexedRow(new Object[] { "", esd.getAppResStr("ist_gesperrt") + sperrKatBz, mediaBarcode, "" }, null);
				result.message = esd.getAppResStr("Titel_ist_gesperrt") + sperrKatBz;
				result.booked = false;
				result.soundToPlay = "BadNbr.wav";
				return result;
			}

			else
			{
				result.message = ausnahmefrist + " " + esd.getAppResStr("Tage_Sonderausleihe_-_Grund") + ": " + sperrKatBz;
				result.soundToPlay = "bus_horn.wav";
			}

		}

		// isLinked being true means this media type is blocked for the reader's group.
		if (doLegrMedart.isLinked(identifiedReader.getInt("LeserGruNi"), doKata.getText("MedArtKb")))
		{
			result.addIndexedRow( new Object[] { doKata.getText("MedArtKb"),
					esd.getAppResStr("Medienart_fuer_diese_Lesergruppe_gesperrt"), mediaBarcode, "" }, null);
			result.message = esd.getAppResStr("Medienart_fuer_diese_Lesergruppe_gesperrt");
			result.booked = false;
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		// The age check applies to three media types, or to any title with AlterKontr set, but
		// only if a recommended age is stored and the birth date is known.
		if ((DoMedArt.StaticShortDescriptions[11].equals(doKata.getMedartKb())
				|| DoMedArt.StaticShortDescriptions[12].equals(doKata.getMedartKb())
				|| DoMedArt.StaticShortDescriptions[9].equals(doKata.getMedartKb()) ||
						doKata.getBoolean("AlterKontr"))
				&& doKata.getInt("AltEmpf") > 0
				&& identifiedReader.getDate("Geboren") != null) {
			int altEmpf = doKata.getInt("AltEmpf");
			int alter = MustCalendar.getDiffYears(
					identifiedReader.getDate("Geboren"),
					new Date(System.currentTimeMillis()) );
			// Example: a reader aged 11 with AltEmpf 12 is too young; this is refused outright in
			// RFID mode or when exceptional age loans are off, and otherwise the user is asked.
			if (alter < altEmpf) {
				if (!Parameter.getInstance().getValueAsBoolean(Parameter.EXCEPTIONAL_AGE_LOAN_POSSIBLE) || rfidMode) {
					result.message = esd.getAppResStr("Leser_juenger_als_empfohlen_f\u00fcr_dieses_Medium")
							+ " (" + altEmpf + ")";
					result.booked = false;
					result.soundToPlay = "bus_horn.wav";
					return result;
				} else {
					ConfirmationMatter matter = getNotOldEnoughMatter(alter);
					if (isToConfirme(matter)) {
						if (isToBreak(matter, immediateCertifier, result)) {

							notifyLoanObservers();

							return result;
						}
					}
				}
			}
		}


		// Without a special period, the title's own Frist is used; if that is zero as well, the
		// default booking period applies later.
		if (ausnahmefrist == 0) {
			ausnahmefrist = doKata.getInt("Frist");
		}

		int medienNi = doMedien.getInt("MedienNi");

		// Only the first overdue copy is named in the notice, with its title, due date and
		// barcode.
		List<DoMedien> overdueMedias = doAusl.getOverdueMedias(currentLeserNi);
		if (!overdueMedias.isEmpty()
				&& Parameter.getInstance().getValueAsBoolean(Parameter.PRESENT_OVERDUE_NOTICE_DIALOG)) {
			// the notice names the first overdue copy, its title and its due date
			DoMedien overdueMedia = overdueMedias.get(0);
			DoKata overdueKata = new DoKata(esd);
			overdueKata.load(overdueMedia.getInt(A.KATALOG_NI));
			// doAusl is loaded with the overdue loan just to read its due date; it is reloaded for
			// the scanned copy below, so this order must be kept.
			doAusl.load(overdueMedia.getIdentifyValueInt());
			overdueMatter = new ConfirmationMatter(esd.getAppResStr("OverdueInfoDialog_title"),
					new String[] { "- " + overdueKata.getText("RAKkurz"), esd.getAppResStr("OverdueInfoDialog_due_for"),
							new DateString(doAusl.getDate("RUECKGABE")).getEditableDateStringShort() + " ("
									+ esd.getAppResStr("Barcode") + ": " + overdueMedia.getText(A.MEDIENETIK) + ")", "",
							esd.getAppResStr("Trotzdem_ausleihen_verogern?") }, "bus_horn.wav");
			overdueKata.free();
			if (isToConfirme(overdueMatter)) {
				if (isToBreak(overdueMatter, immediateCertifier, result)) {

					notifyLoanObservers();

					return result;
				}
			}
		}

		// If the scanned copy is already on loan: the same reader on the same day gets a success
		// without a new booking, the same reader on another day gets a prolongation, and another
		// reader goes through the transfer rules below.
		if (doAusl.load(medienNi)) {
			if (doAusl.getInt("LeserNi") == currentLeserNi) {
				if (MustDate.isEqualDayRegardlessTime(doAusl.getDate("AuslDatum"), new Date(System.currentTimeMillis()))) {
					result.message = esd.getAppResStr("Medium_wurde_heute_schon_verbucht");
					result.addIndexedRow( new Object[] {doKata.getText("MedArtKb"), doKata.getText("RAKkurz") + " (" + 
								esd.getAppResStr("Medium_wurde_heute_schon_verbucht") + ")", mediaBarcode, doAusl.getDate("Rueckgabe") }, new Identifier(medienNi));
					result.booked = true;
					result.soundToPlay = "GoodNbr.wav";
					
					notifyLoanObservers();
					
					return result;
				}
				overtime = true;
			}
			else {
				if (doLeserFremd == null) {
					doLeserFremd = new DoLeser(esd);
				}

				if (doLeserFremd.load(doAusl.getInt("LeserNi")))
				{
					String an = "(" + doLeserFremd.getTitledFullName();

					if (doLeserFremd.getInt("AuslGruNi") > 0) {
						doAuslGru.load(doLeserFremd.getInt("AuslGruNi"));
						an += ", " + doAuslGru.getText("AuslGruBz");
					}
					an += ")";

					// Transfer from another borrower is refused in RFID mode or when the parameter
					// forbids it; otherwise, after confirmation, the old loan goes to history and
					// is deleted before the new booking.
					if (rfidMode || !Parameter.getInstance().getValueAsBoolean(Parameter.ALLOW_LOAN_IF_ON_LOAN_BY_OTHER)) {
						result.message = esd.getAppResStr("bereits_an_anderen_Leser_ausgeliehen") + " " + an;
						result.booked = false;
						result.soundToPlay = "BadNbr.wav";
						return result;
					}
					else {
						if (isToConfirme(alreadyOnLoanMatter)) {
							alreadyOnLoanMatter = new ConfirmationMatter(
									esd.getAppResStr("Medium_bereits_ausgeliehen"),
									new String[] { "-> " + doKata.getText("RAKkurz"), "",
											esd.getAppResStr("bereits_an_anderen_Leser_ausgeliehen"), an, "",
											esd.getAppResStr("Jetzt_umbuchen?") }, "bus_horn.wav");
							if (isToBreak(alreadyOnLoanMatter, immediateCertifier, result)) {

								notifyLoanObservers();

								return result;
							}
							doAusl.deleteAfterWritingHistory();
						}
						else {
							doAusl.deleteAfterWritingHistory();
						}
					}
				}
				else {
					// When the recorded borrower cannot be loaded, the loan is deleted directly,
					// without going through deleteAfterWritingHistory.
					doAusl.delete(doMedien.getIdentifier());
				}
			}
		}

		// The repeated-loan check runs only for new loans, for readers whose Buchsatz is at most
		// 1, with a positive window, and for the book media type unless bookOnly is off; it looks
		// for statistics rows of this reader on any copy of the same title since limitDate.
		if (!overtime && identifiedReader.getInt("Buchsatz") <= 1 &&
				yearsNoRepeatedLoan > 0 &&
				(DoMedArt.StaticShortDescriptions[0].equals(doKata.getText("MedArtKb")) || !this.bookOnly)) {
			if (limitDate == null) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.YEAR, yearsNoRepeatedLoan * -1);
				limitDate = new Date(cal.getTimeInMillis());
				doStatMedien = new DoStatMedien(esd);
			}

			boolean hasLoans = false;
			synchronized (doStatMedien) {
				if (doStatMedien.select("*", "LeserNi = " + currentLeserNi +
						" and MedienNi in (select MedienNi from Medien where KatalogNi = " + doMedien.getInt("KatalogNi") +
						" and AuslDatum > " + doStatMedien.getSqlCompareString(limitDate) + ")")) {
					hasLoans = doStatMedien.nextRow();
					doStatMedien.closeQuery();
				}
			}

			// In RFID mode a past loan of the title does not stop the booking.
			if (hasLoans && !rfidMode) {
				if (isToConfirme(repeatedLoanMatter)) {
					repeatedLoanMatter = new ConfirmationMatter(esd.getAppResStr("Wiederholte_Ausleihe?"),
							new String[] { "-> " + doKata.getText("RAKkurz"), "",
									esd.getAppResStr("Der_Leser_hatte_dieses_Medium_bereits_ausgeliehen."),
									esd.getAppResStr("Wiederholte_Ausleihe?") }, "bus_horn.wav");

					if (isToBreak(repeatedLoanMatter, immediateCertifier, result)) {

						notifyLoanObservers();

						return result;
					}
				}
			}
		}

		// A maximum of zero or less means no limit. At or above the maximum, RFID mode refuses;
		// otherwise the prompt shows the count this loan would reach, so 10 loans against a
		// maximum of 10 show 11.
		int maxLoan = getMaxLoan(identifiedReader);

		if (maxLoan > 0) {
			int count;
			if (doAuslForCounting == null) {
				doAuslForCounting = new DoAusl(esd);
			}

			if ((count = doAuslForCounting.countLends(identifiedReader.getIdentifyValueInt())) >= maxLoan) {
				if (rfidMode) {
					result.message = esd.getAppResStr("Maximale_Ausleihmenge_erreicht") + " (" + count + ")";
					result.booked = false;
					result.soundToPlay = "BadNbr.wav";
					return result;
				}
				else {
					ConfirmationMatter matter = getOverAmountMatter(count + 1);
					if (isToConfirme(matter)) {
						if (isToBreak(matter, immediateCertifier, result)) {

							notifyLoanObservers();

							return result;
						}
					}
				}
			}
		}
		// Prolongation path: a reservation on the title refuses in RFID mode or asks otherwise;
		// then a late or prolonged note is added, and the AnzVerl limit is checked before
		// doAusl.prolong.
		if (overtime) {
			result.prolong = true;
			if (isReserved(doMedien.getInt("KatalogNi"))) {
				if (rfidMode) {
					result.message = esd.getAppResStr("Titel_ist_vorgemerkt");
					result.booked = false;
					result.soundToPlay = "bus_horn.wav";
					return result;
				}
				else {
					if (isToConfirme(getReservationMatter())) {
						if (isToBreak(getReservationMatter(), immediateCertifier, result)) {

							notifyLoanObservers();

							return result;
						}
					}
				}
			}

			if (doAusl.isDelayed()) {
				result.addInfoMessage(esd.getAppResStr("verspaetet") + new DateString(doAusl.getDate("Rueckgabe")).getEditableDateStringShort());
			}
			else {
				result.addInfoMessage(esd.getAppResStr("Medium_verlaengert"));
			}
			
			// The note above is added before this limit check, so a refused prolongation still
			// carries it.
			if (!isProlongableDueToCounter(doAusl))
			{
				result.addIndexedRow(new Object[] { "", esd.getAppResStr("Maximale_Anzahl_von_Verlaengerungen_erreicht") + ": " + prolongMax, mediaBarcode, "" }, null);
				result.soundToPlay = "BadNbr.wav";
				return result;
			}
			
			// A positive special period is passed to prolong; otherwise prolong works out the new
			// due date itself.
			if (ausnahmefrist > 0) {
				doAusl.prolong(medienNi, ausnahmefrist);
			}
			else {
				doAusl.prolong(medienNi);
			}
			result.addIndexedRow(new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz") + " " +
					esd.getAppResStr("verlaengert"), mediaBarcode, doAusl.getLastTargetDate() }, new Identifier(medienNi));
		}
		else {
			{
				// The learning-aid prompt and the duplicate-copy check run only outside RFID mode
				// and only when learning aids are offered.
				if (!rfidMode && Global.isLearnigAidStuffToOffer()) {
					if (issueDecider != null && doAusl.isLearningAidHandling(doKata))
					{
						if (Parameter.getInstance().getValueAsBoolean(Parameter.WARN_IF_MEDIA_ITEM_IS_NOT_TO_ISSUE)) {
							if (!issueDecider.isToIssue(doMedien.getInt("KatalogNi"), currentLeserNi,
									Parameter.getInstance().getValueAsBoolean(Parameter.PREVIEW_NEXT_SCHOOL_YEAR))) {
								ConfirmationMatter matter = new ConfirmationMatter(esd.getAppResStr("Sonder-Ausleihe") + "?",
										new String[] { "-> " + doKata.getText("RAKkurz"), "",
												esd.getAppResStr("Dieses_Medium_gilt_nicht_als_auszuhaendigen"),
												esd.getAppResStr("Trotzdem_ausleihen?") }, "bus_horn.wav");

								if (isToBreak(matter, immediateCertifier, result)) {

									notifyLoanObservers();

									return result;
								}
							}
						}
					}

					if (statementHolderForLoanCount == null) {
						statementHolderForLoanCount = new PrepStatementHolder(
								"select count(Ausleihe.MedienNi) from (Katalog left join Medien on Medien.KatalogNi = Katalog.KatalogNi) join Ausleihe on Medien.MedienNi = Ausleihe.MedienNi where Katalog.KatalogNi = ? and Ausleihe.LeserNi = ?");
					}
					
					// Skips the count query for a title whose duplicate warning was already
					// settled for this reader.
					if (lastCopyConfirmedKatalogNi != doMedien.getInt("KatalogNi")) {
						int count;
						try {
							PreparedStatement stmt = statementHolderForLoanCount.getPreparedStatement(esd.getConnection());
							stmt.setInt(1, doMedien.getInt("KatalogNi"));
							stmt.setInt(2, currentLeserNi);

							ResultSet rs = stmt.executeQuery();

							// Readers with a Buchsatz above 1 skip the duplicate-copy warning.
							if (rs.next() && identifiedReader.getInt("Buchsatz") <= 1) {
								count = rs.getInt(1);

								if (count > 0) {
									if (isToConfirme(alreadyACopyMatter)) {
										Logger.getInstance().debug(getClass(), "alreadyACopyMatter is to confirm");
										alreadyACopyMatter = new ConfirmationMatter(esd.getAppResStr("Mehrfach-Ausleihe") + "?",
												new String[] { "-> " + doKata.getText("RAKkurz"), "",
														esd.getAppResStr("Der_Leser_hat_bereits_ein_Exemplar_dieses_Buches."),
														esd.getAppResStr("Mehrfach-Ausleihe") + "?" }, "bus_horn.wav");
										if (isToBreak(alreadyACopyMatter, immediateCertifier, result)) {
											
											notifyLoanObservers();
	
											return result;
										}
										Logger.getInstance().debug(getClass(), "setting lastCopyConfirmedKatalogNi because it has been immediately confirmed");
										// Remembering the title stops the warning for further
										// copies of it for this reader, whether it was just
										// confirmed or no longer needed confirming.
										lastCopyConfirmedKatalogNi = doMedien.getInt("KatalogNi");
									}
									else {
										Logger.getInstance().debug(getClass(), "setting lastCopyConfirmedKatalogNi because it is not to confirm (any more)");
										lastCopyConfirmedKatalogNi = doMedien.getInt("KatalogNi");
									}
								}
							}
						}
						catch (SQLException e) {
							Logger.getInstance().error(this.getClass(), e);
						}
					}
				}

				if (ausnahmefrist > 0) {
					doAusl.book(medienNi, currentLeserNi, ausnahmefrist);
				}
				else {
					// Duration watching is turned on only around the default booking and only
					// while this class is debug-logged.
					if (Logger.getInstance().isDebugged(this.getClass())) {
						Logger.getInstance().setDurationWatch(true);
					}
					doAusl.book(medienNi, currentLeserNi);
					if (Logger.getInstance().isDebugged(this.getClass())) {
						Logger.getInstance().setDurationWatch(false);
					}
				}
				result.addIndexedRow(new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"), mediaBarcode, doAusl.getLastTargetDate() },
						new Identifier(medienNi));
			}
		}

		// Damage notes are added for new loans and prolongations alike.
		String beschaed = getBeschaedigung();

		if (!beschaed.equals("")) {
			result.addInfoMessage("Beschädigung: " + beschaed);
		}



		// A completed loan fulfils any reservation this reader had on the title, so it is deleted.
		removeReservation(currentLeserNi, doKata.getInt("KatalogNi"));

		if (car != null) {
			// Activity code 1 marks a prolongation and 0 a new loan; returns log 2.
			car.log(result.prolong ? 1 : 0, identifiedReader, doKata, doMedien, doAusl);
		}

		result.setUniqueSound("GoodNbr.wav");
		result.booked = true;

		Logger.getInstance().debug(this.getClass(), "loan process ends completely");

		notifyLoanObservers();

		return result;
	}
	
	/**
	 * Each call recomputes the charges of every reader, so its cost grows with the number of
	 * readers and loans.
	 */
	public void notifyLoanObservers() {
		LoanEvent loanEvent = new LoanEvent(getDueChargeByReader());

		for (LoanObserver observer : loanObservers) {
			observer.dueChargeUpdated(loanEvent);
		}
	}

	/**
	 * Maps each reader's identifier to the sum from getDueChargeForReader; all values are 0 while
	 * no level has a price.
	 */
	private Map<Identifier, Double> getDueChargeByReader() {
		Map<Identifier, Double> dueChargeByReader = new HashMap<>();

		DoLeser doLeser = new DoLeser();
		doLeser.select(A.LESER_NI.getFieldName());
		while (doLeser.nextRow()) {
			dueChargeByReader.put(doLeser.getIdentifier(), getDueChargeForReader(doLeser.getIdentifyValueInt()));
		}

		return dueChargeByReader;
	}

	/**
	 * Starts with the copy's free-text damage and appends each damage record as name and date,
	 * comma-separated, for example "stain, torn cover (date)". The detection date is used, or the
	 * entry date if it is missing.
	 */
	private String getBeschaedigung()
	{
		String beschaed = doMedien.getText("Beschaed");

		synchronized (doBeschaed) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(A.MEDIEN_NI, doMedien.getIdentifyValueInt());
			doBeschaed.select(wc);
			while (doBeschaed.nextRow()) {
				if (beschaed.length() > 0) {
					beschaed += ", ";
				}

				Date date = doBeschaed.getDate("ErkennDat");
				if (date == null) {
					date = doBeschaed.getDate("ErfassDat");
				}

				beschaed += doBeschaed.getText("BeschaedBz") + " (" + new DateString(date).getEditableDateStringShort() + ")";
			}
			doBeschaed.closeQuery();
		}
		return beschaed;
	}

	/**
	 * Prolongs a loan found by barcode. For a copy, it checks the AnzVerl limit, reader lock,
	 * overdue block and reservations before doAusl.prolong; for a title lend code, it only moves
	 * the due date of the reader's record.
	 */
	public synchronized BookResult prolong(DoLeser currentReader, String mediaBarcode,
			String confirmedAspect, ImmediateCertifier immediateCertifier) {
		setAbout(mediaBarcode);

		if (confirmedAspect != null) {
			setConfirmed(confirmedAspect);
		}

		BookResult result = new BookResult();

		if (mediaBarcode.trim().length() == 0) {
			result.message = esd.getAppResStr("Medien-Barcode_muss_eingegeben_werden");
			result.booked = false;
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		if (!doMedien.loadByBarcode(mediaBarcode))
		{
			if (doKata.loadByLeihcode(mediaBarcode))
			{
				// Title-based loans are stored per reader, so without an identified reader (id 0)
				// the record cannot be found.
				if (currentReader.getIdentifyValueInt() == 0) {
					result.message = esd.getAppResStr("Fehlender_Leserbezug");

					result.addIndexedRow(new Object[] { "", esd.getAppResStr("Fehlender_Leserbezug"),
							mediaBarcode, "" }, null);
					result.soundToPlay = "BadNbr.wav";
					result.booked = false;
					return result;
				}

				if (doAuslK == null) {
					doAuslK = new DoAuslK(esd);
				}
				synchronized (doAuslK) {
					if (doAuslK.load(currentReader.getIdentifyValueInt(), doKata.getIdentifyValueInt()))
					{
						// The new due date comes from doAusl for this title and reader and is
						// written directly to the record's Rueckgabe.
						Date targetDate = doAusl.getTargetDateForKatalogNi(
								doKata.getIdentifyValueInt(), currentReader.getIdentifyValueInt(), currentReader.getInt("AuslGruNi"), 0, true);

						doAuslK.setDate("Rueckgabe", targetDate);
						doAuslK.save();

						result.addIndexedRow(new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"),
								mediaBarcode, targetDate }, doAuslK.getIdentifier());

						result.booked = true;
						result.setUniqueSound("GoodNbr.wav");
						
						notifyLoanObservers();

						return result;
					}
				}

				result.message = esd.getAppResStr("Medium_nicht_gefunden");

				if (StringFunctions.seemsToBeCapsLock(mediaBarcode)) {
					result.message += " - " + esd.getAppResStr("Bitte_deaktivieren_Sie_die_Umschalttaste");
				}

				result.addIndexedRow(new Object[] { "", esd.getAppResStr("nicht_gefunden"), mediaBarcode, "" },
						null);
				result.soundToPlay = "BadNbr.wav";
				return result;
			}

			// Not a copy and not a title lend code, so there is nothing on loan to prolong.
			result.addIndexedRow(new Object[] { "", esd.getAppResStr("nicht_ausgeliehen"), mediaBarcode, "" }, null);
			result.message = esd.getAppResStr("nicht_ausgeliehen");
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		doKata.load(doMedien.getInt("KatalogNi"));

		int medienNi = doMedien.getInt("MedienNi");

		if (!doAusl.load(medienNi)) {
			result.addIndexedRow(new Object[] { "", esd.getAppResStr("nicht_ausgeliehen"), mediaBarcode, "" }, null);
			result.message = esd.getAppResStr("nicht_ausgeliehen");
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		if (!isProlongableDueToCounter(doAusl)) {
			result.addIndexedRow(new Object[] { "", esd.getAppResStr("Maximale_Anzahl_von_Verlaengerungen_erreicht") + ": " + prolongMax, mediaBarcode, "" }, null);
			result.message = esd.getAppResStr("Maximale_Anzahl_von_Verlaengerungen_erreicht");
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		// The borrower comes from the loan record, and the caller's reader object is reloaded with
		// that borrower, so the caller sees them afterwards.
		currentLeserNi = doAusl.getInt(A.LESER_NI);

		Logger.getInstance().debug(this.getClass(), "loading current reader " + currentLeserNi);
		currentReader.load(currentLeserNi);

		result.leserId = new Identifier(currentLeserNi);

		int sperrungNi = currentReader.getInt("SperrungNi");
		// Any non-zero lock on the borrower refuses the prolongation and shows the lock's name.
		if (sperrungNi != 0)
		{
			DoSperrung doSperrung = new DoSperrung(esd);
			doSperrung.load(sperrungNi);
			result.message = esd.getAppResStr("Leser_gesperrt") + " " + doSperrung.getText("SperrungBz");
			result.addIndexedRow(new Object[] { "", result.message, mediaBarcode, "" }, null);
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		int dueDaysNoLoan;
		Date oldestDate;
		// With a positive DUE_DAYS_CAUSING_NO_LOAN, a borrower with any copy overdue longer than
		// that is refused, and the oldest due date is shown.
		if ((dueDaysNoLoan = Parameter.getInstance().getValueAsInt(Parameter.DUE_DAYS_CAUSING_NO_LOAN)) > 0
				&& (oldestDate = currentReader.hasGotDueMediaLongerThan(dueDaysNoLoan)) != null) {
			result.message = esd.getAppResStr("Ueberfaelligkeits-Sperrung") + " (" + new DateString(oldestDate).getEditableDateStringShort() + ")";
			result.addIndexedRow(new Object[] { "", result.message, mediaBarcode, "" }, null);
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		// A new borrower resets the duplicate-copy memory and fills the UI title, protocol reset
		// and pending-message fields.
		if (currentLeserNi != lastLeserNi)
		{
			lastLeserNi = currentLeserNi;
			lastCopyConfirmedKatalogNi = -1;
			Logger.getInstance().debug(this.getClass(), "loading current reader " + lastLeserNi);
			currentReader.load(lastLeserNi);
			result.newTitle = esd.getAppResStr("Verlaengerung_fuer") + " " + currentReader.getTitledFullName();

			if (currentReader.getIdentifyValueInt() > 0 &&
					currentReader.getInt("AuslGruNi") > 0) {
				doAuslGru.load(currentReader.getInt("AuslGruNi"));
				result.newTitle += ", " + doAuslGru.getText("AuslGruBz");
			}

			result.protocolToClear = true;

			String nachricht = currentReader.getText("Nachricht");

			if (nachricht.length() > 0) {
				result.messagePending = true;
			}
		}

		// The cash-till sound can be replaced further down by setUniqueSound or a reservation
		// outcome.
		if (doAusl.isDelayed()) {
			result.addInfoMessage(esd.getAppResStr("verspaetet") + new DateString(doAusl.getDate("Rueckgabe")).getEditableDateStringShort());
			
			result.soundToPlay = "cashtill.wav";
		}

		if (isReserved(doMedien.getInt("KatalogNi"))) {
			if (rfidMode) {
				result.message = esd.getAppResStr("Titel_ist_vorgemerkt");
				result.booked = false;
				result.soundToPlay = "bus_horn.wav";
				return result;
			}
			else {
				if (isToConfirme(getReservationMatter())) {
					if (isToBreak(getReservationMatter(), immediateCertifier, result)) {

						notifyLoanObservers();

						return result;
					}
				}
			}
		}

		doAusl.prolong(medienNi);
		result.addIndexedRow(new Object[] { doKata.getText("MedArtKb"), doKata.getText("RAKkurz"),
				mediaBarcode, doAusl.getLastTargetDate() }, new Identifier(medienNi));
		if (car != null) {
			car.log(1, currentReader, doKata, doMedien, doAusl);
		}
		result.setUniqueSound("GoodNbr.wav");
		result.booked = true;
		
		notifyLoanObservers();

		return result;
	}

	/**
	 * Each copy is prolonged by its own synchronized call, so other calls can run between copies.
	 */
	public void prolong(int[] medienNi, Date toDate, DoLeser doLeser) {
		for (int i = 0; i < medienNi.length; i++) {
			prolong(medienNi[i], toDate, doLeser);
		}
	}

	/**
	 * The copy and title are loaded only when the activity report is active, because they are
	 * needed only for its log entry.
	 */
	public synchronized void prolong(int medienNi, Date toDate, DoLeser doLeser) {
		doAusl.prolong(medienNi, toDate);
		if (car != null) {
			doMedien.load(medienNi);
			doKata.load(doMedien.getInt("KatalogNi"));
			car.log(1, doLeser, doKata, doMedien, doAusl);
		}
	}

	/**
	 * Returns a copy or a title-based loan. Readers are switched and charges summarised when the
	 * borrower changes; hints for late, reminded, invoiced or damaged copies are added; the loan
	 * moves to history; a reservation or maximum-loan hint is raised; the location is stored.
	 */
	public synchronized BookResult returnMedia(DoLeser currentReader, String mediaBarcode,
			String confirmedAspect, boolean showProlong, ImmediateCertifier immediateCertifier) {
		setAbout(mediaBarcode);

		if (confirmedAspect != null) {
			setConfirmed(confirmedAspect);
		}

		BookResult result = new BookResult();

		if (mediaBarcode.trim().length() == 0) {
			result.message = esd.getAppResStr("Medien-Barcode_muss_eingegeben_werden");
			result.booked = false;
			result.soundToPlay = "BadNbr.wav";
			return result;
		}

		if (!doMedien.loadByBarcode(mediaBarcode)) {
			if (doKata.loadByLeihcode(mediaBarcode)) {
				if (currentReader.getIdentifyValueInt() == 0) {
					result.message = esd.getAppResStr("Fehlender_Leserbezug");
					result.addIndexedRow(new Object[] { "", esd.getAppResStr("Fehlender_Leserbezug"), mediaBarcode, "" }, null);
					result.soundToPlay = "BadNbr.wav";
					result.booked = false;
					return result;
				}

				if (doAuslK == null) {
					doAuslK = new DoAuslK(esd);
				}

				if (doAuslK.load(currentReader.getIdentifyValueInt(), doKata.getIdentifyValueInt())) {
					// The dates are read before delete, because the return event needs them
					// afterwards.
					Date auslDatum = doAuslK.getDate("AuslDatum");
					Date rueckgabe = doAuslK.getDate("Rueckgabe");
					DateString due = new DateString(rueckgabe);
					String faellig = due.getEditableDateStringShort();

					doAuslK.delete();

					if (returnEvents != null) {
						returnEvents.add(new ReturnEvent(currentReader.getIdentifyValueInt(), doKata.getIdentifyValueInt(), auslDatum,
								rueckgabe, true));
						Logger.getInstance().debug(this.getClass(), "return event buffer extended to " + returnEvents.size());
					}

					// The column order and optional columns (signature, state, prolong count)
					// follow the same parameters as the copy path, so both return rows line up in
					// the caller's table.
					Vector<Object> objects = new Vector<Object>();

					objects.add(doKata.getText("MedArtKb"));
					objects.add(doKata.getText("RAKkurz"));
					objects.add(doKata.getText("LeihCode"));

					if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_SIGNATUR_AT_RETURN)) {
						objects.add(doKata.getSignature());
					}

					if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_MEDIA_STATE_AT_RETURN)) {
						objects.add("");
					}

					objects.add(faellig);

					if (showProlong) {
						objects.add(doAuslK.getInt("AnzVerl"));
					}

					result.addIndexedRow(objects.toArray(new Object[objects.size()]), doAuslK.getIdentifier());
					result.leserId = currentReader.getIdentifier();
					result.booked = true;

					result.soundToPlay = "GoodNbr.wav";
					
					notifyLoanObservers();

					return result;
				}
			}

			result.message = esd.getAppResStr("Medium_nicht_gefunden");

			if (StringFunctions.seemsToBeCapsLock(mediaBarcode)) {
				result.message += " - " + esd.getAppResStr("Bitte_deaktivieren_Sie_die_Umschalttaste");
			}

			result.addIndexedRow(new Object[] { "", esd.getAppResStr("nicht_gefunden"), mediaBarcode, "" }, null);

			result.soundToPlay = "BadNbr.wav";
			result.booked = false;

			return result;
		}
		// As in lend, this runs before the loan lookup, so a copy that is not on loan is still
		// processed.
		doMedien.setInventoryToday();

		doKata.load(doMedien.getInt("KatalogNi"));

		// Accessories are announced with their own sound so the desk can check that they came
		// back.
		if (doKata.getText("Beilagen").length() > 0) {
			result.addInfoMessage(esd.getAppResStr("Beilagen") + ": " + doKata.getText("Beilagen"), "beilagen.wav");
		}

		// The row keeps the usual column layout with an empty due column, so the table stays
		// aligned.
		if (!doAusl.load(doMedien.getIdentifyValueInt())) {
			Vector<Object> objects = new Vector<Object>();

			objects.add(doKata.getText("MedArtKb"));
			objects.add(esd.getAppResStr("Nicht_ausgeliehen") + doKata.getText("RAKkurz"));
			objects.add(mediaBarcode);

			if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_SIGNATUR_AT_RETURN)) {
				objects.add(doKata.getSignature());
			}

			if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_MEDIA_STATE_AT_RETURN)) {
				objects.add("");
			}

			objects.add("");
			
			result.addIndexedRow(objects.toArray(new Object[objects.size()]), null);
			result.message = esd.getAppResStr("Medium_nicht_ausgeliehen");

			result.soundToPlay = "BadNbr.wav";
			result.booked = false;

			return result;
		}

		currentLeserNi = doAusl.getInt("LeserNi");

		// Returns are limited to the identified reader when that flag is set; the message names
		// the actual borrower and their lending group.
		if (acceptReturnFromIdentifiedReaderOnly && currentReader.getIdentifyValueInt() != currentLeserNi) {
			if (doLeserFremd == null) {
				doLeserFremd = new DoLeser(esd);
			}
			doLeserFremd.load(doAusl.getInt("LeserNi"));
			String leserInfo = "(" + doLeserFremd.getTitledFullName();

			if (doLeserFremd.getInt("AuslGruNi") > 0) {
				doAuslGru.load(doLeserFremd.getInt("AuslGruNi"));
				leserInfo += ", " + doAuslGru.getText("AuslGruBz");
			}

			leserInfo += ")";

			result.message = esd.getAppResStr("Medium_von_anderem_Leser") + ": " + leserInfo;
			result.soundToPlay = "BadNbr.wav";
			result.booked = false;

			return result;
		}

		result.leserId = new Identifier(currentLeserNi);

		// A new borrower, or no identified reader, reloads currentReader with the borrower and
		// shows the charge summary again.
		if (currentLeserNi != lastLeserNi || currentReader.getIdentifyValueInt() == 0) {
			lastLeserNi = currentLeserNi;
			Logger.getInstance().debug(this.getClass(), "loading current reader " + currentLeserNi);
			currentReader.load(currentLeserNi);
			result.protocolToClear = true;

			result.newTitle = esd.getAppResStr("Ruecknahme_von") + " " + currentReader.getTitledFullName();
			if (currentReader.getIdentifyValueInt() > 0 &&
					currentReader.getInt("AuslGruNi") > 0) {

				doAuslGru.load(currentReader.getInt("AuslGruNi"));
				result.newTitle += ", " + doAuslGru.getText("AuslGruBz");
			}

			String nachricht = currentReader.getText("Nachricht");

			if (nachricht.length() > 0) {
				result.messagePending = true;
			}

			// Builds one tab-separated line per charged loan, then a total. With
			// REJECT_RETURN_ALLOWED, a cancelable confirmation can stop the return; otherwise the
			// summary is attached as information only.
			if (anyDueCharges && isToChargeReader(currentLeserNi)) {
				double sum = 0d;
				Vector<String> info = new Vector<String>();

				info.add(esd.getAppResStr("Medium") + "\t" + esd.getAppResStr("Betrag"));

				if (doAuslForCounting == null) {
					doAuslForCounting = new DoAusl(esd);
				}

				if (doMedienFor2ndAccess == null) {
					doMedienFor2ndAccess = new DoMedien(esd);
				}

				synchronized (doAuslForCounting) {
					WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(A.LESER_NI, currentLeserNi);
					doAuslForCounting.select(wc);
					while (doAuslForCounting.nextRow()) {
						if (doAuslForCounting.isDelayed()) {
							Date returnDate = doAuslForCounting.getDate("Rueckgabe");
							int diffDays = MustCalendar.getDiffDays(returnDate, new Date(System.currentTimeMillis()));
							double charge = getChargeForDays(diffDays);

							sum += charge;

							if (charge > 0) {
								doMedienFor2ndAccess.load(doAuslForCounting.getInt("MedienNi"));
								info.add(doMedienFor2ndAccess.getText("MedienEtik") + "\t\u0080 "
										+ StandardDecimalFormat.getInstance().format(charge) + "\t(" + Integer.toString(diffDays) + esd.getAppResStr("._Tag")
										+ ")");
							}
						}
					}
					doAuslForCounting.closeQuery();
				}

				info.add("");
				info.add(esd.getAppResStr("Summe") + "\t\u0080 " + StandardDecimalFormat.getInstance().format(sum));

				if (Parameter.getInstance().getValueAsBoolean(Parameter.REJECT_RETURN_ALLOWED)) {
					info.add("");
					info.add(esd.getAppResStr("Buch_zurueckbuchen?"));
					info.add("(" + esd.getAppResStr("Abbrechen_druecken_um_Buch_nicht_zurueckzunehmen") + ")");
				}

				// Two extra slots hold the reader title line and a blank line in front of the info
				// lines.
				String[] lines = new String[2 + info.size()];

				int i = -1;
				String title = esd.getAppResStr("Leser") + ": " + currentReader.getTitledFullName();
				if (currentReader.getInt("AuslGruNi") > 0) {
					doAuslGru.load(currentReader.getInt("AuslGruNi"));
					title += ", " + doAuslGru.getText("AuslGruBz");
				}

				lines[++i] = title;
				lines[++i] = "";

				for (String infoLine : info) {
					lines[++i] = infoLine;
				}

				if (Parameter.getInstance().getValueAsBoolean(Parameter.REJECT_RETURN_ALLOWED)) {
					isToChargeMatter = new ConfirmationMatter(esd.getAppResStr("Faellige_Saeumnisgebuehren"), lines, "cashtill.wav");
					if (isToBreak(isToChargeMatter, immediateCertifier, result)) {
						// Resetting lastLeserNi makes the next scan count as a reader change, so
						// the charge prompt appears again.
						lastLeserNi = -1;

						notifyLoanObservers();

						return result;
					}
				}
				else {
					ConversationMatter isToChargeMatter = new ConversationMatter(esd.getAppResStr("Faellige_Saeumnisgebuehren"), lines, "cashtill.wav");
					result.infoMatter = isToChargeMatter;
					result.soundToPlay = isToChargeMatter.getSoundToPlay();
				}
			}
		}

		// The due date is shown by default. When no charges are configured and the loan is late,
		// days late are shown instead, such as 1 with the singular Tag text or 3 with the plural
		// Tage text.
		DateString due = new DateString(doAusl.getDate("Rueckgabe"));
		String faellig = due.getEditableDateStringShort();

		if (!anyDueCharges && doAusl.isDelayed()) {
			int diff = MustCalendar.getDiffDays(doAusl.getDate("Rueckgabe"), new Date(System.currentTimeMillis()));

			if (diff == 1) {
				faellig = diff + " " + esd.getAppResStr("Tag");
			}
			else {
				faellig = diff + " " + esd.getAppResStr("Tage");
			}

			result.addInfoMessage(esd.getAppResStr("verspaetet") + " " + faellig, "cashtill.wav");
		}

		if (Parameter.getInstance().getValueAsBoolean(Parameter.RETURN_HINT_IF_REMINDED)) {
			if (doMahnung == null) {
				register(doMahnung = new DoMahnung(esd));
			}

			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doMahnung);
			wc.append(A.LESER_NI, currentLeserNi);
			wc.append(A.MEDIEN_NI, doMedien.getIdentifyValueInt());
			// Any reminder row for this reader and copy is enough to show the hint.
			if (doMahnung.loadFirst(wc)) {
				result.addInfoMessage(esd.getAppResStr("Medium_wurde_gemahnt") + ": " + mediaBarcode + " / " + doKata.getRAKline1(), "bus_horn.wav", true);
			}
		}

		if (Parameter.getInstance().getValueAsBoolean(Parameter.RETURN_HINT_IF_INVOICED) &&
				isInvoiced(currentLeserNi, doMedien.getIdentifyValueInt()))
		{
			result.addInfoMessage(esd.getAppResStr("Medium_wurde_in_Rechnung_gestellt") +
					": " + mediaBarcode + " / " + doKata.getRAKline1(), "bus_horn.wav", true);
		}

		// The dates are read before the loan row is moved to history and deleted.
		Date auslDatum = doAusl.getDate("AuslDatum");
		Date rueckgabe = doAusl.getDate("Rueckgabe");

		doAusl.deleteAfterWritingHistory();

		if (returnEvents != null) {
			returnEvents.add(new ReturnEvent(currentReader.getIdentifyValueInt(), doMedien.getIdentifyValueInt(), auslDatum, rueckgabe));
			Logger.getInstance().debug(this.getClass(), "return event buffer extended to " + returnEvents.size());
		}

		Vector<Object> objects = new Vector<Object>();

		objects.add(doKata.getText("MedArtKb"));
		objects.add(doKata.getText("RAKkurz"));
		objects.add(mediaBarcode);

		if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_SIGNATUR_AT_RETURN)) {
			objects.add(doKata.getSignature());
		}

		if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_MEDIA_STATE_AT_RETURN)) {
			objects.add(getEffectiveState());
		}

		objects.add(faellig);

		if (showProlong) {
			objects.add(doAusl.getInt("AnzVerl"));
		}

		result.addIndexedRow(objects.toArray(new Object[objects.size()]), doMedien.getIdentifier());

		String beschaed = getBeschaedigung();

		if (!beschaed.equals("")) {
			result.addInfoMessage(esd.getAppResStr("Beschaedigung") + ": " + beschaed);
		}

		reservationInfo = null;

		// isReserved leaves the first reservation row loaded in doVormerkung, and
		// getReservatingReader reads it next, so these two calls must stay in this order.
		if (isReserved(doMedien.getInt("KatalogNi"))) {
			DoLeser reservatingReader = getReservatingReader();

			String readerInfo = reservatingReader.getTitledFullName();

			if (reservatingReader.getInt("AuslGruNi") > 0) {
				doAuslGru.load(reservatingReader.getInt("AuslGruNi"));
				readerInfo += ", " + doAuslGru.getText("AuslGruBz");
			}

			readerInfo += " (" + reservatingReader.getText("AusweisId") + ")";

			ConversationMatter reserveInfoMatter = new ConversationMatter(esd.getAppResStr("Vormerkung"),
					new String[] { esd.getAppResStr("Titel") + ": " + doKata.getRAKline1(), "", esd.getAppResStr("Leser") + ": " + readerInfo,
							esd.getAppResStr("e-mail_privat") + ": " + reservatingReader.getText("emailPriv"),
							esd.getAppResStr("Privat_Fon") + ": " + reservatingReader.getText("FonPrivat"),
							esd.getAppResStr("e-mail_geschaeftlich") + ": " + reservatingReader.getText("emailGesch"),
							esd.getAppResStr("Geschaeftlich_Fon") + ": " + reservatingReader.getText("FonGesch") },
					"bus_horn.wav");

			reservationInfo = new ReservationInfo(doKata, reservatingReader);

			result.infoMatter = reserveInfoMatter;
			result.soundToPlay = reserveInfoMatter.getSoundToPlay();
			result.message = esd.getAppResStr("Titel_ist_vorgemerkt");
		}

		else if (Parameter.getInstance().getValueAsInt(Parameter.HINT_WHILE_RETURN_OF_MAX_LOAN) > 0 &&
				getEffectiveState() >= Parameter.getInstance().getValueAsInt(Parameter.HINT_WHILE_RETURN_OF_MAX_LOAN)) {
			result.message = esd.getAppResStr("Maximal_oft_ausgeliehen") + ": " + getEffectiveState()
					+ " / " + mediaBarcode + " / " + doKata.getRAKline1();
			result.setUniqueSound("bus_horn.wav");
		}
		else {
			result.setUniqueSound("GoodNbr.wav");
		}

		if (car != null) {
			car.log(2, currentReader, doKata, doMedien, doAusl);
		}

		// The returned copy's location is stored with the same rule as in lend.
		if (Parameter.getInstance().getValueAsBoolean(Parameter.SAVE_LOCATION)) {
			int stOrtNi = 0;
			if (esd.getCurrentUser() != null) {
				stOrtNi = esd.getCurrentUser().getStandort();
			}

			if (currentReader.getInt(A.AUSLGRUNI) > 0) {
				doAuslGru.load(currentReader.getInt(A.AUSLGRUNI));
				if (doAuslGru.getInt(A.STORTNI) > 0) {
					stOrtNi = doAuslGru.getInt(A.STORTNI);
					if (Parameter.getInstance().getValueAsBoolean(Parameter.LIMIT_LOCATION)
							&& stOrtNi != doMedien.getInt(A.STORTNI)) {
					}
				}
			}
			doMedien.setLocation(stOrtNi);
		}

		result.booked = true;

		notifyLoanObservers();

		return result;
	}

	/**
	 * True when at least one invoice row exists for this reader and copy.
	 */
	public boolean isInvoiced(int leserNi, int medienNi)
	{
		if (doRechnung == null) {
			register(doRechnung = new DoRechnung(esd));
		}

		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doRechnung);
		wc.append(A.LESER_NI, leserNi);
		wc.append(A.MEDIEN_NI, medienNi);

		return doRechnung.loadFirst(wc);
	}

	/**
	 * Lowers the copy's Zustand by one when the loan began within SHORT_LOAN_DAYS days; for
	 * example, 3 days allowed, lent 2 days ago and Zustand 5 gives 4. shortLoanDays is a long, so
	 * the millisecond product is computed in long arithmetic.
	 */
	private int getEffectiveState()
	{
		int effState = doMedien.getInt(A.ZUSTAND);

		long shortLoanDays;
		if ((shortLoanDays = Parameter.getInstance().getValueAsInt(Parameter.SHORT_LOAN_DAYS)) > 0 &&
				System.currentTimeMillis() - doAusl.getDate("AuslDatum").getTime() <= shortLoanDays * 24 * 60 * 60 * 1000) {
			effState--;
		}

		return effState;
	}

	/**
	 * Describes the reservation found by the latest return, or null if that return found none.
	 */
	public ReservationInfo getReservationInfo()
	{
		return reservationInfo;
	}

	/**
	 * Starts from the global limit, which a positive AusleihMax of the reader's group replaces;
	 * lend treats a result of zero or less as no limit.
	 */
	public int getMaxLoan(DoLeser loadedLeser)
	{
		int maxLoan = Parameter.getInstance().getValueAsInt(Parameter.AUSLEIH_MENGENBEGRENZUNG);
		if (loadedLeser.getInt("LeserGruNi") > 0)
		{
			doLeserGru.load(loadedLeser.getInt("LeserGruNi"));
			if (doLeserGru.getInt("AusleihMax") > 0) {
				maxLoan = doLeserGru.getInt("AusleihMax");
			}
		}
		return maxLoan;
	}

	/**
	 * Built once and then reused for later reservation prompts.
	 */
	private ConfirmationMatter getReservationMatter()
	{
		if (reservationMatter == null) {
			reservationMatter = new ConfirmationMatter(esd.getAppResStr("Titel_ist_vorgemerkt"),
					new String[] { esd.getAppResStr("Titel") + ": " + doKata.getRAKline1(), "", esd.getAppResStr("Titel_ist_vorgemerkt"),
							esd.getAppResStr("Trotzdem_verlaengern?") },
					"bus_horn.wav");
		}

		return reservationMatter;
	}

	/**
	 * The count is shown in both the title and the first line of the prompt.
	 */
	private ConfirmationMatter getOverAmountMatter(int count)
	{
		return new ConfirmationMatter(esd.getAppResStr("Maximale_Ausleihmenge_erreicht") + " (" + count + ")",
				new String[] { esd.getAppResStr("Maximale_Ausleihmenge_erreicht") + " (" + count + ")",
						esd.getAppResStr("Trotzdem_ausleihen?") },
				"bus_horn.wav");
	}

	private ConfirmationMatter getNotOldEnoughMatter(int age) {
		return new ConfirmationMatter(esd.getAppResStr("Leser_juenger_als_empfohlen_f\u00fcr_dieses_Medium") + " (" + age + ")",
		new String[] { esd.getAppResStr("Leser_juenger_als_empfohlen_f\u00fcr_dieses_Medium") + " (" + age + ")",
						esd.getAppResStr("Trotzdem_ausleihen?") },
				"bus_horn.wav");
	}

	/**
	 * Inserts a reservation with priority 5 and the current time, then returns how many
	 * reservations other readers hold on the same title; for example, two others give 2.
	 */
	public int bookReservation(int leserNi, int katalogNi)
	{
		return bookReservation(leserNi, katalogNi, false);
	}

	public int bookReservation(int leserNi, int katalogNi, boolean available)
	{
		Logger.getInstance().debug(this.getClass(), "Booking reservation for " + leserNi + "/" + katalogNi);

		synchronized (doVormerkung) {
			doVormerkung.newRow();
			doVormerkung.setInt("LeserNi", leserNi);
			doVormerkung.setInt("KatalogNi", katalogNi);

			doVormerkung.setInt("Prioritaet", 5);
			doVormerkung.setTimestamp("VormerkDat", new Timestamp(System.currentTimeMillis()));

			doVormerkung.save();
		}
		int vorgaenger = 0;

		synchronized (doVormerkung) {
			WhereCondition wc = new WhereCondition(doVormerkung);
			wc.append(A.KATALOG_NI, katalogNi);
			wc.append(A.LESER_NI, "<>", leserNi);

			doVormerkung.select("LeserNi", wc);
			while (doVormerkung.nextRow()) {
				vorgaenger++;
			}
			doVormerkung.closeQuery();
		}

		return vorgaenger;


	}

	/**
	 * Loads the copy into the shared doMedien, replacing whatever copy it held before.
	 */
	public boolean isReservedMedium(int medienNi)
	{
		synchronized (doMedien) {
			doMedien.load(medienNi);
			return isReserved(doMedien.getInt("KatalogNi"));
		}
	}

	/**
	 * Leaves the first matching reservation loaded in doVormerkung for getReservatingReader.
	 */
	public boolean isReserved(int katalogNi)
	{
		synchronized (doVormerkung) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doVormerkung);
			wc.append(A.KATALOG_NI, katalogNi);
			return doVormerkung.loadFirst(wc);
		}
	}

	public boolean hasReservations(int leserNi)
	{
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doVormerkung);
		wc.append(A.LESER_NI, leserNi);
		return doVormerkung.loadFirst(wc);
	}

	/**
	 * Requires a prior isReserved call that loaded the reservation row; reuses doLeserFremd, so
	 * earlier content of that object is replaced.
	 */
	private DoLeser getReservatingReader()
	{
		if (doLeserFremd == null) {
			doLeserFremd = new DoLeser(esd);
		}
		doLeserFremd.load(doVormerkung.getInt("LeserNi"));
		return doLeserFremd;
	}

	public boolean isReserved(int leserNi, int katalogNi)
	{
		return getReservationDate(leserNi, katalogNi) != null;
	}

	/**
	 * Gives the reservation date of the first matching row, or null when this reader has not
	 * reserved the title.
	 */
	public Date getReservationDate(int leserNi, int katalogNi)
	{
		Date result = null;

		synchronized (doVormerkung) {
			doVormerkung.select("*", "KatalogNi = " + katalogNi + " and LeserNi = " + leserNi);
			if (doVormerkung.nextRow()) {
				result = doVormerkung.getDate("VormerkDat");
			}

			doVormerkung.closeQuery();
		}

		return result;
	}

	public void removeReservation(int leserNi, int katalogNi)
	{
		doVormerkung.deleteAll(leserNi, katalogNi);
	}

	/**
	 * Example: prolongMax 3 allows a loan with AnzVerl 2 but not one with 3; with prolongMax 0, no
	 * loan is prolongable.
	 */
	public boolean isProlongableDueToCounter(DoAusl doAusl) {
		int prolongCurrent = doAusl.getInt("AnzVerl");
		return prolongCurrent < prolongMax;
	}
	
	/**
	 * For each copy, an existing loan goes to history and is deleted, then a new loan is booked
	 * for the target reader, even when the copy had no loan before.
	 */
	public void changeLender(Identifier targetLender, Identifier[] medienIds) {
		for (Identifier medienId : medienIds) {
			synchronized (doAusl) {
				if (doAusl.load(medienId)) {
					doAusl.deleteAfterWritingHistory();
				}
	
				doAusl.book(medienId.getIntIdentifier(), targetLender.getIntIdentifier());
			}
		}
	}
	
	/**
	 * Releases each data object and the activity report before the inherited cleanup; lazily
	 * created objects are released only if they were created.
	 */
	@Override
	public void free()
	{
		doAusl.free();
		doMedien.free();
		doVormerkung.free();
		doKata.free();
		doSperrKat1.free();
		doNichtVf.free();
		doAuslGru.free();
		doLeserGru.free();
		doLegrMedart.free();
		if (doVormerkung != null) {
			doVormerkung.free();
		}
		if (doBeschaed != null) {
			doBeschaed.free();
		}
		if (doAuslForCounting != null) {
			doAuslForCounting.free();
		}
		if (doMedienFor2ndAccess != null) {
			doMedienFor2ndAccess.free();
		}
		if (doStatMedien != null) {
			doStatMedien.free();
		}
		if (doLeserFremd != null) {
			doLeserFremd.free();
		}
		if (doKauf != null) {
			doKauf.free();
		}
		if (doLeserBuchInfo != null) {
			doLeserBuchInfo.free();
		}
		if (doBedarPos != null) {
			doBedarPos.free();
		}
		if (doAuslK != null) {
			doAuslK.free();
		}

		if (car != null) {
			car.free();
		}
		super.free();
	}

}
