/*
 * Creates the application's database schema and upgrades it step by step, on top of
 * TableCreatorStd. getAllDataObjects builds one instance of each entity, and getAllEntityInfos
 * hands that list to the base class. isCreationNecessary reports whether the catalogue table is
 * missing. For an existing database, getUpdateLevel probes tables and columns from the newest
 * level to the oldest and yields the lowest one that is missing. updateDatabase then runs every
 * upgrade block from that level upward in ascending order, and some blocks also migrate or seed
 * data. tablesCreated seeds a fresh database; several steps discard the cached Parameter instance
 * and reopen Global's main connection before they touch data.
 */
package lib.common;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataUtil;
import de.lorvatra.dataobj.DirectDataObject;
import de.lorvatra.dataobj.DoChangeLog;
import de.lorvatra.dataobj.EntityInfo;
import de.lorvatra.dataobj.IdManager;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.TableCreatorStd;
import de.lorvatra.io.Logger;
import de.lorvatra.util.KeyValuePairAlpha;
import de.lorvatra.util.StringFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import lib.data.A;
import lib.data.DoAnwesend;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoAuslHist;
import lib.data.DoAuslK;
import lib.data.DoBedarPos;
import lib.data.DoBedarfPl;
import lib.data.DoBeschaed;
import lib.data.DoBestellP;
import lib.data.DoBilingual;
import lib.data.DoFachber;
import lib.data.DoFrmdSpra;
import lib.data.DoIdent;
import lib.data.DoInterKreis;
import lib.data.DoKatAuslgru;
import lib.data.DoKatDatei;
import lib.data.DoKatPending;
import lib.data.DoKata;
import lib.data.DoKataDupl;
import lib.data.DoKataKurse;
import lib.data.DoKataNutz;
import lib.data.DoKauf;
import lib.data.DoKlarSyst;
import lib.data.DoKurse;
import lib.data.DoLegrMedart;
import lib.data.DoLeser;
import lib.data.DoLeserAbg;
import lib.data.DoLeserBuchInfo;
import lib.data.DoLeserGru;
import lib.data.DoLeserKurse;
import lib.data.DoLeserPostn;
import lib.data.DoLizenz;
import lib.data.DoMahnGeri;
import lib.data.DoMahnung;
import lib.data.DoMandant;
import lib.data.DoMedAbgGrnd;
import lib.data.DoMedArt;
import lib.data.DoMediAbh;
import lib.data.DoMedien;
import lib.data.DoMedienAbg;
import lib.data.DoNichtVf;
import lib.data.DoParam;
import lib.data.DoParamUser;
import lib.data.DoPosten;
import lib.data.DoProjekt;
import lib.data.DoRechMahn;
import lib.data.DoRechnung;
import lib.data.DoReihe;
import lib.data.DoReligion;
import lib.data.DoSchadCodes;
import lib.data.DoSchlagwKet;
import lib.data.DoSchlagwort;
import lib.data.DoSpecialDay;
import lib.data.DoSperrKat;
import lib.data.DoSperrung;
import lib.data.DoSprache;
import lib.data.DoStandort;
import lib.data.DoStatLeser;
import lib.data.DoStatMedien;
import lib.data.DoSynonyme;
import lib.data.DoSystem;
import lib.data.DoTermRepla;
import lib.data.DoUser;
import lib.data.DoVormerkung;
import lib.data.DoZweig;
import lib.data.DoZweigst;
import lib.tasks.database.MigrateDoClosedToDoSpecialDays;

/**
 * Supplies the entity list, the schema probes, the upgrade blocks and the seed data that the
 * generic creator in TableCreatorStd works with.
 */
public class TableCreator extends TableCreatorStd {
	
	/**
	 * Upgrade levels, one per schema step, where only their order matters. getUpdateLevel returns
	 * the lowest level whose probe fails, and updateDatabase runs each block whose constant is
	 * greater than or equal to that level. The values are not contiguous (there is no 16 and no
	 * 33), and several levels have no block of their own, so a run that starts at such a level
	 * begins with the next higher block.
	 */
	public static final int UPDATE_USER = 1;
	public static final int UPDATE_STATISTIC = 2;
	public static final int UPDATE_PARAMETER = 3;
	public static final int UPDATE_CATCHWORD = 4;
	public static final int UPDATE_ESSAY = 5;
	public static final int UPDATE_RESERVATION = 6;
	public static final int UPDATE_INFOLINK = 7;
	public static final int UPDATE_IDENTCNT = 8;
	public static final int UPDATE_ANTOLIN = 9;
	public static final int UPDATE_SUCHFELD = 10;
	public static final int UPDATE_GAMES = 11;
	public static final int UPDATE_KATPENDING = 12;
	public static final int UPDATE_KURSE = 13;
	public static final int UPDATE_STAT_INDEX = 14;
	public static final int UPDATE_MEDIABH = 15;
	public static final int UPDATE_RELIGION = 17;
	public static final int UPDATE_RECHNUNG = 18;
	public static final int UPDATE_LESERNACHRICHT = 19;
	public static final int UPDATE_SIGN3 = 20;
	public static final int UPDATE_RECH_KAT = 21;
	public static final int UPDATE_JAHRGANG = 22;
	public static final int UPDATE_KATAUSLGRU = 23;
	public static final int UPDATE_WAEHRUNG = 24;
	public static final int UPDATE_KLARTEXTSYSTEMATIK = 25;
	public static final int UPDATE_GERICHTLICHES_MAHNVERFAHREN = 26;
	public static final int UPDATE_MEDIEN_ABGANG = 27;
	public static final int UPDATE_CHANGE_LOG = 28;
	public static final int UPDATE_MANDANT = 29;
	public static final int UPDATE_FREMDSPRACHE = 30;
	public static final int UPDATE_SYNONYME = 31;
	public static final int UPDATE_TONSPUREN = 32;
	public static final int UPDATE_PROJEKT = 34;
	public static final int UPDATE_ACRONYM = 35;
	public static final int UPDATE_USER_PROLONG = 36;
	public static final int UPDATE_KLASSENSTUFE = 37;
	public static final int UPDATE_LESER_BUCH_INFO = 38;
	public static final int UPDATE_NICHT_OEFFENTLICH = 39;
	public static final int UPDATE_KLASSENSTUFE_2_BIS_4 = 40;
	public static final int UPDATE_KATA_KURSE = 41;
	public static final int UPDATE_NUTZDAUER = 42;
	public static final int UPDATE_NUTZDAUER_2 = 43;
	public static final int UPDATE_DOKUMENTE = 44;
	public static final int UPDATE_AUSLK = 45;
	public static final int UPDATE_AUSLGRUFOLGE = 46;
	public static final int UPDATE_SEPA = 47;
	public static final int UPDATE_GEBURTSJAHR = 48;
	public static final int UPDATE_ALTERSEMPFEHLUNGSBEMERKUNG = 49;
	public static final int UPDATE_LETZTE_AUSLEIHE = 50;
	public static final int UPDATE_STANDARDPOSTEN = 51;
	public static final int UPDATE_BESCHAED_RECHNUNG = 52;
	public static final int UPDATE_SEPA_NICHT_VORGESEHEN = 53;
	public static final int UPDATE_RECHNUNG_VON_BESCHAEDIGUNG = 54;
	public static final int UPDATE_HOCHSTUFUNG = 55;
	public static final int UPDATE_ZS_ABO = 56;
	public static final int UPDATE_BILD_EIGEN = 57;
	public static final int UPDATE_ANWESENHEIT = 58;
	public static final int UPDATE_LIZENZSCHLUESSEL = 59;
	public static final int UPDATE_BUCHSATZ = 60;
	public static final int UPDATE_LIZENZSCHLUESSEL_LAENGE = 61;
	public static final int UPDATE_VERBRAUCH = 62;
	public static final int UPDATE_ABGANGSGRUENDE = 63;
	public static final int UPDATE_RECHNUNG_NACH_MAHNUNG = 64;
	public static final int UPDATE_BENUTZER_AUSLK = 65;
	public static final int UPDATE_AUSLGRUARCHIV = 66;
	public static final int UPDATE_ALTERSKONTROLLE = 67;
	public static final int UPDATE_PASSBILD = 68;
	public static final int UPDATE_STANDORT = 69;
	public static final int UPDATE_DUPLIKAT = 70;
	public static final int UPDATE_SPECIAL_DAY = 71;
	public static final int UPDATE_SALUTATION = 72;
	/**
	 * Highest level. getUpdateLevel returns NOTHING_TO_DO unless one of its five first probes
	 * fails, so a newer step is only detected if its probe sits in that fast pass and its block
	 * follows the last one in updateDatabase.
	 */
	public static final int UPDATE_REPORT_MSG = 73;
	
