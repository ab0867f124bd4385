/*
 * Exercises catalogue work through MainInfoTest.run: renaming signs, rooms and catchwords, merging
 * titles, duplicate groups, book lists and demand plans. It also drives label ranges, class marks
 * and usage durations through the data objects directly. The helpers update and title write
 * columns with SQL on the main connection after TestDatabase has created the rows. Titles and
 * labels are made per test in the shared database. The class-mark test sets SYSTEMID_CONCEPT back
 * in a finally block.
 */
package lib;

import static lib.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.lorvatra.dataobj.Identifier;

import lib.common.Global;
import lib.common.Parameter;
import lib.data.A;
import lib.data.DoKatAuslgru;
import lib.data.DoKata;
import lib.data.DoKataNutz;
import lib.data.DoKlarSyst;

/** J24: DataManager's catalogue work through the start's commands. */
class CatalogueWorkTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	/**
	 * Parameters are bound by position, starting at 1 as JDBC counts, and the statement is closed
	 * after its single update.
	 */
	static void update(String sql, Object... parameters) throws Exception
	{
		try (PreparedStatement statement = Global.getInstance().getMainConnection().prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * Creates a title with one copy per barcode, then sets SystemId, Schlagwort, Klassenstu and
	 * NutzDauer on it, and returns its KatalogNi.
	 */
	static int title(String title, String systemId, String catchwords, String classLevel, int years, String... barcodes) throws Exception
	{
		int id = TestDatabase.newTitleWithCopies(title, barcodes);
		update("update Katalog set SystemId = ?, Schlagwort = ?, Klassenstu = ?, NutzDauer = ? where KatalogNi = ?", systemId, catchwords, classLevel, years, id);
		return id;
	}

	@Test
	void signRoomAndCatchwordAreChangedInAllTitles() throws Exception
	{
		title("Eins", "ROM 750", "Wald ; Baum", "", 0, "W-1");
		title("Zwei", "ROM 750", "Forst ; Wald", "", 0, "W-2");
		title("Drei", "ROM 7500", "Waldrand", "", 0, "W-3");
		update("update Medien set RaumBez = ? where MedienEtik like ?", "R1", "W-%");
		// Only the exact sign ROM 750 is changed, so ROM 7500 stays and 2 titles count.
		assertEquals("2 changed\n", MainInfoTest.run("change-sign", "ROM 750", "ROM 760"));
		// All three copies were moved to room R1 above, so all 3 change.
		assertEquals("3 changed\n", MainInfoTest.run("change-room", "R1", "R2"));
		// only the whole word; a title that has the new word already loses the old one
		assertEquals("2 changed\n", MainInfoTest.run("change-catchword", "Wald", "Forst"));
		// Zwei already had Forst, so its Wald is dropped instead of giving Forst twice; Waldrand
		// contains Wald only inside a longer word and stays.
		assertEquals("Eins|ROM 760|Forst ; Baum\nZwei|ROM 760|Forst\nDrei|ROM 7500|Waldrand", rows("select Titel, SystemId, Schlagwort"
				+ " from Katalog where Titel in (?, ?, ?) order by KatalogNi", "Eins", "Zwei", "Drei"));
		assertEquals("R2|R2|R2", rows("select RaumBez from Medien where MedienEtik like ? order by 1", "W-%").replace("\n", "|"));
	}

	@Test
	void aCatchwordInsideALongerOneStays() throws Exception
	{
		int id = title("Moorbuch", "", "Moor ; Moorleiche", "", 0);
		MainInfoTest.run("change-catchword", "Moor", "Heide");
		// Only the whole catchword Moor becomes Heide; Moorleiche keeps its Moor prefix.
		assertEquals("Heide ; Moorleiche", rows("select Schlagwort from Katalog where KatalogNi = ?", id));
	}

	@Test
	void mergedTitlesKeepTheirCopiesAndDuplicateGroupsAreKept() throws Exception
	{
		int a = title("Alpha", "", "", "", 0, "D-1");
		// Distinct titles make four separate entries, b holding two copies and c and d none.
		int b = title("Alpha.", "", "", "", 0, "D-2", "D-3");
		int c = title("Alpha!", "", "", "", 0);
		int d = title("Alpha?", "", "", "", 0);
		// After the merge, all three D- copies belong to a, and b is gone from Katalog but kept in
		// MedienAbg under its old title.
		MainInfoTest.run("merge-media", "" + a, "" + b);
		assertEquals(a + "\n" + a + "\n" + a, rows("select KatalogNi from Medien where MedienEtik like ?", "D-%"));
		assertEquals("", rows("select Titel from Katalog where KatalogNi = ?", b));
		assertEquals("Alpha.", rows("select Titel from MedienAbg where KatalogNi = ?", b));
		MainInfoTest.run("duplicates", "create", "" + a, "" + c);
		// create made a group of a and c; adding d to c puts d into that same group, so all three
		// share one KataDuplNi.
		assertEquals("added\n", MainInfoTest.run("duplicates", "add", "" + d, "" + c));
		String group = rows("select KataDuplNi from KataDupl where KatalogNi = ?", a);
		assertEquals(group + "|" + group + "|" + group, rows("select KataDuplNi from KataDupl where KatalogNi in (?, ?, ?)", a, c, d).replace("\n", "|"));
		MainInfoTest.run("duplicates", "remove", "" + d);
		// Once d is removed, add with d alone finds no group among its arguments to join.
		assertEquals("none of them has duplicates\n", MainInfoTest.run("duplicates", "add", "" + d));
		assertEquals("", rows("select KataDuplNi from KataDupl where KatalogNi = ?", d));
	}

	@Test
	void bookListFollowsTheClassLevelAndDemandPlansAreMadeAndCopied() throws Exception
	{
		int reader = TestDatabase.newReader("RB-1", "Buch", "Bea");
		// With Jahrgang 05 the list counts 2 books, Mathe 5 at level 05 and Lesebuch 4 at level
		// 04.
		update("update Leser set Jahrgang = ? where LeserNi = ?", "05", reader);
		int math = title("Mathe 5", "", "", "05", 1);
		title("Lesebuch 4", "", "", "04", 2);
		title("Physik 7", "", "", "07", 1);
		String list = MainInfoTest.run("book-list", "RB-1");
		assertTrue(list.startsWith("class level 05: 2 books") && list.contains("Mathe 5") && list.contains("Lesebuch 4"), list);

		MainInfoTest.run("demand-plan", "create", "7");
		// Plan 7 gets one position per catalogue title, so its count equals getCatalogCount.
		assertEquals("" + Global.getInstance().getCatalogCount(), rows("select count(*) from BedarPos where BedarfPlNi = ?", 7));
		// made again after a new title: the positions there already fail, the new title gets one
		title("Chemie 8", "", "", "08", 1);
		MainInfoTest.run("demand-plan", "create", "7");
		assertEquals("" + Global.getInstance().getCatalogCount(), rows("select count(*) from BedarPos where BedarfPlNi = ?", 7));
		// only positions whose title is linked with the position's loan group are copied
		update("update BedarPos set AuslGruNi = ? where BedarfPlNi = ? and KatalogNi = ?", 3, 7, math);
		DoKatAuslgru doKatAuslgru = new DoKatAuslgru();
		doKatAuslgru.link(new Identifier(math), new Identifier(3));
		doKatAuslgru.free();
		MainInfoTest.run("demand-plan", "copy", "7", "8");
		// Plan 8 then holds only that position, Mathe 5 with group 3.
		assertEquals(math + "|3", rows("select KatalogNi, AuslGruNi from BedarPos where BedarfPlNi = ?", 8));
	}

	@Test
	void labelRunEndsBeforeANonNumericLabel()
	{
		DoKata doKata = new DoKata();
		assertTrue(doKata.load(TestDatabase.newTitleWithCopies("Etiketten", "0101", "0102", "0103", "ABCD")));
		// 0101 to 0103 are consecutive numbers and collapse into a range; ABCD is not numeric,
		// ends the run and is listed on its own.
		assertEquals("0101..0103, ABCD", doKata.getMedienEtikInfo());
		doKata.free();
	}

	@Test
	void fullClassMarkAfterTheTwoLevelOne() throws Exception
	{
		DoKlarSyst doKlarSyst = new DoKlarSyst();
		int upper = 0;
		for (String name : new String[] { "Fiction", "History", "Novel" }) {
			// Each row after the first points through KlarSyUeNi at the row inserted before it, so
			// Fiction, History and Novel form a three-level chain.
			doKlarSyst.newRowWithNextIdentifierAllocation();
			doKlarSyst.setText("KlarSystBz", name);
			if (upper > 0)
				doKlarSyst.setInt("KlarSyUeNi", upper);
			assertTrue(doKlarSyst.insert());
			// After the loop upper holds the id of Novel, the deepest level, which the title is
			// then given.
			upper = doKlarSyst.getIdentifyValueInt();
		}
		doKlarSyst.free();
		int id = TestDatabase.newTitleWithCopies("Klassifiziert");
		update("update Katalog set KlarSystNi = ? where KatalogNi = ?", upper, id);
		// With concept K the signatures are expected from the class mark chain; finally sets the
		// concept back to empty for later tests.
		Parameter.getInstance().set(Parameter.SYSTEMID_CONCEPT, "K");
		DoKata doKata = new DoKata();
		try {
			assertTrue(doKata.load(id));
			// getSignature stops at the first two levels, while getSignatureMax gives all three.
			assertEquals("Fiction History", doKata.getSignature());
			assertEquals("Fiction History Novel", doKata.getSignatureMax());
		} finally {
			doKata.free();
			Parameter.getInstance().set(Parameter.SYSTEMID_CONCEPT, "");
		}
	}

	@Test
	void clearingAZeroUsageDurationIsSaved() throws Exception
	{
		DoKataNutz doKataNutz = new DoKataNutz();
		doKataNutz.newRowWithNextIdentifierAllocation();
		doKataNutz.setInt(A.KATALOG_NI, TestDatabase.newTitleWithCopies("Genutzt"));
		doKataNutz.setInt(A.NUTZUNGSDAUER, 0);
		assertTrue(doKataNutz.insert());
		int id = doKataNutz.getIdentifyValueInt();
		assertTrue(doKataNutz.load(id));
		// Changing 0 to null must be saved as SQL NULL, which rows reads back as the text null.
		doKataNutz.setInt(A.NUTZUNGSDAUER, (Integer) null);
		assertTrue(doKataNutz.save());
		assertEquals("null", rows("select NutzDauer from KataNutz where KataNutzNi = ?", id));
		doKataNutz.free();
	}
}
