/*
 * Declares the deprecated KatFremd table layout: print ISBN, ISBN-10 and EAN codes, author, title,
 * publisher, a creation date, a class and a read count, with a single index on ISBN. It has no
 * behaviour of its own beyond reporting table name, attributes and indices to the DataObject base.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

@Deprecated
public final class DoKatFremd extends DataObject
    {
             
    public static final String TABLE_NAME = "KatFremd";
    
    public String getTableName()              { return TABLE_NAME;     }
    public AbstractAttribute[] getAttributes()         { return attributes; }
    public Index[] getIndices()                        { return indices;    }
    
    
    /**
     * Each attribute pairs a display label with a column name, and the char and varchar ones add a
     * maximum length, e.g. Titel and Verlag allow 254 characters while Autor and Klasse allow 60.
     */
    public static final AbstractAttribute[] attributes = {
           new CharAttribute("ISBN (Druckausgabe)", "ISBN", 17),
           new CharAttribute("ISBN-10 (Druckausgabe)", "ISBN10", 13),
           new CharAttribute("EAN", "EAN", 13),
           new VarcharAttribute("Autor", "Autor", 60),
           new VarcharAttribute("Titel", "Titel", 254),
           new VarcharAttribute("Verlag", "Verlag", 254),
           new DateAttribute("Anlagedatum", "DatAnlage"),
           new VarcharAttribute("Klasse", "Klasse", 60),
           new NumericAttribute("Anzahl gelesen", "Gelesen")
    };


    public static final Index[] indices = {
    		new Index(new IndexItem[] {new IndexItem("ISBN")}, 1)
    };
   
    
    /**
     * Global.getInstance() goes to the only one-argument constructor, so it serves as the
     * construction details, and unlike the sibling classes there is no constructor taking a
     * Connection.
     */
    public  DoKatFremd()   { this(Global.getInstance()); }
    public  DoKatFremd(DataObjectConstructionDetails dataObjectConstructionDetails) {
      super(dataObjectConstructionDetails);
    }
} // class
