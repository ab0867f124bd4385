package lib.common;

import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.WeightedQuery;
import de.lorvatra.util.StringFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import lib.data.DoKata;

/**
 * The hit list of an OPAC catalogue search. A search collects the matching catalogue records,
 * weighs them by how well they fit the search words and keeps the best ones; for each kept hit
 * the record is loaded into the list DoKata, so that the row info provider can present it.
 */
public class CatalogQuery extends WeightedQuery<CatalogQuery.Hit> {

	/** Delimiters between the words of a search text, as the OPAC splits its input. */
	private static final String WORD_DELIMITERS = " .:;,!?+#'\"(\u00a7$%&/=\\)<>|";

	/** A hit with the media type short description and the ISBN of the record. */
	public static class Hit extends WeightedQuery.Hit {

		public String ma;
		public String isbn;

		public Hit(int id, int weight, String ma, String isbn) {
			super(id, weight);
			this.ma = ma;
			this.isbn = isbn;
		}
	}

	private final DoKata doKataList;
	private final DoKata doKataSearch;

	/**
	 * @param doKataList the data object the row info provider reads
	 * @param global gives the connection of the data object used for the search itself
	 */
	public CatalogQuery(DoKata doKataList, Global global, WeightedQuery.RowInfoProvider rowInfoProvider,
			AliveConfirmer aliveConfirmer) {
		super(rowInfoProvider, aliveConfirmer);
		this.doKataList = doKataList;
		this.doKataSearch = new DoKata(global);
	}

	/**
	 * Searches the records fitting the condition, at most collectLimit of them in alphabetical
	 * order. Each is weighed by the words of searchText (by the whole text as one term if not
	 * splitIntoWords); split into words, only records holding every word somewhere are found. With
	 * sortByRelevance the best come first; the first listLimit are kept.
	 */
	public synchronized void search(int collectLimit, String searchText, boolean splitIntoWords, WhereCondition wc,
			int listLimit, boolean sortByRelevance) {
		clear();
		List<String> terms = new ArrayList<String>();
		if (splitIntoWords) {
			StringTokenizer tokenizer = new StringTokenizer(searchText, WORD_DELIMITERS);
			while (tokenizer.hasMoreTokens()) {
				String word = tokenizer.nextToken();
				terms.add(StringFunctions.getSearchValue(word));
				wc.openBracket();
				wc.append(doKataList.getGlobalWhereConditionPure(word));
				wc.closeBracket();
			}
		} else if (searchText.trim().length() > 0) {
			terms.add(StringFunctions.getSearchValue(searchText.trim()));
		}
		List<Hit> candidates = collect(collectLimit, wc, terms);
		if (sortByRelevance) {
			// a stable sort, so equal weights keep the alphabetical order
			candidates.sort((a, b) -> b.weight - a.weight);
		}
		present(candidates, listLimit);
	}

	/**
	 * Lists the records fitting the condition in alphabetical order, at most collectLimit.
	 */
	public synchronized void search(int collectLimit, WhereCondition wc) {
		clear();
		present(collect(collectLimit, wc, new ArrayList<String>()), collectLimit);
	}

	private List<Hit> collect(int collectLimit, WhereCondition wc, List<String> terms) {
		List<Hit> candidates = new ArrayList<Hit>();
		doKataSearch.select("KatalogNi, MedArtKb, ISBN, TitelSF, AutorSF, SchlagwSF, UntTitel, Reihe, SortFolge", wc,
				"SortFolge");
		while (isToRun() && (collectLimit <= 0 || candidates.size() < collectLimit) && doKataSearch.nextRow()) {
			candidates.add(new Hit(doKataSearch.getIdentifyValueInt(), getWeight(terms),
					doKataSearch.getText("MedArtKb").trim(), doKataSearch.getText("ISBN").trim()));
		}
		doKataSearch.closeQuery();
		return candidates;
	}

	/**
	 * A word found in the title counts 10 (20 at its start), in the author 8, in the catchwords 5
	 * and in subtitle or series 1.
	 */
	private int getWeight(List<String> terms) {
		String titel = doKataSearch.getText("TitelSF");
		String autor = doKataSearch.getText("AutorSF");
		String schlagwort = doKataSearch.getText("SchlagwSF");
		String other = StringFunctions.getSearchValue(doKataSearch.getText("UntTitel") + " " + doKataSearch.getText("Reihe"));
		int weight = 0;
		for (String term : terms) {
			if (term.length() == 0) {
				continue;
			}
			if (titel.startsWith(term)) {
				weight += 20;
			} else if (titel.indexOf(term) >= 0) {
				weight += 10;
			}
			if (autor.indexOf(term) >= 0) {
				weight += 8;
			}
			if (schlagwort.indexOf(term) >= 0) {
				weight += 5;
			}
			if (other.indexOf(term) >= 0) {
				weight += 1;
			}
		}
		return weight;
	}

	/** Adds the first listLimit candidates, each while its record is loaded in the list DoKata. */
	private void present(List<Hit> candidates, int listLimit) {
		for (Hit hit : candidates) {
			if (!isToRun() || listLimit > 0 && size() >= listLimit) {
				break;
			}
			if (doKataList.load(hit.id)) {
				addHit(hit);
			}
		}
	}

	@Override
	public void free() {
		super.free();
		doKataSearch.free();
	}
}
