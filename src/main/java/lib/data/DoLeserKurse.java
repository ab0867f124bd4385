/*
 * Maps LeserKurse, which links a reader number to a course given as a course code plus a year. In
 * the Identifier-based methods, key1 carries the reader number and key2 carries two string parts:
 * the course code at position 0 and the year at position 1. Checks and removals turn these keys
 * into SQL conditions with the string values quote-escaped. The int-and-string overload of
 * isLinked lets callers skip building Identifiers.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.AssoDataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.WhereCondition;

import java.sql.Connection;

import lib.common.Global;

public class DoLeserKurse extends AssoDataObject {

	public static final String tableName = "LeserKurse";

	public static final AbstractAttribute[] attributes = { A.LESER_NI, A.KURS_KB, A.JAHRGANG };

	/**
	 * One index leads with the reader and the other with the course, so both sides of the link
	 * have a leading indexed column.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI, 0), new IndexItem(A.KURS_KB, 0), new IndexItem(A.JAHRGANG, 0) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.KURS_KB, 0), new IndexItem(A.LESER_NI, 0), new IndexItem(A.JAHRGANG, 0) }, 0) };

	public DoLeserKurse() {
		super(Global.getInstance());
	}

	public DoLeserKurse(DataObjectConstructionDetails dcd) {
		super(dcd);
	}

	public DoLeserKurse(Connection connection) {
		super(connection);
	}

	public String getTableName() {
		return tableName;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}

	public boolean isLinked(Identifier key1, Identifier key2) {
		// A null reader key counts as not linked instead of being dereferenced.
		if (key1 == null) {
			return false;
		}
		return isLinked(key1.getIntIdentifier(), key2.getStringIdentifier(0), key2.getStringIdentifier(1));
	}

	public boolean isLinked(int leserNi, String kursKb, String jahrgang) {
		return isAvailable("LeserNi = " + leserNi + " and KursKb = '" + escapeQuotes(kursKb)
				+ "' and Jahrgang = '" + escapeQuotes(jahrgang) + "'",
			"LeserNi, KursKb, Jahrgang");
	}

	public void link(Identifier key1, Identifier key2) {
		newRow();
		setInt(A.LESER_NI, key1.getIntIdentifier());
		setText(A.KURS_KB, key2.getStringIdentifier(0));
		setText(A.JAHRGANG, key2.getStringIdentifier(1));
		insert();
	}

	public void unlink(Identifier key1, Identifier key2) {
		// Deletes every row matching all three values, so duplicate link rows are removed
		// together.
		deleteFreeConditioned("LeserNi = " + key1.getIntIdentifier() + " and KursKb = '"
			+ escapeQuotes(key2.getStringIdentifier(0)) + "' and Jahrgang = '"
			+ escapeQuotes(key2.getStringIdentifier(1)) + "'");

	}

	public void unlinkAllKurse(Identifier leserNiId) {
		// Removes all course links of one reader, whatever course or year.
		deleteFreeConditioned("LeserNi = " + leserNiId.getIntIdentifier());
	}

	/**
	 * Removes the links of all readers to the course of the given year.
	 */
	public void unlinkAllKurse(String kursKb, String jahrgang) {
		WhereCondition wc = new WhereCondition(this);
		wc.append(A.KURS_KB, kursKb);
		wc.append(A.JAHRGANG, jahrgang);
		// Unlike the other removals, this condition is built by WhereCondition from the attributes
		// instead of concatenated text.
		deleteFreeConditioned(wc.toString());
	}

	public void unlinkAllCompletely() {
		deleteFreeConditioned("ALL");
	}

	/** Doubles single quotes so the value can be embedded in an SQL string literal. */
	private static String escapeQuotes(String value) {
		// Example: the course code O'R becomes O''R, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}
}
