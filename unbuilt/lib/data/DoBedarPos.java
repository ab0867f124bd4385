/*
 * Maps the BedarPos table, where each row links a planning run (BedarfPlNi), a loan group and a
 * catalog entry to a use period and a purchase flag. On top of the generic DataObject behaviour,
 * it adds a lookup by the three-part key and a bulk delete for one planning run.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;

import java.sql.Connection;

import lib.common.Global;
import lib.common.SessionInterface;

public class DoBedarPos extends DataObject
{
  public static final String tableName = "BedarPos";
  public static final AbstractAttribute[] attributes = new AbstractAttribute[] {
      new NumericAttribute("Lfd. Nr der Bedarfsplanung", "BedarfPlNi"),
      A.KATALOG_NI,
      new NumericAttribute("Ausleihgruppe, Ni", "AuslGruNi"),
      A.NUTZUNGSDAUER,
      new BooleanAttribute("Kauf-Vermerk", "KaufVerm")
  };
  /**
   * The first index holds the three-part key in the order that load(int, int, int) builds its
   * Identifier; the second lists the same columns starting from KatalogNi.
   */
  public static final Index[] indices = new Index[] {
      new Index(new IndexItem[] {new IndexItem("BedarfPlNi"), new IndexItem("AuslGruNi"), new IndexItem("KatalogNi")}, 1),
      new Index(new IndexItem[] {new IndexItem("KatalogNi"), new IndexItem("AuslGruNi"), new IndexItem("BedarfPlNi")}, 0)
  };
  
  public DoBedarPos()
  {
    super(Global.getInstance());
  }

  public DoBedarPos(SessionInterface session)
  {
    super(session);
  }

  public DoBedarPos(DataObjectConstructionDetails details)
  {
    super(details);
  }

  public DoBedarPos(Connection connection)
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
   * Values must be given in index order: planning run, group, catalog. Swapping them loads a
   * different row or none.
   */
  public boolean load(int bedarSatzNi, int auslGru, int katalogNi)
  {
    Identifier id = new Identifier(new Object[]{new Integer(bedarSatzNi), new Integer(auslGru), new Integer(katalogNi)});
    return load(id);
  }

  /**
   * Removes every position of one planning run with a single conditioned delete; the number is
   * written directly into the condition text.
   */
  public boolean deleteAll(int bedarfPlNi)
  {
    return deleteFreeConditioned("BedarfPlNi = " + bedarfPlNi);
  }
}
