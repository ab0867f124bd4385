/*
 * Sets up the servlet on its first request and answers three special requests on top of the
 * inherited handling. The setup sets the locale and logging, opens the database connection,
 * creates tables when needed, and turns on term swapping and change logging. "synch" applies
 * inserts, updates, deletes and restricted delete statements sent by another installation to the
 * tables known to a shared data object buffer. "getremotechanges" streams the logged changes of
 * the Vormerkung and Ausleihe tables and removes them, and "getlastdebugs" returns recent debug
 * lines. All three requests pass the synch id check, and a database reconnection drops the buffer
 * and change log so they are rebuilt on the new connection.
 */
package lib.ouic;

import de.lorvatra.appletserver.GeneralizedRequest;
import de.lorvatra.appletserver.LoggedInUser;
import de.lorvatra.appletserver.MainStd;
import de.lorvatra.appletserver.SessionStd;
import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectBuffer;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.DoChangeLog;
import de.lorvatra.dataobj.IdManager;
import de.lorvatra.dataobj.IdentifyTemplate;
import de.lorvatra.dataobj.TermSwapperViaDB;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.util.Callback;
import de.lorvatra.util.Miscellaneous;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletResponse;

import lib.common.ApplLicence;
import lib.common.Global;
import lib.common.Parameter;
import lib.common.R;
import lib.common.TableCreator;
import lib.data.A;
import lib.data.DoTermReplaCached;

@MultipartConfig
public class MainServlet extends MainStd {
  
  private DataObjectBuffer dataObjectBuffer;
  private DoChangeLog doChangeLog;
  
  /**
   * Time this servlet last reset its synch state; checkDbConnection compares it with the global
   * recovery time to notice a reconnection done by another task.
   */
  private long personalLastDbConnectionRecovery;
  
  protected String getApplicationLoginTitle() {
    return R.getString("Perpustakaan_-_Bibliotheksverwaltung") + " - Login";
  }

  protected void initWithFirstRequestInfos(String realPath, String url) {
    ApplLicence.setLicenceType(7);
    
    // Language 1 selects US and language 0 selects Germany; any other value leaves the JVM
    // default, which GlobalStd.locale then copies.
    if (Global.getLanguage() == 1) {
      Locale.setDefault(Locale.US);
    } else if (Global.getLanguage() == 0) {
      Locale.setDefault(Locale.GERMANY);
    }
    GlobalStd.locale = Locale.getDefault();
    
    // Log paths are set only while the logger is not yet opened.
    if (!Logger.getInstance().isOpened()) {
      Logger.setDebugFilePath(realPath + "debug.txt");
      Logger.setLoggingFilePath(realPath + "global.log", "Launching Version 6.4.004 with Java " + System.getProperty("java.version") + " by user " + System.getProperty("user.name") + " on " + System.getProperty("os.name"));
    }
    
    // The whole database setup is skipped once a connection specification is stored globally.
    if (Global.getInstance().connectionSpecification == null) {
      ConnectionSpecification connectionSpecification = getConnectionSpec(realPath, "pfb");
      if (connectionSpecification != null) {
        Global.getInstance().connectionSpecification = connectionSpecification;
        IdManager.setIdTableNames("IdentCnt", "Entity", "IdentNr");
        Global.getInstance().createOrCheckConnections();
      }
      if (Global.getInstance().mainConnectionHolder != null && Global.getInstance().isDbConnected()) {
        TableCreator tableCreator = new TableCreator();
        if (Global.getInstance().isDbConnected()) {
          // Tables are created only when determineTodo returns 0; any other result leaves the
          // schema untouched.
          int dbTodo = tableCreator.determineTodo();
          if (dbTodo == 0) {
            tableCreator.createTables();
          }
        }
      }
      if (Global.getInstance().mainConnectionHolder != null && Global.getInstance().isDbConnected()) {
        Miscellaneous.setTermSwapping(new TermSwapperViaDB(new DoTermReplaCached()));
        Logger.getInstance().debug(getClass(), "OPAC_SYNCH = " + Parameter.getInstance().getValue(Parameter.OPAC_SYNCH));
        // Change logging is enabled only when OPAC_SYNCH is non-empty and the account service is
        // on; rebuildDueToNewDBConnection repeats the same condition.
        if (Parameter.getInstance().getValue(Parameter.OPAC_SYNCH).length() > 0 && Parameter.getInstance().isOpacAccountService()) {
          DataObject.setChangeLogger(new DoChangeLog(Global.getInstance()));
        }
      }
    }
  }
  
  protected Locale getForcedLocale() {
    if (Global.getLanguage() == 1) {
      return Locale.US;
    } else if (Global.getLanguage() == 0) {
      return Locale.GERMANY;
    } else {
      // not forced -> computed locale will be used:
      return null;
    }
  }
  
  protected GlobalStd getGlobal() {
    return Global.getInstance();
  }
  
  /**
   * With no login data object, login is not mandatory and no user is looked up here.
   */
  protected DataObject getNewLoginDataObject() {
    return null;
  }