	/**
	 * Uses the Global singleton as the construction details for every entity.
	 */
	public static DataObject[] getAllDataObjects() {
		return getAllDataObjects(Global.getInstance());
	}
	
	/**
	 * Allocates a new instance of every entity on each call. The last five entries use their
	 * no-argument constructors, so they do not receive docd.
	 */
	public static DataObject[] getAllDataObjects(DataObjectConstructionDetails docd) {
		return new DataObject[]{
				new DoIdent(docd), new DoParam(docd), new DoUser(docd), new DoKata(docd), new DoMedien(docd), new DoLeser(docd), new DoAusl(docd),
				new DoNichtVf(docd), new DoSpecialDay(docd), new DoMedArt(docd), new DoSystem(docd), new DoSperrung(docd), new DoSperrKat(docd),
				new DoLeserGru(docd), new DoAuslGru(docd), new DoStatMedien(docd), new DoSchlagwort(docd), new DoVormerkung(docd),
				new DoAuslHist(docd), new DoTermRepla(docd), new DoSchlagwKet(docd), new DoKatPending(docd), new DoKurse(docd),
				new DoLeserKurse(docd), new DoKataKurse(docd), new DoMediAbh(docd), new DoMahnung(docd), new DoRechnung(docd),
				new DoKauf(docd), new DoKatAuslgru(docd), new DoFachber(docd), new DoBedarfPl(docd), new DoBedarPos(docd),
				new DoBestellP(docd), new DoKlarSyst(docd), new DoMahnGeri(docd), new DoMedienAbg(docd), new DoLeserAbg(docd), new DoSprache(docd),
				new DoReihe(docd), new DoInterKreis(docd), new DoChangeLog(docd), new DoMandant(docd), new DoFrmdSpra(docd), new DoReligion(docd),
				new DoSynonyme(docd), new DoParamUser(docd), new DoBeschaed(docd), new DoProjekt(docd), new DoLegrMedart(docd), 
				new DoLeserBuchInfo(docd), new DoZweig(docd), new DoBilingual(docd), new DoKataNutz(docd), new DoKatDatei(docd), new DoAuslK(docd),
				new DoPosten(docd), new DoLeserPostn(docd), new DoAnwesend(docd), new DoLizenz(docd), new DoMedAbgGrnd(), new DoRechMahn(),
				new DoSchadCodes(), new DoStandort(), new DoKataDupl()
		};
	}
	
	/**
	 * Binds the base creator to the same Global singleton whose connections and parameters the
	 * update steps below use.
	 */
	public TableCreator() {
		super(Global.getInstance());
	}
	
	/**
	 * The DataObject[] is returned as EntityInfo[] through Java array covariance, and every call
	 * builds fresh instances.
	 */
	protected EntityInfo[] getAllEntityInfos() {
		return getAllDataObjects(); 
	}
	
	/**
	 * The condition 1 = 0 means no rows are read, so only a missing Katalog table or another SQL
	 * error raises SQLException and yields true. Only this one table is probed, so a database that
	 * has Katalog but lacks other tables reports false.
	 */
	public boolean isCreationNecessary() {
		boolean creationRequired = false;
		DoKata doKata = new DoKata();
		try {
			doKata.openQueryThrowException("select * from Katalog where 1 = 0");
			doKata.closeQuery();
		}
		// some tables do not exist
		catch (SQLException e) {
			creationRequired = true;
		}
		return creationRequired; 
	}

	/**
	 * Fixed name, independent of any configuration or parameter.
	 */
	public String getDatabaseName() {
		return "Perpustakaan";
	}
	
