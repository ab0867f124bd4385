/*
 * Maintenance and lookup routines for a school lending database of readers, loans, media,
 * catalogue entries and loan groups. They cover bulk renames of catalogue and media fields,
 * order-plan positions, loan counts, per-reader book lists, class-level promotion at the
 * school-year change, return-date recalculation, and merging of catalogue entries, readers and
 * duplicate groups. Most methods create their own data objects, select rows, walk them with
 * nextRow, save changes, then close the query and free every object they created. Two prepared
 * statements and one DoAuslK are created lazily, kept in fields and released only by free(). The
 * existsJahrgangEF field is set by getUserBookList and shiftLoanGroup and read by increase, so the
 * most recent of those calls decides how "10" advances.
 */
package lib.common;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.PrepStatementHolder;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoAuslHist;
import lib.data.DoAuslK;
import lib.data.DoBedarPos;
import lib.data.DoBeschaed;
import lib.data.DoKatAuslgru;
import lib.data.DoKata;
import lib.data.DoKataDupl;
import lib.data.DoKataKurse;
import lib.data.DoKataNutz;
import lib.data.DoLeser;
import lib.data.DoLeserKurse;
import lib.data.DoLeserPostn;
import lib.data.DoMahnung;
import lib.data.DoMedien;
import lib.data.DoRechnung;
import lib.data.DoStatMedien;
import lib.data.DoVormerkung;

/**
 * 
 *         This is intended to contain the datamanager stuff.
 */
public class DataManager {

	/**
	 * Suffix that marks a loan group as one for former pupils. shiftLoanGroup skips the
	 * class-level increase for readers in such a group, and getNachfolgeKlasse appends it when no
	 * successor group can be derived.
	 */
	public static final String FORMER = "_ehemalige";

	/**
	 * Result of getUserBookList for one reader. It keeps a flat list of books with no repeated
	 * katalogNi, and also groups the same books by their duplicate-group number kataDuplNi.
	 */
	public class UserBookList {
		/**
		 * One catalogue entry offered to the reader: its catalogue key, short title text and
		 * duplicate-group number.
		 */
		public class Book {
			private int katalogNi;
			private String rakKurz;
			private int kataDuplNi;

			public Book(int katalogNi, String rakKurz, int kataDuplNi) {
				this.katalogNi = katalogNi;
				this.rakKurz = rakKurz;
				this.kataDuplNi = kataDuplNi;
			}

			public String getRakKurz() {
				return rakKurz;
			}

			public int getKatalogNi() {
				return katalogNi;
			}

			public int getKataDuplNi() {
				return kataDuplNi;
			}
		}

		/**
		 * Books that share one kataDuplNi, taken from the first book passed to the constructor.
		 * Its own addBook rejects books from another group and repeated catalogue keys.
		 */
		public class SimilarBookList extends Vector<Book> {
			private int kataDuplNi;

			public SimilarBookList(Book book) {
				kataDuplNi = book.kataDuplNi;
				addBook(book);
			}

			/**
			 * Returns false if the book belongs to another duplicate group or its katalogNi is
			 * already listed. Otherwise the book is appended through the inherited Vector.add,
			 * which returns true.
			 */
			public boolean addBook(Book additionalBook) {
				if (additionalBook.kataDuplNi != kataDuplNi) {
					return false;
				}
				for (Book book : this) {
					if (book.katalogNi == additionalBook.katalogNi) {
						return false;
					}
				}
				return super.add(additionalBook);
			}

			public int getKataDuplNi() {
				return kataDuplNi;
			}
		}

		/**
		 * Package-visible, and set only through the constructor in the shown code.
		 */
		int leserNi;
		private Vector<SimilarBookList> similarBookLists = new Vector<SimilarBookList>();
		boolean preview;
		/**
		 * Class level the list was built for. getUserBookList fills it directly from
		 * DoLeser.getKlassenstufe.
		 */
		public String classLevel; 
		private Vector<Book> booklist = new Vector<Book>();

		public UserBookList(int leserNi, boolean preview) {
			this.leserNi = leserNi;
			this.preview = preview;
		}

		/**
		 * Returns false if the katalogNi is already in booklist. Otherwise the book is appended to
		 * booklist and filed under the first similar list with the same kataDuplNi, or under a new
		 * SimilarBookList. Example: adding katalogNi 5 and then 6, both with kataDuplNi 7, gives
		 * one similar list [5, 6]. Adding 8 with kataDuplNi 9 then opens a second list.
		 */
		public boolean addBook(Book additionalBook) {
			for (Book book : booklist) {
				if (book.katalogNi == additionalBook.katalogNi) {
					return false;
				}
			}
			booklist.add(additionalBook);
			Iterator<SimilarBookList> iter = similarBookLists.iterator();
			while (iter.hasNext()) {
				SimilarBookList sb = iter.next();
				// Stops with false when a similar list already holds this catalogue key. The book
				// has already been appended to booklist at that point.
				for (Book book : sb) {
					if (book.katalogNi == additionalBook.katalogNi) {
						return false;
					}
				}
				if (sb.getKataDuplNi() == additionalBook.kataDuplNi) {
					// Calls the inherited Vector.add, because the group match was already checked
					// on the line above.
					return sb.add(additionalBook);
				}
			}
			return similarBookLists.add(new SimilarBookList(additionalBook));
		}

		public int getLeserNi() {
			return leserNi;
		}

		public boolean isPreview() {
			return preview;
		}

		public Vector<Book> getBooklist() {
			return booklist;
		}

		public Vector<SimilarBookList> getSimilarBooklists() {
			return similarBookLists;
		}
	}

	public static final String[][] specialClasses = { { "11", "EF" }, { "EF", "Q1" }, { "Q1", "Q2" } };

	/**
	 * True when more readers have Jahrgang "EF" than "11". It is recomputed at the start of
	 * getUserBookList and of shiftLoanGroup, and stays false until one of them has run.
	 */
	private boolean existsJahrgangEF;

	/**
	 * Upper bound of the usage-duration loop in getUserBookWc, which adds one class-level range
	 * per duration from 3 up to this value.
	 */
	private static final int MAX_NUTZUNGSDAUER = 9;

