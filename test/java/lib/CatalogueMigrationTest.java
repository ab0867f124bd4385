/*
 * Runs the LITERAT, SK-Buch and mobile scanner imports through MainInfoTest.run against the shared
 * test database and checks the rows they produce. Each test selects its rows by a label or reader
 * prefix of its own (L-, LT-, S0, B0, SB-, SC-), so rows left by other tests do not change the
 * results. The scanner test also reads the HTML report written under the user data directory.
 */
package lib;

import static lib.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.common.Global;

/** J18 LITERAT import, J20 SK-Buch migration (the start's command), J23 mobile scanner loans and report. */
class CatalogueMigrationTest
{
	/**
	 * File names are appended to this folder directly, so it must end in a separator.
	 */
	static final String DIR = CatalogueImportTest.DIR;

	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	@Test
	void literatFileBecomesTitlesWithCopies() throws Exception
	{
		MainInfoTest.run("import-literat", DIR + "literat.csv");
		// Each of the two LITERAT rows becomes one title with one copy, labelled L-0001 and L-0002
		// in row order.
		assertEquals("Kranich, Karl|Die V\u00f6gel|3161484100|NAT|2011|Vogelverlag|Kiel|L-0001\n"
				+ "Lerche, Lena|Die Insekten|3765727811|BIO|2004|Kleinverlag|Ulm|L-0002",
				rows("select Autor, Titel, ISBN, SystemId, ErschJahr, Verlag, Verlagsort, MedienEtik from Katalog k join Medien m"
						+ " on m.KatalogNi = k.KatalogNi where MedienEtik like ? order by MedienEtik", "L-%"));
	}

	@Test
	void literatRowsOfOneTitleBecomeOneEntryWithTwoCopies() throws Exception
	{
		// The header gives each column's name with type and width, as AUTOR,C,60; both rows share
		// author, title and ISBN and differ only in Inventarnr.
		MainInfoTest.run("import-literat", TestDatabase.textFile("gaerten.csv", "UTF-8", "Inventarnr;AUTOR,C,60;TITEL,C,60;ISBN,C,13",
				"LT-101;Garten, Gerd;Die G\u00e4rten;3499226626", "LT-103;Garten, Gerd;Die G\u00e4rten;3499226626"));
		// 1|2 means one distinct title holding two copies.
		assertEquals("1|2", rows("select count(distinct k.KatalogNi), count(*) from Katalog k join Medien m"
				+ " on m.KatalogNi = k.KatalogNi where MedienEtik like ?", "LT-%"));
	}

	@Test
	void skBuchMigrationBringsReadersTitlesCopiesAndOpenLoans() throws Exception
	{
		// The file yields two titles, Mathematik 5 with two copies and Deutsch 6 with one.
		assertTrue(MainInfoTest.run("import-skbuch", DIR + "SCHUELER.csv", DIR + "BUECHER.csv").contains("new titles: 2"));
		assertEquals("S000001|Adler|5a\nS000002|Biber|5a\nS000003|Dachs|6b", rows("select AusweisId, Nachname, AuslGruBz from Leser l"
				+ " join AuslGrupp g on g.AuslGruNi = l.AuslGruNi where AusweisId like ? order by AusweisId", "S0%"));
		assertEquals("B000001|Mathematik 5|19.90|1\nB000002|Mathematik 5|19.90|2\nB000003|Deutsch 6|21.50|1",
				rows("select MedienEtik, Titel, Preis, Zustand from Medien m join Katalog k on m.KatalogNi = k.KatalogNi"
						+ " where MedienEtik like ? order by MedienEtik", "B0%"));
		// the loan of the highest pupil column, with its date column
		assertEquals("B000001|S000001|2024-09-01\nB000003|S000003|2024-09-02", rows("select MedienEtik, AusweisId, AuslDatum from Ausleihe a"
				+ " join Medien m on m.MedienNi = a.MedienNi join Leser l on l.LeserNi = a.LeserNi where MedienEtik like ? order by 1", "B0%"));
	}

	@Test
	void skBuchLoanOfARowWithoutCopyIsNotBooked() throws Exception
	{
		TestDatabase.newReader("SQ00001", "Quast", "Quirin");
		// The pupil file argument is empty and the reader is created beforehand; the first row has
		// a copy but is not lent (FALSCH), and the lent second row has no BBARCODE.
		MainInfoTest.run("import-skbuch", "", TestDatabase.textFile("BUECHER2.csv", "Cp1252", "BBARCODE;ISBN;TITEL;VERLAG;PREIS_EURO;ZUSTAND;ENTLIEHEN;SCHUELER1;RAUS1",
				"SB-1;;Physik 7;Schulverlag;9,90;1;FALSCH;;", ";;Physik 7;Schulverlag;9,90;1;WAHR;SQ00001 Quast;01.09.2024"));
		assertEquals("0", rows("select count(*) from Ausleihe a join Medien m on m.MedienNi = a.MedienNi where MedienEtik like ?", "SB-%"));
	}

	@Test
	void scannerLoansAreBookedAndTheFailuresReported() throws Exception
	{
		TestDatabase.newReader("SC-1", "Scanner", "Sina");
		TestDatabase.newTitleWithCopies("Der Scanner", "SC-B1", "SC-B2");
		// One loan, reader SC-1 with copy SC-B1, is booked and two fail; the test does not lend
		// SC-B2.
		assertTrue(MainInfoTest.run("import-scanner", DIR + "scanner.txt").contains("loans booked: 1, failed: 2"));
		assertEquals("SC-1", rows("select AusweisId from Ausleihe a join Medien m on m.MedienNi = a.MedienNi"
				+ " join Leser l on l.LeserNi = a.LeserNi where MedienEtik = ?", "SC-B1"));
		String report = Files.readString(Path.of(Global.getPerpustakaanUserDataDir(), "Ausleihen", "Scanner-Import-Report.html"));
		assertTrue(report.contains("<td>Eingelesen:</td><td>1</td>"), report);
		// (?s) lets .* cross line breaks; the pattern wants a failed row for SC-B2 with an empty
		// reader cell, followed later by a row pairing SC-1 with the unknown NOPE-1.
		assertTrue(report.matches("(?s).*<td[^>]*></td><td[^>]*>SC-B2</td>.*<td[^>]*>SC-1</td><td[^>]*>NOPE-1</td>.*"), report);
	}
}
