/*
 * Checks the two course imports and the SEPA import, each run through `CirculationTest.run`,
 * against two readers that `open` imports once for the whole class. Both tests in the first group
 * use those readers: Anna is 101 with card 4711, and Ben is 102 with card A102 in course D1 of
 * year 05. Course rows are looked up by an `Identifier` of course name and year, and
 * `DoLeserKurse.isLinked` answers whether a reader is in a course. A failed import must leave
 * existing links untouched. The SEPA import matches Ben by his card number A102 and Anna by her
 * card number 4711.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.CSVImport;
import lib.common.Kurs42Import;
import lib.common.KursImportAllgemeinBeiID;
import lib.data.DoKurse;
import lib.data.DoLeser;
import lib.data.DoLeserKurse;
import lib.wui.GlobalInWui;

/**
 * J10: course files and course assignments (`Main import-courses kurs42|byid ...`); J11: SEPA
 * mandates and bank accounts of readers (`Main import-sepa DIR`).
 */
class CourseAndSepaImportTest
{
	@BeforeAll
	static void open() throws Exception
	{
		TestDatabase.open();
		// Both readers start in course D1 of year 05. Their card numbers are what the SEPA files
		// refer to later.
		CirculationTest.run("", 0, "import-readers", "schulkartei", TestDatabase.textFile("readers.csv", "UTF-8",
				"ESTAT_ID|Nachname|Vorname|Geburtsdatum|Jahrgang|Kurs|Ausweis-Nr", "101|M\u00fcller|Anna|01.02.2010|05|D1|4711",
				"102|Schmidt|Ben|03.04.2010|05|D1|A102"));
	}

	@Test
	void coursesAndAssignmentsOfBothFormats() throws Exception
	{
		Identifier anna = ReaderImportTest.reader("101").getIdentifier();
		Identifier ben = ReaderImportTest.reader("102").getIdentifier();
		DoLeserKurse doLeserKurse = new DoLeserKurse();
		DoKurse doKurse = new DoKurse();
		// The kurs42 format takes the year 06 as an argument, then a course file and an assignment
		// file. The assignment file finds readers by name and birth date and puts Anna into both
		// E6 and M6.
		String out = CirculationTest.run("", 0, "import-courses", "kurs42", "06",
				TestDatabase.textFile("k42.csv", "UTF-8", "Name;Fach", "E6;Englisch"), TestDatabase.textFile("k42z.csv", "UTF-8",
						"Name;Vorname;GebDat;Kursbezeichnung", "M\u00fcller;Anna;01.02.2010;E6", "M\u00fcller;Anna;01.02.2010;M6"));
		assertEquals("courses imported\n", out);
		assertTrue(doKurse.load(new Identifier("E6", "06")));
		assertEquals("Englisch", doKurse.getText("Fach").trim());
		assertTrue(doKurse.load(new Identifier("M6", "06")));
		// Anna's year moves to the one given to the kurs42 import.
		assertEquals("06", ReaderImportTest.reader("101").getText("Jahrgang"));
		assertTrue(doLeserKurse.isLinked(anna, new Identifier("E6", "06")));
		assertTrue(doLeserKurse.isLinked(anna, new Identifier("M6", "06")));
		// Anna is named in the assignment file, so her old D1 link is replaced. Ben is not named,
		// so his link stays.
		assertFalse(doLeserKurse.isLinked(anna, new Identifier("D1", "05")));
		assertTrue(doLeserKurse.isLinked(ben, new Identifier("D1", "05")));

		// The byid format takes the year from each course row. The assignment file finds readers
		// by ESTAT_ID, and the unknown id 999 does not make the run fail.
		CirculationTest.run("", 0, "import-courses", "byid",
				TestDatabase.textFile("k.csv", "UTF-8", "Kuerzel;Bezeichnung;Jahrgang;Fach", "BIO;Biologie;05;Bio"),
				TestDatabase.textFile("kz.csv", "UTF-8", "SchuelerID;Kuerzel", "102;BIO", "999;BIO"));
		assertTrue(doKurse.load(new Identifier("BIO", "05")));
		assertEquals("Biologie", doKurse.getText("KursBez").trim());
		assertTrue(doLeserKurse.isLinked(ben, new Identifier("BIO", "05")));
		// Anna is not in the byid assignment file, yet the test expects her E6 link to be gone
		// afterwards.
		assertFalse(doLeserKurse.isLinked(anna, new Identifier("E6", "06")));
		// The course file lacks Jahrgang, so this run is expected to fail and name the required
		// columns.
		assertTrue(CirculationTest.run("", 1, "import-courses", "byid", TestDatabase.textFile("bad.csv", "UTF-8", "Kuerzel;Fach"),
				TestDatabase.textFile("kz.csv", "UTF-8", "SchuelerID;Kuerzel")).contains("Kuerzel, Jahrgang"));
	}

