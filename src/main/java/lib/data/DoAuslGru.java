/*
 * Maps the AuslGrupp table of loan groups to a DataObject. The static attribute and index arrays
 * describe its columns and keys. The finder methods run a select on the group name and keep the
 * first row, and save keeps the stored class level in step with the name. Each finder closes its
 * query before returning, so only the loaded row remains as the object's current state.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.util.StringFunctions;

import java.sql.Connection;

import lib.common.DataManager;
import lib.common.Global;

public final class DoAuslGru extends DataObject
{
  public static final String tableName = "AuslGrupp";
  public static final AbstractAttribute[] attributes = new AbstractAttribute[] {
      new NumericAttribute("Ausleihgruppe, Ni", "AuslGruNi"),
      new VarcharAttribute("Ausleihgruppe, Bezeichnung", "AuslGruBz", 60),
      new NumericAttribute("Klassenstufe", "Klassenstu"),
      new NumericAttribute("Pos", "position"),
      A.AUSLGRUBZF,
      new BooleanAttribute("Archiv-Ausleihgruppe", "AuslGruIstArchiv"),
      A.STORTNI
  };
  /**
   * The first index covers AuslGruNi alone; the second orders rows by position and then by name.
   */
  public static final Index[] Indices =
  {
      new Index(new IndexItem[] {new IndexItem("AuslGruNi", 0)}, 1),
      new Index(new IndexItem[] {new IndexItem("position", 0), new IndexItem("AuslGruBz", 0)}, 0)
  };

  public DoAuslGru()
  {
    this(Global.getInstance());
  }

  public DoAuslGru(DataObjectConstructionDetails details)
  {
    super(details);
  }

  public DoAuslGru(Connection connection)
  {
    super(connection);
  }

  @Override
  public String getTableName()
  {
    return tableName;
  }

  @Override
  public AbstractAttribute[] getAttributes()
  {
    return attributes;
  }

  @Override
  public Index[] getIndices()
  {
    return Indices;
  }

  /**
   * Returns whether a row with exactly this name was found; only the first matching row is read,
   * and the query is closed in both cases.
   */
  public boolean loadByAuslGruBz(String gruppenBezeichnung)
  {
    WhereCondition wc = new WhereCondition(this);
    wc.append("AuslGruBz", gruppenBezeichnung);
    select("*", wc);
    boolean found = nextRow();
    closeQuery();
    return found;
  }
  
  /**
   * Looks up the group one class level below the given name. When the level parsed from the name
   * is 5, every "5" in the name is replaced by "4" and that name is loaded. A level below 1
   * returns false without any query.
   */
  public boolean loadNachfolgeKlasseFuer(String gruppenBezeichnung)
  {
    int klassenstufe = DataManager.getSchoolClassLevel(gruppenBezeichnung);
    
    if (klassenstufe < 1)
    {
      return false;
    }
    
    String nachfolgeKlasse = 
        StringFunctions.replaceAll(gruppenBezeichnung, String.valueOf(klassenstufe), String.valueOf(klassenstufe-1));
    
    WhereCondition wc = new WhereCondition(this);
    wc.append("AuslGruBz", nachfolgeKlasse);
    select("*", wc);
    boolean found = nextRow();
    closeQuery();
    
    if (!found)
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * The name of the reader's loan group, or "" when the group is not found.
   */
  public String getAuslGruBz(DoLeser doLeser)
  {
    return load(doLeser.getInt(A.AUSLGRUNI)) ? getText("AuslGruBz") : "";
  }
  
  private int getKlassenStufe()
  {
    return DataManager.getSchoolClassLevel(getText("AuslGruBz"));
  }
  
  /**
   * Klassenstu is recomputed from the edited name (getWorkedOnText, not the stored value) before
   * the row is written, so renaming a group also updates its level.
   */
  @Override
  public boolean save()
  {
    setInt("Klassenstu", DataManager.getSchoolClassLevel(getWorkedOnText("AuslGruBz")));
    
    return super.save();
  }
}
