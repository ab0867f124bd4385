/*
 * Checks catalogue import into Katalog and Medien in three ways. The import-catalogue command, run
 * through MainInfoTest.run, covers each file format; CatalogDataImport, called directly, covers
 * the import limit and malformed input; SelfImportingCatalogData and SRUUtil.parseMARC21 cover
 * field mapping. All tests share one database opened once, so titles imported by one test stay
 * visible to the others. The helpers read rows back as '|'-joined strings, and a column without a
 * value shows as an empty piece between bars.
 */
package lib;

import static lib.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.lorvatra.io.MustFile;

import lib.common.CatalogData;
import lib.common.CatalogDataImport;
import lib.common.SRUUtil;
import lib.common.SelfImportingCatalogData;
import lib.common.XMLMARC21CatalogDataSource.Record;
import lib.common.XMLMARC21CatalogDataSource.Record.DataField;
import lib.common.XMLMARC21CatalogDataSource.Record.DataField.SubField;

/** J15: catalogue files (MAB2 ekz, MAB BOND, BOND-2, MARC21-XML) into Katalog and Medien. */
class CatalogueImportTest
{
	static final String DIR = "test/resources/catalogue/";

	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	/** The title of the ISBN: author, title, volume, sign, year, year remark, media type, added entries, publisher. */
	static String title(String isbn) throws Exception
	{
		// Ten columns give nine bars in every result; a title without a year reads back as 0, as
		// the expected strings show.
		return rows("select Autor, Titel, Bandangabe, SystemId, SignFort, ErschJahr, ErschBem, MedArtKb, NebenEintr, Verlag"
				+ " from Katalog where ISBN = ?", isbn);
	}

	/** The ISBN of the title holding the copy, and the copy's accession number. */
	static String copy(String barcode) throws Exception
	{
		// The join ties each copy to its title, so the returned ISBN proves which title the copy
		// was attached to.
		return rows("select ISBN, ZugangsNr from Medien m join Katalog k on m.KatalogNi = k.KatalogNi where MedienEtik = ?", barcode);
	}

	@Test
	void importCommandReadsEachFormatIntoKatalogAndMedien() throws Exception
	{
		// The number after "format:" is the detected format: 1 for MAB2 ekz, 3 for MAB BOND, 6 for
		// BOND-2 and 5 for MARC21-XML.
		assertTrue(MainInfoTest.run("import-catalogue", DIR + "titles.mab").contains("format: 1"));
		assertTrue(MainInfoTest.run("import-catalogue", DIR + "bond.mab").contains("format: 3"));
		assertTrue(MainInfoTest.run("import-catalogue", DIR + "bond2.txt").contains("format: 6"));
		assertTrue(MainInfoTest.run("import-catalogue", DIR + "titles.xml").contains("format: 5"));

		// "ROM 750" lands in SystemId, "Mei" in SignFort and "Buc" in MedArtKb.
		assertEquals("Meier, Anna|Der Wald||ROM 750|Mei|2019||Buc||Waldverlag", title("978-3-16-148410-0"));
		assertEquals("Schulz, Bernd|Das Meer||||2004||CD||", title("3-7657-2781-1"));
		assertEquals("978-3-16-148410-0|Z-2020-1", copy("M-0001"));
		// This copy has no accession number, so the string ends in a bare bar.
		assertEquals("3-7657-2781-1|", copy("M-0002"));
		// BOND: the superordinate "h" record gives the title, the volume goes to Bandangabe
		assertEquals("Huber, Carl|Weltgeschichte|Bd. 2: Mittelalter|||0||Buc||Geschichtsverlag", title("978-3-598-21501-8"));
		assertEquals("978-3-598-21500-1|", copy("B-0001"));
		// BOND-2: fixed columns, exemplars after *********E
		assertEquals("Weber, Dora|Der Fluss||NAT||1998|ca.|Vi|Roth, Emil|Flussverlag", title("978-3-16-148411-7"));
		assertEquals("978-3-16-148411-7|", copy("F-0002"));
		assertEquals("978-3-16-148412-4|", copy("S-0001"));
		// MARC21-XML, the copy from field 876
		assertEquals("Berg, Greta|Die Berge||||2015||Buc||Bergverlag", title("978-3-16-148413-1"));
		assertEquals("978-3-16-148413-1|Z-77", copy("X-0001"));
		// The umlaut must survive the XML read unchanged, and the missing year and publisher come
		// back as 0 and empty.
		assertEquals("Tal, Hans|Die T\u00e4ler||||0||Buc||", title("978-3-16-148414-8"));

		// again, in the mode "complete": the titles are found by ISBN, nothing is added
		int count = lib.common.Global.getInstance().getCatalogCount();
		// The third argument "1" selects the "complete" mode. The count is taken just before the
		// run, so titles added by other tests do not affect the check.
		assertTrue(MainInfoTest.run("import-catalogue", DIR + "titles.mab", "1").contains("imported: 0"));
		assertEquals(count, lib.common.Global.getInstance().getCatalogCount());
	}

