package de.lorvatra.middle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of a booking transaction that may have to ask the user. Each call first names its subject
 * (setAbout); confirmations given for a subject hold until the subject changes. A question
 * (ConfirmationMatter) breaks the call unless it was confirmed for the subject or an
 * ImmediateCertifier confirms it at once; then the result carries the question and the caller
 * repeats the call with the question's aspect as the confirmed one. Data objects of the
 * transaction are registered and freed with it.
 */
public abstract class Transaction extends ExemptibleManagerImplementation
{
	/**
	 * Outcome of one call: whether it booked, the message and sound for the user, further info
	 * messages, a matter to present (infoMatter) and the question that broke the call
	 * (matterToConfirm).
	 */
	public static class BookResult
	{
		/** The subject of the transaction call this result belongs to. */
		public final String about;

		public String message;

		public boolean booked;

		public String soundToPlay;

		public ConversationMatter infoMatter;

		public ConfirmationMatter matterToConfirm;

		public final List<String> infoMessages = new ArrayList<String>();

		public BookResult(Transaction transaction)
		{
			this.about = transaction.about;
		}

		public void addInfoMessage(String infoMessage)
		{
			infoMessages.add(infoMessage);
		}

		/** The sound is taken unless another one was chosen before. */
		public void addInfoMessage(String infoMessage, String sound)
		{
			addInfoMessage(infoMessage, sound, false);
		}

		/** An important message's sound replaces one chosen before. */
		public void addInfoMessage(String infoMessage, String sound, boolean important)
		{
			infoMessages.add(infoMessage);
			if (important || soundToPlay == null)
			{
				soundToPlay = sound;
			}
		}

		/** Sets the sound for a result that has none yet, so an alerting sound chosen before stays. */
		public void setUniqueSound(String sound)
		{
			if (soundToPlay == null)
			{
				soundToPlay = sound;
			}
		}
	}

	private String about;
	private final Set<String> confirmedAspects = new HashSet<String>();

	/** Names the subject of the current call; a new subject drops the confirmations given before. */
	protected void setAbout(String about)
	{
		if (about == null ? this.about != null : !about.equals(this.about))
		{
			confirmedAspects.clear();
		}
		this.about = about;
	}

	/** Records the aspect of a question the user has confirmed for the current subject. */
	protected void setConfirmed(String confirmedAspect)
	{
		confirmedAspects.add(confirmedAspect);
	}

	/** @return true if the matter is still to be confirmed (a matter not made yet always is) */
	protected boolean isToConfirme(ConfirmationMatter matter)
	{
		return matter == null || !confirmedAspects.contains(matter.getAspect());
	}

	/**
	 * @return true if the call has to stop for the matter: it is neither confirmed nor confirmed at
	 *         once by the certifier. The result then carries the matter, its sound and, if it has
	 *         no message yet, the matter's title.
	 */
	protected boolean isToBreak(ConfirmationMatter matter, ImmediateCertifier immediateCertifier, BookResult result)
	{
		if (!isToConfirme(matter))
		{
			return false;
		}
		if (immediateCertifier != null && immediateCertifier.certify(matter))
		{
			setConfirmed(matter.getAspect());
			return false;
		}
		result.matterToConfirm = matter;
		result.booked = false;
		result.soundToPlay = matter.getSoundToPlay();
		if (result.message == null)
		{
			result.message = matter.getTitle();
		}
		return true;
	}
}
