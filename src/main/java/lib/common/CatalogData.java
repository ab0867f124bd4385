package lib.common;

import lib.data.DoMedArt;

/**
 * Bibliographic data of one catalogue record as read from an import format (MAB2, MARC21, Dublin
 * Core) before it is stored into Katalog by DoKata.set. Text fields start empty, never null.
 */
public class CatalogData implements Cloneable {

	/** External record id of the source (MAB 001), stored as ExtKatID. */
	public String id = "";
	public String autor = "";
	public boolean verfasserWerk;
	public String titel = "";
	public String abwTitel1 = "";
	public String abwTitel2 = "";
	public String reihe = "";
	public String koerpers = "";
	public String einhSaTit = "";
	public String untTitel = "";
	public String bandangabe = "";
	public String nebenEintr = "";
	public String herausgeb = "";
	public String uebersetzt = "";
	public String verlag = "";
	public String verlagsort = "";
	public int erschJahr;
	public String systemId = "";
	public String signFort = "";
	public String signTeil3 = "";
	public String auflage = "";
	public String erschBem = "";
	public String umfang = "";
	/** Media type short description; a record counts as a book until its data says otherwise. */
	public String medArtKb = DoMedArt.StaticShortDescriptions[0];
	public String ISBN = "";
	public String illust = "";
	public String beilagen = "";
	public String fussnote = "";
	public String schlagwort = "";
	public String bestNr = "";
	public String annotation = "";
	public String erschWeise = "";
	public String heft = "";
	public String zeitsTitel = "";
	public String erschVerl = "";
	public String ISSN = "";
	public String erschLand = "";
	public String sprache = "";
	public String fachnota = "";
	public String biblHinw = "";
	public String infoLink = "";
	public int dokNr;
	public double preis;
	/** Copy data of the record (barcode and accession number), used to create a Medien row. */
	public String medienEtik = "";
	public String zugangsNr = "";

	/**
	 * Compares two ISBN or EAN values by their digits, ignoring hyphens, blanks and the check
	 * digit, so an ISBN-10 equals the ISBN-13 with prefix 978 of the same book. Empty values
	 * never match.
	 */
	public static boolean areIsbnEqual(String isbn1, String isbn2) {
		String core1 = getIsbnCore(isbn1);
		String core2 = getIsbnCore(isbn2);
		return core1.length() > 0 && core1.equals(core2);
	}

	/**
	 * The ISBN-13 digits without the check digit; a 10-digit ISBN gets the prefix 978.
	 */
	private static String getIsbnCore(String isbn) {
		if (isbn == null) {
			return "";
		}
		String digits = getDigits(isbn.toUpperCase());
		// an ISBN-10 may end with the check character X, which getDigits drops
		if (digits.length() == 10 || digits.length() == 9 && isbn.trim().toUpperCase().endsWith("X")) {
			return "978" + digits.substring(0, 9);
		}
		if (digits.length() == 13) {
			return digits.substring(0, 12);
		}
		return digits;
	}

	/**
	 * Whether catchword is a whole entry of the " ; "-separated list catchwords, e.g. "Baum" is
	 * one of "Baumschule ; Baum" but not of "Baumschule".
	 */
	static boolean isCatchwordIn(String catchwords, String catchword) {
		return (" ; " + catchwords + " ; ").indexOf(" ; " + catchword + " ; ") >= 0;
	}

	/**
	 * Only the digits of the text, e.g. "3-16-148410-X" gives "316148410".
	 */
	public static String getDigits(String s) {
		StringBuilder digits = new StringBuilder();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c >= '0' && c <= '9') {
					digits.append(c);
				}
			}
		}
		return digits.toString();
	}

}
