/*
 * Holds a jahrgang value and a list of course codes and turns them into a LeserKurse condition:
 * the jahrgang must match, and when codes exist one of them must match KURS_KB. extendForLeser and
 * extendForAusl wrap that condition in an exists subquery tied to Leser.LeserNi,
 * extendForLeserKurse appends it directly, and isLinked runs it for a single reader.
 */
package lib.data;

import de.lorvatra.dataobj.WhereCondition;

import java.util.StringTokenizer;

public class KursChoices {

	private String jahrgang;
	private String kursKbs[];

	public KursChoices(final String pJahrgang, final String pKursKbs[]) {
		jahrgang	= pJahrgang;
		kursKbs		= pKursKbs;
	}

	/**
	 * Splits on blank, comma or semicolon, e.g. "5a, 5b" gives {"5a","5b"}; a blank string gives
	 * an empty array, and null throws on trim.
	 */
	public KursChoices(final String pJahrgang, final String pKursKbs) {
		jahrgang	= pJahrgang;
		if (!"".equals(pKursKbs.trim())) {
			StringTokenizer tok = new StringTokenizer(pKursKbs, " ,;");
			kursKbs = new String[tok.countTokens()];
			// Starts at -1 because the index is pre-incremented before each store.
			int i = -1;
			while (tok.hasMoreTokens()) {
				kursKbs[++i] = tok.nextToken();
			}
		} else {
			kursKbs = new String[0];
		}
	}

	public String getJahrgang() {
		return jahrgang;
	}

	public String[] getKursKbs() {
		return kursKbs;
	}

	@Override
	public String toString() {
		// For jahrgang "J1" and codes {"a","b"} the result is "J1 a, b"; with no codes it is just
		// "J1".
		String result = jahrgang;
		boolean firstDone = false;
		for (String kursKb : kursKbs) {
			if (firstDone) {
				result += ", ";
			} else {
				result += " ";
			}
			result += kursKb;
			firstDone = true;
		}
		return result;
	}

	public void extendForLeser(final WhereCondition pWC, final DoLeserKurse pDoLeserKurse) {
		final WhereCondition wc2 = getWhereConditionKernel(pDoLeserKurse);
		pWC.append("exists (select LeserNi from LeserKurse where LeserKurse.LeserNi = Leser.LeserNi and "+wc2.toString()+")");
	}

	public void extendForLeserKurse(final WhereCondition pWC, final DoLeserKurse pDoLeserKurse) {
		final WhereCondition wc2 = getWhereConditionForLeserKurse(0, pDoLeserKurse);
		pWC.append(wc2);
	}

	public void extendForAusl(final WhereCondition pWC, final DoAusl pDoAusl) {
		final WhereCondition wc2 = new WhereCondition(pDoAusl);
		addWhereConditionKernel(wc2);
		pWC.append("exists (select LeserNi from LeserKurse where LeserKurse.LeserNi = Leser.LeserNi and "+wc2.toString()+")");
	}

	/**
	 * Any returned row means the reader is linked; the query is closed before returning on both
	 * paths.
	 */
	public boolean isLinked(final int pLeserNi, final DoLeserKurse pDoLeserKurse) {
		boolean result = false;
		pDoLeserKurse.select("LeserNi", getWhereConditionForLeserKurse(pLeserNi, pDoLeserKurse));
		if (pDoLeserKurse.nextRow()) {
			result = true;
		}
		pDoLeserKurse.closeQuery();
		return result;
	}

	private WhereCondition getWhereConditionForLeserKurse(final int pLeserNi, final DoLeserKurse pDoLeserKurse) {
		final WhereCondition wc2 = getWhereConditionKernel(pDoLeserKurse);
		// 0 leaves out the reader filter, which is how extendForLeserKurse uses it.
		if (pLeserNi > 0) {
			wc2.append(A.LESER_NI, pLeserNi);
		}
		return wc2;
	}

	private WhereCondition getWhereConditionKernel(final DoLeserKurse pDoLeserKurse) {
		final WhereCondition wc2 = new WhereCondition(pDoLeserKurse);
		return addWhereConditionKernel(wc2);
	}

	private WhereCondition addWhereConditionKernel(final WhereCondition pWC) {
		pWC.append(A.JAHRGANG, jahrgang);
		// With no codes only the jahrgang is required, and no empty bracket is written.
		if (kursKbs.length > 0) {
			pWC.openBracket();
			for (String kursKb : kursKbs) {
				pWC.appendOr(A.KURS_KB, kursKb);
			}
			pWC.closeBracket();
		}
		return pWC;
	}

}