	/**
	 * Each probe fails when openQuery returns false, or when openQueryThrowException throws inside
	 * a try block, and every failure overwrites updateLevel. Probes run from the newest level to
	 * the oldest, so the returned value is the lowest failing level. Example: if the StandOrt
	 * table (69) and the Leser column Buchsatz (60) are both missing, updateLevel becomes 69 in
	 * the fast pass, then 60 further down, and 60 is returned.
	 */
	public int getUpdateLevel() {
		
		// Stays NOTHING_TO_DO only if all five fast-pass probes succeed.
		int updateLevel = NOTHING_TO_DO;
		
		DoLeser doleser = new DoLeser();
		// Newest probe. Its column name comes from A.REPORT_MSG rather than a literal.
		if (!doleser.openQuery("SELECT " + A.REPORT_MSG.getFieldName() + " from Leser")) {
			updateLevel = UPDATE_REPORT_MSG;
		}
		else {
			doleser.closeQuery();
		}
		doleser.free();
		doleser = null;

		DoLeser doLeser = new DoLeser();
		if (!doLeser.openQuery("select Salutation from Leser")) {
			
			updateLevel = UPDATE_SALUTATION;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		DoSpecialDay doSpecialDay = new DoSpecialDay();
		// Uses select with a single field name instead of a full SQL string. A false result means
		// the field or the SpecialDay table is absent.
		if (!doSpecialDay.select(A.SPECIAL_DAY_NI.getFieldName())) {
			updateLevel = UPDATE_SPECIAL_DAY;
		}
		else {
			doSpecialDay.closeQuery();
		}
		doSpecialDay.free();
		doSpecialDay = null;

		DoKataDupl doKataDupl = new DoKataDupl();
		if (!doKataDupl.openQuery("select * from KataDupl")) {
			updateLevel = UPDATE_DUPLIKAT;
		}
		else {
			doKataDupl.closeQuery();
		}
		doKataDupl.free();
		doKataDupl = null;

		DoStandort doStandort = new DoStandort();
		if (!doStandort.openQuery("select * from StandOrt")) {
			updateLevel = UPDATE_STANDORT;
		}
		else {
			doStandort.closeQuery();
		}
		doStandort.free();
		doStandort = null;

		// End of the fast pass. If the five newest probes all succeed, none of the older probes
		// run. If any of them fails, the full list below runs so that the lowest missing level can
		// still win.
		if (updateLevel == NOTHING_TO_DO) {
			return updateLevel;
		}

		
		// Each probe below follows the same pattern: it reuses the variable, calls closeQuery only
		// after a successful openQuery, always calls free, and then clears the reference.
		doLeser = new DoLeser();
		if (!doLeser.openQuery("select PassbDaten from Leser")) {
			updateLevel = UPDATE_PASSBILD;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		DoKata doKata = new DoKata();
		if (!doKata.openQuery("select NoRFIDWrt from Katalog")) {
			updateLevel = UPDATE_ALTERSKONTROLLE;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		DoAuslGru doAuslGru = new DoAuslGru();
		try {
			// A few checks use the throwing query and catch SQLException instead of testing the
			// boolean result; here the object is freed in either case.
			doAuslGru.openQueryThrowException("select AuslGruIstArchiv from " + doAuslGru.getTableName());
			doAuslGru.closeQuery();
			doAuslGru.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_AUSLGRUARCHIV;
			doAuslGru.free();
		}
		doAuslGru = null;
		
		DoAuslK doAuslK = new DoAuslK();
		if (!doAuslK.openQuery("select ErfassAnw from AuslK")) {
			updateLevel = UPDATE_BENUTZER_AUSLK;
		}
		else {
			doAuslK.closeQuery();
		}
		doAuslK.free();
		doAuslK = null;

		doLeser = new DoLeser();
		if (!doLeser.openQuery("select Notizen from Leser")) {
			updateLevel = UPDATE_RECHNUNG_NACH_MAHNUNG;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		DoMedienAbg doMedienAbg = new DoMedienAbg();
		if (!doMedienAbg.openQuery("select AbgBemerk from MedienAbg")) {
			updateLevel = UPDATE_ABGANGSGRUENDE;
		}
		else {
			doMedienAbg.closeQuery();
		}
		doMedienAbg.free();
		doMedienAbg = null;

		doKata = new DoKata();
		if (!doKata.openQuery("select Verbrauch from Katalog")) {
			updateLevel = UPDATE_VERBRAUCH;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;

		// Lizenz is probed twice: genutzt decides level 61 here, and LizenzSchl decides 59 further
		// down. A missing Lizenz table therefore yields 59 or lower.
		DoLizenz doLizenz = new DoLizenz();
		if (!doLizenz.openQuery("select genutzt from Lizenz")) {
			updateLevel = UPDATE_LIZENZSCHLUESSEL_LAENGE;
		}
		else {
			doLizenz.closeQuery();
		}
		doLizenz.free();
		doLizenz = null;

		doLeser = new DoLeser();
		if (!doLeser.openQuery("select Buchsatz from Leser")) {
			updateLevel = UPDATE_BUCHSATZ;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		doLizenz = new DoLizenz();
		if (!doLizenz.openQuery("select LizenzSchl from Lizenz")) {
			updateLevel = UPDATE_LIZENZSCHLUESSEL;
		}
		else {
			doLizenz.closeQuery();
		}
		doLizenz.free();
		doLizenz = null;

		DoAnwesend doAnwesend = new DoAnwesend();
		if (!doAnwesend.openQuery("select AnwesendNi from Anwesend")) {
			updateLevel = UPDATE_ANWESENHEIT;
		}
		else {
			doAnwesend.closeQuery();
		}
		doAnwesend.free();
		doAnwesend = null;

		doKata = new DoKata();
		if (!doKata.openQuery("select BildEigen from Katalog")) {
			updateLevel = UPDATE_BILD_EIGEN;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;

		doKata = new DoKata();
		if (!doKata.openQuery("select ThemaZH from Katalog")) {
			updateLevel = UPDATE_ZS_ABO;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;

		// Beschaed is likewise probed twice: Hochstuf decides 55, and RechnStell further down
		// decides 52.
		DoBeschaed doBeschaed = new DoBeschaed();
		if (!doBeschaed.openQuery("select Hochstuf from Beschaed")) {
			updateLevel = UPDATE_HOCHSTUFUNG;
		}
		else {
			doBeschaed.closeQuery();
		}
		doBeschaed.free();
		doBeschaed = null;

		DoRechnung doRechnung = new DoRechnung();
		if (!doRechnung.openQuery("select BeschaedNi from Rechnung")) {
			updateLevel = UPDATE_RECHNUNG_VON_BESCHAEDIGUNG;
		}
		else {
			doRechnung.closeQuery();
		}
		doRechnung.free();
		doRechnung = null;

		doLeser = new DoLeser();
		if (!doLeser.openQuery("select keinSEPA from Leser")) {
			updateLevel = UPDATE_SEPA_NICHT_VORGESEHEN;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		doBeschaed = new DoBeschaed();
		if (!doBeschaed.openQuery("select RechnStell from Beschaed")) {
			updateLevel = UPDATE_BESCHAED_RECHNUNG;
		}
		else {
			doBeschaed.closeQuery();
		}
		doBeschaed.free();
		doBeschaed = null;

		DoLeserGru doLeserGru = new DoLeserGru();
		// The column name comes from A.FRIST. If LeserGrupp lacks it, the level becomes
		// UPDATE_STANDARDPOSTEN.
		if (!doLeserGru.openQuery("select " + A.FRIST.getFieldName() + " from LeserGrupp")) {
			updateLevel = UPDATE_STANDARDPOSTEN;
		}
		else {
			doLeserGru.closeQuery();
		}
		doLeserGru.free();
		doLeserGru = null;

		doLeser = new DoLeser();
		if (!doLeser.openQuery("select DatAuslLtz from Leser")) {
			updateLevel = UPDATE_LETZTE_AUSLEIHE;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		doKata = new DoKata();
		if (!doKata.openQuery("select AltEmpfBem from Katalog")) {
			updateLevel = UPDATE_ALTERSEMPFEHLUNGSBEMERKUNG;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;

		doLeser = new DoLeser();
		if (!doLeser.openQuery("select GeburtJahr from Leser")) {
			updateLevel = UPDATE_GEBURTSJAHR;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		doLeser = new DoLeser();
		if (!doLeser.openQuery("select LastIBAN from Leser")) {
			updateLevel = UPDATE_SEPA;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;

		doAuslGru = new DoAuslGru();
		try {
			doAuslGru.openQueryThrowException("select AuslGruBzF from " + doAuslGru.getTableName());
			doAuslGru.closeQuery();
			doAuslGru.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_AUSLGRUFOLGE;
			doAuslGru.free();
		}
		doAuslGru = null;

		doKata = new DoKata();
		try {
			doKata.openQueryThrowException("select LeihCode from Katalog");
			doKata.closeQuery();
			doKata.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_AUSLK;
			doKata.free();
		}
		doKata = null;

		doKata = new DoKata();
		try {
			doKata.openQueryThrowException("select Bemerkung from Katalog");
			doKata.closeQuery();
			doKata.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_DOKUMENTE;
			doKata.free();
		}
		doKata = null;

		DoKataNutz doKataNutz = new DoKataNutz();
		try {
			doKataNutz.openQueryThrowException("select KataNutzNi from " + doKataNutz.getTableName());
			doKataNutz.closeQuery();
			doKataNutz.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_NUTZDAUER_2;
			doKataNutz.free();
		}
		doKataNutz = null;
		
		doKata = new DoKata();
		try {
			doKata.openQueryThrowException("select NutzDauer2 from Katalog");
			doKata.closeQuery();
			doKata.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_NUTZDAUER;
			doKata.free();
		}
		doKata = null;

		doKata = new DoKata();
		try {
			doKata.openQueryThrowException("select BilingId from Katalog");
			doKata.closeQuery();
			doKata.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_KATA_KURSE;
			doKata.free();
		}
		doKata = null;

		doKata = new DoKata();
		try {
			doKata.openQueryThrowException("select Klassenst2 from Katalog");
			doKata.closeQuery();
			doKata.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_KLASSENSTUFE_2_BIS_4;
			doKata.free();
		}
		doKata = null;

		doKata = new DoKata();
		try {
			doKata.openQueryThrowException("select Nichtoeff from Katalog");
			doKata.closeQuery();
			doKata.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_NICHT_OEFFENTLICH;
			doKata.free();
		}
		doKata = null;

		doKata = new DoKata();
		try {
			// Katalog.ReligionId decides LESER_BUCH_INFO (38), while Leser.ReligionId much further
			// down decides RELIGION (17). The same column name on different tables maps to
			// different steps.
			doKata.openQueryThrowException("select ReligionId from Katalog");
			doKata.closeQuery();
			doKata.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_LESER_BUCH_INFO;
			doKata.free();
		}
		doKata = null;

		doAuslGru = new DoAuslGru();
		try {
			doAuslGru.openQueryThrowException("select Klassenstu from " + doAuslGru.getTableName());
			doAuslGru.closeQuery();
			doAuslGru.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_KLASSENSTUFE;
			doAuslGru.free();
		}
		doAuslGru = null;

		DoUser doUser = new DoUser();
		try {
			doUser.openQueryThrowException("select VerlaeFix from Benutzer");
			doUser.closeQuery();
			doUser.free();
		}
		catch (SQLException e) {
			updateLevel = UPDATE_USER_PROLONG;
			doUser.free();
		}
		doUser = null;

		doLeser = new DoLeser();
		if (!doLeser.openQuery("select Kuerzel from Leser")) {
			updateLevel = UPDATE_ACRONYM;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;
		
		DoProjekt doProjekt = new DoProjekt();
		if (!doProjekt.openQuery("select ProjektNi from " + doProjekt.getTableName())) {
			updateLevel = UPDATE_PROJEKT;
		}
		else {
			doProjekt.closeQuery();
		}
		doProjekt.free();
		doProjekt = null;

		doKata = new DoKata();
		if (!doKata.openQuery("select Tonspuren from Katalog")) {
			updateLevel = UPDATE_TONSPUREN;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		// Here, and for the next three tables, select * fails only when the table itself cannot be
		// queried, so these probes detect whole tables rather than columns.
		DoSynonyme doSynonyme = new DoSynonyme(Global.getInstance());
		if (!doSynonyme.openQuery("select * from " + doSynonyme.getTableName())) {
			updateLevel = UPDATE_SYNONYME;
		}
		else {
			doSynonyme.closeQuery();
		}
		doSynonyme.free();
		doSynonyme = null;
		
		DoFrmdSpra doFrmdSpra = new DoFrmdSpra(Global.getInstance());
		if (!doFrmdSpra.openQuery("select * from FrmdSpra")) {
			updateLevel = UPDATE_FREMDSPRACHE;
		}
		else {
			doFrmdSpra.closeQuery();
		}
		doFrmdSpra.free();
		doFrmdSpra = null;
		
		DoMandant doMandant = new DoMandant(Global.getInstance());
		if (!doMandant.openQuery("select * from " + doMandant.getTableName())) {
			updateLevel = UPDATE_MANDANT;
		}
		else {
			doMandant.closeQuery();
		}
		doMandant.free();
		doMandant = null;
		
		DoChangeLog doChangeLog = new DoChangeLog(Global.getInstance());
		if (!doChangeLog.openQuery("select * from "+ doChangeLog.getTableName())) {
			updateLevel = UPDATE_CHANGE_LOG;
		}
		else {
			doChangeLog.closeQuery();
		}
		doChangeLog.free();
		doChangeLog = null;
		
		doMedienAbg = new DoMedienAbg();
		if (!doMedienAbg.openQuery("select LoeschDat from MedienAbg")) {
			updateLevel = UPDATE_MEDIEN_ABGANG;
		}
		else {
			doMedienAbg.closeQuery();
		}
		doMedienAbg.free();
		doMedienAbg = null;
		
		DoMahnGeri doMahnGeri = new DoMahnGeri();
		if (!doMahnGeri.openQuery("select RechnNr from " + doMahnGeri.getTableName())) {
			updateLevel = UPDATE_GERICHTLICHES_MAHNVERFAHREN;
		}
		else {
			doMahnGeri.closeQuery();
		}
		doMahnGeri.free();
		doMahnGeri = null;
		
		DoKlarSyst doKlarSyst = new DoKlarSyst();
		if (!doKlarSyst.openQuery("select KlarSystNi from KlarSyst")) {
			updateLevel = UPDATE_KLARTEXTSYSTEMATIK;
		}
		else {
			doKlarSyst.closeQuery();
		}
		doKlarSyst.free();
		doKlarSyst = null;
		
		DoMedien doMedien = new DoMedien();
		if (!doMedien.openQuery("select Waehrung from Medien")) {
			updateLevel = UPDATE_WAEHRUNG;
		}
		else {
			doMedien.closeQuery();
		}
		doMedien.free();
		doMedien = null;

		DoKatAuslgru doKatAuslgru = new DoKatAuslgru();
		if (!doKatAuslgru.openQuery("select KatalogNi from " + doKatAuslgru.getTableName())) {
			updateLevel = UPDATE_KATAUSLGRU;
		}
		else {
			doKatAuslgru.closeQuery();
		}
		doKatAuslgru.free();
		doKatAuslgru = null;
		
		doLeser = new DoLeser();
		if (!doLeser.openQuery("select ErBeNanam from Leser")) {
			updateLevel = UPDATE_JAHRGANG;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;
		
		doRechnung = new DoRechnung();
		// Rechnung is probed at three levels: column BeschaedNi (54), column KatalogNi (21) and
		// the whole table (18). A missing table therefore reaches 18 or lower.
		if (!doRechnung.openQuery("select KatalogNi from Rechnung")) {
			updateLevel = UPDATE_RECH_KAT;
		}
		else {
			doRechnung.closeQuery();
		}
		doRechnung.free();
		doRechnung = null;
		
		doKata = new DoKata();
		if (!doKata.openQuery("select SignTeil3 from Katalog")) {
			updateLevel = UPDATE_SIGN3;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		doLeser = new DoLeser();
		if (!doLeser.openQuery("select Nachricht from Leser")) {
			updateLevel = UPDATE_LESERNACHRICHT;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;
		
		doRechnung = new DoRechnung();
		if (!doRechnung.openQuery("select * from Rechnung")) {
			updateLevel = UPDATE_RECHNUNG;
		}
		else {
			doRechnung.closeQuery();
		}
		doRechnung.free();
		doRechnung = null;
		
		doLeser = new DoLeser();
		if (!doLeser.openQuery("select ReligionId from Leser")) {
			updateLevel = UPDATE_RELIGION;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;
		
		DoMediAbh doMediAbh = new DoMediAbh();
		if (!doMediAbh.openQuery("select * from " + doMediAbh.getTableName())) {
			updateLevel = UPDATE_MEDIABH;
		}
		else {
			doMediAbh.closeQuery();
		}
		doMediAbh.free();
		doMediAbh = null;
		
		doMedien = new DoMedien();
		if (!doMedien.openQuery("select LieferaBez from Medien")) {
			updateLevel = UPDATE_STAT_INDEX;
		}
		else {
			doMedien.closeQuery();
		}
		doMedien.free();
		doMedien = null;
		
		DoKurse doKurse = new DoKurse();
		if (!doKurse.openQuery("select * from " + doKurse.getTableName())) {
			updateLevel = UPDATE_KURSE;
		}
		else {
			doKurse.closeQuery();
		}
		doKurse.free();
		doKurse = null;
		
		DoKatPending doKatPending = new DoKatPending();
		if (!doKatPending.openQuery("select * from KatPending")) {
			updateLevel = UPDATE_KATPENDING;
		}
		else {
			doKatPending.closeQuery();
		}
		doKatPending.free();
		doKatPending = null;
		
		doKata = new DoKata();
		if (!doKata.openQuery("select AlterVoBi from Katalog")) {
			updateLevel = UPDATE_GAMES;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		doKata = new DoKata();
		if (!doKata.openQuery("select AutorSF from Katalog")) {
			updateLevel = UPDATE_SUCHFELD;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		doKata = new DoKata();
		if (!doKata.openQuery("select KlasseAnto from Katalog")) {
			updateLevel = UPDATE_ANTOLIN;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		DoIdent doIdent = new DoIdent();
		if (!doIdent.openQuery("select * from " + doIdent.getTableName())) {
			updateLevel = UPDATE_IDENTCNT;
		}
		else {
			doIdent.closeQuery();
		}
		doIdent.free();
		doIdent = null;
		
		doKata = new DoKata();
		if (!doKata.openQuery("select InfoLink from Katalog")) {
			updateLevel = UPDATE_INFOLINK;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		DoVormerkung doVormerkung = new DoVormerkung();
		if (!doVormerkung.openQuery("select * from " + doVormerkung.getTableName())) {
			updateLevel = UPDATE_RESERVATION;
		}
		else {
			doVormerkung.closeQuery();
		}
		doVormerkung.free();
		doVormerkung = null;
		
		doKata = new DoKata();
		if (!doKata.openQuery("select ZeitsTitel from Katalog")) {
			updateLevel = UPDATE_ESSAY;
		}
		else {
			doKata.closeQuery();
		}
		doKata.free();
		doKata = null;
		
		DoSchlagwort doSchlagwort = new DoSchlagwort();
		if (!doSchlagwort.openQuery("select * from " + doSchlagwort.getTableName())) {
			updateLevel = UPDATE_CATCHWORD;
		}
		else {
			doSchlagwort.closeQuery();
		}
		doSchlagwort.free();
		doSchlagwort = null;
		
		doLeser = new DoLeser();
		if (!doLeser.openQuery("select Country from Leser")) {
			updateLevel = UPDATE_PARAMETER;
		}
		else {
			doLeser.closeQuery();
		}
		doLeser.free();
		doLeser = null;
		
		DoStatMedien doStatMedien = new DoStatMedien();
		if (!doStatMedien.openQuery("select * from StatMedien")) {
			updateLevel = UPDATE_STATISTIC;
		}
		else {
			doStatMedien.closeQuery();
		}
		doStatMedien.free();
		doStatMedien = null;
		
		// Last and oldest probe. A failure here returns UPDATE_USER, the lowest level, so every
		// block in updateDatabase runs.
		doUser = new DoUser();
		if (!doUser.openQuery("select GruppenId from Benutzer")) {
			updateLevel = UPDATE_USER;
		}
		else {
			doUser.closeQuery();
		}
		doUser.free();
		doUser = null;
		
		return updateLevel;
	}
	
	/**
	 * Returns true when a query on the old Closed table succeeds, and then leaves that query open
	 * on the passed object, which the caller must close. Any SQLException, including one for a
	 * missing table, gives false.
	 */
	private static boolean doesClosedTableExists(DoSpecialDay doSpecialDay) {
		try {
			doSpecialDay.openQueryThrowException("select ClosedNi from Closed");
			return true;
		} 
		catch (SQLException e) {
			return false;
		} 
	}
	
	/**
	 * Runs every update step from the given update level on, in ascending order.
	 * The order matters, since later steps may rely on structures
	 * already modified by earlier ones.
	 */
	protected void updateDatabase(int updateLevel) {
        
		// Every test has the form level <= constant, so every block from the starting level upward
		// runs and none below it. Example: level 63 runs the blocks for 63, 64, 65 and so on up to
		// 73. Level 60 has no block of its own, and 60 <= 59 is false, so it also starts at 63.
		if (updateLevel <= UPDATE_STATISTIC) {
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoStatMedien());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoStatLeser());
		}
		

		if (updateLevel <= UPDATE_CATCHWORD) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoSchlagwort());
		}
		
		// Adds one media type with a Frist of 14. Language code 1 gets the short English entry,
		// and every other code gets the German one. Unlike tablesCreated, code 3 is not grouped
		// with 1 here.
		if (updateLevel <= UPDATE_ESSAY) {
			
			DoMedArt doMedArt = new DoMedArt();
			switch (Global.getDefaultLanguage()) {
			case 1:
				insertMediaType(doMedArt, "Es", "Essay", 14);
				break;
			default:
				insertMediaType(doMedArt, "Auf", "Zeitschriftenaufsatz", 14);
			}
		}
		

		if (updateLevel <= UPDATE_RESERVATION) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoVormerkung());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoAuslHist());
		}
		

		if (updateLevel <= UPDATE_INFOLINK) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoAuslGru());
		}
		

		// The new DoIdent table is created before the copy so the rows have a target. Every row of
		// the old Identity table is copied across and saved, and the old table is then dropped. A
		// failing drop is only printed, and the update carries on.
		if (updateLevel <= UPDATE_IDENTCNT) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoIdent());
			DirectDataObject doIdentOld = new DirectDataObject(Global.getInstance().getMainConnection(), "Identity");
			DoIdent doIdent = new DoIdent();
			doIdentOld.select("*");
			while (doIdentOld.nextRow()) {
				doIdent.newRow();
				DataUtil.moveCorr(doIdentOld, doIdent);
				doIdent.save();
			}
			doIdentOld.closeQuery();
			Statement st;
			try {
				st = Global.getInstance().getMainConnection().createStatement();
				st.execute("drop table Identity");
				st.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		

		if (updateLevel <= UPDATE_ANTOLIN) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoTermRepla());
		}
		

		boolean doKataUpdated = false;
		// After creating DoSchlagwKet and updating the Katalog and Benutzer tables, every
		// catalogue row is saved again on a separate connection from connectionSpecification. Any
		// exception there is printed, and the later blocks still run.
		if (updateLevel <= UPDATE_SUCHFELD) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoSchlagwKet());
			doKataUpdated = true;
			inform("updating Katalog ...");
			dbModifier.updateTable(Global.getInstance().connectionSpecification, new DoKata());
			inform("updating Benutzer ...");
			dbModifier.updateTable(Global.getInstance().connectionSpecification, new DoUser());
			inform("updating search fields ...");
			try {
				Connection connection = Global.getInstance().connectionSpecification.getConnection();
				DoKata doKata = new DoKata(connection);
				// for updating the search fields now let's simply do an update on the doKata
				doKata.select("*");
				while (doKata.nextRow()) {
					doKata.save();
				}
				doKata.closeQuery();
				connection.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		

		if (updateLevel <= UPDATE_KATPENDING) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoKatPending());
		}
		

		if (updateLevel <= UPDATE_KURSE) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoKurse());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoLeserKurse());
		}
		

		if (updateLevel <= UPDATE_STAT_INDEX) {
			inform("updating StatMedien ...");
			dbModifier.updateTable(Global.getInstance().connectionSpecification, new DoStatMedien());
		}
		

		if (updateLevel <= UPDATE_MEDIABH) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoMediAbh());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoZweigst());
		}
		

		if (updateLevel <= UPDATE_RECHNUNG) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoMahnung());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoRechnung());
		}
		

		if (updateLevel <= UPDATE_SIGN3) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoKauf());
		}
		

