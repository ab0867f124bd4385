package de.lorvatra.markup;

/**
 * A password input field of a form; the page never shows the password.
 */
public class MustPasswordField extends MustTextField
{
	public MustPasswordField(String name, String text, int size, int maxLength)
	{
		super(name, text, size, maxLength);
	}

	/** A field with a generated name. */
	public MustPasswordField(int size)
	{
		super(null, "", size, 0);
	}

	@Override
	protected String getInputType()
	{
		return "password";
	}

	@Override
	protected String getTextToShow()
	{
		return "";
	}

	@Override
	String getSnapshotDescription()
	{
		return "";
	}
}
