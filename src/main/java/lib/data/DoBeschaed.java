/*
 * Maps Beschaed damage records, each linking a medium and a reader, with a recognition date,
 * description, an invoicing percentage or upgrade count, and two invoicing flags; MEDIEN_NI is
 * declared a foreign key to Medien. The methods load the latest record for a medium and reader,
 * test whether a reader has records still to invoice, compute the amount to invoice, and anonymize
 * records by setting LeserNi to 0. The query methods work on this object's own current query
 * through select, nextRow and closeQuery. The ones that iterate or test rows wrap that sequence in
 * synchronized (this).
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.ForeignKey;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.sql.Connection;
import java.sql.Date;
import java.util.Calendar;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;

/**
 * Entity.
 */
public class DoBeschaed extends DataObjectWithSessionData {

	public static final String TABLE_NAME = "Beschaed";

	public static final AbstractAttribute[] attributes = {
		A.BESCHAED_NI,
		A.MEDIEN_NI, 
		A.LESER_NI,
		new DateAttribute		("Erkennungsdatum",						"ErkennDat"),
		new VarcharAttribute	("Beschädigung",						"BeschaedBz", 256),
		new NumericAttribute	("Hochstufung weitere Anzahl Ausleihen","Hochstuf"),
		new NumericAttribute	("Prozentsatz vom Preis in Rechnung zu stellen", "ProzPrRech"),
		new BooleanAttribute	("In Rechnung zu stellen",				"RechnStell"),
		new BooleanAttribute	("Rechnungsstellung erfolgt",			"RechnErf"),
		new DateAttribute		("Erfassungsdatum",						"ErfassDat"), 
		new VarcharAttribute	("Erfassungsanwender",					"ErfassAnw", 20)
	};


	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem("BeschaedNi", 0) }, 1	),
		new Index( new IndexItem[] { new IndexItem(A.MEDIEN_NI), new IndexItem(A.LESER_NI), new IndexItem("ErkennDat", 0), new IndexItem("ErfassDat", 0) }, 0 )};

	/**
	 * Declares MEDIEN_NI as referencing the Medien table; getForeignKeys returns this array.
	 */
	public static final ForeignKey[] foreignKeys = { new ForeignKey(A.MEDIEN_NI, "Medien") };


	public ForeignKey[] getForeignKeys() {
		return foreignKeys;
	}

	// Konstruktoren

	public DoBeschaed() {
		this(Global.getInstance());
	}

	public DoBeschaed(	ExtendedDataObjectConstructionDetails edocd) {
		super(edocd);
	}

	public DoBeschaed(Connection connection) {
		super(connection);
	}

	public DoBeschaed(	DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoBeschaed(Connection connection, ExtendedDataObjectConstructionDetails edocd) {
		super(connection, edocd);
	}


	// Implementierung DataObject

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}


//	Persistenz....................................................................

	public boolean load(int medienNi, int leserNi) {
		WhereCondition wc = new WhereCondition(this);
		wc.append(A.MEDIEN_NI, medienNi);
		wc.append(A.LESER_NI, leserNi);
		// When a medium and reader pair has several records, ordering by BeschaedNi descending
		// makes the highest-numbered one the first row. The result is false when no record
		// matches.
		select("*", wc, "BeschaedNi desc");
		boolean result = nextRow();
		closeQuery();
		return result;
	}

	/** Returns TRUE if this user has got an open invoice */
	public boolean hasGotInvoiceToPrint(int leserNi) {
		boolean result = false;
		// Holding the lock keeps the select, nextRow and closeQuery sequence together on this
		// shared object.
		synchronized (this) {
			select(getWhereConditionInvoicesToPrint(leserNi));
			if (nextRow()) {
				result = true;
			}	
			closeQuery();
		}
		return result;
	}

	/**create where-condition for database access */
	public WhereConditionForPrepStmts getWhereConditionInvoicesToPrint(int leserNi) {
		// The conditions select this reader's records with RechnStell true and RechnErf false,
		// meaning marked for invoicing but not yet invoiced.
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
		wc.append(A.LESER_NI, leserNi);
		wc.append("RechnStell", true);
		wc.append("RechnErf", false);
		return wc;
	}

	/** Ermittelt den in Rechnung zu stellenden Betrag fuer die Beschaedigung. */
	public double getPrice(DoMedien doMedien, DoKata doKata, int abschrJahre) {
		double price = doMedien.getDouble(A.PREIS);
		// A medium price of 0 falls back to the catalog's NormPreis.
		if (price == 0) {
			price = doKata.getDouble("NormPreis");
		}
		// The percentage takes precedence over the depreciation rule. For example, ProzPrRech 50
		// on a price of 20 gives 10. With a percentage of 0, abschrJahre 4 and Hochstuf 1, the
		// result is 20 * 0.25 = 5, where the cast avoids integer division (1/4 would be 0). If
		// neither case applies, the full price is returned.
		double proz = this.getInt("ProzPrRech") * 0.01;
		int hochstuf = getInt("Hochstuf");
		if (proz > 0) {
			price = price * proz; 
		} else if (abschrJahre > 0) {
			price = price * ((double)hochstuf / abschrJahre);
		}
		return price;
	}

	/**
	 * Loescht alle Benutzerzuordnungen aelter als angegeben
	 */
	public void anonymizeAllOlderThan(int days) {
		// The cutoff is the current date moved back by days; for example, days 30 keeps records
		// captured within the last 30 days.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -days);
		synchronized (this) {
			// LeserNi > 0 skips records that are already anonymized. ErfassDat is compared with
			// the cutoff in the form produced by getSqlCompareString.
			select("*", "LeserNi > 0 and ErfassDat < " + getSqlCompareString(new Date(calendar.getTimeInMillis())));
			while (nextRow()) {
				// Each matching row is changed and saved while the cursor is still open.
				setInt(A.LESER_NI, 0);
				save();
			}
			closeQuery();
		}
	}

	/**
	 * Sets LeserNi to 0 on every damage record of the given reader, saving row by row under the
	 * same lock as the other iterating methods.
	 */
	public void anonymizeForUser(int leserNi) {
		synchronized (this) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
			wc.append(A.LESER_NI, leserNi);
			select(wc);
			while(nextRow()) {
				setInt(A.LESER_NI, 0);
				save();
			}
			closeQuery();
		}
	}
}
