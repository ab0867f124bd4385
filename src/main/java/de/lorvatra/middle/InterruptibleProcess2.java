package de.lorvatra.middle;

import de.lorvatra.dataobj.DataObjectConstructionDetails;

/**
 * Long running work that a runner (e.g. DesktopProcessRunner) performs: it builds its data objects
 * with the given construction details, asks the AliveConfirmer whether to go on and reports its
 * state to the StatusInfoPresenter.
 */
public interface InterruptibleProcess2
{
	/** @return the name shown to the user while the process runs */
	String getName();

	void perform(DataObjectConstructionDetails docd, AliveConfirmer aliveConfirmer, StatusInfoPresenter statusInfoPresenter);
}
