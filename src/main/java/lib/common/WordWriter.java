package lib.common;

import lib.data.DoLeser;
import lib.data.LetterData;

/**
 * Base of the writers that book the letter data of a reminder or invoice run, one LetterData per
 * reader; the reader data object is there to load the addressed reader.
 */
public abstract class WordWriter {

	protected DoLeser doLeser = new DoLeser();

	/** Books the letter to one reader. */
	public abstract void book(LetterData data);
}
