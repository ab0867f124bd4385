/*
 * Checks how `SchulKarteiImport` finds its columns from a header line, guesses the field delimiter
 * and rejects files that lack required columns. A final import run then shows that a file without
 * a BOM keeps its non-ASCII name. Each test makes its own importer on the shared test database and
 * frees it afterwards.
 */
package lib.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import lib.TestDatabase;
import lib.data.DoLeser;
import lib.wui.GlobalInWui;

/** The header matching and delimiter guessing the reader and course imports rest on. */
class LeserImportColumnsTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	@Test
	void headerNamesFindTheirColumns() throws Exception
	{
		SchulKarteiImport schulKartei = new SchulKarteiImport(GlobalInWui.getInstance());
		// the first 50 columns are read across a gap; a guarded alias (Klassenname) gives way to
		// Klasse, a later unguarded one (Nachname after Name) wins
		LeserImport.ColumnPointer cp = schulKartei.getColumnPointer(new DataTextObjectWithDelimiter(new BufferedReader(
				new StringReader("ESTAT_ID|Name||Nachname|Klasse|Klassenname|Kurs|Schule|Rufname|unbekannt")), '|'));
		// Column numbers are 1-based in this header: `ESTAT_ID` is 1, `Name` 2, the empty column
		// 3, `Nachname` 4 (it replaces `Name`), `Klasse` 5, `Klassenname` 6 (ignored), `Kurs` 7,
		// `Schule` 8 and `Rufname` 9.
		assertEquals(1, cp.colId);
		assertEquals(4, cp.colNachname);
		assertEquals(5, cp.colKlasse);
		assertArrayEquals(new int[] { 7 }, cp.columnsKurse);
		assertEquals(8, cp.colInstitution);
		assertEquals(9, cp.colVorname);
		schulKartei.free();
	}

	@Test
	void delimiterIsThePreferredOneOutsideQuotes()
	{
		SchulKarteiImport schulKartei = new SchulKarteiImport(GlobalInWui.getInstance());
		// Both ';' and '|' occur, and the result is '|'.
		assertEquals('|', schulKartei.guessDelimiter("Nachname;Vorname|Klasse"));
		// The '|' inside the quoted field is not counted, so ',' is chosen.
		assertEquals(',', schulKartei.guessDelimiter("\"Name|Vorname\",Klasse"));
		// A line without any delimiter still yields '|'.
		assertEquals('|', schulKartei.guessDelimiter("Nachname"));
		// The message lists the required columns `ESTAT_ID`, `Nachname` and `Vorname`, even though
		// this header has `ESTAT_ID` and `Vorname`.
		assertEquals("Die Datei enth\u00e4lt nicht die erforderlichen Spalten: ESTAT_ID, Nachname, Vorname.",
				schulKartei.checkSchuelerFile(new BufferedReader(new StringReader("ESTAT_ID|Name|Vorname\n1|A|B"))));
		// A leading BOM, quotes around a name and lower case still match, so the check returns
		// null.
		assertNull(schulKartei.checkSchuelerFile(new BufferedReader(new StringReader("\uFEFF\"estat_id\"|Nachname|Vorname"))));
		schulKartei.free();
	}

	@Test
	void importWithoutFileCheckReadsTheDefaultCharset() throws Exception
	{
		SchulKarteiImport schulKartei = new SchulKarteiImport(GlobalInWui.getInstance());
		// Written in Cp1252 and imported without the file check; the ä read back on the next lines
		// shows the file was decoded in that charset.
		schulKartei.importSchueler(TestDatabase.textFile("s.csv", "Cp1252", "ESTAT_ID|Nachname|Vorname", "901|J\u00e4ger|Jan"));
		DoLeser doLeser = new DoLeser();
		assertTrue(doLeser.loadByExternalId("901"));
		assertEquals("J\u00e4ger", doLeser.getText("Nachname"));
		doLeser.free();
		schulKartei.free();
	}
}
