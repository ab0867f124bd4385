/*
 * Checks the Derby data layer: schema completeness, the save and delete cycle of a reader, a
 * stored setting, and timestamp precision. Each test works through the shared connection that
 * `TestDatabase.open` sets up.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DirectDataObject;
import de.lorvatra.dataobj.TableCreatorStd;
import de.lorvatra.dataobj.WhereCondition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.common.Global;
import lib.common.Parameter;
import lib.common.TableCreator;
import lib.data.DoLeser;
import lib.data.DoLeserAbg;
import lib.data.DoVormerkung;

/** The data layer on Derby: the schema, a data object's round trip, the settings table. */
class DataLayerTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	@Test
	void everyTableExistsAndNothingIsLeftToDo()
	{
		// `NOTHING_TO_DO` means the table creator finds no table or column left to create.
		assertEquals(TableCreatorStd.NOTHING_TO_DO, new TableCreator().determineTodo());
		for (DataObject dataObject : TableCreator.getAllDataObjects()) {
			// The condition `1 = 0` returns no rows, but the query still fails if the table is
			// missing.
			assertTrue(dataObject.openQuery("select * from " + dataObject.getTableName() + " where 1 = 0"), dataObject.getTableName());
			dataObject.closeQuery();
		}
	}

	@Test
	void readerRoundTripAndDeletionIntoLeserAbg()
	{
		int id = TestDatabase.newReader("DL-1", "Roundtrip", "Rita");
		int other = TestDatabase.newReader("DL-2", "Roundtrip", "Otto");
		// Two readers with the same surname make the select below prove that the first-name
		// condition narrows the result to one row.
		assertNotEquals(id, other);

		DoLeser doLeser = new DoLeser();
		WhereCondition wc = new WhereCondition(doLeser);
		wc.append("Nachname", "Roundtrip");
		wc.append("Vorname", "Rita");
		assertTrue(doLeser.select("*", wc));
		assertTrue(doLeser.nextRow());
		assertEquals(id, doLeser.getIdentifyValueInt());
		assertFalse(doLeser.nextRow());
		doLeser.closeQuery();

		assertTrue(doLeser.loadByBarcode("DL-1"));
		doLeser.setText("Vorname", "Ruth");
		assertTrue(doLeser.save());
		assertTrue(doLeser.loadByBarcode("DL-1"));
		assertEquals("Ruth", doLeser.getText("Vorname"));

		// Deleting a reader moves the row into the LeserAbg table, where it can still be found by
		// its barcode with the edited first name.
		assertTrue(doLeser.delete());
		assertFalse(doLeser.loadByBarcode("DL-1"));
		DoLeserAbg doLeserAbg = new DoLeserAbg();
		assertTrue(doLeserAbg.loadByBarcode("DL-1"));
		assertEquals("Ruth", doLeserAbg.getText("Vorname"));
		doLeserAbg.free();
		doLeser.free();
	}

	@Test
	void parameterStoresAndReadsASetting()
	{
		Parameter.getInstance().set(Parameter.BACKUP_FILE, "x.zip");
		// Drops the cached instance so the value must be read back from the database rather than
		// from memory.
		Parameter.destroyInstance();
		assertEquals("x.zip", Parameter.getInstance().getValue(Parameter.BACKUP_FILE));
	}

	@Test
	void aDateTimeSetOnATimestampColumnKeepsItsTimeOfDay()
	{
		java.util.Date reserved = new java.util.Date(1700000000000L);
		DoVormerkung doVormerkung = new DoVormerkung();
		// written by the entity, then through the columns the database describes
		DirectDataObject direct = new DirectDataObject(Global.getInstance().getMainConnection(), DoVormerkung.TABLE_NAME);
		// The same row is written first through the entity and then through a generic object built
		// from the table's metadata. Both must keep the milliseconds of the time of day.
		for (DataObject writer : new DataObject[] { doVormerkung, direct }) {
			writer.newRow();
			writer.setInt("KatalogNi", 990001);
			writer.setInt("LeserNi", 990002);
			writer.setObject("VormerkDat", reserved);
			assertTrue(writer.insert(), writer.getClass().getSimpleName());
			assertTrue(doVormerkung.select("*", "LeserNi = 990002"));
			assertTrue(doVormerkung.nextRow());
			assertEquals(reserved.getTime(), ((java.util.Date) doVormerkung.getObject("VormerkDat")).getTime());
			doVormerkung.closeQuery();
			// Removes the row so the second pass's select again finds exactly one row.
			doVormerkung.deleteAll(990002, 990001);
		}
		direct.free();
		doVormerkung.free();
	}
}
