/*
 * Imports three comma-separated files in turn, turning each row into a DoKata row and, for the
 * first file, also a linked DoMedien row. The constructor runs the whole import synchronously, so
 * main sets up parameters, logging and database connections before creating it and closes them
 * after. Rows are read only while isToRun holds, which lets the controller frame stop the import
 * between rows.
 */
package lib.common;

import de.lorvatra.dataobj.DataTextObjectWithDelimiterAndLabels;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.InterruptibleProcess;
import de.lorvatra.wuic.BatchThreadControllerFrame;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import lib.data.A;
import lib.data.DoKata;
import lib.data.DoMedArt;
import lib.data.DoMedien;

public class ImportFromAdlib extends InterruptibleProcess {
	private DoKata doKata;

	private DoMedien doMedien;

	public static void main(String[] args) {
		ParamLoc.create(null);
		Logger.setDebugFilePath("debug.txt");
		Global.getInstance().connectionSpecification = ParamLoc.getConnectionSpecification();
		Global.getInstance().createOrCheckConnections();
		new ImportFromAdlib(new BatchThreadControllerFrame("Import"));
		Global.getInstance().closeMainConnection();
		System.exit(0);
	}

	/**
	 * ClassNotFoundException and SQLException are logged, not rethrown, so the caller cannot tell
	 * a failed import from a finished one.
	 */
	public ImportFromAdlib(BatchThreadControllerFrame controllerFrame) {
		super(controllerFrame);
		try {
			importData();
		} catch (ClassNotFoundException e) {
			Logger.getInstance().error(getClass(), e);
		} catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
		}
	}

	/**
	 * One DoKata and one DoMedien object are created here and reused for every row; each row
	 * starts with newRowWithNextIdentifierAllocation.
	 */
	public void importData() throws ClassNotFoundException, SQLException {
		doKata = new DoKata();
		doKata.setSilentUpdate(true);
		doMedien = new DoMedien();
		doMedien.setSilentUpdate(true);
		try {
			importMed();
		} catch (FileNotFoundException e) {
			Logger.getInstance().error(getClass(), e);
		} catch (UnsupportedEncodingException e) {
			Logger.getInstance().error(getClass(), e);
		}
	}

	/**
	 * Each file is decoded as UTF-8 with ',' as delimiter, its columns read by label through
	 * getText. The files get variant 0, 1 and 2, which selects the mapping in matchFields. A
	 * missing file aborts the remaining ones.
	 */
	private void importMed() throws FileNotFoundException, UnsupportedEncodingException {
		InputStream inputStream = new FileInputStream("C:\\Temp\\adlib\\B\u00fccher.csv");
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		DataTextObjectWithDelimiterAndLabels inp = new DataTextObjectWithDelimiterAndLabels(reader, ',');
		// isToRun is checked before nextRow, so after a stop no further row is read; the later
		// files are still opened, but their loops end at once.
		while ((isToRun() && inp.nextRow())) {
			matchFields(inp, 0);
		}
		inp.close();
		inputStream = new FileInputStream("C:\\Temp\\adlib\\Zeitschriften.csv");
		reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		inp = new DataTextObjectWithDelimiterAndLabels(reader, ',');
		while ((isToRun() && inp.nextRow())) {
			matchFields(inp, 1);
		}
		inp.close();
		inputStream = new FileInputStream("C:\\Temp\\adlib\\Artikel.csv");
		reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		inp = new DataTextObjectWithDelimiterAndLabels(reader, ',');
		while ((isToRun() && inp.nextRow())) {
			matchFields(inp, 2);
		}
		inp.close();
	}

	private int mediaCounter;

	private void matchFields(DataTextObjectWithDelimiterAndLabels inp, int variant) {
		// Counted before the evaluation check, so getImportAmount includes rows skipped by the
		// limit.
		mediaCounter++;
		String title = inp.getText("title");
		String author = inp.getText("author.name");
		setStatusInformation(mediaCounter + " " + title);
		if (Global.getInstance().isExceededEvaluationForCatalog()) {
			Logger.getInstance().info(getClass(), title + " left out: evaluation limit reached");
			return;
		}
		doKata.newRowWithNextIdentifierAllocation();
		doKata.setText("Autor", author);
		if (!"".equals(author)) {
			doKata.setBoolean("VerfWerk", true);
		}
		doKata.setText("Titel", title);
		String notes = inp.getText("notes");
		String statement = inp.getText("statement_of_responsibility");
		String comments = inp.getText("comments");
		// Joins notes, statement and comments, skipping empty ones, with "\n---\n" between them:
		// notes "", statement "S", comments "C" give "S\n---\nC".
		String annotation = notes;
		if (!"".equals(statement)) {
			if (!"".equals(annotation)) {
				annotation += "\n---\n";
			}
			annotation += statement;
		}
		if (!"".equals(comments)) {
			if (!"".equals(annotation)) {
				annotation += "\n---\n";
			}
			annotation += comments;
		}
		doKata.setText("Annotation", annotation);
		doKata.setText("ZeitsTitel", inp.getText("source.title"));
		doKata.setText("Umfang", inp.getText("source.pagination"));
		doKata.setText("Schlagwort", inp.getText("keyword.contents"));
		doKata.setText("SystemId", inp.getText("shelf_mark"));
		doKata.setText(A.ISBN, inp.getText("isbn"));
		doKata.setText("Reihe", inp.getText("series.title"));
		doKata.setText("Verlag", inp.getText("publisher"));
		doKata.setText("Verlagsort", inp.getText("place_of_publication"));

		String medArtKb;
		switch (variant) {
		case 0:
			medArtKb = DoMedArt.StaticShortDescriptions[0];
			doKata.setText("MedArtKb", medArtKb);
			String years = inp.getText("year_of_publication");
			// Keeps the first four characters: "1998-2001" stores 1998, while "ca. 1990" gives
			// "ca. ", fails to parse and stores the full raw text in ErschBem.
			if (years.length() > 4) {
				years = years.substring(0, 4);
			}
			if (years.length() > 0) {
				try {
					doKata.setInt("ErschJahr", Integer.parseInt(years));
				} catch (NumberFormatException e) {
					doKata.setText("ErschBem", inp.getText("year_of_publication"));
				}
			}
			doMedien.newRowWithNextIdentifierAllocation();
			// The identifier allocated for the new DoKata row is read before that row is saved,
			// and the DoMedien row is saved first.
			doMedien.setInt(A.KATALOG_NI, doKata.getIdentifyValueInt());
			doMedien.setText("RaumBez", inp.getText("copy.site"));
			doMedien.setText("MedienEtik", inp.getText("copy.number"));
			doMedien.save(false, false);
			break;
		case 1:
			medArtKb = DoMedArt.StaticShortDescriptions[1];
			doKata.setText("MedArtKb", medArtKb);
			break;
		case 2:
			medArtKb = DoMedArt.StaticShortDescriptions[5];
			doKata.setText("MedArtKb", medArtKb);
			// The year is parsed from source.publication_years, and on failure its raw text
			// is what gets stored.
			years = inp.getText("source.publication_years");
			// This is the variable declared under case 0; switch cases share one scope, so the
			// assignment is legal even when case 0 did not run.
			if (years.length() > 4) {
				years = years.substring(0, 4);
			}
			if (years.length() > 0) {
				try {
					doKata.setInt("Jahrgang", Integer.parseInt(years));
				} catch (NumberFormatException e) {
					doKata.setText("ErschBem", inp.getText("source.publication_years"));
				}
			}
			doKata.setText("Bandangabe", inp.getText("source.volume"));
			doKata.setText("Heft", inp.getText("source.issue"));
			break;
		// Any other variant saves a DoKata row with only the shared fields and no MedArtKb.
		default:
			break;
		}
		// Reached by every variant once the evaluation check has passed.
		doKata.save();
	}

	public int getImportAmount() {
		return mediaCounter;
	}

}
