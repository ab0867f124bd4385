/*
 * Runs a background loop that keeps local tables and a remote synch servlet in step, once a
 * minute, until the thread is told to stop or an HTTP call fails with an IO error. Each round
 * first pushes local change-log rows, oldest first, one POST per row, and deletes each row the
 * server acknowledges. It then POSTs a request for remote changes and reads the reply line by
 * line, applying each insert, update or delete to the matching local table. A fully read reply
 * stores the current time in a parameter row, and leaving the loop writes 0 there.
 */
package lib.common;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectBuffer;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.DoChangeLog;
import de.lorvatra.dataobj.IdentifyTemplate;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.InterruptibleBatchThread;
import de.lorvatra.util.Callback;
import de.lorvatra.util.KeyValuePairAlpha;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Vector;

import lib.data.DoParam;

public class HTTPSynchThread extends InterruptibleBatchThread {

    private String charsetName = "UTF-8";

    /**
     * Created on the first received remote change only and kept for the thread's lifetime, so each
     * table's data object is reused across rounds.
     */
    private DataObjectBuffer dataObjectBuffer;

    /**
     * Single parameter object reused for every write of the last-contact timestamp.
     */
    private DoParam doParam = new DoParam();

    public HTTPSynchThread(DesktopExtendedSessionResources sessionResources) {
        super(sessionResources);
        doParam.setNoLogging();
    }

    /**
     * A push failure only stops the remaining pushes; the pull phase and the one-minute wait of
     * that round still run before the outer loop ends.
     */
    public void runCore(DataObjectConstructionDetails docd) throws Exception {
        final DoChangeLog doChangeLog = new DoChangeLog(docd);
        HTMLSource htmlSource = new HTMLSource();
        boolean httpAccessAvailable = true;
        while (isToRun() && httpAccessAvailable) {
            // posting local changes to OPAC
            doChangeLog.select("*", (String) null, "ChangeAt");
            while (isToRun() && httpAccessAvailable && doChangeLog.nextRow()) {
                // The URL is rebuilt for every row: a base value "x" becomes
                // "x/servlet/main?special=synch", and "x/" gets no second slash.
                String url = Parameter.getInstance().getValue(Parameter.OPAC_SYNCH);
                if (!url.endsWith("/")) {
                    url += "/";
                }
                url += "servlet/main?special=synch";
                String synchId = Parameter.getInstance().getValue(Parameter.OPAC_SYNCH_ID);
                String tableName = doChangeLog.getText("TableName");
                // A row without a table name can't be addressed remotely, so it is logged and
                // deleted instead of being retried every round.
                if ("".equals(tableName)) {
                    Logger.getInstance().error(
                            getClass(),
                            new Exception("missing table name"));
                    doChangeLog.delete();
                } else {
                    final HttpURLConnection urlConn = (HttpURLConnection) htmlSource.getURLConnection(url);
                    // Each request gets a fresh boundary before beginPost writes the request head.
                    htmlSource.createNewBoundary();
                    htmlSource.beginPost(urlConn, "Synch Service");
                    urlConn.connect();
                    Vector<KeyValuePairAlpha> params = new Vector<KeyValuePairAlpha>();
                    // An empty synch ID means the parameter is left out of the request.
                    if (synchId.length() > 0) {
                        params.add(new KeyValuePairAlpha("synchId", synchId));
                    }
                    params.add(new KeyValuePairAlpha("table", tableName));
                    params.add(new KeyValuePairAlpha("id", doChangeLog.getText("IDString")));
                    params.add(new KeyValuePairAlpha("action", doChangeLog.getText("ActionID")));
                    params.add(new KeyValuePairAlpha("values", doChangeLog.getText("ColValues")));
                    params.add(new KeyValuePairAlpha("pv", "6.4.004"));
                    // The whole body, params followed by endOfPost, must be written before
                    // getInputStream reads the reply.
                    final DataOutputStream outputStream = new DataOutputStream(urlConn.getOutputStream());
                    htmlSource.postParams(outputStream, params);
                    htmlSource.endOfPost(outputStream);
                    Logger.getInstance().debug(getClass(), "try to synch: " + url);
                    try {
                        BufferedReader bure = new BufferedReader(new InputStreamReader(urlConn.getInputStream(),
                                "UTF-8"));
                        String result;
                        try {
                            result = bure.readLine();
                        } finally {
                            bure.close();
                        }
                        // The server reports that it got the change but could not apply it; the
                        // row is deleted anyway, so it isn't sent again.
                        if (result != null && result.startsWith("contact successful but failure")) {
                            Logger.getInstance().error(getClass(),
                                    result + " at " + doChangeLog.getText("ColValues"));
                            doChangeLog.delete();
                        } else

                        if ("OK".equals(result)) {
                            doChangeLog.delete();
                            Logger.getInstance().debug(getClass(), "change log deleted due to returned 'OK'");
                        } else {
                            Logger.getInstance().error(getClass(), result);
                        }
                    } catch (MalformedURLException e) {
                        Logger.getInstance().info(getClass(), "While trying to connect to " + url);
                        Logger.getInstance().error(getClass(), e);
                        // Ends the push loop now and the outer loop after this round.
                        httpAccessAvailable = false;
                    } catch (IOException e) {
                        Logger.getInstance().info(getClass(), "While trying to connect to " + url);
                        Logger.getInstance().error(getClass(), e);
                        httpAccessAvailable = false;
                    }
                }
            }
            // Frees the change-log query before the pull phase starts.
            doChangeLog.closeQuery();
            // getting back remote changes from OPAC
            String url = Parameter.getInstance().getValue(Parameter.OPAC_SYNCH);
            if (!url.endsWith("/")) {
                url += "/";
            }
            url += "servlet/main?special=getremotechanges";
            String synchId = Parameter.getInstance().getValue(Parameter.OPAC_SYNCH_ID);
            final HttpURLConnection urlConn = (HttpURLConnection) htmlSource.getURLConnection(url);
            htmlSource.createNewBoundary();
            htmlSource.beginPost(urlConn, "Synch Service");
            urlConn.connect();
            Vector<KeyValuePairAlpha> params = new Vector<KeyValuePairAlpha>();
            // As in the push phase, the synch ID is sent only when configured.
            if (synchId.length() > 0) {
                params.add(new KeyValuePairAlpha("synchId", synchId));
            }
            final DataOutputStream outputStream = new DataOutputStream(urlConn.getOutputStream());
            htmlSource.postParams(outputStream, params);
            htmlSource.endOfPost(outputStream);
            Logger.getInstance().debug(getClass(), "try to synch: " + url);
            BufferedReader reader = null;
            try {
                // The reply is read through getURLReader for the same URL, not from urlConn.
                reader = htmlSource.getURLReader(url);
                String line = null;
                // Reading stops at end of stream or at the first empty line; each line is one
                // change written as key=value pairs joined by "&".
                while ((line = reader.readLine()) != null && line.length() > 0) {
                    if (line.startsWith("contact successful but failure")) {
                        Logger.getInstance().error(getClass(),
                                line + " at " + doChangeLog.getText("ColValues"));
                    } else {
                        Logger.getInstance().debug(getClass(),
                                "receiving remote changes from OPAC: " + line);
                        if (dataObjectBuffer == null) {
                            dataObjectBuffer = new DataObjectBuffer(TableCreator.getAllDataObjects(), Global
                                    .getInstance().getMainConnection(), 600, "Synch DO kill thread", new Callback() {
                                public void callback() {
                                }
                            });
                        }
                        // Missing keys come back as null; a null action falls through to the
                        // "Unknown action" warning.
                        String table = getValueOfKey(line, "table");
                        String id = getValueOfKey(line, "id");
                        String action = getValueOfKey(line, "action");
                        String values = getValueOfKey(line, "values");
                        DataObject dataObject = dataObjectBuffer.getDataObject(table);
                        dataObject.setNoLogging();
                        // Insert: a new row is filled from the values string by moveCorr and
                        // saved.
                        if ("insert".equals(action)) {
                            dataObject.newRow();
                            DataUtil.moveCorr(values, dataObject);
                            dataObject.save();
                        } else if ("update".equals(action)) {
                            // Update: the ID string is parsed with the table's identify template;
                            // if no row matches, a warning is logged and the change is skipped.
                            IdentifyTemplate idTempl = dataObject.getIdentifyTemplate();
                            if (dataObject.load(idTempl.parseString(id))) {
                                DataUtil.moveCorr(values, dataObject);
                                dataObject.save();
                            } else {
                                Logger.getInstance().warn(
                                        getClass(),
                                        "Whyle synch try: could not load ID " + id + " in table "
                                                + dataObject.getTableName());
                            }
                        } else if ("delete".equals(action)) {
                            final IdentifyTemplate idTempl = dataObject.getIdentifyTemplate();
                            // Delete is issued directly, without first loading the row.
                            dataObject.delete(idTempl.parseString(id));
                        } else {
                            Logger.getInstance().warn(getClass(), "Unknown action " + action);
                        }
                    }
                }
                // Reached only when the whole reply was read without an IO error, so the stored
                // time marks the last complete contact.
                synchContactProceeded();
            } catch (MalformedURLException e) {
                Logger.getInstance().info(getClass(), "While trying to connect to " + url);
                Logger.getInstance().error(getClass(), e);
                httpAccessAvailable = false;
            } catch (IOException e) {
                Logger.getInstance().info(getClass(), "While trying to connect to " + url);
                Logger.getInstance().error(getClass(), e);
                httpAccessAvailable = false;
            } finally {
                // The reader is null when getURLReader itself threw, so close is guarded.
                if (reader != null) {
                    reader.close();
                }
            }
            // wait a minute before the next round
            idle(60000);
        }
        // loop left, so reset the last contact time
        setLastSynchContact(0);
    }

