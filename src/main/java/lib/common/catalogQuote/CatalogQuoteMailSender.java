/*
 * Mails a generated PDF as an attachment using the SMTP settings held in Parameter, after checking
 * that a mail server is configured; in debug mode the recipient comes from an environment variable
 * instead of the fixed default.
 */
package lib.common.catalogQuote;

import de.lorvatra.middle.dotEnv.EnvVariables;
import de.lorvatra.util.MailviaAPI;

import java.io.File;

import lib.common.Global;
import lib.common.NoSmtpServerFoundException;
import lib.common.Parameter;
import lib.wui.GlobalInWui;
import lib.wui.catalogQuote.InvalidMailServerDialog;

public class CatalogQuoteMailSender {

    public CatalogQuoteMailSender() {
    }

    public boolean sendMail(final File pdfFile) throws NoSmtpServerFoundException {
        // An empty server name shows a dialog and then aborts with NoSmtpServerFoundException
        // rather than returning false.
        if (!isSmtpServerConfigured()) {
            throw new NoSmtpServerFoundException();
        }
        final String recipient = getDefaultRecipient();
        // The subject includes the configured client id.
        final String subject = "[Perpustakaan] [" + Parameter.getInstance().getValue(Parameter.CRISTAL_CLIENT_ID) + "] Kostenvoranschlag f\u00fcr Buchbestellung";
        final MailviaAPI mail = new MailviaAPI(recipient,
                Parameter.getInstance().getMailServer(),
                Parameter.getInstance().getValueAsInt(Parameter.MAIL_PORT),
                Parameter.getInstance().getMailSender(),
                subject,
                Parameter.getInstance().getMailUser(),
                Parameter.getInstance().getMailPassw(),
                Parameter.getInstance().getValue(Parameter.MAIL_SMTP_SSL_TRUST));
        mail.setAttachement(pdfFile.getAbsolutePath());
        // The returned boolean reports whether sending worked, and the PDF service picks its
        // success or error text from it.
        return mail.send();
    }

    public static String getDefaultRecipient() {
        String recipient = "service@vendor.example";
        if (Global.getInstance().isInDebugMode()) {
            // The PDF service also calls this to put the address into its success message, so that
            // message names the recipient actually used.
            recipient = Global.getInstance().getEnvVariable(EnvVariables.DEBBUGING_EMAIL);
        }
        return recipient;
    }


    private boolean isSmtpServerConfigured() {
        if (Parameter.getInstance().getMailServer().isEmpty()) {
            new InvalidMailServerDialog(GlobalInWui.getInstance().getMainWindow()).setVisible(true);
            return false;
        }
        return true;
    }
}
