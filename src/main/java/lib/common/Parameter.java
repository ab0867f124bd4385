/*
 * Holds the library's settings as Entry constants, each with a key, a German label and a typed
 * default, grouped by the part of the program that uses them, and serves them through one lazily
 * created shared instance. The overridden hooks getStoredValue and setStoredValue map a key onto
 * the PaWert field of a DoParam row whose ParmId is that key. Settings asked for by key text go
 * through getEntry, which knows only the reminder-letter entries. Private entries are reachable
 * only through the accessor methods at the end, while callers pass public ones to the inherited
 * getters, as LoanAcceptance does with DUE_DAYS_CAUSING_NO_LOAN. destroyInstance frees the DoParam
 * so that the next getInstance starts anew.
 */
package lib.common;

import de.lorvatra.middle.ParameterStore;

import java.io.File;
import java.util.Date;

import lib.data.DoParam;

/**
 * The library's settings, stored in the database table Parameter (one value per ParmId) and read
 * through one shared instance. A setting without a row has its entry's default value.
 * The entries for sounds and the language (SOUND_FILE_*, LOUDNESS_*, GUI_LANGUAGE) are kept in the
 * user's property file instead (see Global.getParametersFromPropertyFiles()).
 */
public class Parameter extends ParameterStore
{
	// ---------- usage and licence
	public static final Entry USAGE = new Entry("Nutzung", "Einsatz: schoolLib, learnAid, company oder leer f\u00fcr alle", "");
	/**
	 * Empty by default; ParamLoc.getLicenceKey reads a separate LicenceKey from the local settings
	 * file, not this row.
	 */
	public static final Entry LICENCE_KEY = new Entry("Lizenz", "Lizenzschl\u00fcssel", "");
	public static final Entry CRISTAL_CLIENT_ID = new Entry("CristalId", "Kundennummer beim Buchh\u00e4ndler", "");

	// ---------- loan
	public static final Entry AUSLEIH_MENGENBEGRENZUNG = new Entry("AusleihMax", "H\u00f6chstzahl gleichzeitiger Ausleihen (0: keine Grenze)", 0);
	public static final Entry PROLONGATION_MAX_AMOUNT = new Entry("VerlaeMax", "H\u00f6chstzahl der Verl\u00e4ngerungen", 2);
	/**
	 * Integer entries whose label gives a 0 case, as here and in AusleihMax, WarnWdhJhr, SperrTage
	 * and HinwMaxAus, are off or unlimited at their default 0 until a row is stored.
	 */
	public static final Entry SHORT_LOAN_DAYS = new Entry("KurzAusl", "Tage einer Kurzausleihe (0: keine)", 0);
	public static final Entry WARN_ALREADY_LOAN_YEARS = new Entry("WarnWdhJhr", "Warnung bei wiederholter Ausleihe innerhalb Jahren (0: nie)", 0);
	/**
	 * Narrows the repeat-loan warning of WarnWdhJhr, which at 0 gives none, to books.
	 */
	public static final Entry WARN_BOOK_ONLY = new Entry("WarnNurBuc", "Warnung bei wiederholter Ausleihe nur f\u00fcr B\u00fccher", false);
	public static final Entry WARN_IF_MEDIA_ITEM_IS_NOT_TO_ISSUE = new Entry("WarnNAusha", "Warnung, wenn das Medium nicht auszuh\u00e4ndigen ist", false);
	public static final Entry ALLOW_LOAN_IF_ON_LOAN_BY_OTHER = new Entry("AuslAndere", "Ausleihe eines bei anderem Leser verbuchten Mediums", false);
	public static final Entry ALLOW_MEDIA_RESERVATION = new Entry("VormVerfue", "Vormerkung auch verf\u00fcgbarer Medien", false);
	public static final Entry EXCEPTIONAL_AGE_LOAN_POSSIBLE = new Entry("AltAusnahm", "Ausleihe trotz Altersempfehlung nach R\u00fcckfrage", true);
	public static final Entry PRESENT_OVERDUE_NOTICE_DIALOG = new Entry("UeberfHinw", "Hinweis auf \u00fcberf\u00e4llige Medien bei der Ausleihe", true);
	/**
	 * LoanAcceptance.checkAccepted reads this count and skips the overdue check at the default 0,
	 * because it tests for a value above 0 first; with 14 it refuses a reader for whom
	 * doLeser.hasGotDueMediaLongerThan(14) returns a date, and shows that date in the message.
	 */
	public static final Entry DUE_DAYS_CAUSING_NO_LOAN = new Entry("SperrTage", "Tage \u00dcberf\u00e4lligkeit, ab denen nicht ausgeliehen wird (0: nie)", 0);
	public static final Entry HINT_WHILE_RETURN_OF_MAX_LOAN = new Entry("HinwMaxAus", "Hinweis bei R\u00fcckgabe ab dieser Ausleihzahl (0: nie)", 0);
	public static final Entry REJECT_RETURN_ALLOWED = new Entry("RueckAbleh", "R\u00fccknahme kann abgelehnt werden", false);
	public static final Entry RETURN_HINT_IF_REMINDED = new Entry("RueckGemah", "Hinweis bei R\u00fcckgabe gemahnter Medien", true);
	public static final Entry RETURN_HINT_IF_INVOICED = new Entry("RueckRechn", "Hinweis bei R\u00fcckgabe berechneter Medien", true);
	public static final Entry SHOW_SIGNATUR_AT_RETURN = new Entry("RueckSign", "Signatur bei der R\u00fcckgabe zeigen", false);
	public static final Entry SHOW_MEDIA_STATE_AT_RETURN = new Entry("RueckZust", "Zustand bei der R\u00fcckgabe zeigen", false);
	public static final Entry SAVE_LOCATION = new Entry("StOrtSpeic", "Standort bei Ausleihe und R\u00fcckgabe speichern", false);
	public static final Entry LIMIT_LOCATION = new Entry("StOrtGrenz", "Ausleihe auf den Standort begrenzen", false);
	public static final Entry LOG_COUNTER_ACTIVITY = new Entry("ThekenLog", "Aktivit\u00e4ten an der Theke protokollieren", false);
	/**
	 * First and last character positions that cut the licence key out of a QR code's text; 0 as
	 * the first position turns this off, per its label.
	 */
	public static final Entry QR_LICENSE_BEGIN = new Entry("QrLizAnf", "Erste Stelle des Lizenzschl\u00fcssels im QR-Code (0: aus)", 0);
	public static final Entry QR_LICENSE_ENDING = new Entry("QrLizEnde", "Letzte Stelle des Lizenzschl\u00fcssels im QR-Code", 0);
	/**
	 * A comma list of allowed key lengths, e.g. 10,12 for keys of ten or twelve characters; empty
	 * by default.
	 */
	public static final Entry DIGITAL_MEDIA_KEY_LENGTH = new Entry("DigKeyLen", "L\u00e4ngen digitaler Lizenzschl\u00fcssel, z.B. 10,12", "");
	/**
	 * Held as text because it takes three values: true, staffonly, which is the default, or false.
	 */
	public static final Entry SHOW_LENDING_PERSON = new Entry("ZeigeLeihP", "Entleiher zeigen: true, staffonly oder false", "staffonly");
	/**
	 * Seven flags for Monday to Sunday, read only by getRegularOpenDays; e.g. 1111100 means open
	 * Monday to Friday.
	 */
	private static final Entry REGULAR_OPEN_DAYS = new Entry("OffenTage", "Regul\u00e4re \u00d6ffnungstage Mo bis So als 1/0, z.B. 1111100 (leer: jeder Tag)", "");
	/**
	 * Read through isJahresgebuehrAusleihbdingung; false by default, so without a row no fee
	 * condition applies.
	 */
	private static final Entry ANNUAL_FEE_CONDITION = new Entry("JahrGebBed", "Bezahlte Jahresgeb\u00fchr ist Ausleihbedingung", false);

