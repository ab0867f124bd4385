package de.lorvatra.util;

import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;

/**
 * A search field offered to the user: the key is the column searched in, the value the label
 * shown. A text column is searched with "like %value%", optionally inside a sub-select (e.g.
 * "KatalogNi in (select KatalogNi from Medien where "), whose brackets are closed here.
 */
public class SearchItem extends KeyValuePairAlpha
{
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NUMERIC = 1;
	public static final int TYPE_BOOLEAN = 2;

	private final String subSelect;
	private final int type;

	public SearchItem(String label, String column)
	{
		this(label, column, null, TYPE_TEXT);
	}

	/** @param subSelect the start of a sub-select that the column condition completes */
	public SearchItem(String label, String column, String subSelect)
	{
		this(label, column, subSelect, TYPE_TEXT);
	}

	/** @param type TYPE_TEXT, TYPE_NUMERIC or TYPE_BOOLEAN */
	public SearchItem(String label, String column, int type)
	{
		this(label, column, null, type);
	}

	private SearchItem(String label, String column, String subSelect, int type)
	{
		super(column, label);
		this.subSelect = subSelect;
		this.type = type;
	}

	/**
	 * Adds the condition for the search value: a number column must equal the number (a value that
	 * is no number adds nothing), a yes/no column is searched for yes when the value starts with
	 * j, y, t, x or 1, a text column must contain the value.
	 */
	public void extendWhereCondition(WhereCondition wc, String searchValue)
	{
		String value = searchValue == null ? "" : searchValue.trim();
		if (this.type == TYPE_NUMERIC) {
			try {
				wc.append(getKey(), Integer.parseInt(value));
			} catch (NumberFormatException e) {
				Logger.getInstance().debug(getClass(), "no number for " + getKey() + ": " + value);
			}
		} else if (this.type == TYPE_BOOLEAN) {
			boolean yes = value.length() > 0 && "jytx1".indexOf(Character.toLowerCase(value.charAt(0))) >= 0;
			wc.append(getKey(), yes ? 1 : 0);
		} else if (this.subSelect == null) {
			wc.append(getKey(), "%" + value + "%");
		} else {
			// Single quotes are doubled so the value stays inside the SQL literal.
			StringBuilder sb = new StringBuilder(this.subSelect).append(getKey()).append(" like '%")
					.append(value.replace("'", "''")).append("%'");
			int open = 0;
			for (char c : this.subSelect.toCharArray()) {
				open += c == '(' ? 1 : c == ')' ? -1 : 0;
			}
			for (int i = 0; i < open; i++) {
				sb.append(')');
			}
			wc.append(sb.toString());
		}
	}
}
