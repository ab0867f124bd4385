/*
 * Maps the Kurse table, keyed by KursKb and JAHRGANG. DoLeserKurse and DoKataKurse helpers are
 * created lazily on the same connection and passed to register. getDeletionHindranceNotActive uses
 * them to report which links block a deletion, and delete uses them to remove those links before
 * the base delete runs.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.util.HintContainer;

import java.sql.Connection;

import lib.common.Global;
import lib.common.R;

/**
 * DataObject for DB-Table "Kurse"
 */
@SuppressWarnings("serial")
public final class DoKurse
			extends DataObject
{
    public static final String TABLE_NAME
        = "Kurse";
    public static final AbstractAttribute[] attributes
        = {
        	A.KURS_KB,
            new CharAttribute("Kursbezeichnung", "KursBez", 60),
            A.JAHRGANG,
            new VarcharAttribute("Fach", "Fach", 20),
            new VarcharAttribute("Kursart", "Kursart", 20),
        };
    /**
     * The first index is the key (KursKb, JAHRGANG), which load(String, String) follows; the
     * second index reverses the order.
     */
    public static final Index[] indices =
      {
          new Index(new IndexItem[]
          {
                    new IndexItem(A.KURS_KB),
                    new IndexItem(A.JAHRGANG),
          }, 1),
          new Index(new IndexItem[]
          {
              	new IndexItem(A.JAHRGANG),
                new IndexItem(A.KURS_KB),
          }, 0)
      };
    /**
     * Each is built on first use by either method and then reused.
     */
    private DoLeserKurse doLeserKurse;
    private DoKataKurse doKataKurse;
    
    public DoKurse() {
        this(Global.getInstance());
    }

    public DoKurse(DataObjectConstructionDetails dataObjectConstructionDetails) {
        super(dataObjectConstructionDetails);
    }

    public DoKurse(Connection connection) {
        super(connection);
    }
    
    /**
     * The values go in index order, code then year, and the year is passed as a String.
     */
    public boolean load(String kursKb, String jahrgang) {
        return load(new Identifier(new Object[] {kursKb, jahrgang}));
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
    
    public boolean hasGotAnyRecord() {
        // True when Kurse holds at least one row; only the code column is selected.
        return isQueryFindingRecords("select "+A.KURS_KB.getFieldName()+" from Kurse");
    }
    
    /**
     * Tests only KursKb against the identifier's string value, so the year plays no part. Each
     * linked table adds one localized hint, and an empty container means nothing blocks the
     * deletion.
     */
    public HintContainer getDeletionHindranceNotActive(Identifier identifier) {
    	HintContainer hc = new HintContainer(); 
    	if (doLeserKurse==null) {
    		register(doLeserKurse = new DoLeserKurse(getConnection()));
    	}
    	if (doLeserKurse.contains("KursKb", identifier.getStringIdentifier())) {
    		hc.addHint(R.getString("Leser"));
    	}
    	if (doKataKurse==null) {
    		register(doKataKurse = new DoKataKurse(getConnection()));
    	}
    	if (doKataKurse.contains("KursKb", identifier.getStringIdentifier())) {
    		hc.addHint(R.getString("Katalog"));
    	}
    	return hc;
    }
    
    /**
     * Removes the links of readers and catalogue entries to this course
     * before deleting it.
     * @return success of the action
     */
	public boolean delete() {
    	if (doLeserKurse==null) {
    		register(doLeserKurse = new DoLeserKurse(getConnection()));
    	}
    	// Uses the code and year of the current row, so the row must be loaded before delete is
    	// called; the links are removed before super.delete runs.
    	doLeserKurse.unlinkAllKurse(getText(A.KURS_KB), getText(A.JAHRGANG));
    	
    	if (doKataKurse==null) {
    		register(doKataKurse = new DoKataKurse(getConnection()));
    	}
    	doKataKurse.unlinkAllKurse(getText(A.KURS_KB), getText(A.JAHRGANG));
    	
    	return super.delete();
	}
}
