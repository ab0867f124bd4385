/*
 * Maps the Rechnung table of invoice lines. Each line carries the invoice number, the reader, the
 * medium and catalogue entry, a standard item key, a damage key, a date, a booking sign and a
 * price. It can be opened on the shared Global instance, on explicit construction details or on a
 * given Connection.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.Global;

/**
 * Invoice lines: one row per invoiced item, numbered by RechPostNi; the lines of one invoice share
 * RechnNr.
 */
public final class DoRechnung extends DataObject {

	public static final String TABLE_NAME = "Rechnung";

	/**
	 * Only the invoice date and the booking sign, which is at most 35 characters long, are
	 * declared here; every other column is a shared attribute object from A.
	 */
	public static final AbstractAttribute[] attributes = {
		A.RECHPOST_NI,
		A.RECHN_NR,
		A.LESER_NI,
		A.MEDIEN_NI,
		A.KATALOG_NI,
		A.POSTEN_KB,
		A.BESCHAED_NI,
		new DateAttribute("Rechnungsdatum", "RechDatum"),
		new VarcharAttribute("Buchungszeichen", "Buchungsz", 35),
		A.PREIS
	};

	/**
	 * RECHPOST_NI keys each single line. The second and third indexes, on LESER_NI and on
	 * RECHN_NR, let all lines of one reader or all lines of one invoice be selected by that
	 * column.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.RECHPOST_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI) }, 0),
		new Index(new IndexItem[] { new IndexItem(A.RECHN_NR) }, 0)
	};

	public DoRechnung() {
		this(Global.getInstance());
	}

	public DoRechnung(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoRechnung(Connection connection) {
		super(connection);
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
}
