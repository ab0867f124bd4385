package lib.wui;

import de.lorvatra.dataobj.IdManager;
import de.lorvatra.dataobj.TableCreatorStd;
import de.lorvatra.io.CSVImport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import lib.common.Fusion;
import lib.common.FusionFeasabilityTest;
import lib.common.Global;
import lib.common.IServImport;
import lib.common.ImportSpecialCusanus;
import lib.common.JahrgangManipulation;
import lib.common.Kurs42Import;
import lib.common.KursImportAllgemeinBeiID;
import lib.common.LeserImport;
import lib.common.ParamLoc;
import lib.common.SPlanImport;
import lib.common.SchildNRWImport;
import lib.common.SchulKarteiImport;
import lib.common.TableCreator;
import lib.data.A;
import lib.data.DoAuslGru;
import lib.data.DoLeser;

/**
 * The desktop program's start on the command line: Main <command> <args>. It opens the library
 * database the way the code's own main() methods do (local settings, connection, the tables created
 * on a new database), runs one job through its real class and closes the connection. The commands
 * are listed in the README. The settings directory is the user data directory, or the system
 * property lib.configDir.
 */
public class Main
{
	private final PrintStream out;
	private final BufferedReader in;

	public Main(PrintStream out, BufferedReader in)
	{
		this.out = out;
		this.in = in;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length == 0) {
			System.err.println("Main <command> <args>: see the README for the commands");
			System.exit(2);
		}
		openDatabase();
		int rc;
		try {
			rc = new Main(System.out, new BufferedReader(new InputStreamReader(System.in))).run(args);
		} finally {
			Global.getInstance().closeMainConnection();
		}
		Global.getInstance().waitForSound(); // a booking's sound plays to its end before the JVM ends
		System.exit(rc);
	}

	/**
	 * Opens (and on first use creates) the database named by the local settings.
	 */
	public static void openDatabase()
	{
		ParamLoc.create(System.getProperty("lib.configDir"));
		Global.getInstance().connectionSpecification = ParamLoc.getConnectionSpecification();
		IdManager.setIdTableNames("IdentCnt", "Entity", "IdentNr");
		Global.getInstance().createOrCheckConnections();
		TableCreator tableCreator = new TableCreator();
		int todo = tableCreator.determineTodo();
		if (todo == 0) {
			tableCreator.createTables();
		} else if (todo != TableCreatorStd.NOTHING_TO_DO) {
			tableCreator.alterTables(todo);
		}
		// With an OPAC to synchronise with, the changes are recorded for HTTPSynchThread (as on the OPAC side).
		if (lib.common.Parameter.getInstance().getValue(lib.common.Parameter.OPAC_SYNCH).length() > 0) {
			de.lorvatra.dataobj.DataObject.setChangeLogger(new de.lorvatra.dataobj.DoChangeLog(Global.getInstance()));
		}
		GlobalInWui.getInstance();
	}

	/**
	 * Runs one command on the open database; returns the exit code.
	 */
	public int run(String[] args) throws Exception
	{
		switch (args[0]) {
		case "info":
			out.println(Global.getInstance().getLicenseDescription());
			out.println("evaluation: " + Global.isEvaluation());
			out.println("readers: " + Global.getInstance().getReaderCount());
			out.println("catalogue entries: " + Global.getInstance().getCatalogCount());
			return 0;
		case "synch":
			return synch();
		case "rprint":
			return rprint(args);
		case "import-catalogue":
			return importCatalogue(args[1], Integer.parseInt(arg(args, 2, "1")));
		case "lookup":
			return lookup(args[1], Integer.parseInt(arg(args, 2, "1")));
		case "fetch-cover": {
			String saved = new lib.common.ImageFetcher().fetchAndSave(args[1], args[2]);
			out.println(saved != null ? "cover saved: " + saved : "no cover for " + args[1]);
			return saved != null ? 0 : 1;
		}
		case "import-literat":
			return importLiterat(args[1], !"false".equals(arg(args, 2, "true")));
		case "import-skbuch":
			return importSkBuch(args[1], args[2]);
		case "import-scanner":
			return importScanner(args[1]);
		case "change-sign":
		case "change-room":
		case "change-catchword":
		case "merge-media":
		case "duplicates":
		case "demand-plan":
		case "book-list":
			return catalogueWork(args);
		case "import-readers": {
			LeserImport leserImport = readerImport(args[1]);
			boolean imported = importReaders(leserImport, args[2], arg(args, 3, null), arg(args, 4, null));
			leserImport.free();
			return imported ? 0 : 1;
		}
		case "readers-not-in-file":
			return readersNotInFile(args);
		case "import-courses":
			return importCourses(args);
		case "import-sepa": {
			ImportSpecialCusanus importSepa = new ImportSpecialCusanus(GlobalInWui.getInstance());
			importSepa.setAliveConfirmer(() -> true);
			importSepa.setStatusInfoPresenter(out::println);
			importSepa.importFromTextFile(args[1]);
			return 0;
		}
		case "two-digit-year": {
			JahrgangManipulation jahrgangManipulation = new JahrgangManipulation(GlobalInWui.getInstance());
			jahrgangManipulation.perform(GlobalInWui.getInstance(), () -> true, status -> {});
			out.println(jahrgangManipulation.getFinalMessage());
			return 0;
		}
		case "school-year-rollover":
			out.println(Global.getInstance().getDataManager().shiftLoanGroup() + " readers moved on");
			return 0;
		case "merge-readers": {
			DoLeser from = reader(args[1]), to = reader(args[2]);
			if (from == null || to == null) {
				return 1;
			}
			Global.getInstance().getDataManager().mergeUser(from.getIdentifyValueInt(), to.getIdentifyValueInt(), GlobalInWui.getInstance());
			return 0;
		}
		case "count-readers":
			return countReaders();
		case "merge-backup":
			new Fusion(args[1], GlobalInWui.getInstance()).perform(GlobalInWui.getInstance(), () -> true, status -> {});
			return 0;
		case "merge-backup-check":
			new FusionFeasabilityTest(args[1], GlobalInWui.getInstance()).perform(GlobalInWui.getInstance(), () -> true, status -> {});
			return 0;
		case "lend":
			return lend(arg(args, 1, ""), arg(args, 2, ""));
		case "return":
			return returnMedia(arg(args, 1, ""), args.length > 2 ? args[2] : null);
		case "prolong":
			return prolong(arg(args, 1, ""));
		case "reserve":
			return reserve(arg(args, 1, ""), Integer.parseInt(arg(args, 2, "0")));
		case "special-days":
			return specialDays(args);
		case "sip2":
			try (lib.common.SIP2SocketListener listener = new lib.common.SIP2SocketListener(Integer.parseInt(arg(args, 1, "6001")))) {
				out.println("SIP2 server listening on port " + listener.getPort() + " until stopped");
				listener.run();
			}
			return 0;
		case "export-catalogue":
		case "export-withdrawn":
		case "export-mab":
		case "overdue-csv":
		case "overdue-docx":
		case "overdue-html":
		case "statistics":
			return export(args);
		case "setting":
			lib.common.Parameter.getInstance().setValue(args[1], args[2]);
			out.println(args[1] + " = " + args[2]);
			return 0;
		case "reminder-mails":
			return reminderMails(Integer.parseInt(arg(args, 1, "0")));
		case "reminder-scheduler":
			return reminderScheduler();
		case "invoices":
			return invoices(Integer.parseInt(args[1]), Integer.parseInt(arg(args, 2, "0")));
		case "catalogue-quote":
			return catalogueQuote(args);
		case "id-cards":
		case "reader-list":
		case "media-labels":
		case "spine-labels":
		case "reminder-letters":
			return printForms(args);
		default:
			out.println("unknown command: " + args[0]);
			return 2;
		}
	}

	/** Synchronises with the OPAC named in the settings every 60 s until Enter (or the end of the input). */
	private int synch() throws Exception
	{
		String url = lib.common.Parameter.getInstance().getValue(lib.common.Parameter.OPAC_SYNCH);
		if (url.length() == 0) {
			out.println("no OPAC address in the setting " + lib.common.Parameter.OPAC_SYNCH.getKey());
			return 2;
		}
		lib.common.HTTPSynchThread thread = new lib.common.HTTPSynchThread(GlobalInWui.getInstance());
		thread.start();
		out.println("synchronising with " + url + " every 60 s; Enter stops");
		in.readLine();
		thread.interrupt();
		thread.join();
		return 0;
	}

	/**
	 * Prints as the server does, with a session of the OPAC: rprint account|account80 READER,
	 * rprint idcards READER..., rprint labels FORM WHERE-CONDITION, rprint reminders.
	 */
	private int rprint(String[] args)
	{
		lib.ouic.ExtendedSessionData sessionData = serverSessionData();
		lib.data.DoLeser doLeser = new lib.data.DoLeser(sessionData);
		java.util.Vector<de.lorvatra.dataobj.Identifier> readers = new java.util.Vector<>();
		for (int i = 2; i < args.length && !args[1].equals("labels"); i++) {
			if (!doLeser.loadByBarcode(args[i])) {
				out.println("no reader with the card " + args[i]);
				return 1;
			}
			readers.add(doLeser.getIdentifier());
		}
		switch (arg(args, 1, "")) {
		case "account":
			new lib.rprint.AccountPrintingA4(sessionData, readers).print();
			break;
		case "account80":
			new lib.rprint.AccountPrintingEndless80(sessionData, readers).print();
			break;
		case "idcards":
			new lib.rprint.IdCardPrint(sessionData, readers, lib.common.Parameter.getInstance().getValueAsInt(lib.common.Parameter.AUSWEIS_FORM)).print("IdCardPrint");
			break;
		case "labels":
			new lib.rprint.BarcodePrintForMedia(sessionData, args[3], Integer.parseInt(args[2])).print("BarcodePrintForMedia");
			break;
		case "reminders":
			new lib.rprint.SlowLetter(sessionData).print();
			break;
		default:
			out.println("rprint account|account80|idcards|labels|reminders");
			return 2;
		}
		out.println("sent to the printer: " + args[1]);
		return 0;
	}

	/**
	 * The session data of a server session (lib.ouic.Session), built outside of an HTTP session, in
	 * the locale MainServlet forces for the language setting.
	 */
	public static lib.ouic.ExtendedSessionData serverSessionData()
	{
		java.util.Locale locale = Global.getLanguage() == 1 ? java.util.Locale.US : Global.getLanguage() == 0 ? java.util.Locale.GERMANY : java.util.Locale.getDefault();
		return (lib.ouic.ExtendedSessionData) new lib.ouic.Session().open(locale, new java.io.File("").getAbsolutePath() + java.io.File.separator);
	}

	/**
	 * Imports a catalogue file (MAB2 ekz, MAB BOND, BOND-2, MARC21-XML) in the mode 0 (leave), 1
	 * (complete) or 2 (override existing titles, found by ISBN or source id); in evaluation only as
	 * many new titles as the catalogue limit leaves.
	 */
	private int importCatalogue(String path, int mode) throws java.io.IOException
	{
		lib.common.CatalogDataImport catalogDataImport = new lib.common.CatalogDataImport();
		de.lorvatra.io.MustFile file = new de.lorvatra.io.MustFile(path);
		out.println("format: " + catalogDataImport.detectType(file));
		catalogDataImport.setMode(mode, true, true);
		if (Global.isEvaluation()) {
			catalogDataImport.setMaxImport(Global.MAX_CATALOG - Global.getInstance().getCatalogCount());
		}
		catalogDataImport.importData(file);
		out.println("imported: " + catalogDataImport.getImportAmount());
		return 0;
	}

	/**
	 * Looks a title up by ISBN at the SRU source 1 to 6 of the settings (SruVorIsbn/SruNachIsb,
	 * Sru2VorIsb/Sru2NacIsb, ...): an XML reply is read as MARC21 or Dublin Core, a text reply as the
	 * MAB text gateway's.
	 */
	private int lookup(String isbn, int source) throws java.io.IOException
	{
		lib.common.Parameter p = lib.common.Parameter.getInstance();
		lib.common.Parameter.Entry[][] addresses = {
				{lib.common.Parameter.SRU_URL_BEFORE_ISBN, lib.common.Parameter.SRU_URL_AFTER_ISBN},
				{lib.common.Parameter.SRU2_URL_BEFORE_ISBN, lib.common.Parameter.SRU2_URL_AFTER_ISBN},
				{lib.common.Parameter.SRU3_URL_BEFORE_ISBN, lib.common.Parameter.SRU3_URL_AFTER_ISBN},
				{lib.common.Parameter.SRU4_URL_BEFORE_ISBN, lib.common.Parameter.SRU4_URL_AFTER_ISBN},
				{lib.common.Parameter.SRU5_URL_BEFORE_ISBN, lib.common.Parameter.SRU5_URL_AFTER_ISBN},
				{lib.common.Parameter.SRU6_URL_BEFORE_ISBN, lib.common.Parameter.SRU6_URL_AFTER_ISBN}};
		String address = p.getValue(addresses[source - 1][0]) + isbn + p.getValue(addresses[source - 1][1]);
		byte[] reply;
		try (java.io.InputStream stream = new java.net.URL(address).openStream()) {
			reply = stream.readAllBytes();
		}
		lib.common.CatalogData data = null;
		if (new String(reply, java.nio.charset.StandardCharsets.ISO_8859_1).trim().startsWith("<")) {
			lib.common.XMLMARC21CatalogDataSource xml = new lib.common.XMLMARC21CatalogDataSource();
			for (String line : new String(reply, java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
				data = data != null ? data : xml.getDataUseLine(line);
			}
		} else {
			data = new lib.common.SelfImportingCatalogData(new BufferedReader(new java.io.StringReader(
					new String(reply, java.nio.charset.StandardCharsets.ISO_8859_1))), isbn);
		}
		if (data == null || data.titel.length() == 0) {
			out.println("nothing found for " + isbn);
			return 1;
		}
		out.println("ISBN: " + data.ISBN + "\nauthor: " + data.autor + "\ntitle: " + data.titel + "\nsubtitle: " + data.untTitel
				+ "\npublisher: " + data.verlag + ", " + data.verlagsort + " " + data.erschJahr + "\ncatchwords: " + data.schlagwort);
		return 0;
	}

	/** Imports a LITERAT stock file; with useId its inventory numbers become the copies' barcodes. */
	private int importLiterat(String path, boolean useId) throws Exception
	{
		lib.common.LiteRatImport literat = new lib.common.LiteRatImport(GlobalInWui.getInstance());
		String problem = literat.checkFile(path, null);
		if (problem != null) {
			out.println(problem);
			return 1;
		}
		literat.importData(path, useId);
		out.println("catalogue entries: " + Global.getInstance().getCatalogCount());
		return 0;
	}

	/** Migrates SK-Buch's pupils file (optional: "") and books file: readers, titles, copies, open loans. */
	private int importSkBuch(String pupils, String books)
	{
		lib.common.ImportFromSkBuch skBuch = new lib.common.ImportFromSkBuch(GlobalInWui.getInstance());
		skBuch.setSchuelerCsvFile(pupils);
		skBuch.setBuecherCsvFile(books);
		skBuch.perform(GlobalInWui.getInstance(), () -> true, out::println);
		out.println("new titles: " + skBuch.getBuecherCount());
		return 0;
	}

	/** Books the loans of a mobile scanner file and writes the HTML report of the scans that failed. */
	private int importScanner(String path) throws java.io.IOException
	{
		lib.common.MobileScannerImport.Result result = new lib.common.MobileScannerImport(GlobalInWui.getInstance()).importFile(path, null);
		lib.report.MobileScannerReport report = new lib.report.MobileScannerReport(GlobalInWui.getInstance(), result);
		report.run();
		out.println("loans booked: " + result.importCount + ", failed: " + result.failures.size());
		return 0;
	}

	/**
	 * DataManager's catalogue work: change-sign, change-room, change-catchword FROM TO; merge-media
	 * KATALOGNI... (into the first); duplicates create|remove|add KATALOGNI...; demand-plan create
	 * PLAN | copy FROM TO; book-list READER (the learning-aid books of the reader's card number).
	 */
	private int catalogueWork(String[] args)
	{
		lib.common.DataManager dataManager = new lib.common.DataManager();
		GlobalInWui session = GlobalInWui.getInstance();
		int first = "duplicates".equals(args[0]) ? 2 : 1;
		de.lorvatra.dataobj.Identifier[] ids = new de.lorvatra.dataobj.Identifier[Math.max(0, args.length - first)];
		for (int i = 0; i < ids.length && args[0].matches("merge-media|duplicates"); i++) {
			ids[i] = new de.lorvatra.dataobj.Identifier(Integer.parseInt(args[first + i]));
		}
		switch (args[0] + " " + arg(args, 1, "")) {
		case "duplicates create":
			dataManager.createDuplicateEntries(ids, session);
			break;
		case "duplicates remove":
			dataManager.removeDuplicateEntries(ids, session);
			break;
		case "duplicates add":
			out.println(dataManager.addDuplicateEntries(ids, session) ? "added" : "none of them has duplicates");
			break;
		case "demand-plan create":
			dataManager.createBedarfPos(Integer.parseInt(args[2]));
			break;
		case "demand-plan copy":
			dataManager.copyBedarfPos(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
			break;
		default:
			if ("merge-media".equals(args[0])) {
				dataManager.mergeMedia(ids, session);
			} else if ("book-list".equals(args[0])) {
				lib.data.DoLeser doLeser = new lib.data.DoLeser(session);
				if (!doLeser.loadByBarcode(args[1])) {
					out.println("no reader with the card " + args[1]);
					doLeser.free();
					dataManager.free();
					return 1;
				}
				lib.common.DataManager.UserBookList list = dataManager.getUserBookList(doLeser.getIdentifyValueInt(), session);
				out.println("class level " + list.classLevel + ": " + list.getBooklist().size() + " books");
				for (lib.common.DataManager.UserBookList.Book book : list.getBooklist()) {
					out.println(book.getKatalogNi() + " " + book.getRakKurz());
				}
				doLeser.free();
			} else {
				int changed = "change-sign".equals(args[0]) ? dataManager.changeSign(args[1], args[2])
						: "change-room".equals(args[0]) ? dataManager.changeRaum(args[1], args[2]) : dataManager.changeCatchword(args[1], args[2]);
				out.println(changed + " changed");
			}
		}
		dataManager.free();
		return 0;
	}

	/** The reader import of the format: schulkartei, iserv, schildnrw or splan. */
	private static LeserImport readerImport(String format)
	{
		switch (format.toLowerCase()) {
		case "schulkartei":
			return new SchulKarteiImport(GlobalInWui.getInstance());
		case "iserv":
			return new IServImport(GlobalInWui.getInstance());
		case "schildnrw":
			return new SchildNRWImport(GlobalInWui.getInstance());
		case "splan":
			return new SPlanImport(GlobalInWui.getInstance());
		default:
			throw new IllegalArgumentException("unknown format: " + format);
		}
	}

	/** Checks the file, imports its readers (photos from imageDirectory, if given) and tells how many; false when the file is refused. */
	private boolean importReaders(LeserImport leserImport, String file, String charset, String imageDirectory)
	{
		String error = leserImport.checkSchuelerFile(file, charset);
		try {
			if (error == null) {
				leserImport.importSchueler(file, imageDirectory);
			}
		} catch (CSVImport.NoDataFoundException e) {
			error = e.getMessage();
		}
		out.println(error != null ? error : leserImport.getImportInformation());
		return error == null;
	}

	/**
	 * readers-not-in-file FORMAT FILE OPTION [CHARSET]: imports the file, then lists the readers
	 * missing from it (OPTION A: all readers, I: readers with an external id, K: none) and offers
	 * to delete them or move them to the former students, and to reset the return dates of those
	 * who still have loans.
	 */
	private int readersNotInFile(String[] args) throws java.io.IOException
	{
		LeserImport leserImport = readerImport(args[1]);
		if (!importReaders(leserImport, args[2], arg(args, 4, null), null)) {
			leserImport.free();
			return 1;
		}
		leserImport.determineNotMatched(args[3]);
		if (leserImport.hasGotNotMatchedItemsToDelete()) {
			if (ask(String.join(System.lineSeparator(), leserImport.getToDeleteInfo()))) {
				leserImport.deleteNotMatched();
			} else if (ask("Move them to the former students?")) {
				leserImport.getToDeleteIds().forEach(leserImport::shiftToFormer);
			}
		}
		if (leserImport.hasGotNotMatchedItemsNotToDelete()) {
			out.println(String.join(System.lineSeparator(), leserImport.getNotToDeleteInfo()));
			if (!(leserImport instanceof SPlanImport) && ask("")) {
				leserImport.resetReturnDate();
			}
			if (ask("Move them to the former students?")) {
				leserImport.getNotToDeleteIds().forEach(leserImport::shiftToFormer);
			}
		}
		leserImport.free();
		return 0;
	}

	/**
	 * import-courses kurs42 JAHRGANG COURSEFILE ASSIGNMENTFILE [CHARSET] or
	 * import-courses byid COURSEFILE ASSIGNMENTFILE [CHARSET].
	 */
	private int importCourses(String[] args) throws CSVImport.NoDataFoundException
	{
		boolean kurs42 = "kurs42".equalsIgnoreCase(args[1]);
		int f = kurs42 ? 3 : 2;
		String charset = arg(args, f + 2, null);
		String error;
		if (kurs42) {
			Kurs42Import kurs42Import = new Kurs42Import(GlobalInWui.getInstance());
			kurs42Import.setJahrgang(args[2]);
			error = kurs42Import.checkKurseFile(args[f], charset);
			error = error != null ? error : kurs42Import.checkKursZuordnungFile(args[f + 1], charset);
			if (error == null) {
				kurs42Import.importKurse(args[f]);
				kurs42Import.importKurszuordnung(args[f + 1]);
			}
		} else {
			KursImportAllgemeinBeiID byId = new KursImportAllgemeinBeiID(GlobalInWui.getInstance());
			error = byId.checkKurseFile(args[f], charset);
			error = error != null ? error : byId.checkKursZuordnungFile(args[f + 1], charset);
			if (error == null) {
				byId.importKurse(args[f], args[f + 1]);
			}
		}
		out.println(error != null ? error : "courses imported");
		return error != null ? 1 : 0;
	}

	/** Prints the number of readers of each loan group. */
	private int countReaders()
	{
		DoAuslGru doAuslGru = new DoAuslGru();
		doAuslGru.select("*", "AuslGruNi > 0");
		while (doAuslGru.nextRow()) {
			out.println(doAuslGru.getText(A.AUSLGRUBZ) + ": "
					+ Global.getInstance().getDataManager().countLeser(doAuslGru.getIdentifyValueInt()));
		}
		doAuslGru.closeQuery();
		doAuslGru.free();
		return 0;
	}

	/** The counter's loan transaction, as Global builds it for the desktop session. */
	private static lib.common.LendTransaction lendTransaction()
	{
		return Global.getInstance().getLendTransaction(GlobalInWui.getInstance());
	}

	/** The reader of the card, or null after printing the code's not-found message. */
	private lib.data.DoLeser reader(String readerBarcode)
	{
		lib.data.DoLeser reader = new lib.data.DoLeser(GlobalInWui.getInstance());
		if (reader.loadByBarcode(readerBarcode)) {
			return reader;
		}
		out.println(lib.common.R.getString("Leser_nicht_gefunden") + ": " + readerBarcode);
		return null;
	}

	/** Lends to a reader the loan acceptance lets borrow (a blocked reader is refused). */
	private int lend(String readerBarcode, String mediaBarcode) throws Exception
	{
		lib.data.DoLeser reader = reader(readerBarcode);
		if (reader == null) {
			return 1;
		}
		de.lorvatra.middle.AcceptanceCheck.Result accepted = new lib.common.LoanAcceptance(GlobalInWui.getInstance()).checkAccepted(reader, false);
		if (!accepted.isAccepted()) {
			out.println(accepted.message);
			return 1;
		}
		lib.common.LendTransaction lendTransaction = lendTransaction();
		lendTransaction.setIssueDecider(new lib.common.IssueDecider(GlobalInWui.getInstance()));
		return printBookResult(lendTransaction.lend(reader, mediaBarcode, null, this::certify));
	}

	/** Returns a copy; a catalogue-loan code needs the reader's card as well. */
	private int returnMedia(String mediaBarcode, String readerBarcode) throws Exception
	{
		lib.data.DoLeser reader = readerBarcode == null ? new lib.data.DoLeser(GlobalInWui.getInstance()) : reader(readerBarcode);
		return reader == null ? 1 : printBookResult(lendTransaction().returnMedia(reader, mediaBarcode, null, false, this::certify));
	}

	/** Prolongs each loan of the reader as the counter does, copy by copy. */
	private int prolong(String readerBarcode) throws Exception
	{
		lib.data.DoLeser reader = reader(readerBarcode);
		if (reader == null) {
			return 1;
		}
		java.util.List<String> barcodes = new java.util.ArrayList<>();
		lib.data.DoMedien doMedien = new lib.data.DoMedien(GlobalInWui.getInstance());
		lib.data.DoAusl doAusl = new lib.data.DoAusl(GlobalInWui.getInstance());
		doAusl.select(new de.lorvatra.dataobj.WhereConditionForPrepStmts(lib.data.A.LESER_NI, reader.getIdentifyValueInt()));
		while (doAusl.nextRow()) {
			doMedien.load(doAusl.getInt(lib.data.A.MEDIEN_NI));
			barcodes.add(doMedien.getText(lib.data.A.MEDIENETIK));
		}
		doAusl.free();
		doMedien.free();
		// the catalogue loans, by the title's loan code
		lib.data.DoKata doKata = new lib.data.DoKata(GlobalInWui.getInstance());
		lib.data.DoAuslK doAuslK = new lib.data.DoAuslK(GlobalInWui.getInstance());
		doAuslK.select(new de.lorvatra.dataobj.WhereConditionForPrepStmts(lib.data.A.LESER_NI, reader.getIdentifyValueInt()));
		while (doAuslK.nextRow()) {
			doKata.load(doAuslK.getInt(lib.data.A.KATALOG_NI));
			barcodes.add(doKata.getText("LeihCode"));
		}
		doAuslK.free();
		doKata.free();
		if (barcodes.isEmpty()) {
			out.println("no loans: " + reader.getTitledFullName());
			return 1;
		}
		int rc = 0;
		for (String barcode : barcodes) {
			rc |= printBookResult(lendTransaction().prolong(reader, barcode, null, this::certify));
		}
		return rc;
	}

	/** Reserves the title for the reader, with the OPAC's messages. */
	private int reserve(String readerBarcode, int katalogNi)
	{
		lib.data.DoLeser reader = reader(readerBarcode);
		lib.data.DoKata doKata = new lib.data.DoKata(GlobalInWui.getInstance());
		if (reader == null || !doKata.load(katalogNi)) {
			out.println(reader == null ? "" : "no catalogue entry " + katalogNi);
			return 1;
		}
		if (lendTransaction().isReserved(reader.getIdentifyValueInt(), katalogNi)) {
			out.println(lib.common.R.getString("Der_Titel_ist_fuer_diesen_Leser_bereits_vorgemerkt"));
			return 1;
		}
		int ahead = lendTransaction().bookReservation(reader.getIdentifyValueInt(), katalogNi, doKata.getNbrOfAvailableMedia() > 0);
		out.println(lib.common.R.getString("Titel_wurde_vorgemerkt") + ": " + doKata.getText("RAKkurz")
				+ (ahead > 0 ? " - " + ahead + " " + lib.common.R.getString("sind_noch_vor_Ihnen") : ""));
		return 0;
	}

	/** special-days: lists the periods; special-days closed|open FROM [TO [REASON]] adds one (yyyy-mm-dd; an empty TO for the day alone). */
	private int specialDays(String[] args)
	{
		if (args.length < 3) {
			for (lib.data.DoSpecialDay.SpecialDayType type : lib.data.DoSpecialDay.SpecialDayType.values()) {
				for (lib.dto.SpecialDay day : new SpecialDayList(type, out).toSpecialDayList()) {
					out.println(type + " " + day.beginingDate + (day.endingDate == null ? "" : " - " + day.endingDate));
				}
			}
			return 0;
		}
		SpecialDayList list = new SpecialDayList(lib.data.DoSpecialDay.SpecialDayType.valueOf(args[1].toUpperCase()), out);
		return list.add(java.sql.Date.valueOf(args[2]), arg(args, 3, "").isEmpty() ? null : java.sql.Date.valueOf(args[3]), arg(args, 4, "")) ? 0 : 1;
	}

	/** Asks a question of the transaction on the terminal: its lines, then its title. */
	private boolean certify(de.lorvatra.middle.ConfirmationMatter matter)
	{
		for (String line : matter.getLines()) {
			out.println(line);
		}
		try {
			return ask(matter.getTitle());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Prints what the counter shows of a booking and plays its sound; 0 if it was booked. */
	private int printBookResult(lib.common.LendTransaction.BookResult result)
	{
		if (result.newTitle != null) {
			out.println(result.newTitle);
		}
		if (result.visualItems != null) {
			StringBuilder row = new StringBuilder();
			for (Object item : result.visualItems) {
				row.append(row.length() > 0 ? " | " : "").append(item);
			}
			out.println(row);
		}
		result.infoMessages.forEach(out::println);
		if (result.infoMatter != null) {
			out.println(result.infoMatter.getTitle());
			java.util.Arrays.stream(result.infoMatter.getLines()).forEach(out::println);
		}
		if (result.message != null) {
			out.println(result.message);
		}
		out.println(result.booked ? "booked" : "not booked");
		if (result.soundToPlay != null) {
			Global.getInstance().playSoundConcerning(result.soundToPlay);
		}
		return result.booked ? 0 : 1;
	}

	/**
	 * export-catalogue FILE [CHARSET], export-withdrawn FILE [CHARSET], export-mab FILE,
	 * overdue-csv FILE [DAYS], overdue-docx FILE [DAYS], overdue-html [DAYS] [SORT S|T] (into the
	 * user data directory), statistics (the day's counts on standard output): the export or list
	 * run as its window starts it, on this thread.
	 */
	private int export(String[] args) throws InterruptedException
	{
		long start = System.currentTimeMillis() - 2000; // file times may be coarser than the clock
		GlobalInWui esr = GlobalInWui.getInstance();
		String file = arg(args, 1, "");
		int days = args[0].startsWith("overdue-") ? Integer.parseInt(arg(args, args[0].equals("overdue-html") ? 1 : 2, "0")) : 0;
		de.lorvatra.middle.InterruptibleProcess2 process = null;
		de.lorvatra.middle.InterruptibleBatchThread thread = null;
		switch (args[0]) {
		case "export-catalogue":
			lib.common.ExportKatalogData exportKatalogData = new lib.common.ExportKatalogData(file, esr);
			exportKatalogData.set(arg(args, 2, "UTF-8"), null);
			process = exportKatalogData;
			break;
		case "export-withdrawn":
			lib.common.ExportMedienAbg exportMedienAbg = new lib.common.ExportMedienAbg(file, esr);
			exportMedienAbg.set(arg(args, 2, "UTF-8"), null);
			process = exportMedienAbg;
			break;
		case "export-mab":
			thread = new lib.common.ExportMabThread(esr, file);
			break;
		case "overdue-csv":
			lib.common.SlowListCsvExport slowListCsvExport = new lib.common.SlowListCsvExport(esr, file);
			slowListCsvExport.set(0, null, 0, days);
			process = slowListCsvExport;
			break;
		case "overdue-docx":
			lib.common.SlowListDocxExport slowListDocxExport = new lib.common.SlowListDocxExport(esr, file);
			slowListDocxExport.setPreviewDays(days);
			process = slowListDocxExport;
			break;
		case "overdue-html":
			lib.common.SlowMediaList slowMediaList = new lib.common.SlowMediaList(esr);
			slowMediaList.set(arg(args, 2, "S"), days);
			file = Global.getPerpustakaanUserDataDir() + java.io.File.separator + slowMediaList.getFileName();
			thread = slowMediaList;
			break;
		default:
			process = new lib.common.UserStatisticCumulator(esr, new de.lorvatra.dataobj.WhereCondition());
			file = null;
		}
		if (process != null) {
			try {
				process.perform(esr, () -> true, status -> {});
			} finally {
				((de.lorvatra.middle.MustObject) process).free();
			}
		} else {
			thread.start();
			thread.join();
		}
		if (file != null) {
			// most exports only log their failures: no file, an older one or an empty one (unknown charset; the MAB export has none and is empty for an empty catalogue) was not written
			boolean written = (new java.io.File(file).length() > 0 || args[0].equals("export-mab")) && new java.io.File(file).lastModified() >= start;
			out.println((written ? "written: " : "not written: ") + file);
			return written ? 0 : 1;
		}
		return 0;
	}

	/** Mails a reminder to each reader with loans due within the days through the mail server of the settings; the journal goes to the user data directory. */
	private int reminderMails(int previewDays) throws java.io.IOException
	{
		lib.data.ReminderBuffer buffer = new lib.data.ReminderBuffer();
		buffer.load(Global.getInstance().getConnection(), previewDays);
		lib.common.SlowMail slowMail = new lib.common.SlowMail(GlobalInWui.getInstance(), () -> true);
		slowMail.proceed("S", buffer, true, true, true, true, true, Global.getPerpustakaanUserDataDir());
		buffer.free();
		out.println("sent: " + slowMail.getCountSend() + ", failed: " + slowMail.getCountFailed() + ", spared: " + slowMail.getCountIgnore());
		out.println("journal: " + new java.io.File(Global.getPerpustakaanUserDataDir(), slowMail.getFileName()));
		return 0;
	}

	/** Runs the daily reminder mail at the hour of the settings and prints each run's outcome until Enter (or the end of the input). */
	private int reminderScheduler() throws java.io.IOException
	{
		lib.common.reminderMail.ReminderMailScheduler scheduler = new lib.common.reminderMail.ReminderMailScheduler();
		scheduler.setReminderMailObserver(event -> out.println(new java.util.Date() + " reminder mails sent: "
				+ event.getCountOfSpecificMailState(lib.common.reminderMail.ReminderMailSentEvent.MailState.MAIL_SENT) + ", spared: "
				+ event.getCountOfSpecificMailState(lib.common.reminderMail.ReminderMailSentEvent.MailState.MAIL_IGNORED) + ", failed: "
				+ event.getCountOfSpecificMailState(lib.common.reminderMail.ReminderMailSentEvent.MailState.MAIL_FAILED)));
		scheduler.startScheduler();
		out.println("reminder mails daily at " + lib.common.Parameter.getInstance().getValueAsInt(lib.common.Parameter.AUTOMATIC_OVERDUE_MAIL_HOUR) + ":00; Enter stops");
		in.readLine();
		scheduler.stopScheduler();
		return 0;
	}

	/**
	 * Books an invoice (Rechnung rows) for each reader's loans due within the days, numbered from
	 * firstNumber, and with the setting SepaLast = R the SEPA direct-debit file.
	 */
	private int invoices(int firstNumber, int previewDays)
	{
		// Invoicing belongs to the invoice module, which only a licence key unlocks.
		if (!Global.isInvoiceModuleOrCloud()) {
			out.println("invoices: the invoice module is not licensed (" + Global.getInstance().getLicenseDescription() + ")");
			return 1;
		}
		lib.data.ReminderBuffer reminders = new lib.data.ReminderBuffer();
		reminders.load(Global.getInstance().getConnection(), previewDays);
		lib.data.InvoiceBuffer invoices = new lib.data.InvoiceBuffer();
		for (lib.data.ReminderData reminder : reminders.data) {
			lib.data.InvoiceData invoice = new lib.data.InvoiceData(reminder);
			invoice.invoiceNbr = firstNumber + invoices.data.size();
			invoice.buchungszeichen = String.valueOf(invoice.invoiceNbr);
			invoices.data.add(invoice);
		}
		reminders.free();
		new lib.common.InvoiceWriter().book(invoices);
		out.println("invoices booked: " + invoices.data.size() + (invoices.data.isEmpty() ? "" : ", numbers " + firstNumber + " to " + (firstNumber + invoices.data.size() - 1)));
		return 0;
	}

	/**
	 * catalogue-quote lists the catalogue entries with an EAN (id, EAN, title, copies);
	 * catalogue-quote pdf|printer NUMBER ID:QUANTITY ... makes the quote of those entries, as PDF
	 * mailed to the vendor or on the printer.
	 */
	private int catalogueQuote(String[] args)
	{
		lib.service.KatalogService katalogService = new lib.service.KatalogService();
		java.util.Map<Integer, Integer> quantities = new java.util.LinkedHashMap<>();
		for (int i = 3; i < args.length; i++) {
			quantities.put(Integer.valueOf(args[i].split(":")[0]), Integer.valueOf(arg(args[i].split(":"), 1, "1")));
		}
		java.util.List<de.lorvatra.dataobj.Identifier> ids = new java.util.ArrayList<>();
		quantities.keySet().forEach(id -> ids.add(new de.lorvatra.dataobj.Identifier(id)));
		java.util.List<lib.common.catalogQuote.dto.CatalogQuoteTableDto> rows = katalogService.getQuantityInformation(args.length < 4 ? katalogService.getEntriesWithAnEAN() : ids);
		java.util.List<lib.common.catalogQuote.dto.CatalogQuoteExportDto.CatalogEntry> entries = new java.util.ArrayList<>();
		for (lib.common.catalogQuote.dto.CatalogQuoteTableDto row : rows) {
			if (args.length < 4) {
				out.println(row.identifier.getIntIdentifier() + "\t" + row.EAN + "\t" + row.title + "\t" + row.availableQuantity);
			} else {
				entries.add(new lib.common.catalogQuote.dto.CatalogQuoteExportDto.CatalogEntry(row.EAN, row.title,
						quantities.get(row.identifier.getIntIdentifier()), katalogService.getEntryPrice(row.identifier)));
			}
		}
		if (args.length < 4) {
			return 0;
		}
		lib.common.catalogQuote.CatalogQuoteExportService service = "printer".equals(args[1])
				? new lib.common.catalogQuote.CatalogQuoteExportServicePrinterImpl() : new lib.common.catalogQuote.CatalogQuoteExportServicePdfImpl();
		out.println(new lib.common.catalogQuote.CatalogQuoteExport(service).print(new lib.common.catalogQuote.dto.CatalogQuoteExportDto(
				Integer.parseInt(args[2]), lib.common.Parameter.getInstance().getValue(lib.common.Parameter.CRISTAL_CLIENT_ID), entries)));
		return 0;
	}

	/**
	 * id-cards WHERE [card] (readers, on the sheets of the setting AwForm or on the card printer),
	 * reader-list [LOANGROUP], media-labels WHERE [FORM [USED]] and spine-labels WHERE [USED|single]
	 * (copies; spine labels on the sheets of the setting BreForm, or single on the label printer),
	 * reminder-letters [DAYS]: printed on the printer chosen for the job, else the default printer.
	 */
	private int printForms(String[] args)
	{
		Global.getInstance().setGlobalMessageReceiver(out::println);
		String where = arg(args, 1, "1 = 1");
		lib.common.Parameter parameter = lib.common.Parameter.getInstance();
		de.lorvatra.dataobj.ParametersForPrinting printers = Global.getInstance().getParametersForPrintingUser();
		switch (args[0]) {
		case "id-cards":
			if ("card".equals(arg(args, 2, ""))) {
				lib.common.IdCardPrintCardPrinter.print(where, printers.getPrinterName(lib.common.IdCardPrintCardPrinter.class));
			} else {
				lib.common.IdCardPrint.print(where, parameter.getValueAsInt(lib.common.Parameter.AUSWEIS_FORM),
						printers.getPrinterName(lib.common.IdCardPrint.class), GlobalInWui.getInstance());
			}
			break;
		case "reader-list":
			lib.report.LeserListeMitBarcodeEsov list = new lib.report.LeserListeMitBarcodeEsov();
			DoAuslGru doAuslGru = new DoAuslGru();
			if (args.length > 1 && doAuslGru.loadByAuslGruBz(args[1])) {
				list.setAuslGruNi(doAuslGru.getIdentifyValueInt());
			} else if (args.length > 1) {
				out.println("no loan group " + args[1]);
				doAuslGru.free();
				return 1;
			}
			doAuslGru.free();
			list.setPrinter(printers.getPrinterName(lib.report.LeserListeMitBarcodeEsov.class));
			list.print("Reader listing");
			break;
		case "media-labels":
			lib.common.BarcodePrintForMedia labels = new lib.common.BarcodePrintForMedia(GlobalInWui.getInstance(), where,
					GlobalInWui.getInstance(), Integer.parseInt(arg(args, 2, "3")), Integer.parseInt(arg(args, 3, "0")));
			labels.setPrinter(printers.getPrinterName(lib.common.BarcodePrintForMedia.class));
			labels.print(lib.common.R.getString("Medien-Etikett"));
			break;
		case "spine-labels":
			lib.data.DoMedien doMedien = new lib.data.DoMedien(GlobalInWui.getInstance());
			lib.data.DoKata doKata = new lib.data.DoKata(GlobalInWui.getInstance());
			doMedien.select("*", where, A.MEDIENETIK.getFieldName());
			while (doMedien.nextRow()) {
				doKata.load(doMedien.getInt(A.KATALOG_NI));
				if ("single".equals(arg(args, 2, ""))) {
					lib.common.LabelDrawer labelDrawer = new lib.common.LabelDrawer();
					labelDrawer.setData(labelDrawer.new LabelData(doKata.getText("SystemId"), doKata.getText("SignFort")));
					labelDrawer.setPrinter(printers.getPrinterName(lib.common.LabelDrawer.class));
					labelDrawer.print(lib.common.R.getString("Buchruecken-Etiketten"));
				} else {
					Global.getInstance().addLabel(doKata);
				}
			}
			doMedien.closeQuery();
			if (!"single".equals(arg(args, 2, ""))) {
				Global.getInstance().printLabels(Integer.parseInt(arg(args, 2, "0")));
			}
			break;
		default:
			lib.data.ReminderBuffer reminders = new lib.data.ReminderBuffer();
			reminders.load(Global.getInstance().getConnection(), Integer.parseInt(arg(args, 1, "0")));
			out.println("reminder letters: " + reminders.data.size());
			lib.common.SlowLetter letter = new lib.common.SlowLetter(Global.getInstance().getConnection(),
					Integer.parseInt(arg(args, 1, "0")), reminders, true, true, true, false, true, true);
			letter.setPrinter(printers.getPrinterName(lib.common.SlowLetter.class));
			letter.print(lib.common.R.getString("Erinnerung"));
			reminders.free();
		}
		out.println("sent to the printer: " + args[0]);
		return 0;
	}

	/** The argument at the index, or the default when there is none. */
	private static String arg(String[] args, int index, String defaultValue)
	{
		return args.length > index ? args[index] : defaultValue;
	}

	/** Asks a question on the terminal; true for an answer starting with y or j. */
	boolean ask(String question) throws java.io.IOException
	{
		out.print(question + " [y/n] ");
		out.flush();
		String answer = in.readLine();
		return answer != null && (answer.trim().toLowerCase().startsWith("y") || answer.trim().toLowerCase().startsWith("j"));
	}
}
