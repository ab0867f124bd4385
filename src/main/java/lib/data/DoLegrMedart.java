package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.AssoDataObject;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.sql.Connection;

import lib.common.Global;

/**
 * DataObject for DB-Table "LegrMedart"
 * Binding-table between "Lesergruppe" and "Medienart".
 */
@SuppressWarnings("serial")
public class DoLegrMedart
	extends AssoDataObject
{
	public static final String TABLE_NAME = "LegrMedart";
	public static final AbstractAttribute[] attributes = new AbstractAttribute[] {
		new NumericAttribute(
			"Lesergruppe, interne Nummer",
			"LeserGruNi"
		),
		new CharAttribute(
			"Kurzbezeichnung Medienart",
			"MedArtKb",
			3
		)
	};

	/**
	 * Both column orders are indexed, so lookups work from the reader group as well as from the
	 * media type.
	 */
	public static final Index[] indices = new Index[] {
		new Index(new IndexItem[] {
			new IndexItem("LeserGruNi", 0),
			new IndexItem("MedArtKb", 0)			
		}, 1),
		new Index(new IndexItem[] {
			new IndexItem("MedArtKb", 0),
			new IndexItem("LeserGruNi", 0)
		}, 0),	
	};

	public DoLegrMedart() {
		super(Global.getInstance());
	}

	public DoLegrMedart(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoLegrMedart(Connection connection) {
		super(connection);
		// Only this constructor requests metadata for all columns.
		ensureMetaDataIsAvailableForAllColumns();
	}

	public String getTableName() {
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}

	/**
	 * Returns whether there is a binding between the given reader-category (leserGruNi)
	 * and the given media-type (medArtKb).
	 * @param leserGruNi
	 * @param medArtKb
	 * @return a boolean that determines whether there is a binding between the given
	 * 		reader-category (leserGruNi) and the given media-type (medArtKb).
	 */
	public boolean isLinked(Identifier leserGruNi, Identifier medArtKb) {
		// Unwraps both identifiers: the reader group as a number and the media type as text.
		return isLinked(leserGruNi.getIntIdentifier(), medArtKb.getStringIdentifier());
	}

	public boolean isLinked(int leserGruNi, String medArtKb) {
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
		wc.append("LeserGruNi", leserGruNi);
		wc.append("MedArtKb", medArtKb);
		return isAvailable(wc);
	}

	/**
	 * Binds the given reader-category (leserGruNi) to the given media-type (medArtKb).
	 * @param leserGruNi
	 * @param medArtKb
	 */
	public void link(Identifier leserGruNi, Identifier medArtKb) {
		// Synchronized so newRow, the two setters and insert act on the same row without
		// interleaving.
		synchronized (this) {
			newRow();
			setInt("LeserGruNi", leserGruNi.getIntIdentifier());
			setText("MedArtKb", medArtKb.getStringIdentifier());
			insert();
		}
	}

	/**
	 * Deletes every row of this pair. If there is no such row, nothing changes.
	 */
	public void unlink(Identifier leserGruNi, Identifier medArtKb) {
		WhereCondition wc = new WhereCondition(this);
		wc.append("LeserGruNi", leserGruNi.getIntIdentifier());
		wc.append("MedArtKb", medArtKb.getStringIdentifier());
		deleteFreeConditioned(wc);
	}

	public void unlinkAll(Identifier LeserGruNi) {
		// Removes the bindings of the group to every media type.
		deleteFreeConditioned("LeserGruNi = " + LeserGruNi.getIntIdentifier());
	}
}
