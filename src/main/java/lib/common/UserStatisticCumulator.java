/*
 * Aggregates per-day reader statistics from loan records joined with reader data, counting by age
 * and sex, by zip code and by reader group. perform first claims a database lock, then reads loan
 * rows sorted by date. Each time the day changes it prints the finished day with showResult and
 * calls buildNewBuffer, which rebuilds the three hash tables and seeds them with reader stock, new
 * registrations and deletions for that date. Loan rows then add loans and visits to the same
 * tables through the getValues overloads, which create entries on first use. The three buffers are
 * shared state that holds one day at a time.
 */
package lib.common;

import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.MustDate;
import de.lorvatra.wuic.DesktopProcessRunner;

import java.io.File;
import java.sql.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import lib.data.A;
import lib.data.DoLeser;
import lib.data.DoLeserAbg;
import lib.data.DoStatAlter;
import lib.data.DoStatLesGru;
import lib.data.DoStatPLZ;
import lib.data.UserCumulationDo;
import lib.data.UserCumulationDo.BasicUserStatisticValues;
import lib.wui.GlobalInWui;

public class UserStatisticCumulator extends StatisticCumulator {
  /**
   * Filter for the loan query; when its text is empty the query runs with no where clause.
   */
  WhereCondition wc;
  
  /**
   * Per-day counters keyed by age and sex; each buildNewBuffer call swaps in a fresh table.
   */
  private Hashtable<DoStatAlter.Key, UserCumulationDo.BasicUserStatisticValues> userAgeBuffer;
  private Hashtable<DoStatPLZ.Key, UserCumulationDo.BasicUserStatisticValues> userZipCodeBuffer;
  private Hashtable<DoStatLesGru.Key, UserCumulationDo.BasicUserStatisticValues> userLesGruBuffer;
  
  /**
   * Sets the log files, opens a Derby client connection on port 1527 to the host from ParamLoc,
   * and runs the cumulation through DesktopProcessRunner with an empty filter, so every loan row
   * is read.
   */
  public static void main(String[] args) {
    Logger.setDebugFilePath("debug.txt");
    Logger.setLoggingFilePath(Global.getPerpustakaanUserDataDir() + File.separatorChar + "application.log", true, "Launching cumulation");
    Global.getInstance().connectionSpecification = new ConnectionSpecification("jdbc:derby://" + ParamLoc.getJDbHost() + ":1527/perpustakaan", "org.apache.derby.jdbc.ClientDriver", "default", "default");
    Global.getInstance().createOrCheckConnections();
    
    new DesktopProcessRunner(new UserStatisticCumulator(GlobalInWui.getInstance(), new WhereCondition()));
  }
  
  public UserStatisticCumulator(ExtendedDataObjectConstructionDetails edocd, WhereCondition wc) {
    super(edocd);
    this.wc = wc;
  }
  
  public String getName() {
    return R.getString("Statistik-Kumulation");
  }
  