	@Test
	void theLimitCountsEachNewTitleOnce() throws Exception
	{
		int before = lib.common.Global.getInstance().getCatalogCount();
		CatalogDataImport catalogDataImport = new CatalogDataImport();
		catalogDataImport.setMode(CatalogDataImport.MODE_COMPLETE_EXISTENT, true, true);
		// three.mab holds three titles; with limit 2, both the import amount and the catalogue
		// growth must be exactly 2, which shows each new title is counted once.
		catalogDataImport.setMaxImport(2);
		catalogDataImport.importData(new MustFile(DIR + "three.mab"));
		assertEquals(2, catalogDataImport.getImportAmount());
		assertEquals(before + 2, lib.common.Global.getInstance().getCatalogCount());
		assertEquals("Kern, Ole|Die Birne||||0||Buc||", title("978-3-16-148421-3"));

		// BOND-2 keeps the limit too: of its two titles only the first is read
		catalogDataImport = new CatalogDataImport();
		catalogDataImport.setMaxImport(1);
		catalogDataImport.importData(new MustFile(DIR + "bond2.txt"));
		assertEquals(1, catalogDataImport.getImportAmount());
	}

	@Test
	void aBareLinkLineAndTwoBlankLinesImportTheTitleOnce() throws Exception
	{
		// The record has a "010" line with no value and ends with two blank lines; neither may
		// make the importer write the title a second time.
		new CatalogDataImport().importData(new MustFile(TestDatabase.textFile("twice.mab", "UTF-8",
				"### 00000nM2.01200024             y1", "001 TW-1", "010", "331 Zweimal", "", "")));
		assertEquals("1", rows("select count(*) from Katalog where Titel = ?", "Zweimal"));
	}

	@Test
	void bond2CopiesOfAnEmptyTitleAreSkipped() throws Exception
	{
		// The first M block has a number but no title, so its copy L-0001 after *********E must be
		// dropped; the second block has the title "Voll".
		new CatalogDataImport().importData(new MustFile(TestDatabase.textFile("empty.txt", "UTF-8",
				"*********M", "*I MEDNR 7", "*********E", "*I BARCO L-0001", "*********M", "*I MEDNR 8", "*I HST   Voll")));
		// An empty string means no row matched the barcode.
		assertEquals("", rows("select MedienEtik from Medien where MedienEtik = ?", "L-0001"));
	}

	@Test
	void formatIsDetectedByTheFirstLinesOrTheXmlName() throws Exception
	{
		// the four imported formats are detected in importCommandReadsEachFormatIntoKatalogAndMedien
		String[][] cases = {
				{"00714npam  2200241 c 4500\n", "a.mrc", "" + CatalogDataImport.FORMAT_MARC_EKZ},
				{"Titel;Autor\n", "a.csv", "" + CatalogDataImport.FORMAT_UNKNOWN}};
		for (String[] c : cases) {
			// detectType gets both the first lines and the file name. A MARC leader line in a
			// ".mrc" file gives FORMAT_MARC_EKZ, and a CSV header gives FORMAT_UNKNOWN; the
			// assertion message names the input line.
			int format = new CatalogDataImport().detectType(new BufferedReader(new StringReader(c[0])), c[1]);
			assertEquals(c[2], "" + format, c[0]);
		}
	}

	@Test
	void mabFieldsMapOntoTheCatalogueData()
	{
		CatalogData data = new SelfImportingCatalogData(String.join("\n",
				"### 00000nM2.01200024      u", "001 ID-1", "100 Meier, Anna", "104 Roth, Emil", "200 Stadtbibliothek",
				"331 Der Wald", "335 Ein Sachbuch", "425 c1999", "433 1 DVD", "451 Was ist was", "455 12",
				"540 ISBN 3-7657-2781-1 Gewebe", "700g ROM 750 Mei", "710 Wald", "710 Baum", ""));
		assertEquals("ID-1|Meier, Anna|Roth, Emil|Stadtbibliothek|Der Wald|Ein Sachbuch|1999|DVD|Was ist was ; 12|3-7657-2781-1|ROM 750|Mei|Wald ; Baum",
				String.join("|", data.id, data.autor, data.nebenEintr, data.koerpers, data.titel, data.untTitel, "" + data.erschJahr,
						data.medArtKb, data.reihe, data.ISBN, data.systemId, data.signFort, data.schlagwort));
	}

	@Test
	void aShorterCatchwordInsideALongerOneIsKept()
	{
		CatalogData data = new SelfImportingCatalogData(String.join("\n", "### 00000nM2.01200024      u", "001 ID-2",
				"902   |Baumschule", "902   |Baum", "902   |Baum", ""));
		// "Baum" is kept as its own catchword although "Baumschule" contains it, while the
		// duplicate "Baum" line adds nothing.
		assertEquals("Baumschule ; Baum", data.schlagwort);
	}

	@Test
	void marcPriceAndClassNumberAreReadWhole()
	{
		DataField price = new DataField("020");
		price.subFields.add(new SubField("c", "EUR 20 (DE)"));
		DataField ddc = new DataField("082");
		ddc.subFields.add(new SubField("a", "830"));
		ddc.subFields.add(new SubField("2", "23"));
		DataField subject = new DataField("650");
		subject.subFields.add(new SubField("a", "Baumschule"));
		subject.subFields.add(new SubField("a", "Baum"));
		Record record = new Record();
		record.dataFields.add(price);
		record.dataFields.add(ddc);
		record.dataFields.add(subject);
		CatalogData data = SRUUtil.parseMARC21(record);
		// "EUR 20 (DE)" yields 20.0 without the currency and country text, and subfield 2 of field
		// 082 does not join the class number "830".
		assertEquals(20.0, data.preis);
		assertEquals("830", data.systemId);
		// The two 650 subfields a join with " ; ", the same separator the MAB catchwords use.
		assertEquals("Baumschule ; Baum", data.schlagwort);
	}
}
