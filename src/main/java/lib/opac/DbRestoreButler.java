package lib.opac;

import de.lorvatra.markup.FileUploader;
import de.lorvatra.markup.GeneralizedRequest;
import de.lorvatra.markup.MustPasswordField;
import de.lorvatra.markup.SessionData;
import de.lorvatra.markup.VariableChoice;

import lib.common.ApplConst;

public class DbRestoreButler extends OpacButler {

	public static final String SAVE_FILE_NAME = "saveFile";
	public static final String PASSWORD_FIELD_NAME = "password";
	public static final String CHARSET_FIELD_NAME = "charset";


	private int readAheadLimit;


	/**
	 * Constructs a new DbRestoreButler with an explicit read ahead limit.
	 *
	 * @param sessionData the session data
	 * @param readAheadLimit the read ahead limit
	 */
	public DbRestoreButler(SessionData sessionData, int readAheadLimit) {
		super(sessionData);
		this.readAheadLimit = readAheadLimit;
		saveFile = new FileUploader(null, SAVE_FILE_NAME);
		password = new MustPasswordField(PASSWORD_FIELD_NAME, "", 10, 10);
		charsetChoise = new VariableChoice(CHARSET_FIELD_NAME, ApplConst.CHARSETS);
	}


	public DbRestoreButler(SessionData sessionData) {
		this(sessionData, 1000);
	}

	// using multi part form with file input stream
	public FileUploader saveFile;

	public VariableChoice charsetChoise;
	public MustPasswordField password;

	@Override
	protected void handle(GeneralizedRequest request) {
	}


	public String getUserName() {
		return esd.currentReader.getTitledFullName();
	}

}
