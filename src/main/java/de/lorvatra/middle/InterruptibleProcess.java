package de.lorvatra.middle;

/**
 * Work that runs on the caller's thread under a controller (e.g. a BatchThreadControllerFrame)
 * that shows its state and lets the user cancel it: isToRun and setStatusInformation are passed to
 * the controller.
 */
public class InterruptibleProcess implements AliveConfirmer, StatusInfoPresenter
{
	private final AliveConfirmer aliveConfirmer;
	private final StatusInfoPresenter statusInfoPresenter;

	public <C extends AliveConfirmer & StatusInfoPresenter> InterruptibleProcess(C controller)
	{
		this.aliveConfirmer = controller;
		this.statusInfoPresenter = controller;
	}

	@Override
	public boolean isToRun()
	{
		return aliveConfirmer.isToRun();
	}

	@Override
	public void setStatusInformation(String statusInformation)
	{
		statusInfoPresenter.setStatusInformation(statusInformation);
	}
}