	// ---------- school year
	public static final Entry SCHULJAHRESENDE = new Entry("SchJahrEnd", "Schuljahresende als TTMM (0: keines)", 0);
	/**
	 * SchJahrEnd above holds day and month as TTMM, e.g. 3107 for 31 July, or 0 for none; this
	 * flag switches to counting with the next school year already.
	 */
	public static final Entry PREVIEW_NEXT_SCHOOL_YEAR = new Entry("VorNJahr", "Schon mit dem n\u00e4chsten Schuljahr rechnen", false);
	/**
	 * Minimum number of copies of a title for the school-year loan period of learning materials; 0
	 * applies that period always.
	 */
	public static final Entry MINIMAL_ITEM_AMOUNT_TO_APPLY_SCHOOLYEAR_ENDING = new Entry("LernmMinEx", "Mindestzahl Exemplare f\u00fcr Lernmittel-Leihfrist (0: immer)", 0);
	public static final Entry RUECKGABEDATUM_DYNAMISCH_NEUBERECHNEN = new Entry("RueckDynam", "R\u00fcckgabedatum dynamisch neu berechnen", false);

	// ---------- charges and reminders
	public static final Entry DUE_CHARGE_LEVEL1_DAYS = new Entry("GebStuf1T", "Versp\u00e4tungsgeb\u00fchr Stufe 1 ab Tagen", 0);
	/**
	 * Three levels, each a day count from which it applies and a price in whole cents; e.g.
	 * GebStuf1T 7 with GebStuf1P 50 means 0.50 from day seven on, per the labels. All six default
	 * to 0.
	 */
	public static final Entry DUE_CHARGE_LEVEL1_PRICE = new Entry("GebStuf1P", "Versp\u00e4tungsgeb\u00fchr Stufe 1 in Cent", 0);
	public static final Entry DUE_CHARGE_LEVEL2_DAYS = new Entry("GebStuf2T", "Versp\u00e4tungsgeb\u00fchr Stufe 2 ab Tagen", 0);
	public static final Entry DUE_CHARGE_LEVEL2_PRICE = new Entry("GebStuf2P", "Versp\u00e4tungsgeb\u00fchr Stufe 2 in Cent", 0);
	public static final Entry DUE_CHARGE_LEVEL3_DAYS = new Entry("GebStuf3T", "Versp\u00e4tungsgeb\u00fchr Stufe 3 ab Tagen", 0);
	public static final Entry DUE_CHARGE_LEVEL3_PRICE = new Entry("GebStuf3P", "Versp\u00e4tungsgeb\u00fchr Stufe 3 in Cent", 0);
	/**
	 * Both reminder charges are whole cents too: one per medium, one per reminder; both default to
	 * 0.
	 */
	public static final Entry DUNNING_CHARGE_PER_MEDIA = new Entry("MahnGebMed", "Mahngeb\u00fchr je Medium in Cent", 0);
	public static final Entry DUNNING_CHARGE_PER_REMINDER = new Entry("MahnGebBr", "Mahngeb\u00fchr je Mahnung in Cent", 0);
	/**
	 * Grace days between a medium's return date and its first reminder; 0 by default.
	 */
	public static final Entry DAYS_BETWEEN_RETURN_DATE_AND_FIRST_REMINDER = new Entry("MahnKarenz", "Tage zwischen R\u00fcckgabedatum und erster Mahnung", 0);
	public static final Entry ADMINISTER_GUARDIAN = new Entry("Erziehber", "Erziehungsberechtigte verwalten", false);
	/**
	 * Reminder level from which reminders also go to guardians, default 1; guardians are kept only
	 * when Erziehber above is true.
	 */
	public static final Entry DUE_MAIL_ADDRESS_GUARDIAN_BEGINNING_WITH = new Entry("MahnErzAb", "Mahnungen an Erziehungsberechtigte ab Mahnstufe", 1);
	/**
	 * Its default is the boolean false, but the label lists three values: false for the formal
	 * Sie, true for Hallo, or the text Lieber, so the stored text can be more than a boolean.
	 */
	public static final Entry SALUTATION = new Entry("Anrede", "Anrede: false (Sie), true (Hallo) oder Lieber", false);
	public static final Entry SALUTATION_GUARDIAN = new Entry("AnredeErz", "Anrede der Erziehungsberechtigten", false);
	/** settings of the printed reminder letter, read by their keys */
	private static final Entry[] LETTER_ENTRIES = {
		new Entry("SlowLTopM", "Mahnbrief: oberer Rand in mm", 20),
		new Entry("SlowLBotM", "Mahnbrief: unterer Rand in mm", 20),
		new Entry("SlowLRLM", "Mahnbrief: linker Rand in mm", 25),
		new Entry("SlowLRRM", "Mahnbrief: rechter Rand in mm", 20),
		new Entry("SlowLRAU", "Mahnbrief: Absender rechtsb\u00fcndig", false)};
	/**
	 * Private like DUE_TEXT_2 and read only by getDueText1 and getDueText2; both defaults are
	 * German letter text.
	 */
	private static final Entry DUE_TEXT_1 = new Entry("MahnText1", "Text vor der Liste der Mahnung",
			"die Leihfrist der folgenden Medien ist abgelaufen. Bitte geben Sie sie bald zur\u00fcck.");
	private static final Entry DUE_TEXT_2 = new Entry("MahnText2", "Text nach der Liste der Mahnung",
			"Mit freundlichen Gr\u00fc\u00dfen\nIhre Bibliothek");