		if (updateLevel <= UPDATE_RECH_KAT) {
			inform("updating Rechnung ...");
			dbModifier.updateTable(Global.getInstance().connectionSpecification, new DoRechnung());
			inform("updating Benutzer ...");
			dbModifier.updateTable(Global.getInstance().connectionSpecification, new DoUser());
		}
		
		
		if (updateLevel <= UPDATE_JAHRGANG) {
			inform("updating Kurse ...");
			dbModifier.updateTable(Global.getInstance().connectionSpecification, new DoKurse());
			inform("updating Parameter ...");
		}
		

		if (updateLevel <= UPDATE_KATAUSLGRU) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoKatAuslgru());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoFachber());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoBedarfPl());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoBedarPos());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoBestellP());
		}
		

		// From here on most blocks use the base helpers createTable and updateTable instead of
		// calling dbModifier with an explicit connection.
		if (updateLevel <= UPDATE_KLARTEXTSYSTEMATIK) {
			
			createTable(new DoKlarSyst());
		}
		

		if (updateLevel <= UPDATE_GERICHTLICHES_MAHNVERFAHREN) {
			
			createTable(new DoMahnGeri());
		}
		

		// Five new tables are created before LeserGrupp is updated. The inform calls only report
		// progress.
		if (updateLevel <= UPDATE_MEDIEN_ABGANG) {
			
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoMedienAbg());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoLeserAbg());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoSprache());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoReihe());
			dbModifier.createTable(Global.getInstance().getMainConnection(), new DoInterKreis());
			inform("updating LeserGrupp ...");
			dbModifier.updateTable(Global.getInstance().connectionSpecification, new DoLeserGru());
		}
		

		// DoChangeLog is given the Global singleton explicitly, as in getUpdateLevel.
		if (updateLevel <= UPDATE_CHANGE_LOG) {
			
			createTable(new DoChangeLog(Global.getInstance()));
		}
		

		if (updateLevel <= UPDATE_MANDANT) {
			
			createTable(new DoMandant());
		}

		// The lookup rows for foreign languages and religions are written right after both tables
		// exist, using the same method that seeds a fresh database.
		if (updateLevel <= UPDATE_FREMDSPRACHE) {
			
			createTable(new DoFrmdSpra());
			createTable(new DoReligion());
			createFrmdSpraReligionEntries();
		}
		

		// Besides adding the synonym table and updating LeserGrupp, correctSRU clears the SRU and
		// Antolin URL parameters when the configured ISBN URL has one particular prefix.
		if (updateLevel <= UPDATE_SYNONYME) {
			
			createTable(new DoSynonyme());
			updateTable(new DoLeserGru());
			correctSRU();
		}
		

		// Adds two tables and updates four others, then inserts the seven media types from
		// create2015MediaTypes through a DoMedArt on its own connection, which is closed
		// afterwards. Connection errors are logged, and the remaining blocks still run.
		if (updateLevel <= UPDATE_TONSPUREN) {
			
			createTable(new DoParamUser());
			createTable(new DoBeschaed());
			updateTable(new DoMedArt());
			updateTable(new DoSperrKat());
			updateTable(new DoNichtVf());
			updateTable(new DoStatMedien());
			
			try {
				Connection connection = Global.getInstance().connectionSpecification.getConnection();
				create2015MediaTypes(new DoMedArt(connection));
				connection.close();
			}
			catch (ClassNotFoundException e) {
				Logger.getInstance().error(getClass(), e);
			}
			catch (SQLException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		
		
		if (updateLevel <= UPDATE_PROJEKT) {
			
			createTable(new DoProjekt());
		}
		

		if (updateLevel <= UPDATE_USER_PROLONG) {
			
			createTable(new DoLegrMedart());
		}
		

		// After updating the System and AuslGru tables, every AuslGru row is read and saved again
		// on a separate connection, so each existing row goes through the data object's save once.
		if (updateLevel <= UPDATE_KLASSENSTUFE) {
			
			updateTable(new DoSystem());
			updateTable(new DoAuslGru());
			try {
				Connection connection = Global.getInstance().connectionSpecification.getConnection();
				DoAuslGru doAuslGru = new DoAuslGru(connection);
				doAuslGru.select("*");
				while (doAuslGru.nextRow()) {
					doAuslGru.save();
				}
				doAuslGru.closeQuery();
				connection.close();
			}
			catch (ClassNotFoundException e) {
				Logger.getInstance().error(getClass(), e);
			}
			catch (SQLException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		
		// Creates the reader book info and Zweig tables, then fills Zweig from ApplConst.ZWEIGE.
		if (updateLevel <= UPDATE_LESER_BUCH_INFO) {
			
			createTable(new DoLeserBuchInfo());
			createTable(new DoZweig());
			createZweigEntries();
		}
		

		// LeserKurse is buffered, recreated and refilled together with the Jahrgang of each reader
		if (updateLevel <= UPDATE_KATA_KURSE) {
			
			// Both new tables are created before the Parameter reset and reconnect that precede
			// the read of LeserKurse.
			createTable(new DoKataKurse());
			createTable(new DoBilingual());
			
			// Discards the cached Parameter instance and reopens Global's main connection, so the
			// reads below start on a fresh main connection.
			Parameter.destroyInstance();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
			Vector<LeserKurse> buffer = new Vector<LeserKurse>();
			DoLeserKurse doLeserKurse = new DoLeserKurse();
			DoLeser doLeser = new DoLeser();
			doLeserKurse.openQuery("select " + doLeserKurse.unifyColumnName("KursKb, LeserNi")
					+ " from LeserKurse");
			// Bypasses the logger's additional output buffer while the rows are read, and switches
			// it back on once the loop ends.
			Logger.getInstance().setBypassAdditionalOutBuffer(true);
			while (doLeserKurse.nextRow()) {
				// Loads the reader of each row to take its Jahrgang. This is one load per
				// LeserKurse row, so a reader with several courses is loaded several times.
				doLeser.load(doLeserKurse.getInt(A.LESER_NI));
				LeserKurse lk = new LeserKurse();
				lk.kursKb = doLeserKurse.getText(A.KURS_KB);
				lk.Jahrgang = doLeser.getText(A.JAHRGANG);
				lk.leserNi = doLeserKurse.getInt(A.LESER_NI);
				buffer.add(lk);
			}
			Logger.getInstance().setBypassAdditionalOutBuffer(false);
			doLeserKurse.closeQuery();
			doLeserKurse.free();
			
			// Reconnects again before the table is dropped. A failing drop is ignored because
			// createTable right after builds the table in either case.
			Parameter.destroyInstance();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
			try (Statement st = Global.getInstance().getMainConnection().createStatement()) {
				st.execute("drop table LeserKurse");
			}
			catch (SQLException e) {
				// do nothing ... let's pretend the table has never been here
			}
			createTable(new DoLeserKurse());
			doLeserKurse = new DoLeserKurse();
			// With silent update on, each buffered row is inserted in the order it was read,
			// carrying its KursKb, the reader's Jahrgang and its LeserNi.
			doLeserKurse.setSilentUpdate(true);
			for (LeserKurse lk : buffer) {
				doLeserKurse.newRow();
				doLeserKurse.setText(A.KURS_KB, lk.kursKb);
				doLeserKurse.setText(A.JAHRGANG, lk.Jahrgang);
				doLeserKurse.setInt(A.LESER_NI, lk.leserNi);
				doLeserKurse.insert();
			}
		}
		
		
		// The reader import parameter is cleared only when it equals one fixed value. Parameter is
		// reset and the main connection reopened both before and after, so the following blocks
		// read freshly loaded parameters.
		if (updateLevel <= UPDATE_NUTZDAUER) {
			
			updateTable(new DoKataKurse());

			Parameter.destroyInstance();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
			if ("asvbw".equals(Parameter.getInstance().getValue(Parameter.IMPORT_READER))) {
				Parameter.getInstance().set(Parameter.IMPORT_READER, "");
			}

			Parameter.destroyInstance();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
		}
		
		
		if (updateLevel <= UPDATE_NUTZDAUER_2) {
			
			createTable(new DoKataNutz());
		}
		
		
		if (updateLevel <= UPDATE_DOKUMENTE) {
			
			createTable(new DoKatDatei());
		}
		
		
		if (updateLevel <= UPDATE_AUSLK) {
			
			createTable(new DoAuslK());
		}
		
		
		if (updateLevel <= UPDATE_AUSLGRUFOLGE) {
			
			updateTable(new DoStatMedien());
			updateTable(new DoReligion());
			updateTable(new DoFrmdSpra());
			updateTable(new DoZweig());
			updateTable(new DoBilingual());
			updateTable(new DoKataNutz());
			updateTable(new DoKurse());
			updateTable(new DoKatPending());
		}
		
		
		// Leser is updated first. After a reconnect, createDatAuslLtz then passes every known loan
		// date to setLastLoanOnLeser.
		if (updateLevel <= UPDATE_LETZTE_AUSLEIHE) {
			
			updateTable(new DoLeser());
			Parameter.destroyInstance();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
			createDatAuslLtz();
		}
		
		
		// The System, LeserGrupp and Rechnung tables are updated and both Posten tables created.
		// After a reconnect, addIdentToRechnung numbers every Rechnung row.
		if (updateLevel <= UPDATE_STANDARDPOSTEN) {
			
			updateTable(new DoSystem());
			updateTable(new DoLeserGru());
			updateTable(new DoRechnung());
			createTable(new DoPosten());
			createTable(new DoLeserPostn());
			Parameter.destroyInstance();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
			addIdentToRechnung();
		}
		

		// Resets all SRU URLs to their defaults without any check. The block for level 70 resets
		// them only when one contains a given host fragment.
		if (updateLevel <= UPDATE_BESCHAED_RECHNUNG) {
			
			resetSRU();
		}
		
		
		if (updateLevel <= UPDATE_RECHNUNG_VON_BESCHAEDIGUNG) {
			
			updateTable(new DoRechnung());
		}
		

		if (updateLevel <= UPDATE_HOCHSTUFUNG) {
			
			updateTable(new DoBeschaed());
		}
		
		
		// The catalogue and MedienAbg tables are updated before imageToDB writes image files into
		// Katalog.BildEigen, the column whose probe selects this level.
		if (updateLevel <= UPDATE_BILD_EIGEN) {
			
			updateTable(new DoKata());
			updateTable(new DoMedienAbg());
			imageToDB();
		}
		
		
		if (updateLevel <= UPDATE_ANWESENHEIT) {
			
			createTable(new DoAnwesend());
		}
		
		
		if (updateLevel <= UPDATE_LIZENZSCHLUESSEL) {
			
			createTable(new DoLizenz());
		}
		

		if (updateLevel <= UPDATE_ABGANGSGRUENDE) {
			
			createTable(new DoMedAbgGrnd());
		}
		

		if (updateLevel <= UPDATE_RECHNUNG_NACH_MAHNUNG) {
			
			updateTable(new DoAusl());
			updateTable(new DoAuslHist());
			createTable(new DoRechMahn());
		}
		
		if (updateLevel <= UPDATE_BENUTZER_AUSLK) {
			
			updateTable(new DoAuslK());
			updateTable(new DoLizenz());
			updateTable(new DoKauf());
		}
		
		if (updateLevel <= UPDATE_AUSLGRUARCHIV) {
			
			createTable(new DoSchadCodes());
		}
		
		// Rewrites the ISBN SRU URL to https only when it starts with one particular http prefix.
		if (updateLevel <= UPDATE_ALTERSKONTROLLE) {
			
			correctSRU2();
		}
		
		// The cached Parameter instance is discarded just before the DoParam table is updated.
		if (updateLevel <= UPDATE_PASSBILD) {
			
			updateTable(new DoLeser());
			updateTable(new DoLeserAbg());
			Parameter.destroyInstance();
			updateTable(new DoParam());
		}
		
		// The Standort table is created before the five updates of existing tables.
		if (updateLevel <= UPDATE_STANDORT) {
			
			createTable(new DoStandort());
			updateTable(new DoAuslGru());
			updateTable(new DoKata());
			updateTable(new DoMedien());
			updateTable(new DoMedienAbg());
			updateTable(new DoUser());
		}
		
		// An IdManager is installed on Global only for this block, because createSchadCodes
		// allocates identifiers through newRowWithNextIdentifierAllocation. Afterwards it is freed
		// and cleared.
		if (updateLevel <= UPDATE_DUPLIKAT) {
			
			createTable(new DoKataDupl());
			Global.getInstance().idManager = new IdManager(Global.getInstance().getConnection());
			createSchadCodes();
			resetSRUifNecessary();
			if (Global.getInstance().idManager != null) {
				Global.getInstance().idManager.free();
			}
			Global.getInstance().idManager = null;
		}

		// The SpecialDay table is always created. The old Closed rows are migrated, and that table
		// dropped, only when a query on Closed succeeds. An IdManager is installed on Global for
		// the migration and stays set after this block.
		if (updateLevel <= UPDATE_SPECIAL_DAY) {
			
			inform("Migrating Closed to SpecialDay ...");
			DoSpecialDay doSpecialDay = new DoSpecialDay();
			createTable(doSpecialDay);
			// migrate and drop only if the old Closed table is still there
			if (doesClosedTableExists(doSpecialDay)) {
				Global.getInstance().idManager = new IdManager(Global.getInstance().getConnection());
				new MigrateDoClosedToDoSpecialDays().migrateToV64();
				// The query left open by the check would keep Derby from dropping the table.
				doSpecialDay.closeQuery();
				dropTable("Closed", new Index[]{});
			}
		}
		
		// Both of the newest levels only update the Leser table, the table whose columns the
		// probes for 72 and 73 check.
		if (updateLevel <= UPDATE_SALUTATION) {
			
			updateTable(new DoLeser());
		}
		
		if (updateLevel <= UPDATE_REPORT_MSG) {
			
			updateTable(new DoLeser());
		}
	}
	
	/**
	 * Delegates to dbModifier with Global's main connection. The only call passes an empty index
	 * array for Closed.
	 */
	private void dropTable(String tableName, Index[] indices) {
		
		dbModifier.dropTable(Global.getInstance().getMainConnection(), tableName, indices);
	}
	
	/**
	 * Holds one buffered LeserKurse row while that table is dropped and rebuilt. As a non-static
	 * inner class, each instance belongs to a TableCreator.
	 */
	class LeserKurse {
		int leserNi;
		String kursKb;
		String Jahrgang;
	}
	
	/**
	 * When the ISBN SRU URL has one particular prefix, rebuilds Global's data objects and
	 * connections and then clears five URL parameters, addressing them by key string. startsWith
	 * is called on the value, so getValue must not return null here.
	 */
	private void correctSRU() {
		String sru = Parameter.getInstance().getValue(Parameter.SRU_URL_BEFORE_ISBN);
		if (sru.startsWith("http://gso.gbv.de/sru")) {
			Global.getInstance().destroyGlobalDataObjects();
			Global.getInstance().createOrCheckConnections();
			Parameter.getInstance().setValue(Parameter.SRU_URL_BEFORE_ISBN.getKey(), "");
			Parameter.getInstance().setValue(Parameter.SRU_URL_AFTER_ISBN.getKey(), "");
			Parameter.getInstance().setValue(Parameter.SRU_URL_BEFORE_ISSN.getKey(), "");
			Parameter.getInstance().setValue(Parameter.SRU_URL_AFTER_ISSN.getKey(), "");
			Parameter.getInstance().setValue(Parameter.ANTOLIN_URL.getKey(), "");
		}
	}
	
	/**
	 * Same pattern as correctSRU, but the URL is kept and only the matching prefix is replaced by
	 * the same prefix with https. Any other value is left untouched.
	 */
	private void correctSRU2() {
		String sru = Parameter.getInstance().getValue(Parameter.SRU_URL_BEFORE_ISBN);
		if (sru.startsWith("http://services.dnb.de/sru")) {
			Global.getInstance().destroyGlobalDataObjects();
			Global.getInstance().createOrCheckConnections();
			Parameter.getInstance().setValue(
					Parameter.SRU_URL_BEFORE_ISBN, 
					StringFunctions.replaceAll(sru, "http://services.dnb.de/sru", "https://services.dnb.de/sru"));
		}
	}
	

	/**
	 * Calls resetSRU when any of the six ISBN URL parameters contains a given host fragment.
	 * indexOf != -1 means the fragment occurs anywhere in the value. If none matches, nothing
	 * changes.
	 */
	public static void resetSRUifNecessary() {
		if (
				Parameter.getInstance().getValue(Parameter.SRU_URL_BEFORE_ISBN).indexOf("sru.gbv.de") != -1 ||
				Parameter.getInstance().getValue(Parameter.SRU2_URL_BEFORE_ISBN).indexOf("sru.gbv.de") != -1 ||
				Parameter.getInstance().getValue(Parameter.SRU3_URL_BEFORE_ISBN).indexOf("sru.gbv.de") != -1 ||
				Parameter.getInstance().getValue(Parameter.SRU4_URL_BEFORE_ISBN).indexOf("sru.gbv.de") != -1 ||
				Parameter.getInstance().getValue(Parameter.SRU5_URL_BEFORE_ISBN).indexOf("sru.gbv.de") != -1 ||
				Parameter.getInstance().getValue(Parameter.SRU6_URL_BEFORE_ISBN).indexOf("sru.gbv.de") != -1
				) { 
			resetSRU();
		}
	}
	
	/**
	 * Rebuilds Global's data objects and connections, then sets 14 parameters back to their
	 * defaults: before-ISBN and after-ISBN for all six SRU slots, plus before-ISSN and after-ISSN.
	 */
	private static void resetSRU() {
		Logger.getInstance().debug(TableCreator.class, "reset SRU");
		Global.getInstance().destroyGlobalDataObjects();
		Global.getInstance().createOrCheckConnections();
		Parameter.getInstance().setValue(Parameter.SRU_URL_BEFORE_ISBN, Parameter.SRU_URL_BEFORE_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU_URL_AFTER_ISBN, Parameter.SRU_URL_AFTER_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU2_URL_BEFORE_ISBN, Parameter.SRU2_URL_BEFORE_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU2_URL_AFTER_ISBN, Parameter.SRU2_URL_AFTER_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU3_URL_BEFORE_ISBN, Parameter.SRU3_URL_BEFORE_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU3_URL_AFTER_ISBN, Parameter.SRU3_URL_AFTER_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU4_URL_BEFORE_ISBN, Parameter.SRU4_URL_BEFORE_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU4_URL_AFTER_ISBN, Parameter.SRU4_URL_AFTER_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU5_URL_BEFORE_ISBN, Parameter.SRU5_URL_BEFORE_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU5_URL_AFTER_ISBN, Parameter.SRU5_URL_AFTER_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU6_URL_BEFORE_ISBN, Parameter.SRU6_URL_BEFORE_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU6_URL_AFTER_ISBN, Parameter.SRU6_URL_AFTER_ISBN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU_URL_BEFORE_ISSN, Parameter.SRU_URL_BEFORE_ISSN.getDefaultValue());
		Parameter.getInstance().setValue(Parameter.SRU_URL_AFTER_ISSN, Parameter.SRU_URL_AFTER_ISSN.getDefaultValue());
	}
	
	/**
	 * Seeds a newly created database. Language codes 1 and 3 get the English media types and every
	 * other code the German ones. Then come foreign languages, religions and Zweig entries, and
	 * then damage codes through an IdManager installed on Global, which stays set. BACKUP_TIME is
	 * finally set to the current time in milliseconds.
	 */
	public void tablesCreated() {
		// after creation of the tables the initial records will be inserted
		switch (Global.getDefaultLanguage()) {
		case 1:
			createMediaTypesEnglish();
			break;
		case 3:
			createMediaTypesEnglish();
			break;
		default:
			createMediaTypesGerman();
			break;			
		}
		
		createFrmdSpraReligionEntries();
		createZweigEntries();
		
		Global.getInstance().idManager = new IdManager(Global.getInstance().getConnection());
		createSchadCodes();
		
		Parameter.getInstance().set(Parameter.BACKUP_TIME, System.currentTimeMillis());
	}

	/**
	 * Inserts eight German media types plus the seven from create2015MediaTypes, fifteen rows in
	 * all. The last argument is the Frist value, 28 or 14 for these eight.
	 */
	private void createMediaTypesGerman() {
		DoMedArt doMedArt = new DoMedArt();
		doMedArt.setSilentUpdate(true);
	    insertMediaType(doMedArt, "Buc", "Buch", 28);
		insertMediaType(doMedArt, "Spi", "Spiel", 28);
		insertMediaType(doMedArt, "CD", "Compact Disc", 14);
		insertMediaType(doMedArt, "DVD", "Digital Video Disc", 14);
		insertMediaType(doMedArt, "MC", "Music Cassette", 14);
		insertMediaType(doMedArt, "Zei", "Zeitschrift", 14);
		insertMediaType(doMedArt, "Auf", "Zeitschriftenaufsatz", 14);
		insertMediaType(doMedArt, "Kt", "Karte", 28);
		create2015MediaTypes(doMedArt);
	}

	/**
	 * English counterpart with the same Frist values and the same fifteen rows in total.
	 */
	private void createMediaTypesEnglish() {
		DoMedArt doMedArt = new DoMedArt();
		doMedArt.setSilentUpdate(true);
		insertMediaType(doMedArt, "Bk", "Book", 28);
		insertMediaType(doMedArt, "Gm", "Game", 28);
		insertMediaType(doMedArt, "CD", "Compact Disc", 14);
		insertMediaType(doMedArt, "DVD", "Digital Video Disc", 14);
		insertMediaType(doMedArt, "MC", "Music Cassette", 14);
		insertMediaType(doMedArt, "Pd", "Periodical", 14);
		insertMediaType(doMedArt, "Es", "Essay", 14);
		insertMediaType(doMedArt, "Mp", "Map", 28);
		create2015MediaTypes(doMedArt);
	}
	
	/**
	 * Sets silent update itself because the TONSPUREN block passes a fresh DoMedArt on its own
	 * connection. Frist ranges from 1 for ePaper to 365 for Hardware.
	 */
	private void create2015MediaTypes(DoMedArt doMedArt) {
		doMedArt.setSilentUpdate(true);
		insertMediaType(doMedArt, "BD", "Blu-ray Disc", 14);
		insertMediaType(doMedArt, "HW", "Hardware", 365);
		insertMediaType(doMedArt, "eBk", "eBook", 21);
		insertMediaType(doMedArt, "eAu", "eAudio", 21);
		insertMediaType(doMedArt, "eMu", "eMusic", 7);
		insertMediaType(doMedArt, "eVi", "eVideo", 7);
		insertMediaType(doMedArt, "ePa", "ePaper", 1);
	}


	/**
	 * Starts a new row, fills abbreviation, name and Frist by column name, and inserts it with the
	 * object's insert rather than save.
	 */
	private void insertMediaType(DoMedArt doMedArt, String medArtKbm, String medArtBz, int frist) {
		doMedArt.newRow();
		doMedArt.setText("MedArtKb", medArtKbm);
	    doMedArt.setText("MedArtBz", medArtBz);
	    doMedArt.setInt("Frist", frist);
	    doMedArt.insert();
	}

	/**
	 * Six damage codes with sort positions 22, 23, 31, 32, 41 and 42, all with NichtVfNi 0 and
	 * percentage 0. Three of them have SchdIsClos set to true.
	 */
	private void createSchadCodes() {
		DoSchadCodes doSchadCodes = new DoSchadCodes();
		doSchadCodes.setSilentUpdate(true);
	    insertSchadCode(doSchadCodes, "Einband vorne: oben/unten", "EBV", "999999922", 0, 22, 0, false);
		insertSchadCode(doSchadCodes, "Einband hinten: oben/unten", "EBH", "999999923", 0, 23, 0, false);
		insertSchadCode(doSchadCodes, "Wasserschaden groß (= großer Teil des Buches betroffen)", "WS G", "999999931", 0, 31, 0, true);
		insertSchadCode(doSchadCodes, "Wasserschaden Seite ---- bis ---", "WS S", "999999932", 0, 32, 0, false);
		insertSchadCode(doSchadCodes, "Kleberückstände", "KR", "999999941", 0, 41, 0, true);
		insertSchadCode(doSchadCodes, "Zusatzmaterial fehlt", "ZMF", "999999942", 0, 42, 0, true);
	}


	/**
	 * The row identifier comes from newRowWithNextIdentifierAllocation. Both callers of
	 * createSchadCodes set Global's idManager before calling it.
	 */
	private void insertSchadCode(DoSchadCodes doSchadCodes, String schdCdBz, String schdCdAbk, String schdCdBar, int nichtVfNi, int pos, int schdCdPrz, boolean schdIsClos) {
		doSchadCodes.newRowWithNextIdentifierAllocation();
	    doSchadCodes.setText("SchdCdBz", schdCdBz);
	    doSchadCodes.setText("SchdCdAbk", schdCdAbk);
	    doSchadCodes.setText("SchdCdBar", schdCdBar);
	    doSchadCodes.setInt("NichtVfNi", nichtVfNi);
	    doSchadCodes.setInt(A.SORTPOS, pos);
	    doSchadCodes.setInt("SchdCdPrz", schdCdPrz);
	    doSchadCodes.setBoolean("SchdIsClos", schdIsClos);
	    doSchadCodes.insert();
	}

	
	private void createFrmdSpraReligionEntries() {
		// Fremdsprachen
		DoFrmdSpra doFrmdSpra = new DoFrmdSpra();
		// Writes one row per pair in ApplConst.FREMDSPACHEN, with the key as the short code and
		// the value as the name, stored with save.
		for (KeyValuePairAlpha frmdSpra : ApplConst.FREMDSPACHEN) {
			doFrmdSpra.newRow();
			doFrmdSpra.setText("FrmdSpraKb", frmdSpra.getKey());
			doFrmdSpra.setText("FrmdSpraBz", frmdSpra.getValue());
			// set new entries standardwise to be valid for all customers
			doFrmdSpra.setBoolean("GueltSpra1", true);
			doFrmdSpra.setBoolean("GueltSpra2", true);
			doFrmdSpra.setBoolean("GueltSpra3", true);
			doFrmdSpra.setBoolean("GueltSpra4", true);
			doFrmdSpra.save();
		}
		// Religion
		DoReligion doReligion = new DoReligion();
		// Same scheme for religions, with the key stored as ReligionId and the value as
		// ReligionBz.
		for (KeyValuePairAlpha religion : ApplConst.RELIGION) {
			doReligion.newRow();
			doReligion.setText("ReligionId", religion.getKey());
			doReligion.setText("ReligionBz", religion.getValue());
			doReligion.save();
		}
	}
	
	/**
	 * Writes one DoZweig row per pair in ApplConst.ZWEIGE, with the key as ZweigId and the value
	 * as ZweigBz.
	 */
	private void createZweigEntries() {
		DoZweig doZweig = new DoZweig();
		for (KeyValuePairAlpha zweig : ApplConst.ZWEIGE) {
			doZweig.newRow();
			doZweig.setText("ZweigId", zweig.getKey());
			doZweig.setText("ZweigBz", zweig.getValue());
			doZweig.save();
		}
	}
	
	/**
	 * Passes every loan date to setLastLoanOnLeser. The first pass reads StatMedien in
	 * professional mode, or the loan history otherwise, and a second pass reads the current
	 * Ausleihe rows. Each query sorts by LeserNi, then AuslDatum, so within a pass a reader's
	 * dates arrive oldest first, and current loans always come after the history.
	 */
	public void createDatAuslLtz() {
		DoAusl doAusl = new DoAusl();
		if (Global.isProfessional()) {
			DoStatMedien doStatMedien = new DoStatMedien();
			// Selects every column, though only LeserNi and AuslDatum are read from each row.
			doStatMedien.openQuery("select * from StatMedien order by LeserNi, AuslDatum");
			while (doStatMedien.nextRow()) {
				doAusl.setLastLoanOnLeser(doStatMedien.getInt(A.LESER_NI), doStatMedien.getDate("AuslDatum"));
			}
			doStatMedien.closeQuery();
		}
		else {
			DoAuslHist doAuslHist = new DoAuslHist();
			doAuslHist.openQuery("select LeserNi, AuslDatum from " + doAuslHist.getTableName() + " order by LeserNi, AuslDatum");
			while (doAuslHist.nextRow()) {
				doAusl.setLastLoanOnLeser(doAuslHist.getInt(A.LESER_NI), doAuslHist.getDate("AuslDatum"));
			}
			doAuslHist.closeQuery();
		}
		// The same doAusl object both runs this query and receives the setLastLoanOnLeser calls
		// while its rows are being iterated.
		doAusl.openQuery("select * from Ausleihe order by LeserNi, AuslDatum");
		while (doAusl.nextRow()) {
			doAusl.setLastLoanOnLeser(doAusl.getInt(A.LESER_NI), doAusl.getDate("AuslDatum"));
		}
		doAusl.closeQuery();
	}
	
	/**
	 * Numbers the Rechnung rows 1, 2, 3 and so on in the order the select returns them, then
	 * stores the last number in the Ident row for Rechnung. Example: four invoices get RechPostNi
	 * 1 to 4 and IdentNr 4, while no invoices gives IdentNr 0.
	 */
	private void addIdentToRechnung() {
		/////////////////////////////////////
		// this is the serial number for Rechnung
		int rechPostNi = 0;
		DoRechnung doRechnung = new DoRechnung();
		doRechnung.setSilentUpdate(true);
		doRechnung.select("*");
		while (doRechnung.nextRow()){
			rechPostNi++;
			doRechnung.setInt(A.RECHPOST_NI, rechPostNi);
			doRechnung.save();
		}
		doRechnung.closeQuery();
		DoIdent doIdent = new DoIdent();
		// When no Ident row for Rechnung can be loaded, a new row is started with Entity set to
		// Rechnung before IdentNr is written.
		if (!doIdent.load("Rechnung")) {
			doIdent.newRow();
			doIdent.setText("Entity", "Rechnung");
		};
		doIdent.setInt("IdentNr", rechPostNi);
		doIdent.save();
		// end of serial number for rechnung
		/////////////////////////////////////
	}
	
	/**
	 * Loads each file in the image directory into Katalog.BildEigen. The catalogue id is the part
	 * of the file name between its first character and its first dot: for k123.jpg, pos is 4 and
	 * the id is 123. Names without a dot, or with the dot at index 0 or 1, are skipped.
	 */
	public void imageToDB() {
		String imgDir = ParamLoc.getImageDirectoryPath();
		Logger.getInstance().info(getClass(), "converting images from directory " + imgDir);
		// A null or empty directory setting converts nothing. listFiles returns null when the path
		// is not a readable directory, and nothing is converted then either.
		if(!(imgDir == null) && !("".equals(imgDir))){
			File dir = new File(imgDir);
			File[] files = dir.listFiles();
			if(files != null){
				try (PreparedStatement stmtForSaving = Global.getInstance().getMainConnection().prepareStatement("Update Katalog set BildEigen = ? where KatalogNi = ?")){
					for (File file : files) {
						String fileName = file.getName();
						int pos = fileName.indexOf('.');
						if (pos > 1) {
							String id = fileName.substring(1, pos);
							try (FileInputStream in = new FileInputStream(file)) {
								stmtForSaving.setBinaryStream(1, in);
								try {
									// A non-numeric id throws NumberFormatException, which is
									// logged at debug level. Only that file is skipped, and the
									// loop continues with the next one.
									stmtForSaving.setInt(2, Integer.valueOf(id));
									stmtForSaving.executeUpdate();
								}
								catch (NumberFormatException e) {
									Logger.getInstance().debug(getClass(), e);
								}
							}
						}
					}
				}
				catch (SQLException e) {
					// An SQL or I/O error ends the whole loop, so files not yet reached stay
					// unconverted, and the error is logged.
					Logger.getInstance().error(getClass(), e);
				}
				catch (FileNotFoundException e) {
					Logger.getInstance().error(getClass(), e);
				}
				catch (IOException e) {
					Logger.getInstance().error(getClass(), e);
				}
			}
		}
	}
}
