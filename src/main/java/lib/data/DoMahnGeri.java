/*
 * Describes a table of invoice numbers, each with the date it became known, whose only index is on
 * RechnNr. Only the schema is given here: table name, two columns and the index. Reading and
 * writing are left to the inherited DataObject methods.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;

import lib.common.Global;

public class DoMahnGeri extends DataObject {
	
    public static final String TABLE_NAME = "MahnGeri";

    public static final AbstractAttribute[] attributes = {
    		new NumericAttribute("Rechnungsnummer", "RechnNr")
    		, new DateAttribute("Bekanntwerden", "BekanntDat")
    };
        
    public static final Index[] indices = {
        new Index(new IndexItem[] { new IndexItem("RechnNr", 0) }, 1)
    };
    
    /**
     * Uses the global construction details.
     */
    public DoMahnGeri() {
        this(Global.getInstance());
    }

    public DoMahnGeri(DataObjectConstructionDetails dataObjectConstructionDetails)
    {
        super(dataObjectConstructionDetails);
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
