/*
 * Serves the main catalogue search page of the public library catalogue, one request at a time
 * through handle. The constructor builds the form widgets and registers them with an
 * InquiryHistory, so each query snapshot can be recovered when a user returns to an older page.
 * handle reads the action and parameters, runs logins, reservations, file downloads and list
 * views, and calls performQuery to turn the global search box, media type choice and column search
 * fields into a KataWhereCondition for the shared CatalogQuery. The page then pulls hits, detail
 * rows, print rows and list entries through the iterator-style getters, which depend on the
 * pointers and checkboxes that handle and performQuery last set.
 */
package lib.opac;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.io.ServerFileCreator;
import de.lorvatra.markup.GeneralizedRequest;
import de.lorvatra.markup.HalfDataComboBox;
import de.lorvatra.markup.InquiryHistory;
import de.lorvatra.markup.MustCheckBox;
import de.lorvatra.markup.MustPasswordField;
import de.lorvatra.markup.MustTextField;
import de.lorvatra.markup.RadioButtonGroup;
import de.lorvatra.markup.SessionData;
import de.lorvatra.markup.VariableChoice;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.WeightedQuery;
import de.lorvatra.util.Callback;
import de.lorvatra.util.Crypt;
import de.lorvatra.util.DateString;
import de.lorvatra.util.KeyValuePair;
import de.lorvatra.util.KeyValuePairAlpha;
import de.lorvatra.util.Miscellaneous;
import de.lorvatra.util.SearchItem;
import de.lorvatra.util.StringFunctions;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import lib.common.Bibliography;
import lib.common.CatalogQuery;
import lib.common.Global;
import lib.common.Parameter;
import lib.common.R;
import lib.data.A;
import lib.data.DoInterKreis;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedArt;
import lib.data.DoSchlagwKet;
import lib.data.DoSprache;
import lib.data.DoSystem;
import lib.data.KataWhereCondition;

public class MainButler extends OpacButler
{
  /**
   * Values for listVariant, which tells the page which kind of list to render; handle sets the
   * catchword and interest group variants, and performQuery sets the search result variant.
   */
  public static final int LIST_IS_SEARCH_RESULT = 0;
  public static final int LIST_IS_RESERVATION = 1;
  public static final int LIST_IS_MEMORIZATION = 2;
  public static final int LIST_IS_CATCHWORD_LIST = 3;
  public static final int LIST_IS_INTEREST_GROUP_LIST = 4;
  public int listVariant = LIST_IS_SEARCH_RESULT;
  /**
   * Print modes for nextRowForPrinting: UNKNOWN means the selection has not been evaluated since
   * the last search or print request, NONE prints every hit, SPECIFIED prints only the ticked
   * hits.
   */
  public static final int PRINT_SELECTION_UNKNOWN = 0;
  public static final int PRINT_SELECTION_NONE = 1;
  public static final int PRINT_SELECTION_SPECIFIED = 2;
  private int printSelection = PRINT_SELECTION_UNKNOWN;
  /**
   * Upper bound passed to catalogQuery.search as the number of hits to collect, separate from the
   * listLimit used for display.
   */
  private int collectLimit = 5000;
  /**
   * True while the login form is shown; it makes a POST be read as a login attempt instead of a
   * search.
   */
  public boolean isToLogin;

  public String userName;
  public String message = "";
  /**
   * Names of extra result columns from the ADDITIONAL_COLUMNS parameter, whose values
   * getValueOfAdditionalColumn formats.
   */
  public String[] additionalColumns = new String[0];
  /**
   * Cached print column names, filled on first use by getPrintColumnNames.
   */
  public String[] printColumns;

  public RadioButtonGroup sortSelection;
  public MustCheckBox tableListing;

  public HalfDataComboBox medartChoice;
  public Vector<VariableChoice> colChoices;
  public Vector<MustTextField> inputFields;
  public MustCheckBox newOnly;
  public MustTextField auswId;
  public MustPasswordField password;
  public InquiryHistory inquiryHistory;

  private Vector<SearchItem> searchItems;

  private boolean sortRelevance = true;
  private ServerFileCreator serverFileCreator;

  /**
   * One checkbox per hit, index-aligned with catalogQuery hits; fetchCheckBoxes copies their state
   * into the hits' selected flags.
   */
  public MustCheckBox[] selectChecks;