	// ---------- mail
	private static final Entry MAIL_SERVER = new Entry("MailServer", "Mailserver (SMTP)", "");
	/**
	 * 0 stands for the standard port of the protocol set in MailProt, per its label.
	 */
	public static final Entry MAIL_PORT = new Entry("MailPort", "Port des Mailservers (0: Standard)", 0);
	/**
	 * One of smtp, smtps or starttls; smtp by default.
	 */
	public static final Entry MAIL_PROTOCOL = new Entry("MailProt", "Protokoll: smtp, smtps oder starttls", "smtp");
	public static final Entry MAIL_SMTP_SSL_TRUST = new Entry("MailSslTr", "Mailserver, deren Zertifikat vertraut wird", "");
	private static final Entry MAIL_SENDER = new Entry("MailAbs", "Absenderadresse", "");
	/**
	 * User and password are private and reach other classes only through getMailUser and
	 * getMailPassw.
	 */
	private static final Entry MAIL_USER = new Entry("MailUser", "Benutzer am Mailserver", "");
	private static final Entry MAIL_PASSWORD = new Entry("MailPassw", "Passwort am Mailserver", "");
	private static final Entry MAIL_SUBJECT = new Entry("MailBetr", "Betreff der Erinnerungsmail", "Erinnerung der Bibliothek");
	private static final Entry USE_MAIL_PRIVATE = new Entry("MailPriv", "Private Mailadresse des Lesers nutzen", true);
	private static final Entry USE_MAIL_BUSINESS = new Entry("MailGesch", "Gesch\u00e4ftliche Mailadresse des Lesers nutzen", false);
	/**
	 * Longest mail body handed to the mail program, default 1500 characters; 0 allows any length.
	 */
	public static final Entry MAX_EMAIL_BODY_LENGTH = new Entry("MailMaxLen", "H\u00f6chstl\u00e4nge einer Mail an das Mailprogramm (0: beliebig)", 1500);
	/**
	 * Days of look-ahead for the automatic reminder mail; AutoMailSt gives its hour of day from 0
	 * to 23, default 7.
	 */
	public static final Entry AUTOMATIC_OVERDUE_MAIL_DAY_TRIGGER = new Entry("AutoMailTg", "Automatische Erinnerungsmail: Tage Vorschau", 0);
	public static final Entry AUTOMATIC_OVERDUE_MAIL_HOUR = new Entry("AutoMailSt", "Automatische Erinnerungsmail: Stunde (0-23)", 7);
	/**
	 * A time written with setValueAsDateTime is milliseconds, as for SichZeit and SynchLetzt; a
	 * text that is 0 or not a number reads through getValueAsDateTime as the 1970 start.
	 */
	public static final Entry DATE_OF_LAST_AUTOMATIC_MAIL_SENT = new Entry("AutoMailZt", "Zeit der letzten automatischen Erinnerungsmail", 0);

	// ---------- invoices (SEPA)
	public static final Entry SEPA_LASTSCHRIFT_ANWENDEN = new Entry("SepaLast", "R: Rechnungen per SEPA-Lastschrift einziehen", "");
	public static final Entry SEPA_ABBUCHER_KONTO_NAME = new Entry("SepaName", "Kontoinhaber des Einziehenden", "");
	public static final Entry SEPA_ABBUCHER_BIC = new Entry("SepaBic", "BIC des Einziehenden", "");
	public static final Entry SEPA_ABBUCHER_IBAN = new Entry("SepaIban", "IBAN des Einziehenden", "");
	public static final Entry SEPA_ABBUCHER_ID = new Entry("SepaId", "Gl\u00e4ubiger-Identifikationsnummer", "");
	public static final Entry SEPA_ABBUCHUNGS_BETREFF = new Entry("SepaBetr", "Verwendungszweck der Lastschrift", "Bibliothek");
	/**
	 * Fixed beginning of booking references; empty by default.
	 */
	public static final Entry BUCHUNGZEICHEN_FIX = new Entry("BuchZFix", "Fester Anfang der Buchungszeichen", "");

