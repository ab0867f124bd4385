/*
 * Maps the foreign languages that readers and catalog entries reference through their FrSpra1Id to
 * FrSpra4Id columns. Each language has a key, a name, a sort position and four flags whose labels
 * mark it as valid for language slots 1 to 4. For LoadableByDescription it names FrmdSpraBz as the
 * description column. getDeletionHindrance tests all four slot columns in both referencing tables,
 * using helper objects created lazily on this object's connection.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.LoadableByDescription;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.util.HintContainer;

import java.sql.Connection;

import lib.common.Global;
import lib.common.R;

/**
 * Entity. Foreign languages, referenced by FrSpra1Id..FrSpra4Id of DoLeser and DoKata.
 */
public final class DoFrmdSpra extends DataObject implements LoadableByDescription {

	public static final String TABLE_NAME 		= "FrmdSpra";

	/**
	 * The flags GueltSpra1 to GueltSpra4 carry labels for foreign language 1 to 4, matching the
	 * four FrSpra columns.
	 */
	public static final AbstractAttribute[] attributes = {
		A.FRMDSPRAKB,
		new VarcharAttribute	("Bezeichnung Fremdsprache",		"FrmdSpraBz",	60),
		A.SORTPOS,
		new BooleanAttribute	("Gültig als Fremdsprache 1",		"GueltSpra1"),
		new BooleanAttribute	("Gültig als Fremdsprache 2",		"GueltSpra2"),
		new BooleanAttribute	("Gültig als Fremdsprache 3",		"GueltSpra3"),
		new BooleanAttribute	("Gültig als Fremdsprache 4",		"GueltSpra4")};

	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem(A.FRMDSPRAKB, 0) }, 1)};


	// Helper objects for use checks
	private DoLeser	doLeserForUseCheck;
	/**
	 * Both helpers stay null until getDeletionHindrance first needs them; they are then registered
	 * with this object and reused.
	 */
	private DoKata	doKataForUseCheck;


	// Konstruktoren

	public DoFrmdSpra() {
		this(Global.getInstance());
	}

	public DoFrmdSpra(	DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}
	
	public DoFrmdSpra(Connection connection) {
		super(connection);
	}


	// Implementierung DataObject :Abstrakte Methoden

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}


	// Implementierung Interface LoadableByDescription

	public String getDescriptionColumnName() {
		// Names the column that LoadableByDescription uses to find a record by its text.
		return "FrmdSpraBz";
	}


	// Geerbte Methoden ueberschreiben

	/**
	 * Against constraint violation
	 */
	public HintContainer getDeletionHindrance(Identifier identifier) {
		// Each of the eight checks adds its own hint, so the same label can appear more than once.
		// For example, a language used both as FrSpra1Id and FrSpra3Id by readers yields "Leser"
		// twice. An empty container means no reference was found.
		HintContainer hc = new HintContainer();
		if (doLeserForUseCheck == null) {
			register(doLeserForUseCheck = new DoLeser(getConnection()));
		}
		if (doLeserForUseCheck.contains("FrSpra1Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Leser"));
		}
		if (doLeserForUseCheck.contains("FrSpra2Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Leser"));
		}
		if (doLeserForUseCheck.contains("FrSpra3Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Leser"));
		}
		if (doLeserForUseCheck.contains("FrSpra4Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Leser"));
		}
		// The catalog helper is created only after all four reader checks have run.
		if (doKataForUseCheck == null) {
			register(doKataForUseCheck = new DoKata(getConnection()));
		}
		if (doKataForUseCheck.contains("FrSpra1Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Katalog"));
		}
		if (doKataForUseCheck.contains("FrSpra2Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Katalog"));
		}
		if (doKataForUseCheck.contains("FrSpra3Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Katalog"));
		}
		if (doKataForUseCheck.contains("FrSpra4Id", identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Katalog"));
		}
		return hc;
	}
}
