/*
 * Maps the KatAuslgru association table, which pairs a KatalogNi with an AuslGruNi, and offers
 * operations to test, create and delete those pairs. Pairs are tested with a prepared where
 * condition passed to isAvailable and written through the inherited newRow, setInt and insert
 * sequence. Deletions build plain condition strings from integer numbers and hand them to
 * deleteFreeConditioned. The two indices list the same two columns in opposite order, so lookups
 * can start from either side of the pair.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.AssoDataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.sql.Connection;

import lib.common.Global;

public class DoKatAuslgru extends AssoDataObject
{
  public  static final String TABLE_NAME = "KatAuslgru";
  
  public static final AbstractAttribute[] attributes =
  {
      A.KATALOG_NI,
      A.AUSLGRUNI
  };
  
  public static final Index[] indices =
  {
      new Index(new IndexItem[] {
              new IndexItem("KatalogNi"),
              new IndexItem(A.AUSLGRUNI)
              }, 1),
      new Index(new IndexItem[] {
              new IndexItem(A.AUSLGRUNI),
              new IndexItem("KatalogNi")
              }, 0)
  };
  
  
  public DoKatAuslgru()                                                    { super(Global.getInstance()); }
  public DoKatAuslgru(DataObjectConstructionDetails dataObjectConstructionDetails)  { super(dataObjectConstructionDetails); }  
  public DoKatAuslgru(Connection connection)                               { super(connection);    }
  
  public String getTableName()                         { return TABLE_NAME; }
  public AbstractAttribute[] getAttributes()           { return attributes; }
  public Index[] getIndices()                          { return indices;    }
  
  
  public boolean isLinked(Identifier katalogId, Identifier auslgruId)
  {
    // A null katalogId yields false without any query, but auslgruId is dereferenced unchecked, so
    // it must be non-null whenever katalogId is.
    if(katalogId == null)    return false;  // Identifier leer
    return isLinked(katalogId.getIntIdentifier(), auslgruId.getIntIdentifier());
  }
  
  public boolean isLinked(int katalogNi, int auslgruNi)
  {
    // Both numbers go in as bound parameters, and isAvailable's answer for that exact pair is
    // returned unchanged.
    WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
    wc.append("KatalogNi", katalogNi);
    wc.append("AuslGruNi", auslgruNi);
    return isAvailable(wc);
  }
  
  
  public void link(Identifier katalogId, Identifier auslgruId)
  {
    // The lock keeps newRow, both setInt calls and insert of one link together, since all of them
    // act on the same object's state.
    synchronized(this)
    {
      newRow();
      setInt("KatalogNi", katalogId.getIntIdentifier());
      setInt("AuslGruNi", auslgruId.getIntIdentifier());
      insert();
    }
  }
  
  
  public void unlink(Identifier katalogId, Identifier auslgruId)
  {
    // Both identifiers are turned into ints before concatenation, so the condition text holds only
    // column names and numbers.
    deleteFreeConditioned("KatalogNi = " + katalogId.getIntIdentifier()
                       + " and AuslGruNi = " + auslgruId.getIntIdentifier());
  }
  
  
  public void unlinkAllAuslgru(Identifier katalogId)
  {
    deleteFreeConditioned("KatalogNi = " + katalogId.getIntIdentifier());
  }
  
  
  public void unlinkAllCompletely()
  {
    // The literal ALL is passed as the condition, and deleteFreeConditioned decides what it
    // removes.
    deleteFreeConditioned("ALL");
  }
  
  
  public void deleteAllForKatalog(int katalogNi)
  {
    deleteFreeConditioned("KatalogNi = " + katalogNi);
  }
  
  
  public void deleteAllForAuslGru(int auslGruNi)
  {
    deleteFreeConditioned("AuslGruNi = " + auslGruNi);
  }
  
  
}
