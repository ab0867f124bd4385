/*
 * Prints the server-side account slips, ID cards, media labels and reminder letters with the
 * session data from Main.serverSessionData, rendering them through PrintingTest.render and reading
 * barcodes with PrintingTest.barcodes. data gives Anna one loan 20 days overdue (R-1) and a
 * reservation of Momo, whose only copy R-2 is not lent, and Lena nothing. pages renders page after
 * page until the job reports no page and returns every text drawn, so tests search one joined
 * string.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.print.FormPrintingForIDs;

import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.common.Global;
import lib.common.R;
import lib.data.ReminderBuffer;
import lib.ouic.ExtendedSessionData;
import lib.rprint.AccountPrintingA4;
import lib.rprint.AccountPrintingEndless80;
import lib.rprint.BarcodePrintForMedia;
import lib.rprint.IdCardPrint;
import lib.rprint.SlowLetter;
import lib.wui.Main;

/**
 * J45: the server's printouts (lib.rprint) with the session data `Main rprint` builds, their
 * pages rendered to images (PrintingTest.render records the texts drawn).
 */
class ServerPrintingTest
{
	/**
	 * Built once, after the data is in place, and used by every printout.
	 */
	static ExtendedSessionData session;
	static int anna;
	/**
	 * The reader list that the ID-based printouts take, holding Anna only.
	 */
	static Vector<Identifier> annaOnly = new Vector<>();

	@BeforeAll
	static void data()
	{
		TestDatabase.open();
		anna = TestDatabase.newReader("S-1", "Alt", "Anna");
		annaOnly.add(new Identifier(anna));
		TestDatabase.newReader("S-2", "Leer", "Lena");
		TestDatabase.newOverdueCopy(anna, "Preussler, Otfried", "Krabat", "R-1", 20);
		int momo = TestDatabase.newTitleWithCopies("Momo", "R-2");
		session = Main.serverSessionData();
		session.getLendTransaction().bookReservation(anna, momo);
	}

	/** The texts of all pages of the printout, drawn on paper of the size in points. */
	static List<String> pages(Printable printable, double width, double height) throws Exception
	{
		List<String> texts = new ArrayList<>();
		// A one-element array, so the lambda can read the index that the loop raises.
		int[] index = { 0 };
		while (PrintingTest.render(width, height, texts, g -> printable.print(g, new PageFormat(), index[0])) != null) {
			// A fifth page fails the test, which also ends the loop for a job that keeps reporting
			// pages.
			assertTrue(++index[0] < 5, texts.toString());
		}
		return texts;
	}

	@Test
	void accountSlipsListTheReadersLoansAndReservations() throws Exception
	{
		String a4 = String.join("\n", pages(new AccountPrintingA4(session, anna), 595, 842));
		assertTrue(a4.contains("Alt, Anna") && a4.contains("Preussler, Otfried: Krabat") && a4.contains("R-1")
				&& a4.contains(R.getString("Vormerkungen")) && a4.contains("Momo"), a4);
		// R-2 is only reserved, so its barcode must not appear among Anna's loans.
		assertFalse(a4.contains("R-2"), a4);

		// The endless slip is drawn on paper 213 points wide and 5000 tall.
		String slip = String.join("\n", pages(new AccountPrintingEndless80(session, annaOnly), 213, 5000));
		assertTrue(slip.contains("Krabat") && slip.contains(R.getString("Ausleihen_insgesamt") + ": 1") && slip.contains("Momo"), slip);
		// Otto has neither loans nor reservations: the total reads 0 and the reservation heading
		// is left out.
		String empty = String.join("\n", pages(new AccountPrintingEndless80(session, TestDatabase.newReader("S-3", "Ohne", "Otto")), 213, 5000));
		assertTrue(empty.contains(R.getString("Ausleihen_insgesamt") + ": 0") && !empty.contains(R.getString("Vormerkungen")), empty);
	}

	@Test
	void idCardsAndMediaLabelsCarryTheirBarcodes() throws Exception
	{
		List<String> texts = new ArrayList<>();
		IdCardPrint cards = new IdCardPrint(session, annaOnly, 1);
		assertEquals(Set.of("S-1"), PrintingTest.barcodes(PrintingTest.render(595, 842, texts,
				g -> new FormPrintingForIDs(annaOnly, cards, null, 1).print(g, new PageFormat(), 0))).keySet());
		assertTrue(texts.contains("Alt, Anna"), texts.toString());

		texts.clear();
		lib.common.Parameter.getInstance().setValue("EtikTitX", "3");
		lib.common.Parameter.getInstance().setValue("EtikTitY", "14");
		BarcodePrintForMedia labels = new BarcodePrintForMedia(session, "MedienEtik like 'R-%'", 3);
		Vector<Identifier> copies = BarcodePrintForMedia.getIDs(session, "MedienEtik like 'R-%'");
		assertEquals(Set.of("R-1", "R-2"), PrintingTest.barcodes(PrintingTest.render(595, 842, texts,
				g -> new FormPrintingForIDs(copies, labels, null, 3).print(g, new PageFormat(), 0))).keySet());
		// The title is drawn as Momo. with a trailing period on the label.
		assertTrue(texts.containsAll(List.of("R-1", "R-2", "Momo.")), texts.toString());
	}

	@Test
	void reminderLettersGoToTheReaderWithOverdueMedia() throws Exception
	{
		ReminderBuffer reminders = new ReminderBuffer();
		reminders.load(Global.getInstance().getConnection(), 0);
		String letters = String.join("\n", pages(new SlowLetter(session, reminders, true, true, true, false, true, 0), 595, 842));
		assertTrue(letters.contains("Anna Alt") && letters.contains("Krabat") && letters.contains("R-1"), letters);
		// Lena has no loans and Momo is only reserved, so neither appears in the letters.
		assertFalse(letters.contains("Lena") || letters.contains("Momo"), letters);
	}

	@Test
	void reminderLettersCountTheDaysLateUpwards() throws Exception
	{
		ReminderBuffer reminders = new ReminderBuffer();
		reminders.load(Global.getInstance().getConnection(), 0);
		String letters = String.join("\n", pages(new SlowLetter(session, reminders, true, true, false, false, true, 0), 595, 842));
		// Anna's copy is 20 days overdue, so the letter must show 20 between a colon and a space.
		assertTrue(letters.contains(": 20 "), letters);
	}
}
