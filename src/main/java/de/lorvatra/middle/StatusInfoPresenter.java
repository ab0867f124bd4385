package de.lorvatra.middle;

/**
 * Shows the current state of long running work to the user.
 */
public interface StatusInfoPresenter
{
	void setStatusInformation(String statusInformation);
}
