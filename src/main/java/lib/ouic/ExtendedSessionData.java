/*
 * Holds the per-session state of the web application: the resource bundle for text lookups, the
 * current user, identified reader and reader data object (all three are assigned from outside by
 * Session.build), a lazily created lend transaction and a key for the last reservation.
 */
package lib.ouic;

import de.lorvatra.appletserver.SessionData;
import de.lorvatra.dataobj.ParametersForPrinting;

import java.util.ResourceBundle;

import lib.common.CurrentUser;
import lib.common.ExtendedSessionResources;
import lib.common.Global;
import lib.common.IdentifiedReader;
import lib.common.LendTransaction;
import lib.common.R;
import lib.data.DoLeser;

public class ExtendedSessionData extends SessionData implements ExtendedSessionResources {
  
  private ResourceBundle resourceBundle;
  
  public CurrentUser currentUser;
  public IdentifiedReader identifiedReader;
  public DoLeser currentReader;
  
  private LendTransaction lendTransaction;
  
  private String lastReservation;
  
  public void setLanguage(int language) {
    resourceBundle = R.getResourceBundle(language);
  }
  
  /**
   * Until setLanguage has been called, lookups fall back to the shared R resources.
   */
  public String getAppResStr(String resourceKey) {
    if (resourceBundle != null) {
      return resourceBundle.getString(resourceKey);
    } else {
      return R.getString(resourceKey);
    }
  }
  
  /**
   * The lend transaction is created on first use with this session data and is reused for every
   * later call.
   */
  public LendTransaction getLendTransaction() {
    if (lendTransaction == null) {
      lendTransaction = new LendTransaction(this);
    }
    return lendTransaction;
  }
  
  public CurrentUser getCurrentUser() {
    return currentUser;
  }
  
  public DoLeser getCurrentReader() {
    return currentReader;
  }
  
  public IdentifiedReader getIdentifiedReader() {
    return identifiedReader;
  }
  
  public ParametersForPrinting getParametersForPrintingUser() {
    return Global.getInstance().getParametersForPrintingUser();
  }
  
  public void setLastReservation(String lastReservation) {
    this.lastReservation = lastReservation;
  }
  
  /**
   * Builds the key as catalog number, slash, reader number; for example 12 and 7 give "12/7".
   */
  public void setLastReservation(int katalogNi, int leserNi) {
    setLastReservation(Integer.toString(katalogNi) + "/" + Integer.toString(leserNi));
  }

  public String getLastReservation() {
    return lastReservation;
  }
  
}
