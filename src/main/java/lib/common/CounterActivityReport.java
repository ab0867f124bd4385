package lib.common;

import de.lorvatra.io.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.data.DoAusl;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedien;

/**
 * Protocol of the counter activities of one user: every loan, prolongation and return is appended
 * as a line to a CSV file per user and day in the "Ausleihen" folder of the user data directory.
 */
public class CounterActivityReport {

	private static final String[] ACTIVITIES = { "Ausleihe", "Verl\u00e4ngerung", "R\u00fcckgabe" };

	private final String userName;
	private Writer writer;

	/**
	 * Opens (or continues) the file of the session's user for today.
	 */
	public CounterActivityReport(ExtendedSessionResources esd) throws IOException {
		userName = esd.getUserName();
		File directory = new File(Global.getPerpustakaanUserDataDir() + File.separator + "Ausleihen");
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File file = new File(directory, "Theke_" + userName.replaceAll("[^\\w.-]", "_") + "_" + day + ".csv");
		boolean isNew = !file.exists();
		writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
		if (isNew) {
			writeLine(new String[] { "Zeit", "Vorgang", "Benutzer", "Ausweis-Nr", "Leser", "Medien-Barcode", "Titel",
					"Rueckgabe" });
		}
	}

	/**
	 * @param activity 0 loan, 1 prolongation, 2 return
	 */
	public synchronized void log(int activity, DoLeser doLeser, DoKata doKata, DoMedien doMedien, DoAusl doAusl) {
		if (writer == null) {
			return;
		}
		Date rueckgabe = doAusl.getDate("Rueckgabe");
		writeLine(new String[] {
				new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()),
				activity >= 0 && activity < ACTIVITIES.length ? ACTIVITIES[activity] : Integer.toString(activity),
				userName,
				doLeser.getText("AusweisId"),
				doLeser.getTitledFullName(),
				doMedien.getText("MedienEtik"),
				doKata.getText("RAKkurz"),
				rueckgabe == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(rueckgabe) });
	}

	/** Closes the file. */
	public synchronized void free() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Logger.getInstance().error(getClass(), e);
			}
			writer = null;
		}
	}

	/** One CSV line; values holding the delimiter or quotes are quoted. */
	private void writeLine(String[] values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			String value = values[i] == null ? "" : values[i].replace("\r", " ").replace("\n", " ");
			if (i > 0) {
				line.append(';');
			}
			if (value.indexOf(';') >= 0 || value.indexOf('"') >= 0) {
				value = "\"" + value.replace("\"", "\"\"") + "\"";
			}
			line.append(value);
		}
		line.append("\r\n");
		try {
			writer.write(line.toString());
			writer.flush();
		} catch (IOException e) {
			Logger.getInstance().error(getClass(), e);
		}
	}
}
