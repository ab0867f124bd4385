/*
 * Builds a catalog record by parsing line-oriented MAB2 or MARC export text and filling the
 * inherited CatalogData fields in place. Each parsing constructor stores the optional requested
 * ISBN and source, then feeds every input line to importLine. importLine resets per-title state on
 * "### " headers, snapshots the record as a parent on "00000" lines and hands field lines to
 * evaluate. evaluate splits a line into field id, indicator and value, and assignAttribute routes
 * it by dataType to the MAB2 or MARC mapper. After the last line, if a parent snapshot exists, the
 * child title moves into the volume statement and the parent's title takes its place.
 */
package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lib.data.DoMedArt;

public class SelfImportingCatalogData extends CatalogData {

	private static final int DATA_TYPE_MAB2 = 0;

	private static final int DATA_TYPE_MARC = 1;

	/**
	 * Set only by the three-argument constructor; it is passed on to MABUtil and compared with
	 * "abebooks" in addSchlagwort.
	 */
	private String currentSource = null;
	/**
	 * Starts as DATA_TYPE_MAB2 because an int field defaults to 0. Only analyzeDataType changes
	 * it, and only to MARC, so one MARC header makes every later title MARC as well.
	 */
	private int dataType;

	@SuppressWarnings("unused")
	private String indicator;
	@SuppressWarnings("unused")
	private String mabId;
	private String actualAttributeValue;
	@SuppressWarnings("unused")
	private int authorOccurence;
	/**
	 * Holds the value of field 001 for the current title and is cleared at every "### " header.
	 */
	private String currentSourceId;
	/**
	 * When non-null, an ISBN already stored may be replaced by a later one if the stored value
	 * does not match this one.
	 */
	private String requestedISBN;
	private String currentISBN;

	/**
	 * Clone of the record taken at a "00000" line. If it is non-null after import, the parent
	 * title is merged into the record.
	 */
	private CatalogData parentCatalogData;

	/**
	 * Leaves every field at its default and imports nothing.
	 */
	public SelfImportingCatalogData() {
		super();
	}

	/**
	 * InputStreamReader without a charset uses the platform default. An IOException is logged and
	 * whatever was parsed up to that point is kept, with requestedISBN and currentSource left
	 * null.
	 */
	public SelfImportingCatalogData(InputStream inputStream) {
		try {
			importFromMAB2Stream(inputStream);
		} catch (IOException e) {
			Logger.getInstance().error(getClass(), e);
		}
	}

	public SelfImportingCatalogData(BufferedReader bufferedReader) {
		this(bufferedReader, null);
	}

	public SelfImportingCatalogData(BufferedReader bufferedReader, String requestedISBN) {
		this(bufferedReader, requestedISBN, null);
	}

	public SelfImportingCatalogData(BufferedReader bufferedReader, String requestedISBN, String currentSource) {
		// Both fields are assigned before the import because evaluate and assignAttributeMAB2 read
		// them while lines are parsed.
		this.requestedISBN = requestedISBN;
		this.currentSource = currentSource;
		try {
			importFromMAB2Reader(bufferedReader);
		} catch (IOException e) {
			Logger.getInstance().error(getClass(), e);
		}
	}

	/**
	 * Splits the text with StringFunctions.getStringLines and runs the same per-line logic; no
	 * IOException can occur on this path.
	 */
	public SelfImportingCatalogData(String mab2String) {
		importFromString(mab2String);
	}

	private void importFromMAB2Stream(InputStream inputStream) throws IOException {
		importFromMAB2Reader(new BufferedReader(new InputStreamReader(inputStream)));
	}

	private void importFromMAB2Reader(BufferedReader bufReader) throws IOException {
		// Reset so that a parent left over from an earlier import cannot trigger the merge below.
		parentCatalogData = null;
		String line = null;
		mabId = "";
		try {
			while ((line = bufReader.readLine()) != null)
				importLine(line);
		} finally {
			// The reader is closed even when readLine throws. In that case the exception
			// propagates and the parent merge after the loop is skipped.
			bufReader.close();
		}
		if (parentCatalogData != null) {
			// Example: parent title "Lexikon", child title "A-K", bandangabe "1" gives bandangabe
			// "1: A-K" and titel "Lexikon".
			bandangabe += ": " + titel;
			titel = parentCatalogData.titel;
		}
	}

