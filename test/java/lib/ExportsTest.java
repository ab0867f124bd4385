/*
 * Runs each export, overdue list and the statistics through `MainInfoTest.run` on data that
 * `data()` creates once. The fixture holds two readers, overdue copies X001 and X002, copy X003
 * due later, the withdrawn copy X009 and the title loan Atlas. The `export` helper writes into a
 * temporary directory and returns the file's UTF-8 lines. Every test asserts counts that follow
 * from that fixture.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.common.Global;
import lib.data.DoAuslK;
import lib.data.DoKata;
import lib.data.DoMedien;

/**
 * J25-J31: the exports, overdue lists and the statistics, each run by its Main command on two
 * readers with two overdue copies, one copy due later, an overdue title loan and a withdrawn copy.
 */
class ExportsTest
{
	@TempDir
	static Path dir;
	/**
	 * The loan date that `data()` gives the Atlas loan, in the format the overdue CSV prints.
	 */
	static final String TITLE_LOAN_DATE = new SimpleDateFormat("dd.MM.yyyy").format(daysAgo(20));

	static java.sql.Date daysAgo(int days)
	{
		// Multiplies in long so large day counts do not overflow int. For example, 20 days is
		// 1,728,000,000 ms. A negative count gives a date in the future.
		return new java.sql.Date(System.currentTimeMillis() - days * 86400000L);
	}

	@BeforeAll
	static void data()
	{
		TestDatabase.open();
		int meier = TestDatabase.newReader("E001", "Meier", "Anna");
		int schulz = TestDatabase.newReader("E002", "Schulz", "Ben");
		TestDatabase.newOverdueCopy(meier, "Fontane, Theodor", "Effi Briest", "X001", 10);
		TestDatabase.newOverdueCopy(schulz, "Kafka, Franz", "Der Process", "X002", 3);
		// A negative count of days is used for the copy due later, which no overdue list may show.
		TestDatabase.newOverdueCopy(schulz, "Storm, Theodor", "Der Schimmelreiter", "X003", -14);
		DoMedien withdrawn = new DoMedien();
		// Reader 0 is passed for this copy, which is deleted at once so that only the withdrawn
		// export lists it.
		withdrawn.load(TestDatabase.newOverdueCopy(0, "Raabe, Wilhelm", "Stopfkuchen", "X009", 0));
		withdrawn.delete();
		// a title lent as such (AuslK), lent 20 days ago and due 5 days ago
		DoKata atlas = new DoKata();
		atlas.newRowWithNextIdentifierAllocation();
		atlas.setText("Titel", "Atlas");
		atlas.save();
		DoAuslK doAuslK = new DoAuslK();
		// Books the title itself for Ben, due 5 days ago, then sets the loan date back to 20 days
		// ago.
		doAuslK.book(atlas.getIdentifyValueInt(), schulz, daysAgo(5));
		doAuslK.load(schulz, atlas.getIdentifyValueInt());
		doAuslK.setDate("AuslDatum", daysAgo(20));
		doAuslK.save();
	}

	static List<String> export(String command, String... more) throws Exception
	{
		String file = dir.resolve(command).toString();
		// Builds the arguments as command, output file (named after the command), then any extra
		// arguments.
		String[] args = new String[more.length + 2];
		args[0] = command;
		args[1] = file;
		System.arraycopy(more, 0, args, 2, more.length);
		assertTrue(MainInfoTest.run(args).contains("written: " + file));
		return Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
	}

	@Test
	void catalogueOneLineACopyUnderItsHeadings() throws Exception
	{
		List<String> lines = export("export-catalogue");
		// The withdrawn X009 is not among the copies. The two titles without a copy are
		// Stopfkuchen and Atlas.
		assertEquals(1 + 5, lines.size(), String.join("\n", lines)); // 3 copies, 2 titles without
		List<String> header = Arrays.asList(lines.get(0).split(";"));
		String effi = lines.stream().filter(line -> line.contains("Effi Briest")).findFirst().get();
		String[] fields = effi.split(";");
		assertEquals(header.size(), fields.length);
		assertEquals("\"X001\"", fields[header.indexOf("\"Medien-Etikett\"")]);
		assertEquals("\"Fontane, Theodor\"", fields[header.indexOf("\"Autor\"")]);
	}

