/*
 * Serves one SIP2 client connection: respond reads the socket line by line, dispatches on the
 * first two characters to a handler, and writes the handler's reply followed by "\r". The handlers
 * work through shared data objects (currentReader, doMedien, doAusl, doKata, doVormerkung) that
 * are reloaded per request, so whatever one message loads stays current for the next. A successful
 * 93 login sets loggedIn, which every message except 99 and 93 needs. The constructor takes a
 * database connection from Global and respond gives it back in its finally block, so each instance
 * serves exactly one respond call.
 */
package lib.common;

import de.lorvatra.dataobj.IdManager;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AcceptanceCheck;
import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.middle.InterruptibleProcessPool;
import de.lorvatra.util.Crypt;
import de.lorvatra.util.DateString;
import de.lorvatra.util.MustCalendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.ImageIcon;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedien;
import lib.data.DoUser;
import lib.data.DoVormerkung;

public class SIP2SocketResponderSession extends ExemptibleManagerImplementation {
    
    /**
     * Holds the four common variable fields of a request (AO institution, AB item, AA patron, AC
     * terminal password) so handlers can echo them. A field missing from the request is kept as an
     * empty string, and getResponse still writes its key with an empty value.
     */
    class Standards {
        String institutionId;
        String itemIdentifier;
        String patronIdentifier;
        String terminalPassword;
        
        Standards(String varData) {
            this.institutionId = getValueOf("AO", varData);
            this.itemIdentifier = getValueOf("AB", varData);
            this.patronIdentifier = getValueOf("AA", varData);
            this.terminalPassword = getValueOf("AC", varData);
        }
        
        /**
         * AO goes first without a leading bar because it directly follows the fixed-length part of
         * a reply; the others are bar-separated. Example: institution "1", item "", patron "123",
         * password "" gives "AO1|AB|AA123|AC".
         */
        String getResponse() {
            String result = "";
            result += pairFirst("AO", this.institutionId);
            result += pair("AB", this.itemIdentifier);
            result += pair("AA", this.patronIdentifier);
            result += pair("AC", this.terminalPassword);
            return result;
        }
    }
    
    /**
     * Outcome of getReaderIdResult. state 0 means the patron was found, the password matched and
     * lending is allowed; 1 means a wrong password; 2 means the patron is blocked or the loan
     * right has expired; 3 means no patron with that barcode. stateDescription is only set for
     * non-zero states.
     */
    class ReaderIdResult {
        int state;
        String password;
        String stateDescription;
    }
    

    /**
     * Gives 14 digits (year to second); acsStatus splits them into the 18-character SIP2 date
     * field.
     */
    private static DateFormat DF_YYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");

    private Socket clientSocket;
    private Connection connection;
    private IdManager idManager;
    private ExtendedSessionResources sessionResources;
    /**
     * Patron loaded by the most recent message that looked one up; checkin uses it without loading
     * it first.
     */
    private DoLeser currentReader;
    private LendTransaction lendTransaction;
    private DoUser doUser;
    private DoAusl doAusl;
    private DoVormerkung doVormerkung;
    private DoMedien doMedien;
    private DoKata doKata;
    
    private LoanAcceptance acceptance;
    
    /**
     * Set only by login, and each 93 message overwrites it, so a failed later login also ends the
     * logged-in state.
     */
    private boolean loggedIn = false;