	private void importFromString(String str) {
		String[] s = StringFunctions.getStringLines(str);
		importLines(s);
	}

	/**
	 * Mirrors importFromMAB2Reader for an array of lines that is already split, without any I/O.
	 */
	private void importLines(String[] s) {
		parentCatalogData = null;
		mabId = "";
		for (int i = 0; i < s.length; i++)
			importLine(s[i]);
		if (parentCatalogData != null) {
			bandangabe += ": " + titel;
			titel = parentCatalogData.titel;
		}
	}

	private void importLine(String line) {
		// The order of the tests matters. A header is recognised before the length checks apply.
		// It clears only the per-title ids, not the CatalogData fields, so values from an earlier
		// title remain unless a later line overwrites them.
		if (line.startsWith("### ")) {
			analyzeDataType(line);
			Logger.getInstance().debug(getClass(), "new title");
			currentSourceId = null;
			currentISBN = null;
			mabId = "";
		} else if (line.startsWith("00000")) {
			try {
				// The snapshot holds only the fields parsed before this line. If cloning fails,
				// the error is logged and the parent stays as it was.
				parentCatalogData = (CatalogData) clone();
			} catch (CloneNotSupportedException e) {
				Logger.getInstance().error(getClass(), e);
			}
		} else if (line.trim().length() < 3) {
			Logger.getInstance().debug(getClass(), "end of title");
		} else if (line.length() > 4) {
			evaluate(line);
		}
	}

	private void analyzeDataType(String line) {
		// The header must be at least 28 characters long; a '0' at index 27 selects MARC.
		if (line.length() >= 28)
			if (line.substring(27, 28).equals("0"))
				dataType = DATA_TYPE_MARC;
	}

	private void evaluate(String line) {
		// Characters 0 to 2 form the field id, character 3 the indicator and the rest the value.
		// Example: "540aISBN 3-12-345678-9" gives id "540", indicator "a" and value "ISBN
		// 3-12-345678-9".
		mabId = line.substring(0, 3);
		try {
			indicator = line.substring(3, 4);
		} catch (Exception e) {
			indicator = "";
		}
		actualAttributeValue = convert(line.substring(4, line.length()));
		assignAttribute(mabId, indicator, actualAttributeValue, this);
		if (mabId.equals("001")) {
			currentSourceId = actualAttributeValue;
		}
		if (mabId.equals("540") && (indicator.equals(" ") || indicator.equals("a"))) {
			try {
				// Expects the "ISBN " prefix. For "ISBN 3-12-345678-9", characters 5 to 17 give
				// "3-12-345678-9". A value shorter than 18 characters throws, and currentISBN
				// stays unchanged.
				String isbn = actualAttributeValue.substring(5, 18).trim();
				// The first ISBN sticks unless requestedISBN is set and the stored one differs
				// from it, so the ISBN that matches the request ends up kept.
				if (currentISBN == null || currentISBN.length() == 0
						|| (requestedISBN != null && !areIsbnEqual2(currentISBN, requestedISBN))) {
					currentISBN = isbn;
				}
			} catch (Exception e) {
				/* der Eintrag ist leider nicht korrekt */
			}
		}
	}

	private boolean areIsbnEqual2(String isbn1, String isbn2) {
		// Compares at most the first nine characters of each getDigits result. Two inputs whose
		// results agree there count as equal even if later characters differ.
		String isbnInput = getDigits(isbn1);
		String isbn_sz = getDigits(isbn2);
		if (isbnInput.length() > 9)
			isbnInput = isbnInput.substring(0, 9);
		if (isbn_sz.length() > 9)
			isbn_sz = isbn_sz.substring(0, 9);
		return isbnInput.equals(isbn_sz);
	}

	private String convert(String s) {
		String returnValue = s;
		// Every underscore in the value becomes '¬' before any mapper sees it.
		returnValue = returnValue.replace('_', '¬');
		return returnValue;
	}

