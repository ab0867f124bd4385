/*
 * Runs a daily reminder-mail job on one java.util.Timer. startScheduler queues a task for the next
 * day at the configured hour. Each run sends mails only if the stored last-sent time is before
 * today, saves the current time, and in its finally block queues the next run, so the chain keeps
 * going after a runtime error. A send loads a ReminderBuffer, hands it to SlowMail, and turns
 * SlowMail's counts into a ReminderMailSentEvent for the observer. setReminderMailObserver must be
 * called before the first send. After stopScheduler the Timer is cancelled, and java.util.Timer
 * then refuses new tasks, so this instance cannot be started again.
 */
package lib.common.reminderMail;

import de.lorvatra.io.Logger;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import lib.common.Global;
import lib.common.Parameter;
import lib.common.SlowMail;
import lib.data.ReminderBuffer;
import lib.wui.GlobalInWui;

public final class ReminderMailScheduler {
    private final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    /**
     * One Timer thread runs every task in turn, and each task queues its own successor, so at most
     * one run is pending at a time.
     */
    private final Timer currentTimer = new Timer();
    private ReminderMailObserver observer;
    private boolean isRunning = false;

    private class AutomaticSchedulerTask extends TimerTask {
        @Override
        public void run() {
            Logger.getInstance().info(ReminderMailScheduler.class, "A reminder mail scheduler check occurred");
            //if mail has not been sent today,
            try {
                // The stored timestamp guards against a second send on the same day, for example
                // when another run already recorded today's time.
                if(!isMailAlreadySentToday()) {
                    //send mail
                    sendReminderMails();
                    //update the timestamp of the last sent mail in the parameters
                    Parameter.getInstance().setValueAsDateTime(Parameter.DATE_OF_LAST_AUTOMATIC_MAIL_SENT, new java.util.Date());
                }
            } catch (RuntimeException e) {
                // Only RuntimeException is caught and logged here. The finally block still queues
                // tomorrow's run after a failed send or a failed timestamp update.
                Logger.getInstance().error(ReminderMailScheduler.class, e);
            } finally {
                //and reschedule
                currentTimer.schedule(new AutomaticSchedulerTask(),getNextMailSendingDateAndTime());
            }
        }
    }

    public void startScheduler() {
        // The first run is always tomorrow, even when today's hour is still ahead: started at
        // 08:00 with hour 18, the job first fires at 18:00 the next day.
        currentTimer.schedule(new AutomaticSchedulerTask(),getNextMailSendingDateAndTime());
        isRunning = true;
        // The logged time comes from a second call to getNextMailSendingDateAndTime.
        Logger.getInstance().info(this.getClass(),"Started a scheduler for sending a reminder mail for the " +
                dateFormat.format(getNextMailSendingDateAndTime()));
    }
    private void sendReminderMails() {
        var slowMail = new SlowMail(GlobalInWui.getInstance(),()-> true);
        var buffer = new ReminderBuffer();
        // Loads the reminders over the shared Global connection, using the configured overdue-day
        // trigger.
        buffer.load(Global.getInstanceStd()
                        .getConnection(),
                Parameter.getInstance().getValueAsInt(Parameter.AUTOMATIC_OVERDUE_MAIL_DAY_TRIGGER));
        try {
            slowMail.proceed("S",buffer,true,true,true,
                    true,true, Global.getPerpustakaanUserDataDir());
            // The event is built only after proceed returns normally, so it reports the counts
            // from that single run.
            var event = generateEvent(slowMail);
            //notify observer
            notifyObserver(event);
        } catch (IOException e) {
            // On an IOException only the message is logged, and no event reaches the observer.
            Logger.getInstance().error(ReminderMailScheduler.class,e.getMessage());
        }
    }

    //returns date of the next day at set time
    private Date getNextMailSendingDateAndTime() {
        // With hour 7, this gives tomorrow at 07:00 local time. The minute is always 0.
        var nextDateTime = LocalDate.now()
                .plusDays(1) //go to the next day
                .atTime(Parameter.getInstance().getValueAsInt(Parameter.AUTOMATIC_OVERDUE_MAIL_HOUR),0);//at the set time
        // Converts the local time to an instant in the system default zone. In a daylight-saving
        // gap, atZone moves the time forward.
        return new Date((nextDateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public void stopScheduler() {
        Logger.getInstance().info(this.getClass(),"Stopped the scheduler");
        isRunning = false;
        // Cancelling the Timer drops every queued task.
        currentTimer.cancel();
    }

    public boolean isRunning() { return isRunning; }
    private boolean isMailAlreadySentToday() {
        // Reads the stored date back in the same system zone that is used for today's midnight, so
        // both sides compare in local time.
        var lastSentMail = Parameter.getInstance()
                .getValueAsDateTime(Parameter.DATE_OF_LAST_AUTOMATIC_MAIL_SENT).toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        var today  = LocalDate.now().atTime(0,0);
        // A send at exactly 00:00 today counts as sent. A send yesterday at 23:59 is before
        // midnight, so it returns false and mails go out.
        return !lastSentMail.isBefore(today);
    }

    private void notifyObserver(ReminderMailSentEvent event) {
        // Calls the observer directly on the Timer thread. It has to be set first, because there
        // is no null check.
        observer.onReminderMailSent(event);
    }

    private ReminderMailSentEvent generateEvent(SlowMail slowMail) {
        int countSend = slowMail.getCountSend();
        int countIgnored = slowMail.getCountIgnore();
        int countFailed = slowMail.getCountFailed();
        ReminderMailSentEvent event = new ReminderMailSentEvent();

        // Adds one entry per mail: all sent first, then ignored, then failed. Counts of 2, 1 and 0
        // give SENT, SENT, IGNORED.
        for(int i = 0;i<countSend;i++) {
            event.mailDataList.add(ReminderMailSentEvent.MailState.MAIL_SENT);
        }
        for(int i = 0;i<countIgnored;i++) {
            event.mailDataList.add(ReminderMailSentEvent.MailState.MAIL_IGNORED);
        }
        for(int i=0;i<countFailed;i++) {
            event.mailDataList.add(ReminderMailSentEvent.MailState.MAIL_FAILED);
        }
        return event;
    }
    public void setReminderMailObserver(ReminderMailObserver observer) {
        this.observer = observer;
    }
}
