/*
 * Holds one static final attribute object for each database column: date, varchar, numeric, char,
 * boolean, decimal and blob attributes from de.lorvatra.dataobj. Each constructor gets a
 * descriptive label followed by the column name, and many also get a number. Data objects pass
 * these shared constants to their getters and setters, as CumulationDo.set does with A.KUMULJAHR.
 * Other code reads the same columns by their column-name string, as AuslGruBuffer does with
 * "AuslGruNi" and "position".
 */
package lib.data;

import de.lorvatra.dataobj.BlobAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.DecimalAttribute;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

/**
 * This class is the central point of the data management. All
 * database fields are accessed within the program by this
 * entries. (DatenAttribute).
 */
public class A {

    // ** begin data attribute definitions **

    public static final DateAttribute ERFASS_DAT = new DateAttribute("Erfassungsdatum", "ErfassDat");
    /**
     * Character attributes pass a third argument, 20 here, while ERFASS_DAT above passes only
     * label and column.
     */
    public static final VarcharAttribute ERFASS_ANW = new VarcharAttribute("Erfassungsanwender", "ErfassAnw", 20);
    /**
     * Every constant here whose column name ends in Ni, from LeserNi to SpecialDayNi, is a
     * NumericAttribute with no third argument.
     */
    public static final NumericAttribute LESER_NI = new NumericAttribute("Leser, iinterne Nummer", "LeserNi");
    public static final CharAttribute AUSWEIS_ID = new CharAttribute("Ausweis-ID", "AusweisId", 20);
    public static final NumericAttribute KATALOG_NI = new NumericAttribute("Katalognummer intern", "KatalogNi");
    public static final NumericAttribute MEDIEN_NI = new NumericAttribute("Mediennummer intern", "MedienNi");
    public static final CharAttribute MEDART_KB = new CharAttribute("Medienart", "MedArtKb", 3);
    public static final CharAttribute JAHRGANG = new CharAttribute("Jahrgang (Schild-NRW)", "Jahrgang", 5);
    public static final CharAttribute KLASSENSTU = new CharAttribute("Klassenstufe (Jahrgang)", "Klassenstu", 5);
    public static final BooleanAttribute NICHTOEFF = new BooleanAttribute("Nicht-\u00f6ffentlich", "Nichtoeff");
    /**
     * These three attributes share type and number, and their column names differ only by the
     * digit.
     */
    public static final CharAttribute SYSTEMID = new CharAttribute("Systematikgruppe", "SystemId", 15);
    public static final CharAttribute SYSTEM2ID = new CharAttribute("Systematikgruppe 2", "System2Id", 15);
    public static final CharAttribute SYSTEM3ID = new CharAttribute("Systematikgruppe 3", "System3Id", 15);
    public static final NumericAttribute KLARSYST_NI = new NumericAttribute("Klartext-Systematik, interne Nummer", "KlarSystNi");
    public static final VarcharAttribute SIGNFORT = new VarcharAttribute("Signaturfortsetzung", "SignFort", 20);
    public static final NumericAttribute NUTZUNGSDAUER = new NumericAttribute("Nutzungsdauer", "NutzDauer");
    /**
     * These four variants of NUTZUNGSDAUER map to columns NutzDauer1 to NutzDauer4.
     */
    public static final NumericAttribute NUTZUNGSDAUER_FS1 = new NumericAttribute("Nutzungsdauer Fremdsprache 1", "NutzDauer1");
    public static final NumericAttribute NUTZUNGSDAUER_FS2 = new NumericAttribute("Nutzungsdauer Fremdsprache 2", "NutzDauer2");
    public static final NumericAttribute NUTZUNGSDAUER_FS3 = new NumericAttribute("Nutzungsdauer Fremdsprache 3", "NutzDauer3");
    public static final NumericAttribute NUTZUNGSDAUER_FS4 = new NumericAttribute("Nutzungsdauer Fremdsprache 4", "NutzDauer4");
    public static final CharAttribute KURS_KB = new CharAttribute("Kurs-Kurzbezeichnung", "KursKb", 20);
    public static final CharAttribute RELIGIONID = new CharAttribute("Kurzbezeichnung Religion", "ReligionId", 10);
    public static final CharAttribute ZWEIGID = new CharAttribute("Kurzbezeichnung Zweig / Profil", "ZweigId", 10);
    public static final CharAttribute FRMDSPRAKB = new CharAttribute("Kurzbezeichnung Fremdsprache", "FrmdSpraKb", 10);
    public static final CharAttribute BILINGUAL_ID = new CharAttribute("Bilingual, ID", "BilingId", 10);
    public static final CharAttribute EXTERN_ID = new CharAttribute("Externe ID, z.B. in Schulverwaltung", "ExternId", 64);
    public static final CharAttribute PARM_ID = new CharAttribute("Parameter-Id", "ParmId", 10);
    public static final CharAttribute GESCHLECHT = new CharAttribute("Geschlecht, ID", "Geschlecht", 1);
    /**
     * CumulationDo.set fills the KUMUL group from a BasicStatisticKey. KUMULDATUM gets the day at
     * midnight, and the year, month and day go into KUMULJAHR, KUMULMONAT and KUMULTAG.
     */
    public static final DateAttribute KUMULDATUM = new DateAttribute("Kumlationsdatum / Kumulationstag", "KumulDatum");
    /**
     * The numbers 4, 2, 2 and 1 match a four-digit year, months 1 to 12, days 1 to 31 and Calendar
     * weekdays 1 to 7.
     */
    public static final NumericAttribute KUMULJAHR = new NumericAttribute("Kumulationsjahr", "KumulJahr", 4);
    public static final NumericAttribute KUMULMONAT = new NumericAttribute("Kumulationsmonat", "KumulMonat", 2);
    public static final NumericAttribute KUMULTAG = new NumericAttribute("Kumulationstag", "KumulTag", 2);
    public static final NumericAttribute KUMULWOCHENTAG = new NumericAttribute("Kumulations-Wochentag", "KumulWoTag", 1);
    public static final NumericAttribute ALTER = new NumericAttribute("Alter", "Alter", 3);
    /**
     * CumulationDo.set writes BasicStatisticValues.amount here. inflow, outflow and loans go to
     * NEUZUGANG, ABGANG and ANZLEIH.
     */
    public static final NumericAttribute BESTAND = new NumericAttribute("Bestand", "Bestand");
    public static final NumericAttribute NEUZUGANG = new NumericAttribute("Neuzugang", "Neuzugang");
    public static final NumericAttribute ABGANG = new NumericAttribute("Abgang", "Abgang");
    public static final NumericAttribute BESUCHE = new NumericAttribute("Besuche", "Besuche");
    public static final NumericAttribute ANZLEIH = new NumericAttribute("Anzahl Ausleihen", "AnzLeih");
    public static final VarcharAttribute PLZ = new VarcharAttribute("Postleitzahl", "PLZ", 5);
    public static final NumericAttribute LESERGRUNI = new NumericAttribute("Leser-Gruppe", "LeserGruNi");
    public static final NumericAttribute DATEI_NI = new NumericAttribute("Dateinummer intern", "DateiNi");
    /**
     * Only the file name has a length, 254. The file content below is the table's only
     * BlobAttribute.
     */
    public static final VarcharAttribute DATEINAME = new VarcharAttribute("Dateiname", "DateiName", 254);
    public static final BlobAttribute DATEIDATEN = new BlobAttribute("Dateidaten", "DateiDaten");
    /**
     * AuslGruBuffer matches a reader to a group through leser.getInt(A.AUSLGRUNI) and treats 0 as
     * no group.
     */
    public static final NumericAttribute AUSLGRUNI = new NumericAttribute("Ausleihgruppe, Ni", "AuslGruNi");
    /**
     * AuslGruBuffer looks groups up by the AuslGruBz label and follows AuslGruBzF to the next
     * group's label. Both have 60.
     */
    public static final VarcharAttribute AUSLGRUBZ = new VarcharAttribute("Ausleihgruppe, Bezeichnung", "AuslGruBz", 60);
    public static final VarcharAttribute AUSLGRUBZF = new VarcharAttribute("Ausleihgruppe nachfolgend, Bezeichnung", "AuslGruBzF", 60);
    public static final NumericAttribute BENUTZER_NI = new NumericAttribute("Benutzer, Identnummer", "BenutzerNi");
    public static final CharAttribute BENUTZER_ID = new CharAttribute("Benutzer-ID", "BenutzerId", 20);
    public static final CharAttribute MEDIENETIK = new CharAttribute("Medien-Etikett", "MedienEtik", 20);
    public static final CharAttribute SERIENNR = new CharAttribute("Seriennummer", "SerienNr", 20);
    /**
     * The numbers match the printed forms: a hyphenated ISBN-13 has 17 characters and an ISSN has
     * 9.
     */
    public static final CharAttribute ISBN = new CharAttribute("ISBN (Druckausgabe)", "ISBN", 17);
    public static final CharAttribute ISSN = new CharAttribute("ISSN", "ISSN", 9);
    public static final NumericAttribute GEBURTSJAHR = new NumericAttribute("Geburtsjahr", "GeburtJahr");
    public static final DateAttribute KAUF_DAT = new DateAttribute("Kaufdatum", "KaufDat");
    public static final DateAttribute DAT_AUSL_LTZ = new DateAttribute("Datum der letzten Ausleihe", "DatAuslLtz");
    public static final CharAttribute POSTEN_KB = new CharAttribute("Standard-Posten, Kurzbezeichnung", "PostenKb", 20);
    public static final CharAttribute LES_POS_VAL = new CharAttribute("Leserposten-Wert", "LesPosVal", 1);
    /**
     * PREIS and MAHNGEBUEHR are the only DecimalAttribute constants.
     */
    public static final DecimalAttribute PREIS = new DecimalAttribute("Preis", "Preis");
    public static final NumericAttribute FRIST = new NumericAttribute("Ausleihfrist in Tagen", "Frist");
    public static final NumericAttribute RECHPOST_NI = new NumericAttribute("Rechnungsposten, interne Nummer", "RechPostNi");
    public static final NumericAttribute BESCHAED_NI = new NumericAttribute("Besch\u00e4digungsnummer intern", "BeschaedNi");
    public static final NumericAttribute MANDANT_NI = new NumericAttribute("Mandant, interne Nummer", "MandantNi");
    public static final NumericAttribute ANWESEND_NI = new NumericAttribute("Anwesenheitseintrag, interne Nummer", "AnwesendNi");
    public static final CharAttribute LIZENZ_SCHL = new CharAttribute("Lizenzschluessel", "LizenzSchl", 30);
    public static final VarcharAttribute RAUMBEZ = new VarcharAttribute("Raum", "RaumBez", 60);
    public static final CharAttribute ZWEIGST_KB = new CharAttribute("Kurzbezeichnung der Zweigstelle", "ZweigstKb", 3);
    /**
     * Here the constant name and the column name differ. The column is "position", which
     * AuslGruBuffer reads into sortierung.
     */
    public static final NumericAttribute SORTPOS = new NumericAttribute("Pos", "position");
    public static final NumericAttribute ZUSTAND = new NumericAttribute("Medienzustand", "Zustand");
    public static final NumericAttribute MED_ABG_GRND_NI = new NumericAttribute("Medien-Abgangsgrund, interne Nummer", "MedAbgGrNi");
    public static final DateAttribute MAHNDATUM = new DateAttribute("Mahndatum", "Mahndatum");
    public static final DecimalAttribute MAHNGEBUEHR = new DecimalAttribute("Mahngeb\u00fchr", "MaGebuehr");
    public static final NumericAttribute RECHN_NR = new NumericAttribute("Rechnungsnummer", "RechnNr");
    public static final VarcharAttribute AUSL_ANW = new VarcharAttribute("Ausleihanwender", "AuslAnw", 20);
    public static final NumericAttribute KATADUPL_NI = new NumericAttribute("Katalogduplikatsgruppe, interne Nummer", "KataDuplNi");
    public static final NumericAttribute NICHTVF_NI = new NumericAttribute("Nichtverfuegbarkeitsgrund, interne Nummer", "NichtVfNi");
    public static final VarcharAttribute NICHTVF_BZ = new VarcharAttribute("Nichtverf\u00fcgbarkeitsgrund", "NichtVfBz", 60);
    /**
     * AuslGruBuffer reads this column by the string "StOrtNi".
     */
    public static final NumericAttribute STORTNI = new NumericAttribute("Standort, interne Nummer", "StOrtNi");
    /**
     * Unlike most labels in the table, this one is in English, and it takes 255.
     */
    public static final VarcharAttribute REPORT_MSG = new VarcharAttribute("Displayed message on reports", "reportMsg", 255);
    /**
     * The SPECIAL_DAY group has a numeric key, start and end dates, a description of 60 and a type
     * of 6.
     */
    public static final NumericAttribute SPECIAL_DAY_NI = new NumericAttribute("Schlieungnummer intern", "SpecialDayNi");
    public static final DateAttribute SPECIAL_DAY_START = new DateAttribute("Schlieungsdatum", "SpecialDayStart");
    public static final DateAttribute SPECIAL_DAY_END = new DateAttribute("Schlieungsdatum bis", "SpecialDayEnd");
    public static final VarcharAttribute SPECIAL_DAY_DESCRIPTION = new VarcharAttribute("Schlieungsgrund", "SpecialDayDescription", 60);
    public static final VarcharAttribute SPECIAL_DAY_TYPE = new VarcharAttribute("The kind of special day", "SpecialDayType", 6);
    /**
     * Salutation text takes 127, the largest number after DATEINAME and REPORT_MSG.
     */
    public static final VarcharAttribute SALUTATION = new VarcharAttribute("Salutation", "Salutation", 127);
}