	private void assignAttribute(String mabld, String indicator, String actualAttributeValue, CatalogData cataData) {
		switch (dataType) {
		case DATA_TYPE_MAB2:
			assignAttributeMAB2(mabld, indicator, actualAttributeValue, cataData);
			break;
		case DATA_TYPE_MARC:
			assignAttributeMarc(mabld, indicator, actualAttributeValue, cataData);
			break;
		default:
			Logger.getInstance().error(getClass(), "missing data type");
		}
	}

	/**
	 * Handles fields 710, 540, 655 and 700 directly and passes every other id except "nix" to
	 * MABUtil. It is synchronized on this object, although cataData may be a different record.
	 */
	public synchronized void assignAttributeMAB2(String mabId, String indicator, String actualAttributeValue,
			CatalogData cataData) {
		if (!mabId.equals("nix")) {
			if (mabId.equals("710")) {
				// Field 710 is appended as a subject heading unless the same heading is already
				// present.
				addSchlagwortDirectly(actualAttributeValue, cataData);
			} else if (mabId.equals("540")) {
				// Test auf Notation mit vorangestelltem "ISBN "
				if (indicator.equals(" ") || (indicator.equals("a") && actualAttributeValue.length() >= 10)) {
					try {
						String isbn;
						// There are four cases, chosen by the "ISBN " prefix and a 978/979 start,
						// each capped at a maximum length. Example: "ISBN 978-3-12-345678-9" gives
						// characters 5 to 21, "978-3-12-345678-9". Without the prefix, 17 or 13
						// characters are taken from the start. Values too short for the prefix
						// test throw, and the ISBN stays unchanged.
						if ("ISBN ".equals(actualAttributeValue.substring(0, 5))) {
							String i = actualAttributeValue.substring(5, 8);
							if ("978".equals(i) || "979".equals(i)) {
								int endOfIsbn = 22;
								if (actualAttributeValue.length() < endOfIsbn)
									endOfIsbn = actualAttributeValue.length();
								isbn = actualAttributeValue.substring(5, endOfIsbn).trim();
							} else {
								int endOfIsbn = 18;
								if (actualAttributeValue.length() < 18)
									endOfIsbn = actualAttributeValue.length();
								isbn = actualAttributeValue.substring(5, endOfIsbn).trim();
							}
						} else {
							String i = actualAttributeValue.substring(0, 3);
							if ("978".equals(i) || "979".equals(i)) {
								int endOfIsbn = 17;
								if (actualAttributeValue.length() < endOfIsbn)
									endOfIsbn = actualAttributeValue.length();
								isbn = actualAttributeValue.substring(0, endOfIsbn).trim();
							} else {
								int endOfIsbn = 13;
								if (actualAttributeValue.length() < endOfIsbn)
									endOfIsbn = actualAttributeValue.length();
								isbn = actualAttributeValue.substring(0, endOfIsbn).trim();
							}
						}
						// Same replacement rule as in evaluate: an empty ISBN is filled, and a
						// stored one is replaced only when requestedISBN is set and areIsbnEqual
						// reports a mismatch.
						if (cataData.ISBN == null || cataData.ISBN.length() == 0
								|| (requestedISBN != null && !areIsbnEqual(cataData.ISBN, requestedISBN))) {
							cataData.ISBN = isbn;
						}
					} catch (Exception e) {
						/* ungültiger Eintrag, ISBN bleibt unverändert */
					}
				}
			} else if (mabId.equals("655")) {
				if (indicator.equals("e")) {
					// Uses the last $u subfield of field 655 with indicator "e" as the info link.
					cataData.infoLink = getSectionContent(actualAttributeValue, "u");
				}
			} else if (mabId.equals("700")) {
				// Signatur je nach Importeinstellung aus Indikator g, o, q oder leer
				String importSign = Parameter.getInstance().getValue(Parameter.IMPORT_SIGN);
				if (indicator.equals("g")
						&& ("R".equals(importSign) || ""
								.equals(importSign))
						&& (cataData.systemId == null || cataData.systemId.length() == 0)) {
					cataData.systemId = actualAttributeValue;
					int len = cataData.systemId.length();
					// Moves the last three characters into signFort when signFort is empty and
					// those characters match, ignoring case, the start of the author or the title.
					// Example: systemId "Roman Mül" with autor "Müller" becomes systemId "Roman"
					// and signFort "Mül". signFort, autor and titel must be non-null here.
					if (len >= 3
							&& cataData.signFort.length() == 0
							&& ((cataData.autor.length() >= 3 && cataData.systemId.substring(len - 3)
									.equalsIgnoreCase(cataData.autor.substring(0, 3))) || (cataData.titel.length() >= 3 && cataData.systemId
									.substring(len - 3).equalsIgnoreCase(cataData.titel.substring(0, 3))))) {
						cataData.signFort = cataData.systemId.substring(len - 3);
						cataData.systemId = cataData.systemId.substring(0, len - 3).trim();
					}
				}
				if (indicator.equals("o")
						&& ("A".equals(importSign) || ""
								.equals(importSign))
						&& (cataData.systemId == null || cataData.systemId.length() == 0)) {
					cataData.systemId = actualAttributeValue;
					int len = cataData.systemId.length();
					if (len >= 3
							&& cataData.signFort.length() == 0
							&& ((cataData.autor.length() >= 3 && cataData.systemId.substring(len - 3)
									.equalsIgnoreCase(cataData.autor.substring(0, 3))) || (cataData.titel.length() >= 3 && cataData.systemId
									.substring(len - 3).equalsIgnoreCase(cataData.titel.substring(0, 3))))) {
						cataData.signFort = cataData.systemId.substring(len - 3);
						cataData.systemId = cataData.systemId.substring(0, len - 3).trim();
					}
				}
				if (indicator.equals("q")
						&& ("S".equals(importSign) || ""
								.equals(importSign))
						&& (cataData.systemId == null || cataData.systemId.length() == 0)) {
					// Indicators q and blank copy the value as is, with no split of a trailing
					// part.
					cataData.systemId = actualAttributeValue;
				}
				if (indicator.equals(" ") && ("".equals(importSign))
						&& (cataData.systemId == null || cataData.systemId.length() == 0)) {
					cataData.systemId = actualAttributeValue;
				}
			} else {
				MABUtil.assignAttributeMAB2(mabId, indicator, actualAttributeValue, cataData, currentSource);
			}
		}
	}

