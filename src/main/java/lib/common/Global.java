/*
 * Holds process-wide state for a library management application as one lazily created instance
 * that extends GlobalStd. It covers licensing, evaluation limits, user directories, sound
 * feedback, queuing and printing spine labels, ISBN/ISSN checks and school-year dates.
 * createGlobalDataObjects resolves the licence key from the database parameter or, outside cloud
 * mode, from local parameters. applyModules then decodes that key through getModules into static
 * module flags, which the is... accessors and getLicenseDescription read. Counting statements and
 * lazily made helpers live on the instance, and destroyGlobalDataObjects frees them. Labels
 * collect in the shared labels vector through addLabel until printLabels prints and clears them.
 */
package lib.common;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import de.lorvatra.dataobj.ParametersForPrinting;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.middle.MessageReceiver;
import de.lorvatra.middle.ParameterStore;
import de.lorvatra.print.LabelPrint;
import de.lorvatra.util.MustCalendar;
import de.lorvatra.util.StringFunctions;

import java.awt.Frame;
import java.io.File;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import lib.data.DoKata;
import lib.data.DoKlarSyst;
import lib.data.DoLeser;
import lib.wui.FontWeight;

public class Global extends GlobalStd {
 	
	public static final String VERSION = "6.4.004";
	public static final boolean DIFFERENT_KEY_EACH_VERSION = true;
	
	/**
	 * With the value 1, productionUsage starts false and the first clause of isEvaluation applies
	 * whenever no key is stored and there is no cloud contract.
	 */
	private static final int NO_LICENCE_KEY_MEANING = 1;
	
	public static int getNoLicenceKeyMeaning() {
		return NO_LICENCE_KEY_MEANING;
	}
	
	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and the JVM
	 * makes class initialization thread-safe. The field is not final so that destroy can null it.
	 */
	private static class InstanceHolder
	{
		private static Global INSTANCE = new Global();
	}
	
	/**
	 * Evaluation limits checked with >=, so a table that already holds 10 rows counts as exceeded.
	 */
	public static int MAX_CATALOG = 10;
	public static int MAX_READER = 10;
	
	public static final int licenceType = 7;
	public static final boolean SPECIALS_SCHONGAU = false;
	private static final int DEFAULT_LANGUAGE = 0;
	public static String dynamicSpecials;

	private static boolean cloudServiceContract = false;
	/**
	 * Setting the contract back to false leaves productionUsage as it was.
	 */
	public static void setCloudServiceContract(boolean newCloudServiceContract) {
		cloudServiceContract = newCloudServiceContract;
		// a cloud service contract implies production usage
		if (newCloudServiceContract) {
			productionUsage = true;
		}
	}
	public static boolean isCloudServiceContract() {
		return cloudServiceContract;
	}

	public static final String DATABASE_NAME = "Perpustakaan";
	
	protected static final String ISBN_BARCODE_PREFIX_1 = "978";
	protected static final String ISBN_BARCODE_PREFIX_2 = "979";

	// sound files
	public static final String SOUND_GOOD_NBR = "GoodNbr.wav";
	public static final String SOUND_BAD_NBR = "BadNbr.wav";
	public static final String SOUND_DELAYED = "cashtill.wav";
	public static final String SOUND_BEILAGEN = "beilagen.wav";
	public static final String SOUND_FOR_OTHER = "bus_horn.wav";

	public static final String CRISTAL_WEB_LINK = "https://portal.example/de/login";
	
	private static String homeDir;
	
	public static boolean isProfessional() {
		return true;
	}
	
	public static boolean isProfessionalOrLight() {
		return true;
	}
	
	public static boolean isLight() {
		return false;
	}
	
	public static boolean isGerman() {
		// Reads GUI_LANGUAGE from the user's property file, so the instance must exist.
		return Global.getLanguage()==0;
	}	
	
	public static boolean isDemo() {
		return false;
	}

	public static boolean isDifferentKeyEachVersion() {
		// Without a cloud contract, getModules accepts only keys built on the major.minor version.
		// With one, it first tries the general base.
		return !Global.isCloudServiceContract();
	}

	public static boolean isEvaluation() {
		// Example: meaning 1, no cloud contract and an empty stored key give true. A valid key
		// whose module 0 is false also gives true, through !productionUsage. A null key never
		// matches the empty-string clause.
		return (1==getNoLicenceKeyMeaning() && !Global.isCloudServiceContract() && "".equals(licenseKey)) || !productionUsage;
	}

	/**
	 * The constant is a compile-time value, so this is false at class initialization until a
	 * decoded key sets it.
	 */
	private static boolean productionUsage = 0 == getNoLicenceKeyMeaning(); 
	
	private static boolean orderModule;
	public static boolean isOrderModule() {
		return orderModule;
	}

	private static boolean invoiceModule;
	public static boolean isInvoiceModule() {
		return invoiceModule;
	}

	public static boolean isInvoiceModuleOrCloud() {
		// cloudVersion is inherited from GlobalStd.
		return isInvoiceModule() || cloudVersion;
	}

	public static boolean isWordapi() {
		return areVersion61FunctionsToOffer() || isInvoiceModuleOrCloud();
	}

	private static boolean isVersion55orHigher() {
		// Lexicographic string comparison: "5.5".compareTo("6.4.004") is negative, so this returns
		// true for the current VERSION.
		return "5.5".compareTo(Global.VERSION) <= 0;
	}