  public void perform(DataObjectConstructionDetails docd, AliveConfirmer aliveConfirmer, StatusInfoPresenter statusInfoPresenter) {
    // claim the lock, wait, and check whether a concurrent run has overwritten it
    String myLock = System.currentTimeMillis() + "-" + hashCode();
    Parameter.getInstance().set(Parameter.STATISTIC_CUMULATION_LOCK, myLock);
    try {
      // The pause gives a run started shortly after time to overwrite the lock; if the stored
      // value then differs, a later writer has taken it and this run returns, so of two runs
      // started close together only the later one continues.
      Thread.sleep(10000);
    } catch (InterruptedException e) {
      Logger.getInstance().error(getClass(), e);
      return;
    }
    String dbLock = Parameter.getInstance().getValue(Parameter.STATISTIC_CUMULATION_LOCK);
    if (!dbLock.equals(myLock)) {
      Logger.getInstance().info(getClass(), "canceling statistic cumulation due to concurrent process with lock" + dbLock);
      return;
    }
    // now we are shure. There are no concurrent processes
    
    DoLeser doStatLeserJoinLeser = new DoLeser(docd);
    doStatLeserJoinLeser.ensureMetaDataIsAvailableForAllColumns();
    DoStatAlter.Key lastKey = null;
    int lastLeserNi = 0;
    
    Logger.getInstance().info(getClass(), "Sorting statistic data");
    // Sorting by AuslDatum then LeserNi keeps each day's rows together so the day change is seen
    // once, and puts a reader's rows next to each other for the visit count.
    doStatLeserJoinLeser.openQuery("select * from StatMedien left join Leser on StatMedien.LeserNi = Leser.LeserNi"
        + (wc.toString().length() > 0 ? " where " + wc.toString() : "") + " order by AuslDatum, Leser.LeserNi");
    
    // Stops early when aliveConfirmer says the process should no longer run; the day reached so
    // far is still printed after the loop.
    while (aliveConfirmer.isToRun() && doStatLeserJoinLeser.nextRow()) {
      int leserNi = doStatLeserJoinLeser.getInt(A.LESER_NI);
      Date date = doStatLeserJoinLeser.getDate("AuslDatum");
      DoStatAlter.Key uak = new DoStatAlter.Key(date);

      // The null check on lastKey keeps showResult from printing before any buffer exists.
      if (!uak.isEqualDay(lastKey)) {
        if (lastKey != null)
          showResult();
        Logger.getInstance().debug(getClass(), "new day: " + uak.getDateString());

        buildNewBuffer(date);
      // we count visits per day per leser
        lastLeserNi = 0;
      }
      
      uak.age = doStatLeserJoinLeser.getAgeAt(date);
      uak.sex = doStatLeserJoinLeser.getText(A.GESCHLECHT);

      // Every row adds one loan, but visits rise only when the reader differs from the previous
      // row: a reader borrowing three items on one day gives loans 3 and visits 1 in each of the
      // three buffers.
      BasicUserStatisticValues uav = getValues(uak);
      if (leserNi != lastLeserNi)
        uav.visits ++;
      uav.loans++;
      
      DoStatPLZ.Key uzk = new DoStatPLZ.Key(date);
      uzk.zipCode = doStatLeserJoinLeser.getText(A.PLZ);
      
      BasicUserStatisticValues uzv = getValues(uzk);
      if (leserNi != lastLeserNi)
        uzv.visits ++;
      uzv.loans++;
      
      DoStatLesGru.Key ugk = new DoStatLesGru.Key(date);
      ugk.leserGruNi = doStatLeserJoinLeser.getInt(A.LESERGRUNI);
      
      BasicUserStatisticValues ugv = getValues(ugk);
      if (leserNi != lastLeserNi)
        ugv.visits ++;
      ugv.loans++;

      lastLeserNi = leserNi;
      lastKey = uak;
    }
    doStatLeserJoinLeser.closeQuery();

    if (lastKey != null)
      showResult();
    
    // delete lock to signal that we are ready
    Parameter.getInstance().set(Parameter.STATISTIC_CUMULATION_LOCK, "");
  }
  
  /**
   * Seeds the fresh buffers for the date: each reader registered on or before it adds one to
   * amount, and one to inflow if registered that same day; DoLeserAbg rows matched on LoeschDat
   * for the date add to outflow. Age is taken at the date.
   */
  private void buildNewBuffer(Date date) {
    userAgeBuffer = new Hashtable<DoStatAlter.Key, UserCumulationDo.BasicUserStatisticValues>();
    userZipCodeBuffer = new Hashtable<DoStatPLZ.Key, UserCumulationDo.BasicUserStatisticValues>();
    userLesGruBuffer = new Hashtable<DoStatLesGru.Key, UserCumulationDo.BasicUserStatisticValues>();

    DoLeser doLeser = new DoLeser();
    WhereCondition wc = new WhereCondition(doLeser);
    wc.append("ErfassDat", "<=", date);
    doLeser.select("*", wc);
    while (doLeser.nextRow()) {
      DoStatAlter.Key uak = new DoStatAlter.Key(date);
      uak.age = doLeser.getAgeAt(date);
      uak.sex = doLeser.getText(A.GESCHLECHT);

      BasicUserStatisticValues uav = getValues(uak);
      uav.amount ++;
      // Compared by calendar day only, so a registration at any time of that date counts as
      // inflow.
      if (MustDate.isEqualDayRegardlessTime(doLeser.getDate("ErfassDat"), date)) {
        uav.inflow++;
      }
      
      DoStatPLZ.Key uzk = new DoStatPLZ.Key(date);
      uzk.zipCode = doLeser.getText(A.PLZ);
      
      BasicUserStatisticValues uzv = getValues(uzk);
      uzv.amount ++;
      if (MustDate.isEqualDayRegardlessTime(doLeser.getDate("ErfassDat"), date)) {
        uzv.inflow++;
      }
      
      DoStatLesGru.Key ugk = new DoStatLesGru.Key(date);
      ugk.leserGruNi = doLeser.getInt(A.LESERGRUNI);
      
      BasicUserStatisticValues ugv = getValues(ugk);
      ugv.amount ++;
      if (MustDate.isEqualDayRegardlessTime(doLeser.getDate("ErfassDat"), date)) {
        ugv.inflow++;
      }
    }
    doLeser.closeQuery();

    DoLeserAbg doLeserAbg = new DoLeserAbg();
    wc = new WhereCondition(doLeserAbg);
    wc.append("LoeschDat", date, doLeserAbg);
    doLeserAbg.select("*", wc);
    while (doLeserAbg.nextRow()) {
      DoStatAlter.Key uak = new DoStatAlter.Key(date);
      uak.age = doLeserAbg.getAgeAt(date);
      uak.sex = doLeserAbg.getText(A.GESCHLECHT);

      BasicUserStatisticValues uav = getValues(uak);
      uav.outflow++;
      
      DoStatPLZ.Key uzk = new DoStatPLZ.Key(date);
      uzk.zipCode = doLeserAbg.getText(A.PLZ);
      
      BasicUserStatisticValues uzv = getValues(uzk);
      uzv.outflow++;
      
      DoStatLesGru.Key ugk = new DoStatLesGru.Key(date);
      ugk.leserGruNi = doLeserAbg.getInt(A.LESERGRUNI);
      
      BasicUserStatisticValues ugv = getValues(ugk);
      ugv.outflow++;
    }
    doLeserAbg.closeQuery();
  }
  