	// ---------- catalogue
	public static final Entry SYSTEMID_CONCEPT = new Entry("SignKonz", "Signaturkonzept: K (Klassifikation) oder frei", "");
	/**
	 * Number of signature fields, 1 to 3, default 2.
	 */
	public static final Entry SIGNATUR_FELDZAHL = new Entry("SignFelder", "Zahl der Signaturfelder (1 bis 3)", 2);
	/**
	 * Takes A, S, R, D or stays empty, per its label.
	 */
	public static final Entry IMPORT_SIGN = new Entry("ImportSign", "Signatur beim Import aus: A, S, R, D oder leer", "");
	public static final Entry IMPORT_IMAGE = new Entry("ImportBild", "Bildquelle beim Import", "");
	public static final Entry IMPORT_READER = new Entry("ImportLes", "Format des Leserimports", "");
	private static final Entry CATCHWORD_NEW_LINE = new Entry("SchlwZeile", "Jedes Schlagwort in eigener Zeile", false);
	public static final Entry ANTOLIN_FILE = new Entry("AntolinDat", "Datei der Antolin-Titel", "");
	public static final Entry ANTOLIN_URL = new Entry("AntolinUrl", "Adresse der Antolin-Titel", "");
	/**
	 * Per the labels, a query address is the before text, the ISBN and the after text joined; only
	 * source 1 and the ISSN pair have non-empty defaults.
	 */
	public static final Entry SRU_URL_BEFORE_ISBN = new Entry("SruVorIsbn", "SRU-Quelle 1: Adresse vor der ISBN",
			"https://services.dnb.de/sru/dnb?version=1.1&operation=searchRetrieve&query=num%3D");
	public static final Entry SRU_URL_AFTER_ISBN = new Entry("SruNachIsb", "SRU-Quelle 1: Adresse nach der ISBN", "&recordSchema=MARC21-xml");
	public static final Entry SRU_URL_BEFORE_ISSN = new Entry("SruVorIssn", "SRU: Adresse vor der ISSN",
			"https://services.dnb.de/sru/dnb?version=1.1&operation=searchRetrieve&query=iss%3D");
	public static final Entry SRU_URL_AFTER_ISSN = new Entry("SruNachIss", "SRU: Adresse nach der ISSN", "&recordSchema=MARC21-xml");
	/**
	 * Sources 2 to 6 hold the same before and after pairs and are empty by default.
	 */
	public static final Entry SRU2_URL_BEFORE_ISBN = new Entry("Sru2VorIsb", "SRU-Quelle 2: Adresse vor der ISBN", "");
	public static final Entry SRU2_URL_AFTER_ISBN = new Entry("Sru2NacIsb", "SRU-Quelle 2: Adresse nach der ISBN", "");
	public static final Entry SRU3_URL_BEFORE_ISBN = new Entry("Sru3VorIsb", "SRU-Quelle 3: Adresse vor der ISBN", "");
	public static final Entry SRU3_URL_AFTER_ISBN = new Entry("Sru3NacIsb", "SRU-Quelle 3: Adresse nach der ISBN", "");
	public static final Entry SRU4_URL_BEFORE_ISBN = new Entry("Sru4VorIsb", "SRU-Quelle 4: Adresse vor der ISBN", "");
	public static final Entry SRU4_URL_AFTER_ISBN = new Entry("Sru4NacIsb", "SRU-Quelle 4: Adresse nach der ISBN", "");
	public static final Entry SRU5_URL_BEFORE_ISBN = new Entry("Sru5VorIsb", "SRU-Quelle 5: Adresse vor der ISBN", "");
	public static final Entry SRU5_URL_AFTER_ISBN = new Entry("Sru5NacIsb", "SRU-Quelle 5: Adresse nach der ISBN", "");
	public static final Entry SRU6_URL_BEFORE_ISBN = new Entry("Sru6VorIsb", "SRU-Quelle 6: Adresse vor der ISBN", "");
	public static final Entry SRU6_URL_AFTER_ISBN = new Entry("Sru6NacIsb", "SRU-Quelle 6: Adresse nach der ISBN", "");
	/**
	 * The private proxy settings are read by their getters; isProxyPortToUse needs both a host and
	 * a port above 0.
	 */
	private static final Entry PROXY_HOST = new Entry("ProxyHost", "Proxy-Server", "");
	private static final Entry PROXY_PORT = new Entry("ProxyPort", "Port des Proxy-Servers (0: kein Proxy)", 0);
	private static final Entry PROXY_USER = new Entry("ProxyUser", "Benutzer am Proxy-Server", "");
	private static final Entry PROXY_PASSWORD = new Entry("ProxyPassw", "Passwort am Proxy-Server", "");

	// ---------- OPAC
	public static final Entry OPAC_SYNCH = new Entry("OpacSynch", "Adresse des OPAC-Servers zum Abgleich", "");
	/**
	 * Password of the synchronisation with the server set in OpacSynch above; empty by default.
	 */
	public static final Entry OPAC_SYNCH_ID = new Entry("OpacSynId", "Kennwort des Abgleichs mit dem OPAC", "");
	/**
	 * Read through isOpacAccountService; true by default.
	 */
	private static final Entry OPAC_ACCOUNT_SERVICE = new Entry("OpacKonto", "Leserkonto im OPAC (Anmeldung, Vormerkung)", true);
	public static final Entry OPAC_HEADER = new Entry("OpacKopf", "Kopfzeile des OPAC", "");
	public static final Entry OPAC_FOOTER = new Entry("OpacFuss", "Fu\u00dfzeile des OPAC", "");
	public static final Entry OPAC_HEADER_MOBILE = new Entry("OpacKopfM", "Kopfzeile des mobilen OPAC", "");
	public static final Entry OPAC_FOOTER_MOBILE = new Entry("OpacFussM", "Fu\u00dfzeile des mobilen OPAC", "");
	public static final Entry OPAC_IMAGE_MOBILE = new Entry("OpacBildM", "Bild des mobilen OPAC", "");
	public static final Entry OPAC_LOGIN_VIA_EMAIL = new Entry("OpacMailLg", "Anmeldung im OPAC mit der Mailadresse", false);
	/**
	 * Three values, like Anrede: true, ifpwe or false; false by default.
	 */
	public static final Entry OPAC_USER_PASSWORD_BIRTHDAY_ALLOWED = new Entry("OpacGebPw", "Geburtsdatum als Kennwort: true, ifpwe oder false", false);
	public static final Entry OPAC_RESULT_AS_TABLE = new Entry("OpacTabel", "Suchergebnis als Tabelle", false);
	public static final Entry OPAC_PRINT_COLUMNS = new Entry("OpacDruSp", "Spalten der gedruckten Liste", "");
	public static final Entry ADDITIONAL_COLUMNS = new Entry("ZusSpalten", "Zus\u00e4tzliche Spalten der Trefferliste", "");
	/**
	 * At most 100 hits by default.
	 */
	public static final Entry MAX_ENTRIES = new Entry("OpacMaxTr", "H\u00f6chstzahl der Treffer", 100);
	/**
	 * A medium counts as new for 30 days by default; 0 means none does.
	 */
	public static final Entry NEUANSCHAFFUNGSTAGE = new Entry("NeuTage", "Tage, die ein Medium als neu gilt (0: keine)", 30);
	public static final Entry SHOW_MEDIENETIK = new Entry("ZeigeEtik", "Medien-Etikett in den Details zeigen", false);
	public static final Entry SHOW_ROOM = new Entry("ZeigeRaum", "Raum in den Details zeigen", false);
	/**
	 * 1800 seconds, that is 30 minutes, of inactivity end a session.
	 */
	public static final Entry SECONDS_OF_TOLERATED_INACTIVITY = new Entry("SitzungSek", "Sekunden bis zum Ende einer unbenutzten Sitzung", 1800);
	/**
	 * Same millisecond time rule as AutoMailZt.
	 */
	public static final Entry LAST_SUCCESSFUL_HTTP_SYNCH_CONTACT = new Entry("SynchLetzt", "Zeit des letzten Abgleichs mit dem OPAC", 0);