	private static boolean isVersion61orHigher() {
		return "6.1".compareTo(Global.VERSION) <= 0;
	}

	public static boolean areVersion61FunctionsToOffer() {
		return isVersion61orHigher() || isDevelopment();
	}

	private static boolean isVersion62orHigher() {
		return "6.2".compareTo(Global.VERSION) <= 0;
	}

	public static boolean areVersion62FunctionsToOffer() {
		return isVersion62orHigher() || isDevelopment();
	}

	private static boolean rfidModule;
	public static boolean isRfidModule() {
		return rfidModule;
	}
	private static boolean testModule;
	public static boolean isSpecialsTestkunde() {
		return testModule;
	}
	public static boolean isEsov() {
		// Case-insensitive substring match, so a dynamicSpecials value such as "ESOV;KSF" turns on
		// both this and isKSF. A null value turns both off.
		return dynamicSpecials!=null && dynamicSpecials.toLowerCase().indexOf("esov")!=-1;
	}

	public static boolean isKSF() {
		return dynamicSpecials!=null && dynamicSpecials.toLowerCase().indexOf("ksf")!=-1;
	}

	private static boolean betaFunctionsActivated;
	public static boolean isBetaFunctionsActivated() {
		return betaFunctionsActivated;
	}
	
	private static boolean netReseachtActivated;
	public static boolean isNetReseachtActivated() {
		return netReseachtActivated;
	}

	public static boolean isSchoolLibraryStuffToOffer() {
		// An empty USAGE parameter means every usage area is offered. Otherwise only the matching
		// one is.
		return Global.isProfessional() && ("".equals(Parameter.getInstance().getValue(Parameter.USAGE))
			|| "schoolLib".equals(Parameter.getInstance().getValue(Parameter.USAGE)));
	}

	public static boolean isLearnigAidStuffToOffer() {
		return Global.isProfessional() && ("".equals(Parameter.getInstance().getValue(Parameter.USAGE))
			|| "learnAid".equals(Parameter.getInstance().getValue(Parameter.USAGE)));
	}

	public static boolean isCompanyStuffToOffer() {
		return "".equals(Parameter.getInstance().getValue(Parameter.USAGE))
			|| "company".equals(Parameter.getInstance().getValue(Parameter.USAGE));
	}

	public static boolean isSchoolLibraryOrLearnigAidStuffToOffer() {
		return isSchoolLibraryStuffToOffer() || isLearnigAidStuffToOffer(); 
	}
		
	/**
	 * Pending key that createGlobalDataObjects writes into the database parameters once and then
	 * clears.
	 */
	private String licenceKeyToSetAfterDbConnection;
	
	/*
	 * Use this before createGlobalDataObjects()
	 */
	public void setLicenceKeyToSetAfterDbConnection(String licenceKeyToSetAfterDbConnection) {
		this.licenceKeyToSetAfterDbConnection = licenceKeyToSetAfterDbConnection;
	}
	
	/**
	 * A key counts as valid exactly when getModules returns without throwing. A null key fails in
	 * trim with a NullPointerException, which also ends here as false.
	 */
	public boolean isLicenseOk(String entireKey) {
		try {
			getModules(entireKey);
			return true;
			
		} catch(Exception e) {
			// don't log
			return false;
		}
	}
	
	/**
	 * The per-version base is VERSION up to its last dot: "6.4.004" has its last '.' at index 3,
	 * giving "6.4". When keys are not bound to a version, the general base is tried first and the
	 * version base only if that throws. An exception from the last attempt goes to the caller.
	 */
	public boolean[] getModules(String entireKey) throws Exception { 
		entireKey = entireKey.trim();
				
		String keyBaseGeneral = "Ppk";
		int pos = Global.VERSION.lastIndexOf('.');
		String keyBaseForThisVersion = Global.VERSION.substring(0, pos);
		
		if (isDifferentKeyEachVersion()) {
			return getModules(entireKey, keyBaseForThisVersion);

		} else {
			boolean[] result;
			try {
				result = getModules(entireKey, keyBaseGeneral);
			} catch(Exception e) {
				result = getModules(entireKey, keyBaseForThisVersion);
			}
			return result;
			
		}
	}

	
	/**
	 * Outside evaluation mode the count is never queried.
	 */
	public boolean isExceededEvaluationForCatalog() {
		if (!isEvaluation()) { return false; }
		int max = MAX_CATALOG;
		return getCatalogCount() >= max;
	}

