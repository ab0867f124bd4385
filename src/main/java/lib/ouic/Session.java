/*
 * Creates an ExtendedSessionData as this session's data and fills it during build. build sets the
 * inactivity timeout from the parameters, a current user, an empty identified reader and a reader
 * data object. build writes into the field assigned in createSessionData, so it needs that call to
 * have run first.
 */
package lib.ouic;

import de.lorvatra.appletserver.SessionData;
import de.lorvatra.appletserver.SessionStd;
import de.lorvatra.middle.GlobalStd;

import lib.common.CurrentUser;
import lib.common.Global;
import lib.common.IdentifiedReader;
import lib.common.Parameter;
import lib.common.R;
import lib.data.DoLeser;

public class Session extends SessionStd {
  
  private ExtendedSessionData extendedSessionData;

  protected String getApplicationTitle() {
    return R.getString("Perpustakaan_-_Bibliotheksverwaltung");
  }

  protected SessionData createSessionData() {
    extendedSessionData = new ExtendedSessionData();
    return extendedSessionData;
  }
  
  protected void build(SessionData sessionData) {
    setSecondsForUnusedSessions(
        Parameter.getInstance().getValueAsInt(Parameter.SECONDS_OF_TOLERATED_INACTIVITY));
    // The user is named after the logged-in user, or "noLoginName" when no one is logged in.
    CurrentUser currentUser = null;
    if (sessionData.loggedInUser != null) {
      currentUser = new CurrentUser(sessionData.loggedInUser.getUserName());
    } else {
      currentUser = new CurrentUser("noLoginName");
    }
    extendedSessionData.currentUser = currentUser;
    
    extendedSessionData.identifiedReader = new IdentifiedReader();
    extendedSessionData.currentReader = new DoLeser(sessionData);
  }
  
  protected GlobalStd getGlobal() {
    return Global.getInstance();
  }
  
}
