/*
 * Runs bulk updates on catalog, media, reader and loan-group data and builds the list of books a
 * reader should receive. Data goes through the Do* data objects, which follow a select, nextRow
 * and save loop ended by closeQuery, or through JDBC statements on the main connection from
 * Global. getUserBookList loads the reader, gets the class level, builds a filter with
 * getUserBookWc, keeps catalog rows that pass matchingKurse, and then adds usage rows through
 * addBook. SQL errors are logged rather than thrown, and the counting methods then return 0.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import lib.data.A;
import lib.data.DoAuslGru;
import lib.data.DoBedarPos;
import lib.data.DoKatAuslgru;
import lib.data.DoKata;
import lib.data.DoKataKurse;
import lib.data.DoKataNutz;
import lib.data.DoLeser;
import lib.data.DoLeserKurse;
import lib.data.DoMedien;

public class DataManager {

	/**
	 * Non-static inner class, so getUserBookList creates it and its Book objects through the
	 * enclosing DataManager instance.
	 */
	public class UserBookList {

		int leserNi;
		/**
		 * Set from the notifyAboutFr2Spra flag that getUserBookList receives.
		 */
		boolean preview;

		public class Book {

			private int katalogNi;
			private String rakKurz;

			public Book(int katalogNi, String rakKurz) {
				this.katalogNi = katalogNi;
				this.rakKurz = rakKurz;
			}

			public String getRakKurz() {
				return rakKurz;
			}

			public int getKatalogNi() {
				return katalogNi;
			}
		}

		/**
		 * getBooklist returns this live Vector, so callers that add to it directly skip the
		 * duplicate check in addBook.
		 */
		private Vector<Book> booklist = new Vector<Book>();

		public UserBookList(int leserNi, boolean preview) {
			this.leserNi = leserNi;
			this.preview = preview;
		}

		/**
		 * Linear scan by katalogNi only; on a duplicate it returns false and leaves the list
		 * unchanged.
		 */
		public boolean addBook(Book book) {
			boolean added = true;
			for (Book existingBook : booklist) {
				if (existingBook.katalogNi == book.katalogNi) {
					added = false;
					break;
				}
			}
			if (added) {
				booklist.add(book);
			}
			return added;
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
	}

	/**
	 * Sets SystemId to newSign on every Katalog row that has oldSign and returns the number of
	 * updated rows, or 0 after a logged SQLException; the finally block closes the statement even
	 * when the update fails.
	 */
	public int changeSign(String oldSign, String newSign) {
		int result = 0;
		try {
			DoKata ka = new DoKata();
			WhereCondition wc = new WhereCondition(ka);
			wc.append(A.SYSTEMID, oldSign);
			String sql = "update Katalog set SystemId = ? where " + wc.toString();
			PreparedStatement statement = Global.getInstance().getMainConnection().prepareStatement(sql);
			try {
				statement.setString(1, newSign);
				Logger.getInstance().debug(getClass(), sql);
				result = statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (SQLException exc) {
			Logger.getInstance().error(getClass(), exc);
		}
		return result;
	}
	
	/**
	 * Same pattern as changeSign, but it moves every Medien row from one RaumBez to another.
	 */
	public int changeRaum(String oldRaumBez, String newRaumBez) {
		int result = 0;
		try {
			DoMedien med = new DoMedien();
			WhereCondition wc = new WhereCondition(med);
			wc.append("RaumBez", oldRaumBez);
			String sql = "update Medien set RaumBez = ? where " + wc.toString();
			PreparedStatement statement = Global.getInstance().getMainConnection().prepareStatement(sql);
			try {
				statement.setString(1, newRaumBez);
				Logger.getInstance().debug(getClass(), sql);
				result = statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (SQLException exc) {
			Logger.getInstance().error(getClass(), exc);
		}
		return result;
	}
	
	public int changeCatchword(String searchFor, String toReplaceWith) {
		DoKata ka = new DoKata();
		int result = 0;
		// The same delimiter set goes to the select condition and to replaceEntireWord, so both
		// use the same word boundaries.
		String delimiters = " ;,\n";
		// Rows are selected by whole-word match and replaced by whole-word match. The return value
		// counts rows saved, not replacements.
		synchronized(ka) {
			ka.select("*", WhereCondition.getEntireWordCondition("Schlagwort", searchFor, delimiters));
			while (ka.nextRow()) {
				result++;
				ka.setText("Schlagwort", replaceEntireWord(ka.getText("Schlagwort"), searchFor, toReplaceWith, delimiters));
				ka.save();
			}
			ka.closeQuery();
		}
		return result;
	}

	/**
	 * Example: text "a,ab a", searchFor "a", replacement "x": the match at 0 is replaced, the one
	 * at 2 is skipped because 'b' follows it, the one at 5 is replaced, giving "x,ab x".
	 */
	private String replaceEntireWord(String text, String searchFor, String toReplaceWith, String delimiters) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int pos = text.indexOf(searchFor);
		// With an empty searchFor, indexOf keeps returning the same position, so the length check
		// ends the loop and the text comes back unchanged.
		while (pos >= 0 && searchFor.length() > 0) {
			int end = pos + searchFor.length();
			boolean startOk = pos == 0 || delimiters.indexOf(text.charAt(pos - 1)) >= 0;
			boolean endOk = end == text.length() || delimiters.indexOf(text.charAt(end)) >= 0;
			if (startOk && endOk) {
				sb.append(text, from, pos).append(toReplaceWith);
				from = end;
				// The search resumes after the replaced word, so the replacement text is never
				// searched again.
				pos = text.indexOf(searchFor, end);
			} else {
				// After a match that is not a whole word, the search moves on by one character so
				// overlapping candidates are still found.
				pos = text.indexOf(searchFor, pos + 1);
			}
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

	/**
	 * Adds one position to plan nRow for each Katalog row.
	 */
	public void createBedarfPos(int nRow) {
		DoKata ka = new DoKata();
		DoBedarPos bedPo = new DoBedarPos();
		synchronized(ka) {
			ka.select("*");
			while (ka.nextRow()) {
				bedPo.newRow();
				bedPo.setInt("BedarfPlNi", nRow);
				bedPo.setInt("KatalogNi", ka.getInt("KatalogNi"));
				bedPo.save();
			}
			ka.closeQuery();
		}
	}

	/**
	 * Copies the positions of plan fromPrimKey to plan toPrimKey, but only those whose KatalogNi
	 * and AuslGruNi pair is linked in DoKatAuslgru.
	 */
	public void copyBedarfPos(int fromPrimKey, int toPrimKey) {
		DoBedarPos defBp = new DoBedarPos();
		DoBedarPos newBp = new DoBedarPos();
		DoKatAuslgru ka_ag = new DoKatAuslgru();
		synchronized(defBp) {
			defBp.select("*", "BedarfPlNi = " +  fromPrimKey);
			while (defBp.nextRow()) {
				if (ka_ag.isLinked(defBp.getInt("KatalogNi"), defBp.getInt("AuslGruNi"))) {
					newBp.newRow();
					DataUtil.moveCorr(defBp, newBp);
					// This comes after moveCorr, so the saved row gets the target plan number.
					newBp.setInt("BedarfPlNi", toPrimKey);
					newBp.save();
				}
			}
			defBp.closeQuery();
		}
	}

	/**
	 * Prepared on the first call and reused; the block that sets the parameter and runs the query
	 * locks on it so concurrent calls don't mix parameters.
	 */
	private PreparedStatement psCountLeser;

	/**
	 * Counts Leser rows for the loan group; returns 0 when no row comes back or a SQLException is
	 * logged.
	 */
	public int countLeser(int auslGruNi) {
		try {
			if (psCountLeser == null){
				psCountLeser = Global.getInstance().getMainConnection().prepareStatement("select count(leserNi) from Leser where AuslGruNi = ?");
			}
			synchronized(psCountLeser){
				psCountLeser.setInt(1, auslGruNi);
				ResultSet rs = psCountLeser.executeQuery();
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		} catch (SQLException exc) {
			Logger.getInstance().error(getClass(), exc);
		}
		return 0;
	}

	public UserBookList getUserBookList(int leserNi, DataObjectConstructionDetails specialDetails) {
		// Same as the three-argument form, with notifyAboutFr2Spra set to false.
		return getUserBookList(leserNi, specialDetails, false);
	}

	/**
	 * Catalog matches are added in SortFolge order straight to the list. Usage rows are added
	 * afterwards through addBook, so a catalog number that is already listed is not added twice.
	 */
	public UserBookList getUserBookList(int leserNi, DataObjectConstructionDetails specialDetails, boolean notifyAboutFr2Spra) {
		Logger.getInstance().debug(getClass(), "building user book list for LeserNi = " + leserNi);
		DoLeser lesDo = new DoLeser(specialDetails);
		DoKata kataDo = new DoKata(specialDetails);
		DoKataNutz knut = new DoKataNutz(specialDetails);
		DoLeserKurse leserCurseDo = new DoLeserKurse(specialDetails);
		DoKataKurse kataCoursesDo = new DoKataKurse(specialDetails);
		UserBookList result = new UserBookList(leserNi, notifyAboutFr2Spra);
		String jahrgang = "";
		synchronized(lesDo) {
			lesDo.load(leserNi);
			jahrgang = lesDo.getKlassenstufe(notifyAboutFr2Spra);
		}
		WhereCondition kaWhere = getUserBookWc(lesDo, kataDo, jahrgang, true);
		Logger.getInstance().debug(getClass(), "user = " + lesDo.getTitledFullName() + " Jahrgang " + jahrgang);
		// The queries run only if the condition text is longer than six characters; otherwise an
		// empty list is returned.
		if (kaWhere.toString().length() > 6) {
			Logger.getInstance().debug(getClass(), "where condition = " + kaWhere.toString());
			synchronized(kataDo) {
				kataDo.select("KatalogNi, RAKkurz", kaWhere, "SortFolge");
				while(kataDo.nextRow()) {
					if (matchingKurse(leserNi, kataDo.getIdentifyValueInt(), kataCoursesDo, leserCurseDo)) {
						UserBookList.Book book = result.new Book(kataDo.getIdentifyValueInt(), kataDo.getText("RAKkurz"));
						result.getBooklist().add(book);
					}
				}
				kataDo.closeQuery();
			}
			synchronized(knut) {
				// The filter is rebuilt without the usage-duration branches. kataDo is reused for
				// load only after its query is closed above.
				knut.select("KatalogNi", getUserBookWc(lesDo, kataDo, jahrgang, false));
				while(knut.nextRow()) {
					kataDo.load(knut.getInt(A.KATALOG_NI));
					result.addBook(result.new Book(knut.getInt(A.KATALOG_NI), kataDo.getText("RAKkurz")));
				}
				knut.closeQuery();
			}
		}
		return result;
	}

	/**
	 * If jahrgang is set and not "0", three brackets are opened. The innermost is closed after the
	 * Klassenstu terms, the next after the language terms, and the outermost at the end, after the
	 * second-language block, with the same test so the brackets stay balanced.
	 */
	private WhereCondition getUserBookWc(DoLeser lesDo, DoKata kataDo, String jahrgang, boolean withNutzDauer) {
		WhereCondition kaWhere = new WhereCondition(kataDo);
		if (lesDo.getText("ZweigId").length() > 0)
			kaWhere.appendEqualsOrEmpty("ZweigId", lesDo.getText("ZweigId"));
		if (lesDo.getText("BilingId").length() > 0)
			kaWhere.appendEqualsOrEmpty("BilingId", lesDo.getText("BilingId"));
		if (lesDo.getText("ReligionId").length() > 0)
			kaWhere.appendEqualsOrEmpty("ReligionId", lesDo.getText("ReligionId"));
		// Reads the reader's four language IDs, FrSpra1Id to FrSpra4Id.
		String[] fr2Spra = new String[4];
		for (int i = 0; i < fr2Spra.length; i++)
			fr2Spra[i] = lesDo.getText("FrSpra" + (i + 1) + "Id");
		if (jahrgang.length() > 0 && !"0".equals(jahrgang)) {
			kaWhere.openBracket();
			kaWhere.openBracket();
			kaWhere.openBracket();
			kaWhere.append("Klassenstu", jahrgang);
			try {
				// Example jahrgang "07": "06" is added for duration 2, then "05" to "07" for 3,
				// "04" to "07" for 4 and "03" to "07" for 5. For "02", "00" and "-2" fail the
				// compareTo("00") > 0 test and are skipped.
				String prevYears = reduce(jahrgang, 1);
				if (prevYears.compareTo("00") > 0) {
					kaWhere.append(WhereCondition.OR, A.NUTZUNGSDAUER.getFieldName(), 2);
					kaWhere.append("Klassenstu", prevYears);
					for (int nutzSemester = 3; nutzSemester <= 5; nutzSemester++) {
						prevYears = reduce(jahrgang, nutzSemester - 1);
						if (prevYears.compareTo("00") > 0) {
							kaWhere.append(WhereCondition.OR, A.NUTZUNGSDAUER.getFieldName(), nutzSemester);
							kaWhere.append("Klassenstu", ">=", prevYears);
							kaWhere.append("Klassenstu", "<=", jahrgang);
						}
					}
				}
			} catch (NumberFormatException nfe) {
				Logger.getInstance().debug(getClass(), nfe.getMessage() + " for jahrgang " + jahrgang);
			}
			kaWhere.closeBracket();
			// The first language always uses equals-or-empty. Languages two to four get the
			// bracketed Klassenst test only when withNutzDauer is true.
			if (fr2Spra[0].length() > 0)
				kaWhere.appendEqualsOrEmpty("FrSpra1Id", fr2Spra[0]);
			for (int i = 1; i < fr2Spra.length; i++) {
				if (withNutzDauer) {
					kaWhere.openBracket();
					kaWhere.append("Klassenst" + (i + 1), "<>", "");
					kaWhere.appendEqualsOrEmptyAsOrCombination("FrSpra" + (i + 1) + "Id", fr2Spra[i]);
					kaWhere.closeBracket();
				} else {
					kaWhere.appendEqualsOrEmpty("FrSpra" + (i + 1) + "Id", fr2Spra[i]);
				}
			}
			kaWhere.closeBracket();
		}
		if (withNutzDauer) {
			// For each second to fourth language the reader has, an OR term matches that language
			// together with its Klassenst column equal to jahrgang. The block is attached only if
			// any such term was added.
			WhereCondition mightEnableSecondLanguage = new WhereCondition(kataDo);
			for (int i = 1; i < fr2Spra.length; i++) {
				if (fr2Spra[i].length() > 0) {
					mightEnableSecondLanguage.appendOr("FrSpra" + (i + 1) + "Id", fr2Spra[i]);
					mightEnableSecondLanguage.append("Klassenst" + (i + 1), jahrgang);
				}
			}
			if (mightEnableSecondLanguage.toString().length() > 0) {
				kaWhere.openBracketAsOrCombination();
				kaWhere.append(mightEnableSecondLanguage);
				kaWhere.closeBracket();
			}
		}
		if (jahrgang.length() > 0 && !"0".equals(jahrgang))
			kaWhere.closeBracket();
		return kaWhere;
	}

	/**
	 * Subtracts numerically and adds at most one leading zero, for example "10" minus 1 gives "9"
	 * and then "09". A value that is not numeric throws NumberFormatException.
	 */
	private String reduce(String jahrgang, int nutzSemester) throws NumberFormatException {
		String prevYears = Integer.toString(Integer.valueOf(jahrgang) - nutzSemester);
		if (prevYears.length() < jahrgang.length())
			prevYears = "0" + prevYears;
		return prevYears;
	}

	/**
	 * Returns true if the catalog entry has no course rows, or if any course and year pair is
	 * linked to the reader. It stops at the first link found.
	 */
	private boolean matchingKurse(int leserNi, int kataNi, DoKataKurse kataCoursesDo, DoLeserKurse leserCurseDo) {
		boolean result = false;
		int nTotalKataCourses = 0;
		synchronized(kataCoursesDo) {
			kataCoursesDo.select("*", "KatalogNi = " + kataNi);
			while(kataCoursesDo.nextRow()) {
				nTotalKataCourses++;
				if (leserCurseDo.isLinked(leserNi, kataCoursesDo.getText(A.KURS_KB), kataCoursesDo.getText(A.JAHRGANG))) {
					result = true;
					break;
				}
			}
			kataCoursesDo.closeQuery();
		}
		if (nTotalKataCourses == 0)
			result = true;
		return result;
	}

	public static synchronized int getSchoolClassLevel(String classStr) {
		// 10A, (B) MP
		String numberPart = StringFunctions.extractDigitPart(classStr);
		// Returns 0 when no digits are extracted; otherwise Integer.valueOf parses them and throws
		// NumberFormatException if they don't fit in an int.
		if (numberPart.length() == 0) {
			return 0;
		} else {
			return Integer.valueOf(numberPart);
		}
	}

	/**
	 * Replaces the digit part of each loan-group name and each reader's Jahrgang with
	 * StringFunctions.increaseDigits. Returns the count of changed rows from both tables; replace
	 * acts on every occurrence of that digit text.
	 */
	public int shiftLoanGroup() {
		int result = 0;
		DoAuslGru ag = new DoAuslGru();
		ag.select("*");
		while (ag.nextRow()) {
			String loanGroup = ag.getText("AuslGruBz");
			String numberPart = StringFunctions.extractDigitPart(loanGroup);
			if (numberPart.length() > 0) {
				ag.setText("AuslGruBz", loanGroup.replace(numberPart, StringFunctions.increaseDigits(numberPart)));
				result++;
				ag.save();
			}
		}
		ag.closeQuery();
		DoLeser leser = new DoLeser();
		leser.select("*");
		while (leser.nextRow()) {
			String jahrgang = leser.getText(A.JAHRGANG);
			String numberPart = StringFunctions.extractDigitPart(jahrgang);
			if (numberPart.length() > 0) {
				leser.setText(A.JAHRGANG, jahrgang.replace(numberPart, StringFunctions.increaseDigits(numberPart)));
				leser.save();
				result++;
			}
		}
		leser.closeQuery();
		return result;
	}

	/**
	 * identifiers[0] is the entry that is kept. For each later identifier, its Medien rows are
	 * moved to it before that catalog entry is deleted, so no media row is left naming the deleted
	 * entry. With fewer than two identifiers nothing happens.
	 */
	public void mergeMedia(Identifier[] identifiers, SessionInterface session) {
		DoMedien media = new DoMedien(session);
		DoKata k = new DoKata(session);
		for (int i = 1; i < identifiers.length; i++) {
			media.select("*", "KatalogNi = " + identifiers[i].getIntIdentifier());
			while (media.nextRow()) {
				media.setInt("KatalogNi", identifiers[0].getIntIdentifier());
				media.save();
			}
			media.closeQuery();
			k.delete(identifiers[i]);
		}
	}
}
