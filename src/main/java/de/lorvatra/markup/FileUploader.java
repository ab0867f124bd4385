package de.lorvatra.markup;

/**
 * A file input of a multipart form; the servlet the form is sent to reads the file as a
 * stream (GeneralizedRequest.getInputStream with the name of this field).
 */
public class FileUploader extends FormElement
{
	private final String label;

	/** @param label the text before the input, or null */
	public FileUploader(String label, String name)
	{
		super(name);
		this.label = label;
	}

	/** Nothing to take over: the file goes to the servlet the form is sent to. */
	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
	}

	@Override
	public String getHtml()
	{
		String input = "<input type=\"file\" name=\"" + escapeHtml(name) + "\"" + getTitleAttribute() + ">";
		return label == null ? input : "<label>" + escapeHtml(label) + " " + input + "</label>";
	}
}
