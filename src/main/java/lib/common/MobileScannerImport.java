package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.io.MustFile;
import de.lorvatra.io.TextFile;
import de.lorvatra.middle.AcceptanceCheck;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.ExemptibleManagerImplementation;

import java.util.Vector;

import lib.data.DoLeser;

/**
 * Books the loans collected with a mobile barcode scanner. The scanner file holds one scan per
 * line (further fields after ';', ',' or a tab, such as date and time, are ignored): a reader's
 * card number starts that reader's loans, every following barcode is lent to him.
 */
public class MobileScannerImport extends ExemptibleManagerImplementation {

	/** Outcome of an import: the number of loans booked and the scans that failed. */
	public static class Result {

		/** A scan that could not be booked. */
		public static class Failure {

			public final String ausweisId;
			public final String medienEtik;
			public final String description;

			public Failure(String ausweisId, String medienEtik, String description) {
				this.ausweisId = ausweisId;
				this.medienEtik = medienEtik;
				this.description = description;
			}
		}

		public int importCount;
		public final Vector<Failure> failures = new Vector<Failure>();
	}

	private final ExtendedSessionResources esr;
	private final DoLeser doLeser;
	private final LendTransaction lendTransaction;
	private final LoanAcceptance loanAcceptance;

	public MobileScannerImport(ExtendedSessionResources esr) {
		this.esr = esr;
		register(doLeser = new DoLeser(esr));
		register(lendTransaction = new LendTransaction(esr));
		// no questions can be asked: a loan that needs a confirmation fails
		lendTransaction.setRfidMode(true);
		register(loanAcceptance = new LoanAcceptance(esr));
	}

	/**
	 * Reads the scanner file and books its loans; stops early when the alive confirmer says so.
	 */
	public Result importFile(String filePath, AliveConfirmer aliveConfirmer) {
		Result result = new Result();
		String charset = new MustFile(filePath).chooseSuitableCharset(new String[] { "UTF-8", "Cp1252" });
		TextFile file = new TextFile(filePath, charset);
		String ausweisId = "";
		boolean readerKnown = false;
		String readerRefusal = null;
		while ((aliveConfirmer == null || aliveConfirmer.isToRun()) && file.nextLine()) {
			String barcode = file.getLine().split("[;,\t]", 2)[0].trim();
			if (barcode.length() == 0) {
				continue;
			}
			if (doLeser.loadByBarcode(barcode)) {
				ausweisId = barcode;
				readerKnown = true;
				AcceptanceCheck.Result acceptance = loanAcceptance.checkAccepted(doLeser, false);
				readerRefusal = acceptance.isAccepted() ? null : acceptance.message;
				continue;
			}
			if (!readerKnown) {
				result.failures.add(new Result.Failure("", barcode, esr.getAppResStr("Leser_nicht_gefunden")));
			} else if (readerRefusal != null) {
				result.failures.add(new Result.Failure(ausweisId, barcode, readerRefusal));
			} else {
				LendTransaction.BookResult bookResult = lendTransaction.lend(doLeser, barcode, null, null);
				if (bookResult.booked) {
					result.importCount++;
				} else {
					result.failures.add(new Result.Failure(ausweisId, barcode, bookResult.message));
				}
			}
		}
		file.close();
		Logger.getInstance().info(getClass(), result.importCount + " loans booked, " + result.failures.size() + " failed");
		return result;
	}
}
