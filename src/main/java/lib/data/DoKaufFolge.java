/*
 * Runs report queries over Kauf joined with Leser, Katalog and AuslGrupp, and callers step through
 * the rows with the inherited cursor. The select methods build SQL text from optional filters and
 * open it through extend or openQuery. isNewGroup and isNewReader compare each row's AuslGruNi or
 * LeserNi with the value from their previous call, which lets a report detect breaks. Each must
 * therefore be called once per row, in row order.
 */
package lib.data;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;

import java.sql.Connection;

@SuppressWarnings("serial")
public class DoKaufFolge
    extends DoKauf
{
	/**
	 * The -2 start makes the first row count as new. Nothing resets these fields, so a later query
	 * on the same object compares against the last row seen.
	 */
	private int previousReader = -2;
	private int previousGroup = -2;
	
    public DoKaufFolge(Connection connection) {
        super(connection);
    }
    
    /**
    * Returns the tables joined by the queries of this class.
    *
    * @return the table names
    */
    public String getTableName() {
        return "Kauf, Leser, Katalog";
    }
    
    public void selectNoInvoiceYet() {
        // -1, null, -1, -1 turn off every filter, because extend only applies positive numbers and
        // a non-empty course code.
        selectNoInvoiceYet(-1, null, -1, -1);
    }
    
    public void select(int auslGruNi, String kursKb, int jahrgang, int leserGruNi) {
        extend(new WhereCondition(this), auslGruNi,kursKb,jahrgang,leserGruNi);
    }
    
    public void selectNoInvoiceYet(int auslGruNi, String kursKb, int jahrgang, int leserGruNi) {
    	WhereCondition whereCondition = new WhereCondition(this);
    	// Keeps only purchases whose catalogue entry has no Rechnung row for the same reader.
    	whereCondition.append("Kauf.KatalogNi not in (select KatalogNi from Rechnung where Rechnung.LeserNi = Kauf.LeserNi)");
        extend(whereCondition, auslGruNi,kursKb,jahrgang,leserGruNi);
    }
    
    private void extend(WhereCondition whereCondition, int auslGruNi, String kursKb, int jahrgang, int leserGruNi) {
        // Zero or negative numbers skip their filter.
        if (auslGruNi > 0) {
            whereCondition.append("Leser.AuslGruNi = "+auslGruNi);
        }
        if (kursKb!=null && kursKb.length()>0) {
            // quotes are doubled to keep the literal intact
            whereCondition.append("Leser.LeserNi in (select LeserNi from LeserKurse where KursKb = '" + kursKb.replace("'", "''") + "')");
        }
        if (jahrgang>0) {
        	whereCondition.append("Leser.Jahrgang = "+jahrgang);
     	}
        // The default order groups by AuslGruBz. With a course filter it is replaced by a name
        // order that ends with Kauf.Mahndatum.
        String orderBy = " order by AuslGrupp.AuslGruBz, Leser.Nachname, Leser.Vorname, Leser.LeserNi";
        if (kursKb!=null && kursKb.length()>0) {
            orderBy = " order by Leser.Nachname, Leser.Vorname, Leser.LeserNi, Kauf.Mahndatum";
        }
        if (leserGruNi>0) {
            whereCondition.append("Leser.LeserGruNi = "+leserGruNi);
        }
        String query = getSelectString();
        // "where" is added only when some condition exists; select(-1, null, -1, -1) gives the
        // plain join with the default order.
        if (whereCondition.toString().length()>0) {
            query += " where " + whereCondition;
        }
        query += orderBy;
        openQuery(query);
    }
    
    public void selectAll() {
        openQuery(getSelectString() + " order by Katalog.SortFolge, Leser.Nachname, Leser.Vorname");
    }
    
    private String getSelectString() {
        return "select * from ((Kauf left join Leser on Kauf.LeserNi = Leser.LeserNi) " +
        		"left join Katalog on Kauf.KatalogNi = Katalog.KatalogNi) "+
        		"left join AuslGrupp on AuslGrupp.AuslGruNi = Leser.AuslGruNi";
    }
    
    /**
     * Returns true for the first row and whenever AuslGruNi differs from the previous call. It
     * also stores the current value, so calling it twice on the same row returns false the second
     * time.
     */
    public boolean isNewGroup() {
        int currentGroup = getInt("AuslGruNi");
        boolean result = (currentGroup!=previousGroup);
        previousGroup = currentGroup;
        return result;
    }
    
    public boolean isNewReader() {
    	int currentReader = getInt("LeserNi");
    	boolean result = (currentReader!=previousReader);
    	previousReader = currentReader;
        return result;
    }
    
    public void selectForLeser(Identifier leserId) {
        // Reader filter only, ordered by Katalog.SortFolge.
        openQuery(getSelectString()+
            " where Leser.LeserNi = " + leserId.getIntIdentifier() + 
            " order by Katalog.SortFolge");
    }
}
