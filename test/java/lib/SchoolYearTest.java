/*
 * Runs Main's school-year commands through CirculationTest.run on readers made by reader, which
 * puts each in a loan group with a Jahrgang and gives only S2 an external id. The rollover test
 * then counts readers per group and merges S2 into S1, checking that the loan and the external id
 * move and that a LeserAbg row is written. The second test checks that two-digit-year pads the
 * one-digit years of readers and of courses.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.lorvatra.dataobj.Identifier;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoKurse;
import lib.data.DoLeser;
import lib.data.DoMedien;

/**
 * J7: school-year rollover, count and merge readers (`Main school-year-rollover`, `count-readers`,
 * `merge-readers FROM TO`); J12: two-digit school years (`Main two-digit-year`).
 */
class SchoolYearTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	/**
	 * Like PrintingTest.group, but the new group is stored with save instead of insert.
	 */
	static int group(String name)
	{
		DoAuslGru doAuslGru = new DoAuslGru();
		doAuslGru.newRowWithNextIdentifierAllocation();
		doAuslGru.setText("AuslGruBz", name);
		doAuslGru.save();
		return doAuslGru.getIdentifyValueInt();
	}

	/** A reader in the loan group with the school year; returns the loaded reader. */
	static DoLeser reader(String barcode, int auslGruNi, String jahrgang)
	{
		DoLeser doLeser = new DoLeser();
		doLeser.load(TestDatabase.newReader(barcode, "Name" + barcode, "Vorname"));
		doLeser.setInt("AuslGruNi", auslGruNi);
		doLeser.setText("Jahrgang", jahrgang);
		// Only S2 gets an external id, x2, so the merge can be seen carrying it over to S1; every
		// other reader gets an empty one.
		doLeser.setText("ExternId", barcode.equals("S2") ? "x2" : "");
		doLeser.save();
		return doLeser;
	}

	/**
	 * Returns null when no reader has the barcode, which is how the merged-away reader is checked.
	 */
	static DoLeser load(String barcode)
	{
		DoLeser doLeser = new DoLeser();
		return doLeser.loadByBarcode(barcode) ? doLeser : null;
	}

	@Test
	void rolloverMovesReadersOnThenCountAndMerge() throws Exception
	{
		int eighth = group("8a");
		int ninth = group("9a");
		reader("S1", eighth, "08");
		// The group named Abgang has no group after it: rollover moves its reader to
		// Abgang_ehemalige and leaves Jahrgang at 10.
		int ben = reader("S2", group("Abgang"), "10").getIdentifyValueInt();
		TestDatabase.newOverdueCopy(ben, "Storm, Theodor", "Der Schimmelreiter", "SM1", -10);

		assertTrue(CirculationTest.run("", 0, "school-year-rollover").contains("readers moved on"));
		DoAuslGru doAuslGru = new DoAuslGru();
		assertEquals(ninth, load("S1").getInt("AuslGruNi"));
		assertEquals("09", load("S1").getText("Jahrgang"));
		assertEquals("Abgang_ehemalige", doAuslGru.getAuslGruBz(load("S2")));
		assertEquals("10", load("S2").getText("Jahrgang"));
		String counts = CirculationTest.run("", 0, "count-readers");
		// Counts per group after rollover: 8a empty, 9a holding S1, Abgang empty, Abgang_ehemalige
		// holding S2.
		assertTrue(counts.contains("8a: 0\n9a: 1\nAbgang: 0\nAbgang_ehemalige: 1\n"), counts);

		// Merging S2 into S1 removes S2 and hands its loan and its external id to S1.
		CirculationTest.run("", 0, "merge-readers", "S2", "S1");
		assertNull(load("S2"));
		assertEquals("1", TestDatabase.rows("select count(*) from LeserAbg where LeserNi = ?", ben));
		assertEquals("x2", load("S1").getText("ExternId").trim());
		DoMedien doMedien = new DoMedien();
		DoAusl doAusl = new DoAusl();
		assertTrue(doMedien.loadByBarcode("SM1") && doAusl.load(doMedien.getIdentifyValueInt()));
		assertEquals(load("S1").getIdentifyValueInt(), doAusl.getInt("LeserNi"));
	}

	@Test
	void singleDigitYearsGetALeadingZero() throws Exception
	{
		// Y1 and course E have one-digit years and Y2 already has two, hence the 2 changes
		// expected below.
		reader("Y1", 0, "7");
		reader("Y2", 0, "12");
		DoKurse doKurse = new DoKurse();
		doKurse.newRow();
		doKurse.setText("KursKb", "E");
		doKurse.setText("Jahrgang", "7");
		doKurse.save();

		assertEquals("2 changes\n", CirculationTest.run("", 0, "two-digit-year"));
		assertEquals("07", load("Y1").getText("Jahrgang"));
		assertEquals("12", load("Y2").getText("Jahrgang"));
		// The course key includes the year, so course E is found under 07 only after the change.
		assertTrue(doKurse.load(new Identifier("E", "07")));
	}
}