  protected boolean isLoginMandatory(DataObject doLogin) {
    return false;
  }

  protected LoggedInUser getLoggedInUser(DataObject doLogin, String username, String password) {
    return null;
  }

  protected SessionStd getNewSession() {
    return new Session();
  }
  
  /** True when the setting OpacSynId is empty or the request's synchId names it. */
  private boolean isSynchIdAccepted(GeneralizedRequest request) {
    String mustHaveSynchId = Parameter.getInstance().getValue(Parameter.OPAC_SYNCH_ID);
    // A missing synchId parameter is null, so equals treats it as a mismatch unless no id is
    // configured.
    return mustHaveSynchId.length() == 0 || mustHaveSynchId.equals(request.getParameter("synchId"));
  }

  protected void handlePostOrGetWhatever(GeneralizedRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    String special = request.getParameter("special");
    if ("synch".equals(special)) {
      // expected parameters: action=[insert|update|delete|freeSQL], table, id, values [, synchId]
      Logger.getInstance().debug(getClass(), "receiving synch request");
      // Reconnecting first ensures the buffer and change log are reset before this request uses
      // them.
      checkDbConnection();
      if (!isSynchIdAccepted(request)) {
        response.getWriter().print("wrong synchronization ID: " + request.getParameter("synchId"));
        return;
      }
      // The buffer is built lazily on the first synch request, with 10 * 60 = 600 as its timing
      // argument. Its callback frees the change log under the servlet lock, the same lock
      // getremotechanges holds, so the log cannot be freed while changes are read.
      if (dataObjectBuffer == null) {
        dataObjectBuffer = new DataObjectBuffer(TableCreator.getAllDataObjects(), Global.getInstance().getMainConnection(), 10 * 60, "Synch DO kill thread", new Callback() {
          @Override
          public void callback() {
            synchronized (MainServlet.this) {
              if (doChangeLog != null) {
                doChangeLog.free();
                doChangeLog = null;
              }
            }
          }
        });
      }
      String action = request.getParameter("action");
      // Successful actions answer "OK"; failures that return early print their own message
      // instead.
      String actionResponse = "OK";
      if ("insert".equals(action)) {
        String table = request.getParameter("table");
        Logger.getInstance().debug(getClass(), "inserting in " + table);
        DataObject dataObject = dataObjectBuffer.getDataObject(table);
        dataObject.setNoLogging();
        dataObject.newRow();
        moveCorr(request, dataObject);
        dataObject.save();
      } else if ("update".equals(action)) {
        String table = request.getParameter("table");
        IdentifyTemplate idTempl = dataObjectBuffer.getIdentifyTemplate(table);
        // A table without an identify template in the buffer is skipped, yet the caller still
        // receives "OK".
        if (idTempl == null) {
          Logger.getInstance().debug(getClass(), "data object for table " + table + " exist at client, but not at server, yet");
        } else {
          Logger.getInstance().debug(getClass(), "updating " + table);
          DataObject dataObject = dataObjectBuffer.getDataObject(table);
          dataObject.setNoLogging();
          Logger.getInstance().debug(getClass(), "Loading via " + dataObject + " and " + idTempl);
          String id = request.getParameter("id");
          // The id string is parsed with the table's template. When no row matches, only the
          // Parameter table gets a new row keyed by that id; other tables just log the miss and
          // still answer "OK".
          if (dataObject.load(idTempl.parseString(id))) {
            moveCorr(request, dataObject);
            dataObject.save();
          } else {
            if ("Parameter".equals(table)) {
              Logger.getInstance().info(getClass(), "Special insert for parameter ID " + id);
              dataObject.newRow();
              dataObject.setText(A.PARM_ID, id);
              moveCorr(request, dataObject);
              dataObject.save();
            } else {
              Logger.getInstance().info(getClass(), "While synch try: could not load ID " + id + " in table " + dataObject.getTableName());
            }
          }
        }
      } else if ("delete".equals(action)) {
        String table = request.getParameter("table");
        IdentifyTemplate idTempl = dataObjectBuffer.getIdentifyTemplate(table);
        if (idTempl == null) {
          Logger.getInstance().debug(getClass(), "data object for table " + table + " exist at client, but not at server, yet");
        } else {
          Logger.getInstance().debug(getClass(), "deleting entry of " + table);
          if (table == null || table.length() <= 0) {
            Logger.getInstance().info(getClass(), "While synch try: delete contact successful but table parameter not set");
            response.getWriter().print("contact successful but failure: table parameter not set while delete request");
            return;
          }
          DataObject dataObject = dataObjectBuffer.getDataObject(table);
          dataObject.setNoLogging();
          dataObject.delete(idTempl.parseString(request.getParameter("id")));
        }
      } else if ("freeSQL".equals(action)) {
        // the desktop sends the deletes of DataObject.deleteFreeConditioned: "delete from <table>[ where <condition>]"
        String table = request.getParameter("table");
        String sql = request.getParameter("values");
        String delete = "delete from " + table;
        // The statement must equal "delete from <table>" or start with "delete from <table> where
        // ", and the table must be in the buffer. For example, with table Ausleihe, "delete from
        // Ausleihe where X=1" is run, while "update Ausleihe set ..." is rejected.
        if (dataObjectBuffer.getIdentifyTemplate(table) == null || sql == null || !(sql.equals(delete) || sql.startsWith(delete + " where "))) {
          response.getWriter().print("contact successful but failure: only a delete of a synchronised table is taken");
          return;
        }
        try {
          Statement st = Global.getInstance().getMainConnection().createStatement();
          // The statement is closed even when executeUpdate throws, and the SQL error message is
          // sent back to the caller.
          try {
            st.executeUpdate(sql);
          } finally {
            st.close();
          }
        } catch (SQLException e) {
          Logger.getInstance().error(getClass(), e);
          response.getWriter().print("contact successful but failure: " + e.getMessage());
          return;
        }
      } else {
        actionResponse = "unknown action " + action;
      }
      response.getWriter().print(actionResponse);
    } else if ("getremotechanges".equals(special)) {
      // as output, one line per change: &table=..&id=..&action=..&values=..
      synchronized (this) {
        checkDbConnection();
        if (!isSynchIdAccepted(request)) {
          return;
        }
        Logger.getInstance().debug(getClass(), "command getremotechanges received");
        if (doChangeLog == null) {
          doChangeLog = new DoChangeLog(Global.getInstance());
        }
        // Entries of other tables are deleted first, and then only the Vormerkung and Ausleihe
        // rows are selected.
        doChangeLog.deleteAllExeptAusleiheAndVormerkung();
        WhereCondition wc = new WhereCondition(doChangeLog);
        wc.append("TableName", "Vormerkung");
        wc.appendOr("TableName", "Ausleihe");
        doChangeLog.select("*", wc);
        // Each change is printed as one line, such as "&table=Ausleihe&id=..&action=..&values=..",
        // and then deleted, so it is delivered only once.
        while (doChangeLog.nextRow()) {
          String change = "&table=" + doChangeLog.getText("TableName");
          change+= "&id=" + doChangeLog.getText("IDString");
          change+= "&action=" + doChangeLog.getText("ActionID");
          change+= "&values=" + doChangeLog.getText("ColValues");
          response.getWriter().println(change);
          doChangeLog.delete();
          Logger.getInstance().debug(getClass(), "change: " + change);
        }
        doChangeLog.closeQuery();
      }
    } else if ("getlastdebugs".equals(special)) {
      // Unlike synch, a rejected id here produces an empty response.
      if (!isSynchIdAccepted(request)) {
        return;
      }
      for (String debug : Logger.getInstance().getLastDebugs()) {
        response.getWriter().println(debug);
      }
    } else {
      super.handlePostOrGetWhatever(request, response);
    }
  }
  
