/*
 * Fills the shared test database with one reader and one overdue copy, lets the embedded Derby
 * database go, then runs lib.common.BackupDB in a separate JVM that writes backup.zip into a
 * temporary directory. The test reads every zip entry into a map from entry name to text and
 * checks three things: each table has exactly one CSV, the headers are right, and a value holding
 * ';' is quoted. The order matters: Derby must be shut down before the child process starts.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.common.Global;
import lib.common.TableCreator;
import lib.data.DoAusl;
import lib.data.DoMedien;
import de.lorvatra.dataobj.DataObject;

/** J32: BackupDB.main, run as its own program on this database, writes one CSV per table into a zip. */
class BackupDBTest
{
	@Test
	void backupZipHoldsOneCsvPerTable(@TempDir File dir) throws Exception
	{
		TestDatabase.open();
		int meier = TestDatabase.newReader("B001", "Meier", "Anna; Maria");
		TestDatabase.newOverdueCopy(meier, "Fontane, Theodor", "Effi Briest", "B101", 3);
		// The expected entry names come from the same data object list that the backup program
		// works through, one "<table>.csv" each.
		String[] tables = java.util.Arrays.stream(TableCreator.getAllDataObjects()).map(DataObject::getTableName)
				.toArray(String[]::new);
		// the embedded database is let go, so that the backup program can open it
		Global.getInstance().closeMainConnection();
		try {
			// This URL shuts down the whole Derby engine, and Derby reports a successful shutdown
			// by throwing SQLException.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException e) {
			// the expected answer to a shutdown
		}
		// The child gets the same java binary, user.home and class path, so it finds the same
		// classes and database. Headless mode keeps it from opening windows, and its output goes
		// to backup.out for inspection when the exit code is not 0.
		Process backup = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "lib.common.BackupDB", dir.getPath(), "backup.zip")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "backup.out")).start();
		assertEquals(0, backup.waitFor());

		Map<String, String> csv = new HashMap<String, String>();
		try (ZipFile zip = new ZipFile(new File(dir, "backup.zip"))) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
					csv.put(entry.getName(), reader.lines().collect(Collectors.joining("\n")));
				}
			}
		}
		for (String table : tables) {
			assertTrue(csv.containsKey(table + ".csv"), table);
		}
		// Together with the loop above, this shows the zip has no entries beyond one per table.
		assertEquals(tables.length, csv.size());
		String leser = csv.get("Leser.csv");
		assertTrue(leser.startsWith("LeserNi;AusweisId;"), leser);
		// The given names contain the separator, so the CSV must quote them.
		assertTrue(leser.contains(";Meier;\"Anna; Maria\";"), leser);
		String[] ausleihe = csv.get(DoAusl.TABLE_NAME + ".csv").split("\n");
		// The file holds the header line and the single loan row from newOverdueCopy.
		assertEquals(2, ausleihe.length);
		assertTrue(ausleihe[0].startsWith("MedienNi;LeserNi;AuslDatum;Rueckgabe"), ausleihe[0]);
		assertTrue(csv.get(DoMedien.TABLE_NAME + ".csv").contains("B101"));
	}
}
