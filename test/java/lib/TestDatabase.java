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
}
