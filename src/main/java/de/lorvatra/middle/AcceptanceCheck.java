package de.lorvatra.middle;

/**
 * Base of the checks whether someone is accepted for a service (e.g. a reader for loans). A
 * subclass holds the check itself and answers with a Result; the data objects it uses are
 * registered and freed with it.
 */
public abstract class AcceptanceCheck extends ExemptibleManagerImplementation
{
	/** Answer of a check: accepted or not, and a message telling why not (null if none). */
	public static class Result
	{
		private final boolean accepted;

		public String message;

		public Result(boolean accepted, String message)
		{
			this.accepted = accepted;
			this.message = message;
		}

		public boolean isAccepted()
		{
			return accepted;
		}
	}

	protected final SessionResources sessionResources;

	protected AcceptanceCheck(SessionResources sessionResources)
	{
		this.sessionResources = sessionResources;
	}
}