	public synchronized void assignAttributeMAB2Exmplar(String mabld, String indicator, String actualAttributeValue,
			CatalogData cataData) {
		// Maps copy-level fields. Example: field 100 "ROM#Mül#2" gives systemId "ROM", signFort
		// "Mül" and signTeil3 "2". Only the first two '#' split the value, so any further '#' stay
		// in signTeil3.
		if (mabld.equals("001") || mabld.equals("012")) {
			// 001 und 012 werden ignoriert
		} else if (mabld.equals("100")) {
			int divPos = actualAttributeValue.indexOf('#');
			if (divPos >= 0) {
				cataData.systemId = actualAttributeValue.substring(0, divPos);
				String rest = actualAttributeValue.substring(divPos + 1, actualAttributeValue.length());
				divPos = rest.indexOf('#');
				if (divPos >= 0) {
					cataData.signFort = rest.substring(0, divPos);
					cataData.signTeil3 = rest.substring(divPos + 1, rest.length());
				} else
					cataData.signFort = rest;
			} else
				cataData.systemId = actualAttributeValue;
		} else if (mabld.equals("115")) {
			cataData.zugangsNr = actualAttributeValue;
		} else if (mabld.equals("120")) {
			cataData.medienEtik = actualAttributeValue;
		} else {
			Logger.getInstance().debug(SelfImportingCatalogData.class,
					"unrecognized attributeName: " + mabld + " with value " + actualAttributeValue);
		}
	}

