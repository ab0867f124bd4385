/*
 * Prepared-statement counterpart of KataWhereCondition's constructor: it can append the fixed
 * A.NICHTOEFF condition and record the text length after it.
 */
package lib.data;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

public class KataWhereConditionForPreparedStatements extends WhereConditionForPrepStmts {

  /**
   * Condition text length after construction; 0 when no exclusion was added.
   */
  int specificationBeginLength = 0;

  public KataWhereConditionForPreparedStatements(final DataObject pDatabaseObject) {
    this(pDatabaseObject, false);
  }
  
  public KataWhereConditionForPreparedStatements(final DataObject pDatabaseObject, final boolean pExcludeNonPublic) {
    super(pDatabaseObject);
    if (pExcludeNonPublic) {
      append(A.NICHTOEFF, false);
      specificationBeginLength = toString().length();
    }
  }

}
