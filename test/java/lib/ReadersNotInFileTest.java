/*
 * Imports three readers, then compares them with a second file that holds only Anna: first with
 * option K, then with option A, answered y three times on the input. Beforehand Clara gets a loan
 * and Ben a reservation, so the run has to deal with both. The checks show Ben deleted, with a
 * LeserAbg row and no reservation left, Clara kept but moved to 6b_ehemalige with the due date of
 * her loan set to yesterday, and Anna untouched.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.data.A;
import lib.data.DoAuslGru;
import lib.data.DoLeser;
import lib.data.DoVormerkung;

/**
 * J9: the readers missing from a second file are listed (`Main readers-not-in-file FORMAT FILE
 * OPTION`), then deleted, or their return dates reset and they moved to the former students.
 */
class ReadersNotInFileTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	@Test
	void missingReadersAreDeletedOrResetAndMoved() throws Exception
	{
		CirculationTest.run("", 0, "import-readers", "schulkartei", TestDatabase.textFile("all.csv", "UTF-8",
				"ESTAT_ID|Nachname|Vorname|Klasse", "101|M\u00fcller|Anna|5a", "102|Schmidt|Ben|5a", "103|Weber|Clara|6b"));
		int clara = ReaderImportTest.reader("103").getIdentifyValueInt();
		// Clara's loan of M1 is what keeps her from being deleted; its due date is checked after
		// the run.
		TestDatabase.newOverdueCopy(clara, "Fontane, Theodor", "Effi Briest", "M1", -30);
		String second = TestDatabase.textFile("second.csv", "UTF-8", "ESTAT_ID|Nachname|Vorname|Klasse", "101|M\u00fcller|Anna|5a");
		int ben = ReaderImportTest.reader("102").getIdentifyValueInt();
		DoVormerkung doVormerkung = new DoVormerkung();
		doVormerkung.newRow();
		doVormerkung.setInt(A.LESER_NI, ben);
		doVormerkung.setInt(A.KATALOG_NI, TestDatabase.newTitleWithCopies("Der Hobbit"));
		assertTrue(doVormerkung.save());

		String out = CirculationTest.run("", 0, "readers-not-in-file", "schulkartei", second, "K");
		// Option K must not report any readers as not matched.
		assertFalse(out.contains("nicht abgeglichen"), out);

		out = CirculationTest.run("y\ny\ny\n", 0, "readers-not-in-file", "schulkartei", second, "A");
		// Ben has no loans, so he is listed under the heading for readers without loans and then
		// deleted; Clara is listed too, Anna is not.
		assertTrue(out.contains("keine Ausleihen mehr:\n\nSchmidt, Ben, 5a\n"), out);
		assertTrue(out.contains("\nWeber, Clara, 6b\n"), out);
		assertFalse(out.contains("M\u00fcller"), out);
		assertFalse(new DoLeser().loadByExternalId("102"));
		assertEquals("1", TestDatabase.rows("select count(*) from LeserAbg where LeserNi = ?", ben));
		assertEquals("0", TestDatabase.rows("select count(*) from Vormerkung where LeserNi = ?", ben));
		assertEquals(LocalDate.now().minusDays(1), CirculationTest.due("M1"));
		assertEquals("6b_ehemalige", new DoAuslGru().getAuslGruBz(ReaderImportTest.reader("103")));
		assertEquals("5a", new DoAuslGru().getAuslGruBz(ReaderImportTest.reader("101")));
	}
}
