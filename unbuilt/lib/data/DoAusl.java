/*
 * Records loans of media to readers in the Ausleihe table and works out their return dates. book
 * and prolong write the loan row, remember the date in lastTargetDate and add a statistics row in
 * the professional edition; book also raises the medium's Zustand. Return dates come either from
 * the medium type's day count, moved past closed days, or, for learning aids, from the school-year
 * end plus a number of lend years. Those years are chosen by matching the reader's branch,
 * bilingual, religion, language and course data against the catalog. Helper objects, the current
 * reader and the closed-day list are cached in fields and created lazily, so most calls run
 * createRelationshipIfNull first.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataChangeListener;
import de.lorvatra.dataobj.DataChangedEvent;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.io.Logger;
import de.lorvatra.util.MustCalendar;
import de.lorvatra.util.SimpleDate;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import lib.common.Global;
import lib.common.Parameter;

public class DoAusl extends DataObject implements DataChangeListener
{
  public static final String tableName = "Ausleihe";
  public static final AbstractAttribute[] attributes = new AbstractAttribute[] {
      A.MEDIEN_NI,
      A.LESER_NI,
      new DateAttribute("Ausleihdatum", "AuslDatum"),
      new DateAttribute("Rückgabedatum", "Rueckgabe"),
      new NumericAttribute("Anzahl Verlängerung", "AnzVerl")
  };
  public static final Index[] indices = new Index[] {
      new Index(new IndexItem[] {new IndexItem(A.MEDIEN_NI)}, 1),
      new Index(new IndexItem[] {new IndexItem(A.LESER_NI), new IndexItem(A.MEDIEN_NI)}, 0)
  };

  /**
   * Parses the padded school-year-end value followed by the year, day first. SimpleDateFormat
   * keeps state between calls, and this instance is reached only through the synchronized
   * getTargetDateForKatalogNi.
   */
  private DateFormat dateFormatDdMmYyyy = new SimpleDateFormat("ddMMyyyy");
  /**
   * Number of the reader whose data is held in doLeser and the fields below. It starts at 0, so a
   * first call for reader 0 loads nothing.
   */
  private int lastReader;
  private String currenReaderPlz = "";
  private int currentLeserGruNi;
  /**
   * One slot per reader language field FrSpra1Id to FrSpra4Id; null or empty slots are skipped
   * during matching.
   */
  private String[] currenReaderLanguages = new String[4];
  private DoLeser doLeser;
  private DoMedien doMedien;
  private DoKata doKata;
  private DoKataNutz doKataNutz;
  private DoMedArt doMedArt;
  private DoClosed doClosed;
  private DoStatMedien doStatMedien;
  private DoMahnung doMahnung;
  private DoBedarfPl doBedarPl;
  private DoBedarPos doBedarPos;
  /**
   * Prepared on first use in getTargetDateForLearningAid, then reused with new parameters on every
   * later call.
   */
  private PreparedStatement stmtKurse;
  private int aktiveBedarfPlNi;

  /**
   * Lazy caches for the target-date calculation. regularOpen is read from Parameter once; closed
   * is rebuilt by loadClosed whenever dataChangePerformed has reset it to null.
   */
  private boolean[] regularOpen;
  private Vector<SimpleDate> closed;
  private Date lastTargetDate;
  private int currentYear, currentMonth;

  public DoAusl()
  {
    this(Global.getInstance());
  }

  public DoAusl(DataObjectConstructionDetails details)
  {
    super(details);
  }

  public DoAusl(Connection connection)
  {
    super(connection);
  }

  @Override
  public String getTableName()
  {
    return tableName;
  }

  @Override
  public AbstractAttribute[] getAttributes()
  {
    return attributes;
  }

  @Override
  public Index[] getIndices()
  {
    return indices;
  }

  /**
   * Creates each missing helper on this object's connection and registers it. Only doClosed also
   * gets this object as a listener, which is how edits to closed days clear the cached list.
   * doKataNutz is not created here.
   */
  private void createRelationshipIfNull()
  {
    if (doLeser == null) { register(doLeser = new DoLeser(getConnection())); } 
    if (doMedien == null) { register(doMedien = new DoMedien(getConnection())); }
    if (doKata == null) { register(doKata = new DoKata(getConnection())); }
    if (doMedArt == null) { register(doMedArt = new DoMedArt(getConnection())); }
    if (doClosed == null) { register(doClosed = new DoClosed(getConnection())); doClosed.addDataChangeListener(this); }
    if (doStatMedien == null) { register(doStatMedien = new DoStatMedien(getConnection())); }
  }
  
  /**
   * Counts the reader's rows by stepping through a full select. The block is synchronized on this
   * object because the query cursor belongs to it, and a parallel select would disturb the count.
   */
  public int countLends(int leserNi)
  {
    int result = 0;
    synchronized (this)
    {
      select("*", "LeserNi = " + leserNi);
      while (nextRow())
      {
        result++;
      }
      closeQuery();
    }
    return result;
  }

  /**
   * Checks the currently loaded row. A row without a return date is not delayed, and a return date
   * equal to today is not yet delayed.
   */
  public boolean isDelayed()
  {
    Date rueckgabe = getDate("Rueckgabe");
    return (rueckgabe != null && rueckgabe.compareTo(MustCalendar.getTodaySqlDate()) < 0);
  }

  /**
   * Uses the normal, not prolonged, date for this medium and reader; any exception from computing
   * it or from booking is logged and returned as false.
   */
  public boolean book(int medienNi, int leserNi)
  {
    try
    {
      return book(medienNi, leserNi, getTargetDate(medienNi, leserNi, false));
    }
    catch (Exception e)
    {
      Logger.getInstance().error(this.getClass(), e);
      return false;
    }
  }

  /**
   * The date here is fristTage days ahead, counted through regular opening days and skipping
   * closed days, with no catalog or reader data involved.
   */
  public boolean book(int medienNi, int leserNi, int fristTage)
  {
    return book(medienNi, leserNi, getTargetDate(fristTage));
  }

  /**
   * Inserts a loan dated today, raises the medium's Zustand by one and writes statistics. Returns
   * true whenever no exception escapes.
   */
  public boolean book(int medienNi, int leserNi, Date targetDate)
  {
    createRelationshipIfNull();

    newRow();
    setInt("MedienNi", medienNi);
    setInt("LeserNi", leserNi);
    setDate("AuslDatum", MustCalendar.getTodaySqlDate());
    setDate("Rueckgabe", targetDate);
    insert();

    // Readable afterwards through getLastTargetDate; prolong sets it as well.
    lastTargetDate = targetDate;

    doMedien.load(medienNi);
    doMedien.setInt("Zustand", doMedien.getInt("Zustand") + 1);
    doMedien.save();

    writeStatistics(medienNi, leserNi, false);

    return true;
  }
  
  /**
   * Reader data counts only when learning aids are offered and a school-year end is set. Otherwise
   * the group stays 0 and the class level stays empty.
   */
  private boolean leserIsRelevant()
  {
    return Global.isLearnigAidStuffToOffer() && Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE) > 0;
  }

  class MatchingKatalog
  {
    String klassenStufe;
    int lendYears;
  }
  
  private MatchingKatalog workInProgress(int katalogNi)
  {
    MatchingKatalog matching;
    
    doKata.load(katalogNi);
    if ((matching = isMatching(doKata)) != null)
    {
      return matching;
    }
    
    DoKataNutz kataNutz = new DoKataNutz(getConnection());
    kataNutz.select("*", "KatalogNi = " + katalogNi);
    while (kataNutz.nextRow())
    {
      if ((matching = isMatching(kataNutz)) != null)
      {
        break;
      }
    }
    kataNutz.closeQuery();
    
    if (matching == null)
    {
      Logger.getInstance().debug(this.getClass(), "nothing matching, using default");
      matching = buildDefaultMatchingKatalog(doKata);
    }
    
    return matching;
  }
  
  /**
   * Loan group and class level are fetched only when leserIsRelevant; the level is taken for the
   * next school year when the preview parameter is set. loadLeserIfChanged also refreshes the
   * cached reader that isMatching compares against.
   */
  public synchronized Date getTargetDate(int medienNi, int leserNi, boolean verlaengerung)
  {
    createRelationshipIfNull();
    
    int auslGruNi = 0;
    String klassenstufe = "";
    if (leserIsRelevant())
    {
      loadLeserIfChanged(leserNi);
      auslGruNi = doLeser.getInt("AuslGruNi");
      klassenstufe = doLeser.getKlassenstufe(Parameter.getInstance().getValueAsBoolean(Parameter.PREVIEW_NEXT_SCHOOL_YEAR));
    }
    
    doMedien.load(medienNi, "KatalogNi");
    return getTargetDateForKatalogNi(doMedien.getInt("KatalogNi"), auslGruNi, verlaengerung, klassenstufe);
  }

  /**
   * Only the medium's KatalogNi is loaded before delegating with an empty class level.
   */
  public synchronized Date getTargetDateForGroup(int medienNi, int auslGruNi, boolean verlaengerung)
  {
    createRelationshipIfNull();
    // no reader: the reader cached by an earlier call must not decide the matching and the courses
    loadLeserIfChanged(0);
    
    doMedien.load(medienNi, "KatalogNi");
    return getTargetDateForKatalogNi(doMedien.getInt("KatalogNi"), auslGruNi, verlaengerung);
  }
  
  public synchronized Date getTargetDateForKatalogNi(int katalogNi, int auslGruNi, boolean verlaengerung)
  {
    return getTargetDateForKatalogNi(katalogNi, auslGruNi, verlaengerung, "");
  }
  
  /**
   * A global special lend date overrides every other rule. Learning-aid catalogs go to the
   * school-year calculation. All other catalogs use the medium type's Frist, or FristVerl when
   * prolonging and FristVerl is above 0; for example, Frist 28 and FristVerl 14 give 14 days on a
   * prolongation.
   */
  public synchronized Date getTargetDateForKatalogNi(int katalogNi, int auslGruNi, boolean verlaengerung, String klassenstufe)
  {
    if (Global.getInstance().specialLendDate != null)
    {
      return Global.getInstance().specialLendDate;
    }

    createRelationshipIfNull();
    
    int endedAt = Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE);

    doKata.load(katalogNi);
    if (isLearningAidHandling(endedAt, doKata))
    {
      return getTargetDateForLearningAid(katalogNi, auslGruNi, klassenstufe, endedAt);
    }
    
    int fristTage;

    doKata.load(katalogNi, "MedArtKb");
    doMedArt.load(doKata.getText("MedArtKb"));
    fristTage = doMedArt.getInt("Frist");
    if (verlaengerung && doMedArt.getInt("FristVerl") > 0)
    {
      fristTage = doMedArt.getInt("FristVerl");
    }

    return getTargetDate(fristTage);
  }
  
  public boolean isLearningAidHandling(DoKata doKata)
  {
    return isLearningAidHandling(Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE), doKata);
  }

  /**
   * True only when learning aids are offered, schoolYearEnd is above 0, and either no minimum item
   * amount is set (0) or the catalog has at least that many items.
   */
  public boolean isLearningAidHandling(int schoolYearEnd, DoKata doKata)
  {
    int leastLendStuffAmount = Parameter.getInstance().getValueAsInt(Parameter.MINIMAL_ITEM_AMOUNT_TO_APPLY_SCHOOLYEAR_ENDING);
    return Global.isLearnigAidStuffToOffer() && schoolYearEnd > 0 && (leastLendStuffAmount == 0 || doKata.hasGotItemsOrMore(leastLendStuffAmount));
  }

  /**
   * Lend years start from the catalog's NUTZUNGSDAUER. If the catalog itself matches the reader,
   * its value (possibly a language-specific one) is used, and a course the reader takes in this
   * class level can replace it with a positive NutzDauer. Otherwise the first matching DoKataNutz
   * row for the catalog supplies the years.
   */
  private Date getTargetDateForLearningAid(int katalogNi, int auslGruNi, String klassenstufe, int endedAt)
  {
    int nutzdauer = doKata.getInt(A.NUTZUNGSDAUER);

    MatchingKatalog matching;
    if ((matching = isMatching(doKata)) != null)
    {
      nutzdauer = matching.lendYears;
      try
      {
        if (stmtKurse == null)
        {
          stmtKurse = getConnection().prepareStatement("select NutzDauer from KataKurse " +
                                                  "join LeserKurse on KataKurse.KursKb = LeserKurse.KursKb " +
                                                  "where LeserKurse.LeserNi = ? and LeserKurse.Jahrgang = ? " +
                                                  "and KataKurse.KatalogNi = ?");
        }
        // lastReader is the reader cached by loadLeserIfChanged, so the result depends on an
        // earlier call having loaded the right reader.
        stmtKurse.setInt(1, lastReader);
        stmtKurse.setString(2, klassenstufe);
        stmtKurse.setInt(3, katalogNi);
        
        ResultSet rs = stmtKurse.executeQuery();
        if (rs.next())
        {
          int dauerFromKurs = rs.getInt(1);
          
          // A course value of 0 or less keeps the years found so far.
          if (dauerFromKurs > 0)
          {
            nutzdauer = dauerFromKurs;
            Logger.getInstance().debug(this.getClass(), "changing lend years to " + nutzdauer + " due to Kurs");
          }
        }
        rs.close();
      }
      catch (SQLException sqle)
      {
        Logger.getInstance().error(this.getClass(), sqle);
      }
    }
    
    if (matching == null)
    {
      if (doKataNutz == null)
      {
        doKataNutz = new DoKataNutz(getConnection());
      }
      doKataNutz.select("*", "KatalogNi = " + katalogNi);
      while (doKataNutz.nextRow())
      {
        MatchingKatalog smatching;
        if ((smatching = isMatching(doKataNutz)) != null)
        {
          nutzdauer = smatching.lendYears;
          break;
        }
      }
      doKataNutz.closeQuery();
    }

    // A lend period of 0 is raised to 1 year.
    if (nutzdauer == 0)
    {
      nutzdauer = 1;
    }
    Logger.getInstance().debug(this.getClass(), "Looking for return date with " + nutzdauer + " years to use");
    
    int currentYear = Integer.valueOf(MustCalendar.getCurrentYearAsString());
    try
    {
      // endedAt holds day and month as digits and is left-padded to four; for example, 107 becomes
      // "0107" (day 01, month 07). The current year is then appended to fit the ddMMyyyy pattern.
      String ddmm = String.valueOf(endedAt);
      while (ddmm.length() < 4)
      {
        ddmm = "0" + ddmm;
      }
      String mmddYYYY = ddmm + String.valueOf(currentYear);
      java.util.Date parsedDate = dateFormatDdMmYyyy.parse(mmddYYYY);
      
      Calendar jumpDate = Calendar.getInstance();
      jumpDate.setTime(parsedDate);

      // If today is before this year's end date and the next school year is not being previewed,
      // the base moves back one year. Example: with 2 lend years and today before the end date,
      // the base is last year's end, so the result is the end date one year from now.
      if (System.currentTimeMillis() < parsedDate.getTime() && 
          !Parameter.getInstance().getValueAsBoolean(Parameter.PREVIEW_NEXT_SCHOOL_YEAR))
      {
        jumpDate.add(Calendar.YEAR, -1);
        Logger.getInstance().debug(this.getClass(), "assuming it is probably a pupil joining the class lately");
      }
      
      jumpDate.add(Calendar.YEAR, nutzdauer);
      
      return new Date(jumpDate.getTimeInMillis());
    }
    catch (ParseException pe)
    {
      Logger.getInstance().error(this.getClass(), pe);
    }

    // Reached only when the padded value cannot be parsed.
    return null;
  }
  
  /**
   * Returns null as soon as the row names a branch, bilingual track or religion that differs from
   * doLeser's; empty fields in the row accept any reader. Otherwise the result carries the row's
   * lend years and class level.
   */
  private MatchingKatalog isMatching(DataObject doKat)
  {
    MatchingKatalog result = new MatchingKatalog();
    
    if (doKat.getText("ZweigId").length() > 0 && !doKat.getText("ZweigId").equals(doLeser.getText("ZweigId")))
    {
      return null;
    }
    if (doKat.getText("BilingId").length() > 0 && !doKat.getText("BilingId").equals(doLeser.getText("BilingId")))
    {
      return null;
    }
    if (doKat.getText("ReligionId").length() > 0 && !doKat.getText("ReligionId").equals(doLeser.getText("ReligionId")))
    {
      return null;
    }
    
    if (result != null)
    {
      result.lendYears = doKat.getInt(A.NUTZUNGSDAUER);
      result.klassenStufe = doKat.getText("Klassenstu");
    }
    
    // foreign languages of the reader are compared with the loaded catalog entry
    for (int i = 0; i < currenReaderLanguages.length; i++)
    {
      // Each filled reader slot must equal doKata's FrSpraNId with the same number. A mismatch
      // rejects the row, and the first equal slot with a positive NutzDauerN replaces the lend
      // years and ends the loop.
      if (currenReaderLanguages[i] != null && currenReaderLanguages[i].length() > 0)
      {
        int index = i + 1;
        if (doKata.getText("FrSpra" + index + "Id").equals(currenReaderLanguages[i]))
        {
          int lendInYears = doKata.getInt("NutzDauer" + index);
          
          if (lendInYears > 0)
          {
            result.lendYears = lendInYears;
            Logger.getInstance().debug(this.getClass(), "changing lend years to " + result.lendYears + " due to FrSpra" + index + "Id");
            break;
          }
        }
        else
        {
          return null;
        }
      }
    }
    
    return result;
  }

  /**
   * Fallback that takes the catalog's own years and level without any reader checks.
   */
  private MatchingKatalog buildDefaultMatchingKatalog(DoKata doKat)
  {
    MatchingKatalog result = new MatchingKatalog();
    
    result.lendYears = doKat.getInt(A.NUTZUNGSDAUER);
    result.klassenStufe = doKat.getText("Klassenstu");
    
    return result;
  }

  /**
   * Counts fristTage ahead through regular opening days. If that day is in the closed list, the
   * count is raised by one and the date recomputed until it is not; for example, if 10 days lands
   * on a closed day, 11 is tried next.
   */
  public synchronized Date getTargetDate(int fristTage)
  {
    createRelationshipIfNull();
    
    if (closed == null)
    {
      loadClosed();
    }

    if (regularOpen == null)
    {
      regularOpen = Parameter.getInstance().getRegularOpenDays();
    }

    Date d = MustCalendar.getSqlDate(MustCalendar.getFutureCalendarDate(fristTage, regularOpen));
    while (closed.contains(new SimpleDate(d)))
    {
      fristTage++;
      d = MustCalendar.getSqlDate(MustCalendar.getFutureCalendarDate(fristTage, regularOpen));
    }
    return d;
  }

  private void loadClosed()
  {
    // Rebuilt from scratch, so closed days removed since the last load no longer count once
    // dataChangePerformed has cleared the cache.
    closed = new Vector<SimpleDate>();

    synchronized (doClosed)
    {
      doClosed.select("*");
        
      while (doClosed.nextRow())
      {
        Date dateClosed = doClosed.getDate("DtClosed");
        Date dateClosedTo = doClosed.getDate("DtClosedTo");
          
        if (dateClosed != null)
        {
          SimpleDate sc = new SimpleDate(dateClosed);
          closed.add(sc);
          
          // A range adds the start day plus each of the getDiffDays following days, so a
          // difference of 3 gives four closed days. Rows without a start date are ignored.
          if (dateClosedTo != null)
          {
            Calendar dayBase = Calendar.getInstance();
            dayBase.setTime(dateClosed);
                
            int closedDays = MustCalendar.getDiffDays(dateClosed, dateClosedTo);
            for (int i = 1; i <= closedDays; i++)
            {
              dayBase.add(Calendar.DAY_OF_YEAR, 1);
              sc = new SimpleDate(dayBase);
              closed.add(sc);
            }
          }
        }
      }
      doClosed.closeQuery();
    }
  }

  public boolean prolong(int medienNi)
  {
    return prolong(medienNi, (Date)null);
  }

  public boolean prolong(int medienNi, int fristTage)
  {
    return prolong(medienNi, getTargetDate(fristTage));
  }

  /**
   * Loads the loan by medium number. With no date given, the prolonged target is computed for the
   * loan's reader. AnzVerl grows only when getDiffDays from the old date to the new one is
   * positive, so an equal or earlier date is not counted.
   */
  public boolean prolong(int medienNi, Date targetDate)
  {
    load(medienNi);
    
    if(targetDate == null)
      targetDate = getTargetDate(medienNi, getInt("LeserNi"), true);
    Date previousDate = getDate("Rueckgabe");
    setDate("Rueckgabe", targetDate);

    if (previousDate != null && targetDate != null && MustCalendar.getDiffDays(previousDate, targetDate) > 0)
    {
      setInt("AnzVerl", getInt("AnzVerl") + 1);
    }
    save();

    lastTargetDate = targetDate;

    writeStatistics(medienNi, getInt("LeserNi"), true);

    return true;
  }

  /**
   * Only the professional edition writes statistics. Each call inserts one row with the medium,
   * its catalog classification, the reader group and postcode from the reader cache, the current
   * date and time, and whether it was a prolongation.
   */
  private void writeStatistics(int medienNi, int leserNi, boolean verlaengert)
  {
    if (!Global.isProfessional())
    {
      return;
    }
  
    createRelationshipIfNull();
    
    loadLeserIfChanged(leserNi);
    doMedien.load(medienNi);
    doKata.load(doMedien.getInt("KatalogNi"));

    doStatMedien.newRow();
    doStatMedien.setInt("MedienNi", medienNi);
    doStatMedien.setText("MedArtKb", doKata.getText("MedArtKb"));
    doStatMedien.setText("SystemId", doKata.getText("SystemId"));
    doStatMedien.setText("StatGruppe", doKata.getText("StatGruppe"));
    doStatMedien.setInt("LeserNi", leserNi);
    doStatMedien.setInt("LeserGruNi", currentLeserGruNi);
    doStatMedien.setText("PLZ", currenReaderPlz);
    doStatMedien.setDate("AuslDatum", new Date(System.currentTimeMillis()));
    doStatMedien.setTime("AuslZeit", new Time(System.currentTimeMillis()));
    doStatMedien.setBoolean("Verlaeng", verlaengert);
    doStatMedien.insert();
  }

  /**
   * Reloads reader data only when the number differs from the cached one. The language array is
   * replaced, and all four slots are filled from FrSpra1Id to FrSpra4Id.
   */
  private void loadLeserIfChanged(int leserNi)
  {
    if (lastReader != leserNi)
    {
      Logger.getInstance().debug(this.getClass(), "loading new reader with ID " + leserNi);
      doLeser.load(leserNi);
      currenReaderPlz = doLeser.getText("PLZ");
      currentLeserGruNi = doLeser.getInt("LeserGruNi");
      currenReaderLanguages = new String[4];
      for (int i = 0; i < currenReaderLanguages.length; i++)
      {
        currenReaderLanguages[i] = doLeser.getText("FrSpra" + (i + 1) + "Id");
      }
      lastReader = leserNi;
    }
  }

  public Date getLastTargetDate()
  {
    return lastTargetDate;
  }

  @Override
  public boolean delete()
  {
    return super.delete();
  }
  
  /**
   * A change to the Closed entity with a sequence type other than 1 drops the closed-day cache,
   * and the next getTargetDate reloads it.
   */
  @Override
  public void dataChangePerformed(DataChangedEvent e)
  {
    if (e.getEntityName().equals("Closed"))
    {
      if (e.getSequenceType() != 1)
      {
        closed = null;
      }
    }
  }
}
