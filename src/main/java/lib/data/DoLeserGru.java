/*
 * Maps the LeserGrupp reader-group table: number, name, salutation, reminder texts for the start
 * and end of a letter, maximum loan count, a sort position and the shared loan-period attribute.
 * Groups can be looked up by name. Deleting a group also clears its rows in the association kept
 * by DoLegrMedart.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.MemoAttribute;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.sql.Connection;

import lib.common.Global;

public final class DoLeserGru extends DataObject {

	public static final String tableName = "LeserGrupp";

	public static final AbstractAttribute[] attributes = { new NumericAttribute("Lesergruppe, Ni", "LeserGruNi"),
		new VarcharAttribute("Lesergruppe, Bezeichnung", "LeserGruBz", 60),
		new VarcharAttribute("Anredeschuessel", "Anrede", 10),
		new MemoAttribute("Mahntext zu Beginn des Schreibens", "MahnTxBeg"),
		new MemoAttribute("Mahntext zu Ende des Schreibens", "MahnTxEnd"),
		new NumericAttribute("Maximale Ausleihmenge", "AusleihMax"), new NumericAttribute("Pos", "position"), A.FRIST };

	/**
	 * The first index is on the group number; the second orders by position and then by name.
	 */
	public static final Index[] Indices = { new Index(new IndexItem[] { new IndexItem("LeserGruNi", 0) },
		1), new Index(new IndexItem[] { new IndexItem("position", 0),
		new IndexItem("LeserGruBz", 0) }, 0) };

	private DoLegrMedart doLegrMedart;

	public DoLeserGru() {
		this(Global.getInstance());
	}

	public DoLeserGru(DataObjectConstructionDetails dcd) {
		super(dcd);
	}

	public DoLeserGru(Connection connection) {
		super(connection);
	}

	public String getTableName() {
		return tableName;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return Indices;
	}

	/**
	 * Loads the first group with exactly this name. Returns false when there is none.
	 */
	public boolean loadByLeserGruBz(String leserGruBz) {
		// Locks this object so that the select, first-row fetch and closeQuery of one lookup run
		// without another thread using the same query state in between.
		synchronized (this) {
			select(new WhereConditionForPrepStmts("LeserGruBz", leserGruBz));
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}

	public boolean delete() {
		boolean rc = super.delete();
		// Associations are cleared only after the row itself was deleted; a failed delete leaves
		// them untouched and returns false.
		if (rc) {
			if (doLegrMedart == null) {
				// Created on the first successful delete and reused by later ones on this object.
				doLegrMedart = new DoLegrMedart();
			}
			// Uses the identifier this object still holds after its row was deleted.
			doLegrMedart.unlinkAll(getIdentifier());
		}
		return rc;
	}
}
