package lib.common;

import lib.data.DoKata;

/**
 * Bibliographic citations of the current catalogue record of a DoKata, as printed in the OPAC
 * result list: one form for essays (articles in a journal), one for all other media.
 */
public class Bibliography {

	/**
	 * "Author: Title. Subtitle. In: Journal, Volume (Year), Issue, Extent", leaving out empty parts.
	 */
	public static String getEssayItem(DoKata doKata) {
		StringBuilder item = new StringBuilder(getAuthorAndTitle(doKata));
		String source = doKata.getText("ZeitsTitel").trim();
		if (doKata.getInt("Jahrgang") > 0) {
			source = join(source, ", ", Integer.toString(doKata.getInt("Jahrgang")));
		}
		if (doKata.getInt("ErschJahr") > 0) {
			source = join(source, " ", "(" + doKata.getInt("ErschJahr") + ")");
		}
		source = join(source, ", ", doKata.getText("Heft").trim());
		source = join(source, ", ", doKata.getText("Umfang").trim());
		if (source.length() > 0) {
			append(item, ". In: ", source);
		}
		return item.toString();
	}

	/**
	 * "Author: Title. Subtitle. Volume. Edition. Place: Publisher, Year. (Series). ISBN",
	 * leaving out empty parts.
	 */
	public static String getOtherItem(DoKata doKata) {
		StringBuilder item = new StringBuilder(getAuthorAndTitle(doKata));
		append(item, ". ", doKata.getText("Bandangabe").trim());
		append(item, ". ", doKata.getText("Auflage").trim());
		String imprint = join(doKata.getText("Verlagsort").trim(), ": ", doKata.getText("Verlag").trim());
		if (doKata.getInt("ErschJahr") > 0) {
			imprint = join(imprint, ", ", Integer.toString(doKata.getInt("ErschJahr")));
		}
		append(item, ". ", imprint);
		String reihe = doKata.getText("Reihe").trim();
		if (reihe.length() > 0) {
			append(item, ". ", "(" + reihe + ")");
		}
		String isbn = doKata.getText("ISBN").trim();
		if (isbn.length() > 0) {
			append(item, ". ", "ISBN " + isbn);
		}
		return item.toString();
	}

	private static String getAuthorAndTitle(DoKata doKata) {
		String result = join(doKata.getText("Autor").trim(), ": ", doKata.getText("Titel").trim());
		return join(result, ". ", doKata.getText("UntTitel").trim());
	}

	/** Joins two parts with the separator; an empty part is left out with its separator. */
	private static String join(String first, String separator, String second) {
		if (first.length() == 0) {
			return second;
		}
		if (second.length() == 0) {
			return first;
		}
		return first + separator + second;
	}

	private static void append(StringBuilder item, String separator, String part) {
		if (part.length() == 0) {
			return;
		}
		if (item.length() > 0) {
			item.append(separator);
		}
		item.append(part);
	}
}
