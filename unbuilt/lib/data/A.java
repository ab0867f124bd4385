/*
 * Declares shared static constants, each an attribute descriptor for one column. Each pairs a
 * readable German description with a column name, and the char, varchar and some numeric ones add
 * a trailing integer. A constant's type (numeric, char, varchar, boolean, date or blob) selects
 * which attribute class describes the column. As static final fields, the descriptors are created
 * once when the class loads and are shared by every user.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BlobAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

public class A
{
    /**
     * These three internal numbers carry no trailing integer, unlike the sized numeric attributes
     * further down.
     */
    public static final AbstractAttribute LESER_NI = new NumericAttribute("Leser, int. Nr.", "LeserNi");
    public static final AbstractAttribute KATALOG_NI = new NumericAttribute("Katalognummer intern", "KatalogNi");
    public static final AbstractAttribute MEDIEN_NI = new NumericAttribute("Mediennummer intern", "MedienNi");
    public static final AbstractAttribute JAHRGANG = new CharAttribute("Jahrgang (Schild-NRW)", "Jahrgang", 5);
    /**
     * The only boolean attribute declared here.
     */
    public static final AbstractAttribute NICHTOEFF = new BooleanAttribute("Nicht-öffentlich", "Nichtoeff");

    /**
     * The three system group columns share the size 15 and differ only in their numbered column
     * names.
     */
    public static final AbstractAttribute SYSTEMID = new CharAttribute("Systematikgruppe", "SystemId", 15);
    public static final AbstractAttribute SYSTEM2ID = new CharAttribute("Systematikgruppe 2", "System2Id", 15);
    public static final AbstractAttribute SYSTEM3ID = new CharAttribute("Systematikgruppe 3", "System3Id", 15);

    /**
     * SIGNFORT is the one varchar in this block of short text columns; the others here are char.
     */
    public static final AbstractAttribute SIGNFORT = new VarcharAttribute("Signaturfortsetzung", "SignFort", 20);
    /**
     * without language support
     */
    public static final AbstractAttribute NUTZUNGSDAUER = new NumericAttribute("Nutzungsdauer", "NutzDauer");
    /**
     * with language support
     */
    public static final AbstractAttribute NUTZUNGSDAUER_FS1 = new NumericAttribute("Nutzungsdauer Fremdsprache 1", "NutzDauer1");
    /**
     * The four language variants use the column names NutzDauer1 to NutzDauer4, numbered to match
     * their descriptions.
     */
    public static final AbstractAttribute NUTZUNGSDAUER_FS2 = new NumericAttribute("Nutzungsdauer Fremdsprache 2", "NutzDauer2");
    public static final AbstractAttribute NUTZUNGSDAUER_FS3 = new NumericAttribute("Nutzungsdauer Fremdsprache 3", "NutzDauer3");
    public static final AbstractAttribute NUTZUNGSDAUER_FS4 = new NumericAttribute("Nutzungsdauer Fremdsprache 4", "NutzDauer4");

    public static final AbstractAttribute KURS_KB = new CharAttribute("Kurs-Kurzbezeichnung", "KursKb", 20);

    public static final AbstractAttribute ZWEIGID_ID = new CharAttribute("Zweig", "ZweigId", 3);
    public static final AbstractAttribute BILINGUAL_ID = new CharAttribute("Bilingual, ID", "BilingId", 10);
    /**
     * EXTERN_ID has size 64, the largest of the char attributes in this class.
     */
    public static final AbstractAttribute EXTERN_ID = new CharAttribute("Externe ID, z.B. in Schulverwaltung", "ExternId", 64);
    public static final AbstractAttribute PARM_ID = new CharAttribute("Parameter-Id", "ParmId", 10);
    /**
     * A single character of size 1.
     */
    public static final AbstractAttribute GESCHLECHT = new CharAttribute("Geschlecht, ID", "Geschlecht", 1);

    /**
     * The cumulation date exists both as one date column and as separate numeric parts: year 4,
     * month 2, day 2 and weekday 1.
     */
    public static final AbstractAttribute KUMULDATUM = new DateAttribute("Kumlationsdatum / Kumulationstag", "KumulDatum");
    public static final AbstractAttribute KUMULJAHR = new NumericAttribute("Kumulationsjahr", "KumulJahr", 4);
    public static final AbstractAttribute KUMULMONAT = new NumericAttribute("Kumulationsmonat", "KumulMonat", 2);
    public static final AbstractAttribute KUMULTAG = new NumericAttribute("Kumulationstag", "KumulTag", 2);
    public static final AbstractAttribute KUMULWOCHENTAG = new NumericAttribute("Kumulations-Wochentag", "KumulWoTag", 1);

    /**
     * ALTER has size 3, while the counts below (stock, additions, removals, visits, loans) have
     * none.
     */
    public static final AbstractAttribute ALTER = new NumericAttribute("Alter", "Alter", 3);
    public static final AbstractAttribute BESTAND = new NumericAttribute("Bestand", "Bestand");
    public static final AbstractAttribute NEUZUGANG = new NumericAttribute("Neuzugang", "Neuzugang");
    public static final AbstractAttribute ABGANG = new NumericAttribute("Abgang", "Abgang");
    public static final AbstractAttribute BESUCHE = new NumericAttribute("Besuche", "Besuche");
    public static final AbstractAttribute ANZLEIH = new NumericAttribute("Anzahl Ausleihen", "AnzLeih");

    /**
     * PLZ is a varchar of size 5 rather than a numeric attribute.
     */
    public static final AbstractAttribute PLZ = new VarcharAttribute("Postleitzahl", "PLZ", 5);

    public static final AbstractAttribute LESERGRUNI = new NumericAttribute("Leser-Gruppe", "LeserGruNi");

    /**
     * A stored file is described by three columns: its internal number, a name of size 254, and
     * the data itself as a blob.
     */
    public static final AbstractAttribute DATEI_NI = new NumericAttribute("Dateinummer intern", "DateiNi");
    public static final AbstractAttribute DATEINAME = new VarcharAttribute("Dateiname", "DateiName", 254);
    public static final AbstractAttribute DATEIDATEN = new BlobAttribute("Dateidaten", "DateiDaten");
}
