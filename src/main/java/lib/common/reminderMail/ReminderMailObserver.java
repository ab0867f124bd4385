package lib.common.reminderMail;

/**
 * Is told by the ReminderMailScheduler after a run of automatic reminder mails, with the state of
 * each mail.
 */
public interface ReminderMailObserver {

	void onReminderMailSent(ReminderMailSentEvent event);
}
