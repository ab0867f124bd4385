package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import lib.data.DoMedArt;

/**
 * Maps the fields of a MAB2 title record onto CatalogData. SelfImportingCatalogData handles the
 * fields with import settings (ISBN 540, notation 700, catchwords 710, link 655) itself and passes
 * all others here.
 */
public class MABUtil {

	/**
	 * Assigns one MAB2 field. The value is the text after field number and indicator. Persons
	 * 100 to 196 (every fourth number) are the author or added entries, bodies 200 to 296 the
	 * corporate body; the RSWK chains 902 to 947 give catchwords. Unknown fields are only logged.
	 */
	public static void assignAttributeMAB2(String mabId, String indicator, String value, CatalogData cataData,
			String currentSource) {
		int field;
		try {
			field = Integer.parseInt(mabId);
		} catch (NumberFormatException e) {
			Logger.getInstance().debug(MABUtil.class, "no MAB field: " + mabId);
			return;
		}
		String rawValue = value;
		value = value.trim();
		if (field == 1) {
			cataData.id = value;
		} else if (field == 89) {
			cataData.bandangabe = value;
		} else if (field >= 100 && field <= 196 && (field - 100) % 4 == 0) {
			// the first person with indicator blank, a or e is the author, any other person an
			// added entry
			if (field == 100 && (" ".equals(indicator) || "a".equals(indicator) || "e".equals(indicator))
					&& cataData.autor.length() == 0) {
				cataData.autor = value;
				cataData.verfasserWerk = true;
			} else {
				addNebenEintr(value, cataData);
			}
		} else if (field >= 200 && field <= 296 && field % 4 == 0) {
			if (cataData.koerpers.length() == 0) {
				cataData.koerpers = value;
			}
		} else if (field == 304) {
			cataData.einhSaTit = value;
		} else if (field == 331) {
			cataData.titel = value;
		} else if (field == 335) {
			cataData.untTitel = value;
		} else if (field == 340 || field == 341) {
			if (cataData.abwTitel1.length() == 0) {
				cataData.abwTitel1 = value;
			}
		} else if (field == 370) {
			if (cataData.abwTitel2.length() == 0) {
				cataData.abwTitel2 = value;
			}
		} else if (field == 400 || field == 403) {
			cataData.auflage = value;
		} else if (field == 405) {
			cataData.erschVerl = value;
		} else if (field == 410) {
			if (cataData.verlagsort.length() == 0) {
				cataData.verlagsort = value;
			}
		} else if (field == 412) {
			if (cataData.verlag.length() == 0) {
				cataData.verlag = value;
			}
		} else if (field == 425) {
			setErschJahr(value, cataData);
		} else if (field == 433) {
			cataData.umfang = value;
			setMedArtFromUmfang(value, cataData);
		} else if (field == 434) {
			cataData.illust = value;
		} else if (field == 437) {
			cataData.beilagen = value;
		} else if (field == 451) {
			cataData.reihe = value;
		} else if (field == 455) {
			// the volume within the series follows the series title, e.g. "Was ist was ; 12"
			cataData.reihe = cataData.reihe.length() > 0 ? cataData.reihe + " ; " + value : value;
		} else if (field == 501) {
			cataData.fussnote = cataData.fussnote.length() > 0 ? cataData.fussnote + " ; " + value : value;
		} else if (field == 542) {
			cataData.ISSN = value;
		} else if (field == 750) {
			cataData.annotation = value;
		} else if (field >= 902 && field <= 947) {
			addSchlagwort(rawValue, cataData, currentSource);
		} else {
			Logger.getInstance().debug(MABUtil.class, "unrecognized attributeName: " + mabId + " with value " + value);
		}
	}

	private static void addNebenEintr(String person, CatalogData cataData) {
		if (person.length() == 0) {
			return;
		}
		if (cataData.nebenEintr.length() > 0) {
			cataData.nebenEintr += " ; ";
		}
		cataData.nebenEintr += person;
	}

	/**
	 * The first four-digit number is the year, e.g. "c1999" or "1998-2001"; a text without one
	 * goes to erschBem.
	 */
	private static void setErschJahr(String value, CatalogData cataData) {
		String digits = StringFunctions.extractDigitPart(value);
		if (digits.length() >= 4) {
			cataData.erschJahr = Integer.parseInt(digits.substring(0, 4));
		} else if (value.length() > 0) {
			cataData.erschBem = value;
		}
	}

	/**
	 * The same media type rules as for the MARC field 300: a later match overwrites an earlier
	 * one.
	 */
	private static void setMedArtFromUmfang(String umfang, CatalogData cataData) {
		if (umfang.indexOf("DVD") >= 0)
			cataData.medArtKb = "DVD";
		if (umfang.indexOf("CD") >= 0 || umfang.indexOf("Compact-Disc") >= 0)
			cataData.medArtKb = "CD";
		if (umfang.indexOf("MC") >= 0)
			cataData.medArtKb = "MC";
		if (umfang.indexOf("Videokassette") >= 0)
			cataData.medArtKb = "Vi";
		if (umfang.indexOf("Spiel") >= 0)
			cataData.medArtKb = DoMedArt.StaticShortDescriptions[4];
		if (umfang.indexOf("Kt.") >= 0)
			cataData.medArtKb = "Kt";
	}

	/**
	 * A chain element is "s Term" or "|s Term" style: with the subfield sign '€' as third
	 * character or a leading "  |" the term starts at index 3; other sources put it at index 22,
	 * except abebooks, which sends the bare term. A term already in the list is not added again.
	 */
	private static void addSchlagwort(String value, CatalogData cataData, String currentSource) {
		String catchword = "";
		if (value.length() > 2 && value.charAt(2) == '\u20ac' || value.startsWith("  |")) {
			catchword = value.substring(3);
		} else if ("abebooks".equals(currentSource)) {
			catchword = value;
		} else if (value.length() > 22) {
			catchword = value.substring(22);
		}
		catchword = catchword.trim();
		if (catchword.length() == 0 || CatalogData.isCatchwordIn(cataData.schlagwort, catchword)) {
			return;
		}
		if (cataData.schlagwort.length() > 0) {
			cataData.schlagwort += " ; ";
		}
		cataData.schlagwort += catchword;
	}
}
