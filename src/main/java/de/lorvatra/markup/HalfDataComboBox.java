package de.lorvatra.markup;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.Identifier;

import java.util.Vector;

/**
 * A drop-down choice that is half general, half data: first the general choice (e.g. "all"),
 * then the rows of a data object, read when the box is built. isSpecialChoice tells whether a
 * row is chosen; the browser sends the identifier of the row.
 */
public class HalfDataComboBox extends FormElement
{
	private final String generalChoiceText;
	private final Vector<Identifier> identifiers = new Vector<Identifier>();
	private final Vector<String> texts = new Vector<String>();
	/** -1: the general choice */
	private int selectedIndex = -1;

	/**
	 * @param displayColumn the column shown for a row
	 * @param orderColumn the column the rows are ordered by
	 */
	public HalfDataComboBox(String name, DataObject dataObject, String displayColumn, String orderColumn,
			String generalChoiceText)
	{
		super(name);
		this.generalChoiceText = generalChoiceText == null ? "" : generalChoiceText;
		synchronized (dataObject) {
			dataObject.select("*", (String) null, orderColumn);
			while (dataObject.nextRow()) {
				identifiers.add(dataObject.getIdentifier());
				texts.add(dataObject.getText(displayColumn));
			}
			dataObject.closeQuery();
		}
	}

	/** Whether a row (not the general choice) is chosen. */
	public boolean isSpecialChoice()
	{
		return selectedIndex >= 0;
	}

	/** The identifier of the chosen row; an empty identifier for the general choice. */
	public Identifier getSelectedIdentifier()
	{
		return selectedIndex >= 0 ? identifiers.get(selectedIndex) : new Identifier("");
	}

	/** Chooses the row with the identifier, or the general choice if there is none. */
	public void setSelectedIdentifier(Identifier identifier)
	{
		selectedIndex = identifiers.indexOf(identifier);
	}

	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
		String value = request.getParameter(name);
		if (value != null)
			setSnapshotValue(value);
	}

	@Override
	public String getHtml()
	{
		StringBuilder sb = new StringBuilder("<select name=\"").append(escapeHtml(name)).append('"').append(getTitleAttribute())
				.append("><option value=\"\"").append(selectedIndex < 0 ? " selected" : "").append('>')
				.append(escapeHtml(generalChoiceText)).append("</option>");
		for (int i = 0; i < identifiers.size(); i++) {
			sb.append("<option value=\"").append(escapeHtml(identifiers.get(i).toString())).append('"')
					.append(i == selectedIndex ? " selected" : "").append('>').append(escapeHtml(texts.get(i))).append("</option>");
		}
		return sb.append("</select>").toString();
	}

	@Override
	String getSnapshotValue()
	{
		return selectedIndex >= 0 ? identifiers.get(selectedIndex).toString() : "";
	}

	@Override
	void setSnapshotValue(String value)
	{
		selectedIndex = -1;
		for (int i = 0; i < identifiers.size(); i++) {
			if (identifiers.get(i).toString().equals(value))
				selectedIndex = i;
		}
	}

	@Override
	String getSnapshotDescription()
	{
		return selectedIndex >= 0 ? texts.get(selectedIndex) : "";
	}
}
