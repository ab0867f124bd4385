/*
 * Sends reminder mails, runs the daily scheduler, books invoices and mails a catalogue quote. All
 * mail goes to one GreenMail SMTP server whose port is written into the mail settings. `data()`
 * creates Anna with mail addresses and bank data and Bernd with no address, each with one overdue
 * copy that has a price and an ISBN. `purge()` empties the mailboxes and turns guardian mail off
 * before each test, so every test counts only its own mails. Several tests read the journal file
 * that the mail runs write into the user data directory.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import lib.common.Global;
import lib.common.InvoiceWriter;
import lib.common.Parameter;
import lib.common.reminderMail.ReminderMailScheduler;
import lib.common.reminderMail.ReminderMailSentEvent;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedien;
import lib.data.DoRechnung;
import lib.data.InvoiceBuffer;
import lib.data.InvoiceData;
import lib.data.ReminderBuffer;
import lib.data.ReminderData;
import lib.wui.Main;

/**
 * J35-J38: reminder mails, the daily reminder mail, invoices with the SEPA file and the catalogue
 * quote, on readers with overdue loans; the mails go to GreenMail.
 */
class MailJobsTest
{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

	static int anna, bernd, effi;
	static final String DIR = Global.getPerpustakaanUserDataDir();

	@BeforeAll
	static void data()
	{
		TestDatabase.open();
		Parameter.getInstance().setValue("MailServer", "127.0.0.1");
		Parameter.getInstance().setValue("MailPort", String.valueOf(greenMail.getSmtp().getPort()));
		// Points the program's mail settings at the local GreenMail server.
		Parameter.getInstance().setValue("MailAbs", "bibliothek@example.org");
		anna = TestDatabase.newReader("MJ-1", "Adler", "Anna");
		set(anna, "emailPriv", "anna@example.org", "ErBeEmail", "eltern.adler@example.org", "LastIBAN", "DE89 3704 0044 0532 0130 00",
				"LastBIC", "COBADEFFXXX", "KontoInhab", "Anna Adler", "SEPAID", "M-1");
		bernd = TestDatabase.newReader("MJ-2", "Berg", "Bernd");
		// Keeps the title id of Effi Briest, which the invoice and quote tests refer to.
		effi = price(TestDatabase.newOverdueCopy(anna, "Fontane, Theodor", "Effi Briest", "MJ-M1", 12), "978-3-15-006615-7", 6.8);
		price(TestDatabase.newOverdueCopy(bernd, "Goethe, Johann Wolfgang", "Faust", "MJ-M2", 20), "978-3-15-000001-4", 4.4);
	}

	@BeforeEach
	void purge() throws Exception
	{
		greenMail.purgeEmailFromAllMailboxes();
		// Guardian mail is off unless a test turns it on, so the mail counts stay predictable.
		Parameter.getInstance().set(Parameter.ADMINISTER_GUARDIAN, false);
	}

	/**
	 * Takes column and value in pairs. An odd number of arguments makes the last read run past the
	 * array.
	 */
	static void set(int leserNi, String... columnValues)
	{
		DoLeser doLeser = new DoLeser();
		doLeser.load(leserNi);
		for (int i = 0; i < columnValues.length; i += 2) {
			doLeser.setText(columnValues[i], columnValues[i + 1]);
		}
		doLeser.save();
		doLeser.free();
	}

	/** Gives the copy a price and its title an ISBN (so an EAN) and the same list price; returns the title. */
	static int price(int medienNi, String isbn, double price)
	{
		DoMedien doMedien = new DoMedien();
		doMedien.load(medienNi);
		doMedien.setDouble("Preis", price);
		doMedien.save();
		DoKata doKata = new DoKata();
		doKata.load(doMedien.getInt("KatalogNi"));
		doKata.setText("ISBN", isbn);
		doKata.setDouble("NormPreis", price);
		doKata.save();
		// The id is read before `free()`, which ends the object's use.
		int katalogNi = doKata.getIdentifyValueInt();
		doKata.free();
		doMedien.free();
		return katalogNi;
	}

