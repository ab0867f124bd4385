package lib.wui;

/**
 * The weights of the program's own font (Fira Sans); the name selects the font file.
 */
public enum FontWeight
{
	REGULAR, BOLD
}