	@Test
	void withdrawnCopyExported() throws Exception
	{
		List<String> lines = export("export-withdrawn");
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).contains(";X009") && lines.get(1).contains("Stopfkuchen"), lines.get(1));
		// The limit -1 keeps trailing empty fields, so header and row can be compared field by
		// field.
		assertEquals(lines.get(0).split(";", -1).length, lines.get(1).split(";", -1).length);
	}

	@Test
	void mabTaggedRecordOfEachTitle() throws Exception
	{
		List<String> lines = export("export-mab");
		// Each title opens a record with "### ", including the two titles without copies.
		assertEquals(5, lines.stream().filter(line -> line.startsWith("### ")).count());
		int effi = lines.indexOf("331 Effi Briest");
		assertEquals("100 Fontane, Theodor", lines.get(effi - 1));
		assertTrue(lines.contains("331 Atlas"));
		// No title in the fixture has an ISBN, so no empty ISBN field may be written.
		assertFalse(lines.stream().anyMatch(line -> line.trim().equals("540aISBN")));
	}

	@Test
	void overdueCsvOneLineALoanDueBeforeTheMargin() throws Exception
	{
		List<String> lines = export("overdue-csv");
		// Three loans are overdue: X001 by 10 days, X002 by 3 days and Atlas by 5 days. X003 is
		// due later.
		assertEquals(1 + 3, lines.size(), String.join("\n", lines));
		List<String> header = Arrays.asList(lines.get(0).split(";"));
		String atlas = lines.stream().filter(line -> line.contains("Atlas")).findFirst().get();
		assertEquals(TITLE_LOAN_DATE, atlas.split(";")[header.indexOf("AuslDatum")]);
		assertTrue(lines.stream().anyMatch(line -> line.contains("X001") && line.contains("Meier")));
		// With the extra argument 20, X003 (due in 14 days) counts as well, which gives four rows.
		assertEquals(1 + 4, export("overdue-csv", "20").size());
	}

	@Test
	void overdueWordFileOpensWithReadersAndTitles() throws Exception
	{
		File file = dir.resolve("overdue.docx").toFile();
		assertTrue(MainInfoTest.run("overdue-docx", file.getPath()).contains("written: "));
		WordprocessingMLPackage word = WordprocessingMLPackage.load(file);
		String xml = XmlUtils.marshaltoString(word.getMainDocumentPart().getJaxbElement());
		for (String text : new String[] { "Anna Meier", "Effi Briest", "X001", "Ben Schulz", "Der Process", "Atlas" }) {
			assertTrue(xml.contains(text), text);
		}
		assertFalse(xml.contains("Schimmelreiter"));
	}

	@Test
	void overdueHtmlListsOverdueCopies() throws Exception
	{
		MainInfoTest.run("overdue-html");
		// The HTML list is written to a fixed file in the user data directory rather than to a
		// given path.
		String html = Files.readString(new File(Global.getPerpustakaanUserDataDir(), "slowmedia.html").toPath());
		assertTrue(html.contains(">X001<") && html.contains(">X002<") && html.contains("Der Process"), html);
		assertFalse(html.contains("X003"));
	}

	@Test
	void statisticsCountsTheDay() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Captures standard output, because the statistics are printed rather than written to a
		// file. The `finally` block restores it even if the run throws.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			MainInfoTest.run("statistics");
		} finally {
			System.setOut(stdout);
		}
		Calendar today = Calendar.getInstance();
		// Calendar months start at 0, hence the +1. The date parts are joined without zero padding
		// to match the statistics output.
		String day = today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH);
		// by age and sex, by zip code: 2 readers, both new, none gone, 3 loans, 2 visits
		String out = bytes.toString("UTF-8");
		assertTrue(out.contains(day + "/-1/: 2 / 2 / 0 / 3 / 2"), out);
		assertTrue(out.contains(day + "/: 2 / 2 / 0 / 3 / 2"), out);
	}
}
