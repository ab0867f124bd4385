/*
 * Reads catalogue entries joined with their media copies, reusing DoKata but reporting a two-table
 * name and building its own select text. Each select method opens a query made of getSelectString,
 * an optional where clause and a sort phrase chosen by a sort code.
 */
package lib.data;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.WhereCondition;

import java.util.HashMap;

public class DoKataMedia extends DoKata
{
  
  public DoKataMedia(DataObjectConstructionDetails dataObjectConstructionDetails) 
  {
	  super(dataObjectConstructionDetails);
  }

  public String getTableName()
  {
    return "Katalog, Medien";
  }
  
  
  public void selectAll(String sort)
  {
    openQuery(getSelectString() + getSortPhrase(sort));
  }
  
  
  public void selectAll(String sort, WhereCondition whereCondition)
  {
    // The where text is inserted between the join and the order clause, so it can refer to columns
    // of both Katalog and Medien.
    openQuery(getSelectString() +
              "  where " + whereCondition.toString() +
              getSortPhrase(sort));
  }
  
  
  public void selectAvailable(String sort)
  {
    // With the left join, an entry without media has a null MedienNi, and NOT IN on null is never
    // true, so such entries are left out together with lent copies.
    openQuery(getSelectString() + " where MedienNi not in (select MedienNi from Ausleihe)" +
              getSortPhrase(sort));
  }
  
  
  public String getSelectString()
  {
    return getSelectString("left join");
  }
  
  /**
   * 
   * @param joinVariant the join keyword, e.g. "left join"
   * @return the select statement joining Katalog and Medien
   */
  public String getSelectString(String joinVariant)
  {
    return "select * from Katalog " + joinVariant +
           " Medien on Katalog.KatalogNi = Medien.KatalogNi";
  }
  
  
  private String getSortPhrase(String sort)
  {
    // Sort code T orders by SortFolge and then media label; any other value, including null,
    // orders by the signature parts first.
    if("T".equals(sort))
    {
      return " order by Katalog.SortFolge, Medien.MedienEtik";
    }
    else
    {
      return " order by Katalog.SystemId, Katalog.SignFort, Katalog.SignTeil3, Katalog.SortFolge, Medien.MedienEtik";
    }
  }
  
  
  public HashMap<String, Object> getOriginal()
  {
	  // Returns DoKata's original map itself rather than a copy, so changes made by callers affect
	  // that map.
	  return ((DoKata) this).original;
  }
  
}