	/**
	 * Sets Katalog.SystemId to systemIdNach on every row matching systemIdVon. Returns the number
	 * of updated rows, or 0 when an SQLException is logged. The statement is closed in a finally
	 * block, so a failed update does not leave it open.
	 */
	public int changeSign(String systemIdVon, String systemIdNach) {
		int changes = 0;
		try {
			DoKata doKata = new DoKata();
			WhereCondition wc = new WhereCondition(doKata);
			wc.append(A.SYSTEMID, systemIdVon);
			String sqlText = "update Katalog set SystemId = ? where " + wc.toString();
			Logger.getInstance().debug(getClass(), sqlText);
			PreparedStatement statement = Global.getInstance().getMainConnection().prepareStatement(sqlText);
			try {
				statement.setString(1, systemIdNach);
				changes = statement.executeUpdate();
			} finally {
				statement.close();
			}
			doKata.free();
		} catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
		}
		return changes;
	}

	/**
	 * Renames a room in Medien.RaumBez in the same way as changeSign. Returns the count of updated
	 * rows, or 0 after a logged SQLException.
	 */
	public int changeRaum(String raumVon, String raumNach) {
		int changes = 0;
		try {
			DoMedien doMedien = new DoMedien();
			WhereCondition wc = new WhereCondition(doMedien);
			wc.append("RaumBez", raumVon);
			String sqlText = "update Medien set RaumBez = ? where " + wc.toString();
			Logger.getInstance().debug(getClass(), sqlText);
			PreparedStatement statement = Global.getInstance().getMainConnection().prepareStatement(sqlText);
			try {
				statement.setString(1, raumNach);
				changes = statement.executeUpdate();
			} finally {
				statement.close();
			}
			doMedien.free();
		} catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
		}
		return changes;
	}

	/**
	 * Replaces a catalogue keyword as a whole word in every Katalog row that contains it, then
	 * cleans up the separators. Returns the number of selected rows. Each of those rows is saved,
	 * even when its text ended up unchanged.
	 */
	public int changeCatchword(String fromCatchword, String toCatchword) {
		DoKata doKata = new DoKata();
		int counter = 0;
		String schlagwort;
		String separators = " ;,\n";
		synchronized (doKata) {
			doKata.select("*", WhereCondition.getEntireWordCondition("Schlagwort",
																		fromCatchword,
																		separators));
			while (doKata.nextRow()) {
				counter++;
				schlagwort = doKata.getText("Schlagwort");
				// When the target word already occurs anywhere in the text (a plain substring
				// check), the source word is removed instead of renamed, so the target does not
				// appear twice. Example: "Math; Mathematics" with "Math" to "Mathematics" becomes
				// "; Mathematics", and the steps below reduce that to "Mathematics".
				if (schlagwort.indexOf(toCatchword) == -1) {
					schlagwort = replaceWholeWord(schlagwort, fromCatchword, toCatchword, separators);
				} else {
					schlagwort = replaceWholeWord(schlagwort, fromCatchword, "", separators);
				}
				schlagwort = schlagwort.trim();
				// Removal can leave one separator at either end. Only one leading and one trailing
				// character is stripped, and the result is trimmed again afterwards.
				if (schlagwort.startsWith(";") || schlagwort.startsWith(",")
						|| schlagwort.startsWith("\n")) {
					schlagwort = schlagwort.substring(1);
				}
				if (schlagwort.endsWith(";") || schlagwort.endsWith(",")
						|| schlagwort.endsWith("\n")) {
					schlagwort = schlagwort.substring(0, schlagwort.length() - 1);
				}
				schlagwort = schlagwort.trim();
				// Collapses a pair of the same separator, with up to two spaces between them, into
				// one. Such pairs remain where a word was removed from the middle of the list.
				schlagwort = StringFunctions.replaceAll(schlagwort, ";;", ";");
				schlagwort = StringFunctions.replaceAll(schlagwort, "; ;", ";");
				schlagwort = StringFunctions.replaceAll(schlagwort, ";  ;", ";");
				schlagwort = StringFunctions.replaceAll(schlagwort, ",,", ",");
				schlagwort = StringFunctions.replaceAll(schlagwort, ", ,", ",");
				schlagwort = StringFunctions.replaceAll(schlagwort, ",  ,", ",");
				schlagwort = StringFunctions.replaceAll(schlagwort, "\n\n", "\n");
				schlagwort = StringFunctions.replaceAll(schlagwort, "\n \n", "\n");
				schlagwort = StringFunctions.replaceAll(schlagwort, "\n  \n", "\n");
				doKata.setText("Schlagwort", schlagwort);
				doKata.save();
			}
			doKata.closeQuery();
		}
		doKata.free();
		return counter;
	}

	/**
	 * Replaces word only where it is not directly preceded or followed by a character outside
	 * separators, that is, at the text boundaries or next to a separator. "Math" is therefore not
	 * replaced inside "Mathematics". Both the word and the replacement are quoted, so regex
	 * metacharacters and $ or backslash are taken literally.
	 */
	private static String replaceWholeWord(String text, String word, String replacement, String separators) {
		String nonSeparator = "[^" + Pattern.quote(separators) + "]";
		return text.replaceAll("(?<!" + nonSeparator + ")" + Pattern.quote(word) + "(?!" + nonSeparator + ")",
								Matcher.quoteReplacement(replacement));
	}

	/**
	 * Neue Bestellposten erzeugen für alle Katalogeinträge.
	 * 
	 * @param bedarfPlNi
	 *            bezogen auf Bestell-Ni
	 */
	public void createBedarfPos(int bedarfPlNi) {
		// One new position is written for each catalogue row. Existing positions of the plan are
		// not checked, so a second run adds a second set.
		DoKata doKata = new DoKata();
		DoBedarPos doBedarPos = new DoBedarPos();
		synchronized (doKata) {
			doKata.select("*");
			while (doKata.nextRow()) {
				doBedarPos.newRow();
				doBedarPos.setInt("BedarfPlNi", bedarfPlNi);
				doBedarPos.setInt("KatalogNi", doKata.getInt("KatalogNi"));
				doBedarPos.save();
			}
			doKata.closeQuery();
		}
		doKata.free();
		doBedarPos.free();
	}

	/**
	 * Bestellposten kopieren. Dabei werden nur die Positionen übernommen,
	 * deren Katalogeintrag mit der Ausleihgruppe der Position verknüpft ist.
	 * D.h. neue Posten sind hier nicht dabei.
	 */
	public void copyBedarfPos(int bedarfPlNiFrom, int bedarfPlNiTo) {
		DoBedarPos doBedarPosFrom = new DoBedarPos();
		DoBedarPos doBedarPosTo = new DoBedarPos();
		DoKatAuslgru doKatAuslgru = new DoKatAuslgru();
		synchronized (doBedarPosFrom) {
			// The plan number is concatenated into the where text. DataUtil.moveCorr copies the
			// matching fields into the new row, and the plan number is then overwritten with the
			// target plan.
			doBedarPosFrom.select("*", "BedarfPlNi = " + bedarfPlNiFrom);
			while (doBedarPosFrom.nextRow()) {
				if (doKatAuslgru.isLinked(doBedarPosFrom.getInt("KatalogNi"),
											doBedarPosFrom.getInt("AuslGruNi"))) {
					doBedarPosTo.newRow();
					DataUtil.moveCorr(doBedarPosFrom, doBedarPosTo);
					doBedarPosTo.setInt("BedarfPlNi", bedarfPlNiTo);
					doBedarPosTo.save();
				}
			}
			doBedarPosFrom.closeQuery();
		}
		doBedarPosFrom.free();
		doBedarPosTo.free();
		doKatAuslgru.free();
	}

	/**
	 * Created on the first countLeser call and closed in free().
	 */
	private PrepStatementHolder psCountLeser;

	/**
	 * Returns the number of readers in the given loan group. It returns 0 when no row comes back
	 * or an SQLException is logged. The shared statement is locked while its parameter is set and
	 * the query runs, so concurrent callers do not overwrite each other's parameter.
	 */
	public int countLeser(int auslGruNi) {
		try {
			if (psCountLeser == null) {
				psCountLeser = new PrepStatementHolder("select count(leserNi) from Leser where AuslGruNi = ?");
			}
			PreparedStatement stmt = psCountLeser.getPreparedStatement(Global.getInstance().getMainConnection());
			synchronized (stmt) {
				stmt.setInt(1, auslGruNi);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		} catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
		}
		return 0;
	}

	/**
	 * Both fields are created on the first call of mediaCodestOnLoan and released in free().
	 */
	private PrepStatementHolder onLoanStmt;
	private DoAuslK doAuslK;

	/**
	 * Counts the entries returned by mediaCodestOnLoan. This includes the placeholder entries for
	 * DoAuslK rows, so the count is the number of lent items plus those rows.
	 */
	public int countOnLoan(int katalogNi, int leserNi) {
		Vector<String> mediaCodes = mediaCodestOnLoan(katalogNi, leserNi);
		return mediaCodes.size();
	}

	/**
	 * Collects the MedienEtik label of every item of the catalogue entry that the reader currently
	 * has on loan, by joining Ausleihe, Leser and Medien. It then adds one placeholder per
	 * matching DoAuslK row. A logged SQLException skips only the first part, and the DoAuslK rows
	 * are still counted.
	 */
	public Vector<String> mediaCodestOnLoan(int katalogNi, int leserNi) {
		Vector<String> result = new Vector<String>();
		if (onLoanStmt == null) {
			onLoanStmt = new PrepStatementHolder("select Medien.MedienEtik "
													+ "from (Ausleihe join Leser on Ausleihe.LeserNi = Leser.LeserNi) join Medien on Medien.MedienNi = Ausleihe.MedienNi "
													+ "where Medien.KatalogNi = ? and Ausleihe.LeserNi = ?");
		}
		try {
			PreparedStatement stmt = onLoanStmt.getPreparedStatement(Global.getInstance().getMainConnection());
			stmt.setInt(1, katalogNi);
			stmt.setInt(2, leserNi);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
		}
		if (doAuslK == null) {
			doAuslK = new DoAuslK(Global.getInstance().getMainConnection());
		}
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doAuslK);
		wc.append(A.LESER_NI, leserNi);
		wc.append(A.KATALOG_NI, katalogNi);
		doAuslK.select("*", wc);
		// Every DoAuslK row of the reader and catalogue entry adds a placeholder "x".
		while (doAuslK.nextRow()) {
			result.add("x");
		}
		return result;
	}

	public UserBookList getUserBookList(int leserNi, ExtendedDataObjectConstructionDetails edocd) {
		return getUserBookList(leserNi, edocd, false);
	}

	/**
	 * Builds the list of catalogue entries a reader should receive, for the current or, with
	 * preview, the next school year. It uses two passes. First it reads catalogue rows matching
	 * the reader's class level, languages, branch, bilingual and religion fields, with SperrKatNi
	 * 0, ordered by SortFolge. Then it reads DoKataNutz rows under the same attributes without the
	 * extra language-level alternatives. Entries from both passes go through matchingKurse, and
	 * UserBookList.addBook drops repeated catalogue keys.
	 */
	public UserBookList getUserBookList(int leserNi, ExtendedDataObjectConstructionDetails edocd, boolean preview) {
		DoLeser doLeser = new DoLeser(edocd);
		DoKata doKata = new DoKata(edocd);
		DoKataDupl doKataDupl = new DoKataDupl(edocd);
		DoKataNutz doKataNutz = new DoKataNutz(edocd);
		DoLeserKurse doLeserKurse = new DoLeserKurse(edocd);
		DoKataKurse doKataKurse = new DoKataKurse(edocd);
		// Refreshes the shared EF flag before anything else, so that increase calls during this
		// run see the current reader counts.
		existsJahrgangEF = doLeser.count(A.JAHRGANG, "EF") - doLeser.count(A.JAHRGANG, "11") > 0;
		UserBookList ubl = new UserBookList(leserNi, preview);
		String jahrgang = "";
		synchronized (doLeser) {
			doLeser.load(leserNi);
			jahrgang = doLeser.getKlassenstufe(preview);
			ubl.classLevel = jahrgang;
			Logger.getInstance().debug(	getClass(),
										"building user book list for LeserNi = "
												+ leserNi
												+ " / jahrgang = "
												+ jahrgang
												+ " / preview = "
												+ preview);
		}
		// Readers without a class level, or with level "0", get an empty list. getUserBookWc also
		// relies on a non-empty level to close its outermost bracket.
		if (!"".equals(jahrgang) && !"0".equals(jahrgang)) {
			WhereCondition userBookWc = getUserBookWc(doLeser, doKata, jahrgang, true);
			Logger.getInstance().debug(	getClass(),
										"user = " + doLeser.getTitledFullName() + " Jahrgang "
												+ jahrgang);
			// The catalogue query runs only when the built condition text is longer than six
			// characters. Otherwise the list stays empty and neither pass runs.
			if (userBookWc.toString().length() > 6) {
				WhereCondition wc = new WhereCondition();
				wc.openBracket();
				wc.append(userBookWc);
				wc.append("SperrKatNi", 0);
				wc.closeBracket();
				Logger.getInstance().debug(getClass(), "where condition = " + wc.toString());
				synchronized (doKata) {
					doKata.select("KatalogNi, RAKkurz, NutzDauer",
									wc,
									"SortFolge");
					while (doKata.nextRow()) {
						// getDuplicateNi supplies the number that UserBookList uses to group
						// entries into similar lists.
						int katNi = doKata.getIdentifyValueInt();
						int katDupNi = doKataDupl.getDuplicateNi(katNi);
						if (matchingKurse(	leserNi,
											doKata,
											doKataKurse,
											doLeserKurse,
											jahrgang)) {
							UserBookList.Book book = ubl.new Book(	katNi,
																	doKata.getText("RAKkurz"),
																	katDupNi);
							ubl.addBook(book);
						}
					}
					doKata.closeQuery();
				}
				synchronized (doKataNutz) {
					doKataNutz.select(	"KatalogNi",
										getUserBookWc(doLeser, doKata, jahrgang, false));
					while (doKataNutz.nextRow()) {
						int katNi = doKataNutz.getInt(A.KATALOG_NI);
						int katDupNi = doKataDupl.getDuplicateNi(katNi);
						// DoKataNutz yields only catalogue keys. Loading the catalogue row
						// supplies the usage duration and RAKkurz text that matchingKurse and Book
						// need.
						doKata.load(katNi);
						if (matchingKurse(	leserNi,
											doKata,
											doKataKurse,
											doLeserKurse,
											jahrgang)) {
							UserBookList.Book book = ubl.new Book(	katNi,
																	doKata.getText("RAKkurz"),
																	katDupNi);
							ubl.addBook(book);
						}
					}
					doKataNutz.closeQuery();
				}
			}
		}
		doLeser.free();
		doKata.free();
		doKataDupl.free();
		doKataNutz.free();
		doLeserKurse.free();
		doKataKurse.free();
		return ubl;
	}

	/**
	 * Builds the nested condition that a catalogue entry must meet for the reader. Optional
	 * equal-or-empty tests on ZweigId, BilingId and ReligionId are added when the reader has a
	 * value. Next comes a class-level block that widens with the usage duration, followed by
	 * foreign-language tests for FrSpra1Id to FrSpra4Id. With katalogSearch, languages 2 to 4 also
	 * accept entries whose Klassenst2 to Klassenst4 field equals the reader's level.
	 */
	private WhereCondition getUserBookWc(DoLeser doLeser,
											DoKata doKata,
											String jahrgang,
											boolean katalogSearch) {
		WhereCondition wc = new WhereCondition(doKata);
		if (doLeser.getText("ZweigId").length() > 0) {
			wc.appendEqualsOrEmpty("ZweigId", doLeser.getText("ZweigId"));
		}
		if (doLeser.getText("BilingId").length() > 0) {
			wc.appendEqualsOrEmpty("BilingId", doLeser.getText("BilingId"));
		}
		if (doLeser.getText("ReligionId").length() > 0) {
			wc.appendEqualsOrEmpty("ReligionId", doLeser.getText("ReligionId"));
		}
		String[] frSpra = new String[4];
		for (int i = 0; i < frSpra.length; i++) {
			int nbr = i + 1;
			frSpra[i] = doLeser.getText("FrSpra" + nbr + "Id");
		}
		// Three brackets are opened. The inner one closes after the class-level block and the
		// middle one after the language tests. The outer one closes only when jahrgang is
		// non-empty, after the optional language-level alternative.
		wc.openBracket();
		wc.openBracket();
		wc.openBracket();
		wc.append("Klassenstu", jahrgang);
		try {
			// Example for jahrgang "Q2": "Q2" itself, or NutzDauer 2 with "Q1", or NutzDauer at
			// least 3 with a level between "EF" and "Q2", and so on down the chain. Ranges whose
			// lower level does not compare above "00" are skipped.
			String minJahrgang = reduce(jahrgang, 1);
			if (minJahrgang.compareTo("00") > 0) {
				wc.append(WhereCondition.OR, A.NUTZUNGSDAUER.getFieldName(), 2);
				wc.append("Klassenstu", minJahrgang);
				for (int i = 3; i <= MAX_NUTZUNGSDAUER; i++) {
					minJahrgang = reduce(jahrgang, i - 1);
					if (minJahrgang.compareTo("00") > 0) {
						wc.append(WhereCondition.OR, A.NUTZUNGSDAUER.getFieldName(), ">=", i);
						wc.append("Klassenstu", ">=", minJahrgang);
						wc.append("Klassenstu", "<=", jahrgang);
					}
				}
			}
		} catch (NumberFormatException e) {
			Logger.getInstance().debug(getClass(), e.getMessage() + " for jahrgang " + jahrgang);
		}
		wc.closeBracket();
		if (frSpra[0].length() > 0) {
			wc.appendEqualsOrEmpty("FrSpra1Id", frSpra[0]);
		}
		for (int i = 1; i < frSpra.length; i++) {
			int nbr = i + 1;
			// For the catalogue search, a language 2 to 4 test only applies where Klassenst2 to
			// Klassenst4 is set, and it is combined through appendEqualsOrEmptyAsOrCombination.
			// The DoKataNutz pass uses plain appendEqualsOrEmpty.
			if (katalogSearch) {
				wc.openBracket();
				wc.append("Klassenst" + nbr, "<>", "");
				wc.appendEqualsOrEmptyAsOrCombination("FrSpra" + nbr + "Id", frSpra[i]);
				wc.closeBracket();
			} else {
				wc.appendEqualsOrEmpty("FrSpra" + nbr + "Id", frSpra[i]);
			}
		}
		wc.closeBracket();
		if (katalogSearch) {
			// Collects, for each of languages 2 to 4 the reader has, the pair of that language and
			// that language's class-level field equal to jahrgang. The result is appended as an OR
			// combination only if anything was added.
			WhereCondition wc2 = new WhereCondition(doKata);
			for (int i = 1; i < frSpra.length; i++) {
				if (frSpra[i].length() > 0) {
					int nbr = i + 1;
					wc2.appendOr("FrSpra" + nbr + "Id", frSpra[i]);
					wc2.append("Klassenst" + nbr, jahrgang);
				}
			}
			if (wc2.toString().length() > 0) {
				wc.openBracketAsOrCombination();
				wc.append(wc2);
				wc.closeBracket();
			}
		}
		if (jahrgang.length() > 0) {
			wc.closeBracket();
		}
		return wc;
	}

	/**
	 * Lowers a class level by amount steps. The upper levels follow the fixed chain Q2, Q1, EF,
	 * "10". Past "10", the digit part is lowered through StringFunctions.decreaseDigits. Example:
	 * reduce("Q2", 5) returns nothing early, continues from "10" with amount 2 and lowers the
	 * digits of "10" by two.
	 */
	public String reduce(String jahrgang, int amount) {
		if ("Q2".equals(jahrgang)) {
			if (amount == 1) {
				return "Q1";
			}
			if (amount == 2) {
				return "EF";
			}
			if (amount == 3) {
				return "10";
			}
			jahrgang = "10";
			amount -= 3;
		} else if ("Q1".equals(jahrgang)) {
			if (amount == 1) {
				return "EF";
			}
			if (amount == 2) {
				return "10";
			}
			jahrgang = "10";
			amount -= 2;
		} else if ("EF".equals(jahrgang)) {
			if (amount == 1) {
				return "10";
			}
			jahrgang = "10";
			amount--;
		}
		// A level without digits logs a debug message and yields an empty string, or "0" after
		// padding for a one-character level. Callers compare the result against "00", so such
		// levels add no range there.
		String result = "";
		String classLevelString = StringFunctions.extractDigitPart(jahrgang);
		if (classLevelString.length() > 0) {
			String newClassLevelString = StringFunctions.decreaseDigits(classLevelString, amount);
			result = StringFunctions.replaceAll(jahrgang, classLevelString, newClassLevelString);
		} else {
			Logger.getInstance().debug(getClass(), "Jahrgang missing");
		}
		// Pads by one leading zero when lowering shortened the text, so that two-digit levels keep
		// comparing correctly as strings against "00" and each other.
		if (result.length() < jahrgang.length()) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Moves a class level up by one. "10" becomes "EF" only when the last getUserBookList or
	 * shiftLoanGroup call found more EF readers than "11" readers. Otherwise "10" becomes "11",
	 * since existsJahrgangEF stays false until one of those methods has run.
	 */
	public String increase(String jahrgang) {
		if (existsJahrgangEF && "10".equals(jahrgang)) {
			return "EF";
		}
		if ("EF".equals(jahrgang)) {
			return "Q1";
		}
		if ("Q1".equals(jahrgang)) {
			return "Q2";
		}
		// Levels other than "10" (with the EF flag), EF and Q1 are raised through the digit part,
		// with the same empty-result and zero-padding rules as reduce.
		String result = "";
		String classLevelString = StringFunctions.extractDigitPart(jahrgang);
		if (classLevelString.length() > 0) {
			String newClassLevelString = StringFunctions.increaseDigits(classLevelString);
			result = StringFunctions.replaceAll(jahrgang, classLevelString, newClassLevelString);
		} else {
			Logger.getInstance().debug(getClass(), "Jahrgang missing");
		}
		if (result.length() < jahrgang.length()) {
			result = "0" + result;
		}
		Logger.getInstance().debug(getClass(), "increasing jahrgang " + jahrgang + " = " + result);
		return result;
	}

	/**
	 * Check the Kurse between the Leser and the DoKata which is in the
	 * instance.
	 * 
	 * @return true if no Kurse available, too, to check, or if the Kurse
	 *         matches somehow.
	 */
	private boolean matchingKurse(int leserNi,
									DoKata doKata,
									DoKataKurse doKataKurse,
									DoLeserKurse doLeserKurse,
									String jahrgangGesucht) {
		// A course matches if the reader is linked to the course in the searched level. Failing
		// that, a match is also accepted if the reader took that course in one of the earlier
		// levels covered by the usage duration, counted back from the course row's own Jahrgang.
		// Example: course row "Q1" with usage duration 3 checks "EF" for i = 2 and "10" for i = 3.
		Logger.getInstance().debug(getClass(), "Kurs-Check, Jahrgang gesucht = " + jahrgangGesucht);
		boolean result = false;
		int counter = 0;
		// A missing usage duration of 0 counts as one year, and a course row with duration 0 takes
		// the catalogue entry's value.
		int standardNutzungsdauer = doKata.getInt(A.NUTZUNGSDAUER);
		if (standardNutzungsdauer == 0) {
			standardNutzungsdauer = 1;
		}
		synchronized (doKataKurse) {
			WhereConditionForPrepStmts wck = new WhereConditionForPrepStmts(doKataKurse);
			wck.append(A.KATALOG_NI, doKata.getIdentifyValueInt());
			doKataKurse.select("*", wck);
			while (doKataKurse.nextRow()) {
				counter++;
				int nutzungsdauer = doKataKurse.getInt(A.NUTZUNGSDAUER);
				if (nutzungsdauer == 0) {
					nutzungsdauer = standardNutzungsdauer;
				}
				String jahrgangKK = doKataKurse.getText(A.JAHRGANG);

				if (doLeserKurse.isLinked(leserNi, doKataKurse.getText(A.KURS_KB), jahrgangGesucht)) {
					result = true;
					// A match stops only the inner loop over earlier levels. The outer loop over
					// course rows keeps running, but result stays true.
					break;
				} else {
					for (int i = 2; i <= nutzungsdauer ; i++) {
						String jahrgangForIteration = reduce(jahrgangKK, i - 1);
						if (jahrgangForIteration.compareTo("00") > 0) {
							WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doLeserKurse);
							wc.append(A.LESER_NI, leserNi);
							wc.append("KursKb", doKataKurse.getText(A.KURS_KB));
							wc.append("Jahrgang", jahrgangForIteration);
							Logger.getInstance().debug(getClass(), "wc = " + wc);
							doLeserKurse.select("*", wc, "LeserNi, KursKb, Jahrgang");
							if (doLeserKurse.nextRow()) {
								Logger.getInstance().debug(getClass(), "found!");
								result = true;
								break;
							}
							doLeserKurse.closeQuery();
						}
					}
				}
			}
			doKataKurse.closeQuery();
		}
		// An entry without any course rows always matches.
		if (counter == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Reads as many digits from the Comobographical String as available. If no
	 * digits are found, 0 gets returned. Example: 09/10 returns 9, 11/12
	 * returns 11.
	 * 
	 * @param combinedExpr
	 */
	public static synchronized int getSchoolClassLevel(String combinedExpr) {
		String digitPart = StringFunctions.extractDigitPart(combinedExpr);
		if (digitPart.length() == 0) {
			return 0;
		} else {
			return Integer.valueOf(digitPart);
		}
	}

	/**
	 * In Abhängigkeit vom Feld Leser.Jahrgang muss das Feld Leser.AuslGruNi
	 * weitergestellt werden. Diese vor allem zum Schuljahreswechsel nötige
	 * Operation muss dann durchgeführt werden, wenn die Klassenstufe sich
	 * verändert hat - oder die Klasse weggefallen ist.
	 * 
	 * Für jede der gefundenen Ausleihgruppen, die von irgendeinem Benutzer
	 * belegt ist, wird ermittelt, zu welcher Gruppe die Benutzer versetzt
	 * werden sollen, und dann für alle User dieser Ausleihgruppe erledigt.
	 * 
	 * Besondere Fälle
	 * 
	 * a) AuslGruBz "Abgänger" wird ersetzt durch "Abgänger" + FORMER.
	 * b) Eine AuslGruBz enthält keine Ziffern, wie A-B-C.
	 * Diese wird dann um den Standardtext für ehemalige Schüler erweitert. Dies
	 * führt zu a).
	 * 
	 * @return Anzahl weitergestellter Benutzer
	 */
	public int shiftLoanGroup() {
		// Runs in two passes over the readers. The first pass moves loan groups. A preset
		// follow-up group in FoAuslGrNi is taken and cleared. Otherwise, for a non-archive group,
		// the successor group named by getNachfolgeKlasse is loaded, or created when missing. The
		// second pass raises Jahrgang with increase, or takes a preset FoJahrgang and clears it.
		int counter = 0;
		DoAuslGru doAuslGru = new DoAuslGru();
		DoAuslGru doAuslGruVersetzt = new DoAuslGru();
		int lastAuslGruNi = -1;
		DoLeser doLeser = new DoLeser();
		doLeser.setSilentUpdate(true);
		// Computed before either pass, so every increase call in the second pass sees the reader
		// counts from before any level changed.
		existsJahrgangEF = doLeser.count(A.JAHRGANG, "EF") - doLeser.count(A.JAHRGANG, "11") > 0;
		WhereCondition wc = new WhereCondition(doLeser);
		wc.append(A.AUSLGRUNI, ">", 0);
		wc.append(WhereCondition.OR, "FoAuslGrNi", ">", 0);
		// Rows are ordered by AuslGruNi, so the loaded group is reloaded only when the key
		// changes, as cached in lastAuslGruNi.
		doLeser.select("*", wc, "AuslGruNi");
		while (doLeser.nextRow()) {
			if (doLeser.getInt("FoAuslGrNi") > 0) {
				doLeser.setInt(A.AUSLGRUNI, doLeser.getInt("FoAuslGrNi"));
				doLeser.setInt("FoAuslGrNi", 0);
			} else {
				int auslGruNi = doLeser.getInt(A.AUSLGRUNI);
				if (auslGruNi != lastAuslGruNi) {
					doAuslGru.load(auslGruNi);
					lastAuslGruNi = auslGruNi;
				}
				if (!doAuslGru.getBoolean("AuslGruIstArchiv")) {
					String auslGruBzVersetzt = getNachfolgeKlasse(	doAuslGruVersetzt,
																	doAuslGru.getText(A.AUSLGRUBZ),
																	doAuslGru.getText(A.AUSLGRUBZF));
					if (!doAuslGruVersetzt.loadByAuslGruBz(auslGruBzVersetzt)) {
						// Schüler versetzen, aber neue Gruppe ist noch nicht
						// angelegt.
						doAuslGruVersetzt.newRowWithNextIdentifierAllocation();
						doAuslGruVersetzt.setText(A.AUSLGRUBZ, auslGruBzVersetzt);
						doAuslGruVersetzt.save();
					}
					doLeser.setInt(A.AUSLGRUNI, doAuslGruVersetzt.getIdentifyValueInt());
				}
			}
			// The returned counter counts only readers saved successfully in this first pass. The
			// level changes in the second pass are not counted.
			if (doLeser.save()) {
				counter++;
			}
		}
		doLeser.closeQuery();

		// The cache is reset because doAuslGru may now hold a different group than the first pass
		// ended with.
		lastAuslGruNi = -1;
		wc = new WhereCondition(doLeser);
		wc.append(A.JAHRGANG, ">", "");
		wc.appendOr("FoJahrgang", ">", "");
		doLeser.select(A.JAHRGANG.getFieldName() + ", FoJahrgang, AuslGruNi", wc, "AuslGruNi");
		while (doLeser.nextRow()) {
			if (!"".equals(doLeser.getText("FoJahrgang"))) {
				doLeser.setText(A.JAHRGANG, doLeser.getText("FoJahrgang"));
				doLeser.setText("FoJahrgang", "");
			} else {
				boolean isToShift = true;
				int auslGruNi = doLeser.getInt(A.AUSLGRUNI);
				if (auslGruNi > 0) {
					if (auslGruNi != lastAuslGruNi) {
						doAuslGru.load(auslGruNi);
						lastAuslGruNi = auslGruNi;
					}
					// This check uses the group assigned in the first pass. Readers just moved
					// into a group ending with FORMER, or into an archive group, keep their level.
					if (doAuslGru.getBoolean("AuslGruIstArchiv")
							|| doAuslGru.getText(A.AUSLGRUBZ).endsWith(FORMER)) {
						isToShift = false;
					}
				}
				if (isToShift) {
					doLeser.setText(A.JAHRGANG, increase(doLeser.getText(A.JAHRGANG)));
				}
			}
			doLeser.save();
		}
		doLeser.closeQuery();
		doAuslGru.free();
		doAuslGruVersetzt.free();
		doLeser.free();
		return counter;
	}

	/**
	 * Bildet den Bezeichner für die Folgegruppe einer Ausleihgruppe. Es wird
	 * also ein Vorgänger auf einen nachfolgenden Jahrgang weitergestellt.
	 * 
	 * Die Datenobjekt-Instanz verändert ihren aktuellen Datensatz.
	 * 
	 * @param doAuslToUseForLoad
	 *            Das Datenobjekt
	 * @param auslGruBz
	 *            Der Vorgängerbezeichner
	 * @param auslGruBzF
	 *            Der bereits vergebene Folgebezeichner
	 * @return Folgebezeichner gemäß folgender Regeln. a) Wenn ein
	 *         Folgebezeichner bereits vergeben war, wird dieser verwendet - vor
	 *         allem wegen Sitzenbleibern. b) wenn der Vorgängerbezeichner als
	 *         abgehängt gekennzeichnet ist (da ehemalig), so wird dieser Wert
	 *         als result verwendet. c) Wenn im Vorgängerbezeichner keine
	 *         Ziffern sind, wird FORMER dran gehängt. d) In allen anderen
	 *         Fällen wird der bestehende Wert um 1 erhöht; existiert diese
	 *         Gruppe nicht, wird FORMER an den Vorgängerbezeichner gehängt.
	 */
	public String getNachfolgeKlasse(DoAuslGru doAuslToUseForLoad, String auslGruBz, String auslGruBzF) {
		// Example without a preset successor: "5a" becomes "5a" with its digit part replaced by
		// StringFunctions.increaseDigits. If no group of that name exists, the result falls back
		// to "5a" + FORMER. String.replace changes every occurrence of the digit text, not only
		// the first.
		String result = auslGruBzF;
		if ("".equals(auslGruBzF)) {
			if (auslGruBz.endsWith(FORMER)) { // Das ist auch der Fall, wenn der
												// User ehemals ist. Hier fehlt
												// also eine Unterscheidung!
				result = auslGruBz;
			} else {
				String digitPart = StringFunctions.extractDigitPart(auslGruBz);
				if ("".equals(digitPart)) {
					if (!result.endsWith(FORMER)) {
						// Hier braucht wegen Fall a) doAuslToUseForLoad nicht
						// definiert zu sein.
						result = auslGruBz + FORMER;
					}
				} else {
					result = auslGruBz.replace(digitPart, StringFunctions.increaseDigits(digitPart));
					// On success, doAuslToUseForLoad is left positioned on the successor group.
					if (!doAuslToUseForLoad.loadByAuslGruBz(result)) {
						if (!result.endsWith(FORMER)) {
							result = auslGruBz + FORMER;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Dynamisches Neuberechnen des Rückgabedatums für alle Ausleihen.
	 */
	public int actualizeReturnDate(ExtendedDataObjectConstructionDetails edocd) {
		return actualizeReturnDate(edocd, 0);
	}

	/**
	 * Dynamisches Neuberechnen des Rückgabedatums für alle Ausleihen.
	 * 
	 * @param leserNi
	 *            kann 0 sein, dann wird der selekt auf alle Ausleihen
	 *            durchgeführt; ansonsten nur für einen Leser.
	 * @return Anzahl der Änderungen
	 */
	public int actualizeReturnDate(ExtendedDataObjectConstructionDetails edocd, int leserNi) {
		// Only loans whose catalogue entry has at least the configured minimum number of media get
		// a new date. The target date comes from DoAusl.getTargetDateForKatalogNi, using the
		// reader's loan group, reader group, class level (next year's when
		// PREVIEW_NEXT_SCHOOL_YEAR is set) and the loan date. A null result leaves the date
		// unchanged.
		Logger.getInstance().debug(getClass(), "starting return date actualization");
		DoAusl doAusl = new DoAusl(edocd);
		doAusl.setSilentUpdate(true);
		DoMedien doMedien = new DoMedien(edocd);
		DoLeser doLeser = new DoLeser(edocd);
		int minItemAmountToApplySchoolYearEnding = Parameter.getInstance()
														.getValueAsInt(Parameter.MINIMAL_ITEM_AMOUNT_TO_APPLY_SCHOOLYEAR_ENDING);
		int counter = 0;
		if (leserNi > 0) {
			doAusl.select("*", new WhereCondition(doAusl, A.LESER_NI, leserNi));
		} else {
			// Without a reader, every loan is read, ordered by LeserNi.
			doAusl.select("*", (WhereCondition) null, "LeserNi");
		}
		while (doAusl.nextRow()) {
			doMedien.load(doAusl.getInt(A.MEDIEN_NI));
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doMedien);
			wc.append(A.KATALOG_NI, doMedien.getInt(A.KATALOG_NI));
			// Counts all media of the loaned item's catalogue entry, not only the ones on loan.
			int mediaAmount = doMedien.count(wc);
			if (mediaAmount >= minItemAmountToApplySchoolYearEnding) {
				doLeser.load(doAusl.getInt(A.LESER_NI));
				Date actualReturnDate = doAusl.getDate("Rueckgabe");
				Date
					newReturnDate =
						doAusl.getTargetDateForKatalogNi(	doMedien.getInt(A.KATALOG_NI),
															doAusl.getInt(A.LESER_NI),
															doLeser.getInt(A.AUSLGRUNI),
															doLeser.getInt(A.LESERGRUNI),
															false,
															doLeser.getKlassenstufe(Parameter.getInstance()
																								.getValueAsBoolean(Parameter.PREVIEW_NEXT_SCHOOL_YEAR)),
															doAusl.getDate("AuslDatum"));
				if (newReturnDate != null && !newReturnDate.equals(actualReturnDate)) {
					counter++;
					Logger.getInstance().debug(	getClass(),
												"changing return date from " + actualReturnDate + " to "
														+ newReturnDate);
					doAusl.setDate("Rueckgabe", newReturnDate);
					doAusl.save();
				}
			}
		}
		doAusl.closeQuery();
		doAusl.free();
		doMedien.free();
		doLeser.free();
		Logger.getInstance().debug(getClass(), "return date actualization finished");
		return counter;
	}

	/**
	 * In DoKata für jeden nicht den ersten Eintrag wird der Datensatz gelöscht
	 * und dessen Medien mit dem ersten Eintrag verknüpft. Diese Methode geht
	 * davon aus, dass es sich um sehr ähnliche Einträge handelt, so dass nur
	 * Medien migriert werden müssen. Sie muss also natürlich mit Vorsicht
	 * benutzt werden. Die Identifyer im Parameter müssen bereits ermittelt sein
	 * (select von Kata abgeschlossen).
	 * 
	 * @param katalogIds
	 *            Genau ein Eintrag ist der Ziel-Datensatz, alle anderen, auf
	 *            den Identifyer folgenden Datensätze, verschwinden.
	 */
	public void mergeMedia(Vector<Identifier> katalogIds, ExtendedDataObjectConstructionDetails edocd) {
		mergeMedia(katalogIds.toArray(new Identifier[katalogIds.size()]), edocd);
	}

	/**
	 * In DoKata für jeden nicht den ersten Eintrag wird der Datensatz gelöscht
	 * und dessen Medien mit dem ersten Eintrag verknüpft. Diese Methode geht
	 * davon aus, dass es sich um sehr ähnliche Einträge handelt, so dass nur
	 * Medien migriert werden müssen. Sie muss also natürlich mit Vorsicht
	 * benutzt werden. Die Identifyer im Parameter müssen bereits ermittelt sein
	 * (select von Kata abgeschlossen).
	 * 
	 * @param katalogIds
	 *            Genau ein Eintrag ist der Ziel-Datensatz, alle anderen, auf
	 *            den Identifyer folgenden Datensätze, verschwinden.
	 */
	public void mergeMedia(Identifier[] katalogIds, ExtendedDataObjectConstructionDetails edocd) {
		// Uses the first identifier as the target. Arrays with zero or one element change nothing.
		// For each further entry, its media are re-pointed before its catalogue row is deleted, so
		// no medium is left referring to a deleted entry.
		DoMedien doMedien = new DoMedien(edocd);
		DoKata doKata = new DoKata(edocd);
		for (int i = 1; i < katalogIds.length; i++) {
			doMedien.select("*", "KatalogNi = " + katalogIds[i].getIntIdentifier());
			while (doMedien.nextRow()) {
				doMedien.setInt("KatalogNi", katalogIds[0].getIntIdentifier());
				doMedien.save();
			}
			doMedien.closeQuery();
			doKata.delete(katalogIds[i]);
		}
		doMedien.free();
		doKata.free();
	}

	/**
	 * In DoAusl, DoAuslHist, DoAuslK, DoBeschaed, DoLeserPostn, DoMahnung,
	 * DoRechnung, DoStatMedien, DoVormerkung wird der fromLeserId durch den
	 * toLeserId ersetzt. Zusätzlich wird die Extern-ID des Leser aus der From-Id
	 * in die To-Id kopiert, im Fall From-Id habe eine und To-Id keine. Ferner
	 * wird der Datensatz fromLeserId in Leser gelöscht - ohne Prüfung
	 * irgendwelcher Verknüpfungen. Funktion analog mergeMedia()
	 */
	public void mergeUser(int fromLeserId, int toLeserId, ExtendedDataObjectConstructionDetails edocd) {
		// Reassigns all dependent rows before the source reader is deleted. The extern ID is
		// copied only when the source has one and the target has none.
		DoAusl doAusl = new DoAusl(edocd);
		DoLeser doLeser = new DoLeser(edocd);
		changeLeserNi(doAusl, fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoAuslHist(edocd), fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoAuslK(edocd), fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoBeschaed(edocd), fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoLeserPostn(edocd), fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoMahnung(edocd), fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoRechnung(edocd), fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoStatMedien(edocd), fromLeserId, toLeserId);
		changeLeserNiAndFree(new DoVormerkung(edocd), fromLeserId, toLeserId);
		doLeser.load(fromLeserId);
		String fromExternID = doLeser.getText(A.EXTERN_ID);
		if (!"".equals(fromExternID)) {
			doLeser.load(toLeserId);
			if ("".equals(doLeser.getText(A.EXTERN_ID))) {
				doLeser.setText(A.EXTERN_ID, fromExternID);
				doLeser.save();
			}
		}
		doLeser.delete(new Identifier(fromLeserId));
		doAusl.free();
		doLeser.free();
	}

	/**
	 * Leaves dataObject allocated so the caller can keep using it. mergeUser frees doAusl itself
	 * at the end.
	 */
	private void changeLeserNi(DataObject dataObject, int fromLeserId, int toLeserId) {
		dataObject.select("*", "LeserNi = " + fromLeserId);
		while (dataObject.nextRow()) {
			dataObject.setInt(A.LESER_NI, toLeserId);
			dataObject.save();
		}
		dataObject.closeQuery();
	}

	private void changeLeserNiAndFree(DataObject dataObject, int fromLeserId, int toLeserId) {
		changeLeserNi(dataObject, fromLeserId, toLeserId);
		dataObject.free();
	}

	/**
	 * Mit Prüfung auf Schuljahresende.
	 */
	public boolean isDynamicReturnDateComputing() {
		// Dynamic recalculation needs all four of these: a school-year end set (non-zero), the
		// recompute parameter on, learning aids offered, and no special lend date in effect.
		if (Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE) == 0) {
			return false;
		}
		if (!Parameter.getInstance().getValueAsBoolean(Parameter.RUECKGABEDATUM_DYNAMISCH_NEUBERECHNEN)) {
			return false;
		}
		if (!Global.isLearnigAidStuffToOffer()) {
			return false;
		}
		if (Global.getInstance().getSpecialLendDate() != null) {
			return false;
		}
		return true;
	}

	/**
	 * Releases the lazily created statements and DoAuslK. Call it once this manager is no longer
	 * used.
	 */
	public void free() {
		if (psCountLeser != null) {
			psCountLeser.close();
		}
		if (onLoanStmt != null) {
			onLoanStmt.close();
		}
		if (doAuslK != null) {
			doAuslK.free();
		}
	}

	/**
	 * Allocates one new KataDupl number and inserts one row per catalogue key under it, forming a
	 * new duplicate group. Existing memberships of those keys are not checked.
	 */
	public void createDuplicateEntries(Identifier[] katalogIds, ExtendedDataObjectConstructionDetails edocd) {
		DoKataDupl doKataDupl = new DoKataDupl(edocd);
		int newDuplId = doKataDupl.getIdManager().getNewIdentifier("KataDupl").getIntIdentifier();
		synchronized (doKataDupl) {
			for (int i = 0; i < katalogIds.length; i++) {
				doKataDupl.newRow();
				doKataDupl.setInt(A.KATADUPL_NI, newDuplId);
				doKataDupl.setInt(A.KATALOG_NI, katalogIds[i].getIntIdentifier());
				doKataDupl.save();
			}
		}
		doKataDupl.free();
	}

	/**
	 * Deletes the duplicate-group rows of each given catalogue key.
	 */
	public void removeDuplicateEntries(Identifier[] katalogIds, ExtendedDataObjectConstructionDetails edocd) {
		DoKataDupl doKataDupl = new DoKataDupl(edocd);
		synchronized (doKataDupl) {
			for (int i = 0; i < katalogIds.length; i++) {
				doKataDupl.deletelForKatalogNi(katalogIds[i].getIntIdentifier());
			}
			doKataDupl.closeQuery();
		}
		doKataDupl.free();
	}

	/**
	 * Adds the given catalogue keys that have no duplicate-group row to the group of those that
	 * do. When keys belong to different groups, the group of the last one found is used. Returns
	 * false, without writing anything, when none of them has a group. Example: keys {10, 11, 12}
	 * with only 11 in group 4 insert rows (4, 10) and (4, 12) and return true.
	 */
	public Boolean addDuplicateEntries(Identifier[] katalogIds, ExtendedDataObjectConstructionDetails edocd) {
		DoKataDupl doKataDupl = new DoKataDupl(edocd);
		int DuplId = -1;
		Vector<Integer> katNisToAdd = new Vector<Integer>();
		synchronized (doKataDupl) {
			for (int i = 0; i < katalogIds.length; i++) {
				WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doKataDupl);
				wc.append(A.KATALOG_NI, katalogIds[i].getIntIdentifier());
				if (doKataDupl.loadFirst(wc)) {
					DuplId = doKataDupl.getInt(A.KATADUPL_NI);
				} else {
					katNisToAdd.add(katalogIds[i].getIntIdentifier());
				}
			}
		}
		if (DuplId<0) { 
			doKataDupl.free();
			return false;
		}
		synchronized (doKataDupl) {
			for (Integer katni:katNisToAdd) {
				doKataDupl.newRow();
				doKataDupl.setInt(A.KATADUPL_NI, DuplId);
				doKataDupl.setInt(A.KATALOG_NI, katni);
				doKataDupl.save();
			}
		}
		doKataDupl.free();
		return true;
	}
	
}
