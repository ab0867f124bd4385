/*
 * Gives index access to readers while skipping those flagged ignore, on top of the abstract
 * getReaderSize and getReader.
 */
package lib.data;

import de.lorvatra.io.Logger;
import de.lorvatra.middle.MustObject;

public abstract class LetterBuffer extends MustObject {

	public LetterData getApplicableReader(int pIndex) {
		Logger.getInstance().debug(getClass(), "getting reader with index "+pIndex);
		LetterData readerData = null;
		int i = 0; 
		for (int indexEffective = 0; indexEffective < getReaderSize() && i <= pIndex; indexEffective++) {
			readerData = getReader(indexEffective);
			if (!readerData.ignore) {
				i++;
			}
		}
		// For readers [kept, ignored, kept] and pIndex 1, the loop ends at position 2 with i = 2,
		// so that reader is returned; if there are too few kept readers, i-1 stays below pIndex
		// and null is returned.
		if (i-1 == pIndex) {
			return readerData;
		} else {
			return null;
		}
	}
	
	protected abstract int getReaderSize();
	
	protected abstract LetterData getReader(int pIndex);
	
}
