package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.util.Arrays;
import java.util.stream.Stream;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;

/**
 * Departed readers: a deleted reader is copied here with the day of deletion (LoeschDat).
 * Deleting a row here also removes the reader's loan history.
 */
public class DoLeserAbg extends DoLeser {

	public static final String TABLE_NAME = "LeserAbg";

	public static final AbstractAttribute[] attributes = Stream.concat(Arrays.stream(DoLeser.attributes),
		Stream.of(new DateAttribute("L\u00f6schdatum", "LoeschDat"))).toArray(AbstractAttribute[]::new);

	public DoLeserAbg() {
		this(Global.getInstance());
	}

	public DoLeserAbg(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoLeserAbg(Connection connection, ExtendedDataObjectConstructionDetails edocd) {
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
		return DoLeser.indices;
	}

	/**
	 * Copies the current row of doLeser into a new row, stamped with today as deletion day.
	 */
	public synchronized void createEntry(DoLeser doLeser) {
		newRow();
		DataUtil.moveCorr(doLeser, this);
		setDate("LoeschDat", MustCalendar.getTodaySqlDate());
		insert();
	}
}
