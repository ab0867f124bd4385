package lib.common;

import de.lorvatra.dataobj.Identifier;

import java.util.Map;

/**
 * Sent to the loan observers after a booking: the current due charge of every reader.
 */
public class LoanEvent {

	private final Map<Identifier, Double> dueChargeByReader;

	public LoanEvent(Map<Identifier, Double> dueChargeByReader) {
		this.dueChargeByReader = dueChargeByReader;
	}

	public Map<Identifier, Double> getDueChargeByReader() {
		return dueChargeByReader;
	}
}
