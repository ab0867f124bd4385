package lib.wui;

/**
 * A font independent of the output device: weight and size in points. The printer and the PDF
 * output each map it to their own font.
 */
public class SPFont
{
	private final FontWeight weight;
	private float fontSize;

	public SPFont(FontWeight weight, float fontSize)
	{
		this.weight = weight;
		this.fontSize = fontSize;
	}

	/**
	 * The same weight in another size.
	 */
	public SPFont deriveFont(float newFontSize)
	{
		return new SPFont(weight, newFontSize);
	}

	public FontWeight getWeight()
	{
		return weight;
	}

	public float getFontSize()
	{
		return fontSize;
	}

	public void setSize(float fontSize)
	{
		this.fontSize = fontSize;
	}
}
