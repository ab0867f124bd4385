/*
 * Runs ImportFromAdlib and ImportFromSkBuch as child JVMs whose working directory is a temporary
 * folder holding their input files, and checks the rows they leave in the program's database.
 * runMain closes this JVM's connection and shuts the embedded Derby database down before starting
 * a child, and reopens the connections after the child exits. This keeps the two JVMs from holding
 * the database at the same time. The open step writes ParamLoc.properties with the default user
 * into the folder and into the user data directory before any main runs. The limits test is
 * ordered last because it empties the four circulation tables and fills them again.
 */
package lib;

import static lib.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import lib.common.BackupDB;
import lib.common.Global;
import lib.common.TableCreator;
import lib.wui.GlobalInWui;

/**
 * J19 ImportFromAdlib.main and J20 ImportFromSkBuch.main, each in a JVM of its own in a folder that
 * holds their fixed file names; the database is the program's, used as the user "default" as the
 * SK-Buch start names it (ParamLoc DbUser), and found by the SK-Buch start through a link of its
 * fixed name in derby.system.home.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CatalogueMainsTest
{
	/**
	 * A single folder for the whole class: the config directory, the child JVMs' working directory
	 * and the place of their fixed input file names.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void open() throws Exception
	{
		// The same user and password are used by the shutdown URL in runMain, so both sides log in
		// as default.
		Files.writeString(dir.resolve("ParamLoc.properties"), "DbUser=default\nDbPassword=default\n");
		System.setProperty("lib.configDir", dir.toString());
		TestDatabase.open();
		// The copy goes next to the database in the user data directory; Files.copy without
		// options fails if a file of that name is already there.
		Files.copy(dir.resolve("ParamLoc.properties"), Path.of(Global.getPerpustakaanUserDataDir(), "ParamLoc.properties"));
	}

	/** Runs the class's main() in the folder while the database is shut down here. */
	static void runMain(String mainClass, String... properties) throws Exception
	{
		Global.getInstance().closeMainConnection();
		try {
			// Shutting down a single Derby database always ends in an SQLException; state 08006 is
			// the normal shutdown, and any other state fails the test.
			DriverManager.getConnection("jdbc:derby:" + database() + ";shutdown=true", "default", "default");
		} catch (SQLException shutDown) {
			assertEquals("08006", shutDown.getSQLState());
		}
		// The child starts this JVM's java binary with the Surefire test class path when Maven set
		// it, or else java.class.path; it gets the same user.home and runs with headless AWT.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true"));
		// Extra -D options must come before the class name, since anything after it would reach
		// main as program arguments.
		command.addAll(List.of(properties));
		command.add(mainClass);
		File log = dir.resolve(mainClass + ".log").toFile();
		// Output and errors of the child go into one log per main class, whose text becomes the
		// failure message when the exit code is not 0.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(0, process.waitFor(), Files.readString(log.toPath()));
		// The connections are opened again only after the child has exited, so the rows it wrote
		// can be read here.
		Global.getInstance().createOrCheckConnections();
	}

	static String database()
	{
		return Global.getPerpustakaanUserDataDir() + File.separator + Global.DATABASE_NAME;
	}

	@Test
	void adlibImportReadsItsThreeFixedFiles() throws Exception
	{
		// Each pair holds the file's name in the test data and the fixed name the import reads;
		// the umlaut of the second name is written as a Unicode escape.
		String[][] files = {{"Buecher.csv", "B\u00fccher.csv"}, {"Zeitschriften.csv", "Zeitschriften.csv"}, {"Artikel.csv", "Artikel.csv"}};
		for (String[] file : files) {
			// Where backslash is not a path separator, the whole string is one file name directly
			// inside the folder.
			Files.copy(Path.of(CatalogueImportTest.DIR, "adlib", file[0]), dir.resolve("C:\\Temp\\adlib\\" + file[1]));
		}
		runMain("lib.common.ImportFromAdlib");
		// Rows are joined by newlines and columns by |: Der Mond is stored with year 0 and the
		// text ca. 2001 in ErschBem, and Die Sterne keeps a note and a comment joined by a ---
		// line in Annotation.
		assertEquals("Die Sterne|Sonne, Stella|Buc|1998||Hinweis\n---\nKommentar\nDer Mond|Nacht, Norbert|Buc|0|ca. 2001|\n"
				+ "Sternzeit||Zei|0||\nKometen|Schweif, Karl|Auf|0||", rows("select Titel, Autor, MedArtKb, ErschJahr, ErschBem, Annotation"
						+ " from Katalog where Titel in (?, ?, ?, ?) order by KatalogNi", "Die Sterne", "Der Mond", "Sternzeit", "Kometen"));
		// Only the two books get copies with labels starting A-, each with its room.
		assertEquals("A-0001|Raum 1|Die Sterne\nA-0002|Raum 2|Der Mond", rows("select MedienEtik, RaumBez, Titel from Medien m join Katalog k"
				+ " on m.KatalogNi = k.KatalogNi where MedienEtik like ? order by 1", "A-%"));
	}

	@Test
	void skBuchStartMigratesIntoItsFixedDatabase() throws Exception
	{
		// The link has the fixed name inside the folder that the child gets as derby.system.home,
		// and it points at this program's database directory, so the child opens the same database
		// that is queried here.
		Files.createSymbolicLink(dir.resolve("C:\\Users\\Public\\databases\\perpustakaan"), Path.of(database()));
		Files.copy(Path.of(CatalogueImportTest.DIR, "SCHUELER.csv"), dir.resolve("C:\\Temp\\SK-Buch_Example\\SCHUELER.csv"));
		// BUECHER.csv is placed under the name BUECHERsortiert.csv in the SK-Buch folder.
		Files.copy(Path.of(CatalogueImportTest.DIR, "BUECHER.csv"), dir.resolve("C:\\Temp\\SK-Buch_Example\\BUECHERsortiert.csv"));
		runMain("lib.common.ImportFromSkBuch", "-Dderby.system.home=" + dir);
		// B000002 has no open loan, so the left joins give null for its AusweisId.
		assertEquals("B000001|Mathematik 5|S000001\nB000002|Mathematik 5|null\nB000003|Deutsch 6|S000003", rows("select MedienEtik, Titel,"
				+ " AusweisId from Medien m join Katalog k on m.KatalogNi = k.KatalogNi left join Ausleihe a on a.MedienNi = m.MedienNi"
				+ " left join Leser l on l.LeserNi = a.LeserNi where MedienEtik like ? order by 1", "B0%"));
	}

	/**
	 * J22, J20 and J19 in evaluation, each on a library of 9 readers and 9 titles (last, as it fills
	 * the database): each adds what fits, up to 10 readers and 10 titles.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void mergeBackupSkBuchAndAdlibStopAtTheEvaluationLimits() throws Exception
	{
		// One statement serves all three jobs; before each job the four tables are emptied and 9
		// readers and 9 titles with one copy each are created.
		try (Statement statement = Global.getInstance().getMainConnection().createStatement()) {
			for (String job : List.of("merge-backup", "import-skbuch", "adlib")) {
				for (String table : List.of("Leser", "Katalog", "Medien", "Ausleihe")) {
					statement.executeUpdate("delete from " + table);
				}
				for (int i = 0; i < 9; i++) {
					TestDatabase.newReader("R" + i, "Leser", "R" + i);
					TestDatabase.newTitleWithCopies("Titel " + i, "M" + i);
				}
				if (job.equals("merge-backup")) {
					// the titles of the backup are found again by their ISBN unless it differs from the library's
					String zip = dir.resolve("nine.zip").toString();
					// The backup is taken while each ISBN equals its title, then the ISBN is
					// cleared, so the backup holds nine titles with ISBNs and the library nine
					// without.
					statement.executeUpdate("update Katalog set ISBN = Titel");
					new BackupDB(GlobalInWui.getInstance()).backup(TableCreator.getAllDataObjects(), zip);
					statement.executeUpdate("update Katalog set ISBN = ''");
					// merge-backup runs through Main inside this JVM, so the database stays open
					// here.
					CirculationTest.run("", 0, job, zip);
				} else if (job.equals("import-skbuch")) {
					CirculationTest.run("", 0, job, CatalogueImportTest.DIR + "SCHUELER.csv", CatalogueImportTest.DIR + "BUECHER.csv");
				} else {
					String[][] files = {{"Buecher.csv", "B\u00fccher.csv"}, {"Zeitschriften.csv", "Zeitschriften.csv"}, {"Artikel.csv", "Artikel.csv"}};
					for (String[] file : files) {
						// REPLACE_EXISTING is needed because the Adlib test may already have put
						// the same fixed names into the shared folder.
						Files.copy(Path.of(CatalogueImportTest.DIR, "adlib", file[0]), dir.resolve("C:\\Temp\\adlib\\" + file[1]), StandardCopyOption.REPLACE_EXISTING);
					}
					runMain("lib.common.ImportFromAdlib");
				}
				// Starting from 9 of each, merge-backup and import-skbuch end with 10 readers and
				// 10 titles, while after the Adlib import readers stay at 9 and titles reach 10.
				assertEquals(job.equals("adlib") ? "9|10" : "10|10", rows("values ((select count(*) from Leser), (select count(*) from Katalog))"), job);
			}
		}
	}
}