  public MainButler(SessionData sessionData)
  {
    super(sessionData);
    Logger.getInstance().debug(getClass(), "Begin of MainButler construction");
    if (sessionData != null)
      Logger.getInstance().debug(getClass(), "using connection with hash code " + sessionData.getConnection().hashCode());

    // Splits the parameter on space, comma, semicolon, hyphen and bar, so "Verlag, ISBN" yields
    // two column names.
    StringTokenizer t = new StringTokenizer(Parameter.getInstance().getValue(Parameter.ADDITIONAL_COLUMNS), " ,;-|");
    additionalColumns = new String[t.countTokens()];
    for (int i = 0; i < additionalColumns.length; i++)
    {
      additionalColumns[i] = t.nextToken();
    }

    // The keys R and A are what sortRelevance is derived from; the links are replaced with encoded
    // ones on each request in handle.
    sortSelection = new RadioButtonGroup(new String[]{R.getString("nach_Relevanz"), R.getString("alphabetisch")}, new String[]{"R", "A"}, new String[]{"Main.jsp?action=sortrelevance", "Main.jsp?action=sortalphabet"});
    sortSelection.setSelectedKey("R");
    tableListing = new MustCheckBox(R.getString("Ergebnis_als_Tabelle"));
    tableListing.setSelected(Parameter.getInstance().getValueAsBoolean(Parameter.OPAC_RESULT_AS_TABLE));

    globalSearch.setPlaceHolder(getTranslation("Ihre_Sucheingabe"));
    globalSearch.setToolTipText(getTranslation("zur_Suche_wie_bei_Suchmaschinen"));
    globalSearch.setFocus(true);

    // The callback lets the history rerun the search after it restores the registered widgets, so
    // the widgets must be registered before their values change.
    inquiryHistory = new InquiryHistory(sessionData, new Callback()
    {
      public void callback()
      {
        performQuery();
      }
    });
    inquiryHistory.register(globalSearch);
    // The combo box offers every media type description plus a special "all" entry; performQuery
    // filters by media type only when a real type is chosen.
    medartChoice = createComboBox(sessionData, "medart", new DoMedArt(sessionData), "MedArtBz", "MedArtBz", getTranslation("<alle>"));
    inquiryHistory.register(medartChoice);

    // Search items are the column choices offered in every search row; the key is the catalogue
    // field, and a third string argument is the subquery prefix the item wraps around its
    // condition when the field lives in another table.
    searchItems = new Vector<SearchItem>();
    searchItems.add(new SearchItem(getTranslation("Titel(fragment)"), "Titel"));
    searchItems.add(new SearchItem(getTranslation("Autor"), "Autor"));
    searchItems.add(new SearchItem(getTranslation("Schlagwort"), "Schlagwort"));
    searchItems.add(new SearchItem(getTranslation("Interessenskreis"), "InterKreis"));

    // With the K concept the classification search goes through the KlarSyst table; otherwise the
    // group id and the signature parts are searched, the third part only when the signature has
    // three fields.
    if("K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT)))
      searchItems.add(new SearchItem(getTranslation("Systematik"), "KlarSystBz", "KlarSystNi in (select KlarSystNi from KlarSyst where "));
    else
    {
      searchItems.add(new SearchItem(getTranslation("Systematikgruppe"), "SystemId"));
      searchItems.add(new SearchItem(getTranslation("Signatur") + " 2", "SignFort"));
      if (Parameter.getInstance().getValue(Parameter.SIGNATUR_FELDZAHL).equals("3"))
        searchItems.add(new SearchItem(getTranslation("Signatur") + " 3", "SignTeil3"));
    }
    searchItems.add(new SearchItem(getTranslation("Band"), "Bandangabe"));
    searchItems.add(new SearchItem(getTranslation("Nebeneintraege"), "NebenEintr"));
    searchItems.add(new SearchItem(getTranslation("Herausgeber"), "Herausgeb"));
    searchItems.add(new SearchItem(getTranslation("Verlagsort"), "Verlagsort"));
    searchItems.add(new SearchItem(getTranslation("Verlag"), "Verlag"));
    searchItems.add(new SearchItem(getTranslation("Verfasserwerk"), "VerfWerk", 2));
    searchItems.add(new SearchItem(getTranslation("Auflage"), "Auflage"));
    searchItems.add(new SearchItem(getTranslation("Erscheinungsjahr"), "ErschJahr", 1));
    searchItems.add(new SearchItem(getTranslation("ISBN"), "ISBN"));
    searchItems.add(new SearchItem(getTranslation("Koerperschaft"), "Koerpers"));
    searchItems.add(new SearchItem(getTranslation("Einheitssachtitel"), "EinhSaTit"));
    searchItems.add(new SearchItem(getTranslation("Sprache"), "SpracheBz", "SpracheNi in (select SpracheNi from Sprache where "));
    searchItems.add(new SearchItem(getTranslation("Uebersetzt_aus"), "Uebersetzt"));
    searchItems.add(new SearchItem(getTranslation("Tonspuren"), "Tonspuren"));
    searchItems.add(new SearchItem(getTranslation("Reihe"), "Reihe"));
    searchItems.add(new SearchItem(getTranslation("Umfangsangabe"), "Umfang"));
    searchItems.add(new SearchItem(getTranslation("Illustration"), "Illust"));
    searchItems.add(new SearchItem(getTranslation("Beilagen"), "Beilagen"));
    searchItems.add(new SearchItem(getTranslation("Fussnote"), "Fussnote"));
    if (antolin)
      searchItems.add(new SearchItem(getTranslation("Antolin-Klasse"), "KlasseAnto"));
    searchItems.add(new SearchItem(getTranslation("Annotation"), "Annotation"));
    searchItems.add(new SearchItem(getTranslation("Medien-Barcode"), "MedienEtik", "KatalogNi in (select KatalogNi from Medien where "));
    searchItems.add(new SearchItem(getTranslation("Raum"), "RaumBez", "KatalogNi in (select KatalogNi from Medien where "));
    searchItems.add(new SearchItem(getTranslation("Projekt"), "ProjektBz", "KatalogNi in (select KatalogNi from Medien where ProjektNi in (select ProjektNi from Projekt where "));
    // Must run after inquiryHistory exists, because createColumnChoices registers each new choice
    // and input field with it.
    createColumnChoices(4, searchItems);
    newOnly = new MustCheckBox(getTranslation("Nur_Neues"));
    newOnly.setToolTipText(getTranslation("Recherche_auf_Neuanschaffungen_einschraenken"));
    inquiryHistory.register(newOnly);

    // The alive confirmer returns true, so a search run by this query is never told to stop early.
    catalogQuery = new CatalogQuery(doKataList, Global.getInstance(), getRowInfoProvider(doKataList), new AliveConfirmer()
    {
      public boolean isToRun()
      {
        return true;
      }
    });

    Logger.getInstance().debug(getClass(), "End of MainButler construction");
  }

  @Override
  public String getHeader()
  {
    return Parameter.getInstance().getValue(Parameter.OPAC_HEADER);
  }

  @Override
  public String getFooter()
  {
    return Parameter.getInstance().getValue(Parameter.OPAC_FOOTER);
  }

  /**
   * Builds the one-cell row shown for each hit: the first RAK line in bold, followed by the
   * remaining lines with their newlines turned into HTML breaks; the text is read from doKataList,
   * which must sit on the hit's record when this is called.
   */
  private WeightedQuery.RowInfoProvider getRowInfoProvider(final DoKata doKataList)
  {
    return new WeightedQuery.RowInfoProvider()
    {
      public WeightedQuery.RowPresentation getRowPresentation()
      {
        String rowInfo = "<b>" + doKataList.getRAKline1() + "</b>";
        String rowLine2toN = doKataList.getRAKline2toN(esd);
        if(rowLine2toN.length() > 0)
          rowInfo += "<br />" + StringFunctions.replaceAll(doKataList.getRAKline2toN(esd), "\n", "<br />");
        return new WeightedQuery.RowPresentation(new Object[]{ rowInfo });
      }
    };
  }

  /**
   * Creates elementAmount search rows, each a column choice named choiceN and a 40-wide text field
   * named searchN with N counting from 1. Row i preselects item i, so with four rows and the
   * constructor's list the defaults are title, author, catchword and interest group. All widgets
   * are registered with the inquiry history, and both vectors are rebuilt, so they stay
   * index-aligned.
   */
  protected void createColumnChoices(int elementAmount, Vector<SearchItem> searchItems)
  {
    createColumnChoices(elementAmount, searchItems.toArray(new SearchItem[searchItems.size()]));
  }

  protected void createColumnChoices(int elementAmount, SearchItem[] searchItems)
  {
    colChoices = new Vector<VariableChoice>();
    inputFields = new Vector<MustTextField>();
    for (int i = 0; i < elementAmount; i++)
    {
      VariableChoice colChoice = new VariableChoice("choice" + Integer.toString(i + 1), searchItems);
      inquiryHistory.register(colChoice);
      colChoice.setSelectedIndex(i);
      colChoices.add(colChoice);
      MustTextField inputField = new MustTextField("search" + Integer.toString(i + 1), 40);
      inquiryHistory.register(inputField);
      inputFields.add(inputField);
    }
  }

  /**
   * Hands out the catalog query as the lock object, since requests of this session both read and
   * rebuild it.
   */
  protected Object getSychronizationObject()
  {
    return catalogQuery;
  }

  /**
   * Processes one request. The setup steps run first so every branch starts with no message, the
   * hit pointer reset and the detail row iterator before its first row. Checkbox states are copied
   * into the current hits before anything can rebuild the result. The branch chain is ordered:
   * reset, then history navigation, then named actions, then the author, catchword, interest and
   * classmark link parameters, then reservation and printing, and last a plain POST. Only the
   * first matching branch runs, so a request carrying both an author parameter and action=reserve
   * runs the author search.
   */
  protected void handle(GeneralizedRequest request)
  {
    sortSelection.setLinks(new String[]{encode("Main.jsp?action=sortrelevance"), encode("Main.jsp?action=sortalphabet")});
    message = "";
    catalogQuery.resetRowPointer();
    detailRowIndex = -1; // for resultDetail
    Logger.getInstance().debug(getClass(), "user-agent: " + request.getStandardRequest().getHeader("user-agent"));

    String method = request.getMethod();
    String action = request.getParameter("action");

    String author = request.getParameter("author");
    String catchword = request.getParameter("catchword");
    String interest = request.getParameter("interest");
    String classmark = request.getParameter("classmark");

    Logger.getInstance().debug(getClass(), "method: " + method);
    Logger.getInstance().debug(getClass(), "action: " + action);
    inquiryHistory.fetchYourValueFromRequest(request);

    fetchCheckBoxes(request);

    // ix is the position of the hit shown in detail; a missing value means the first hit.
    String ixStr = request.getParameter("ix");
    if (ixStr == null)
      detailIndex = 0;
    else
      detailIndex = Integer.parseInt(ixStr);

    // A detail request from a page that is not the latest dialog gets its query snapshot back and
    // rerun, so ix refers to the same result list the user saw; if the snapshot is gone the form
    // is reset and the user is told the page is invalid.
    if (detailIndex > 0 && !isExactDialogSequence())
    {
      if (inquiryHistory.recoverSnapshot(getComeInDialogNbr()))
      {
        Logger.getInstance().debug(getClass(), "inquiryHistory recovered snapshot with dialog number " + getComeInDialogNbr());
        performQuery();
      } else
      {
        Logger.getInstance().debug(getClass(), "could not recover snapshot with dialog number " + getComeInDialogNbr());
        reset();
        setMessageToKeep(getTranslationByFramework("TEXT_PAGE_INVALID"));
      }
    }

    // When the inquiry history processes the request itself it has already restored a query, so
    // none of the remaining actions run.
    if ("reset".equalsIgnoreCase(action))
    {
      reset();
    } else if (!inquiryHistory.process())
    {
      if ("login".equalsIgnoreCase(action))
      {
        isToLogin = true;
        if (esd.currentReader == null)
          esd.currentReader = new DoLeser(sessionData);
        // The login fields are created once per session; the id field allows 120 characters when
        // e-mail login is enabled, otherwise 20.
        if (auswId == null)
        {
          int idLength = 20;
          if(Parameter.getInstance().getValueAsBoolean(Parameter.OPAC_LOGIN_VIA_EMAIL))
          {
            idLength = 120;
          }
          auswId = new MustTextField(20, idLength);
          password = new MustPasswordField(20);
        }
        auswId.setFocus(true);
      } else if ("cancel".equalsIgnoreCase(action))
      {
        isToLogin = false;
      } else if ("logout".equalsIgnoreCase(action))
      {
        // Logging out clears the displayed name and drops the personalization, but the reader
        // object in the session stays loaded.
        userName = null;
        esd.personalization = ExtendedSessionData.PERSONALIZATION_NULL;
      } else if ("catchwordlist".equalsIgnoreCase(action))
      {
        listVariant = LIST_IS_CATCHWORD_LIST;
        prepareCatchwords();
      } else if ("interestgrouplist".equalsIgnoreCase(action))
      {
        listVariant = LIST_IS_INTEREST_GROUP_LIST;
        prepareInterestgrouplist();
      } else if ("sortrelevance".equalsIgnoreCase(action))
      {
        sortSelection.setSelectedKey("R");
        sortRelevance = "R".equals(sortSelection.getSelectedKey());
        performQuery();
      } else if ("sortalphabet".equalsIgnoreCase(action))
      {
        sortSelection.setSelectedKey("A");
        sortRelevance = "R".equals(sortSelection.getSelectedKey());
        performQuery();
      } else if ("tableview".equalsIgnoreCase(action))
      {
        tableListing.setSelected(!tableListing.isSelected());
      } else if ("openfile".equalsIgnoreCase(action))
      {
        // Loads the catalogue record named by KatalogNi so the file creator reads the file from
        // that record; a malformed number is logged and the previously loaded record is used.
        String katalogNiString = request.getParameter("KatalogNi");
        String file = request.getParameter("file");
        Logger.getInstance().debug(getClass(), "performing action " + action + " for KatalogNi " + katalogNiString + " and file = " + file);
        if (katalogNiString != null)
        {
          try
          {
            doKataDetail.load(Integer.parseInt(katalogNiString));
          } catch (NumberFormatException e)
          {
            Logger.getInstance().error(getClass(), e);
          }
        }
        // When the file can be created the client is redirected to its URI; otherwise nothing
        // happens and the page renders normally.
        String uriToGo = createFile(file);
        if (uriToGo != null)
          setUriToGo(uriToGo);
      } else if (author != null)
      {
        // Link parameters from the detail page put the clicked value into the matching search row
        // and run a fresh search.
        resetInputFields("Autor", author);
        performQuery();
      } else if (catchword != null)
      {
        resetInputFields("Schlagwort", catchword);
        performQuery();
      } else if (interest != null)
      {
        resetInputFields("InterKreis", interest);
        performQuery();
      } else if (classmark != null)
      {
        resetInputFields("SystemId", classmark);
        performQuery();
      } else if ("reserve".equalsIgnoreCase(action))
      {
        // Without a loaded reader nothing is reserved and no message is set.
        if (esd.currentReader != null)
        {
          if (esd.getLendTransaction().isReserved(esd.currentReader.getIdentifyValueInt(), doKataDetail.getIdentifyValueInt()))
          {
            setMessageToKeep(R.getString("Der_Titel_ist_fuer_diesen_Leser_bereits_vorgemerkt"));
          } else
          {
            // The last argument tells the booking whether copies are currently available; the
            // result is the number of readers queued ahead, so a result of 3 appends "- 3" and the
            // "still ahead of you" text to the message.
            int vorgaenger = esd.getLendTransaction().bookReservation(esd.currentReader.getIdentifyValueInt(), doKataDetail.getIdentifyValueInt(), doKataDetail.getNbrOfAvailableMedia() > 0);
            String message = R.getString("Titel_wurde_vorgemerkt");
            if (vorgaenger > 0)
              message += " - " + vorgaenger + " " + R.getString("sind_noch_vor_Ihnen");
            setMessageToKeep(message);
          }
        }
      } else if ("printResult".equalsIgnoreCase(action))
      {
        // Forces nextRowForPrinting to re-evaluate the selection and clears the relevance flag
        // that the next performQuery passes to the search.
        printSelection = PRINT_SELECTION_UNKNOWN;
        sortRelevance = false;
      } else if ("printResultAsTable".equalsIgnoreCase(action))
      {
        printSelection = PRINT_SELECTION_UNKNOWN;
      } else if ("POST".equalsIgnoreCase(method))
      {
        // A POST always carries the sort choice and table option, so sortRelevance is recomputed
        // from the posted radio key.
        sortSelection.fetchYourValueFromRequest(request);
        if (!"tableview".equalsIgnoreCase(action))
          tableListing.fetchYourValueFromRequest(request);
        sortRelevance = "R".equals(sortSelection.getSelectedKey());
        if (isToLogin)
        {
          // Validates in order: empty id, then empty password; only when both are present is the
          // reader looked up.
          auswId.fetchYourValueFromRequest(request);
          password.fetchYourValueFromRequest(request);
          if (auswId.getText().length() == 0)
            message = getTranslation("Ausweisnummer_muss_eingegeben_werden.");
          else if (password.getText().length() == 0)
            message = getTranslationByFramework("TEXT_MISSING_PASSWORD");
          else
          {
            // The id is first tried as a card barcode; with e-mail login enabled a miss falls back
            // to an e-mail lookup, which counts only when exactly one reader matches.
            boolean isFound = esd.currentReader.loadByBarcode(auswId.getText());
            if(!isFound && Parameter.getInstance().getValueAsBoolean(Parameter.OPAC_LOGIN_VIA_EMAIL))
              isFound = esd.currentReader.loadByEmail(auswId.getText()) == 1;
            if (isFound)
            {
              // Compares the encrypted input with the stored password value; a match logs in and
              // clears the id field for the next login.
              if (Crypt.encrypt(password.getText()).equals(esd.currentReader.getText("LsPasswort")))
              {
                esd.personalization = ExtendedSessionData.PERSONALIZATION_LOGGED_IN;
                userName = esd.currentReader.getTitledFullName();
                isToLogin = false;
                auswId.setText("");
              } else
              {
                DateString dateString = new DateString(sessionData.locale, password.getText());
                String allowBirthdayValue = Parameter.getInstance().getValue(Parameter.OPAC_USER_PASSWORD_BIRTHDAY_ALLOWED);
                // && binds tighter than ||, so the birthday is accepted when the parameter is
                // "true", or when it is "ifpwe" and the reader has no stored password; any other
                // value rejects it.
                final boolean allowBirthday = "true".equals(allowBirthdayValue) || "ifpwe".equals(allowBirthdayValue) && "".equals(esd.currentReader.getText("LsPasswort"));
                // The typed password is parsed as a date in the session locale and compared with
                // the reader's birth date; for a German locale, typing the birth date as
                // day.month.year logs in when the rule above allows it.
                if (allowBirthday && dateString.isValid() && dateString.getSqlDate() != null && dateString.getSqlDate().equals(esd.currentReader.getDate("Geboren")))
                {
                  esd.personalization = ExtendedSessionData.PERSONALIZATION_LOGGED_IN;
                  userName = esd.currentReader.getTitledFullName();
                  isToLogin = false;
                  auswId.setText("");
                } else
                  message = getTranslation("Anmeldedaten_nicht_korrekt");
              }
            } else
              message = getTranslation("Anmeldedaten_nicht_korrekt");
          }
          // The password field is cleared after every attempt, successful or not, so it is never
          // sent back to the page.
          password.setText("");
        } else
        {
          // A search POST reads all form widgets before performQuery builds the condition from
          // them.
          globalSearch.fetchYourValueFromRequest(request);
          medartChoice.fetchYourValueFromRequest(request);
          for (VariableChoice colChoice : colChoices)
          {
            colChoice.fetchYourValueFromRequest(request);
            Logger.getInstance().debug(getClass(), colChoice.getName() + " has selected " + colChoice.getSelectedItem());
          }
          for (MustTextField inputField : inputFields)
          {
            inputField.fetchYourValueFromRequest(request);
          }
          newOnly.fetchYourValueFromRequest(request);
          performQuery();
        }
      }
    }
  }

  /**
   * Copies each checkbox's posted state into the hit at the same index. Only the shorter of the
   * two lengths is walked, so with 10 checkboxes and 7 hits only the first 7 hits are updated.
   * Does nothing before the first search, while selectChecks is still null.
   */
  private void fetchCheckBoxes(GeneralizedRequest request)
  {
    if (selectChecks != null)
    {
      for (MustCheckBox selectCheck : selectChecks)
      {
        selectCheck.fetchYourValueFromRequest(request);
      }

      int length = selectChecks.length;
      if (catalogQuery.size() < length)
        length = catalogQuery.size();
      for (int i = 0; i < length; i++)
      {
        catalogQuery.getHitAt(i).selected = selectChecks[i].isSelected();
      }

    }
  }

  /**
   * Returns the form to its initial state: row i gets back column item i as in
   * createColumnChoices, every field is emptied, hits and checkboxes are dropped and the query
   * history is cleared.
   */
  private void reset()
  {
    globalSearch.setText("");
    globalSearch.setFocus(true);
    medartChoice.setSelectedIdentifier(new Identifier(""));
    int i = -1;
    for (VariableChoice colChoice : colChoices)
    {
      i++;
      colChoice.setSelectedIndex(i);
      inputFields.elementAt(i).setText("");
    }
    catalogQuery.clear();
    createCheckBoxes(0);
    inquiryHistory.clear();
  }

  /**
   * Prepares a link-driven search: every row whose choice has the given key receives the value and
   * all other fields are emptied. When no row offers the key, the last row is switched to it. With
   * the defaults, an author link fills row 2, while an "SystemId" link takes over row 4.
   */
  protected void resetInputFields(String choiceItem, String userInput)
  {
    globalSearch.setText("");
    medartChoice.setSelectedIdentifier(new Identifier(""));
    boolean found = false;
    int i = -1;
    for (VariableChoice colChoice : colChoices)
    {
      i++;
      if (choiceItem.equals(colChoice.getSelectedItemKey()))
      {
        inputFields.elementAt(i).setText(userInput);
        found = true;
      } else
        inputFields.elementAt(i).setText("");
    }
    if (!found)
    {
      colChoices.lastElement().setSelectedItemKey(choiceItem);
      inputFields.lastElement().setText(userInput);
    }
  }

  /**
   * A NEUANSCHAFFUNGSTAGE of 0 turns the new media feature off without touching the database.
   */
  public boolean isNewMediaToPresent()
  {
    if (Parameter.getInstance().getValueAsInt(Parameter.NEUANSCHAFFUNGSTAGE) == 0)
      return false;

    return hasNewMedia();
  }

  /**
   * Runs the new media condition on a separate DoKata created and registered on first use, and
   * reports whether at least one row exists; the query is closed inside the lock so concurrent
   * callers do not share an open cursor.
   */
  private boolean hasNewMedia()
  {
    boolean result = false;
    if(doKataForChecks == null)
  	  register(doKataForChecks = new DoKata(sessionData));
    synchronized (doKataForChecks)
    {
      doKataForChecks.select(getNewMediaCondition(doKataForChecks));
      if(doKataForChecks.nextRow())
        result = true;
      doKataForChecks.closeQuery();
    }
    return result;
  }

  /**
   * The limit date is today minus NEUANSCHAFFUNGSTAGE days, so a value of 30 means acquisitions
   * after the date 30 days back. The media condition combines the purchase date test with a
   * bracket whose terms are joined by OR: purchase date empty, or capture date after the limit. It
   * is wrapped as a subquery on Medien, so a title qualifies when any of its media does.
   */
  private WhereCondition getNewMediaCondition(DoKata doKataNM)
  {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, Parameter.getInstance().getValueAsInt(Parameter.NEUANSCHAFFUNGSTAGE) * -1);
    Date limitDate = new Date(cal.getTimeInMillis());

    WhereCondition wc = new WhereCondition(doKataNM);
    wc.append(A.KAUF_DAT, ">", limitDate);
    wc.openBracketAsOrCombination();
    wc.append(A.KAUF_DAT, "=", (Date)null);
    wc.append(A.ERFASS_DAT, ">", limitDate);
    wc.closeBracket();

    WhereCondition wcKat = new WhereCondition(doKataNM);
    wcKat.append("KatalogNi in (select KatalogNi from Medien where " + wc.toString() + ")");

    return wcKat;
  }

