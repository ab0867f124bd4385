/*
 * Imports reader files in three school formats through the command line, by CirculationTest.run,
 * and checks the readers, groups and courses stored. Each test writes a text file with
 * TestDatabase.textFile in the encoding given, runs import-readers with a format name and that
 * path, and finds readers by their external id through reader. All tests share one database, so
 * reader counts are taken before an import and compared after. The test ordered last fills the
 * evaluation limit and so must run after the others.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import de.lorvatra.dataobj.Identifier;
import lib.common.Global;
import lib.data.DoAuslGru;
import lib.data.DoLeser;
import lib.data.DoLeserGru;
import lib.data.DoLeserKurse;

/** J8: readers imported from school files by `Main import-readers FORMAT FILE`. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReaderImportTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	/** The reader with the external id; fails if there is none. */
	static DoLeser reader(String externId)
	{
		DoLeser doLeser = new DoLeser();
		assertTrue(doLeser.loadByExternalId(externId), externId);
		return doLeser;
	}

	@Test
	void schulKarteiFileGivesReadersWithGroupClassAndCourse() throws Exception
	{
		// A pipe-separated file in Cp1252 with umlauts in names and the reader group, so the name
		// and group checks also test how it is decoded.
		String path = TestDatabase.textFile("schulkartei.csv", "Cp1252",
				"ESTAT_ID|Nachname|Vorname|Geburtsdatum|Klasse|Lesergruppe|Jahrgang|Ausweis-Nr|Kurs",
				"101|M\u00fcller|Anna|01.02.2010|5a|Sch\u00fcler|05|A101|D1", "102|Schmidt|Ben|03.04.2010|5a|Sch\u00fcler|05|A102|D1",
				"103|Weber|Clara|05.06.2009|6b|Sch\u00fcler|06|A103|M2");
		int before = Global.getInstance().getReaderCount();
		assertTrue(CirculationTest.run("", 0, "import-readers", "schulkartei", path).contains("3 Sch\u00fcler importiert. (Evaluation)"));
		// The same file imported a second time must add no readers: the count rises by 3 only.
		CirculationTest.run("", 0, "import-readers", "schulkartei", path);
		assertEquals(before + 3, Global.getInstance().getReaderCount());
		DoLeser anna = reader("101");
		assertEquals("M\u00fcller", anna.getText("Nachname"));
		assertEquals("A101", anna.getText("AusweisId").trim());
		DoAuslGru doAuslGru = new DoAuslGru();
		assertEquals("5a", doAuslGru.getAuslGruBz(anna));
		DoLeserGru doLeserGru = new DoLeserGru();
		assertTrue(doLeserGru.loadByLeserGruBz("Sch\u00fcler"));
		assertEquals(doLeserGru.getIdentifyValueInt(), anna.getInt("LeserGruNi"));
		// The course link is keyed by course code and school year, D1 and 05 from the file's Kurs
		// and Jahrgang columns.
		assertTrue(new DoLeserKurse().isLinked(anna.getIdentifier(), new Identifier("D1", "05")));
		assertEquals("6b", doAuslGru.getAuslGruBz(reader("103")));
	}

	@Test
	void iservFileIsMatchedByItsImportId() throws Exception
	{
		// A file without an Import-ID column is refused with exit code 1 and the list of required
		// columns.
		String refused = CirculationTest.run("", 1, "import-readers", "iserv",
				TestDatabase.textFile("uuid.csv", "UTF-8", "UUID;Nachname;Vorname", "u1;Fischer;Dora"));
		assertTrue(refused.contains("erforderlichen Spalten: Import-ID, Nachname, Vorname"), refused);
		String path = TestDatabase.textFile("iserv.csv", "UTF-8", "UUID;Import-ID;Nachname;Vorname;Klasse", "u1;i201;Fischer;Dora;7c");
		CirculationTest.run("", 0, "import-readers", "iserv", path);
		// The count is taken after the first import, so the second import of i201 must match the
		// reader already there instead of adding one.
		int before = Global.getInstance().getReaderCount();
		CirculationTest.run("", 0, "import-readers", "iserv", path);
		assertEquals(before, Global.getInstance().getReaderCount());
		assertEquals("Fischer", reader("i201").getText("Nachname"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void evaluationRefusesTheEleventhReader() throws Exception
	{
		int free = Global.MAX_READER - Global.getInstance().getReaderCount();
		// free is how many readers evaluation still accepts; after the header the file holds free
		// + 1 readers, one more than fits.
		String[] lines = new String[free + 2];
		lines[0] = "Interne ID-Nummer;Nachname;Vorname";
		for (int i = 1; i < lines.length; i++) {
			// External ids start at 501; with free = 4 they run 501 to 505, and 505 is the one
			// refused.
			lines[i] = (500 + i) + ";Kaiser#" + i + ";Fritz";
		}
		String out = CirculationTest.run("", 0, "import-readers", "schildnrw", TestDatabase.textFile("schild.csv", "UTF-8", lines));
		assertTrue(out.contains(free + " Sch\u00fcler importiert. (Evaluation)"), out);
		assertEquals(10, Global.getInstance().getReaderCount());
		assertEquals("Kaiser", reader("501").getText("Nachname"));
		assertFalse(new DoLeser().loadByExternalId("" + (501 + free)));
	}
}