	// ---------- account printing
	public static final Entry ACCOUNT_HEADER = new Entry("KontoKopf", "Kopfzeilen des Kontoauszugs", "");
	public static final Entry SHOW_NAME_IN_ACCOUNT_PRINTING = new Entry("KontoName", "Namen auf dem Kontoauszug drucken", true);

	// ---------- reader ID cards (positions and sizes in mm and points)
	public static final Entry AUSWEIS_FORM = new Entry("AwForm", "Formular der Ausweise", 0);
	/**
	 * SansSerif is a Java logical font, so the default exists on every Java platform.
	 */
	public static final Entry AUSWEIS_FONT_NAME = new Entry("AwSchrift", "Schriftart der Ausweise", "SansSerif");
	public static final Entry AUSWEIS_LOGO = new Entry("AwLogo", "Logo-Datei", "");
	/**
	 * Each printed element has an x that at 0 suppresses it, so with these defaults a card shows
	 * only the name at 5/12, the loan group at 5/18 and the barcode at 5/25.
	 */
	public static final Entry AUSWEIS_LOGO_POS_X = new Entry("AwLogoX", "Logo: x (0: kein Logo)", 0);
	public static final Entry AUSWEIS_LOGO_POS_Y = new Entry("AwLogoY", "Logo: y", 0);
	public static final Entry AUSWEIS_FIXTEXT = new Entry("AwText", "Fester Text", "");
	public static final Entry AUSWEIS_FIXTEXT_POS_X = new Entry("AwTextX", "Fester Text: x (0: nicht drucken)", 0);
	public static final Entry AUSWEIS_FIXTEXT_POS_Y = new Entry("AwTextY", "Fester Text: y", 0);
	public static final Entry AUSWEIS_FIXTEXT_FONT_SIZE = new Entry("AwTextGr", "Fester Text: Schriftgr\u00f6\u00dfe", 10);
	public static final Entry AUSWEIS_FIXTEXT_BOLD = new Entry("AwTextFett", "Fester Text: fett", true);
	public static final Entry AUSWEIS_FIXTEXT2 = new Entry("AwText2", "Zweiter fester Text", "");
	public static final Entry AUSWEIS_FIXTEXT2_POS_X = new Entry("AwText2X", "Zweiter fester Text: x (0: nicht drucken)", 0);
	public static final Entry AUSWEIS_FIXTEXT2_POS_Y = new Entry("AwText2Y", "Zweiter fester Text: y", 0);
	public static final Entry AUSWEIS_FIXTEXT2_FONT_SIZE = new Entry("AwText2Gr", "Zweiter fester Text: Schriftgr\u00f6\u00dfe", 8);
	public static final Entry AUSWEIS_FIXTEXT2_BOLD = new Entry("AwText2Fe", "Zweiter fester Text: fett", false);
	/**
	 * VN prints first name then surname, NV the reverse.
	 */
	public static final Entry AUSWEIS_LESER_REIHENFOLGE = new Entry("AwLesReih", "Name: VN (Vorname Nachname) oder NV", "VN");
	public static final Entry AUSWEIS_LESER_POS_X = new Entry("AwLeserX", "Name: x (0: nicht drucken)", 5);
	public static final Entry AUSWEIS_LESER_POS_Y = new Entry("AwLeserY", "Name: y", 12);
	public static final Entry AUSWEIS_LESER_FONT_SIZE = new Entry("AwLeserGr", "Name: Schriftgr\u00f6\u00dfe", 11);
	public static final Entry AUSWEIS_LESER_BOLD = new Entry("AwLeserFe", "Name: fett", true);
	public static final Entry AUSWEIS_GEBOREN_POS_X = new Entry("AwGebX", "Geburtsdatum: x (0: nicht drucken)", 0);
	public static final Entry AUSWEIS_GEBOREN_POS_Y = new Entry("AwGebY", "Geburtsdatum: y", 0);
	public static final Entry AUSWEIS_GEBOREN_FONT_SIZE = new Entry("AwGebGr", "Geburtsdatum: Schriftgr\u00f6\u00dfe", 9);
	public static final Entry AUSWEIS_GEBOREN_BOLD = new Entry("AwGebFe", "Geburtsdatum: fett", false);
	public static final Entry AUSWEIS_STRASSE_POS_X = new Entry("AwStrX", "Stra\u00dfe: x (0: nicht drucken)", 0);
	public static final Entry AUSWEIS_STRASSE_POS_Y = new Entry("AwStrY", "Stra\u00dfe: y", 0);
	public static final Entry AUSWEIS_STRASSE_FONT_SIZE = new Entry("AwStrGr", "Stra\u00dfe: Schriftgr\u00f6\u00dfe", 9);
	public static final Entry AUSWEIS_STRASSE_BOLD = new Entry("AwStrFe", "Stra\u00dfe: fett", false);
	public static final Entry AUSWEIS_PLZ_ORT_POS_X = new Entry("AwOrtX", "PLZ und Ort: x (0: nicht drucken)", 0);
	public static final Entry AUSWEIS_PLZ_ORT_POS_Y = new Entry("AwOrtY", "PLZ und Ort: y", 0);
	public static final Entry AUSWEIS_PLZ_ORT_FONT_SIZE = new Entry("AwOrtGr", "PLZ und Ort: Schriftgr\u00f6\u00dfe", 9);
	public static final Entry AUSWEIS_PLZ_ORT_BOLD = new Entry("AwOrtFe", "PLZ und Ort: fett", false);
	public static final Entry AUSWEIS_AUSLEIHGRUPPE_POS_X = new Entry("AwGruX", "Ausleihgruppe: x (0: nicht drucken)", 5);
	public static final Entry AUSWEIS_AUSLEIHGRUPPE_POS_Y = new Entry("AwGruY", "Ausleihgruppe: y", 18);
	public static final Entry AUSWEIS_AUSLEIHGRUPPE_FONT_SIZE = new Entry("AwGruGr", "Ausleihgruppe: Schriftgr\u00f6\u00dfe", 9);
	public static final Entry AUSWEIS_AUSLEIHGRUPPE_BOLD = new Entry("AwGruFe", "Ausleihgruppe: fett", false);
	public static final Entry AUSWEIS_IMAGE_POS_X = new Entry("AwBildX", "Foto: x (0: nicht drucken)", 0);
	public static final Entry AUSWEIS_IMAGE_POS_Y = new Entry("AwBildY", "Foto: y", 0);
	/**
	 * Photo width, default 20 mm.
	 */
	public static final Entry AUSWEIS_IMAGE_WIDTH = new Entry("AwBildBr", "Foto: Breite", 20);
	public static final Entry AUSWEIS_BARCODE_POS_X = new Entry("AwBarcX", "Barcode: x (0: nicht drucken)", 5);
	public static final Entry AUSWEIS_BARCODE_POS_Y = new Entry("AwBarcY", "Barcode: y", 25);
	/**
	 * Read through getBarcodeType; default 0.
	 */
	private static final Entry BARCODE_TYPE = new Entry("BarcodeTyp", "Art des Barcodes", 0);