  /**
   * Returns the entry for the key, storing a zeroed one on first use; the overload is chosen by
   * the key's static type, and only keys that compare equal share an entry.
   */
  private BasicUserStatisticValues getValues(DoStatAlter.Key key) {
    BasicUserStatisticValues values = userAgeBuffer.get(key);
    if (values == null) {
      values = new BasicUserStatisticValues();
      userAgeBuffer.put(key, values);
    }
    return values;
  }
  
  private BasicUserStatisticValues getValues(DoStatPLZ.Key key) {
    BasicUserStatisticValues values = userZipCodeBuffer.get(key);
    if (values == null) {
      values = new BasicUserStatisticValues();
      userZipCodeBuffer.put(key, values);
    }
    return values;
  }

  private BasicUserStatisticValues getValues(DoStatLesGru.Key key) {
    BasicUserStatisticValues values = userLesGruBuffer.get(key);
    if (values == null) {
      values = new BasicUserStatisticValues();
      userLesGruBuffer.put(key, values);
    }
    return values;
  }
  
  /**
   * Writes one row per buffer entry into each of the three statistic tables through edocd.
   */
  @SuppressWarnings("unused")
  private void saveResult() {
    DoStatAlter doStatAlter = new DoStatAlter(edocd);
    Set<DoStatAlter.Key> keys = userAgeBuffer.keySet();
    Iterator<DoStatAlter.Key> iterator = keys.iterator(); 
    while (iterator.hasNext()) {
      DoStatAlter.Key key = iterator.next();
      BasicUserStatisticValues values = userAgeBuffer.get(key); 
      doStatAlter.newRow();
      doStatAlter.set(key, values);
      doStatAlter.save();
    }
    
    DoStatPLZ doStatPLZ = new DoStatPLZ(edocd);
    Set<DoStatPLZ.Key> keys2 = userZipCodeBuffer.keySet();
    Iterator<DoStatPLZ.Key> iterator2 = keys2.iterator(); 
    while (iterator2.hasNext()) {
      DoStatPLZ.Key key2 = iterator2.next();
      BasicUserStatisticValues values = userZipCodeBuffer.get(key2); 
      doStatPLZ.newRow();
      doStatPLZ.set(key2, values);
      doStatPLZ.save();
    }
    
    DoStatLesGru doStatLesGru = new DoStatLesGru(edocd);
    Set<DoStatLesGru.Key> keys3 = userLesGruBuffer.keySet();
    Iterator<DoStatLesGru.Key> iterator3 = keys3.iterator(); 
    while (iterator3.hasNext()) {
      DoStatLesGru.Key key3 = iterator3.next();
      BasicUserStatisticValues values = userLesGruBuffer.get(key3); 
      doStatLesGru.newRow();
      doStatLesGru.set(key3, values);
      doStatLesGru.save();
    }
  }
  
  /**
   * Prints one line per entry as amount / inflow / outflow / loans / visits for the age and zip
   * code buffers.
   */
  private void showResult() {
    Set<DoStatAlter.Key> uaks = userAgeBuffer.keySet();
    Iterator<DoStatAlter.Key> uaki = uaks.iterator(); 
    while (uaki.hasNext()) {
      DoStatAlter.Key uak = uaki.next();
      BasicUserStatisticValues uav = userAgeBuffer.get(uak); 
      
      System.out.println(uak.toString() + ": " + uav.amount + " / " + uav.inflow + " / " + uav.outflow + " / " + uav.loans + " / " + uav.visits);
    }

    Set<DoStatPLZ.Key> uzks = userZipCodeBuffer.keySet();
    Iterator<DoStatPLZ.Key> uzki = uzks.iterator(); 
    while (uzki.hasNext()) {
      DoStatPLZ.Key uzk = uzki.next();
      BasicUserStatisticValues uzv = userZipCodeBuffer.get(uzk);
      
      System.out.println(uzk.toString() + ": " + uzv.amount + " / " + uzv.inflow + " / " + uzv.outflow + " / " + uzv.loans + " / " + uzv.visits);
    }
  }
}
