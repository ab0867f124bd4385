/*
 * Builds SQL WHERE text for catalogue searches by appending clauses to the text held by the
 * inherited WhereCondition. Most search methods add a bracketed group of OR alternatives over
 * SystemId, System2Id and System3Id or over title or author columns, so the group acts as one
 * condition. The constructor can first add the fixed A.NICHTOEFF condition and record the text
 * length at that point; hasSearchContent later compares against that length. appendCatchwordSearch
 * also runs a query on the passed DoSynonyme object while building, widening each catchword with
 * the synonyms stored for it.
 */
package lib.data;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.util.StringFunctions;

import java.util.StringTokenizer;

import lib.common.ClassMarkLimitation;

public class KataWhereCondition extends WhereCondition {

  /**
   * Length of the condition text right after construction; it stays 0 without the exclusion, so
   * then any non-empty text counts as search content.
   */
  int specificationBeginLength = 0;
  
  public KataWhereCondition(final DataObject pDatabaseObject) {
    this(pDatabaseObject, false);
  }
  
  public KataWhereCondition(final DataObject pDatabaseObject, final boolean pExcludeNonPublic) {
    super(pDatabaseObject);
    if (pExcludeNonPublic) {
      append(A.NICHTOEFF, false);
      // Recorded after the fixed condition so that it is not counted as user search content by
      // hasSearchContent.
      specificationBeginLength = toString().length();
    }
  }

  public void appendZweigstelle(final String pZweigstKb) {
    // Apostrophes are doubled so the value stays inside the SQL string literal, e.g. O'B becomes
    // 'O''B'; String.valueOf turns null into the text "null" instead of throwing.
    append("where exists (select KatalogNi from Medien where"
      +" Medien.KatalogNi = Katalog.KatalogNi and"
      +" Medien.ZweigstKb = '" + String.valueOf(pZweigstKb).replace("'", "''") + "')");
  }

  public void appendBelletristik(final String pBelletristikIDs) {
    final StringTokenizer tok = new StringTokenizer(pBelletristikIDs, " ,;/");
    // All IDs are grouped in one bracket. For "12, 34" the result is SystemId like '12%' or
    // System2Id like '12%' or System3Id like '12%' or SystemId like '34%' and so on.
    final boolean multToken = tok.countTokens() > 0;
    boolean additionalToken = false;
    if (multToken) {
    	openBracket();
    }
    while (tok.hasMoreTokens()) {
      final String token = tok.nextToken();
      // The first ID uses plain append so the group does not begin with an OR; every later ID
      // joins the group with OR.
      if (!additionalToken) {
        append("SystemId", token + "%");
      } else {
    		appendOr("SystemId", token + "%");
      }
  		appendOr("System2Id", token + "%");
  		appendOr("System3Id", token + "%");
      additionalToken = true;
    }
    if (multToken) {
    	closeBracket();
    }
  }

  /**
   * appends NOT LIKE 'id%' for SystemId, System2Id and System3Id for each ID,
   * IDs separated by blank, comma, semicolon or slash
   * 
   * @param pBelletristikIDs the IDs to exclude
   */
  public void appendBelletristikExclusion(final String pBelletristikIDs) {
    // For "12/34" six NOT LIKE conditions are added, each prefix excluded from all three columns;
    // empty input adds nothing.
    final StringTokenizer tok = new StringTokenizer(pBelletristikIDs, " ,;/");
    while (tok.hasMoreTokens()) {
      final String token = tok.nextToken();
      append(WhereCondition.AND, null, "SystemId", "not like", token + "%", 
      		true);
      append(WhereCondition.AND, null, "System2Id", "not like", token + "%",
        	true);
      append(WhereCondition.AND, null, "System3Id", "not like", token + "%", 
      		true);
    }
  }

  public void appendSystemIdSearch(final String pSystemId) {
    appendSystemIdSearch(pSystemId, true);
  }
  
