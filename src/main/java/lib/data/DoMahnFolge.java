/*
 * Reads reminders joined with reader, medium, catalog and lending group, for listing and for
 * invoicing. Both selectInvoice and select pass through extend, which adds the filters, chooses
 * the sort order and opens the query. isNewGroup and isNewReader compare the current row with the
 * previous one, so callers can detect breaks while stepping through the sorted rows.
 */
package lib.data;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;

import java.sql.Date;

public class DoMahnFolge extends DoMahnung
{
    public String getTableName()
    {
        return "Mahnung, Leser, Medien, Katalog";
    }
    
	/**
	 * Passing -1 and null switches off every filter except the reminder date.
	 */
	public void selectInvoice(Date reminder) {
		selectInvoice(-1, null, -1, -1, reminder);
	}
	/**
	 * Filters of zero or below, and a null or empty course, are left out. A course filter doubles
	 * single quotes before embedding the text, and it switches the order to name then reminder
	 * date, dropping the group sort.
	 */
	private void extend(WhereCondition whereCondition, int auslGruNi, String kursKb, int jahrgang, int leserGruNi) {
		if (auslGruNi > 0) {
			whereCondition.append("Leser.AuslGruNi = " + auslGruNi);
		}
		if (kursKb != null && kursKb.length() > 0) {
			whereCondition.append("Leser.LeserNi in (select LeserNi from LeserKurse where KursKb = '" + kursKb.replace("'", "''") + "')");
		}
		if (jahrgang > 0) {
			whereCondition.append("Leser.Jahrgang = " + jahrgang);
		}

		String orderBy = " order by AuslGrupp.AuslGruBz, Leser.Nachname, Leser.Vorname, Leser.LeserNi, Mahnung.Rueckgabe";
		if (kursKb != null && kursKb.length() > 0) {
			orderBy = " order by Leser.Nachname, Leser.Vorname, Leser.LeserNi, Mahnung.Mahndatum";
		}
		
		if (leserGruNi > 0) {
			whereCondition.append("Leser.LeserGruNi = " + leserGruNi);
		}
		String query = getSelectString();
		if (whereCondition.toString().length() > 0) {
			query += " where " + whereCondition;
		}
		query += orderBy;
		openQuery(query);
	}
	
	public void select(int auslGruNi, String kursKb, int jahrgang, int leserGruNi) {
		extend(new WhereCondition(this), auslGruNi, kursKb, jahrgang, leserGruNi);
	}
	public void selectInvoice(int auslGruNi, String kursKb, int jahrgang, int leserGruNi, Date reminder) {
		WhereCondition whereCondition = new WhereCondition(this);
		
		// reminders due up to the given date for media not yet invoiced
		whereCondition.append("Mahnung.Mahndatum <= " + getSqlCompareString(reminder)
				+ " and Mahnung.MedienNi not in (select MedienNi from Rechnung)");
		extend(whereCondition, auslGruNi, kursKb, jahrgang, leserGruNi);
	}
	
    public void selectAll()
    {
        openQuery(getSelectString() + " order by Katalog.SortFolge, Leser.Nachname, Leser.Vorname");
    }
    
	private String getSelectString() {
		return "select * from (((Mahnung left join Leser on Mahnung.LeserNi = Leser.LeserNi) left join Medien on Medien.MedienNi = Mahnung.MedienNi) left join Katalog on Katalog.KatalogNi = Medien.KatalogNi) left join AuslGrupp on AuslGrupp.AuslGruNi = Leser.AuslGruNi";
	}

	/**
	 * Starts at -2, so the first row counts as new unless its id is -2 itself.
	 */
	private int previousReader = -2;
	
	/**
	 * Each call stores the current row's value for the next comparison, so call it once per row.
	 */
	public boolean isNewGroup() {
		int currentGroup = getInt("AuslGruNi");
		boolean result = currentGroup != previousGroup;
		previousGroup = currentGroup;
		return result;
	}
	private int previousGroup = -2;
	
	public boolean isNewReader() {
		int currentReader = getInt("LeserNi");
		boolean result = currentReader != previousReader;
		previousReader = currentReader;
		return result;
	}

	public void selectForLeser(Identifier leserId) {
		openQuery(getSelectString() + " where Leser.LeserNi = " + leserId.getIntIdentifier() + " order by Katalog.SortFolge");
	}
	
}
