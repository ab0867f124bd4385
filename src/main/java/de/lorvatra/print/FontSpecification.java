package de.lorvatra.print;

import java.awt.Font;

/**
 * Name, style (Font.PLAIN, BOLD, ITALIC) and size in points of a font for printing; without a name
 * the logical font SansSerif is meant.
 */
public class FontSpecification
{
	private final String name;
	private final int style;
	private final int size;

	public FontSpecification(int style, int size)
	{
		this(Font.SANS_SERIF, style, size);
	}

	public FontSpecification(String name, int style, int size)
	{
		this.name = name == null ? Font.SANS_SERIF : name;
		this.style = style;
		this.size = size;
	}

	public String getName()
	{
		return name;
	}

	public int getStyle()
	{
		return style;
	}

	public int getSize()
	{
		return size;
	}

	public Font getFont()
	{
		return new Font(name, style, size);
	}
}
