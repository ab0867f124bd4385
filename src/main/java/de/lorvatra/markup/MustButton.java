package de.lorvatra.markup;

/**
 * A submit button; wasPressed tells whether the last request was sent by it.
 */
public class MustButton extends FormElement
{
	private final String label;
	private boolean pressed;

	public MustButton(String label, String name)
	{
		super(name);
		this.label = label == null ? "" : label;
	}

	public boolean wasPressed()
	{
		return pressed;
	}

	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
		pressed = request.getParameter(name) != null;
	}

	@Override
	public String getHtml()
	{
		return "<input type=\"submit\" name=\"" + escapeHtml(name) + "\" value=\"" + escapeHtml(label) + "\""
				+ getTitleAttribute() + ">";
	}
}
