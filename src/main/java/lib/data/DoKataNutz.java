/*
 * Maps the KataNutz table of catalogue usage variants. The static attribute and index arrays
 * define its columns and keys, and the getters hand them to the data-object base class. A DoKata
 * given through setDependence supplies the KatalogNi that save copies into the row. save also
 * allocates an identifier for inserts and, when the description is blank, builds one from the
 * Klassenstu, ZweigId, BilingId, ReligionId and FrSpra1Id to FrSpra4Id values joined by hyphens.
 * isModifiedColumn hides a NUTZUNGSDAUER change from 0 to 1 from the base check.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;

@SuppressWarnings("serial")
public class DoKataNutz
	extends DataObjectWithSessionData
{
    public static final String TABLE_NAME
        = "KataNutz";
    /**
     * Column definitions as the base class receives them; the four foreign-language columns all
     * take A.FRMDSPRAKB as their third constructor argument.
     */
    public static final AbstractAttribute[] attributes = {
    	new NumericAttribute(
   			"Katalog-Nutzungsvariante", "KataNutzNi"),
		A.KATALOG_NI,
		new VarcharAttribute(
			"Bezeichnung der Katalog-Nutzungsvariante", "KataNutzBz", 60),
		A.KLASSENSTU,
		A.NUTZUNGSDAUER,
		A.NUTZUNGSDAUER_FS1,
		A.NUTZUNGSDAUER_FS2,
		A.NUTZUNGSDAUER_FS3,
		A.NUTZUNGSDAUER_FS4,
		A.RELIGIONID,
    	new CharAttribute(
    		"Fremdsprache 1", "FrSpra1Id", A.FRMDSPRAKB),
    	new CharAttribute(
    			"Fremdsprache 2", "FrSpra2Id", A.FRMDSPRAKB),
        new CharAttribute(
        		"Fremdsprache 3", "FrSpra3Id", A.FRMDSPRAKB),
        new CharAttribute(
        		"Fremdsprache 4", "FrSpra4Id", A.FRMDSPRAKB),
        A.ZWEIGID,
        A.BILINGUAL_ID,
    };
    /**
     * Two single-column indexes: KataNutzNi with 1 as the second argument, and the catalogue
     * number with 0.
     */
    public static final Index[] indices = { 
    	new Index(new IndexItem[]{
    		new IndexItem("KataNutzNi")
    	}, 1),
    	new Index(new IndexItem[]{
    		new IndexItem(A.KATALOG_NI)
    	}, 0)
    };
    
    /**
     * When set, save overwrites this row's KatalogNi with the catalogue's own; while null, the row
     * keeps whatever KatalogNi it already holds.
     */
    private DoKata catalogueDependence;
    
    /**
     * Takes its construction details from the shared Global instance.
     */
    public DoKataNutz() {
        this(Global.getInstance());
    }

    public DoKataNutz(ExtendedDataObjectConstructionDetails edocd) {
        super(edocd);
    }

    public DoKataNutz(Connection connection) {
        super(connection);
    }

    public DoKataNutz(DataObjectConstructionDetails dataObjectConstructionDetails) {
        super(dataObjectConstructionDetails);
    }
    
    public DoKataNutz(Connection connection, ExtendedDataObjectConstructionDetails edocd) {
        super(connection, edocd);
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
    
    public void setDependence(DoKata NewCatalogueDependencee) {
        this.catalogueDependence = NewCatalogueDependencee;
    }
    
    /**
     * A change of the usage duration from 0 to 1 is not regarded as a modification.
     */
    public boolean isModifiedColumn(String columnName) {
        if (columnName.equalsIgnoreCase(A.NUTZUNGSDAUER.getFieldName())) {
            Object original = getOriginalOf(columnName);
            Object workedOn = getWorkedOnOf(columnName);
            // Both values are checked for null before unboxing, and the casts expect Integer
            // objects. Original 0 and worked-on 1 returns false; 0 to 2 or 1 to 0 falls through to
            // the base check.
            if (original!=null && workedOn!=null && (Integer) original == 0 && (Integer) workedOn == 1) {
                return false;
            }
        }
        return super.isModifiedColumn(columnName);
    }
    
    public boolean save() {
        if (this.catalogueDependence!=null) {
            this.setInt("KatalogNi", this.catalogueDependence.getInt("KatalogNi"));
        }
        
        // Only inserts get a new identifier, and they get it before the description is built and
        // before super.save.
        if (getMode()==MODE_INSERT) {
            allocateNewIdentifier();
        }
        String bz = getWorkedOnText("KataNutzBz");
        // A whitespace-only description counts as blank. Example: Klassenstu "7", ReligionId "K",
        // FrSpra1Id "E" and every other part empty gives "7-K-E".
        if (bz.trim().length() == 0) {
            bz = add(bz, getWorkedOnText("Klassenstu"));
            bz = add(bz, getWorkedOnText("ZweigId"));
            bz = add(bz, getWorkedOnText("BilingId"));
            bz = add(bz, getWorkedOnText("ReligionId"));
            bz = add(bz, getWorkedOnText("FrSpra1Id"));
            bz = add(bz, getWorkedOnText("FrSpra2Id"));
            bz = add(bz, getWorkedOnText("FrSpra3Id"));
            bz = add(bz, getWorkedOnText("FrSpra4Id"));
            setText("KataNutzBz", bz);
        }
        
        return super.save();
    }
    
    /**
     * Adds a hyphen only when both the text so far and the detail are non-empty, so an empty
     * detail leaves bz unchanged and gaps never produce doubled or leading hyphens.
     */
    private String add(String bz, String detail) {
        if (detail.length()>0) {
            if (bz.length()>0) {
                bz += "-";
            }
            bz+=detail;
        }
        return bz;
    }
    
    /**
     * Deletes every usage variant of the catalogue with a condition string built from the int.
     */
    public void deleteAllForKatalog(int katalogNi) {
        deleteFreeConditioned("KatalogNi = " + katalogNi);
    }
}
