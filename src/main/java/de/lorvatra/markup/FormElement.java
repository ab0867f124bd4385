package de.lorvatra.markup;

/**
 * Base of the HTML form elements a butler offers to its JSP: each element renders its HTML
 * (getHtml(), also toString()) under its field name and reads its value back from the request.
 * An element created without a name gets a unique one.
 */
public abstract class FormElement
{
	private static int nameCounter;

	protected final String name;
	protected String toolTipText;

	protected FormElement(String name)
	{
		this.name = name != null ? name : nextName();
	}

	private static synchronized String nextName()
	{
		return "f" + (++nameCounter);
	}

	public String getName()
	{
		return name;
	}

	public void setToolTipText(String toolTipText)
	{
		this.toolTipText = toolTipText;
	}

	/** Takes over the value the user sent for this element. */
	public abstract void fetchYourValueFromRequest(GeneralizedRequest request);

	/** The HTML of the element. */
	public abstract String getHtml();

	@Override
	public String toString()
	{
		return getHtml();
	}

	/** The current value as text, for the inquiry history; "" where there is nothing to keep. */
	String getSnapshotValue()
	{
		return "";
	}

	/** Restores a value got by getSnapshotValue(). */
	void setSnapshotValue(String value)
	{
	}

	/** What the user entered or chose, as shown in the inquiry history; "" for nothing. */
	String getSnapshotDescription()
	{
		return "";
	}

	/** The title attribute (with a leading blank) for the tool tip, or "". */
	protected String getTitleAttribute()
	{
		return toolTipText == null || toolTipText.length() == 0 ? "" : " title=\"" + escapeHtml(toolTipText) + "\"";
	}

	/** The text with the characters that are special in HTML written as entities. */
	public static String escapeHtml(String text)
	{
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
