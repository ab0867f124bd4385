/*
 * Maps title loans to table AuslK and hands its columns and two indexes to the DataObject base
 * through the three getters. Rows are read by reader and catalog number, inserted by book, and
 * removed by SQL conditions built from the numbers.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;

import java.sql.Connection;
import java.sql.Date;

import lib.common.Global;

/**
 * Lends per catalog title and reader, rather than per medium.
 */
public class DoAuslK extends DataObject
{
  public static final String tableName = "AuslK";
  public static final AbstractAttribute[] attributes = new AbstractAttribute[] {
      A.KATALOG_NI,
      A.LESER_NI,
      new DateAttribute("Ausleihdatum", "AuslDatum"),
      new DateAttribute("Rückgabedatum", "Rueckgabe"),
      new NumericAttribute("Anzahl Verlängerung", "AnzVerl"),
      A.ERFASS_ANW
  };
  /**
   * The first index lists reader before catalog, and load(int, int) builds its Identifier in that
   * same order.
   */
  public static final Index[] indices = new Index[] {
      new Index(new IndexItem[] {new IndexItem(A.LESER_NI), new IndexItem(A.KATALOG_NI)}, 1),
      new Index(new IndexItem[] {new IndexItem(A.KATALOG_NI)}, 0)
  };

  public DoAuslK()
  {
    this(Global.getInstance());
  }

  public DoAuslK(DataObjectConstructionDetails details)
  {
    super(details);
  }

  public DoAuslK(Connection connection)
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
    return indices;
  }

  /**
   * Key values are passed in the unique index's order: reader number first, then catalog number.
   */
  public boolean load(int leserNi, int katalogNi)
  {
    // Swapping the two arguments looks up a different key, not the same row.
    return load(new Identifier(new Object[] { new Integer(leserNi), new Integer(katalogNi)}));
  }
  
  /**
   * Inserts a title loan dated today.
   */
  public boolean book(int katalogNi, int leserNi, Date targetDate)
  {
    // The lock spans newRow through save, so a second caller on this object cannot reset or
    // overwrite the row while it is being filled.
    synchronized (this)
    {
      newRow();
      setInt(A.KATALOG_NI, katalogNi);
      setInt(A.LESER_NI, leserNi);
      // AnzVerl is not set here, so a new title loan starts with whatever default the base gives
      // it.
      setDate("AuslDatum", new Date(System.currentTimeMillis()));
      setDate("Rueckgabe", targetDate);
      return save();
    }
  }
  
  public boolean deleteReaderTitle(int katalogNi, int leserNi)
  {
    // Both numbers must match, so the reader's other title loans are kept.
    return deleteFreeConditioned("KatalogNi = " + katalogNi + " and LeserNi = " + leserNi);
  }
  
  /**
   * Removes every title lend of the reader in one statement.
   */
  public boolean deleteReader(int leserNi)
  {
    return deleteFreeConditioned("LeserNi = " + leserNi);
  }
}