	// ---------- media labels (barcode) and spine labels
	public static final Entry BARCODELABELTEXT = new Entry("EtikText", "Fester Text der Medien-Etiketten", "");
	/**
	 * Font size of the fixed label text, default 8; its position is set by EtikTextX and
	 * EtikTextY.
	 */
	public static final Entry BARCODELABELTEXTSIZE = new Entry("EtikTextGr", "Fester Text: Schriftgr\u00f6\u00dfe", 8);
	public static final Entry MEDIALABEL_FIXTEXT_POS_X = new Entry("EtikTextX", "Fester Text: x", 0);
	public static final Entry MEDIALABEL_FIXTEXT_POS_Y = new Entry("EtikTextY", "Fester Text: y", 0);
	/**
	 * EtikLogoD holds the logo as image data and EtikLogo below names its file; getBarcodeLogo
	 * returns the file entry.
	 */
	public static final Entry BARCODE_LOGO = new Entry("EtikLogoD", "Logo der Medien-Etiketten (Bilddaten)", "");
	private static final Entry BARCODE_LOGO_FILE = new Entry("EtikLogo", "Logo-Datei der Medien-Etiketten", "");
	public static final Entry MEDIALABEL_BARCODE_POS_X = new Entry("EtikBarcX", "Barcode: x", 3);
	public static final Entry MEDIALABEL_BARCODE_POS_Y = new Entry("EtikBarcY", "Barcode: y", 3);
	public static final Entry MEDIALABEL_ID_POS_X = new Entry("EtikIdX", "Etikettnummer: x", 3);
	/**
	 * Here it is y at 0 that suppresses the label number; the default 3/20 prints it.
	 */
	public static final Entry MEDIALABEL_ID_POS_Y = new Entry("EtikIdY", "Etikettnummer: y (0: nicht drucken)", 20);
	public static final Entry MEDIALABEL_ID_FONT_SIZE = new Entry("EtikIdGr", "Etikettnummer: Schriftgr\u00f6\u00dfe", 8);
	public static final Entry MEDIALABEL_CLASS_MARC_POS_X = new Entry("EtikSignX", "Signatur: x", 0);
	public static final Entry MEDIALABEL_CLASS_MARC_POS_Y = new Entry("EtikSignY", "Signatur: y", 0);
	public static final Entry MEDIALABEL_CLASS_MARC_FONT_SIZE = new Entry("EtikSignGr", "Signatur: Schriftgr\u00f6\u00dfe", 8);
	public static final Entry MEDIALABEL_TITLE_POS_X = new Entry("EtikTitX", "Titel: x", 0);
	public static final Entry MEDIALABEL_TITLE_POS_Y = new Entry("EtikTitY", "Titel: y", 0);
	public static final Entry MEDIALABEL_TITLE_FONT_SIZE = new Entry("EtikTitGr", "Titel: Schriftgr\u00f6\u00dfe", 7);
	/**
	 * The private spine entries, form, left margin and the three line sizes, are read through
	 * getBreForm, getBreLeftM and getBreSize1 to getBreSize3.
	 */
	private static final Entry SPINE_LABEL_FORM = new Entry("BreForm", "Formular der Buchr\u00fccken-Etiketten", 0);
	private static final Entry SPINE_LABEL_LEFT_MARGIN = new Entry("BreLinks", "Buchr\u00fccken-Etiketten: linker Rand", 2);
	public static final Entry SPINE_LABEL_TOP_MARGIN = new Entry("BreOben", "Buchr\u00fccken-Etiketten: oberer Rand", 2);
	public static final Entry SPINE_LABEL_LINE_SPACING = new Entry("BreZeilAbs", "Buchr\u00fccken-Etiketten: Zeilenabstand", 1);
	private static final Entry SPINE_LABEL_SIZE_1 = new Entry("BreGroes1", "Buchr\u00fccken-Etiketten: Schriftgr\u00f6\u00dfe Zeile 1", 12);
	private static final Entry SPINE_LABEL_SIZE_2 = new Entry("BreGroes2", "Buchr\u00fccken-Etiketten: Schriftgr\u00f6\u00dfe Zeile 2", 10);
	private static final Entry SPINE_LABEL_SIZE_3 = new Entry("BreGroes3", "Buchr\u00fccken-Etiketten: Schriftgr\u00f6\u00dfe Zeile 3", 10);
	public static final Entry SPINE_LABEL_BOLD_1 = new Entry("BreFett1", "Buchr\u00fccken-Etiketten: Zeile 1 fett", true);
	public static final Entry SPINE_LABEL_BOLD_2 = new Entry("BreFett2", "Buchr\u00fccken-Etiketten: Zeile 2 fett", false);
	public static final Entry SPINE_LABEL_BOLD_3 = new Entry("BreFett3", "Buchr\u00fccken-Etiketten: Zeile 3 fett", false);
	public static final Entry CENTER_BOOK_LABEL = new Entry("BreZentr", "Buchr\u00fccken-Etiketten waagrecht zentrieren", true);
	public static final Entry CENTER_BOOK_LABEL_VERTICAL = new Entry("BreZentrSe", "Buchr\u00fccken-Etiketten senkrecht zentrieren", false);
	/**
	 * Printer offsets, horizontal and vertical, 0 by default.
	 */
	public static final Entry PRINTER_ADJUSTMENT_X = new Entry("DruckKorrX", "Druckerkorrektur waagrecht", 0);
	public static final Entry PRINTER_ADJUSTMENT_Y = new Entry("DruckKorrY", "Druckerkorrektur senkrecht", 0);
	public static final Entry LAST_PRINTED_LABELS = new Entry("EtikLetzte", "Zuletzt gedruckte Buchr\u00fccken-Etiketten", "");

