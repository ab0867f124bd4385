package de.lorvatra.wuic;

/**
 * A rectangle on a page in points: x and y position of its left and top edge, width and height.
 * A page rectangle is given with the page's size and its left margin as x; its right edge is then
 * the left margin mirrored (width minus x).
 */
public class Rectangle
{
	private float xPos;
	private float yPos;
	private float width;
	private float height;

	public Rectangle()
	{
	}

	public Rectangle(float xPos, float yPos, float width, float height)
	{
		this.xPos = xPos;
		this.yPos = yPos;
		this.width = width;
		this.height = height;
	}

	public float getXPos()
	{
		return xPos;
	}

	public void setXPos(float xPos)
	{
		this.xPos = xPos;
	}

	public void setYPos(float yPos)
	{
		this.yPos = yPos;
	}

	public float getWidth()
	{
		return width;
	}

	public void setWidth(float width)
	{
		this.width = width;
	}

	public float getHeight()
	{
		return height;
	}

	public void setHeight(float height)
	{
		this.height = height;
	}

	public float getLeft()
	{
		return xPos;
	}

	public float getTop()
	{
		return yPos;
	}

	/** @return the right edge with the same margin as the left one: width minus x */
	public float getRight()
	{
		return width - xPos;
	}
}
