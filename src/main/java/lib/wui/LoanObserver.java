package lib.wui;

import lib.common.LoanEvent;

/**
 * Is told by the lend transaction after each booking, e.g. to show the reader's due charges.
 */
public interface LoanObserver
{
	void dueChargeUpdated(LoanEvent loanEvent);
}
