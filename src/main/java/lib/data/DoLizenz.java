/*
 * Maps license records that tie a license key to a catalog entry and a reader, with a lend date, a
 * valid-until date and a used flag. It books, loads and deletes these records. Booking either
 * inserts a fresh row with a key, or fills and saves the row already loaded.
 * getTargetDateForKatalogNi picks the valid-until date. For a positive catalog number it uses the
 * inherited lending rules; otherwise it uses a globally set special date or one year after the
 * school year end. Query methods hold the object's lock while a result set is open and close it
 * before returning.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.ForeignKey;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.text.ParseException;
import java.util.Calendar;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;
import lib.common.Parameter;

public final class DoLizenz extends LoanDataObject
{
	public static final String TABLE_NAME = "Lizenz";
	
	/**
	 * Columns without a shared definition in A are declared inline. AuslDatum and Rueckgabe are
	 * then addressed by their column name strings in book.
	 */
	public static final AbstractAttribute[] attributes = {
		A.LIZENZ_SCHL,
		A.KATALOG_NI,
		A.LESER_NI,
		new DateAttribute("Ausleihdatum", "AuslDatum"),
		new DateAttribute("Gültig bis Datum", "Rueckgabe"),
		new BooleanAttribute("genutzt (eingelöst)", "genutzt"),
		A.ERFASS_ANW,
		A.AUSL_ANW
	};

	/**
	 * The index on the license key alone is flagged 1 and the others 0. Catalog and reader are
	 * indexed in both orders, so a lookup by either one alone has a leading column to use.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.LIZENZ_SCHL) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.KATALOG_NI), new IndexItem(A.LESER_NI) }, 0),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem(A.KATALOG_NI) }, 0),
		new Index(new IndexItem[] { new IndexItem("AuslDatum") }, 0)
	};

	public static final ForeignKey[] foreignKeys = {
		new ForeignKey(A.KATALOG_NI, "Katalog")
	};
	
	@Override
	public ForeignKey[] getForeignKeys() {
		return foreignKeys;
	}
	
	/** Formats a 12-character key without dashes as XXXX-XXXX-XXXX. */
    public static String getPresentationOf(String digitalKey) {
    	// For example "ABCD1234EFGH" becomes "ABCD-1234-EFGH". A key of another length, or one
    	// already containing a dash, is returned unchanged, and a null key throws
    	// NullPointerException from length().
    	if (digitalKey.length() == 12 && digitalKey.indexOf('-') == -1) {
    		return digitalKey.substring(0, 4) + "-" + digitalKey.substring(4, 8) + "-" + digitalKey.substring(8, 12);
    	}
    	return digitalKey;
	}
	
	public DoLizenz() {
		this(Global.getInstance());
	}

	public DoLizenz(ExtendedDataObjectConstructionDetails edocd) {
		super(edocd);
	}

	public DoLizenz(Connection connection) {
		super(connection);
	}

	public DoLizenz(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public String getTableName() {
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}

	protected void createRelationshipIfNull() {
		super.createRelationshipIfNull();
	}

	/**
	 * Returns true when at least one row matches both catalog and reader. Only the first row is
	 * fetched before closeQuery. The lock keeps other callers off the object's open query in the
	 * meantime.
	 */
	public boolean load(int leserNi, int katalogNi) {
		boolean result = false;
		synchronized(this) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
			wc.append(A.KATALOG_NI, katalogNi);
			wc.append(A.LESER_NI, leserNi);
			select(wc);
			if (nextRow()) {
				result = true;
			}	
			closeQuery();
		}
		return result;
	}
	
	public String getLizenzSchlToPresent() {
		return getPresentationOf(getText(A.LIZENZ_SCHL));
	}
	
	/**
	 * Reloads the catalog entry named by the current row's KatalogNi on every call and returns its
	 * RAKkurz text.
	 */
	public String getTitle() {
		createRelationshipIfNull();
		doKata.load(getInt("KatalogNi"));
		return doKata.getText("RAKkurz");
	}

	public synchronized Date getTargetDateForKatalogNi(int katalogNi,
			DoLeser doLeser) {
		createRelationshipIfNull();
		loadLeserIfChanged(doLeser.getIdentifyValueInt());
		// A positive catalog number goes to the inherited rules with the reader's id, lending
		// group and Jahrgang. For zero or below, a special lend date takes precedence over the
		// computed school year end.
		if (katalogNi > 0) {
			return super.getTargetDateForKatalogNi(katalogNi, doLeser.getIdentifyValueInt(), doLeser.getInt("AuslGruNi"), 0, false, doLeser.getText(A.JAHRGANG));
		} else {
			if (Global.getInstance().getSpecialLendDate()!=null) {
				return Global.getInstance().getSpecialLendDate();
			}
			else {
				int schJaEnd = Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE);
				// A zero parameter is replaced by a fixed default and logged, so the date
				// calculation below can still go ahead.
				if (schJaEnd == 0) {
					schJaEnd = 1706;
					Logger.getInstance().info(getClass(), "Schuljahresende fehlend. Da das hier keinen Sinn macht, wird es willkürlich gesetzt auf " + schJaEnd);
				}
		    	int lendYears = 1;
	            Logger.getInstance().debug(getClass(), "Looking for return date with " + lendYears + " years to use");
		    	int curYear = Integer.valueOf(MustCalendar.getCurrentYearAsString());
		    	try {
		    		// school year end is stored as ddMM, so pad it to four digits
		    		String schJaEndString = String.valueOf(schJaEnd);
		    		while (schJaEndString.length() < 4) schJaEndString = "0" + schJaEndString;
		    		// Parses day and month followed by the current year. For example, a stored 107
		    		// pads to "0107" and parses as the first of July of the current year.
		    		java.util.Date endDate = dateFormatDdMmYyyy.parse(schJaEndString + curYear);
		    		Calendar workCal = Calendar.getInstance();
		    		workCal.setTime(endDate);
		    		// If this year's end is still ahead and preview is off, one year is subtracted
		    		// and lendYears added back, giving this year's end. If it has passed, or
		    		// preview is on, the result is next year's end.
		    		if (System. currentTimeMillis() < endDate.getTime() &&
		    			!Parameter.getInstance().getValueAsBoolean(Parameter.PREVIEW_NEXT_SCHOOL_YEAR)) {
		    			workCal.add(Calendar.YEAR, -1);
		    			Logger.getInstance().debug(getClass(), "assuming it is probably a pupil joining the class lately");
		    		}
		    		workCal.add(Calendar.YEAR,lendYears);
			    	return new java.sql.Date(workCal.getTimeInMillis());
		    	} catch(ParseException e) {
		    		Logger.getInstance().error(getClass(), e);
		    	}
	            // Reached only when parsing fails, so the caller gets null.
	            return null;
			}
	    }
	}		
	
	/**
	 * Inserts a new row stamped with today as lend date and with the recording user. The return
	 * value is always true.
	 */
	public boolean book(String lizenzSchl, int katalogNi, int leserNi, Date targetDate) {
		Logger.getInstance().debug(getClass(), "booking " + lizenzSchl + "/" + leserNi + "/" + katalogNi);
		synchronized(this) {
			newRow();
			setText(A.LIZENZ_SCHL, lizenzSchl);
			setInt(A.KATALOG_NI, katalogNi);
			setInt(A.LESER_NI, leserNi);
			setDate("AuslDatum", new Date(System.currentTimeMillis()));
			setDate("Rueckgabe", targetDate);
			setText(A.AUSL_ANW, getRecordingUser());
			insert();
		}
		return true;
	}
	
	/**
	 * Fills reader, dates and user into the row that is already current, such as one found by
	 * load, and writes it with save. Key and catalog stay as loaded, no lock is taken, and the
	 * result is always true.
	 */
	public boolean book(int leserNi, Date targetDate) {
		Logger.getInstance().debug(getClass(), "booking " + leserNi);
		setInt(A.LESER_NI, leserNi);
		setDate("AuslDatum", new Date(System.currentTimeMillis()));
		setDate("Rueckgabe", targetDate);
		setText(A.AUSL_ANW, getRecordingUser());
		save();
		return true;
	}
	
	/**
	 * Deletes each row of the query for this catalog number while iterating it and returns the
	 * count. The count is 0 when nothing matches.
	 */
	public int deleteWithKatalog(int katalogNi) {
		int counter = 0;
		synchronized(this) {
			select("KatalogNi", new WhereConditionForPrepStmts(A.KATALOG_NI, katalogNi));
			while (nextRow()) {
				delete();
				++counter;
			}
			closeQuery();
		}
		return counter;
	}
	
	/**
	 * The condition is built from an int, so it holds only digits. The result is whatever
	 * deleteFreeConditioned reports.
	 */
	public boolean deleteAllForReader(int leserNi) {
		return deleteFreeConditioned("LeserNi = " + leserNi);
	}

}