	/**
	 * Values are read through "$x" subfield markers. valueI6 drops the first six characters of the
	 * value and is used only for 13-digit ISBNs.
	 */
	private synchronized void assignAttributeMarc(String mabld, String indicator, String actualAttributeValue,
			CatalogData cataData) {
		String valueI6;
		if (actualAttributeValue.length() > 6)
			valueI6 = actualAttributeValue.substring(6);
		else
			valueI6 = "";
		if (!mabld.equals("nix")) {
			if (mabld.equals("020")) {
				try {
					// If the 17-character substring below throws, the ISBN already taken from $a
					// stays in place.
					cataData.ISBN = getSectionContent(actualAttributeValue, "a");
					if (cataData.ISBN.startsWith("978")
							|| cataData.ISBN.startsWith("979")) {
						cataData.ISBN = valueI6.substring(0, 17);
					}
				} catch (Exception e) {
					/* der Eintrag ist leider nicht korrekt */
				}
			} else if (mabld.equals("082")) {
				String importSign = Parameter.getInstance().getValue(Parameter.IMPORT_SIGN);
				if ("D".equals(importSign) || "".equals(importSign)) {
					// Takes the first $a, cuts it at a slash that is not at index 0 and drops a
					// trailing dot. Example: "943.08/7" gives "943.08".
					String systemId = getSectionContent(actualAttributeValue, "a", true);
					int slashPos = systemId.indexOf('/');
					if (slashPos > 0)
						systemId = systemId.substring(0, slashPos);
					cataData.systemId = removeAppendingDot(systemId);
				}
			} else if (mabld.equals("100")) { // 1XX Verfasser:
				cataData.autor = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
				cataData.verfasserWerk = true;
			} else if (mabld.equals("245")) {
				cataData.titel = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
				cataData.untTitel = removeAppendingDot(getSectionContent(actualAttributeValue, "b"));
				String bandZaeh = removeAppendingDot(getSectionContent(actualAttributeValue, "n"));
				String band = removeAppendingDot(getSectionContent(actualAttributeValue, "p"));
				// Example: $n "1," and $p "Anfänge" give "1: Anfänge". With only $n the result is
				// "1:", and with only $p it is ": Anfänge".
				if ((bandZaeh + band).trim().length() > 0)
					cataData.bandangabe = (removeAppendingComma(bandZaeh) + ": " + band).trim(); // n und/oder p
			} else if (mabld.equals("246")) {
				cataData.abwTitel1 = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("247")) {
				cataData.abwTitel2 = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("248")) {
				cataData.bandangabe = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("250")) { // 2XX Ausgabebezeichnung:
				cataData.auflage = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("260")) {
				// Place and publisher come from the first occurrence of their subfields. The
				// publisher falls back to $n when $b is empty.
				cataData.verlagsort = getSectionContent(actualAttributeValue, "a", true);
				cataData.verlag = removeAppendingComma(getSectionContent(actualAttributeValue, "b", true));
				if (cataData.verlag.length() == 0)
					cataData.verlag = removeAppendingComma(getSectionContent(actualAttributeValue, "n", true));
				// Takes the last $c, drops a leading "c" and a trailing dot, then parses. Example:
				// "c1998." gives 1998, while "1998-2000" leaves erschJahr unchanged.
				String erschJahrSection = getSectionContent(actualAttributeValue, "c");
				if (erschJahrSection.length() > 0 && erschJahrSection.startsWith("c"))
					erschJahrSection = erschJahrSection.substring(1);
				try {
					cataData.erschJahr = Integer.parseInt(removeAppendingDot(erschJahrSection).trim());
				} catch (Exception e) {
					/* kein gültiges Jahr */
				}
			} else if (mabld.equals("300")) {
				String umfang = getSectionContent(actualAttributeValue, "a");
				// The tests run in order and the last match wins. Example: "1 CD + 1 DVD" first
				// sets "DVD", then the "CD" test overrides it.
				if (umfang.indexOf("DVD") >= 0)
					cataData.medArtKb = "DVD";
				if (umfang.indexOf("CD") >= 0)
					cataData.medArtKb = "CD";
				if (umfang.indexOf("Compact-Disc") >= 0)
					cataData.medArtKb = "CD";
				if (umfang.indexOf("MC") >= 0)
					cataData.medArtKb = "MC";
				if (umfang.indexOf("Videokassette") >= 0)
					cataData.medArtKb = "Vi";
				if (umfang.indexOf("Spiel") >= 0)
					cataData.medArtKb = DoMedArt.StaticShortDescriptions[4];
				if (umfang.indexOf("Game") >= 0)
					cataData.medArtKb = DoMedArt.StaticShortDescriptions[4];
				if (umfang.indexOf("Kt.") >= 0)
					cataData.medArtKb = "Kt";
				cataData.umfang = umfang;
				cataData.illust = getSectionContent(actualAttributeValue, "b");
			} else if (mabld.equals("440")) {
				cataData.reihe = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("505")) {
				cataData.annotation = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("520")) { // Annotationen:
				cataData.annotation = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.compareTo("600") >= 0 && mabld.compareTo("658") <= 0) { // 6XX Schlagworte
				addSchlagwortUSMARC(getCatchwords(actualAttributeValue), cataData);
			} else if (mabld.equals("700")) {
				// nebenEintr must be non-null; entries are separated by " ; ".
				if (!cataData.nebenEintr.equals(""))
					cataData.nebenEintr = cataData.nebenEintr + " ; ";
				cataData.nebenEintr += removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("950")) {
				addSchlagwortUSMARC(getCatchwords(actualAttributeValue), cataData);
			} else if (mabld.equals("")) {
				cataData.bestNr = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("")) {
				cataData.bestNr = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else if (mabld.equals("")) {
				cataData.bestNr = removeAppendingDot(getSectionContent(actualAttributeValue, "a"));
			} else {
				Logger.getInstance().debug(SelfImportingCatalogData.class,
						"unrecognized attributeName: " + mabld + " with value " + actualAttributeValue);
			}
		}
	}

	/**
	 * Subtracts 4 until the value is no longer positive. "12" reaches 0 and gives true, "10"
	 * reaches -2 and gives false, and a negative or non-numeric input gives false.
	 */
	private boolean isDividableBy4(String s) {
		int i;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return false;
		}
		while (i > 0)
			i = i - 4;
		return (i == 0);
	}

