package de.lorvatra.markup;

/**
 * A text input field of a form.
 */
public class MustTextField extends FormElement
{
	private String text;
	private final int size;
	private final int maxLength;
	private String placeHolder;
	private boolean focus;
	private int fontSize;

	public MustTextField(String name, int size)
	{
		this(name, "", size, 0);
	}

	/** A field with a generated name. */
	public MustTextField(int size, int maxLength)
	{
		this(null, "", size, maxLength);
	}

	/** @param maxLength 0 for no limit */
	public MustTextField(String name, String text, int size, int maxLength)
	{
		super(name);
		setText(text);
		this.size = size;
		this.maxLength = maxLength;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text == null ? "" : text;
	}

	/** Whether the field gets the input focus when the page is shown. */
	public void setFocus(boolean focus)
	{
		this.focus = focus;
	}

	/** The hint shown in the empty field. */
	public void setPlaceHolder(String placeHolder)
	{
		this.placeHolder = placeHolder;
	}

	/** The font size in points; 0 for the page's. */
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	/** A field not in the sent form keeps its text. */
	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
		String value = request.getParameter(name);
		if (value != null)
			text = value;
	}

	protected String getInputType()
	{
		return "text";
	}

	/** The text shown in the field. */
	protected String getTextToShow()
	{
		return text;
	}

	@Override
	public String getHtml()
	{
		StringBuilder sb = new StringBuilder("<input type=\"").append(getInputType()).append("\" name=\"")
				.append(escapeHtml(name)).append("\" value=\"").append(escapeHtml(getTextToShow())).append('"');
		if (size > 0)
			sb.append(" size=\"").append(size).append('"');
		if (maxLength > 0)
			sb.append(" maxlength=\"").append(maxLength).append('"');
		if (placeHolder != null)
			sb.append(" placeholder=\"").append(escapeHtml(placeHolder)).append('"');
		if (fontSize > 0)
			sb.append(" style=\"font-size: ").append(fontSize).append("pt;\"");
		sb.append(getTitleAttribute());
		if (focus)
			sb.append(" autofocus");
		return sb.append('>').toString();
	}

	@Override
	String getSnapshotValue()
	{
		return text;
	}

	@Override
	void setSnapshotValue(String value)
	{
		setText(value);
	}

	@Override
	String getSnapshotDescription()
	{
		return text.trim();
	}
}
