package de.lorvatra.markup;

/**
 * A group of radio buttons, one per key with its label. With links set, choosing a button
 * loads the link of that button instead of waiting for the form to be sent.
 */
public class RadioButtonGroup extends FormElement
{
	private final String[] labels;
	private final String[] keys;
	private String[] links;
	private String selectedKey;

	/** @param links one per key, or null */
	public RadioButtonGroup(String[] labels, String[] keys, String[] links)
	{
		super(null);
		this.labels = labels;
		this.keys = keys;
		this.links = links;
		if (keys.length > 0)
			selectedKey = keys[0];
	}

	public void setLinks(String[] links)
	{
		this.links = links;
	}

	public String getSelectedKey()
	{
		return selectedKey;
	}

	/** A key not in the group is ignored. */
	public void setSelectedKey(String key)
	{
		for (String k : keys) {
			if (k.equals(key))
				selectedKey = k;
		}
	}

	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
		String value = request.getParameter(name);
		if (value != null)
			setSelectedKey(value);
	}

	@Override
	public String getHtml()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			sb.append("<label").append(getTitleAttribute()).append("><input type=\"radio\" name=\"").append(escapeHtml(name))
					.append("\" value=\"").append(escapeHtml(keys[i])).append('"');
			if (keys[i].equals(selectedKey))
				sb.append(" checked");
			if (links != null && i < links.length && links[i] != null)
				sb.append(" onclick=\"location.href='").append(escapeHtml(links[i].replace("'", "%27"))).append("'\"");
			sb.append("> ").append(escapeHtml(i < labels.length ? labels[i] : keys[i])).append("</label> ");
		}
		return sb.toString();
	}

	@Override
	String getSnapshotValue()
	{
		return selectedKey == null ? "" : selectedKey;
	}

	@Override
	void setSnapshotValue(String value)
	{
		setSelectedKey(value);
	}
}
