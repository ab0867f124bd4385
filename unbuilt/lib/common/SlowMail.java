/*
 * Sends reminder e-mails to the readers in a ReminderBuffer and writes an HTML journal that lists
 * recipient, address and status for each attempt. proceed goes through the buffer until the
 * AliveConfirmer says stop or the entries run out. For each reader it chooses begin and closing
 * texts, where group texts replace the parameter texts, and mails the guardian, private and
 * business addresses that apply. Each message body is built in three parts: salutation with the
 * begin text, the media lists, and the closing text. Dunning type "C" opens a draft in the mail
 * client for each comma-separated address, while any other type sends through the configured
 * server. Counters of sent, failed and skipped readers feed the journal summary.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.io.HtmlFile;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.DateString;
import de.lorvatra.util.Mail;
import de.lorvatra.util.MailviaAPI;
import de.lorvatra.util.StringFunctions;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import lib.data.DoLeser;
import lib.data.DoLeserGru;
import lib.data.LetterData;
import lib.data.ReminderBuffer;
import lib.data.ReminderData;

public class SlowMail {

	private final ExtendedSessionResources esd;
	private AliveConfirmer aliveConfirmer;
	private StatusInfoPresenter statusInfoPresenter;
	/**
	 * Running totals for the journal. Failures count both readers with no usable address and
	 * server sends that threw an exception.
	 */
	private int countSend = 0;
	protected int countFailed = 0;
	private int countIgnore = 0;
	private DoLeser doLeser;
	private DoLeserGru doLeserGru;
	private HtmlFile report = null;

	/**
	 * Read once at construction; parameter changes made later are not seen by this instance.
	 */
	private final String beginText = Parameter.getInstance().getDueText1();
	private final String closingText = Parameter.getInstance().getDueText2();
	/**
	 * Reset for each reader in proceed, so a group text used for one reader does not carry over to
	 * the next one.
	 */
	private String curBeginText = beginText;
	private String curClosingText = closingText;

	private final boolean useMailPrivate = Parameter.getInstance().isUseMailPrivate();
	private final boolean useMailBusiness = Parameter.getInstance().isUseMailBusiness();

	/**
	 * Set by proceed before any mail is built; they control which details each media line shows.
	 */
	protected boolean printSignature;
	protected boolean printLabel;
	protected boolean printDate;
	protected boolean printPrice;
	protected boolean printDays;

	public SlowMail(ExtendedSessionResources esd, AliveConfirmer aliveConf) {
		this.esd = esd;
		aliveConfirmer = aliveConf;
		// This is a static field, so the limit applies to every later use of Mail in the process,
		// not just to this sender.
		Mail.bodyLengthLimit = Parameter.getInstance().getValueAsInt(Parameter.MAX_EMAIL_BODY_LENGTH);
	}
	
	/**
	 * Loads the reminder run from the database and mails it with type "S": signature, label, date
	 * and days are shown, price is not.
	 */
	public void proceed(DataObjectConstructionDetails details, int reminderNr, String dir) throws IOException {
		ReminderBuffer reminderBuffer = new ReminderBuffer();
		reminderBuffer.load(esd.getConnection(), reminderNr);
		proceed(details, "S", reminderBuffer, true, true, true, false, true, dir);
	}

	public void proceed(DataObjectConstructionDetails details, String dunningType, ReminderBuffer reminderBuffer,
			boolean printSignature, boolean printLabel, boolean printDate, boolean printPrice,
			boolean printDays, String dir) throws IOException {
		this.printSignature = printSignature;
		this.printLabel = printLabel;
		this.printDate = printDate;
		this.printPrice = printPrice;
		this.printDays = printDays;
		doLeser = new DoLeser(esd);
		report = new HtmlFile(dir+File.separator+getFileName(), R.getString("Saeumnismail-Protokoll"), "Perpustakaan");
		report.outputHeader();
		report.writeln("<h1>"+R.getString("Saeumnismail-Protokoll")+"</h1>");
		report.writeln(R.getString("Gesendet_am")+": "+new DateString().getEditableDateStringShort()+"<br>");
		report.writeln("<br>");
		report.writeln("<table>");
		report.writeTableHeader(new String[] { R.getString("Empfaenger"), R.getString("Email"), R.getString("Status") });
		setStatusInformation(R.getString("Ermittle_saeumige_Leser"));
		int readerIndex = -1;
		// Both conditions are checked before each reader, so a stop request ends the run between
		// readers and the journal is still finished.
		while (aliveConfirmer.isToRun() && readerIndex < reminderBuffer.data.size() - 1) {
			readerIndex++;
			ReminderData reminderData = reminderBuffer.data.elementAt(readerIndex);
			if (reminderData.ignore) {
				countIgnore++;
				continue;
			}
			doLeser.load(reminderData.leserNi);
			setStatusInformation(doLeser.getTitledFullName());
			
			curBeginText = beginText;
			curClosingText = closingText;
			// Group texts are used only where they are not empty; an empty MahnTxBeg or MahnTxEnd
			// keeps the parameter text.
			if (doLeser.getInt("LeserGruNi") > 0) {
				if (doLeserGru == null) {
					doLeserGru = new DoLeserGru(esd);
				}
				doLeserGru.load(doLeser.getInt("LeserGruNi"));
				String mahntxbeg = doLeserGru.getText("MahnTxBeg");
				if (!mahntxbeg.isEmpty()) {
					curBeginText = mahntxbeg;
				}
				String mahntxend = doLeserGru.getText("MahnTxEnd");
				if (!mahntxend.isEmpty()) {
					curClosingText = mahntxend;
				}
			}

			String address = null;
			
			// Guardian mail is sent only when the guardian option is enabled and an address
			// exists, and the subject then carries the reader's first name.
			if (!doLeser.getText("ErBeEmail").isEmpty() && Parameter.getInstance().getValueAsBoolean(Parameter.ADMINISTER_GUARDIAN)) {
				address = doLeser.getText("ErBeEmail");
				String resultStatus = sendMail(dunningType, reminderData, address, true);
				report.writeTableRow(new String[] { doLeser.getTitledFullNameErBe(), address, resultStatus });
			}
		
			if (useMailPrivate && !doLeser.getText("emailPriv").isEmpty()) {
				address = doLeser.getText("emailPriv");
				String resultStatus = sendMail(dunningType, reminderData, address, false);
				report.writeTableRow(new String[] { doLeser.getTitledFullName(), address, resultStatus });
			}
			if (useMailBusiness && !doLeser.getText("emailGesch").isEmpty()) {
				address = doLeser.getText("emailGesch");
				String resultStatus = sendMail(dunningType, reminderData, address, false);
				report.writeTableRow(new String[] { doLeser.getTitledFullName(), address, resultStatus });
			}
			// Still null only when none of the three address branches ran, so the reader gets a
			// "not possible" row and counts as failed.
			if (address == null) {
				report.writeTableRow(new String[] { doLeser.getTitledFullName(), R.getString("Ohne_Angabe"), R.getString("Senden_nicht_moeglich") });
				countFailed++;
			}
		}
		report.writeln("</table>");
		report.writeln("<br>");
		report.writeln(R.getString("Gesendete_mails")+": "+countSend+"<br>");
		report.writeln(R.getString("Zurueckgewiesene_mails")+": "+countFailed+"<br>");
		report.writeln(R.getString("Geschonte_Leser")+": "+countIgnore+"<br>");
		report.outputFooter();
		report.close();
		// Released only after the loop ends, so both objects serve every reader of the run.
		doLeser.free();
		if (doLeserGru != null) {
			doLeserGru.free();
		}
	}

	private String sendMail(String dunningType, ReminderData reminderData, String address, boolean toGuardian) {
		String result = "?";
		String subject = Parameter.getInstance().getMailSubject();
		if (toGuardian) {
			subject += " "+R.getString("fuer")+" "+doLeser.getText("Vorname");
		}
		// In client mode each comma-separated address gets its own draft, and the status returned
		// is the one from the last address.
		if ("C".equals(dunningType)) {
			StringTokenizer st = new StringTokenizer(address, ",");
			while (st.hasMoreTokens()) {
				result = sendMailViaClient(reminderData, st.nextToken().trim(), subject, toGuardian);
			}
		} else {
			result = sendMailViaServer(reminderData, address, subject, toGuardian);
		}
		return result;
	}

	private String sendMailViaClient(ReminderData reminderData, String address, String subject, boolean toGuardian) {
		Mail.editMail(address, subject, getBodyTop(toGuardian), getBodyBody(reminderData), getBodyBottom());
		countSend++;
		return R.getString("Email_verfasst");
	}
	
	private String sendMailViaServer(ReminderData reminderData, String address, String subject, boolean toGuardian) {
		MailviaAPI mailApi = new MailviaAPI(
				address,
				Parameter.getInstance().getMailServer(),
				Parameter.getInstance().getValueAsInt(Parameter.MAIL_PORT),
				Parameter.getInstance().getMailSender(),
				subject,
				Parameter.getInstance().getMailUser(),
				Parameter.getInstance().getMailPassw(),
				Parameter.getInstance().getValue(Parameter.MAIL_SMTP_SSL_TRUST));
		mailApi.setProtocol(Parameter.getInstance().getValue(Parameter.MAIL_PROTOCOL));

		for (String line : getBodyTop(toGuardian)) {
			mailApi.add(line);
		}
		for (String line : getBodyBody(reminderData)) {
			mailApi.add(line);
		}
		for (String line : getBodyBottom()) {
			mailApi.add(line);
		}

		// The default status is "sent". If sending throws, the status becomes the exception
		// message, or the exception's simple class name when the message is null.
		String result = R.getString("Gesendet");
		try {
			mailApi.sendReturnExc();
			countSend++;
		} catch (Exception exc) {
			Logger.getInstance().error(getClass(), exc);
			String message = exc.getMessage();
			if (message == null) {
				message = exc.getClass().getSimpleName();
			}
			result = message;
			countFailed++;
		}
		return result;
	}

	private Vector<String> getBodyTop(boolean toGuardian) {
		Vector<String> result = new Vector<>();
		result.add(doLeser.getSalutation(toGuardian));
		result.add("");
		Collections.addAll(result, StringFunctions.getStringLines(curBeginText));
		result.add("");
		return result;
	}

	public Vector<String> getBodyBody(ReminderData reminderData) {		
		Vector<String> result = new Vector<>();
		int maxLength = 0;
		List<LetterData.Media> mediumListNearlyLate = new ArrayList<>();
		List<LetterData.Media> mediumListLate = new ArrayList<>();
		for (LetterData.Media medium : reminderData.mediaVector) {
			if (medium.rakzei.length() > maxLength) {
				maxLength = medium.rakzei.length();
			}
			// The split is made against the current instant: a future due date counts as nearly
			// late, a past one as late, and a due date exactly equal to now lands in neither list.
			if (medium.dueDate.after(new Date())) {
				mediumListNearlyLate.add(medium);
			}
			if (medium.dueDate.before(new Date())) {
				mediumListLate.add(medium);
			}
		}
		
		if (!mediumListLate.isEmpty()) {
			result.add(R.getString("Overdue_medias")+" :\n");
			addMediaListToResult(result, mediumListLate);
		}

		if (!mediumListNearlyLate.isEmpty()) {
			// A lone "\n" entry separates the two sections only when both are present; late media
			// always come first.
			if (!mediumListLate.isEmpty()) {
				result.add("\n");
			}
			result.add(R.getString("Nearly_late_medias")+" :\n");
			addMediaListToResult(result, mediumListNearlyLate);
		}

		return result;
	}

	public void addMediaListToResult(Vector<String> result, List<LetterData.Media> mediumList) {
		if (mediumList.isEmpty()) {
			Logger.getInstance().warn(getClass(), "mediaList is empty");
			return;
		}
		// The side is judged from the first medium only, which works because getBodyBody passes
		// lists already split by due date.
		boolean otherSide = mediumList.get(0).dueDate.after(new Date());
		for (LetterData.Media medium : mediumList) {
			String sLine = "";
			// Whole days from the due date to now, truncated: due 3.5 days ago gives 3. For a
			// future due date 2.5 days away the raw value is -2, which the sign flip turns into 2.
			long dueDateDiff = Duration.ofMillis(new Date().getTime() - medium.dueDate.getTime()).toDays();
			if (otherSide) dueDateDiff *= -1;
			sLine += medium.rakzei;
			boolean printLabelForMedium = printLabel && !medium.label.isEmpty();
			boolean printSignatureForMedium = printSignature && !medium.signature.isEmpty();
			if (printLabelForMedium || printSignatureForMedium) {
				sLine += " (";
				if (printLabelForMedium) {
					sLine += medium.label;
					if (printSignatureForMedium) {
						sLine += ", ";
					}
				}
				if (printSignatureForMedium) {
					sLine += medium.signature;
				}
				sLine += ")";
			}
			if (printDate || printDays) {
				sLine += ":";
			}
			if (printDate) {
				sLine += "\n\t- "+R.getString("Rueckgabe-Datum")+": "+((medium.dueDate));
			}
			if (printDays) {
				if (printDate) {
					// A count of 1 or less, including 0, uses the singular unit; only counts above
					// 1 use the plural.
					sLine += " (" + dueDateDiff + " " + ((dueDateDiff > 1) ? R.getString("Days") : R.getString("Tag")) + ")";
				} else {
					// Without the date line, a late medium 3 days overdue reads "- Days_late: -3"
					// followed by the unit, and a future one reads "Days_left" with the positive
					// count.
					sLine += (otherSide ? "\n\t- "+R.getString("Days_left")+": " : "\n\t- "+R.getString("Days_late")+": -") + dueDateDiff + ((dueDateDiff > 1) ? R.getString("Days") : R.getString("Tag"));
				}
			}
			if (printPrice) {
				sLine += "\n\t- "+R.getString("Preis")+": "+medium.price+" EUR";
			}
			result.add(sLine+"\n");
		}
	}

	private Vector<String> getBodyBottom() {
		Vector<String> result = new Vector<>();
		result.add("");
		Collections.addAll(result, StringFunctions.getStringLines(curClosingText));
		return result;
	}

	// set length of string, append ' '
	private String extend(String orig, int fixedLength) {
		// A string already at or above the length is returned unchanged; nothing is cut off.
		String result = orig;
		while (result.length() < fixedLength) {
			result += " ";
		}
		return result;
	}

	public String getFileName() {
		return "MailJournal";
	}

	public void setStatusInfoPresenter(StatusInfoPresenter statusInfoPresenter) {
		this.statusInfoPresenter = statusInfoPresenter;
	}

	/**
	 * Without a presenter, status messages go only to the debug log.
	 */
	private void setStatusInformation(String status) {
		if (statusInfoPresenter != null) {
			statusInfoPresenter.setStatusInformation(status);
		} else {
			Logger.getInstance().debug(getClass(), status);
		}
	}

	/**
	 * Null until proceed has run; after proceed the file has already been closed.
	 */
	public HtmlFile getReport() {
		return report;
	}
}