    /**
     * Builds a resource context around this session's own connection and id manager, then creates
     * and registers the data objects all handlers share. The constructor must finish before
     * respond, which frees these objects and returns the connection.
     */
    public SIP2SocketResponderSession(Socket clientSocket) {
        this.clientSocket = clientSocket;
        this.connection =  Global.getInstance().getPrivateConnection();
        this.idManager = new IdManager(connection);
        
        // Minimal session context for the data objects: it supplies the connection, id manager,
        // German locale and resource strings, while the UI-related members (process pool, icons,
        // current user, current reader, identified reader) return null.
        sessionResources = new ExtendedSessionResources() {

            @Override
            public IdManager getIdManager() {
                return idManager;
            }

            @Override
            public String getUserName() {
                // This is the operating-system user running the server process, not the user who
                // logged in over SIP2.
                return System.getProperty("user.name");
            }

            @Override
            public Connection getConnection() {
                return connection;
            }

            @Override
            public Locale getLocale() {
                return Locale.GERMANY;
            }

            @Override
            public String getFrameworkResourceString(String resourceKey) {
                return Global.getInstance().getResourceString(resourceKey, 0);
            }

            @Override
            public String getAppResStr(String resourceKey) {
                return R.getString(resourceKey);
            }

            public InterruptibleProcessPool getInterruptibleProcessPool() {
                return null;
            }

            public ImageIcon getImageIcon(String imageIconName) {
                return null;
            }

            public ImageIcon getImageIconIndividual(String imagePath) {
                return null;
            }

            @Override
            public CurrentUser getCurrentUser() {
                return null;
            }
            
            @Override
            public DoLeser getCurrentReader() {
                return null;
            };
            
            @Override
            public IdentifiedReader getIdentifiedReader() {
                return null;
            };
        };
        
        register(currentReader = new DoLeser(sessionResources));
        register(lendTransaction = new LendTransaction(sessionResources));
        // RFID mode is switched on once here, before any handler calls lend, returnMedia or
        // prolong.
        lendTransaction.setRfidMode(true);
        register(doUser = new DoUser(sessionResources));
        register(doAusl = new DoAusl(sessionResources));
        register(doVormerkung = new DoVormerkung(sessionResources));
        register(doMedien = new DoMedien(sessionResources));
        register(doKata = new DoKata(sessionResources));
        
        register(acceptance = new LoanAcceptance(sessionResources));
    }
    