	// ---------- backup and statistics
	public static final Entry BACKUP_DIRECTORY = new Entry("SichVerz", "Verzeichnis der Datensicherung",
			Global.getPerpustakaanUserDataDir() + File.separator + "backup");
	public static final Entry BACKUP_FILE = new Entry("SichDatei", "Datei der letzten Datensicherung", "");
	/**
	 * Millisecond time of the last backup, under the same rule as AutoMailZt; SichDatei above
	 * names its file.
	 */
	public static final Entry BACKUP_TIME = new Entry("SichZeit", "Zeit der letzten Datensicherung", 0);
	/**
	 * Lock text of the statistics cumulation; empty by default.
	 */
	public static final Entry STATISTIC_CUMULATION_LOCK = new Entry("StatSperre", "Sperre der laufenden Statistik-Kumulation", "");

	// ---------- kept in the user's property file, not in the database
	public static final Entry GUI_LANGUAGE = new Entry("GuiLanguage", "Sprache der Oberfl\u00e4che (0 Deutsch, 1 Englisch, 2 Spanisch, 3 Malaiisch)", 0);
	/**
	 * The sound defaults are file constants of Global; the loudness entries below default to 0.
	 */
	public static final Entry SOUND_FILE_GOOD_NBR = new Entry("SoundGoodNbr", "Klang: Buchung erfolgreich", Global.SOUND_GOOD_NBR);
	public static final Entry SOUND_FILE_BAD_NBR = new Entry("SoundBadNbr", "Klang: Buchung abgelehnt", Global.SOUND_BAD_NBR);
	public static final Entry SOUND_FILE_DELAYES = new Entry("SoundDelayed", "Klang: versp\u00e4tete R\u00fcckgabe", Global.SOUND_DELAYED);
	public static final Entry SOUND_FILE_BEILAGN = new Entry("SoundBeilagen", "Klang: Medium mit Beilagen", Global.SOUND_BEILAGEN);
	public static final Entry SOUND_FILE_OTHER = new Entry("SoundOther", "Klang: sonstiger Hinweis", Global.SOUND_FOR_OTHER);
	public static final Entry LOUDNESS_FILE_GOOD_NBR = new Entry("LoudGoodNbr", "Lautst\u00e4rke: Buchung erfolgreich", 0);
	public static final Entry LOUDNESS_FILE_BAD_NBR = new Entry("LoudBadNbr", "Lautst\u00e4rke: Buchung abgelehnt", 0);
	public static final Entry LOUDNESS_FILE_DELAYED = new Entry("LoudDelayed", "Lautst\u00e4rke: versp\u00e4tete R\u00fcckgabe", 0);
	public static final Entry LOUDNESS_FILE_BEILAGEN = new Entry("LoudBeilagen", "Lautst\u00e4rke: Medium mit Beilagen", 0);
	public static final Entry LOUDNESS_FILE_OTHER = new Entry("LoudOther", "Lautst\u00e4rke: sonstiger Hinweis", 0);

	/**
	 * Set by getInstance and cleared by destroyInstance, which both hold the class lock.
	 */
	private static Parameter instance;

	/**
	 * The shared instance, built on first use on the global connection.
	 */
	public static synchronized Parameter getInstance()
	{
		// Built lazily, so referring to the Entry constants alone creates no DoParam.
		if (instance == null) {
			instance = new Parameter();
		}
		return instance;
	}

	/**
	 * Drops the shared instance and the values read; the next getInstance() reads anew.
	 */
	public static synchronized void destroyInstance()
	{
		// With no instance built there is nothing to free, so repeated calls do nothing.
		if (instance != null) {
			// Frees the one DoParam this instance owns before dropping the reference; a caller
			// still holding the old instance keeps one whose DoParam has been freed.
			instance.doParam.free();
			instance = null;
		}
	}

	/**
	 * The one row object shared by every read and write of this instance; both hooks below are
	 * synchronized because a load and the following getText or save must work on the same row.
	 */
	private final DoParam doParam = new DoParam();

	private Parameter()
	{
	}

	@Override
	protected synchronized String getStoredValue(String key)
	{
		// Read each time, so a value another program or the synchronisation wrote counts at once;
		// null: no row, the default applies.
		return doParam.load(key) ? doParam.getText("PaWert") : null;
	}

	/**
	 * Stores the value under the key, adding the row if there is none.
	 */
	@Override
	protected synchronized void setStoredValue(String key, String value)
	{
		// Loading first keeps one row per ParmId: an existing row is overwritten, and only a
		// missing one is added.
		if (!doParam.load(key)) {
			doParam.newRow();
			// The key is set only on a new row, since a loaded row already has it.
			doParam.setText("ParmId", key);
		}
		doParam.setText("PaWert", value);
		// Saved at once, so the next getStoredValue of the key reads the new value.
		doParam.save();
	}

