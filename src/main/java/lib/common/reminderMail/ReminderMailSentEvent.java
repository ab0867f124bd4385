/*
 * Records the outcome of one automatic reminder run as one MailState per mail.
 * getCountOfSpecificMailState counts the entries that match; for SENT, SENT, IGNORED with
 * MAIL_SENT it returns 2.
 */
package lib.common.reminderMail;

import java.util.ArrayList;
import java.util.List;

//created by ReminderMailScheduler _after_ the automatic reminder mails have been sent
public class ReminderMailSentEvent {
    public enum MailState {
        MAIL_SENT,
        MAIL_IGNORED,
        MAIL_FAILED
    }

    public final List<MailState> mailDataList = new ArrayList<>();

    public int getCountOfSpecificMailState(MailState state) {
        int count = 0;
        for(MailState mailState:mailDataList) {
            if(mailState.equals(state))
                count++;
        }
        return count;
    }
}
