package lib;

import java.io.File;

import lib.common.Global;
import lib.data.A;
import lib.data.DoLeser;
import lib.wui.Main;

/**
 * Opens the tests' library database once per test run, as lib.wui.Main does (the surefire JVM's
 * user.home is target/home), and makes rows through the program's own data objects.
 */
public final class TestDatabase
{
	private static boolean opened;

	public static synchronized void open()
	{
		if (!opened) {
			deleteTree(new File(Global.getPerpustakaanUserDataDir()));
			Main.openDatabase();
			opened = true;
		}
	}

	static void deleteTree(File file)
	{
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/** Writes the lines into the file of the name (in user.home/in) in the charset; returns its path. */
	public static String textFile(String name, String charset, String... lines) throws java.io.IOException
	{
		File file = new File(System.getProperty("user.home"), "in/" + name);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(charset));
		return file.getPath();
	}

	/** A new reader with the card barcode; returns its identifier value. */
	public static int newReader(String barcode, String name, String firstName)
	{
		DoLeser doLeser = new DoLeser();
		doLeser.newRowWithNextIdentifierAllocation();
		doLeser.setText("Nachname", name);
		doLeser.setText("Vorname", firstName);
		doLeser.setText(A.AUSWEIS_ID.getFieldName(), barcode);
		doLeser.insert();
		int id = doLeser.getIdentifyValueInt();
		doLeser.free();
		return id;
	}

	/** A reader group with the loan maximum and the loan period in days (0: the media type's). */
	public static int newReaderGroup(String name, int ausleihMax, int frist)
	{
		lib.data.DoLeserGru doLeserGru = new lib.data.DoLeserGru();
		doLeserGru.newRowWithNextIdentifierAllocation();
		doLeserGru.setText("LeserGruBz", name);
		doLeserGru.setInt("AusleihMax", ausleihMax);
		doLeserGru.setInt(A.FRIST, frist);
		doLeserGru.insert();
		int id = doLeserGru.getIdentifyValueInt();
		doLeserGru.free();
		return id;
	}

	/** Sets a numeric column (e.g. LeserGruNi, SperrungNi) of a reader. */
	public static void setReaderInt(int leserNi, String column, int value)
	{
		DoLeser doLeser = new DoLeser();
		doLeser.load(leserNi);
		doLeser.setInt(column, value);
		doLeser.save();
		doLeser.free();
	}

	/** A book title with one copy per barcode; returns the title's identifier value. */
	public static int newTitleWithCopies(String title, String... barcodes)
	{
		lib.data.DoKata doKata = new lib.data.DoKata();
		doKata.newRowWithNextIdentifierAllocation();
		doKata.setText(A.MEDART_KB, lib.data.DoMedArt.StaticShortDescriptions[0]);
		doKata.setText("Titel", title);
		doKata.save();
		lib.data.DoMedien doMedien = new lib.data.DoMedien();
		for (String barcode : barcodes) {
			doMedien.newRowWithNextIdentifierAllocation();
			doMedien.setInt(A.KATALOG_NI, doKata.getIdentifyValueInt());
			doMedien.setText(A.MEDIENETIK, barcode);
			doMedien.insert();
		}
		int id = doKata.getIdentifyValueInt();
		doMedien.free();
		doKata.free();
		return id;
	}

	/**
	 * A title (author's work) with one copy of the barcode, lent through DoAusl to the reader (none
	 * for 0) and due daysOverdue days ago; returns the copy's identifier value.
	 */
	public static int newOverdueCopy(int leserNi, String author, String title, String barcode, int daysOverdue)
	{
		lib.data.DoKata doKata = new lib.data.DoKata();
		doKata.newRowWithNextIdentifierAllocation();
		doKata.setText("Autor", author);
		doKata.setBoolean("VerfWerk", true);
		doKata.setText("Titel", title);
		doKata.setText(A.SYSTEMID, "Rom");
		doKata.save();
		lib.data.DoMedien doMedien = new lib.data.DoMedien();
		doMedien.newRowWithNextIdentifierAllocation();
		doMedien.setInt(A.KATALOG_NI, doKata.getIdentifyValueInt());
		doMedien.setText(A.MEDIENETIK, barcode);
		doMedien.insert();
		int medienNi = doMedien.getIdentifyValueInt();
		if (leserNi > 0) {
			lib.data.DoAusl doAusl = new lib.data.DoAusl();
			doAusl.book(medienNi, leserNi, new java.sql.Date(System.currentTimeMillis() - daysOverdue * 86400000L));
			doAusl.free();
		}
		doMedien.free();
		doKata.free();
		return medienNi;
	}

	/** The rows of the query, columns joined by "|", rows by "\n" (values trimmed). */
	public static String rows(String sql, Object... parameters) throws java.sql.SQLException
	{
		StringBuilder result = new StringBuilder();
		try (java.sql.PreparedStatement statement = lib.common.Global.getInstance().getMainConnection().prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			java.sql.ResultSet rs = statement.executeQuery();
			for (String rowSeparator = ""; rs.next(); rowSeparator = "\n") {
				result.append(rowSeparator);
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					result.append(i > 1 ? "|" : "").append(String.valueOf(rs.getObject(i)).trim());
				}
			}
		}
		return result.toString();
	}
}
