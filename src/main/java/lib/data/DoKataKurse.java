/*
 * Maps the KataKurse association table, linking a catalogue number to a course given as a KursKb
 * and Jahrgang pair, with a usage duration per link. Existence is tested with the prepared STMT
 * handed to the AssoDataObjectForPrep base and fetched through getIsLinkedStatement. Links are
 * inserted through the inherited row calls, and removals build condition strings for
 * deleteFreeConditioned. A course Identifier carries KursKb at string position 0 and Jahrgang at
 * position 1.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.AssoDataObjectForPrep;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.common.Global;

public class DoKataKurse extends AssoDataObjectForPrep
{
  public static final String TABLE_NAME = "KataKurse";
  
  /**
   * isLinked binds the three parameters in the order KatalogNi, KursKb, Jahrgang; only whether a
   * row exists matters, so selecting one column is enough.
   */
  private static final String STMT = "select KatalogNi from KataKurse where KatalogNi = ? and KursKb = ? and Jahrgang = ?";
  
  public static final AbstractAttribute[] attributes =
  {
      A.KATALOG_NI,
      A.KURS_KB,
      A.JAHRGANG,
      A.NUTZUNGSDAUER
  };
  
  public static final Index[] indices =
  {
      new Index(new IndexItem[]
      {
          new IndexItem(A.KATALOG_NI, 0),
          new IndexItem(A.KURS_KB, 0),
          new IndexItem(A.JAHRGANG, 0)
      }, 1),
      new Index(new IndexItem[]
      {
          new IndexItem(A.KURS_KB, 0),
          new IndexItem(A.KATALOG_NI, 0),
          new IndexItem(A.JAHRGANG, 0)
      }, 0)
  };
  
  
  public DoKataKurse()                                                            { super(Global.getInstance(), STMT); }
  public DoKataKurse(DataObjectConstructionDetails dataObjectConstructionDetails) { super(dataObjectConstructionDetails, STMT); }
  public DoKataKurse(Connection connection)                                       { super(connection, STMT); }
  
  public String getTableName()                         { return TABLE_NAME; }
  public AbstractAttribute[] getAttributes()           { return attributes; }
  public Index[] getIndices()                          { return indices;    }
  
  
  public boolean isLinked(Identifier katalogId, Identifier kursId)
  {
    // A null katalogId gives false without a query, but kursId is used unchecked, so it must be
    // non-null in that case.
    if(katalogId == null)    return false;
    return isLinked(katalogId.getIntIdentifier(), kursId.getStringIdentifier(0), kursId.getStringIdentifier(1));
  }
  
  public boolean isLinked(int katalogNi, String kursKb, String jahrgang)
  {
    boolean result = false;
    try
    {
      PreparedStatement isLinkedStmt = getIsLinkedStatement();
      isLinkedStmt.setInt(1, katalogNi);
      isLinkedStmt.setString(2, kursKb);
      isLinkedStmt.setString(3, jahrgang);
      ResultSet rs = isLinkedStmt.executeQuery();
      // True when the query returns at least one row; only the result set is closed here, not the
      // statement.
      result = rs.next();
      rs.close();
    }
    catch (SQLException e)
    {
      // On an SQLException the error is logged, the prepared statements are discarded and the
      // base's sqlExceptionConsequences runs, after which the method reports false.
      Logger.getInstance().error(this.getClass(), e);
      discardStatements();
      sqlExceptionConsequences();
    }
    return result;
  }
  
  
  public void link(Identifier katalogId, Identifier kursId)
  {
    // Delegates with a usage duration of 0.
    link(katalogId, kursId, 0);
  }
  
  
  public void link(Identifier katalogId, Identifier kursId, int nutzDauer)
  {
    // The lock keeps newRow, the four setter calls and insert of one link together on this
    // object's row state.
    synchronized(this)
    {
      newRow();
      setInt(A.KATALOG_NI, katalogId.getIntIdentifier());
      setText(A.KURS_KB, kursId.getStringIdentifier(0));
      setText(A.JAHRGANG, kursId.getStringIdentifier(1));
      setInt(A.NUTZUNGSDAUER, nutzDauer);
      insert();
    }
  }
  
  
  public void unlink(Identifier katalogId, Identifier kursId)
  {
    // The catalogue number is an int, while both course strings are quoted and passed through
    // escapeQuotes, e.g. a KursKb of O'Neil appears as 'O''Neil' in the condition.
    deleteFreeConditioned("KatalogNi = " + katalogId.getIntIdentifier()
                       + " and KursKb = '" + escapeQuotes(kursId.getStringIdentifier(0))
                       + "' and Jahrgang = '" + escapeQuotes(kursId.getStringIdentifier(1)) + "'");
  }
  
  
  // doubles single quotes so the value stays inside its SQL string literal
  private static String escapeQuotes(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }
  
  
  public void unlinkAllKurse(Identifier katalogId)
  {
    deleteFreeConditioned("KatalogNi = " + katalogId.getIntIdentifier());
  }
  
  
  public void unlinkAllKurse(String kursKb, String jahrgang)
  {
    // Both course fields go into the WhereCondition, and its toString text is what
    // deleteFreeConditioned receives, so every catalogue link of that course and year is removed.
    WhereCondition wc = new WhereCondition(this);
    wc.append(A.KURS_KB, kursKb);
    wc.append(A.JAHRGANG, jahrgang);
    deleteFreeConditioned(wc.toString());
  }
  
  
  public void unlinkAllCompletely()
  {
    // The literal ALL is passed as the condition, as in the other association classes.
    deleteFreeConditioned("ALL");
  }
  

  
}
