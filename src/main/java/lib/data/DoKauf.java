/*
 * Maps the Kauf table, whose rows tie a LeserNi and a KatalogNi to a KaufDatum, an Anzahl and a
 * Preis. The composite key (LeserNi, KatalogNi) drives load, and foreign keys point to Leser and
 * Katalog. Deletions use condition strings built from ints, and getSum queries this object's own
 * cursor to total the Preis values of one reader.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.DecimalAttribute;
import de.lorvatra.dataobj.ForeignKey;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;

import java.sql.Connection;

import lib.common.Global;

@SuppressWarnings("serial")
public class DoKauf
	extends DataObject
{
    public static final String TABLE_NAME
        = "Kauf";
    public static final AbstractAttribute[] attributes = {
		A.KATALOG_NI,
		A.LESER_NI,
		new DateAttribute("Kaufdatum", "KaufDatum"),
		new NumericAttribute("Anzahl", "Anzahl"),
		new DecimalAttribute("Einzelpreis", "Preis"),
		A.ERFASS_ANW,
    };
    
	/**
	 * The first index is the composite key in the order LeserNi, KatalogNi, which the identifier
	 * in load(int, int) follows.
	 */
	public static final Index[] indices = { 
		new Index(new IndexItem[]{
			new IndexItem(A.LESER_NI),
			new IndexItem(A.KATALOG_NI)
		}, 1),
		new Index(new IndexItem[]{
			new IndexItem(A.KATALOG_NI)
		}, 0)
	};
    public static final ForeignKey[] foreignKeys = new ForeignKey[] {
        new ForeignKey(A.LESER_NI, "Leser"),
        new ForeignKey(A.KATALOG_NI, "Katalog"),
    };
    
    public ForeignKey[] getForeignKeys() {
        return foreignKeys;
    }

    
    public DoKauf() {
        this(Global.getInstance());
    }

    public DoKauf(DataObjectConstructionDetails dataObjectConstructionDetails) {
        super(dataObjectConstructionDetails);
    }

    public DoKauf(Connection connection) {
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
    
    public boolean load(int leserNi, int katalogNi) {
        // The identifier values must follow the first index: reader number first, then catalogue
        // number.
        return load(new Identifier(new Object[] {Integer.valueOf(leserNi), Integer.valueOf(katalogNi)}));
    }
    
    /**
     * The parameters are catalogue first, then reader, which is the reverse of load.
     */
    public boolean deleteReaderTitle(int katalogNi, int leserNi) {
        return deleteFreeConditioned("KatalogNi = "+katalogNi + " and LeserNi = " + leserNi);
    }
    
    public boolean deleteReader(int leserNi) {
        return deleteFreeConditioned("LeserNi = "+leserNi);
    }
    
	public double getSum(Identifier leserId) {
		return getSum(leserId.getIntIdentifier());
	}
	
	/**
	 * Adds only Preis and ignores Anzahl; rows priced 4.50 and 3.00 give 7.5, and no rows give 0.
	 * It is synchronized because select, nextRow and closeQuery all share this object's cursor.
	 */
	public synchronized double getSum(int leserNi) {
		double result = 0D;
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
		wc.append(A.LESER_NI, leserNi);
		select(wc);
		while (nextRow()) {
			result += getDouble("Preis");
		}
	    // Closes the query before returning so that this object can open its next one.
	    closeQuery();
	    Logger.getInstance().debug(getClass(), "price sum = " + result);
		return result;
	}
}