	/**
	 * Removes at most one trailing dot; removeAppendingComma works the same way for a comma.
	 */
	private String removeAppendingDot(String s) {
		if (s.endsWith("."))
			return s.substring(0, s.length() - 1);
		else
			return s;
	}

	private String removeAppendingComma(String s) {
		if (s.endsWith(","))
			return s.substring(0, s.length() - 1);
		else
			return s;
	}

	/**
	 * Liefert den Inhalt eines Unterfelds des MARC-Feldes, also die Daten hinter dem Unterfeldzeichen. Bei mehreren Treffern
	 * wird der letzte verwendet.
	 */
	private String getSectionContent(String fullContent, String dollarDelimiter) {
		return getSectionContent(fullContent, dollarDelimiter, false);
	}

	/**
	 * Liefert den Inhalt eines Unterfelds des MARC-Feldes, also die Daten hinter dem Unterfeldzeichen. Bei mehreren Treffern
	 * wird mit first der erste, sonst der letzte verwendet.
	 */
	private String getSectionContent(String fullContent, String dollarDelimiter, boolean first) {
		int offset;
		// Example with last occurrence: "$aTitel : $bZusatz / " and delimiter "a" give "Titel : ".
		// The trailing " : " is then cut, leaving "Titel".
		if (first)
			offset = fullContent.indexOf("$" + dollarDelimiter);
		else
			offset = fullContent.lastIndexOf("$" + dollarDelimiter);
		if (offset == -1)
			return "";
		offset += 1 + dollarDelimiter.length();
		int indTailingDollar = fullContent.indexOf("$", offset);
		// When no further '$' follows, the content runs to the end of the string.
		if (indTailingDollar < offset)
			indTailingDollar = fullContent.length();
		if (indTailingDollar < offset)
			return "";
		String result = fullContent.substring(offset, indTailingDollar);
		// entferne abschließende Trennzeichen:
		if (result.endsWith(" : "))
			result = result.substring(0, result.length() - 3);
		if (result.endsWith(" / "))
			result = result.substring(0, result.length() - 3);
		return result.trim();
	}

