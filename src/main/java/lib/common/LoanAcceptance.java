package lib.common;

import de.lorvatra.middle.AcceptanceCheck;
import de.lorvatra.util.DateString;

import java.util.Date;

import lib.data.DoLeser;
import lib.data.DoSperrung;

/**
 * Checks whether a reader may borrow: a reader with a lock reason is refused, as is a reader with
 * media overdue longer than the days set in DUE_DAYS_CAUSING_NO_LOAN, and on request a reader
 * with open fees.
 */
public class LoanAcceptance extends AcceptanceCheck {

	private final ExtendedSessionResources esr;
	private DoSperrung doSperrung;

	public LoanAcceptance(ExtendedSessionResources esr) {
		super(esr);
		this.esr = esr;
	}

	/**
	 * @param doLeser the loaded reader
	 * @param includingFees also refuse a reader with open reminder fees
	 * @return not accepted with the reason as message, or accepted without message
	 */
	public AcceptanceCheck.Result checkAccepted(DoLeser doLeser, boolean includingFees) {
		int sperrungNi = doLeser.getInt("SperrungNi");
		if (sperrungNi != 0) {
			if (doSperrung == null) {
				register(doSperrung = new DoSperrung(esr));
			}
			String reason = doSperrung.load(sperrungNi) ? " " + doSperrung.getText("SperrungBz") : "";
			return new AcceptanceCheck.Result(false, esr.getAppResStr("Leser_gesperrt") + reason);
		}
		int dueDaysNoLoan = Parameter.getInstance().getValueAsInt(Parameter.DUE_DAYS_CAUSING_NO_LOAN);
		Date oldestDate;
		if (dueDaysNoLoan > 0 && (oldestDate = doLeser.hasGotDueMediaLongerThan(dueDaysNoLoan)) != null) {
			return new AcceptanceCheck.Result(false, esr.getAppResStr("Ueberfaelligkeits-Sperrung") + " ("
					+ new DateString(oldestDate).getEditableDateStringShort() + ")");
		}
		if (includingFees && doLeser.getFee() > 0d) {
			return new AcceptanceCheck.Result(false, esr.getAppResStr("Faellige_Saeumnisgebuehren"));
		}
		return new AcceptanceCheck.Result(true, null);
	}
}
