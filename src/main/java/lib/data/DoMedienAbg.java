package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.util.Arrays;
import java.util.stream.Stream;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;

/**
 * Withdrawn media: a deleted copy, or a catalogue entry deleted without copies (MedienNi 0), is
 * kept here with the catalogue data, the day of deletion and the reason.
 */
public class DoMedienAbg extends DoKata {

	public static final String TABLE_NAME = "MedienAbg";

	/**
	 * The catalogue columns, the columns only a copy has, then the columns of the withdrawal.
	 */
	public static final AbstractAttribute[] attributes = Stream.concat(Stream.concat(
		Arrays.stream(DoKata.attributes),
		Arrays.stream(DoMedien.attributes).filter(medien -> Arrays.stream(DoKata.attributes)
			.noneMatch(kata -> kata.getFieldName().equals(medien.getFieldName())))),
		Stream.of(
			new DateAttribute("L\u00f6schdatum", "LoeschDat"),
			A.MED_ABG_GRND_NI,
			new VarcharAttribute("Bemerkung zum Abgang", "AbgBemerk", 254)))
		.toArray(AbstractAttribute[]::new);

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.KATALOG_NI), new IndexItem(A.MEDIEN_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem("LoeschDat") }, 0)
	};

	public DoMedienAbg() {
		this(Global.getInstance());
	}

	public DoMedienAbg(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoMedienAbg(Connection connection, ExtendedDataObjectConstructionDetails edocd) {
		super(connection, edocd);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	@Override
	public Index[] getIndices() {
		return indices;
	}

	public void createEntry(DoKata doKata) {
		createEntry(doKata, null);
	}

	/**
	 * Inserts a row from the current rows of the catalogue entry and, if given, the copy, dated
	 * today.
	 */
	public synchronized void createEntry(DoKata doKata, DoMedien doMedien) {
		newRow();
		DataUtil.moveCorr(doKata, this);
		if (doMedien != null) {
			DataUtil.moveCorr(doMedien, this);
		}
		setDate("LoeschDat", MustCalendar.getTodaySqlDate());
		insert();
	}
}
