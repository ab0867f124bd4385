package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.ForeignKey;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.SelfChainingDataObject;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.util.Vector;

import lib.common.Global;

/**
 * DataObject for DB-Table "KlarSyst"
 */
@SuppressWarnings("serial")
public final class DoKlarSyst
	extends SelfChainingDataObject
{
    public static final String TABLE_NAME
        = "KlarSyst";
    public static final AbstractAttribute[] attributes = {
		A.KLARSYST_NI,
        new VarcharAttribute("Bezeichnung der Klartext-Systematik", "KlarSystBz", 60),
        new NumericAttribute(
        	"\u00dcbergeordnete Klartext-Systematik, interne Nummer", 
        	"KlarSyUeNi"),
        A.SORTPOS,
    };
    public static final Index[] indices = {
        new Index(new IndexItem[]{
			new IndexItem(A.KLARSYST_NI)
        }, 1),
		new Index(new IndexItem[]{
			new IndexItem("KlarSyUeNi"),
			new IndexItem(A.SORTPOS),
			new IndexItem("KlarSystBz")
		}, 0)
    };
    public static final ForeignKey[] foreignKeys = new ForeignKey[] {
        new ForeignKey(new NumericAttribute("\u00dcbergeordnete Klartext-Systematik, interne Nummer",
                "KlarSyUeNi"), "KlarSyst", A.KLARSYST_NI),
    };
    
    public ForeignKey[] getForeignKeys() {
        return foreignKeys;
    }
    
    
    public DoKlarSyst() {
        this(Global.getInstance());
    }

    public DoKlarSyst(DataObjectConstructionDetails dataObjectConstructionDetails) {
        super(dataObjectConstructionDetails);
    }

    public DoKlarSyst(Connection connection) {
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
     * The copy shares this object's connection but keeps its own current row.
     */
    protected SelfChainingDataObject getNewIndependentInstance() {
        return new DoKlarSyst(getConnection());
    }
    
    public String getSuperordinateInternalNumberColumnName() {
        return "KlarSyUeNi";
    }
    
    /**
     * Concatenates the cleartext of the given systematic with the cleartexts of all
     * superordinate systematics, the topmost first.
     * @param klarSystNi the internal number of the systematic
     * @return the concatenated cleartexts, or an empty string for 0
     */
    public String getAll(int klarSystNi) {
    	// 0 stands for no systematic here, so nothing is loaded.
    	if (klarSystNi == 0) {
    		return "";
    	}
        load(klarSystNi);
        String result = getText("KlarSystBz");
        // Each load replaces the current row, and the walk stops when the superordinate number is
        // not above 0 or a load fails. If 5 "History of Literature" lies under 1 "Fiction",
        // getAll(5) gives "Fiction History of Literature".
        while (getInt(getSuperordinateInternalNumberColumnName()) > 0
        		&& load(getInt(getSuperordinateInternalNumberColumnName()))) {
            result = getText("KlarSystBz") + " " + result;
        }
        return result;
    }
    
    /**
    *
    * This method returns a String containing the two topmost levels of the systematic's hierarchy.
    * 
    * @param klarSystNi the internal number of the systematic
    * @return a String containing the two topmost levels of the hierarchy
    */
    public String get2Level(int klarSystNi) {
	   	if (klarSystNi == 0) {
    		return "";
    	}
	   	Vector<String> resultVector = getVector(klarSystNi);
	   	// The vector runs from the given entry upward, so the last element is the topmost level
	   	// and size - 2 is the level below it. [Novel, History, Fiction] gives "Fiction History".
	   	String result = resultVector.lastElement();
	   	if (resultVector.size() > 1) {
	   		result += " " + resultVector.elementAt(resultVector.size() - 2);
	   	}
	   	return result;
    }
    
    /**
     *
     * This method returns the two topmost levels of the systematic's hierarchy.
     * 
     * @param klarSystNi the internal number of the systematic
     * @return an array of 2 Strings s.th.:
     * <ul>
     * <li>array[0] is the topmost level</li>
     * <li>array[1] is the level below array[0] (or an empty string if there is no such)</li>
     * </ul> 
     */
     public String[] get2LevelArray(int klarSystNi) {
 	   	if (klarSystNi == 0) {
 	   		return new String[]{"", ""};
 	   	}
 	   	Vector<String> resultVector = getVector(klarSystNi);
 	   	String[] result = new String[2];
 	   	// Index 0 takes the topmost level. A hierarchy of a single level leaves index 1 as "".
 	   	result[0] = resultVector.lastElement();
 	   	if (resultVector.size() > 1) {
 	   		result[1] = resultVector.elementAt(resultVector.size() - 2);
 	   	} else {
 	   		result[1] = "";
 	   	}
 	   	return result;
     }
     
     /**
      *
      * This method returns the three topmost levels of the systematic's hierarchy.
      * 
      * @param klarSystNi the internal number of the systematic
      * @return an array of 3 Strings s.th.:
      * <ul>
      * <li>array[0] is the topmost level</li>
      * <li>array[1] is the level below array[0] (or an empty string if there is no such)</li>
      * <li>array[2] is the level below array[1] (or an empty string if there is no such)</li>
      * </ul> 
      */
      public String[] get3LevelArray(int klarSystNi) {
  	   	if (klarSystNi == 0) {
  	   		return new String[]{"", "", ""};
  	   	}
  	   	Vector<String> resultVector = getVector(klarSystNi);
  	   	String[] result = new String[3];
  	   	// With [Novel, History, Fiction], the result is {"Fiction", "History", "Novel"}. Any level
  	   	// that is missing becomes "".
  	   	result[0] = resultVector.lastElement();
  	   	if (resultVector.size() > 1) {
  	   		result[1] = resultVector.elementAt(resultVector.size() - 2);
  	   	} else {
  	   		result[1] = "";
  	   	}
  	   	if (resultVector.size() > 2) {
  	   		result[2] = resultVector.elementAt(resultVector.size() - 3);
  	   	} else {
  	   		result[2] = "";
  	   	}
  	   	return result;
      }

	// cleartexts from the given systematic up to the topmost one
	private Vector<String> getVector(int klarSystNi) {
		// The given entry comes first and the topmost last. Callers read it from the end.
		Vector<String> resultVector = new Vector<String>();
		load(klarSystNi);
		resultVector.add(getText("KlarSystBz"));
		while (getInt(getSuperordinateInternalNumberColumnName()) > 0
				&& load(getInt(getSuperordinateInternalNumberColumnName()))) {
			resultVector.add(getText("KlarSystBz"));
		}
		return resultVector;
	}
    
	/**
	 * This method loads or inserts a clear text hierarchy.
	 * <p>
	 * The exepected string array looks like:
	 * <p>
	 * strings[0] is the most superordinate cleartext-entry (i.e. "Fiction")
	 * <br>strings[1] is the next subordinate entry (i.e. "History of Literature")
	 * <br>...and so on, up to the first null or empty entry.
     * @param descriptions the cleartexts of the hierarchy
	 * @return the internal number of the deepest loaded or inserted cleartext entry
	 */
	public int loadCreateByDescriptions(String[] descriptions) {
		// Synchronized so the lookups and inserts for one hierarchy are not interleaved on this
		// object's current row.
		synchronized(this) {
			// Top-level entries are looked up and created with superordinate number 0. An empty
			// array, or a null first entry, returns 0.
			int id = 0;
			for (String descr : descriptions) {
				if (descr == null || "".equals(descr)) {
					// Entries after the first null or empty one are ignored, even if they are
					// filled.
					break;
				}
				if (loadByDescription(id, descr)) {
					id = getIdentifyValueInt();
				} else {
					Logger.getInstance().info(getClass(), "inserting " + descr);
					// The new entry hangs under the previous level's id. Its own id, read after
					// save, becomes the parent for the next level.
					newRowWithNextIdentifierAllocation();
					setInt("KlarSyUeNi", id);
					setText("KlarSystBz", descr);
					save();
					id = getIdentifyValueInt();
				}
			}
			return id;
		}
	}
	
	/**
	 * Matches on parent and text together, so the same text under different parents counts as
	 * separate entries. A failed select counts as not found.
	 */
	public boolean loadByDescription(int klarSyUeNi, String descr) {
		synchronized(this) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
			wc.append("KlarSyUeNi", klarSyUeNi);
			wc.append("KlarSystBz", descr);
			if (!select(wc)) {
				return false;
			}
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}
}
