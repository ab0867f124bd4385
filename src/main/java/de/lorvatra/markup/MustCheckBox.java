package de.lorvatra.markup;

/**
 * A check box with its label. A hidden field sent along tells a check box left unchecked from
 * one that was not in the sent form, which keeps its state.
 */
public class MustCheckBox extends FormElement
{
	private static final String SHOWN_SUFFIX = ".shown";

	private final String label;
	private boolean selected;

	/** A check box with a generated name. */
	public MustCheckBox(String label)
	{
		super(null);
		this.label = label == null ? "" : label;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
		if (request.getParameter(name + SHOWN_SUFFIX) != null)
			selected = request.getParameter(name) != null;
	}

	@Override
	public String getHtml()
	{
		String html = "<input type=\"hidden\" name=\"" + escapeHtml(name + SHOWN_SUFFIX) + "\" value=\"1\">"
				+ "<input type=\"checkbox\" name=\"" + escapeHtml(name) + "\" value=\"1\"" + (selected ? " checked" : "")
				+ getTitleAttribute() + ">";
		if (label.length() == 0)
			return html;
		return "<label" + getTitleAttribute() + ">" + html + " " + escapeHtml(label) + "</label>";
	}

	@Override
	String getSnapshotValue()
	{
		return selected ? "1" : "";
	}

	@Override
	void setSnapshotValue(String value)
	{
		selected = "1".equals(value);
	}

	@Override
	String getSnapshotDescription()
	{
		return selected ? label : "";
	}
}
