package de.lorvatra.dataobj;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Types;

/**
 * Describes the key columns of a table (names and types), so that the text form of an
 * {@link Identifier} can be turned back into an identifier.
 */
public class IdentifyTemplate
{
	private final String[] fieldNames;
	private final int[] types;

	public IdentifyTemplate(String[] fieldNames, int[] types)
	{
		this.fieldNames = fieldNames.clone();
		this.types = types.clone();
	}

	/** Builds the template from the key index (flag 1 or 2) and the attributes of a table. */
	public static IdentifyTemplate create(EntityInfo entityInfo)
	{
		Index primary = null;
		if (entityInfo.getIndices() != null) {
			for (Index index : entityInfo.getIndices()) {
				if (index.isKey()) {
					primary = index;
					break;
				}
			}
		}
		if (primary == null) {
			return new IdentifyTemplate(new String[0], new int[0]);
		}
		IndexItem[] items = primary.getItems();
		String[] names = new String[items.length];
		int[] types = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].getFieldName();
			types[i] = Types.VARCHAR;
			for (AbstractAttribute attribute : entityInfo.getAttributes()) {
				if (attribute.getFieldName().equalsIgnoreCase(names[i])) {
					types[i] = attribute.getType();
					break;
				}
			}
		}
		return new IdentifyTemplate(names, types);
	}

	public int size()
	{
		return fieldNames.length;
	}

	public String getFieldName(int index)
	{
		return fieldNames[index];
	}

	/** @return true if the key column at index holds numbers */
	public boolean isNumeric(int index)
	{
		return types[index] == Types.INTEGER || types[index] == Types.SMALLINT || types[index] == Types.DECIMAL;
	}

	/** Reads the text form written by {@link Identifier#toString()}. */
	public Identifier parseString(String text)
	{
		String[] parts = text == null ? new String[0] : text.split(",", -1);
		Object[] values = new Object[fieldNames.length];
		for (int i = 0; i < values.length; i++) {
			String part = "";
			if (i < parts.length) {
				try {
					part = URLDecoder.decode(parts[i], "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			if (types[i] == Types.DATE) {
				values[i] = DataUtil.parseDate(part);
			}
			else if (isNumeric(i)) {
				try {
					values[i] = Integer.valueOf(part.trim());
				}
				catch (NumberFormatException e) {
					values[i] = Integer.valueOf(0);
				}
			}
			else {
				values[i] = part;
			}
		}
		return new Identifier(values);
	}

	public String toString()
	{
		return String.join(",", fieldNames);
	}
}
