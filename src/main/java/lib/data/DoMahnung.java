/*
 * Maps reminder records keyed by medium, reader, lend date and reminder date, each with a fee and
 * a return date. It also deletes them by reader, or by reader and medium together. DoMahnFolge
 * extends it to query a joined view over these records.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.ForeignKey;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;

import java.sql.Connection;

import lib.common.Global;

public class DoMahnung extends DataObject {
	public static final String TABLE_NAME = "Mahnung";
	
    public static final AbstractAttribute[] attributes = {
    		A.MEDIEN_NI
    		, A.LESER_NI
    		, A.MAHNDATUM
    		, A.MAHNGEBUEHR
    		, new DateAttribute("Ausleihdatum", "AuslDatum")
    		, new DateAttribute("Rückgabedatum", "Rueckgabe")
    };

    /**
     * The first index spans medium, reader, lend date and reminder date. The second starts with
     * the reader for per-reader lookups and gives the reminder date an extra flag of 1.
     */
    public static final Index[] indices = {
        new Index(new IndexItem[] {
        		new IndexItem(A.MEDIEN_NI)
        		, new IndexItem(A.LESER_NI)
        		, new IndexItem("AuslDatum")
        		, new IndexItem(A.MAHNDATUM)
        }, 1)
        , new Index(new IndexItem[] {
        		new IndexItem(A.LESER_NI)
        		, new IndexItem(A.MEDIEN_NI)
        		, new IndexItem(A.MAHNDATUM, 1)
        }, 0)
    };
	/**
	 * Links the medium and reader numbers to the Medien and Leser tables.
	 */
	public static final ForeignKey[] foreignKeys = new ForeignKey[] {
			new ForeignKey(A.MEDIEN_NI, "Medien"),
			new ForeignKey(A.LESER_NI, "Leser")
	};

	@Override
	public ForeignKey[] getForeignKeys() {
		return foreignKeys;
	}

    public DoMahnung() {
        this(Global.getInstance());
    }

    public DoMahnung(DataObjectConstructionDetails dataObjectConstructionDetails) {
        super(dataObjectConstructionDetails);
    }

	public DoMahnung(Connection connection) {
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
     * Both numbers are ints, so the condition text holds only digits. The result is what
     * deleteFreeConditioned reports.
     */
    public boolean deleteReaderMedia(int medienNi, int leserNi) {
    	return deleteFreeConditioned("MedienNi = " + medienNi + " and LeserNi = " + leserNi);
    }
    
    public boolean deleteReader(int leserNi) {
    	return deleteFreeConditioned("LeserNi = " + leserNi);
    }
}