  /**
   * Null or empty input adds nothing. With pIncludingSubordinate "%" is appended, so "AB" matches
   * any id starting with "AB" in any of the three columns; otherwise the value is used unchanged.
   */
  public void appendSystemIdSearch(final String pSystemId,
                                   final boolean pIncludingSubordinate) {
    if (pSystemId != null && pSystemId.length() > 0) {
      if (pIncludingSubordinate) {
        openBracket();
        append("SystemId", pSystemId + "%");
        appendOr("System2Id", pSystemId + "%");
        appendOr("System3Id", pSystemId + "%");
        closeBracket();
      } else {
        openBracket();
        append("SystemId", pSystemId);
        appendOr("System2Id", pSystemId);
        appendOr("System3Id", pSystemId);
        closeBracket();
      }
    }
  }

  /**
   * A non-positive pClassiNi adds nothing. Without subordinates only the class number itself is
   * matched.
   */
  public void consider(
      final int pClassiNi, final boolean pIncludingSubordinate) {
    if (pClassiNi > 0) {
      if (pIncludingSubordinate) {
        // the class itself and up to two levels of subordinate classes
        openBracket();
        append("KlarSystNi", pClassiNi);
        // First level: classes whose KlarSyUeNi points to the given class; the next line goes one
        // level further through a nested subquery. These raw " or" parts sit inside the bracket,
        // so they only widen the class match.
        append(" or KlarSystNi > 0 and KlarSystNi in (select KlarSystNi from KlarSyst where KlarSyUeNi = " + pClassiNi + ")");
        append(" or KlarSystNi > 0 and KlarSystNi in (select KlarSystNi from KlarSyst where KlarSyUeNi > 0 and KlarSyUeNi in (select KlarSystNi from KlarSyst where KlarSyUeNi = " + pClassiNi + "))");
        closeBracket();
      } else {
        append("KlarSystNi", pClassiNi);
      }
    }
  }

  /**
   * Applies the SystemId range first and then the class number; either part may add nothing.
   * pClassMarkLimitation must not be null.
   */
  public void consider(
      final ClassMarkLimitation pClassMarkLimitation) {
    consider(
        pClassMarkLimitation.getSystemIdFrom(), pClassMarkLimitation.getSystemIdTo());
    consider(
        pClassMarkLimitation.getClassiNi(), pClassMarkLimitation.isToIncludingSubordinate());
  }

  /**
   * Inclusive string comparison on SystemId; either bound may be null or empty, which leaves that
   * side of the range open. Apostrophes are doubled as in appendZweigstelle.
   */
  public void consider(
      final String pSystemIdFrom, final String pSystemIdTo) {
    if (pSystemIdFrom != null && pSystemIdFrom.length() > 0) {
      append("SystemId >= '" + pSystemIdFrom.replace("'", "''") + "'");
    }
    if (pSystemIdTo != null && pSystemIdTo.length() > 0) {
      append("SystemId <= '" + pSystemIdTo.replace("'", "''") + "'");
    }
  }

  public void appendTitleSearch(final String pSearchValue) {
    appendTitleSearch(pSearchValue, "F", true);
  }
  
  /**
   * "E" matches the value as given, "W" does an entire-word search on TitelSF only, and any other
   * value, including null and the default "F", searches for the value anywhere by wrapping it in
   * "%". Only TitelSF gets the value from StringFunctions.getSearchValue; the other columns use
   * the raw value. pUntertitelBandReihe adds five more columns to the OR group.
   */
  public void appendTitleSearch(final String pSearchValue, 
                                final String pFragTit,
                                final boolean pUntertitelBandReihe) {
    if ("E".equals(pFragTit)) {
      openBracket();
      append("TitelSF", StringFunctions.getSearchValue(pSearchValue));
      appendOr("AbwTitel1", pSearchValue);
      appendOr("AbwTitel2", pSearchValue);
      if (pUntertitelBandReihe) {
        appendOr("UntTitel", pSearchValue);
        appendOr("Bandangabe", pSearchValue);
        appendOr("Reihe", pSearchValue);
        appendOr("EinhSaTit", pSearchValue);
        appendOr("ThemaZH", pSearchValue);
      }
      closeBracket();
    } else if ("W".equals(pFragTit)) {
      appendEntireWordSearch("TitelSF", StringFunctions.getSearchValue(pSearchValue));
    } else {
      openBracket();
      append("TitelSF", "%" + StringFunctions.getSearchValue(pSearchValue) + "%");
      appendOr("AbwTitel1", "%" + pSearchValue + "%");
      appendOr("AbwTitel2", "%" + pSearchValue + "%");
      if (pUntertitelBandReihe) {
        appendOr("UntTitel", "%" + pSearchValue + "%");
        appendOr("Bandangabe", "%" + pSearchValue + "%");
        appendOr("Reihe", "%" + pSearchValue + "%");
        appendOr("EinhSaTit", "%" + pSearchValue + "%");
        appendOr("ThemaZH ", "%" + pSearchValue + "%");
      }
      closeBracket();
    }
  }
    
