package lib.common;

import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.InterruptibleProcess2;

/**
 * Base of the processes that cumulate statistic data into the statistic tables; it keeps the
 * construction details the cumulated data objects are built with.
 */
public abstract class StatisticCumulator extends ExemptibleManagerImplementation implements InterruptibleProcess2 {

	protected final ExtendedDataObjectConstructionDetails edocd;

	public StatisticCumulator(ExtendedDataObjectConstructionDetails edocd) {
		this.edocd = edocd;
	}
}
