/*
 * Drives lending, returning, prolonging, reserving and special days through Main inside this JVM
 * and checks the loan rows behind them. run feeds prepared answers to Main's questions, asserts
 * the return code with the output as message and returns that output. due and setDue read and
 * write a copy's return date through DoMedien and DoAusl. The database keeps rows across tests, so
 * each test uses readers and barcodes of its own, and the settings one test changes are set back
 * in finally. run is also used by CatalogueMainsTest.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Statement;
import java.time.LocalDate;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import lib.common.Global;
import lib.common.R;
import lib.common.TableCreator;
import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslHist;
import lib.data.DoClosed;
import lib.data.DoMedien;
import lib.data.DoNichtVf;
import lib.data.DoSpecialDay;
import lib.data.DoSperrung;
import lib.data.DoVormerkung;
import lib.wui.Main;

/** J1-J4, J6, J47: lend, return, prolong, reserve and closing days through the Main commands. */
class CirculationTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	/**
	 * input holds the answers to Main's questions, one per line, such as y or n; the output is
	 * also the failure message when the return code is wrong.
	 */
	static String run(String input, int rc, String... args) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int actual = new Main(new PrintStream(bytes, true, "UTF-8"), new BufferedReader(new StringReader(input))).run(args);
		assertEquals(rc, actual, bytes.toString("UTF-8"));
		return bytes.toString("UTF-8");
	}

	/** The due date of the copy's loan, or null when it is not on loan. */
	static LocalDate due(String barcode)
	{
		DoMedien doMedien = new DoMedien();
		DoAusl doAusl = new DoAusl();
		// Null when the barcode is unknown or the copy has no loan row; both data objects are
		// freed before the date is returned.
		LocalDate due = doMedien.loadByBarcode(barcode) && doAusl.load(doMedien.getIdentifyValueInt())
				? doAusl.getDate("Rueckgabe").toLocalDate() : null;
		doAusl.free();
		doMedien.free();
		return due;
	}

	/**
	 * Expects the copy to exist and be on loan; the loaded loan's Rueckgabe is overwritten and
	 * saved.
	 */
	static void setDue(String barcode, LocalDate date)
	{
		DoMedien doMedien = new DoMedien();
		doMedien.loadByBarcode(barcode);
		DoAusl doAusl = new DoAusl();
		doAusl.load(doMedien.getIdentifyValueInt());
		doAusl.setDate("Rueckgabe", java.sql.Date.valueOf(date));
		doAusl.save();
		doAusl.free();
		doMedien.free();
	}

	@Test
	void lendTakesTheGroupsPeriodAndAsksOverTheGroupsMaximum() throws Exception
	{
		// As the asserts below show, with this group a loan lasts 10 days and a second loan goes
		// over the maximum.
		int group = TestDatabase.newReaderGroup("Klasse 5a", 1, 10);
		TestDatabase.setReaderInt(TestDatabase.newReader("C-R1", "Lang", "Lea"), "LeserGruNi", group);
		TestDatabase.newTitleWithCopies("Emil und die Detektive", "C-M1");
		TestDatabase.newTitleWithCopies("Momo", "C-M2");

		assertTrue(run("", 0, "lend", "C-R1", "C-M1").contains("Emil und die Detektive"));
		assertEquals(LocalDate.now().plusDays(10), due("C-M1"));

		// Answering n to the maximum question makes lend return 1 and book nothing; the run with y
		// then books the copy.
		String out = run("n\n", 1, "lend", "C-R1", "C-M2");
		assertTrue(out.contains(R.getString("Maximale_Ausleihmenge_erreicht") + " (2)"), out);
		assertNull(due("C-M2"));
		run("y\n", 0, "lend", "C-R1", "C-M2");
		assertNotNull(due("C-M2"));
	}

	@Test
	void refusalsOfAWrongBarcodeABlockedReaderAndACopyNotAvailable() throws Exception
	{
		int reader = TestDatabase.newReader("C-R2", "Sperr", "Sven");
		TestDatabase.newTitleWithCopies("Krabat", "C-M3");
		assertTrue(run("", 1, "lend", "C-R2", "C-NONE").contains(R.getString("Medium_nicht_gefunden")));

		DoNichtVf doNichtVf = new DoNichtVf();
		doNichtVf.newRowWithNextIdentifierAllocation();
		doNichtVf.setText(A.NICHTVF_BZ, "in Reparatur");
		doNichtVf.insert();
		DoMedien doMedien = new DoMedien();
		doMedien.loadByBarcode("C-M3");
		// The copy gets a not-available reason, so lend refuses it with that reason's text;
		// setting 0 below clears it again.
		doMedien.setInt(A.NICHTVF_NI, doNichtVf.getIdentifyValueInt());
		doMedien.save();
		assertTrue(run("", 1, "lend", "C-R2", "C-M3").contains(R.getString("Medium_nicht_verfuegbar") + "in Reparatur"));

		doMedien.setInt(A.NICHTVF_NI, 0);
		doMedien.save();
		DoSperrung doSperrung = new DoSperrung();
		doSperrung.newRowWithNextIdentifierAllocation();
		doSperrung.setText("SperrungBz", "Ausweis verloren");
		doSperrung.insert();
		TestDatabase.setReaderInt(reader, "SperrungNi", doSperrung.getIdentifyValueInt());
		// A blocked reader is refused with the block's text, and the copy stays unlent.
		assertTrue(run("", 1, "lend", "C-R2", "C-M3").contains(R.getString("Leser_gesperrt") + " Ausweis verloren"));
		assertNull(due("C-M3"));
	}

	@Test
	void returnRemovesTheLoanAndWritesTheHistory() throws Exception
	{
		int reader = TestDatabase.newReader("C-R3", "Rück", "Rosa");
		TestDatabase.newTitleWithCopies("Die Vorstadtkrokodile", "C-M4");
		run("", 0, "lend", "C-R3", "C-M4");

		assertTrue(run("", 0, "return", "C-M4").contains("Rück, Rosa"));
		assertNull(due("C-M4"));
		DoAuslHist doAuslHist = new DoAuslHist();
		assertTrue(doAuslHist.loadFirst(new WhereConditionForPrepStmts(A.LESER_NI, reader)));
		// The history row carries today as its return date.
		assertEquals(LocalDate.now(), doAuslHist.getDate("Rueckgabe").toLocalDate());
		// A second return of the same copy is refused, as no loan is left.
		assertTrue(run("", 1, "return", "C-M4").contains(R.getString("Medium_nicht_ausgeliehen")));
		run("", 0, "lend", "C-R3", "C-M4");
		run("", 0, "return", "C-M4");
		// Each lend and return writes one history row, so this reader has two.
		assertEquals("2", TestDatabase.rows("select count(*) from AuslHist where LeserNi = ?", reader));
	}

	@Test
	void theReturnedCopyIsHeldForTheEarliestReservation() throws Exception
	{
		TestDatabase.newReader("C-R9", "Erst", "Emil");
		TestDatabase.newReader("C-R10", "Früh", "Frieda");
		TestDatabase.newReader("C-R11", "Leih", "Lena");
		int title = TestDatabase.newTitleWithCopies("Emil und die Detektive", "C-M8");
		run("", 0, "lend", "C-R11", "C-M8");
		// C-R10 reserves before C-R9, so the returned copy is held for Frieda and Emil's name is
		// not shown.
		run("", 0, "reserve", "C-R10", Integer.toString(title));
		run("", 0, "reserve", "C-R9", Integer.toString(title));

		String out = run("", 0, "return", "C-M8");
		assertTrue(out.contains("Früh, Frieda") && !out.contains("Erst, Emil"), out);
	}

	@Test
	void prolongMovesTheDueDateUnlessAnotherReaderReservedTheTitle() throws Exception
	{
		TestDatabase.setReaderInt(TestDatabase.newReader("C-R4", "Verl", "Vera"), "LeserGruNi", TestDatabase.newReaderGroup("Kurs", 0, 21));
		int other = TestDatabase.newReader("C-R5", "Vormerk", "Viktor");
		int title = TestDatabase.newTitleWithCopies("Das fliegende Klassenzimmer", "C-M5");
		run("", 0, "lend", "C-R4", "C-M5");
		// The due date is pulled to 3 days ahead; prolong then sets it to 21 days from today, the
		// period of the group Kurs.
		setDue("C-M5", LocalDate.now().plusDays(3));

		run("", 0, "prolong", "C-R4");
		assertEquals(LocalDate.now().plusDays(21), due("C-M5"));

		assertTrue(run("", 0, "reserve", "C-R5", Integer.toString(title)).contains(R.getString("Titel_wurde_vorgemerkt")));
		DoVormerkung doVormerkung = new DoVormerkung();
		assertTrue(doVormerkung.loadFirst(new WhereConditionForPrepStmts(A.LESER_NI, other)));
		assertEquals(title, doVormerkung.getInt(A.KATALOG_NI));
		run("", 1, "reserve", "C-R5", Integer.toString(title));

		// Again 3 days ahead; now C-R5's reservation makes prolong ask, the answer n refuses, and
		// the date stays.
		setDue("C-M5", LocalDate.now().plusDays(3));
		assertTrue(run("n\n", 1, "prolong", "C-R4").contains(R.getString("Titel_ist_vorgemerkt")));
		assertEquals(LocalDate.now().plusDays(3), due("C-M5"));
	}

	@Test
	void prolongTakesTheReadersCatalogueLoanToo() throws Exception
	{
		int karl = TestDatabase.newReader("C-R12", "Kode", "Karl");
		TestDatabase.newReader("C-R13", "Zwei", "Zora");
		int title = TestDatabase.newTitleWithCopies("Das doppelte Lottchen");
		int pippi = TestDatabase.newTitleWithCopies("Pippi Langstrumpf", "C-M9");
		// The title has no copies, only LeihCode C-LC1, which lend takes in place of a barcode.
		Global.getInstance().getMainConnection().createStatement().executeUpdate(
				"update Katalog set LeihCode = 'C-LC1' where KatalogNi = " + title);
		run("", 0, "lend", "C-R12", "C-LC1");
		run("", 0, "lend", "C-R13", "C-M9");

		// Prolonging Karl's loans lists the catalogue loan; the counts show Karl holds one of that
		// title and none of Pippi, which Zora borrowed.
		assertTrue(run("", 0, "prolong", "C-R12").contains("C-LC1"));
		assertEquals(1, Global.getInstance().getDataManager().countOnLoan(title, karl));
		assertEquals(0, Global.getInstance().getDataManager().countOnLoan(pippi, karl));
	}

	@Test
	void theOverdueNoticeNamesTheOverdueCopy() throws Exception
	{
		TestDatabase.newReader("C-R14", "Spaet", "Sina");
		TestDatabase.newTitleWithCopies("Der kleine Prinz", "C-M10");
		TestDatabase.newTitleWithCopies("Heidi", "C-M11");
		run("", 0, "lend", "C-R14", "C-M10");
		// The loan is made 5 days overdue, so lending another copy shows the overdue notice naming
		// only that copy.
		setDue("C-M10", LocalDate.now().minusDays(5));

		String out = run("n\n", 1, "lend", "C-R14", "C-M11");
		assertTrue(out.contains("Der kleine Prinz") && out.contains("C-M10") && !out.contains("Heidi"), out);
	}

	@Test
	void aLearningAidNotOnTheReadersBookListIsLentOnlyAfterAsking() throws Exception
	{
		TestDatabase.newReader("C-R15", "Lern", "Lotte");
		TestDatabase.newTitleWithCopies("Mathematik 5", "C-M12");
		run("", 0, "setting", "SchJahrEnd", "3107");
		run("", 0, "setting", "WarnNAusha", "true");
		try {
			// The two settings make lend ask before a learning aid outside the reader's book list;
			// the answer n leaves it unlent, and finally sets both back.
			assertTrue(run("n\n", 1, "lend", "C-R15", "C-M12").contains(R.getString("Sonder-Ausleihe")));
		} finally {
			run("", 0, "setting", "SchJahrEnd", "0");
			run("", 0, "setting", "WarnNAusha", "false");
		}
		assertNull(due("C-M12"));
	}

	@Test
	void aClosingPeriodMovesANewLoansReturnDate() throws Exception
	{
		TestDatabase.newReader("C-R6", "Ferien", "Fritz");
		TestDatabase.newTitleWithCopies("Pünktchen und Anton", "C-M6", "C-M7");
		run("", 0, "lend", "C-R6", "C-M6");
		LocalDate due = due("C-M6");

		// The closed period covers the due day and the next day; opening that next day is refused
		// with a message naming the period's start.
		run("", 0, "special-days", "closed", due.toString(), due.plusDays(1).toString(), "Inventur");
		assertTrue(run("", 1, "special-days", "open", due.plusDays(1).toString()).contains(due.toString()));
		run("y\n", 0, "lend", "C-R6", "C-M7");
		// The second copy gets a due date two days after the first loan's, past the two closed
		// days; y answers a question lend asks on the way.
		assertEquals(due.plusDays(2), due("C-M7"));
	}

	@Test
	void anOpenPeriodAroundAClosedDayIsRefused() throws Exception
	{
		// Five years ahead keeps the day clear of the special days other tests create.
		LocalDate day = LocalDate.now().plusYears(5);
		run("", 0, "special-days", "closed", day.toString());
		// Opening a period that encloses the closed day is refused with a message naming that day.
		assertTrue(run("", 1, "special-days", "open", day.minusDays(2).toString(), day.plusDays(2).toString()).contains(day.toString()));
	}

	@Test
	void theUpdateMovesTheOldClosingDaysAndDropsTheirTable() throws Exception
	{
		try (Statement statement = Global.getInstance().getConnection().createStatement()) {
			// The old Closed table is created and SpecialDay dropped, so determineTodo finds the
			// update still to do.
			statement.execute("create table Closed (ClosedNi int not null, DtClosed date, DtClosedTo date, ClosedBz varchar(60))");
			statement.execute("drop table SpecialDay");
		}
		DoClosed doClosed = new DoClosed();
		doClosed.newRow();
		doClosed.setInt("ClosedNi", 1);
		doClosed.setDate("DtClosed", java.sql.Date.valueOf("2099-12-24"));
		doClosed.setDate("DtClosedTo", java.sql.Date.valueOf("2099-12-26"));
		// A three-day closed period is written into the old table.
		doClosed.insert();

		TableCreator tableCreator = new TableCreator();
		tableCreator.alterTables(tableCreator.determineTodo());
		// After alterTables the middle day of that period is a closed day in SpecialDay, and the
		// query on Closed fails since the table no longer exists.
		assertTrue(DoSpecialDay.contains(new DoSpecialDay().getPeriods(DoSpecialDay.SpecialDayType.CLOSED),
				java.sql.Date.valueOf("2099-12-25")));
		assertFalse(doClosed.openQuery("select ClosedNi from Closed"));
	}

	@Test
	void theResultsSoundsAreShippedInTheSoundDirectory() throws Exception
	{
		for (String sound : new String[] { Global.SOUND_GOOD_NBR, Global.SOUND_BAD_NBR, Global.SOUND_DELAYED,
				Global.SOUND_BEILAGEN, Global.SOUND_FOR_OTHER }) {
			// Each sound must exist under bin in a format AudioSystem reads, since
			// getAudioInputStream throws otherwise; the stream is closed at once.
			AudioSystem.getAudioInputStream(new File("bin", sound)).close();
		}
	}
}