	private PreparedStatement stmtForCatalogCheck;
	/**
	 * The statement is prepared once on the main connection and reused. destroyGlobalDataObjects
	 * closes it and resets it to null, so the next connection prepares a new one. Any SQLException
	 * yields 0, which keeps isExceededEvaluationForCatalog below the limit.
	 */
	public int getCatalogCount() {
		ResultSet rs = null;
		try {
			if (stmtForCatalogCheck==null) {
				stmtForCatalogCheck = getInstance().getMainConnection().prepareStatement("select count(*) from Katalog");
			}
			rs = stmtForCatalogCheck.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);				
			} else {
				return 0;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				if (rs!=null) { rs.close(); }
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isExceededEvaluationForReader() {
		if (!isEvaluation()) { return false; }
		int max = MAX_READER;
		return getReaderCount() >= max;
	}

	private PreparedStatement stmtForReaderCheck;
	/**
	 * Works like getCatalogCount but counts the Leser table, with its own cached statement.
	 */
	public int getReaderCount() {
		ResultSet rs = null;
		try {
			if (stmtForReaderCheck==null) {
				stmtForReaderCheck = getInstance().getMainConnection().prepareStatement("select count(*) from Leser");
			}
			rs = stmtForReaderCheck.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);				
			} else {
				return 0;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				if (rs!=null) { rs.close(); }
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static and shared by all instances. It stays null until a key is loaded, and an empty string
	 * means no key.
	 */
	private static String licenseKey;
	/**
	 * Loads the local key on first use outside cloud mode, so module flags are set before the text
	 * is built. Example: language 0, a licence described as "Standard" (shown as "Basic"), and
	 * order and RFID modules give the localized "Version" word followed by "6.4.004 Basic +E
	 * +RFID".
	 */
	public String getLicenseDescription() {
		if (Global.licenseKey==null && !cloudVersion) {
			Global.licenseKey = ParamLoc.getLicenceKey();
			applyModules(licenseKey);
		}
		String descr = R.getString("Version") + " " + Global.VERSION;
		switch(Global.getDefaultLanguage()) {
		case 0:
			break;
		case 1: 
			descr = descr + "en ";
			break;
		default:
			descr = descr + " " + Global.getDefaultLanguage();
		}
		if (!cloudVersion) {
			String licenceDesc = ApplLicence.getLicenceDescription(); 
			if (licenceDesc.equals("Standard")) { licenceDesc = "Basic"; }
			descr = descr + " " + licenceDesc;
		}
		if (isOrderModule()) {
			descr = descr + " +E";
		}
		if (isInvoiceModule()) {
			descr = descr + " +R";
		}
		if (isRfidModule()) {
			descr = descr + " +RFID";
		}
		if (Global.isBetaFunctionsActivated()) {
			descr = descr + " +B";
		}
		if (Global.isNetReseachtActivated()) {
			descr = descr + " +V";
		}
		return descr;
	}
	
	private MessageReceiver globalMessageReceiver;
	public void setGlobalMessageReceiver(MessageReceiver globalMessageReceiver) {
		this.globalMessageReceiver = globalMessageReceiver;
	}
	/**
	 * Without a registered receiver the message is only logged as a warning.
	 */
	public void delegeteGlobalMessage(String message) {
		if (globalMessageReceiver!=null) {
			globalMessageReceiver.receive(message);
		} else {
			Logger.getInstance().warn(getClass(), "Impossible delegation of message: " + message);
		}
	}

	/**
	 * Per-user data directory: the home directory plus DATABASE_NAME. The file system is not
	 * touched here.
	 */
	public static String getPerpustakaanUserDataDir() {
		return getHomeDir() + File.separator + Global.DATABASE_NAME;
	}
	
	public static String getPerpustakaanUserLayoutDir() {
		return getPerpustakaanUserDataDir() + File.separator + "layouts"; 
	}

	/**
	 * DIGITAL_MEDIA_KEY_LENGTH lists allowed lengths separated by space, comma, semicolon or
	 * hyphen. Example: with "10,12", a 10-character barcode that holds at least one letter returns
	 * true, while an all-digit one returns false. Tokens that are not numbers are logged and
	 * skipped.
	 */
	public static synchronized boolean isDigitalBookKey(String mediaBarcode) {
		String lengthString = Parameter.getInstance().getValue(Parameter.DIGITAL_MEDIA_KEY_LENGTH);
		StringTokenizer tok = new StringTokenizer(lengthString, " ,;-");
		boolean lengthOk = false;
		while (tok.hasMoreElements()) {
			String elem = tok.nextToken();
			try {
				if (Integer.parseInt(elem) == mediaBarcode.length()) {
					lengthOk = true;
				}
			} catch (NumberFormatException e) {
				Logger.getInstance().error(Global.class, e);
			}
		}
		if (!lengthOk) {
			return false;
		} else {
			char[] chars = mediaBarcode.toCharArray();
			boolean containsLetter = false;
			for (char element: chars) {
				if (Character.isLetter(element)) {
					containsLetter = true;
				} 
			}
			return containsLetter;
		}
	}

	/**
	 * The result of mkdir is ignored, so the returned directory may not exist. The result is null
	 * only when there is no all-users directory.
	 */
	public File getPerpustakaanAllUserDataDir() {
		File allUsrDataDir = getAllUserDir();
		if (allUsrDataDir==null) {
			return null;
		} else {
			File resultDir = new File(allUsrDataDir, Global.DATABASE_NAME);
			resultDir.mkdir();
			return resultDir;
		}
	}
	
	public static final Global getInstance()
	{
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Frees the database objects before dropping the instance. Because the holder class
	 * initializes only once, getInstance returns null from then on.
	 */
	public static void destroy() {
		if (InstanceHolder.INSTANCE != null)
		{
			synchronized(InstanceHolder.INSTANCE) {    	
				InstanceHolder.INSTANCE.destroyGlobalDataObjects();
				InstanceHolder.INSTANCE=null;
			}
		}
		destroyInstanceStd();
	}
	
	private Global()
	{
		super(Global.DATABASE_NAME);
		
		// The probe query can never return rows, so it only tests whether the connection still
		// answers.
		setStatementToCheckIfConnectionBroken("select KATALOGNI from Katalog where 1 = 0");
	}

	private boolean globalDataObjectsActive = false;
	
	public void startLocalDB() {
		startLocalDB(ParamLoc.getJDbHost(), ParamLoc.getJDbDir());
	}

	public void startLocalDB(String jdbHost, String jdbDir) {
		// Missing host or directory is only logged. Start-up goes on with the empty values.
		if (jdbHost.length()==0 || jdbDir.length()==0) {
			Logger.getInstance().warn(getClass(), "Incomplete args for DbController!!!");
		}
		// Image, jar and database paths are relative to the working directory.
		startLocalJavaDBOwnJRE("./bin/images/", getJavaBinDir(), "./lib/Lib.jar", new File("db").getAbsolutePath(), jdbHost, jdbDir);
	}

	public void setLocalDBData() {
		setLocalJavaDBOwnJREData(getJavaBinDir(), new File("db").getAbsolutePath(), ParamLoc.getJDbHost());
	}

	// bundled JRE if present, otherwise the running one
	private String getJavaBinDir() {
		String result = "./jre/bin";
		File javaBinDirFile = new File(result);
		if (!javaBinDirFile.exists()) {
			result = System.getProperty("java.home") + File.separatorChar + "bin";
		}
		return result;
	}
	
	public boolean isGlobalDataObjectsActive() {
		return globalDataObjectsActive;
	}

	@Override
	public void createGlobalDataObjects()
	{ 
		// The parent sets up the main connection and parameters, which the steps below read.
		super.createGlobalDataObjects();
		
		// Written before the key is read back below, so a key given before connecting takes effect
		// in this same call.
		if (licenceKeyToSetAfterDbConnection!=null) {
			Logger.getInstance().debug(getClass(), "changing licence key in database");
			Parameter.getInstance().set(Parameter.LICENCE_KEY, licenceKeyToSetAfterDbConnection);
			licenceKeyToSetAfterDbConnection = null;
		}
		Global.licenseKey = Parameter.getInstance().getValue(Parameter.LICENCE_KEY);
		// Outside cloud mode, an empty database key falls back to the locally stored key.
		if (!GlobalStd.cloudVersion && "".equals(Global.licenseKey)) {
			Global.licenseKey = ParamLoc.getLicenceKey();
		}
		// With no key, applyModules is not called, so the module flags keep their current values.
		if (!"".equals(Global.licenseKey)) {
			applyModules(licenseKey);
		}
		// Reader objects are rebuilt on every call, against the current main connection.
		currentReader = new DoLeser(getMainConnection());
		identifiedReader = new IdentifiedReader();
		
		globalDataObjectsActive = true;
	}
	
	private boolean applyModulesErrorLogged;
	
	/**
	 * Stores the key even when it proves invalid. An empty key clears five flags but leaves
	 * productionUsage and netReseachtActivated untouched. Otherwise array positions map in order:
	 * 0 production use, 1 orders, 2 invoices, 3 RFID, 4 test module, 5 beta, and an optional 6 for
	 * net research. On failure the flags keep their earlier values and false is returned.
	 */
	public boolean applyModules(String newLicenseKey) {		
		Global.licenseKey = newLicenseKey;
		boolean result = true;		
		if ("".equals(Global.licenseKey)) {
			Global.orderModule = false;
			Global.invoiceModule = false;
			Global.rfidModule = false;
			Global.testModule = false;
			Global.betaFunctionsActivated = false;
			
		} else {
			try {
				boolean[] modules = getModules(Global.licenseKey);
				for (int i=0; i<modules.length; i++) { 
					Logger.getInstance().debug(getClass(), "module " + i + " = " + modules[i]);
				}
				Global.productionUsage = modules[0];
				Global.orderModule = modules[1];
				Global.invoiceModule = modules[2];
				Global.rfidModule = modules[3];
				Global.testModule = modules[4];
				Global.betaFunctionsActivated = modules[5];
				// Six-entry results leave netReseachtActivated at its previous value.
				if (modules.length>6) {
					Global.netReseachtActivated = modules[6];
				}
			} catch (Exception e) {
				// Only the first failure per instance is logged, because the key is applied again
				// on every load.
				if (!this.applyModulesErrorLogged) {
					if (e.getMessage()!=null) {
						Logger.getInstance().info(getClass(), e.getMessage());						
					} else {
						Logger.getInstance().info(getClass(), "Invalid license key");
					}
					this.applyModulesErrorLogged = true;
				}
				result = false;
			}		}
		return result;
	}
	
	@Override
	public void destroyGlobalDataObjects()
	{
		// The parent is freed first. Then parameters, reader and lazy helpers are dropped, so
		// their getters create fresh objects after the next createGlobalDataObjects.
		super.destroyGlobalDataObjects();

		Parameter.destroyInstance();
		currentReader = null;
		if (dataManager!=null) {
			dataManager.free();
		}
		dataManager = null;
		if (lendTransaction!=null) {
			lendTransaction.free();
		}
		lendTransaction = null;

		// Closed and nulled so the count methods prepare new statements on the next connection
		// instead of reusing closed ones.
		if (stmtForCatalogCheck!=null) {
			try {
				stmtForCatalogCheck.close();
			} catch (SQLException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		stmtForCatalogCheck = null;
		
		if (stmtForReaderCheck!=null) {
			try {
				stmtForReaderCheck.close();
			} catch (SQLException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		stmtForReaderCheck = null;
		
		DataObject.setChangeLogger(null);
		
		globalDataObjectsActive = false;
	}
	
	public static final String PARAMETER_FILE_NAME = "parameter.properties"; 

	private ParametersFromPropertyFiles parametersFromPropertyFiles;
	/**
	 * Parameters from the user's property file.
	 */	
	@Override
	public ParametersFromPropertyFiles getParametersFromPropertyFiles() {
		// Created once and cached. It is built from the per-user parameter file path and the same
		// file name relative to the application directory.
		if (parametersFromPropertyFiles==null) {
			parametersFromPropertyFiles = new ParametersFromPropertyFiles(
					Global.getPerpustakaanUserDataDir() + File.separatorChar + PARAMETER_FILE_NAME,
					// appl base directory (relative)
					PARAMETER_FILE_NAME);
		}
		return parametersFromPropertyFiles;
	}
	
	private ParametersForPrinting parametersForPrintingUser;
	/**
	 * Lazily wraps the same user property parameters for printer settings.
	 */
	public ParametersForPrinting getParametersForPrintingUser() {
		if (parametersForPrintingUser==null) {
			parametersForPrintingUser = new ParametersForPrinting(getParametersFromPropertyFiles());
		}
		return parametersForPrintingUser;
	}
	
	public boolean opacUser;
	
	private DoLeser currentReader;
	public DoLeser getGlobalCurrentReader() {
		return currentReader;
	}
	
	private IdentifiedReader identifiedReader;
	public IdentifiedReader getGlobalIdentifiedReader() {
		return this.identifiedReader;
	}

	
	private Frame standardOwnerFrame;
	public void setStandardOwnerFrame(Frame standardOwnerFrame) {
		this.standardOwnerFrame = standardOwnerFrame;
	}

	/**
	 * Pending spine labels. addLabel appends to this vector and printLabels empties it after
	 * printing.
	 */
	public Vector<LabelPrint.Label> labels = new Vector<>();
	private DoKlarSyst doKlarSyst;
	public int lastLeserLoanNotPrinted;

	public String getStatisticFolder() {
		return Global.getPerpustakaanUserDataDir() + File.separatorChar + "Statistik";
	}

	public String getMabImportFolder() {
		return Global.getPerpustakaanUserDataDir() + File.separatorChar + "mabimport";
	}

	/**
	 * The result is the fixed product text with VERSION. Language 1 appends " (english UI)", and
	 * any other language adds nothing.
	 */
	public String getUserAgent() {
		String result = "";
		if ("".equals(result)) {
			result = "Perpustakaan Professional Version " + Global.VERSION;
		}
		switch(Global.getDefaultLanguage()) {
		case 1: result = result + " (english UI)"; break;
		default:
		}
		return result;
	}
	
	public boolean isOdbcDynamic() {
		// Counts as dynamic only when the ODBC name is a driver connection string beginning with
		// "Driver=".
		return this.connectionSpecification!=null 
			&& this.connectionSpecification.getOdbcName()!=null
			&& this.connectionSpecification.getOdbcName().startsWith("Driver=");
	}


	public void playGoodNbr() {
		playSound(Parameter.SOUND_FILE_GOOD_NBR, Parameter.LOUDNESS_FILE_GOOD_NBR);
	}
	
	public void playBadNbr() {
		playSound(Parameter.SOUND_FILE_BAD_NBR, Parameter.LOUDNESS_FILE_BAD_NBR);
	}
	
	public void playDelayed() {
		playSound(Parameter.SOUND_FILE_DELAYES, Parameter.LOUDNESS_FILE_DELAYED);
	}
	
	public void playBeilagen() {
		playSound(Parameter.SOUND_FILE_BEILAGN, Parameter.LOUDNESS_FILE_BEILAGEN);
	}
	
	public void playOther() {
		playSound(Parameter.SOUND_FILE_OTHER, Parameter.LOUDNESS_FILE_OTHER);
	}
	
	/**
	 * Maps a sound-file constant to the configured sound of the same matter. For example
	 * SOUND_DELAYED plays the delayed sound, and an unknown id is only logged.
	 */
	public void playSoundConcerning(String matterId) {
		if (SOUND_BEILAGEN.equals(matterId)) {
			playBeilagen();
		} else if (SOUND_DELAYED.equals(matterId)) {
			playDelayed();
		} else if (SOUND_GOOD_NBR.equals(matterId)) {
			playGoodNbr();
		} else if (SOUND_BAD_NBR.equals(matterId)) {
			playBadNbr();
		} else if (SOUND_FOR_OTHER.equals(matterId)) {
			playOther();
		} else {
			Logger.getInstance().warn(getClass(), "Unknown matter " + matterId);
		}
	}

	/**
	 * An empty file parameter means the sound is switched off. Otherwise the file plays at the
	 * configured loudness through the inherited two-argument playSound.
	 */
	private void playSound(ParameterStore.Entry file, ParameterStore.Entry loudness) {
		ParametersFromPropertyFiles parm = Global.getInstance().getParametersFromPropertyFiles();
		if (!"".equals(parm.getValue(file))) {
			playSound(parm.getValue(file), parm.getValueAsInt(loudness));
		} else {
			// else user seems not to want this sound -> don't play anything
			Logger.getInstance().debug(getClass(), "user seems not to want this sound: " + file.getKey());
		}
	}

	
	
	/**
	 * With SYSTEMID_CONCEPT "K", the label text comes from the classification lookup by
	 * KlarSystNi. Otherwise it comes from the record's signature fields. SIGNATUR_FELDZAHL "1"
	 * gives one line, "3" gives three, and any other value gives two. When all used parts are
	 * empty, nothing is queued and false is returned. The receiver, if set, always gets the
	 * pending count.
	 */
	public boolean addLabel(DoKata doKata) {
		boolean result = true;
		if ("K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT))) {
			// The classification lookup is created on first use and reused for later labels.
			if (doKlarSyst==null) {
				doKlarSyst = new DoKlarSyst();
			}
			if (Parameter.getInstance().getValue(Parameter.SIGNATUR_FELDZAHL).equals("1")) {
				// With one field, only the first level of the two-level lookup is printed.
				String[] items = doKlarSyst.get2LevelArray(doKata.getInt("KlarSystNi"));
				if (items[0].length()>0) {
					labels.add(new LabelPrint.Label(items[0]));					
				} else {
					result = false;
				}
			} else if (Parameter.getInstance().getValue(Parameter.SIGNATUR_FELDZAHL).equals("3")) {
				String[] items = doKlarSyst.get3LevelArray(doKata.getInt("KlarSystNi"));
				if ((items[0] + items[1] + items[2]).length()>0) {
					labels.add(new LabelPrint.Label(items[0], items[1], items[2]));					
				} else {
					result = false;
				}
			} else {
				// > 1 or ?
				String[] items = doKlarSyst.get2LevelArray(doKata.getInt("KlarSystNi"));
				if ((items[0] + items[1]).length()>0) {
					labels.add(new LabelPrint.Label(items[0], items[1]));					
				} else {
					result = false;
				}
			}
		} else {
			// Normal ID => labeling from the signature fields
			if ((doKata.getText("SystemId") + doKata.getText("SignFort")).length()>0) {
				if (Parameter.getInstance().getValue(Parameter.SIGNATUR_FELDZAHL).equals("3")) {
					labels.add(new LabelPrint.Label(
							doKata.getText("SystemId"), 
							doKata.getText("SignFort"),
							doKata.getText("SignTeil3")));					
				} else if (Parameter.getInstance().getValue(Parameter.SIGNATUR_FELDZAHL).equals("1")) {
					labels.add(new LabelPrint.Label(doKata.getSignature()));
				} else {
					labels.add(new LabelPrint.Label(doKata.getText("SystemId"), doKata.getText("SignFort")));
				}
			} else {
				result = false;
			}
		}
		if (globalMessageReceiver!=null) {
			globalMessageReceiver.receive(labels.size() + " " + R.getString("Buchruecken-Etiketten_ausstehend"));
		}
		return result;
	}
	
	/**
	 * Returns the same parts addLabel would queue, without queuing. In the signature branch the
	 * array length equals SIGNATUR_FELDZAHL, for example 2 gives {SystemId, SignFort}, so that
	 * parameter must be at least 1.
	 */
	public String[] getLabelData(DoKata doKata) {
		String[] items = null;
		if ("K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT))) {
			if (doKlarSyst==null) {
				doKlarSyst = new DoKlarSyst();
			}
			if (Parameter.getInstance().getValue(Parameter.SIGNATUR_FELDZAHL).equals("1")) {
				items = doKlarSyst.get2LevelArray(doKata.getInt("KlarSystNi"));					
			} else if (Parameter.getInstance().getValue(Parameter.SIGNATUR_FELDZAHL).equals("3")) {
				items = doKlarSyst.get3LevelArray(doKata.getInt("KlarSystNi"));					
			} else {
				// > 1 or ?
				items = doKlarSyst.get2LevelArray(doKata.getInt("KlarSystNi"));					
			}
		} else {
			// Normal ID => labeling from the signature fields
			items = new String[Parameter.getInstance().getValueAsInt(Parameter.SIGNATUR_FELDZAHL)];
			items[0] = doKata.getText("SystemId");
			if (items.length>1) {
				items[1] = doKata.getText("SignFort");
			}
			if (items.length>2) {
				items[2] = doKata.getText("SignTeil3");
			}
		}
		return items;
	}
	
	/**
	 * Builds the layout from label parameters converted with getPx, prints to the printer
	 * configured for LabelDrawer with the X/Y adjustment, then reports and records the count. It
	 * needs a registered message receiver, which it calls without a null check. exhausted is
	 * passed straight to LabelPrint.
	 */
	public void printLabels(int exhausted) {
		LabelPrint labelPrint = new LabelPrint(
				Parameter.getInstance().getBreForm(),
				labels,
				exhausted,
				new LabelPrint.Layout(
						LabelPrint.getPx(Parameter.getInstance().getBreLeftM()),
						LabelPrint.getPx(Parameter.getInstance().getValueAsInt(Parameter.SPINE_LABEL_TOP_MARGIN)),
						LabelPrint.getPx(Parameter.getInstance().getValueAsInt(Parameter.SPINE_LABEL_LINE_SPACING)), 
						new int[]{Parameter.getInstance().getBreSize1(), Parameter.getInstance().getBreSize2(), Parameter.getInstance().getBreSize3()},
						new boolean[]{Parameter.getInstance().getValueAsBoolean(Parameter.SPINE_LABEL_BOLD_1), Parameter.getInstance().getValueAsBoolean(Parameter.SPINE_LABEL_BOLD_2), Parameter.getInstance().getValueAsBoolean(Parameter.SPINE_LABEL_BOLD_3)},
						Parameter.getInstance().getValueAsBoolean(Parameter.CENTER_BOOK_LABEL),
						Parameter.getInstance().getValueAsBoolean(Parameter.CENTER_BOOK_LABEL_VERTICAL)));
		String printerName = this.getParametersForPrintingUser().getPrinterName(LabelDrawer.class);
		labelPrint.setPrinter(printerName);
		labelPrint.setAdjustment(
				Parameter.getInstance().getValueAsInt(Parameter.PRINTER_ADJUSTMENT_X),
				Parameter.getInstance().getValueAsInt(Parameter.PRINTER_ADJUSTMENT_Y));
		labelPrint.print(R.getString("Buchruecken-Etiketten"));
		globalMessageReceiver.receive(labels.size() + " " + R.getString("Etiketten_gedruckt"));
		// Saved before clear, because LabelPrint.toString reads the queued labels.
		Parameter.getInstance().set(Parameter.LAST_PRINTED_LABELS, LabelPrint.toString(labels));
		labels.clear();
	}

	// accepts EC codes, hyphenated ISBN-10/ISBN-13 and plain numeric forms
	public synchronized boolean isIsbnValid(String isbn) {
		// Any 13-character value starting with "EC" passes without further checks.
		if (isbn.length() == 13 && isbn.startsWith("EC")) {
			return true;
		}

		if (isbn.indexOf('-') != -1) {
			// Hyphenated ISBN-10 of 13 characters needs hyphens at index 1 and 11, as in
			// "3-123-45678-9". The middle hyphen position is not checked, and neither are check
			// digits.
			if (isbn.length() == 13) {
				if (!isbn.substring(1, 2).equals("-")) {
					return false;
				}
				if (!isbn.substring(11, 12).equals("-")) {
					return false;
				}
			} else if (isbn.length() == 17) {
				if (!isbn.substring(3, 4).equals("-")) {
					return false;
				}
				if (!isbn.substring(5, 6).equals("-")) {
					return false;
				}
				if (!isbn.substring(15, 16).equals("-")) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		} else {
			String isbnNumeric = isbn;
			// A trailing X check character is stripped before the numeric test, so "123456789X" is
			// tested as "123456789". An empty string fails parseLong and returns false.
			if (isbnNumeric.endsWith("X")) {
				isbnNumeric = isbnNumeric.substring(0, isbnNumeric.length() - 1);
			}
			try {
				Long.parseLong(isbnNumeric);
			} catch (NumberFormatException e) {
				return false;
			}

		    // The prefix test runs on the unstripped value. Numbers starting 978 or 979 must be 12
		    // or 13 characters, and other numbers are accepted at 9 to 13 characters.
		    if (isBookEAN(isbn)) {
		    	if (isbn.length() == 12 || isbn.length() == 13) { // EAN
		    		return true;
		    	} else {
		    		return false;
		    	}
		    } else if (isbn.length() < 9) { // ISBN-10
		    	return false;
		    } else if (isbn.length() > 13) { // ISBN-13
		    	return false;
		    }
		}
		return true;
	}
	
	private boolean isBookEAN(String isbn) {
	    return isbn.startsWith(Global.ISBN_BARCODE_PREFIX_1) || isbn.startsWith(Global.ISBN_BARCODE_PREFIX_2);
	}
	
	/**
	 * Only length and hyphen position are checked: "12345678" or "1234-5678" pass, and the
	 * characters are not checked as digits.
	 */
	public boolean isIssnValid(String iSSN) {
		return
			(iSSN.length() == 8 && iSSN.indexOf("-") == -1)
			|| (iSSN.length() == 9 && iSSN.indexOf("-") == 4);
	}
	
	private DataManager dataManager;
	/**
	 * Created lazily and kept until destroyGlobalDataObjects frees it.
	 */
	public DataManager getDataManager() {
		if (dataManager==null) {
			dataManager = new DataManager();
		}
		return dataManager;
	}	

	private LendTransaction lendTransaction;
	/**
	 * The argument is used only on first creation. Later calls return the existing transaction
	 * whatever is passed.
	 */
	public LendTransaction getLendTransaction(DesktopExtendedSessionResources esd) {
		if (lendTransaction==null) {
			lendTransaction = new LendTransaction(esd);
		}
		return lendTransaction;
	}

	/**
	 * Left-pads to five digits and prefixes BUCHUNGZEICHEN_FIX before adding a check digit.
	 * Example: 42 becomes "00042". Longer numbers are kept whole, not cut.
	 */
	public String getBuchungszeichen(int invoiceNbr) {
		int fixedNumberLength = 5;
		String text = Integer.toString(invoiceNbr);
		while (text.length() < fixedNumberLength) {
			text = "0" + text;
		}
		return StringFunctions.addCheckDigit(Parameter.getInstance().getValue(Parameter.BUCHUNGZEICHEN_FIX) + text);
	}
	
	public static int getDefaultLanguage() {
		return DEFAULT_LANGUAGE;
	}
	
	public static int getLanguage() {
		return Global.getInstance().getParametersFromPropertyFiles().getValueAsInt(Parameter.GUI_LANGUAGE);
	}

	private Date specialLendDate;
	public Date getServerTodayDate() {
		// Built from the local system clock, as a java.sql.Date.
		return new Date(System.currentTimeMillis());
	}

	
	/**
	 * True only when the fixed notice text ends with the digits of the current calendar year.
	 */
	public boolean isActualVersion() {
		Calendar cal = Calendar.getInstance();
		return "(C) Copyright Example Software GmbH & CO. KG".endsWith(Integer.toString(cal.get(Calendar.YEAR)));		
	}

	/**
	 * Looks up antolin in the path specified by user param, <br> 
	 * then in "Downlaods" below the home directory <br> 
	 * and then in C:\temp. 
	 * @param ean
	 * @return the antolin class or "" if not found
	 */
	
	public String getKlasseAntolin(String ean) {
		// Rows are matched on columns 8, 9 and 10 through CatalogData.areIsbnEqual. The first
		// match returns column 6, and any exception is logged and yields "".
		Logger.getInstance().debug(getClass(), "looking for antolin using EAN " + ean);
		try {
			File file = null;
			String parmValue = Parameter.getInstance().getValue(Parameter.ANTOLIN_FILE);
			if (!"".equals(parmValue)) {
				file = new File(parmValue);			
			} 
			// The fallback is used both when the parameter is empty and when it names a missing
			// file.
			if (file==null || !file.exists()) {
				file = new File(getHomeDir() + File.separator + "Downlaods" + File.separator + "antolingesamt.csv"); 
			}
			if (!file.exists()) {
				file = new File("C:\\temp\\antolingesamt.csv"); 
			}
			if (!file.exists()) {
				return "";
			}
			int counter = 0;
			DataTextObjectWithDelimiter dto = new DataTextObjectWithDelimiter(file.getPath());
			try {
				while (dto.nextRow()) {
					counter++;
					if (CatalogData.areIsbnEqual(dto.getText(8), ean) || CatalogData.areIsbnEqual(dto.getText(9), ean) || CatalogData.areIsbnEqual(dto.getText(10), ean)) {
						Logger.getInstance().debug(getClass(), "found Antolin " + dto.getText(2));
						return dto.getText(6);
					}
				}
			} finally {
				dto.close();
			}
			Logger.getInstance().debug(getClass(), counter + " rows didn't match");
			
		} catch (Exception e) {
			Logger.getInstance().error(getClass(), e);
		}
		return "";
	}
	

	public Date getSchuljahresEndeDatum() {
		return this.getSchuljahresEndeDatum(1);
	}
	
	/**
	 * SCHULJAHRESENDE holds day and month as an int, so a leading zero is lost and restored by
	 * padding. Example: 731 becomes "0731" plus the current year, meaning the 31st of July. If
	 * that moment has passed, one year is added. lendYears then adds lendYears-1 more. A value of
	 * zero or less, or a parse error, gives null.
	 */
	public Date getSchuljahresEndeDatum(int lendYears) {
		Date result = null;
		int schJaEnd = Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE); 
		if (schJaEnd>0) {
			try {
				String schJaEndStr = String.valueOf(schJaEnd);
				while (schJaEndStr.length()<4) {
					schJaEndStr = "0" + schJaEndStr;
				}
				Calendar cal = Calendar.getInstance();
				synchronized(dateFormatDdMmYyyy) { // SimpleDateFormat is not thread-safe
					java.util.Date date = dateFormatDdMmYyyy.parse(schJaEndStr + MustCalendar.getCurrentYearAsString());
					cal.setTime(date);
					if (date.getTime() < System.currentTimeMillis()) {
						cal.add(Calendar.YEAR, 1);
					}
					cal.add(Calendar.YEAR, lendYears-1);
					result = new Date(cal.getTimeInMillis());
				}
			} catch (ParseException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		return result;
	}
	
	/**
	 * Shared by both school-year methods, which lock on it around parse.
	 */
	private DateFormat dateFormatDdMmYyyy = new SimpleDateFormat("ddMMyyyy");
	/**
	 * Compares against this calendar year's end date only. With an end of 0731, the result is true
	 * from August through December and false from January until the end date passes.
	 */
	public boolean isNewSchoolYear() {
		boolean result = false;
		int schJaEnd = Parameter.getInstance().getValueAsInt(Parameter.SCHULJAHRESENDE); 
		if (schJaEnd>0) {
			try {
				String schJaEndStr = String.valueOf(schJaEnd);
				while (schJaEndStr.length()<4) {
					schJaEndStr = "0" + schJaEndStr;
				}
				synchronized(dateFormatDdMmYyyy) { // SimpleDateFormat is not thread-safe
					java.util.Date date = dateFormatDdMmYyyy.parse(schJaEndStr + MustCalendar.getCurrentYearAsString());
					result = System.currentTimeMillis() > date.getTime();
				}
			} catch (ParseException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		return result;
	}
	
	public Date getSpecialLendDate() {
		return specialLendDate;
	}

	/**
	 * Holds an optional lend date override that callers set and read. Nothing in this class uses
	 * it.
	 */
	public void setSpecialLendDate(Date specialLendDate) {
		this.specialLendDate = specialLendDate;
	}


	/**
	 * The enum name is turned into title case, so BOLD becomes "Bold" and the path is
	 * ./bin/fonts/Fira_Sans/FiraSans-Bold.ttf relative to the working directory. The file is not
	 * checked for existence.
	 */
	public File getFiraSansFontFile(FontWeight weight) {
		String fontWeightString = weight.name().substring(0, 1).toUpperCase() + weight.name().substring(1).toLowerCase();
		String fontPath = "Fira_Sans" + File.separator + "FiraSans-" + fontWeightString + ".ttf";
		String fontDir = "." + File.separator + "bin" + File.separator + "fonts" + File.separator;
		return getFontFile(fontDir, fontPath);
	}
	
	private File getFontFile(String fontDir, String fontPath){
		return new File(fontDir + fontPath);
	}
}