	static String text(MimeMessage message, int part) throws Exception
	{
		// Part 0 is the mail text and part 1 the attachment, both read as UTF-8.
		MimeMultipart multipart = (MimeMultipart) message.getContent();
		return new String(multipart.getBodyPart(part).getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	void reminderMailsGoToReaderAndGuardianWithTheIcsAndTheJournalListsTheReaderWithoutAddress() throws Exception
	{
		Parameter.getInstance().set(Parameter.ADMINISTER_GUARDIAN, true);
		String out = MainInfoTest.run("reminder-mails");
		// Two mails were sent, to Anna and to her guardian. One failed, for Bernd, who has no
		// address.
		assertTrue(out.contains("sent: 2, failed: 1"), out);

		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(2, mails.length);
		// The order in which mails are received is not fixed, so the guardian mail is picked by
		// its recipient.
		MimeMessage guardian = mails[0].getAllRecipients()[0].toString().startsWith("eltern") ? mails[0] : mails[1];
		MimeMessage reader = guardian == mails[0] ? mails[1] : mails[0];
		assertEquals("anna@example.org", reader.getAllRecipients()[0].toString());
		assertEquals("Erinnerung der Bibliothek f\u00fcr Adler", guardian.getSubject());
		String body = text(reader, 0);
		assertTrue(body.contains("Fontane, Theodor: Effi Briest (MJ-M1, Rom)"), body);
		// The return date is the due date 12 days ago, printed in java.sql.Date's yyyy-mm-dd form.
		assertTrue(body.contains("R\u00fcckgabe-Datum: " + new java.sql.Date(System.currentTimeMillis() - 12 * 86400000L)), body);
		assertEquals("icsEvent.ics", ((MimeMultipart) reader.getContent()).getBodyPart(1).getFileName());
		String ics = text(reader, 1);
		assertTrue(ics.startsWith("BEGIN:VCALENDAR") && ics.contains("DTSTART;VALUE=DATE:") && ics.contains("Effi Briest"), ics);

		String journal = Files.readString(new File(DIR, "MailJournal.html").toPath());
		// The journal escapes ö as `&#246;`.
		assertTrue(journal.contains("<td>Berg, Bernd</td><td>Ohne Angabe</td><td>Senden nicht m&#246;glich</td>"), journal);
		assertTrue(journal.contains("<td>anna@example.org</td><td>Gesendet</td>"), journal);
	}

	@Test
	void aMailTheServerRefusesIsJournalledAsFailed() throws Exception
	{
		int closedPort;
		// Takes a free port and closes it again, so nothing is listening when the mails are sent.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Parameter.getInstance().setValue("MailPort", String.valueOf(closedPort));
		try {
			// Anna's mail fails to connect and Bernd has no address, giving two failures. Guardian
			// mail is off here.
			assertTrue(MainInfoTest.run("reminder-mails").contains("sent: 0, failed: 2"));
		} finally {
			// Restores the GreenMail port even if the assertion fails, so later tests can still
			// send.
			Parameter.getInstance().setValue("MailPort", String.valueOf(greenMail.getSmtp().getPort()));
		}
		String journal = Files.readString(new File(DIR, "MailJournal.html").toPath());
		assertTrue(journal.contains("<td>anna@example.org</td><td>Couldn't connect to host"), journal);
	}

	@Test
	void theDailySchedulerSendsOnlyOnceADay() throws Exception
	{
		ReminderMailScheduler scheduler = new ReminderMailScheduler();
		List<ReminderMailSentEvent> events = new ArrayList<>();
		scheduler.setReminderMailObserver(events::add);
		scheduler.startScheduler();
		// Resets the date of the last automatic mail so the first run counts as a new day.
		Parameter.getInstance().set(Parameter.DATE_OF_LAST_AUTOMATIC_MAIL_SENT, 0);
		// the task the scheduler's timer runs at the hour of the settings, run twice on the same day
		Constructor<?> task = Class.forName(ReminderMailScheduler.class.getName() + "$AutomaticSchedulerTask")
				.getDeclaredConstructor(ReminderMailScheduler.class);
		task.setAccessible(true);
		((TimerTask) task.newInstance(scheduler)).run();
		((TimerTask) task.newInstance(scheduler)).run();
		scheduler.stopScheduler();

		// The second run on the same day sends nothing and reports no event. The one event counts
		// Anna's mail as sent and Bernd's as failed.
		assertEquals(1, events.size());
		assertEquals(1, events.get(0).getCountOfSpecificMailState(ReminderMailSentEvent.MailState.MAIL_SENT));
		assertEquals(1, events.get(0).getCountOfSpecificMailState(ReminderMailSentEvent.MailState.MAIL_FAILED));
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void invoicingIsRefusedWithoutTheInvoiceModule() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Without a licence the command exits with 1 and books no invoice 500.
		assertEquals(1, new Main(new PrintStream(bytes, true, "UTF-8"), null).run(new String[] { "invoices", "500" }));
		assertTrue(bytes.toString("UTF-8").contains("invoice module is not licensed"));
		assertEquals(0, new DoRechnung().count("RechnNr", 500));
	}

	@Test
	void eachInvoiceRowCarriesTheCatalogueNumberOfItsTitle() throws Exception
	{
		// the reader's overdue loans as loaded for the letters (loadSimple) and for the invoice module (loadInvoiceModule)
		ReminderBuffer simple = new ReminderBuffer(), grouped = new ReminderBuffer();
		// Both loading ways are run, so Anna's loan yields one invoice from each.
		simple.loadSimple(Global.getInstance().getConnection(), 0);
		grouped.loadInvoiceModule(Global.getInstance().getConnection(), 0);
		InvoiceBuffer invoices = new InvoiceBuffer();
		for (List<ReminderData> loaded : List.of(simple.data, grouped.data)) {
			for (ReminderData reminder : loaded) {
				if (reminder.leserNi == anna) {
					InvoiceData invoice = new InvoiceData(reminder);
					// Numbers the invoices from 600 upwards, and each invoice's booking mark is
					// its own number.
					invoice.invoiceNbr = 600 + invoices.data.size();
					invoice.buchungszeichen = String.valueOf(invoice.invoiceNbr);
					invoices.data.add(invoice);
				}
			}
		}
		simple.free();
		grouped.free();
		new InvoiceWriter().book(invoices);
		// Each booked row must name the Effi Briest title, whichever way the loan was loaded.
		assertEquals(effi + "\n" + effi, TestDatabase.rows("select KatalogNi from Rechnung where LeserNi = ? order by RechnNr", anna));
	}

	@Test
	void theQuotePdfListsTheTitlesWithPricesAndSumAndIsMailedToTheVendor() throws Exception
	{
		Parameter.getInstance().set(Parameter.CRISTAL_CLIENT_ID, "4711");
		// The quote number 17 and the client id 4711 make up the offer number. The argument
		// `effi:3` orders three copies of that title.
		String out = MainInfoTest.run("catalogue-quote", "pdf", "17", effi + ":3");
		assertTrue(out.contains("gesendet"), out);

		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("service@vendor.example", mails[0].getAllRecipients()[0].toString());
		MimeMultipart multipart = (MimeMultipart) mails[0].getContent();
		assertEquals("Kostenvoranschlag.pdf", multipart.getBodyPart(1).getFileName());
		String pdf = new PDFTextStripper().getText(Loader.loadPDF(multipart.getBodyPart(1).getInputStream().readAllBytes()));
		assertTrue(pdf.contains("PERPUS-4711-17"), pdf);
		// Decimal commas become dots for comparing, which also turns the comma in the author's
		// name into a dot.
		pdf = pdf.replace(',', '.');
		// 3 × 6.80 gives 20.40.
		assertTrue(pdf.contains("9783150066157 Fontane. Theodor: Effi Briest 3 6.80 EUR 20.40 EUR"), pdf);
		// VAT at 7 % of 20.40 is 1.428, rounded to 1.43, which gives 21.83 in total.
		assertTrue(pdf.contains("MwSt.-Code MwSt.-Satz Gesamt zzgl. MwSt. MwSt. Gesamt inkl. MwSt.\n4 7.00 % 20.40 EUR 1.43 EUR 21.83 EUR"), pdf);
	}

	@Test
	void theLastPageOfALongQuoteCarriesTheSum() throws Exception
	{
		List<lib.common.catalogQuote.dto.CatalogQuoteExportDto.CatalogEntry> entries = new ArrayList<>();
		// Forty entries (10 to 49), each with a 13-digit number, enough for more than one page.
		for (int i = 10; i < 50; i++) {
			entries.add(new lib.common.catalogQuote.dto.CatalogQuoteExportDto.CatalogEntry("97831500000" + i, "Titel " + i, 1, 1.0));
		}
		new lib.common.catalogQuote.CatalogQuoteExport(new lib.common.catalogQuote.CatalogQuoteExportServicePdfImpl())
				.print(new lib.common.catalogQuote.dto.CatalogQuoteExportDto(18, "4711", entries));

		MimeMultipart multipart = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
		org.apache.pdfbox.pdmodel.PDDocument pdf = Loader.loadPDF(multipart.getBodyPart(1).getInputStream().readAllBytes());
		PDFTextStripper stripper = new PDFTextStripper();
		// Extracts text only from the last page, which must carry the VAT summary.
		stripper.setStartPage(pdf.getNumberOfPages());
		String lastPage = stripper.getText(pdf);
		assertTrue(pdf.getNumberOfPages() > 1 && lastPage.contains("MwSt.-Code"), pdf.getNumberOfPages() + " pages, the last: " + lastPage);
	}
}
