package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.util.MustCalendar;

import lib.data.A;
import lib.data.DoKata;
import lib.data.DoKauf;

/**
 * Books the sale of a title to a reader, as done at the counter with a purchase code (invoice
 * module): a Kauf row of one piece at the title's normal price, dated today.
 */
public class KaufTransaction {

	private static KaufTransaction instance;

	private final DoKauf doKauf = new DoKauf();
	private final DoKata doKata = new DoKata(Global.getInstance());

	private KaufTransaction() {
	}

	public static synchronized KaufTransaction getInstance() {
		if (instance == null) {
			instance = new KaufTransaction();
		}
		return instance;
	}

	/**
	 * A title already sold to the reader is counted up by one piece.
	 */
	public synchronized void book(int leserNi, int katalogNi) {
		if (doKauf.load(leserNi, katalogNi)) {
			doKauf.setInt("Anzahl", doKauf.getInt("Anzahl") + 1);
		} else {
			double preis = doKata.load(katalogNi) ? doKata.getDouble("NormPreis") : 0d;
			doKauf.newRow();
			doKauf.setInt(A.LESER_NI.getFieldName(), leserNi);
			doKauf.setInt(A.KATALOG_NI.getFieldName(), katalogNi);
			doKauf.setInt("Anzahl", 1);
			doKauf.setDouble("Preis", preis);
		}
		doKauf.setDate("KaufDatum", MustCalendar.getTodaySqlDate());
		doKauf.save();
		Logger.getInstance().debug(getClass(), "sold KatalogNi " + katalogNi + " to LeserNi " + leserNi);
	}
}
