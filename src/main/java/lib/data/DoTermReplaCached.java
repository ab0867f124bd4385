package lib.data;

import de.lorvatra.dataobj.Identifier;

import java.util.HashSet;
import java.util.Set;

/**
 * The term replacements for TermSwapperViaDB, which looks up every text shown. The terms that
 * have a row are read once and kept, so a text without replacement costs no query.
 */
public class DoTermReplaCached extends DoTermRepla {

	private Set<String> terms;

	/**
	 * Loads the row of the term only if the term is known to have one.
	 */
	@Override
	public synchronized boolean load(Identifier identifier) {
		if (terms == null) {
			terms = new HashSet<String>();
			select("Begriff");
			while (nextRow()) {
				terms.add(getText("Begriff"));
			}
			closeQuery();
		}
		return terms.contains(identifier.getStringIdentifier()) && super.load(identifier);
	}
}
