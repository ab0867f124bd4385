/*
 * Maps the KatPending table of captured media labels and ISBNs that wait for import, each with an
 * import status, a note, media and catalogue numbers, a user and capture date, time and user. save
 * stamps the current user's name into the row before delegating to the base save. Two bulk deletes
 * clear either all finished rows or all rows of one catalogue, and foreign keys tie MedienNi to
 * Medien and KatalogNi to Katalog.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.ForeignKey;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.TimeAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;

public final class DoKatPending extends DataObjectWithSessionData
    {
    
    
    public static final String TABLE_NAME = "KatPending";	 
    
    public String getTableName()                            { return TABLE_NAME;  }
    public AbstractAttribute[] getAttributes()              { return attributes;  }
    public Index[] getIndices()                             { return indices;     }
    
    
    /**
     * StatImp holds a single digit, and the value 4 marks a finished import, which is exactly the
     * value removeDone deletes.
     */
    public static  final AbstractAttribute[] attributes =
    {
        A.MEDIENETIK,
        A.ISBN,
        new NumericAttribute("Import-Status", "StatImp", 1),     // 4 = done
        new VarcharAttribute("Anmerkung", "Anmerkung", 60),
        A.MEDIEN_NI,
        A.KATALOG_NI,
        A.BENUTZER_ID,
        new DateAttribute("Erfassungsdatum", "ErfassDat"),
        new TimeAttribute("Erfassungszeit", "ErfassZeit"),
        new VarcharAttribute("Erfassungsanwender", "ErfassAnw", 20) 
    };

    /**
     * The second index groups rows by import status, then capture date and time, each given the
     * extra argument 1, and finally ISBN.
     */
    public static final Index[] indices =
    {
        new Index(new IndexItem[] {
                new IndexItem(A.MEDIENETIK)
                }, 1),
         new Index(new IndexItem[] {
                new IndexItem("StatImp"),
                new IndexItem("ErfassDat", 1),
                new IndexItem("ErfassZeit", 1),
                new IndexItem("ISBN")
                }, 0)
    };
    
    public static final ForeignKey[] foreignKeys =
    {
    		new ForeignKey(A.MEDIEN_NI, "Medien"),
            new ForeignKey(A.KATALOG_NI, "Katalog")
    };

    

  public  DoKatPending()                                              
  { 
    this(Global.getInstance()); 
  }
  
  public	DoKatPending(ExtendedDataObjectConstructionDetails edocd){ super(edocd);	}

  public DoKatPending(DataObjectConstructionDetails dataObjectConstructionDetails) { super(dataObjectConstructionDetails);  }
  
  public  DoKatPending(Connection connection)                         
  { 
    super(connection); 
  }
  
  public  DoKatPending(Connection connection, ExtendedDataObjectConstructionDetails edocd) 
  { 
    super(connection, edocd); 
  }
  
  public boolean save()
  {
    // edocd comes from DataObjectWithSessionData; when no current user is set, BENUTZER_ID keeps
    // whatever value the row already holds.
    if(edocd.getCurrentUser() != null)
    {
      setText(A.BENUTZER_ID, edocd.getCurrentUser().getUserName());
    }
    return super.save();
  }
  
  public ForeignKey[] getForeignKeys()
  {
	  return foreignKeys;
  }
  
  public void removeDone()
  {
    // The condition is the fixed status 4 with no catalogue filter, so every finished row in the
    // table goes in one call.
    deleteFreeConditioned("StatImp = 4");
  }

  public void deleteWithKatalog(int katalogNi)
  {
    // katalogNi is an int, so the condition text contains only the column name and a number.
    deleteFreeConditioned("KatalogNi = " + katalogNi);
  }
  
} // class
