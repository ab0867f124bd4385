package lib.common;

/**
 * Horizontal alignment of a text within its space.
 */
public enum FontAlign {
	LEFT, CENTER, RIGHT
}