	/**
	 * The entry of a setting known by its key; a key not declared here has no default.
	 */
	private static Entry getEntry(String key)
	{
		// Only the five reminder-letter entries are searched; e.g. getValueAsInt("SlowLTopM") with
		// no row gives their default 20.
		for (Entry entry : LETTER_ENTRIES) {
			if (entry.getKey().equals(key)) {
				return entry;
			}
		}
		// Any other key gets a fresh entry whose label is the key and whose default is the empty
		// text; the constants declared above are not consulted here.
		return new Entry(key, key, "");
	}

	public int getValueAsInt(String key)
	{
		// Resolves the key through getEntry and hands the entry to the inherited getter.
		return getValueAsInt(getEntry(key));
	}

	public boolean getValueAsBoolean(String key)
	{
		return getValueAsBoolean(getEntry(key));
	}

	public void setValue(String key, String value)
	{
		// Writes straight to the table without an entry lookup, so any key text is stored as
		// given.
		setStoredValue(key, value);
	}

	/**
	 * Stores the value's text, e.g. a number or a boolean.
	 */
	public void set(Entry entry, Object value)
	{
		// String.valueOf gives "true", "12" and so on; a null value becomes the text null.
		setValue(entry, String.valueOf(value));
	}

	/**
	 * The value as a point in time (stored in milliseconds); 0 (1970) where none is set.
	 */
	public Date getValueAsDateTime(Entry entry)
	{
		try {
			// Expects the millisecond text that setValueAsDateTime writes; e.g. "1000" gives one
			// second after the 1970 start.
			return new Date(Long.parseLong(getValue(entry).trim()));
		} catch (NumberFormatException e) {
			// An empty or non-numeric text gives the 1970 start instead of an exception.
			return new Date(0);
		}
	}

	public void setValueAsDateTime(Entry entry, Date dateTime)
	{
		// getTime() counts milliseconds, so the value reads back through getValueAsDateTime to the
		// same millisecond.
		setValue(entry, String.valueOf(dateTime.getTime()));
	}

	// ---------- settings read through their own methods

	public String getMailServer()
	{
		// The mail entries are private, so other classes reach these settings only through the
		// getters here.
		return getValue(MAIL_SERVER);
	}

	public String getMailSender()
	{
		return getValue(MAIL_SENDER);
	}

	public String getMailUser()
	{
		return getValue(MAIL_USER);
	}

	public String getMailPassw()
	{
		return getValue(MAIL_PASSWORD);
	}

	public String getMailSubject()
	{
		return getValue(MAIL_SUBJECT);
	}

	public boolean isUseMailPrivate()
	{
		return getValueAsBoolean(USE_MAIL_PRIVATE);
	}

	public boolean isUseMailBusiness()
	{
		return getValueAsBoolean(USE_MAIL_BUSINESS);
	}

	/**
	 * Opening text of reminders.
	 */
	public String getDueText1()
	{
		return getValue(DUE_TEXT_1);
	}

	/**
	 * Closing text of reminders.
	 */
	public String getDueText2()
	{
		return getValue(DUE_TEXT_2);
	}

	public String getProxyHost()
	{
		return getValue(PROXY_HOST);
	}

	public int getProxyPort()
	{
		return getValueAsInt(PROXY_PORT);
	}

	public String getProxyUser()
	{
		return getValue(PROXY_USER);
	}

	public String getProxyPassword()
	{
		return getValue(PROXY_PASSWORD);
	}

	/**
	 * A proxy is used when its host and a port are set.
	 */
	public boolean isProxyPortToUse()
	{
		// E.g. a host with port 0 gives false, as does port 8080 with no host.
		return getProxyHost().length() > 0 && getProxyPort() > 0;
	}

	public boolean isCatchwordNewLine()
	{
		return getValueAsBoolean(CATCHWORD_NEW_LINE);
	}

	/**
	 * A paid annual fee (a loan permission not yet ended) is a condition for loans.
	 */
	public boolean isJahresgebuehrAusleihbdingung()
	{
		return getValueAsBoolean(ANNUAL_FEE_CONDITION);
	}

	/**
	 * Readers can log into their account in the OPAC, reserve and prolong there.
	 */
	public boolean isOpacAccountService()
	{
		return getValueAsBoolean(OPAC_ACCOUNT_SERVICE);
	}

	public int getBarcodeType()
	{
		return getValueAsInt(BARCODE_TYPE);
	}

	/**
	 * The logo file of the media labels.
	 */
	public String getBarcodeLogo()
	{
		// Returns the file entry EtikLogo, not the image data entry EtikLogoD.
		return getValue(BARCODE_LOGO_FILE);
	}

	public int getBreForm()
	{
		return getValueAsInt(SPINE_LABEL_FORM);
	}

	public int getBreLeftM()
	{
		return getValueAsInt(SPINE_LABEL_LEFT_MARGIN);
	}

	public int getBreSize1()
	{
		return getValueAsInt(SPINE_LABEL_SIZE_1);
	}

	public int getBreSize2()
	{
		return getValueAsInt(SPINE_LABEL_SIZE_2);
	}

	public int getBreSize3()
	{
		return getValueAsInt(SPINE_LABEL_SIZE_3);
	}

	/**
	 * The regular opening days, index 0 = Monday to 6 = Sunday; none set means every day.
	 */
	public boolean[] getRegularOpenDays()
	{
		// Trimmed so that a value with spaces around it still starts with Monday at index 0.
		String flags = getValue(REGULAR_OPEN_DAYS).trim();
		boolean[] openDays = new boolean[7];
		// Stops at the shorter of seven days and the text, so a longer text is cut and a shorter
		// one leaves its later days false; e.g. 11111 gives Monday to Friday true and the weekend
		// false.
		for (int i = 0; i < openDays.length && i < flags.length(); i++) {
			// Any character other than 1 counts as closed.
			openDays[i] = flags.charAt(i) == '1';
		}
		return openDays;
	}

	/**
	 * The directory last backed up to becomes the default directory of the next backup.
	 */
	public void setLastBackupDirectory(String directory)
	{
		// Overwrites SichVerz, whose default was built from the user data directory when the class
		// was initialised.
		setValue(BACKUP_DIRECTORY, directory);
	}
}