    /**
     * Runs the request loop until a shutdown request, a "kill" line or the end of the input
     * stream, then always closes the socket, frees the data objects and returns the connection.
     * Handlers cut their fixed fields at set positions, so a message shorter than its layout
     * throws StringIndexOutOfBoundsException; that is not caught here, and the finally block ends
     * the session.
     */
    public void respond() {
        Logger.getInstance().debug(getClass(), "starting session / client listening");
        
        boolean alive = true;
        String inputLine;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));

            // The shutdown flag is checked before the blocking readLine, so a shutdown request is
            // only noticed after the next line arrives or the stream closes.
            while (!GlobalStd.isShutdownRequested() && alive && (inputLine = in.readLine()) != null) {
                Logger.getInstance().debug(getClass(), "request  = " + maskPasswords(inputLine));
                
                String id = "";
                String data = "";
                // Splits off the message id. Example: "9300CNuser|COpw" gives id "93" and data
                // "00CNuser|COpw". A line of one character leaves id empty and falls through to
                // the not-allowed or not-implemented reply.
                if (inputLine.length() >= 2) {
                    id = inputLine.substring(0, 2);
                }
                if (inputLine.length() > 2) {
                    data = inputLine.substring(2);
                }
                // Status (99) and login (93) come before the login check, so they are answered
                // without a login.
                if ("99".equals(id)) {
                    out.write(acsStatus(data));
                }
                else
                if ("93".equals(id)) {
                    out.write(login(data));
                }
                else
                if (!loggedIn && !"kill".equals(inputLine)) {
                    out.write(id + " not allowed without login");
                    Logger.getInstance().warn(getClass(), id + " not allowed without login");
                }
                else
                if ("23".equals(id)) {
                    out.write(startPatronSession(data));
                }
                else
                if ("63".equals(id)) {
                    out.write(patronInformation(data));
                }
                else
                if ("09".equals(id)) {
                    out.write(checkin(data));
                }
                else
                if ("11".equals(id)) {
                    out.write(checkout(data));
                }
                else
                if ("17".equals(id)) {
                    out.write(itemInformation(data));
                }
                else
                if ("29".equals(id)) {
                    out.write(renew(data));
                }
                else
                if ("65".equals(id)) {
                    out.write(renewAll(data));
                }
                else
                if ("37".equals(id)) {
                    out.write(feePaid(data));
                }
                else
                if ("35".equals(id)) {
                    out.write(endPatronSession(data));
                }
                else
                if ("kill".equals(inputLine)) {
                    alive = false;
                }
                else {
                    out.write(id + " not implemented, yet");
                    Logger.getInstance().warn(getClass(), id + " not implemented, yet");
                }
                // Every reply, including error texts, is terminated by a carriage return and
                // flushed. The "kill" line gets a bare "\r" before the loop ends.
                out.write("\r");
                out.flush();
            }
            
            Logger.getInstance().debug(getClass(), "ending session / client listening");
        } catch (SocketException se) {
            Logger.getInstance().debug(getClass(), "socket connection lost");
        } catch (IOException ioe) {
            Logger.getInstance().error(getClass(), ioe);
        } finally {
            try {
                clientSocket.close();
            } catch (IOException ioe) {
                Logger.getInstance().error(getClass(), ioe);
            }
            
            doUser.free();
            doAusl.free();
            doVormerkung.free();
            doMedien.free();
            doKata.free();
            
            lendTransaction.free();
            
            Global.getInstance().takeBackConnection(this.connection);
        }        
    }
    
    //== implementation

    private String acsStatus(String data) {
        // Builds the 98 ACS status reply and ignores the request data. Following the SIP2 layout,
        // the six Y flags are online status, checkin ok, checkout ok, renewal policy, status
        // update ok and offline ok. They are followed by the three-digit timeout period "999" and
        // the three-digit retries count "010".
        String response;
        
        response = "98";
        response += "YYYYYY";
        
        response += "999";
        
        response += "010";
        
        String formattedDate = DF_YYYYMMDDHHMMSS.format(new java.sql.Date(System.currentTimeMillis()));
        // SIP2 dates are 18 characters: yyyyMMdd, four blanks for the time zone, then HHmmss (8 +
        // 4 + 6).
        response += formattedDate.substring(0,8) + "    " + formattedDate.substring(8);
        
        response += "2.00";// SIP2 2.0
        
        response += pair("AO", "1");// Institution id
        
        // supported messages flags
        String bx = "Y";
        bx += "Y";
        bx += "Y";
        bx += "N";
        bx += "Y";
        bx += "N";
        bx += "Y";
        bx += "Y";
        bx += "Y";
        bx += "N";
        bx += "Y";
        bx += "N";
        bx += "N";
        bx += "N";
        bx += "Y";
        bx += "Y";
        response += pair("BX", bx);

        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * The first two characters of data are the UID and password algorithm fields and are skipped.
     * Login succeeds only if the CN user loads, the CO password is non-empty, its encrypted form
     * equals the stored BnPasswort, and GruppenId is non-empty and sorts as text at or below "6"
     * (so "1" to "6" pass and "7" fails). The result is written as "941" or "940".
     */
    private String login(String data) {
        String response;
        
        String varData = data.substring(2);
        String userId = getValueOf("CN", varData);
        String password = getValueOf("CO", varData);
        
        loggedIn = doUser.loadById(userId)
                && !"".equals(password) && Crypt.encrypt(password).equals(doUser.getText("BnPasswort"))
                && doUser.getText("GruppenId").length() > 0 && doUser.getText("GruppenId").compareTo("6") <= 0;
        response = "94";
        response += loggedIn ? "1" : "0";
        
        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 23: the data holds a 3-character language, an 18-character transaction date, then
     * variable fields. The patron is identified by AA and checked with the AD password. The 24
     * reply sends 14 blank status characters, echoes the language and date, and puts the same name
     * or error text into AE, AF and AG, each tagged with its field code.
     */
    private String startPatronSession(String data) {
        String response;
        
        String language = data.substring(0,3);
        String transactionDate = data.substring(3,21);
        String varData = data.substring(21);
        
        Standards s = new Standards(varData);
        
        String patronPassword = getValueOf("AD", varData);
        ReaderIdResult idResult = getReaderIdResult(s, patronPassword);
        
        response = "24";
        response += "              ";
        response += language;
        response += transactionDate;
        response += s.getResponse();
        response += pair("AD", patronPassword);
        response += pair("AE", idResult.state == 0 ? currentReader.getTitledFullName() + " (AE)" : idResult.stateDescription + " (AE)");
        // BL reports the patron as valid for states 0 and 1, so a wrong password still confirms
        // the barcode exists; CQ is Y only for state 0.
        response += pair("BL", idResult.state < 2 ? "Y" : "N");// valid patron
        response += pair("CQ", idResult.state == 0 ? "Y" : "N");// valid patron password
        response += pair("AF", idResult.state == 0 ? currentReader.getTitledFullName() + " (AF)" : idResult.stateDescription + " (AF)");
        response += pair("AG", idResult.state == 0 ? currentReader.getTitledFullName() + " (AG)" : idResult.stateDescription + " (AG)");
        // The stored fee is sent with its sign flipped, e.g. getFee() of -2.5 is sent as "2.5".
        response += pair("BV", Double.toString(currentReader.getFee() * -1.0));// fee amount

        Logger.getInstance().debug(getClass(), "response = " + maskPasswords(response));
        return response;
    }

    /**
     * Looks the patron up by the AA barcode, then tests the password, the acceptance check and the
     * annual-fee loan limit in that order; the first failure sets the state. Example: a blocked
     * patron with a wrong password gets state 1, not 2. The acceptance check runs whenever the
     * patron is found, even if the password then fails.
     */
    private ReaderIdResult getReaderIdResult(Standards s, String patronPassword) {
        ReaderIdResult result = new ReaderIdResult();

        if (currentReader.loadByBarcode(s.patronIdentifier)) {
            result.password = currentReader.getText("LsPasswort");
            Date ausleihBis = currentReader.getDate("AusleihBis");
            Date today = MustCalendar.getTodaySqlDate();
            AcceptanceCheck.Result acceptionResult = acceptance.checkAccepted(currentReader, false);
            if (!Crypt.encrypt(patronPassword).equals(currentReader.getText("LsPasswort")))
            {
                result.stateDescription = R.getString("Anmeldung_fehlgeschlagen");
                result.state = 1;
            }
            else
            if (!acceptionResult.isAccepted())
            {
                if (acceptionResult.message != null) {
                    result.stateDescription = acceptionResult.message;
                }
                else {
                    result.stateDescription = R.getString("Leser_gesperrt");
                }
                result.state = 2;
            }
            else
            if (Parameter.getInstance().isJahresgebuehrAusleihbdingung()
                    && (ausleihBis == null || ausleihBis.compareTo(today) < 0))
            {
                result.stateDescription = R.getString("Befristete_Ausleihberechtigung_abgelaufen");
                result.state = 2;
            }
        }
        else {
            result.stateDescription = R.getString("Anmeldung_fehlgeschlagen");
            result.state = 3;
        }
        return result;
    }

    /**
     * Handles 63: after the 3-character language and 18-character date, the 10-character summary
     * field (positions 21 to 30) is skipped and the variable part starts at 31. Item lists and
     * counts are built only for state 0. Otherwise every count is 0000 and only the status fields
     * and, except for a wrong password, the address are sent.
     */
    private String patronInformation(String data) {

        String response;
        
        String language = data.substring(0,3);
        String transactionDate = data.substring(3,21);
        String varData = data.substring(31);
        
        Standards s = new Standards(varData);
        
        String patronPassword = getValueOf("AD", varData);
        
        int counter = 0;
        int reserveCounter = 0;
        int overdueCounter = 0;
        String itemArea = "";
        
        ReaderIdResult idResult = getReaderIdResult(s, patronPassword);
        
        if (idResult.state == 0) {
            WhereCondition wc;
            
            wc = new WhereCondition(doAusl);
            wc.append(A.LESER_NI, currentReader.getIdentifyValueInt());
            // Loans are read in due-date order. A loan whose due date is before today's date is
            // listed as overdue (AT); every other loan is listed as charged (AU). Each is
            // identified by the medium's MedienEtik label.
            doAusl.select("*", wc, "Rueckgabe");
            
            while (doAusl.nextRow()) {
                doMedien.load(doAusl.getInt("MedienNi"));
                if (doAusl.getDate("Rueckgabe").getTime() < MustCalendar.getTodaySqlDate().getTime()) {
                    itemArea += pair("AT", doMedien.getText("MedienEtik"));
                    overdueCounter++;
                }
                else {
                    counter++;
                    itemArea += pair("AU", doMedien.getText("MedienEtik"));
                }
            }
            doAusl.closeQuery();

            wc = new WhereCondition(doVormerkung);
            wc.append(A.LESER_NI, currentReader.getIdentifyValueInt());
            doVormerkung.select("*", wc, "VormerkDat");
            while (doVormerkung.nextRow()) {
                reserveCounter++;
                
                // Reuses wc for a medium query per hold. Only the first medium of the reserved
                // catalogue entry is listed under AS, while every hold is counted.
                wc = new WhereCondition(doMedien);
                wc.append(A.KATALOG_NI, doVormerkung.getInt(A.KATALOG_NI));
                doMedien.select("*", wc);
                if (doMedien.nextRow()) {
                    itemArea += pair("AS", doMedien.getText("MedienEtik"));
                }
            }
            doVormerkung.closeQuery();
        }
        response = "64";
        response += "              ";
        response += language;
        response += transactionDate;
        // The six four-digit counts follow the SIP2 order; fines, recalls and unavailable holds
        // are always sent as 0000.
        response += parse4char(reserveCounter);// holds
        response += parse4char(overdueCounter);// overdues
        response += parse4char(counter);// items checked out
        response += parse4char(0);// fines
        response += parse4char(0);// recall
        response += parse4char(0);// unavail
        response += s.getResponse();
        response += pair("AE", idResult.state == 0 ? currentReader.getTitledFullName() + " (AE)" : idResult.stateDescription + " (AE)");
        response += pair("BL", idResult.state < 2 ? "Y" : "N");
        response += pair("CQ", idResult.state == 0 ? "Y" : "N");
        response += pair("AF", idResult.state == 0 ? currentReader.getTitledFullName() + " (AF)" : idResult.stateDescription + " (AF)" );
        response += pair("AG", idResult.state == 0 ? currentReader.getTitledFullName() + " (AG)" : idResult.stateDescription + " (AG)");
        
        // The address is sent for every state except a wrong password, built as postcode, town and
        // street with outer blanks trimmed.
        if (idResult.state != 1) {
            String addressline = currentReader.getText("PLZ");
            addressline += " " + currentReader.getText("Ort");
            addressline += " " + currentReader.getText("Strasse");
            response += pair("BD", addressline.trim());
        }
        
        response += itemArea;

        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 11: after the renewal-policy and no-block flags, positions 2 to 19 are the
     * transaction date and 20 to 37 the no-block due date, so variable fields start at 38. The
     * patron comes from AA without a password check. After lending, the medium, catalogue entry
     * and loan are reloaded to report title, media type and due date.
     */
    private String checkout(String data) {
        String transactionDate = data.substring(2, 20);
        String varData = data.substring(38);
        Standards s = new Standards(varData);
        
        currentReader.loadByBarcode(s.patronIdentifier);
        
        String response = "12";

        Logger.getInstance().debug(getClass(), "going to check out " + s.itemIdentifier);

        LendTransaction.BookResult result = lendTransaction.lend(currentReader, s.itemIdentifier, null, null);
        
        String medArtKb = "";
        String titleIdentifier = "";
        Date returnDate = null;
        // If the medium or its catalogue entry can't be loaded, title and media type stay empty
        // and returnDate stays null.
        if (doMedien.loadByBarcode(s.itemIdentifier) && doKata.load(doMedien.getInt(A.KATALOG_NI))) {
            titleIdentifier = doKata.getText("RAKkurz");
            medArtKb = doKata.getText("MedArtKb");
            doAusl.load(doMedien.getIdentifyValueInt());
            returnDate = doAusl.getDate("Rueckgabe");
        }

        // In order: ok flag, renewal flag from the lend result, magnetic media unknown ("U"), and
        // desensitize set to Y only when the loan was booked.
        response += result.booked ? "1" : "0"; // ok
        response += result.prolong ? "Y" : "N"; // renewal ok
        response += "U"; // magnetic media
        response += result.booked ? "Y" : "N";
        response += transactionDate;
        
        response += s.getResponse();
        
        response += pair("AJ", titleIdentifier);
        response += pair("AH", new DateString(returnDate).getEditableDateString());
        // AF and AG show the lend message if there is one, otherwise "Leihfristende: " plus the
        // due date; CH falls back to the fixed text "(CH)".
        response += pair("AF", result.message != null ? result.message : R.getString("Leihfristende") + ": " + new DateString(returnDate).getEditableDateString());
        response += pair("AG", result.message != null ? result.message :R.getString("Leihfristende") + ": " + new DateString(returnDate).getEditableDateString());
        response += pair("CH", result.message != null ? result.message : "(CH)");
        response += pair("CK", medArtKb);

        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 09: the transaction date is taken from positions 1 to 18 and the variable part from
     * 19 on. The item is looked up in the whole data string, which works because getValueOf also
     * finds bar-prefixed keys anywhere. The return is booked against whichever patron an earlier
     * message loaded into currentReader.
     */
    private String checkin(String data) {
        String transactionDate = data.substring(1,19);
        String varData = data.substring(19);
        Standards s = new Standards(varData);
        
        String response = "10";
        
        String itemIdentifier = getValueOf("AB", data);
        Logger.getInstance().debug(getClass(), "going to check in " + itemIdentifier);
        
        LendTransaction.BookResult result = lendTransaction.returnMedia(currentReader, itemIdentifier, null, true, null);
        
        // The echoed AA is replaced by the AusweisId of currentReader after the return, not the
        // value sent in the request.
        s.patronIdentifier = currentReader.getText("AusweisId");
        
        String medArtKb = "";
        String titleIdentifier = "";
        String location = "";
        if (doMedien.loadByBarcode(s.itemIdentifier) && doKata.load(doMedien.getInt(A.KATALOG_NI))) {
            titleIdentifier = doKata.getText("RAKkurz");
            location = doMedien.getText("RaumBez");
            medArtKb = doKata.getText("MedArtKb");
        }
        // Ok and resensitize follow the booking result, magnetic media is always Y, and the alert
        // flag is Y only when the return asked for the sound "BadNbr.wav".
        response += result.booked ? "1" : "0";
        response += result.booked ? "Y" : "N";
        response += "Y";
        response += "BadNbr.wav".equals(result.soundToPlay) ? "Y" : "N";// if alert
        
        response += transactionDate;
        
        response += s.getResponse();
        
        response += pair("AQ", location);
        response += pair("AJ", titleIdentifier);
        response += pair("AF", result.message != null ? result.message : R.getString("Zurueckgegeben"));
        response += pair("CK", medArtKb);

        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 17: an 18-character transaction date, then variable fields. Title, media type,
     * location, due date and renewal count are filled only as far as the medium, catalogue entry
     * and loan can be loaded; anything missing is sent as an empty value.
     */
    private String itemInformation(String data) {

        String response;
        
        String transactionDate = data.substring(0,18);
        String varData = data.substring(18);
        Standards s = new Standards(varData);
        
        String title = "";
        String medArtKb = "";
        String location = "";
        String dueDate = "";
        int anzVerl = 0;
        
        if (doMedien.loadByBarcode(s.itemIdentifier)) {
            location = doMedien.getText("RaumBez");
            if (doKata.load(doMedien.getInt(A.KATALOG_NI))) {
                title = doKata.getText("RAKkurz");
                medArtKb = doKata.getText("MedArtKb");
            }
            if (doAusl.load(doMedien.getInt("MedienNi"))) {
                dueDate = new DateString(doAusl.getDate("Rueckgabe")).getEditableDateString();
                anzVerl = doAusl.getInt("AnzVerl");
            }
        }
        
        response = "18";
        // Circulation status "04", security marker "01" and fee type "01" are fixed and sent
        // whatever the item's actual loan state is.
        response += "04";
        response += "01";
        response += "01";
        response += transactionDate;
        
        response += s.getResponse();
        
        response += pair("CF", "0");
        response += pair("AH", dueDate);
        response += pair("AJ", title);
        response += pair("AF", title + " (AF)");
        response += pair("AG", title + " (AG)");
        response += pair("CJ", "");
        response += pair("CM", "");
        response += pair("CK", medArtKb); // type
        // CH carries the renewal count only when it is above zero, otherwise an empty value.
        response += pair("CH", anzVerl > 0 ? Integer.toString(anzVerl) : "");
        response += pair("AQ", location);
                
        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 29 with the same fixed layout as checkout (two flags, two 18-character dates,
     * variables from 38). The patron comes from AA without a password check, and the due date is
     * read after prolong so it reflects the renewal.
     */
    private String renew(String data) {
        String transactionDate = data.substring(2, 20);
        String varData = data.substring(38);
        Standards s = new Standards(varData);
        
        currentReader.loadByBarcode(s.patronIdentifier);
        
        String response = "30";

        Logger.getInstance().debug(getClass(), "going to renew " + s.itemIdentifier);

        LendTransaction.BookResult result = lendTransaction.prolong(currentReader, s.itemIdentifier, null, null);
        
        String titleIdentifier = "";
        Date returnDate = null;
        if (doMedien.loadByBarcode(s.itemIdentifier) && doKata.load(doMedien.getInt(A.KATALOG_NI))) {
            titleIdentifier = doKata.getText("RAKkurz");
            doAusl.load(doMedien.getIdentifyValueInt());
            returnDate = doAusl.getDate("Rueckgabe");
        }

        // Both the ok flag and the renewal flag follow result.booked; magnetic media and
        // desensitize are sent as unknown.
        response += result.booked ? "1" : "0"; // ok
        response += result.booked ? "Y" : "N"; // renewal ok
        response += "U"; // magnetic media
        response += "U";
        response += transactionDate;
        
        response += s.getResponse();
        
        response += pair("AJ", titleIdentifier);
        response += pair("AH", new DateString(returnDate).getEditableDateString());
        response += pair("AF", result.message != null ? result.message : "");

        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 65: an 18-character date, then variable fields. Every loan of the AA patron is
     * renewed in due-date order via its MedienEtik label, and renewed and refused loans are
     * counted separately. Non-empty messages are joined with ", ". Example: three loans, two
     * renewed, gives "661" + "0002" + "0001".
     */
    private String renewAll(String data) {
        String response;
        
        String transactionDate = data.substring(0,18);
        String varData = data.substring(18);
        Standards s = new Standards(varData);

        currentReader.loadByBarcode(s.patronIdentifier);

        response = "66";
        
        Logger.getInstance().debug(getClass(), "going to renew all of " + s.patronIdentifier);
        
        WhereCondition wc;
        LendTransaction.BookResult result;
        int renewedCount = 0;
        int unrenewedCount = 0;
        String messages = "";
        
        wc = new WhereCondition(doAusl);
        wc.append(A.LESER_NI, currentReader.getIdentifyValueInt());
        doAusl.select("*", wc, "Rueckgabe");
        while (doAusl.nextRow()) {
            doMedien.load(doAusl.getInt("MedienNi"));
            
            result = lendTransaction.prolong(currentReader, doMedien.getText("MedienEtik"), null, null);
            
            if (result.booked) {
                renewedCount++;
            }
            else {
                unrenewedCount ++;
            }
            if (result.message != null && result.message.length() > 0) {
                if (messages.length() > 0) {
                    messages += ", ";
                }
                messages += result.message;
            }
        }
        doAusl.closeQuery();

        // The overall ok flag is always 1, even when no loan could be renewed.
        response += "1"; // ok
        response += parse4char(renewedCount);
        response += parse4char(unrenewedCount);
        response += transactionDate;
        
        response += s.getResponse();

        response += pair("AF", messages);
        
        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 37: the transaction date is the first 18 characters and the variable part is read
     * from position 19. No payment is recorded; the reply always carries N (not accepted) and
     * echoes the common fields.
     */
    private String feePaid(String data) {
        String response;
        
        String transactionDate = data.substring(0,18);
        String varData = data.substring(19);
        Standards s = new Standards(varData);
                
        currentReader.loadByBarcode(s.patronIdentifier);
        
        response = "38";
        
        Logger.getInstance().debug(getClass(), "recognizing fee paid for " + s.patronIdentifier);

        response += "N"; // not accepted
        response += transactionDate;
        
        response += s.getResponse();

        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }

    /**
     * Handles 35: always answers Y and echoes the date and common fields. Nothing is reset, so
     * currentReader keeps the last patron loaded.
     */
    private String endPatronSession(String data) {
        String response;
        
        String transactionDate = data.substring(0, 18);
        String varData = data.substring(18);
        Standards s = new Standards(varData);
                
        response = "36";

        response += "Y"; // ok
        response += transactionDate;
        
        response += s.getResponse();
                        
        Logger.getInstance().debug(getClass(), "response = " + response);
        return response;
    }
    
    //== helper

    private String getValueOf(String key, String info) {
        // Returns a field's value, or "" if the key is absent. A key at the very start needs no
        // leading bar; otherwise "|key" is searched. Either way the value runs to the next bar or
        // the end of the string, and a match at the start takes precedence. Example: with
        // "AO1|AA123|AC", key "AA" gives "123" and key "AC" gives "".
        String result = "";
        String prefix = "|" + key;
        int pos = info.indexOf(prefix);
        if (info.startsWith(key)) {
            int pos2 = info.indexOf("|", key.length());
            if (pos2 != -1) {
                result = info.substring(key.length(), pos2);
            }
            else {
                result = info.substring(key.length());
            }
        }
        else
        if (pos > -1)   {
            int pos2 = info.indexOf("|", pos + prefix.length());
            if (pos2 != -1) {
                result = info.substring(pos + prefix.length(), pos2);
            }
            else {
                result = info.substring(pos + prefix.length());
            }
        }
        return result;
    }

    // hides password fields (CO, AD) before logging
    private String maskPasswords(String message) {
        // Each CO or AD value after a bar, up to the next bar, is replaced by ***, e.g.
        // "|COsecret|CP1" becomes "|CO***|CP1". A CO or AD field at the very start, without a bar,
        // is left as it is.
        return message.replaceAll("\\|(CO|AD)[^|]*", "|$1***");
    }

    /**
     * Used only for AO, the first variable field, which follows the fixed part directly.
     */
    private String pairFirst(String key, String value) {
        return key + value;
    }

    /**
     * The key is written even when the value is empty, so an empty field appears as "|AB".
     */
    private String pair(String key, String value) {
        return "|" + key + value;
    }

    /**
     * Left-pads with zeros to four characters, e.g. 7 becomes "0007". Numbers that already have
     * four or more digits are returned unchanged, e.g. 12345 stays "12345".
     */
    private String parse4char(int nbr) {
        String result = Integer.toString(nbr);
        while (result.length() < 4) {
            result = "0" + result;
        }
        return result;
    }
}
