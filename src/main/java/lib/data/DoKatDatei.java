/*
 * Describes the KatDatei table, whose rows carry a file number, the owning catalogue number, a
 * file name, file data, a file date and the capture date and user. Besides reporting its layout to
 * the DataObject base, it adds one operation that removes every file row of a given catalogue
 * number.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.Global;

public class DoKatDatei extends DataObject
{
    public static final String TABLE_NAME = "KatDatei";
    
    public String getTableName()         { return TABLE_NAME;         }
    public AbstractAttribute[] getAttributes()    { return attributes;  }
    public Index[] getIndices()                   { return indices;     }

    public static final AbstractAttribute[] attributes = {
        A.DATEI_NI,
        A.KATALOG_NI,
        A.DATEINAME,
        A.DATEIDATEN,
        new DateAttribute("Dateidatum", "DateiDat"),
        new DateAttribute("Erfassungsdatum", "ErfassDat"),
        new VarcharAttribute("Erfassungsanwender", "ErfassAnw", 20)
    };

    /**
     * The first index is keyed on the file number alone and the second on the catalogue number,
     * which is the column deleteAllForKatalog filters on.
     */
    public static final Index[] indices =
    {
        new Index(new IndexItem[] {new IndexItem(A.DATEI_NI)}, 1),
        new Index(new IndexItem[] {new IndexItem(A.KATALOG_NI)}, 0)
    };
    
    public DoKatDatei()                         { super(Global.getInstance()); }
    public DoKatDatei(
           DataObjectConstructionDetails dataObjectConstructionDetails) { super(dataObjectConstructionDetails);        }
    public DoKatDatei(Connection connection)    { super(connection);    }
    
    public void deleteAllForKatalog(int katalogNi)
    {
      // The column name comes from A.KATALOG_NI rather than a literal, so the condition follows
      // that attribute's field name, and katalogNi is an int, so the value part is always numeric.
      deleteFreeConditioned(A.KATALOG_NI.getFieldName() + " = " + katalogNi);
    }
    
  }