  /**
   * A true result from createOrCheckConnections stamps the global recovery time and triggers a
   * full rebuild. Otherwise, a global stamp newer than this servlet's own means another task
   * reconnected, so only the local synch state is reset.
   */
  private void checkDbConnection() {
    if (getGlobal().createOrCheckConnections()) {
      getGlobal().setLastDbConnectionRecoveryNow();
      rebuildDueToNewDBConnection();
    } else if (getGlobal().getLastDbConnectionRecovery() > personalLastDbConnectionRecovery) {
      Logger.getInstance().debug(getClass(), "Completing reset according to database connection recovery done by another task");
      additionalResets();
    }
  }
  
  protected void rebuildDueToNewDBConnection() {
  	Logger.getInstance().debug(getClass(), "rebuilding due to new DB connection / reset stuff used by JSP and synchronisation");
    super.rebuildDueToNewDBConnection();
    // Term swapping and the change logger are recreated so they work on the new connection.
    Miscellaneous.setTermSwapping(new TermSwapperViaDB(new DoTermReplaCached()));
    if (Parameter.getInstance().getValue(Parameter.OPAC_SYNCH).length() > 0 && Parameter.getInstance().isOpacAccountService()) {
      DataObject.setChangeLogger(new DoChangeLog(Global.getInstance()));
    }
    additionalResets();
  }
  
  private void additionalResets() {
  	Logger.getInstance().debug(getClass(), "additional resets due to new DB connection / stuff used by synchronisation");
    // Stamping now makes later checks skip this reset until the next global recovery.
    personalLastDbConnectionRecovery = System.currentTimeMillis();
    // Dropping the buffer makes the next synch request build a new one on the current main
    // connection.
    if (dataObjectBuffer != null) {
      dataObjectBuffer = null;
    }
    synchronized (this) {
      if (doChangeLog != null) {
        doChangeLog.free();
        doChangeLog = null;
      }
    }
  }
  
  private void moveCorr(GeneralizedRequest request, DataObject dataObject) {
    // Copies the "values" request parameter into the columns of the data object's current row.
    DataUtil.moveCorr(request.getParameter("values"), dataObject);
  }

}