	private String getCatchwords(String fullContent) {
		String result = "";
		// Joins every subfield's content with " ; ", without looking at the subfield codes.
		String[] catchWords = getSectionContents(fullContent);
		for (int i = 0; i < catchWords.length; i++) {
			if (result.length() > 0)
				result += " ; ";
			result += catchWords[i];
		}
		return result;
	}

	private String[] getSectionContents(String fullContent) {
		// A single trailing dot is dropped first. Every element of at least two characters then
		// loses its first two characters.
		if (fullContent.endsWith("."))
			fullContent = fullContent.substring(0, fullContent.length() - 1);
		String[] result = StringFunctions.getElements(fullContent, " $"); // das erste Element beginnt mit dem Indikator
		for (int i = 0; i < result.length; i++)
			if (result[i].length() >= 2)
				result[i] = result[i].substring(2);
		return result;
	}

	/**
	 * A value that is already a whole entry of schlagwort is not added again.
	 */
	private void addSchlagwortDirectly(String actualAttributeValue, CatalogData cataData) {
		// Empty values and headings that isCatchwordIn already finds in schlagwort are skipped.
		if (actualAttributeValue.length() > 0 && !isCatchwordIn(cataData.schlagwort, actualAttributeValue)) {
			if (!cataData.schlagwort.equals(""))
				cataData.schlagwort = cataData.schlagwort + " ; ";
			cataData.schlagwort = cataData.schlagwort + actualAttributeValue;
			Logger.getInstance().debug(SelfImportingCatalogData.class, cataData.schlagwort);
		}
	}

	// MAB2:
	private void addSchlagwort(String actualAttributeValue, CatalogData cataData) {
		String additionalCatchword = "";
		if (cataData.id.startsWith("BV")) {
			// nothing
		}
		// The text starts at index 3 when the third character is '€' or the value starts with "
		// |". The "abebooks" source uses the value unchanged. Other values are taken from index 22
		// and trimmed. If the value is too short, the result stays empty and is never appended,
		// because indexOf("") returns 0.
		if (actualAttributeValue.length() > 2 && actualAttributeValue.toCharArray()[2] == '\u20ac') {
			additionalCatchword = actualAttributeValue.substring(3, actualAttributeValue.length());
		} else if (actualAttributeValue.startsWith("  |")) {
			additionalCatchword = actualAttributeValue.substring(3, actualAttributeValue.length());
		} else {
			if ("abebooks".equals(currentSource)) {
				additionalCatchword = actualAttributeValue;
			} else {
				try {
					additionalCatchword = actualAttributeValue.substring(22, actualAttributeValue.length()).trim();
				} catch (Exception e) {
					/* nothing to do */
				}
			}
		}
		// This is a plain substring test, so a heading contained in a longer existing one is not
		// added.
		if (cataData.schlagwort.indexOf(additionalCatchword) == -1) {
			if (!cataData.schlagwort.equals(""))
				cataData.schlagwort = cataData.schlagwort + " ; ";
			cataData.schlagwort = cataData.schlagwort + additionalCatchword;
			Logger.getInstance().debug(SelfImportingCatalogData.class, cataData.schlagwort);
		}
	}

	// USMARC:
	private void addSchlagwortUSMARC(String additionalCatchword, CatalogData cataData) {
		// Newlines are read as " ; " for the duplicate test, because the separator may be "\n"
		// when isCatchwordNewLine is set.
		if (additionalCatchword.length() > 0 && !isCatchwordIn(cataData.schlagwort.replace("\n", " ; "), additionalCatchword)) {
			if (!cataData.schlagwort.equals(""))
				if (Parameter.getInstance().isCatchwordNewLine())
					cataData.schlagwort = cataData.schlagwort + "\n";
				else
					cataData.schlagwort = cataData.schlagwort + " ; ";
			cataData.schlagwort = cataData.schlagwort + additionalCatchword;
			Logger.getInstance().debug(SelfImportingCatalogData.class, cataData.schlagwort);
		}
	}

}