  /**
   * Builds the same media condition as getNewMediaCondition but appends it to an existing search
   * condition instead of returning a new one.
   */
  private void addNewMediaCondition(WhereCondition wc, DoKata doKata)
  {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, Parameter.getInstance().getValueAsInt(Parameter.NEUANSCHAFFUNGSTAGE) * -1);
    Date limitDate = new Date(cal.getTimeInMillis());

    WhereCondition wcMed = new WhereCondition(doKata);
    wcMed.append(A.KAUF_DAT, ">", limitDate);
    wcMed.openBracketAsOrCombination();
    wcMed.append(A.KAUF_DAT, "=", (Date)null);
    wcMed.append(A.ERFASS_DAT, ">", limitDate);
    wcMed.closeBracket();
    wc.append("KatalogNi in (select KatalogNi from Medien where " + wcMed.toString() + ")");
  }

  /**
   * Builds and runs the search from the current widget values. A snapshot is stored first under
   * the current dialog number, so this page can be restored later. Each word of the global search
   * gets its own bracketed global condition, so "Harry Potter" adds two brackets. Each filled
   * search row adds a condition by the kind of its chosen column. The search only runs when
   * something was added; otherwise the user is asked for a search term and the previous hits stay
   * cleared.
   */
  private void performQuery()
  {
    Logger.getInstance().debug(getClass(), "performing regular query");
    listVariant = LIST_IS_SEARCH_RESULT;
    inquiryHistory.addSnapshot(getCurrentDialogNbr());
    catalogQuery.clear();
    doKataList.ensureMetaDataIsAvailableForAllColumns();
    KataWhereCondition wc = new KataWhereCondition(doKataList, true);
    if(globalSearch.getText().length() > 0)
    {
      StringTokenizer tok = new StringTokenizer(globalSearch.getText(), " .:;,!?+#\'\"(§$%&/=\\)<>|");
      while (tok.hasMoreElements())
      {
        String token = tok.nextToken();
        Logger.getInstance().debug(getClass(), "building global condition for '" + token + "'");
        wc.openBracket();
        wc.append(doKataList.getGlobalWhereConditionPure(token));
        wc.closeBracket();
      }
    }
    // The special choice is a real media type; the "all" entry adds no condition.
    if (medartChoice.isSpecialChoice())
      wc.append("MedArtKb", medartChoice.getSelectedIdentifier().getStringIdentifier());
    for (int i = 0; i < colChoices.size(); i++)
    {
      String searchValue = inputFields.elementAt(i).getText();
      Logger.getInstance().debug(getClass(), "Search value " + (i + 1) + " is " + searchValue);
      if (searchValue != null && searchValue.length() > 0)
      {
        // Title, author and catchword rows are recognized by their translated labels, so these
        // checks must use the same texts as the search item list in the constructor.
        if (getTranslation("Titel(fragment)").equalsIgnoreCase(colChoices.elementAt(i).getSelectedItem()))
        {
          // Title input is split on the same delimiters as the global search and each word becomes
          // its own title condition.
          StringTokenizer tok = new StringTokenizer(searchValue, " .:;,!?+#\'\"(§$%&/=\\)<>|");
          while (tok.hasMoreElements())
          {
            wc.appendTitleSearch(tok.nextToken().trim());
          }
        } else if (getTranslation("Autor").equalsIgnoreCase(colChoices.elementAt(i).getSelectedItem()))
        {
          // The corrected author is written back into the field, so the page shows the form of the
          // name that was actually searched.
          inputFields.elementAt(i).setText(searchValue = doKataList.correctAuthor(inputFields.elementAt(i).getText()));
          Logger.getInstance().debug(getClass(), "Corrected author = " + searchValue);
          wc.appendAuthorSearch(searchValue);
        } else if (getTranslation("Schlagwort").equalsIgnoreCase(colChoices.elementAt(i).getSelectedItem()))
        {
          wc.appendCatchwordSearch(searchValue, doSynonyme);
        } else if ("SystemId".equalsIgnoreCase(colChoices.elementAt(i).getSelectedItemKey()))
        {
          wc.appendSystemIdSearch(searchValue);
        } else
        {
          Logger.getInstance().debug(getClass(), "Standard search " + colChoices.elementAt(i).getSelectedItemKey() + " like " + searchValue);
          // Generic rows let every search item with the chosen key extend the condition, using the
          // subquery prefix given in the constructor when one was set.
          for (SearchItem searchItem : searchItems)
          {
            if (searchItem.getKey().equals(colChoices.elementAt(i).getSelectedItemKey()))
              searchItem.extendWhereCondition(wc, searchValue);
          }
        }
      }
    }
    if (newOnly.isSelected())
      addNewMediaCondition(wc, doKataList);
    if (wc.hasSearchContent())
    {
      Logger.getInstance().debug(getClass(), "where condition = " + wc.toString());
      // The global search text is passed again alongside the condition; sortRelevance picks
      // relevance or alphabetical order.
      catalogQuery.search(collectLimit, globalSearch.getText(), true, wc, listLimit, sortRelevance);
      if (catalogQuery.size() == 0)
        message = getTranslation("Keinen_Titel_zu_Ihren_Suchangaben_gefunden");
      // Creates one fresh print checkbox per hit, which drops any earlier selection.
      createCheckBoxes(catalogQuery.size());
    } else
      message = getTranslation("Bitte_geben_Sie_einen_Suchbegriff_ein!");

  }

  /**
   * The array length comes from the current hit count of catalogQuery, so this must run after the
   * search or clear that sets that count; the size argument is only logged. Also marks the print
   * selection for re-evaluation.
   */
  private void createCheckBoxes(int size)
  {
    Logger.getInstance().debug(getClass(), "creating " + size + " checkboxes");
    printSelection = PRINT_SELECTION_UNKNOWN;
    selectChecks = new MustCheckBox[catalogQuery.size()];
    for (int i = 0; i < selectChecks.length; i++)
    {
      selectChecks[i] = new MustCheckBox("");
      selectChecks[i].setToolTipText(R.getString("Selektion_fuer_den_Druck"));
    }
  }

  /**
   * Returns the text of the first search row whose choice has the given key, or null when no row
   * offers it.
   */
  private String getInputValue(String choiceItem)
  {
    int i = -1;
    for (VariableChoice colChoice : colChoices)
    {
      i++;
      if (choiceItem.equals(colChoice.getSelectedItemKey()))
      {
        return inputFields.elementAt(i).getText();
      }
    }
    return null;
  }

  /**
   * Advances to the next hit and loads its full catalogue record into doKataList, so the row
   * presentation and additional column getters read that record.
   */
  public boolean nextRowWithWholeRecord()
  {
    boolean result = nextRow();
    if (result)
    {
      doKataList.load(catalogQuery.getCurrentHit().id);
    }
    return result;
  }

  public DoKata getDoKataList()
  {
    return doKataList;
  }

  /**
   * On the first call after a reset the mode is set: SPECIFIED when any hit is ticked, otherwise
   * NONE. The pointer is advanced before testing, and in SPECIFIED mode unticked hits are skipped;
   * with hits 0 to 4 and only 1 and 3 ticked, successive calls stop on 1 and 3 and then return
   * false.
   */
  public boolean nextRowForPrinting()
  {
    if (printSelection == PRINT_SELECTION_UNKNOWN)
    {
      printSelection = PRINT_SELECTION_NONE;
      for (int i = 0; i < catalogQuery.size(); i++)
      {
        if (catalogQuery.getHitAt(i).selected)
          printSelection = PRINT_SELECTION_SPECIFIED;
      }
      Logger.getInstance().debug(getClass(), "printSelection = " + printSelection);
    }
    catalogQuery.increaseRowPointer();
    if (printSelection == PRINT_SELECTION_SPECIFIED)
    {
      while (catalogQuery.getRowPointer() < catalogQuery.size() && !catalogQuery.getCurrentHit().selected)
        catalogQuery.increaseRowPointer();
    }
    return catalogQuery.getRowPointer() < catalogQuery.size();
  }

  /**
   * Link parameters for the current hit; the ampersands are written as entities because the string
   * goes into an HTML attribute, and the dialog number lets handle detect stale pages.
   */
  public String getHtmlParams()
  {
    String params = "ix=" + Integer.toString(catalogQuery.getRowPointer());
    params += "&amp;dialogNbr=" + Integer.toString(sessionData.dialogNbr);
    params += "&amp;id=" + catalogQuery.getCurrentHit().id;
    return params;
  }

  /**
   * Returns the checkbox at the current hit position, relying on selectChecks having one entry per
   * hit.
   */
  public MustCheckBox getCheckBox()
  {
    return selectChecks[catalogQuery.getRowPointer()];
  }

  public String getMedart()
  {
    return catalogQuery.getCurrentHit().ma;
  }

  /**
   * Returns an empty string on the first hit, so the page can hide the previous link.
   */
  public String getDetailParamsPrevious()
  {
    if (detailIndex < 1)
      return "";

    String params = "ix=" + Integer.toString(detailIndex - 1);
    params += "&amp;dialogNbr=" + Integer.toString(sessionData.dialogNbr);
    params += "&amp;id=" + catalogQuery.getHitAt(detailIndex - 1).id;
    return params;
  }

  /**
   * Returns an empty string on the last hit: with 5 results, detailIndex 4 meets 4 >= 5 - 1.
   */
  public String getDetailParamsNext()
  {
    if (detailIndex >= getResultAmount() - 1)
      return "";

    String params = "ix=" + Integer.toString(detailIndex + 1);
    params += "&amp;dialogNbr=" + Integer.toString(sessionData.dialogNbr);
    params += "&amp;id=" + catalogQuery.getHitAt(detailIndex + 1).id;
    return params;
  }

  /**
   * Converts the zero-based index to a one-based count, so index 2 of 12 hits reads "3" followed
   * by "of 12".
   */
  public String getDetailHeader()
  {
    String header = getTranslation("Details_zu_Fundstelle");
    header += " " + (getDetailIndex() + 1) + " " + getTranslationByFramework("TEXT_OF") + " " + getResultAmount();
    return header;
  }

  public int getDetailIndex()
  {
    return detailIndex;
  }

  /**
   * The book, CD and DVD codes map to image file names; any other code is shown by its media type
   * description, or by the raw code when that type cannot be loaded.
   */
  public String getDetailMedart()
  {
    String medartKb = doKataDetail.getText("MedArtKb");
    if (DoMedArt.StaticShortDescriptions[0].equals(medartKb))
      return "book2.png";
    if (DoMedArt.StaticShortDescriptions[2].equals(medartKb))
      return "cd2.png";
    if ("DVD".equals(medartKb))
      return "dvd2.png";
    if (doMedArt.load(medartKb))
    {
      return doMedArt.getText("MedArtBz");
    }
    return medartKb;
  }

  /**
   * Yields the next detail row on each call and null once all rows are used or there are no hits.
   * detailRowIndex counts calls from the -1 set in handle, and ix counts row slots in source
   * order, so the first call returns the author row. Rows guarded by a setting, SHOW_MEDIENETIK,
   * SHOW_ROOM or an existing reservation date, only use a slot when enabled, because && skips the
   * ++ix otherwise; later rows then move up one slot instead of leaving a gap.
   */
  public KeyValuePair getResultDetailRow()
  {
    int ix;
    if (!isToRun() || catalogQuery.size() == 0)
      return null;
    detailRowIndex++;
    ix = -1;

    if (detailRowIndex == ++ix)
      return getDetailKvpForAutor();
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Titel"), "Titel");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Untertitel"), "UntTitel");

    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Band"), "Bandangabe");

    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Nebeneintraege"), "NebenEintr");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Herausgeber"), "Herausgeb");

    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Mediengesellschaft"), "MedienGese");

    if (detailRowIndex == ++ix)
      return getKeyValuePair(getTranslation("Verlag"), doKataDetail.getVerlagKomplett());

    // The signature row appends a linked system group description only outside the K concept and
    // for a nonempty id other than "SL"; the link searches by that classmark, and DoSystem is
    // created on first need.
    if (detailRowIndex == ++ix)
    {
      String systemBzComment = "";
      String systemId = doKataDetail.getText("SystemId");
      if (!"K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT)) && systemId.length() > 0 && !systemId.equals("SL"))
      {
        if (doSystem == null)
          register(doSystem = new DoSystem(sessionData));
        if (doSystem.load(doKataDetail.getText("SystemId")))
          systemBzComment = " (" + getHrefTag("Main.jsp?classmark=" + doSystem.getText("SystemId")) + highlightSearchValues(doSystem.getText("SystemBz")) + "</a>)";
      }
      return new KeyValuePairAlpha(getTranslation("Signatur"), highlightSearchValues(doKataDetail.getSignatureMax()) + systemBzComment);
    }

    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Auflage"), "Auflage");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Zeitschriftentitel"), "ZeitsTitel");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Jahr"), "Jahrgang");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Fachnotation"), "Fachnota");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Einzelheft"), "Heft");

    // Remark and year are joined and trimmed, so a record with only the year 1999 gives "1999",
    // and a year of zero is suppressed.
    if (detailRowIndex == ++ix)
      return new KeyValuePairAlpha(getTranslation("Erscheinungsjahr"), (doKataDetail.getText("ErschBem") + " " + doKataDetail.getIntAsStringZeroSuppressed("ErschJahr")).trim());
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Erscheinungsland") + " / " + getTranslation("Sprache"), "ErschLand");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Aufnahmejahr"), "AufnJahr");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Bestellnummer"), "BestNr");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("ISBN"), "ISBN");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("ISSN"), "ISSN");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Spieler"), "Spieler");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Alter"), "AlterVoBi");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Dauer"), "Dauer");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Spielart"), "Spielart");


    if (detailRowIndex == ++ix)
      return getDetailKvpForSchlagwort();
    if (detailRowIndex == ++ix)
      return getDetailKvpForInteressenkreis();

    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Koerperschaft"), "Koerpers");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Einheitssachtitel"), "EinhSaTit");

    if (detailRowIndex == ++ix)
    {
      if (doKataDetail.getInt("SpracheNi") > 0 && doSprache.load(doKataDetail.getInt("SpracheNi")))
        return new KeyValuePairAlpha(getTranslation("Sprache"), doSprache.getText("SpracheBz"));
      else
        return new KeyValuePairAlpha(getTranslation("Sprache"), "");
    }
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Uebersetzt_aus"), "Uebersetzt");

    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Reihe"), "Reihe");

    // The extent label changes to the pages label for the media type at position 5 of the static
    // short descriptions.
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation(doKataDetail.getText("MedArtKb").equals(DoMedArt.StaticShortDescriptions[5])? "Seite(n)": "Umfangsangabe"), "Umfang");

    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Illustration"), "Illust");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Beilagen"), "Beilagen");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Fussnote"), "Fussnote");

    if (detailRowIndex == ++ix)
      return new KeyValuePairAlpha(getTranslation("Altersempfehlung"), (doKataDetail.getIntAsStringZeroSuppressed("AltEmpf") + doKataDetail.getText("AltEmpfBem")).trim());
    if (detailRowIndex == ++ix)
      return getDetailKvpForFiles("Main.jsp");
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Statistikgruppe"), "StatGruppe");

    if (detailRowIndex == ++ix)
    {
      // An external link is shown as an anchor opening a new window; an empty value yields an
      // empty row.
      String value = doKataDetail.getText("InfoLink");
      if (value.length() > 0)
        value = "<a href=\"" + value + "\" target=\"_blank\">" + value + "</a>";
      return new KeyValuePairAlpha(getTranslation("Externe_Infos"), value);
    }

    if (detailRowIndex == ++ix)
      return getKeyValuePair(getTranslation("Exemplarzahl"), doKataDetail.getAmountOverview(esd));

    if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_MEDIENETIK) && detailRowIndex == ++ix)
      return getKeyValuePair(getTranslation("Barcode"), doKataDetail.getMedienEtikInfo());

    if (detailRowIndex == ++ix)
      return getKeyValuePair(getTranslation("Medien-Status"), StringFunctions.replaceAll(doKataDetail.getLendState("9", true, esd), "\n", "<br>"));
    if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_ROOM) && detailRowIndex == ++ix)
      return getKeyValuePair(getTranslation("Raum"), doKataDetail.getRaumInfo());
    if (detailRowIndex == ++ix)
      return getDetailKvp(getTranslation("Annotation"), "Annotation");
    if (reservationDate != null && detailRowIndex == ++ix)
      return getKeyValuePair(getTranslation("Vorgemerkt"), new DateString(sessionData.locale, reservationDate).getEditableDateStringShort());

    return null;

  }

  /**
   * Splits the semicolon-separated authors and turns each into a link that searches for that
   * author, with search terms highlighted; "A; B" gives two links joined by " ; ". The row label
   * is the untranslated field name.
   */
  private KeyValuePair getDetailKvpForAutor()
  {
    String links = "";
    StringTokenizer tok = new StringTokenizer(doKataDetail.getText("Autor"), ";");
    while (tok.hasMoreTokens())
    {
      String token = tok.nextToken().trim();
      if (links.length() > 0)
        links += " ; ";
      links += getHrefTag("Main.jsp?author=" + token) + highlightSearchValues(token) + "</a>";
    }
    return new KeyValuePairAlpha("Autor", links);
  }

  /**
   * Same pattern as the author row, with links that search by catchword.
   */
  private KeyValuePair getDetailKvpForSchlagwort()
  {
    String links = "";
    StringTokenizer tok = new StringTokenizer(doKataDetail.getText("Schlagwort"), ";");
    while (tok.hasMoreTokens())
    {
      String token = tok.nextToken().trim();
      if (links.length() > 0)
        links += " ; ";
      links += getHrefTag("Main.jsp?catchword=" + token) + highlightSearchValues(token) + "</a>";
    }
    return new KeyValuePairAlpha(getTranslation("Schlagworte"), links);
  }

  /**
   * Same pattern as the author row, with links that search by interest group.
   */
  private KeyValuePair getDetailKvpForInteressenkreis()
  {
    String links = "";
    StringTokenizer tok = new StringTokenizer(doKataDetail.getText("InterKreis"), ";");
    while (tok.hasMoreTokens())
    {
      String token = tok.nextToken().trim();
      if (links.length() > 0)
        links += " ; ";
      links += getHrefTag("Main.jsp?interest=" + token) + highlightSearchValues(token) + "</a>";
    }
    return new KeyValuePairAlpha(getTranslation("Interessenskreise"), links);
  }

  /**
   * The table print page is used when the table view is selected or print columns are configured;
   * the link carries action=printResult, which resets the print selection in handle.
   */
  public String getPrintLink()
  {
    String jsp = "Print.jsp";
    if (tableListing.isSelected() || !"".equals(Parameter.getInstance().getValue(Parameter.OPAC_PRINT_COLUMNS)))
      jsp = "PrintAsTable.jsp";
    return encode(jsp + "?action=printResult");
  }

  /**
   * Loads the current hit's record and formats it as a bibliography entry, with a separate format
   * for essays.
   */
  public String getPrintListItem()
  {
    doKataDetail.load(catalogQuery.getCurrentHit().id);
    if (doKataDetail.isMediaTypeEssay())
      return Bibliography.getEssayItem(doKataDetail);
    else
      return Bibliography.getOtherItem(doKataDetail);
  }

  /**
   * Parses the configured column list once and caches it; without configuration five default
   * columns are used. The hyphen is a delimiter too, so a name containing one is split into two
   * columns.
   */
  private String[] getPrintColumnNames()
  {
    if (printColumns == null)
    {
      String printColumnString = Parameter.getInstance().getValue(Parameter.OPAC_PRINT_COLUMNS);
      if ("".equals(printColumnString))
        printColumnString = "MedArtKb, Autor, Titel, Signatur, Verfügbarkeit";
      StringTokenizer t = new StringTokenizer(printColumnString, " ,;-|");
      printColumns = new String[t.countTokens()];
      for (int i = 0; i < printColumns.length; i++)
      {
        printColumns[i] = t.nextToken();
      }
    }
    return printColumns;
  }

  /**
   * Uses each column's description as heading, and the raw column name when the record has none,
   * which is the case for the pseudo columns handled in getPrintColumnValues.
   */
  public Vector<String> getPrintColumnHeader()
  {
    Vector<String> result = new Vector<String>();
    for (String printColumn : getPrintColumnNames())
    {
      String label = doKataDetail.getDescription(printColumn);
      if (label == null)
        label = printColumn;
      result.addElement(label);
    }
    return result;
  }

  /**
   * Loads the current hit's record; Signatur and Verfügbarkeit are computed columns, and every
   * other name is read as text whatever its column type.
   */
  public Vector<String> getPrintColumnValues()
  {
    doKataDetail.load(catalogQuery.getCurrentHit().id);
    Vector<String> result = new Vector<String>();
    for (String printColumn : getPrintColumnNames())
    {
      if ("Signatur".equals(printColumn))
        result.addElement(doKataDetail.getSignatureMax());
      else if ("Verfügbarkeit".equals(printColumn))
        result.addElement(doKataDetail.getLendStateCumulated("9", esd));
      else
        result.addElement(doKataDetail.getTextNoMatterWhatTypeOfColumn(printColumn));
    }
    return result;
  }

  /**
   * The label names both the card number and e-mail when e-mail login is enabled.
   */
  public String getLoginUserLabel()
  {
    String result = getTranslation("Ausweis-Nr");
    if (Parameter.getInstance().getValueAsBoolean(Parameter.OPAC_LOGIN_VIA_EMAIL))
      result += " / " + getTranslation("Email");
    return Miscellaneous.getReplacement(result);
  }

  /**
   * A password reset is offered only when a mail server is configured.
   */
  public boolean isPasswordResetAvailable()
  {
    return !"".equals(Parameter.getInstance().getMailServer());
  }

  /**
   * All conditions must hold: the account service is on, reservation is allowed generally or no
   * copy is available, the reader is logged in, the title is not already reserved, and the media
   * type is physical.
   */
  public boolean isReserveButtonToShow()
  {
    return Parameter.getInstance().isOpacAccountService()
    &&
    (Parameter.getInstance().getValueAsBoolean(Parameter.ALLOW_MEDIA_RESERVATION) ||
      doKataDetail.getNbrOfAvailableMedia() == 0)
    &&
    ExtendedSessionData.PERSONALIZATION_LOGGED_IN == esd.personalization
    &&
    reservationDate == null
    &&
    DoMedArt.isPhysical(doKataDetail.getText(A.MEDART_KB));
  }

  public String getCoverCode()
  {
    String token = "50a15417-b010-4fd0-a8d6-01fe2fb6ee44";
    return "<a href=\"" + token + "\">" + token + "</a>";
  }

  /**
   * Opens a cursor over all catchword chains, creating the data object on first use;
   * hasMoreCatchword and nextCatchword then walk it.
   */
  private void prepareCatchwords()
  {
    if (doSchlagwKet == null)
      register(doSchlagwKet = new DoSchlagwKet(sessionData));
    doSchlagwKet.select("*", (String)null, "SchlagwKet");
  }

  /**
   * Advances the cursor and must be called before each nextCatchword, which reads the current row.
   */
  public boolean hasMoreCatchword()
  {
    return doSchlagwKet.nextRow();
  }


  public String nextCatchword()
  {
    String catchword = doSchlagwKet.getText("SchlagwKet");
    return getHrefTag("Main.jsp?catchword=" + catchword) + catchword + "</a>";
  }

  /**
   * Opens a cursor over all interest groups, walked by hasMoreInteresgroup and nextInteresgroup in
   * the same order as the catchword list.
   */
  private void prepareInterestgrouplist()
  {
    if (doInterKreis == null)
      register(doInterKreis = new DoInterKreis(sessionData));
    doInterKreis.select("*", (String)null, "InterKreis");
  }

  public boolean hasMoreInteresgroup()
  {
    return doInterKreis.nextRow();
  }

  public String nextInteresgroup()
  {
    String interKreis = doInterKreis.getText("InterKreis");
    return getHrefTag("Main.jsp?interest=" + interKreis) + interKreis + "</a>";
  }

  /**
   * Reads the column from the record loaded by nextRowWithWholeRecord. A language number is
   * resolved to its description, with 0 or less giving an empty string, and dates and timestamps
   * are shown in the session locale's short date format.
   */
  public String getValueOfAdditionalColumn(String addCol)
  {
    Object object = "";
    if ("SpracheNi".equalsIgnoreCase(addCol))
    {
      int spracheNi = getDoKataList().getInt(addCol);
      if (spracheNi > 0)
      {
        if (doSprache == null)
          register(doSprache = new DoSprache(sessionData));
        doSprache.load(spracheNi);
        object = doSprache.getText("SpracheBz");
      }
    } else
      object = getDoKataList().getObject(addCol);
    if (object instanceof java.sql.Date)
      object = new DateString(sessionData.locale, (Date)object).getEditableDateStringShort();
    else if (object instanceof java.sql.Timestamp)
      object = new DateString(sessionData.locale, (Timestamp)object).getEditableDateStringShort();

    return object.toString();
  }

  /**
   * Writes the requested file of the loaded record into the temp/files folder under the
   * application's real path and returns its path below the context path, or null when the name
   * leads outside that folder or creation fails. The creator is built once and keeps the record
   * objects it was given.
   */
  private String createFile(String fileName)
  {
    Logger.getInstance().debug(getClass(), sessionData.realpath + " used as sessionData.realpath");
    String outputFolder = sessionData.realpath;
    String tempFolderName = "files";
    if (fileName != null && !isInsideFolder(new File(new File(outputFolder, "temp"), tempFolderName), fileName))
    {
      Logger.getInstance().warn(getClass(), "file name " + fileName + " is outside of the output folder");
      return null;
    }
    if (serverFileCreator == null)
      serverFileCreator = new ServerFileCreator(outputFolder, tempFolderName, doKataDetail, doKatDatei, A.DATEINAME.getFieldName(), "DateiDat", A.DATEIDATEN.getFieldName());
    Logger.getInstance().debug(getClass(), "creating file " + fileName + " using session ID " + tempFolderName + " in folder " + outputFolder);
    String result = serverFileCreator.createFile(fileName);
    Logger.getInstance().debug(getClass(), "result of createFile = " + result);
    if (result == null)
      return null;
    return sessionData.global.contextPath + File.separatorChar + "temp" + File.separatorChar + tempFolderName + File.separatorChar + fileName;
  }

  /**
   * Both paths are made canonical, so a name like "../x" resolves outside the folder and fails the
   * prefix test; the added separator keeps a sibling folder such as "files2" from passing. Any
   * IOException counts as outside.
   */
  private static boolean isInsideFolder(File folder, String fileName)
  {
    try
    {
      String base = folder.getCanonicalPath() + File.separator;
      return new File(folder, fileName).getCanonicalPath().startsWith(base);
    } catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Frees the query's resources and destroys the page session before the base class runs its own
   * cleanup.
   */
  public void jspDestroyConsequences()
  {
    catalogQuery.free();
    sessionData.jspSession.destroy();
    super.jspDestroyConsequences();
  }
}
