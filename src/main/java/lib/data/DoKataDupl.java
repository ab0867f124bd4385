/*
 * Keeps duplicate groups of catalogue entries in KataDupl, where each row assigns a KatalogNi to a
 * group number KataDuplNi. getDuplicateNi finds an entry's group, getDuplicateKatNis collects the
 * members of that group into a KataDuplVector, and deletelForKatalogNi removes an entry, dropping
 * the whole group when fewer than two members would remain. The select, nextRow and getInt calls
 * all work on this object's current query and row, so each method's steps run in sequence on that
 * shared state.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.util.Vector;

import lib.common.Global;

public final class DoKataDupl extends DataObject
{
  public static final String		TABLE_NAME = "KataDupl";

  public String getTableName()                        { return TABLE_NAME; }
  public AbstractAttribute[] getAttributes()          { return attributes; }
  public Index[] getIndices()                         { return indices;    }
  
  public static final AbstractAttribute[] attributes =
  {
    A.KATALOG_NI,
    A.KATADUPL_NI
  };
  
  public static final Index[] indices =
  {
      new Index(new IndexItem[]{new IndexItem(A.KATALOG_NI)}, 1),
      new Index(new IndexItem[]{new IndexItem(A.KATADUPL_NI)}, 0)
  };
  
  
  public  DoKataDupl()   { this(Global.getInstance()); }
  public  DoKataDupl(DataObjectConstructionDetails dataObjectConstructionDetails) { super(dataObjectConstructionDetails); }
  public  DoKataDupl(Connection connection)                         { super(connection); }
  

  public int getDuplicateNi(int katNi)
  {
    // The negated katNi is the result when no row exists, so a positive catalogue number without a
    // group maps to a negative value, e.g. katNi 57 gives -57.
    int dupNi = -katNi;
    WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
    wc.append(A.KATALOG_NI, katNi);
    if (loadFirst(wc))
    {
      dupNi = getInt(A.KATADUPL_NI);
    }
    return dupNi;
  }
  
  
  /**
   * A non-static inner class, so each instance belongs to an enclosing DoKataDupl;
   * KataDuplVector's add creates them with that enclosing object implicitly.
   */
  public class KatDuplBuffer{
  	public Integer KatNi, KatDuplNi;
  	public String Titel;
  }
  
  public class KataDuplVector extends Vector<KatDuplBuffer>{
    /**
     * An empty vector gives true; otherwise each group number is compared with the first
     * element's, skipping entries equal to -1, e.g. 7, -1, 7 gives true and 7, 8 gives false.
     */
    public boolean checkAllDuplTheSameOrNon(){
      Boolean result = true;
      if(this.size() < 1) return result;
      Integer duplNi = this.firstElement().KatDuplNi;
      for (int i=0;i<this.size();i++){
        if (this.elementAt(i).KatDuplNi != -1){
          if(!this.elementAt(i).KatDuplNi.equals(duplNi)){
            result=false;
            break;
          }  
        }
      }
      
      return result;
    }
    /**
     * Only KatNi and KatDuplNi are filled; Titel stays null.
     */
    public void add(Integer katNI, Integer katDuplNi){
      KatDuplBuffer d = new KatDuplBuffer();
      d.KatDuplNi = katDuplNi;
      d.KatNi = katNI;
      add(d);
    }
  }
  

  /**
   * Finds all duplicate entries for one book by its katNi.
   * @param katNi catalogue number of the book
   * @param forceOwnKatni whether to add the book itself if it belongs to no duplicate group
   * @return the catalogue numbers together with their duplicate group number
   */
  public KataDuplVector getDuplicateKatNis(final int katNi, Boolean forceOwnKatni)
  {
    KataDuplVector duplicates = new KataDuplVector();
    int dupNi = getDuplicateNi(katNi);
    // Only a non-negative group number triggers the member query, and each member row, including
    // katNi's own, is added with the group number.
    if (dupNi > -1)
    {
      WhereConditionForPrepStmts wc2 = new WhereConditionForPrepStmts(this);
      wc2.append(A.KATADUPL_NI, dupNi);
      select(wc2);
      while (nextRow())
      {
    	duplicates.add(getInt(A.KATALOG_NI), dupNi);	
      }
      
    }
    else if (forceOwnKatni)
    {
      // forceOwnKatni is unboxed here, so it must be non-null, and the entry carries the negative
      // value from getDuplicateNi as its group number.
      duplicates.add(katNi, dupNi);
    }
    return duplicates;
  }
  
  
  public void deletelForKatalogNi(final int katalogNi)
  {
    // The lock keeps the lookup, the member count and the delete of one removal together, since
    // they all share this object's query state.
    synchronized(this)
    {
      WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
      wc.append(A.KATALOG_NI, katalogNi);
      select(wc);
      boolean exists = nextRow();
      // Only the first matching row is read before the query is closed, and the group number is
      // then taken from that fetched row.
      closeQuery();
      
      if(exists)
      {
        int kataDuplNi = getInt(A.KATADUPL_NI);

        wc = new WhereConditionForPrepStmts(this);
        wc.append(A.KATADUPL_NI, kataDuplNi);
        
        select(wc);
        
        // The count includes the entry being removed, so 2 or less means at most one member would
        // remain and the whole group is deleted; e.g. with members 10 and 11, removing 10 deletes
        // both rows, while with 10, 11 and 12 only row 10 goes.
        int counter = 0;
        while(nextRow())
        {
          counter++;
        }
        
        if(counter <= 2)
        {
          Logger.getInstance().debug(this.getClass(), "deleting duplicate group");
          deleteFreeConditioned("KataDuplNi = " + kataDuplNi); // delete all of
                                                               // a duplication
        }
        else
        {
          deleteFreeConditioned("KatalogNi = " + katalogNi); // only delete
                                                             // myself
        }
      }
    }
  }
 
}