  public void appendAuthorSearch(final String pSearchValue) {
    appendAuthorSearch(pSearchValue, "F", true); 
  }
  
  /**
   * Same choice of mode as appendTitleSearch. Without pNebenEintraege only the AutorSF condition
   * is added, so no bracket is needed; with it, NebenEintr and Herausgeb are ORed in with the raw
   * value.
   */
  public void appendAuthorSearch(
      final String pSearchValue, final String pFragAut,
      final boolean pNebenEintraege) {
    if ("E".equals(pFragAut)) {
      if (pNebenEintraege) {
        openBracket();
      }
      append("AutorSF", StringFunctions.getSearchValue(pSearchValue));
      if (pNebenEintraege) {
        appendOr("NebenEintr", pSearchValue);
        appendOr("Herausgeb", pSearchValue);
        closeBracket();
      }
    } else if ("W".equals(pFragAut)) {
      appendEntireWordSearch("AutorSF", StringFunctions.getSearchValue(pSearchValue));
    } else {
      if (pNebenEintraege) {
        openBracket();
      }
      append("AutorSF", "%" + StringFunctions.getSearchValue(pSearchValue) + "%");
      if (pNebenEintraege) {
        appendOr("NebenEintr", "%" + pSearchValue + "%");
        appendOr("Herausgeb", "%" + pSearchValue + "%");
        closeBracket();
      }
    }
  }
  
  /**
   * Catchwords are split on semicolon or newline and trimmed; each one gets its own bracket
   * holding an entire-word match on SchlagwSF plus one OR alternative per synonym found.
   */
  public void appendCatchwordSearch(
      final String pCatchwords, final DoSynonyme pDoSynonyme) {
    final StringTokenizer tokenizer = new StringTokenizer(pCatchwords, ";\n", false);
    while (tokenizer.hasMoreTokens()) {
      openBracket();
      final String catchword = tokenizer.nextToken().trim();
      append(WhereCondition.getEntireWordCondition("SchlagwSF", 
        StringFunctions.getSearchValue(catchword), " ;\n", pDoSynonyme));
      // Finds synonym rows whose Synonyme text holds the catchword as an entire word.
      final WhereCondition wcSynonyme = new WhereCondition(pDoSynonyme);
      wcSynonyme.append(WhereCondition.getEntireWordCondition("Synonyme", 
        	catchword, " ;\n", pDoSynonyme)); 
			// The select, row loop and closeQuery use cursor state on the shared pDoSynonyme
			// object, so they are locked together and closeQuery has to come after the loop.
			synchronized(pDoSynonyme) {
				pDoSynonyme.select("*", wcSynonyme);
				while (pDoSynonyme.nextRow()) {
					final StringTokenizer tokSynonyme = 
						new StringTokenizer(pDoSynonyme.getText("Synonyme"), ";\n", false);
					while (tokSynonyme.hasMoreTokens()) {
						final String catchwordSynonym = tokSynonyme.nextToken().trim();
						// The catchword itself is skipped, compared without case, since it is
						// already the first condition in the bracket.
						if (!catchwordSynonym.equalsIgnoreCase(catchword)) {
							append(" or " + WhereCondition.getEntireWordCondition("SchlagwSF", 
							  StringFunctions.getSearchValue(catchwordSynonym), " ;\n", pDoSynonyme));
						}
					}
				}
				pDoSynonyme.closeQuery();
			}
      closeBracket();
    }
  }
  
  /**
   * Matches the value anywhere in InterKreis; it is not escaped or bracketed.
   */
  public void appendInterestGroupSearch(final String pSearchValue) {
    append("InterKreis", "%" + pSearchValue + "%");
  }
  
  /**
   * True only if something was appended after the constructor, e.g. after any append… call
   * following new KataWhereCondition(obj, true).
   */
  public boolean hasSearchContent() {
    return toString().length() > specificationBeginLength;
  }

}
