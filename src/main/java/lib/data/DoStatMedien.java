/*
 * Maps the StatMedien table, with one row per loan event. A row holds the medium, the media type,
 * the system id, a statistics group of up to 15 characters, the reader with reader group, postal
 * code and loan group, the loan date and time, and a prolongation flag. The class extends
 * DataObject directly rather than the cumulation classes, so rows record single events rather than
 * counters.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.TimeAttribute;

import java.sql.Connection;

import lib.common.Global;

/**
 * Loan statistics: one row per loan or prolongation, written by DoAusl in the professional
 * edition, with the reader's and the catalogue entry's grouping values at that time.
 */
public final class DoStatMedien extends DataObject {

	public static final String TABLE_NAME = "StatMedien";

	/**
	 * The statistics group is a fixed-width CharAttribute; date, time and the prolongation flag
	 * are declared here, and all other columns are shared attribute objects from A.
	 */
	public static final AbstractAttribute[] attributes = {
		A.MEDIEN_NI,
		A.MEDART_KB,
		A.SYSTEMID,
		new CharAttribute("Statistikgruppe", "StatGruppe", 15),
		A.LESER_NI,
		A.LESERGRUNI,
		A.PLZ,
		A.AUSLGRUNI,
		new DateAttribute("Ausleihdatum", "AuslDatum"),
		new TimeAttribute("Ausleihzeit", "AuslZeit"),
		new BooleanAttribute("Verl\u00e4ngerung", "Verlaeng")
	};

	/**
	 * The first index combines medium, date, time and the prolongation flag, so a loan and a
	 * prolongation of the same medium at the same date and time remain separate rows. The other
	 * two indexes let rows be selected by date alone, or by reader and date.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.MEDIEN_NI), new IndexItem("AuslDatum"), new IndexItem("AuslZeit"), new IndexItem("Verlaeng") }, 1),
		new Index(new IndexItem[] { new IndexItem("AuslDatum") }, 0),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem("AuslDatum") }, 0)
	};

	public DoStatMedien() {
		this(Global.getInstance());
	}

	public DoStatMedien(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	/**
	 * Opens the object on a Connection supplied by the caller instead of on the Global instance.
	 */
	public DoStatMedien(Connection connection) {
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
