package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.DecimalAttribute;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.util.Calendar;

import lib.common.Parameter;

/**
 * Read view over the loans (Ausleihe) joined with reader, copy and catalogue entry, for lists of
 * loans and overdue media.
 */
public class DoAuslLeserKata extends DataObject {

	public static final String TABLE_NAME = "Ausleihe, Leser, Medien, Katalog";

	public static final AbstractAttribute[] attributes = {
		A.MEDIEN_NI,
		A.LESER_NI,
		new DateAttribute("Ausleihdatum", "AuslDatum"),
		new DateAttribute("R\u00fcckgabedatum", "Rueckgabe"),
		A.LESERGRUNI,
		A.AUSLGRUNI,
		new VarcharAttribute("Nachname", "Nachname", 40),
		new VarcharAttribute("Vorname", "Vorname", 60),
		A.MEDIENETIK,
		A.PREIS,
		A.KATALOG_NI,
		A.MEDART_KB,
		new VarcharAttribute("RAK-Aufbereitung kurz", "RAKkurz", 254),
		new VarcharAttribute("Titel", "Titel", 254),
		A.SYSTEMID,
		A.SIGNFORT,
		new VarcharAttribute("Signatur, Teil 3", "SignTeil3", 20),
		A.SYSTEM2ID,
		A.SYSTEM3ID,
		A.KLARSYST_NI,
		new DecimalAttribute("Normalpreis", "NormPreis")
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.MEDIEN_NI) }, 1)
	};

	private DoKataAddOn doKataAddOn = new DoKataAddOn(this);
	private int lastLeserNi;

	public DoAuslLeserKata(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoAuslLeserKata(Connection connection) {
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

	/**
	 * The select of all columns above over the join; a where and order clause may follow.
	 */
	public String getSelectString() {
		return "select Ausleihe.MedienNi, Ausleihe.LeserNi, Ausleihe.AuslDatum, Ausleihe.Rueckgabe, "
			+ "Leser.LeserGruNi, Leser.AuslGruNi, Leser.Nachname, Leser.Vorname, Medien.MedienEtik, Medien.Preis, "
			+ "Katalog.KatalogNi, Katalog.MedArtKb, Katalog.RAKkurz, Katalog.Titel, Katalog.SystemId, Katalog.SignFort, "
			+ "Katalog.SignTeil3, Katalog.System2Id, Katalog.System3Id, Katalog.KlarSystNi, Katalog.NormPreis "
			+ "from Ausleihe join Leser on Ausleihe.LeserNi = Leser.LeserNi "
			+ "join Medien on Ausleihe.MedienNi = Medien.MedienNi "
			+ "join Katalog on Medien.KatalogNi = Katalog.KatalogNi";
	}

	/**
	 * Limits the condition to loans due before today plus the preview days, i.e. overdue at that
	 * day.
	 */
	public void extendPreview(WhereCondition wc, int previewDays) {
		wc.append("Rueckgabe", "<", getTodayPlus(previewDays));
	}

	/**
	 * The loans to remind, grouped by reader: due on or before today plus the preview days, less
	 * the days allowed between return date and first reminder (as in ReminderBuffer).
	 */
	public boolean selectSlow(int previewDays) {
		int days = previewDays - Parameter.getInstance().getValueAsInt(Parameter.DAYS_BETWEEN_RETURN_DATE_AND_FIRST_REMINDER);
		WhereCondition wc = new WhereCondition(this);
		wc.append("Rueckgabe", "<=", getTodayPlus(days));
		lastLeserNi = 0;
		return openQuery(getSelectString() + " where " + wc + " order by Leser.Nachname, Leser.Vorname, Ausleihe.LeserNi, Ausleihe.Rueckgabe");
	}

	/**
	 * The loans of one reader by return date.
	 */
	public boolean selectForLeser(Identifier leserId) {
		WhereCondition wc = new WhereCondition(this);
		wc.append("Ausleihe.LeserNi", leserId.getIntIdentifier());
		return openQuery(getSelectString() + " where " + wc + " order by Ausleihe.Rueckgabe");
	}

	/**
	 * True if the current row belongs to another reader than the row read before it.
	 */
	public boolean isNewReader() {
		boolean result = getInt("LeserNi") != lastLeserNi;
		lastLeserNi = getInt("LeserNi");
		return result;
	}

	private static Date getTodayPlus(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return MustCalendar.getSqlDate(calendar);
	}

	public String getSignatureMax() {
		return doKataAddOn.getSignatureMax();
	}

	@Override
	public void closeQuery() {
		doKataAddOn.closeQuery();
		super.closeQuery();
	}
}
