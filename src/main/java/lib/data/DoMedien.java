package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.util.HintContainer;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.util.Vector;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;
import lib.common.R;

/**
 * The media: one row per copy of a catalogue entry, found by its barcode (MedienEtik). Zustand
 * counts the loans of the copy. A deleted copy is recorded in DoMedienAbg.
 */
public class DoMedien extends DataObjectWithSessionData {

	public static final String TABLE_NAME = "Medien";

	public static final AbstractAttribute[] attributes = {
		A.MEDIEN_NI,
		A.KATALOG_NI,
		A.MEDIENETIK,
		new VarcharAttribute("Zugangsnummer", "ZugangsNr", 20),
		A.KAUF_DAT,
		A.PREIS,
		new CharAttribute("W\u00e4hrung", "Waehrung", 3),
		new VarcharAttribute("Lieferant", "LieferaBez", 60),
		A.ZUSTAND,
		A.NICHTVF_NI,
		A.RAUMBEZ,
		new VarcharAttribute("Besch\u00e4digung", "Beschaed", 254),
		new NumericAttribute("Projekt, interne Nummer", "ProjektNi"),
		A.SERIENNR,
		A.STORTNI,
		new DateAttribute("Inventurdatum (zuletzt gesehen)", "InventDat"),
		A.ERFASS_DAT,
		A.ERFASS_ANW
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.MEDIEN_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.MEDIENETIK) }, 0),
		new Index(new IndexItem[] { new IndexItem(A.KATALOG_NI) }, 0)
	};

	private DoAusl doAusl;
	private DoKata doKata;
	private DoMedienAbg doMedienAbg;

	public DoMedien() {
		this(Global.getInstance());
	}

	public DoMedien(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoMedien(Connection connection) {
		super(connection);
	}

	public DoMedien(Connection connection, ExtendedDataObjectConstructionDetails edocd) {
		super(connection, edocd);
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

	public boolean loadByBarcode(String barcode) {
		synchronized (this) {
			if (!select(new WhereConditionForPrepStmts(A.MEDIENETIK, barcode))) {
				return false;
			}
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}

	/**
	 * Saves the row; false for logChange writes no entry for the synchronisation, false for
	 * notifyListeners informs no listeners. Both settings stay for later saves of this object.
	 */
	public boolean save(boolean logChange, boolean notifyListeners) {
		if (!logChange) {
			setNoLogging();
		}
		setSilentUpdate(!notifyListeners);
		return save();
	}

	/**
	 * Saves the loaded copy with the given location.
	 */
	public void setLocation(int stOrtNi) {
		setInt(A.STORTNI, stOrtNi);
		save();
	}

	/**
	 * Saves the loaded copy as seen today.
	 */
	public void setInventoryToday() {
		setDate("InventDat", MustCalendar.getTodaySqlDate());
		save();
	}

	/**
	 * The loans of all copies of the catalogue entry, summed from their Zustand.
	 */
	public int getLendingSumForKatalog(int katalogNi) {
		int sum = 0;
		synchronized (this) {
			select(A.ZUSTAND.getFieldName(), new WhereConditionForPrepStmts(A.KATALOG_NI, katalogNi));
			while (nextRow()) {
				sum += getInt(A.ZUSTAND);
			}
			closeQuery();
		}
		return sum;
	}

	/**
	 * A copy on loan cannot be deleted, unless bypassLoan is set.
	 */
	public HintContainer getDeletionHindrance(Identifier identifier, boolean bypassLoan) {
		HintContainer hc = new HintContainer();
		if (!bypassLoan) {
			if (doAusl == null) {
				register(doAusl = new DoAusl(getConnection()));
			}
			if (doAusl.contains(A.MEDIEN_NI.getFieldName(), identifier)) {
				hc.addHint(R.getString("Ausleihe"));
			}
		}
		return hc;
	}

	/**
	 * Deletes every copy of the catalogue entry and returns how many were deleted.
	 */
	public int deleteWithKatalog(int katalogNi) {
		Vector<Identifier> identifiers = new Vector<Identifier>();
		synchronized (this) {
			select(A.MEDIEN_NI.getFieldName(), new WhereConditionForPrepStmts(A.KATALOG_NI, katalogNi));
			while (nextRow()) {
				identifiers.add(getIdentifier());
			}
			closeQuery();
			int counter = 0;
			for (Identifier identifier : identifiers) {
				setIdentifier(identifier);
				if (delete()) {
					counter++;
				}
			}
			return counter;
		}
	}

	/**
	 * Records the copy, with the data of its catalogue entry, in DoMedienAbg before deleting it.
	 */
	@Override
	public boolean delete() {
		if (doKata == null) {
			register(doKata = new DoKata(getConnection()));
		}
		if (doMedienAbg == null) {
			register(doMedienAbg = new DoMedienAbg(getConnection(), edocd));
		}
		if (load(getIdentifier()) && doKata.load(getInt(A.KATALOG_NI))) {
			doMedienAbg.createEntry(doKata, this);
		}
		return super.delete();
	}
}
