package de.lorvatra.markup;

import de.lorvatra.util.KeyValuePairAlpha;

/**
 * A drop-down choice of items, each with a key and a text (value). The text is shown and sent
 * back by the browser; the first item is chosen at the start.
 */
public class VariableChoice extends FormElement
{
	private final KeyValuePairAlpha[] items;
	private int selectedIndex;

	public VariableChoice(String name, KeyValuePairAlpha[] items)
	{
		super(name);
		this.items = items;
	}

	/** The text of the chosen item; null if there are no items. */
	public String getSelectedItem()
	{
		return items.length == 0 ? null : items[selectedIndex].getValue();
	}

	/** The key of the chosen item; null if there are no items. */
	public String getSelectedItemKey()
	{
		return items.length == 0 ? null : items[selectedIndex].getKey();
	}

	/** An index outside the items is ignored. */
	public void setSelectedIndex(int index)
	{
		if (index >= 0 && index < items.length)
			selectedIndex = index;
	}

	/** A key not among the items is ignored. */
	public void setSelectedItemKey(String key)
	{
		for (int i = 0; i < items.length; i++) {
			if (items[i].getKey().equals(key)) {
				selectedIndex = i;
				return;
			}
		}
	}

	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
		String value = request.getParameter(name);
		if (value == null)
			return;
		for (int i = 0; i < items.length; i++) {
			if (items[i].getValue().equals(value)) {
				selectedIndex = i;
				return;
			}
		}
	}

	@Override
	public String getHtml()
	{
		StringBuilder sb = new StringBuilder("<select name=\"").append(escapeHtml(name)).append('"').append(getTitleAttribute())
				.append('>');
		for (int i = 0; i < items.length; i++) {
			String text = escapeHtml(items[i].getValue());
			sb.append("<option value=\"").append(text).append('"').append(i == selectedIndex ? " selected" : "").append('>')
					.append(text).append("</option>");
		}
		return sb.append("</select>").toString();
	}

	@Override
	String getSnapshotValue()
	{
		return Integer.toString(selectedIndex);
	}

	@Override
	void setSnapshotValue(String value)
	{
		try {
			setSelectedIndex(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			// keeps the choice
		}
	}
}
