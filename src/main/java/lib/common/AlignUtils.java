package lib.common;

/**
 * Start positions for aligned text, from the text width and the space it is placed in.
 */
public class AlignUtils {

	/** Start of a text centred in the space from startXPos of the given width. */
	public static float getCenterAlignStartPoint(float textWidth, float startXPos, float width) {
		return startXPos + (width - textWidth) / 2f;
	}

	/** Start of a text ending at rightEndXPos. */
	public static float getRightAlignStartPoint(float textWidth, float rightEndXPos) {
		return rightEndXPos - textWidth;
	}
}