    private void synchContactProceeded() {
        setLastSynchContact(System.currentTimeMillis());
    }

    /**
     * Upsert: loads the parameter row by its key, creates it with ParmId set if absent, then
     * stores the value as a decimal string in PaWert.
     */
    private void setLastSynchContact(long lastSynchContact) {
        if (!doParam.load(Parameter.LAST_SUCCESSFUL_HTTP_SYNCH_CONTACT.getKey())) {
            doParam.newRow();
            doParam.setText("ParmId", Parameter.LAST_SUCCESSFUL_HTTP_SYNCH_CONTACT.getKey());
        }
        doParam.setText("PaWert", String.valueOf(lastSynchContact));
        doParam.save();
    }

    /**
     * Returns the text after "key=" up to the next "&", or to the end of the line. For
     * "table=A&id=7&action=update&values=x" and key "id", pos is 8 and posEnd is 12, giving "7",
     * and "values" gives "x". A key that isn't found gives null.
     */
    private String getValueOfKey(String string, String key) {
        String searchValue = key + "=";
        int pos = string.indexOf(searchValue);
        if (pos != -1) {
            int posEnd = string.indexOf("&", pos + 1);
            if (posEnd != -1) {
                return string.substring(pos + searchValue.length(), posEnd);
            } else {
                return string.substring(pos + searchValue.length());
            }
        } else {
            return null;
        }
    }

}
