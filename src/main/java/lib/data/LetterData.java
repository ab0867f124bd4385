/*
 * Plain data holder for one letter: reader and group numbers, flags, and the media list whose
 * prices getSum totals. LetterBuffer skips instances whose ignore flag is set.
 */
package lib.data;

import java.sql.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Repräsentiert Daten für Briefe 
 * an einen Leser, Medien in "mediaVector" als LetterData.Media.
 * Kann auch Erziehungsberechtigte anschreiben.
 */
public abstract class LetterData {

	/**
	 * Inner, non-static class, so each instance needs an enclosing LetterData.
	 */
	public class Media {
		public int katalogNi;
		public String postenKb;
		public int beschaedNi;
		public int medienNi;
		public String itemType;
		public String signature;
		public String rakzei;
		public String label;
		public double catalogPrice;
		public double originalPrice;
		public double price;
		public Date dateOfIssue;
		public Date dueDate;
		public int dueDays;
		public Date lastReminder;
	}
	
	public int leserNi;
	public int leserGruNi;
	public int auslGruNi;
	public boolean ignore;
	public boolean sepa;
	public Vector<Media> mediaVector;
	public boolean writeToGuardianIfAvailable;
	
	
	public LetterData(LetterData other) {
		leserNi					= other.leserNi;
		leserGruNi				= other.leserGruNi;
		auslGruNi				= other.auslGruNi;
		ignore					= other.ignore;
		sepa						= other.sepa;
		// The copy shares the same Vector instance, so media added or removed through the copy
		// also show in the original.
		mediaVector			= other.mediaVector;
		writeToGuardianIfAvailable	= other.writeToGuardianIfAvailable;
	}

	public LetterData() {
		super();
		mediaVector = new Vector<>();
	}
	
	
	/**
	 * Adds only the price field of each medium, not catalogPrice or originalPrice; an empty vector
	 * gives 0.
	 */
	public double getSum() {
		Iterator<Media> iterator = mediaVector.iterator();
		double result = 0;
		while (iterator.hasNext()) {
			Media media = iterator.next();
			result += media.price;
		}
		return result;
	}

	
}