	@Test
	void anAssignmentFileWithoutItsKeyColumnsKeepsTheLinks() throws Exception
	{
		Identifier ben = ReaderImportTest.reader("102").getIdentifier();
		DoLeserKurse doLeserKurse = new DoLeserKurse();
		// Makes sure Ben is linked to D1, whichever test ran first, so that the checks below prove
		// the link survived.
		if (!doLeserKurse.isLinked(ben, new Identifier("D1", "05"))) {
			doLeserKurse.link(ben, new Identifier("D1", "05"));
		}
		KursImportAllgemeinBeiID byId = new KursImportAllgemeinBeiID(GlobalInWui.getInstance());
		// The assignment file has no SchuelerID column, so the import throws before it touches any
		// link.
		assertThrows(CSVImport.NoDataFoundException.class,
				() -> byId.importKurszuordnung(new BufferedReader(new StringReader("Kuerzel;Name\nBIO;Schmidt\n"))));
		assertTrue(doLeserKurse.isLinked(ben, new Identifier("D1", "05")));
		Kurs42Import kurs42 = new Kurs42Import(GlobalInWui.getInstance());
		kurs42.setJahrgang("07");
		// The kurs42 assignment file lacks the birth date and course columns, and it must throw
		// just as the byid one does.
		assertThrows(CSVImport.NoDataFoundException.class,
				() -> kurs42.importKurszuordnung(new BufferedReader(new StringReader("Name;Vorname\nSchmidt;Ben\n"))));
		assertTrue(doLeserKurse.isLinked(ben, new Identifier("D1", "05")));
	}

	@Test
	void sepaMandatesAndAccountsOfReaders() throws Exception
	{
		// Writes the mandate file in Cp1252 with comma separators and hands its directory to the
		// import. The X999 row matches no reader.
		String dir = new File(TestDatabase.textFile("sepa/Signaturdatum-Mandatsanhang.csv", "Cp1252", "Nummer,Datum,Lfd",
				"A102,15.08.2024,1", "X999,01.01.2024,1")).getParent();
		// Here the separator is a semicolon, and the account's Schuelernummer is "4711,0". The
		// test expects it to match Anna's card number 4711.
		TestDatabase.textFile("sepa/Girokonten.csv", "Cp1252", "Nr;IBAN;BIC;Bank;Ort;Inhaber;Schuelernummer",
				"1;DE02120300000000202051;BYLADEM1001;Bank;Ort;Eva M\u00fcller;4711,0");
		CirculationTest.run("", 0, "import-sepa", dir);
		DoLeser ben = ReaderImportTest.reader("102");
		assertEquals("2024-08-15", ben.getDate("DtMandat").toString());
		// The mandate id joins Nummer and Lfd with a hyphen, so A102 and 1 give A102-1.
		assertEquals("A102-1", ben.getText("SEPAID").trim());
		DoLeser anna = ReaderImportTest.reader("101");
		// The account holder and bank data go into the reader's Last* and KontoInhab fields.
		assertEquals("DE02120300000000202051", anna.getText("LastIBAN").trim());
		assertEquals("BYLADEM1001", anna.getText("LastBIC").trim());
		assertEquals("Eva M\u00fcller", anna.getText("KontoInhab").trim());
	}
}
